// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the account is the
// folder named by the system property "dropbox.stub.root"; Dropbox paths such as "/Photos/a.jpg"
// name files under it. search, getFileStream and getFile read it for real; every call on a session
// without an access token throws DropboxUnlinkedException.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Walks the folder at path and returns the files and folders under it whose name contains
     * query, ignoring case, at most fileLimit of them. No deleted files are kept here.
     */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted)
            throws DropboxException {
        assertLinked();
        List<Entry> results = new ArrayList<Entry>();
        collect(local(path), path.replaceAll("/+$", ""), query.toLowerCase(Locale.ROOT), fileLimit, results);
        return results;
    }

    /** Opens the file at path; only the current version is kept, so rev is not used. */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        assertLinked();
        try {
            return new DropboxInputStream(new FileInputStream(local(path)));
        } catch (IOException e) {
            throw new DropboxException("Cannot open " + path, e);
        }
    }

    /** Copies the file at path into os, which is left open; the listener is not called. */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os,
            ProgressListener listener) throws DropboxException {
        try (InputStream in = getFileStream(path, rev)) {
            in.transferTo(os);
            os.flush();
            return new DropboxFileInfo();
        } catch (IOException e) {
            throw new DropboxException("Cannot copy " + path, e);
        }
    }

    private void assertLinked() throws DropboxUnlinkedException {
        String token = session.getOAuth2AccessToken();
        if (token == null || token.isEmpty()) {
            throw new DropboxUnlinkedException("The Dropbox session has no access token");
        }
    }

    private static File local(String path) {
        return new File(System.getProperty("dropbox.stub.root"), path);
    }

    private static void collect(File folder, String folderPath, String query, int limit,
            List<Entry> results) throws DropboxException {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new DropboxException("Not a folder: " + (folderPath.isEmpty() ? "/" : folderPath));
        }
        Arrays.sort(children);
        for (File child : children) {
            if (results.size() >= limit) {
                return;
            }
            String childPath = folderPath + "/" + child.getName();
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                Entry entry = new Entry();
                entry.path = childPath;
                entry.mimeType = child.isDirectory() ? null : URLConnection.guessContentTypeFromName(child.getName());
                results.add(entry);
            }
            if (child.isDirectory()) {
                collect(child, childPath, query, limit, results);
            }
        }
    }

    /** A file or folder found by search: its Dropbox path and MIME type (null for a folder). */
    public static class Entry {

        public String path;
        public String mimeType;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The stream of a file opened by getFileStream. */
    public static class DropboxInputStream extends FilterInputStream {

        private DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    /** What getFile reports about the file that it copied (the app reads nothing of it). */
    public static class DropboxFileInfo {
    }
}
