// Stand-in for the Dropbox Core SDK v1 (com.dropbox.client2), which no registry serves: the app's
// key (kept, not checked: the stand-in signs nobody in at Dropbox).
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;

    public AppKeyPair(String key, String secret) {
        this.key = key;
    }
}
