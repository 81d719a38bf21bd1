// Stand-in for the Box Android SDK v2 client (com.box.boxandroidlibv2, no registry serves it): the
// served Box Java library's BoxClient with the Android types; with no config given it talks to
// the Box stand-in server on loopback (standin.BoxServer), since the Box cloud can't be had here.
// Its files manager downloads without a progress listener, as the project calls it (the served
// library's own one needs a listener).
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;
import com.box.boxjavalibv2.resourcemanagers.BoxFilesManagerImpl;
import com.box.boxjavalibv2.resourcemanagers.IBoxFilesManager;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;

import java.io.File;
import java.io.IOException;

import standin.BoxServer;

public class BoxAndroidClient extends BoxClient {

    private final IBoxFilesManager mFilesManager;

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub,
            IBoxJSONParser parser, IBoxConfig config) {
        super(clientId, clientSecret, hub, parser, config != null ? config : BoxServer.config());
        mFilesManager = new BoxFilesManagerImpl(getConfig(), getResourceHub(), getJSONParser(), getAuth(),
                getRestClient()) {
            @Override
            public void downloadFile(String fileId, File destination, IFileTransferListener listener,
                    BoxDefaultRequestObject requestObject) throws BoxRestException, BoxServerException,
                    IllegalStateException, IOException, InterruptedException, AuthFatalFailureException {
                super.downloadFile(fileId, destination, listener != null ? listener : new IFileTransferListener() {
                    public void onComplete(String status) {
                    }

                    public void onCanceled() {
                    }

                    public void onProgress(long bytesTransferred) {
                    }

                    public void onIOException(IOException e) {
                    }
                }, requestObject);
            }
        };
    }

    @Override
    protected IBoxResourceHub createResourceHub() {
        return new AndroidBoxResourceHub();
    }

    @Override
    public IBoxFilesManager getFilesManager() {
        return mFilesManager;
    }
}
