/*
 * Wraps an Apache Commons Net FTPClient behind a three-state machine held in mState: DISCONNECTED,
 * CONNECTED and LOGGED_IN. Callers connect, then log in, then list, download or upload. Logout and
 * disconnect step back down through the states. The server address and credentials are read once
 * from the owning FTPManager. Byte copying and progress reporting for transfers are handed to the
 * manager's streamTransfer, and each transfer is confirmed with completePendingCommand.
 */
package com.zentetor.viewer.fragment;

import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Class responsible for all FTP dataset manipulation.
 * All methods except disconnect() are blocking.
 */
class FtpController implements FtpControlInterface {

    /**
     * Defines standard FTP port number.
     */
    private static final int FTP_PORT = 21;

    /** Actual FTP connection handler */
    private FTPClient mFtp;

    /** Owner instance */
    private FTPManager mManager;

    /** IP address or URL of the FTP server */
    private String mUrl;

    /** Optional login field */
    private String mLoginName;
    /** Optional password field */
    private String mLoginPassword;

    /** One of the possible connection states */
    private ConnectionState mState = ConnectionState.DISCONNECTED;

    private static final String TAG = FtpController.class.getSimpleName();

    /**
     * Constructor.
     * 
     * @param owner
     */
    FtpController(final FTPManager owner) {
        // Address and credentials are copied here, so later changes in the manager do not reach
        // this controller.
        mManager = owner;
        mUrl = mManager.getAddress();
        mLoginName = mManager.getLogin();
        mLoginPassword = mManager.getPassword();
    }

    @Override
    public void connect() throws IOException {

        // The client is created lazily and reused for every later connect.
        if (mFtp == null) {
            mFtp = new FTPClient();
        }
        // Connects only from DISCONNECTED on the fixed port 21, so repeated calls while connected
        // do nothing.
        if (mState == ConnectionState.DISCONNECTED) {
            mFtp.connect(mUrl, FTP_PORT);
            mState = ConnectionState.CONNECTED;
        }
    }

