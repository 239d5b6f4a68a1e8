// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the session that
// DropboxAPI works with. It holds the OAuth 2 access token; a session without one is unlinked.
package com.dropbox.client2.session;

public abstract class Session {

    private String accessToken;

    /** Sets the token; null (as when none was stored) leaves the session unlinked. */
    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }
}
