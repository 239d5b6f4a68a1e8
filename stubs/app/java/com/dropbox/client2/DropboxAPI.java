// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the account is a
// folder on this machine named by the system property "dropbox.stub.root"; Dropbox paths such as
// "/Photos/a.jpg" map to files under it. search, getFileStream and getFile read it for real; every
// call on a session without an access token throws DropboxUnlinkedException.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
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
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {

    private static final String ROOT_PROPERTY = "dropbox.stub.root";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("session must not be null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Walks the folder at path recursively and returns the files and folders whose name contains
     * query, ignoring case, at most fileLimit of them (no limit when fileLimit is 0 or less). The
     * stand-in keeps no deleted files, so includeDeleted changes nothing.
     */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted)
            throws DropboxException {
        assertLinked();
        if (query == null) {
            throw new IllegalArgumentException("query must not be null");
        }
        String dropboxPath = normalize(path);
        File folder = toLocalFile(dropboxPath);
        if (!folder.exists()) {
            throw new DropboxException("Path not found: " + dropboxPath);
        }
        if (!folder.isDirectory()) {
            throw new DropboxException("Not a folder: " + dropboxPath);
        }
        int limit = fileLimit <= 0 ? Integer.MAX_VALUE : fileLimit;
        List<Entry> results = new ArrayList<Entry>();
        collect(folder, dropboxPath, query.toLowerCase(Locale.ROOT), limit, results);
        return results;
    }

    /**
     * Opens the file at path. The stand-in keeps only the current version, so rev is not used.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        assertLinked();
        String dropboxPath = normalize(path);
        File file = existingFile(dropboxPath);
        try {
            return new DropboxInputStream(new FileInputStream(file),
                    new DropboxFileInfo(mimeTypeOf(file.getName()), file.length()));
        } catch (IOException e) {
            throw new DropboxIOException("Cannot open " + dropboxPath, e);
        }
    }

    /**
     * Copies the file at path into os, which is flushed but left open. rev is not used (see
     * getFileStream) and the listener is not called.
     */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os,
            ProgressListener listener) throws DropboxException {
        if (os == null) {
            throw new IllegalArgumentException("os must not be null");
        }
        DropboxInputStream in = getFileStream(path, rev);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            return in.fileInfo;
        } catch (IOException e) {
            throw new DropboxIOException("Cannot copy " + normalize(path), e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // Nothing more to do with a stream that was only read.
            }
        }
    }

    private void assertLinked() throws DropboxUnlinkedException {
        String token = session.getOAuth2AccessToken();
        if (token == null || token.length() == 0) {
            throw new DropboxUnlinkedException("The Dropbox session has no access token");
        }
    }

    private static void collect(File folder, String folderPath, String query, int limit,
            List<Entry> results) throws DropboxException {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new DropboxIOException("Cannot list " + folderPath,
                    new IOException("listFiles failed for " + folder));
        }
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (File child : children) {
            if (results.size() >= limit) {
                return;
            }
            String childPath = "/".equals(folderPath)
                    ? "/" + child.getName() : folderPath + "/" + child.getName();
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                results.add(toEntry(child, childPath));
            }
            if (child.isDirectory()) {
                collect(child, childPath, query, limit, results);
            }
        }
    }

    private static Entry toEntry(File file, String dropboxPath) {
        Entry entry = new Entry();
        entry.path = dropboxPath;
        entry.isDir = file.isDirectory();
        entry.mimeType = entry.isDir ? null : mimeTypeOf(file.getName());
        entry.bytes = entry.isDir ? 0L : file.length();
        return entry;
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if ("jpg".equals(extension) || "jpeg".equals(extension)) {
            return "image/jpeg";
        }
        if ("png".equals(extension)) {
            return "image/png";
        }
        String guessed = URLConnection.guessContentTypeFromName(name);
        return guessed != null ? guessed : DEFAULT_MIME_TYPE;
    }

    /**
     * Gives the path as "/" followed by its non-empty segments joined by '/'; "." and ".."
     * segments are refused, so a path cannot leave the account folder.
     */
    private static String normalize(String path) throws DropboxException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        StringBuilder sb = new StringBuilder();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.length() == 0) {
                continue;
            }
            if (".".equals(segment) || "..".equals(segment)) {
                throw new DropboxException("Invalid Dropbox path: " + path);
            }
            sb.append('/').append(segment);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static File toLocalFile(String dropboxPath) throws DropboxException {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.length() == 0) {
            throw new DropboxException("The system property " + ROOT_PROPERTY + " is not set");
        }
        File rootFolder = new File(root);
        if (!rootFolder.isDirectory()) {
            throw new DropboxException("The Dropbox stand-in folder does not exist: " + root);
        }
        if ("/".equals(dropboxPath)) {
            return rootFolder;
        }
        return new File(rootFolder, dropboxPath.substring(1).replace('/', File.separatorChar));
    }

    private static File existingFile(String dropboxPath) throws DropboxException {
        File file = toLocalFile(dropboxPath);
        if (!file.exists()) {
            throw new DropboxException("File not found: " + dropboxPath);
        }
        if (file.isDirectory()) {
            throw new DropboxException("Is a folder, not a file: " + dropboxPath);
        }
        return file;
    }

    /** A file or folder found by search. */
    public static class Entry {

        /** The Dropbox path, starting with "/" and using '/' separators. */
        public String path;
        /** The MIME type from the extension; null for a folder. */
        public String mimeType;
        public boolean isDir;
        /** The size in bytes; 0 for a folder. */
        public long bytes;

        /** The last segment of path. */
        public String fileName() {
            if (path == null) {
                return null;
            }
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The stream of a file opened by getFileStream. */
    public static class DropboxInputStream extends FilterInputStream {

        private final DropboxFileInfo fileInfo;

        private DropboxInputStream(InputStream in, DropboxFileInfo fileInfo) {
            super(in);
            this.fileInfo = fileInfo;
        }
    }

    /** What getFile reports about the file that it copied. */
    public static class DropboxFileInfo {

        private final String mimeType;
        private final long fileSize;

        private DropboxFileInfo(String mimeType, long fileSize) {
            this.mimeType = mimeType;
            this.fileSize = fileSize;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getFileSize() {
            return fileSize;
        }
    }
}