    @Override
    public void disconnect() {
        if (mFtp != null) {
            // The work runs on a new thread, so this method returns before logout and disconnect
            // finish, and their IOExceptions are discarded.
            new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            // logout moves LOGGED_IN to CONNECTED, which lets the check below go
                            // on to close the connection.
                            logout();
                        } catch (IOException e) {
                            ;
                        }
                        if (mState == ConnectionState.CONNECTED) {
                            mState = ConnectionState.DISCONNECTED;
                            mFtp.disconnect();
                        }
                    } catch (IOException e) {
                        ;
                    }
                };
            }.start();
        }
    }

    @Override
    public File downloadFile(final DatasetDirectoryEntry file, final File importDir,
            final long startProgress, final long endProgress) throws Exception {
        // Requires connect() to have created the client, and a state of CONNECTED or LOGGED_IN.
        if (mFtp == null) {
            throw new ConnectException("Connection to FTP was not established. Did you call connect()?");
        } else if (mState == ConnectionState.DISCONNECTED) {
            throw new ConnectException("Cannont download file in disconnected state.");
        }

        // Stays null, and is returned as null, for entries that are skipped: names starting with
        // "." and entries that are not files.
        File stored = null;
        // only real files are downloaded, special entries are skipped
        if (!file.getName().startsWith(PATH_SPECIAL_DIR_START) && file.isFile()
                && OVERWRITE_ON_IMPORT) {
            stored = mManager.createImportFile(importDir, file.getName(), OVERWRITE_ON_IMPORT);
            FileOutputStream fos = new FileOutputStream(stored);
            InputStream stream;
            try {
                // If opening the retrieve stream throws, the local output file is closed before
                // the exception is rethrown.
                stream = mFtp.retrieveFileStream(file.getPath());
            } catch (IOException e) {
                try {
                    fos.close();
                } catch (IOException ce) {
                    // nothing to do
                }
                throw e;
            }

            // now download the file
            if (stream != null) {
                try {
                    // Copies the entry's reported size in bytes, moving progress from
                    // startProgress to endProgress.
                    mManager.streamTransfer(stream, fos, (long) file.getSize(), startProgress,
                            endProgress);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // nothing to do
                    }

                    try {
                        fos.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }

                // After a streamed retrieve, completePendingCommand reads the server's final
                // reply. It runs only after both streams are closed, and false means the transfer
                // failed even though bytes were copied.
                if (!mFtp.completePendingCommand()) {
                    throw new ConnectException("Failed to download file: " + file.getName());
                }
            } else {
                // A null stream means the server did not open the transfer. The empty local file
                // is closed and the download reported as failed.
                try {
                    fos.close();
                } catch (IOException e) {
                    // nothing to do
                }
                throw new ConnectException("Failed to download file: " + file.getName());
            }
        }

        return stored;
    }

    @Override
    public Vector<DatasetDirectoryEntry> getFileList(final String path)
            throws IOException {
        if (mFtp == null) {
            throw new ConnectException("Connection to FTP was not established. Did you call connect()?");
        }

        // The last directory name of path is given to each entry as its parent name.
        final String name = FTPManager.getLastDirNameFromPath(path);

        // Directories are listed first, then files, and each group keeps the server's order. For
        // example, [a.jpg, sub, b.jpg] becomes [sub, a.jpg, b.jpg].
        FTPFile[] files = mFtp.listFiles(path);
        Vector<DatasetDirectoryEntry> res = new Vector<DatasetDirectoryEntry>();

        // add folders first
        for (FTPFile file : files) {
            if (file.isDirectory()) {
                res.add(new DatasetDirectoryEntry(name, path, file));
            }
        }

        // then files
        for (FTPFile file : files) {
            if (!file.isDirectory()) {
                res.add(new DatasetDirectoryEntry(name, path, file));
            }
        }

        return res;
    }

    @Override
    public long getRecursiveFileList(final String path,
            final Vector<DatasetDirectoryEntry> dest) throws IOException {
        if (mFtp == null) {
            throw new ConnectException("Connection to FTP was not established. Did you call connect()?");
        } else {
            // Binary mode is set before the listing, so downloads after this call transfer bytes
            // unchanged.
            mFtp.setFileType(FTP.BINARY_FILE_TYPE);
        }

        long size = 0;

        FTPFile[] files = mFtp.listFiles(path);
        final String name = FTPManager.getLastDirNameFromPath(path);

        // Skips entries whose names start with "." or end with ".dir", together with everything
        // beneath them.
        for (FTPFile file : files) {
            // skip special folders
            if (file.getName().startsWith(PATH_SPECIAL_DIR_START)
                    || file.getName().endsWith(PATH_SPECIAL_DIR_END)) {
                continue;
            }
            if (file.isDirectory()) {
                try {
                    dest.add(new DatasetDirectoryEntry(name, path, file));
                    // The child path is path plus the name plus the separator, so path is expected
                    // to end with a separator. For example, "/DCIM/" and "100" give "/DCIM/100/".
                    // Each directory entry is added before its contents.
                    size += getRecursiveFileList(path + file.getName() + File.separator, dest);
                } catch (Throwable t) {
                    Log.w(TAG, "Cannot get the size of the folder : " + t.getMessage());
                    // Any failure in a subtree, including an Error, aborts the whole listing as a
                    // ConnectException. dest keeps the entries already added.
                    throw new ConnectException("Cannot list folder " + file.getName() + " : " + t.getMessage());
                }
            } else {
                // Only file sizes add to the total, so directories count as zero.
                size += file.getSize();
                dest.add(new DatasetDirectoryEntry(name, path, file));
            }
        }

        return size;
    }

    @Override
    public void login() throws IOException {
        if (mFtp == null) {
            throw new ConnectException("FTP connection not opened. Did you call connect?");
        } else if (mState == ConnectionState.DISCONNECTED) {
            throw new ConnectException("Cannont login in disconnected state.");
        } else if (mLoginName != null && mLoginPassword != null
                && mState != ConnectionState.LOGGED_IN) {
            // Login runs only when both credentials are non-null and the state is not already
            // LOGGED_IN; otherwise the call does nothing.
            mFtp.login(mLoginName, mLoginPassword);

            // A rejected login closes the connection and resets the state, so the caller must
            // connect again before retrying.
            if (!FTPReply.isPositiveCompletion(mFtp.getReplyCode())) {
                // login was rejected
                mState = ConnectionState.DISCONNECTED;
                mFtp.disconnect();
                throw new ConnectException("Incorrect user credentials");
            } else {
                // Passive mode is set once login succeeds, so the client opens the data
                // connections for the transfers that follow.
                mFtp.enterLocalPassiveMode();
                mState = ConnectionState.LOGGED_IN;
            }
        }
    }

    @Override
    public void logout() throws IOException {
        if (mFtp != null && mState == ConnectionState.LOGGED_IN) {
            // The state drops to CONNECTED before the logout command is sent, even if that command
            // then throws.
            mState = ConnectionState.CONNECTED;
            mFtp.logout();
        }
    }

    @Override
    public void uploadFile(File file, String destDir, long startProgress, long endProgress)
            throws Exception {
        if (mFtp == null) {
            throw new ConnectException("Connection to FTP was not established. Did you call connect()?");
        } else if (mState == ConnectionState.DISCONNECTED) {
            throw new ConnectException("Cannont upload file in disconnected state.");
        }

        mFtp.setFileType(FTP.BINARY_FILE_TYPE);

        // now upload the file
        FileInputStream fis = new FileInputStream(file);
        OutputStream stream = null;
        try {
            // The remote target is destDir, a separator, and the local file name.
            stream = mFtp.storeFileStream(destDir
                    + File.separator + file.getName());
            if (stream == null) {
                throw new ConnectException("Failed to upload file: " + file.getName());
            }

            mManager.streamTransfer(fis, stream, file.length(), startProgress,
                    endProgress);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }

            try {
                fis.close();
            } catch (IOException e) {
                // nothing to do
            }
        }

        // As with download, the final server reply must be read after the streams are closed. A
        // failure here throws a plain Exception with no message.
        if (!mFtp.completePendingCommand()) {
            throw new Exception();
        }
    }
}
