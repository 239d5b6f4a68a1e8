// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the download
// progress callback type taken by DropboxAPI.getFile. The app passes null, so it has no members.
package com.dropbox.client2;

public abstract class ProgressListener {
}
