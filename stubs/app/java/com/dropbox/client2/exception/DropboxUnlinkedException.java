// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: thrown when a call
// is made on a session that has no access token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
