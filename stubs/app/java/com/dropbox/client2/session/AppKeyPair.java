// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the app's key and
// secret. The stand-in's sign-in does not check them, so it keeps neither.
package com.dropbox.client2.session;

public final class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
