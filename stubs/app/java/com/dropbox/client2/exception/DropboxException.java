// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the checked
// exception that every DropboxAPI call declares.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
