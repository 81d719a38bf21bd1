// Stand-in for the Box Android SDK v2 client (com.box.boxandroidlibv2, no registry serves it): the
// served Box Java library's BoxClient with the Android types; with no config given it talks to
// the Box stand-in server on loopback (standin.BoxServer), since the Box cloud can't be had here.
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import standin.BoxServer;

public class BoxAndroidClient extends BoxClient {

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub,
            IBoxJSONParser parser, IBoxConfig config) {
        super(clientId, clientSecret, hub, parser, config != null ? config : BoxServer.config());
    }

    @Override
    protected IBoxResourceHub createResourceHub() {
        return new AndroidBoxResourceHub();
    }
}
