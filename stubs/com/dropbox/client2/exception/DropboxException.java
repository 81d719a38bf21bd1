// Stand-in for the Dropbox Core SDK v1 (com.dropbox.client2), which no registry serves: the error
// of every failed Dropbox call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
