// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the app's key and
// secret. The stand-in's sign-in does not check them.
package com.dropbox.client2.session;

public final class AppKeyPair {

    private final String key;
    private final String secret;

    public AppKeyPair(String key, String secret) {
        if (key == null || secret == null) {
            throw new IllegalArgumentException("key and secret must not be null");
        }
        this.key = key;
        this.secret = secret;
    }

    @Override
    public String toString() {
        // The secret is never written out.
        return "AppKeyPair{key=" + key + "}";
    }
}
