// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: wraps an I/O
// failure while reading the stand-in's account folder.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxIOException(String message, IOException cause) {
        super(message, cause);
    }
}
