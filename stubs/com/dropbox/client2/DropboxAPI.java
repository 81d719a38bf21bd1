// Stand-in for the Dropbox Core SDK v1 client (com.dropbox.client2.DropboxAPI), which no registry
// serves; the Dropbox v1 service is gone, so the stand-in account is a local folder: system
// property "dropbox.folder" (default: <java.io.tmpdir>/dropbox). Dropbox paths ("/a/b.jpg") are
// paths below that folder. Every call needs a linked session, as the service needs a token.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    /** Most entries a folder listing returns (the service's default file limit). */
    public static final int METADATA_DEFAULT_LIMIT = 25000;

    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /** A file or folder of the account; contents is filled for a listed folder. */
    public static class Entry {
        /**
         * This stub's Entry has only bytes, isDir, modified, path and contents, while the SDK's
         * Entry also holds fields such as rev, hash, mimeType and isDeleted.
         */
        public long bytes;
        public boolean isDir;
        /** Last change, as "EEE, dd MMM yyyy HH:mm:ss Z" (en-US). */
        public String modified;
        public String path;
        public List<Entry> contents;

        public String fileName() {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }
    }

    /** Upload prepared by putFileOverwriteRequest; runs on upload(), can be stopped by abort(). */
    public interface UploadRequest {
        Entry upload() throws DropboxException;

        void abort();
    }

    /** Content of a remote file. */
    public static class DropboxInputStream extends FilterInputStream {
        private final long mLength;

        DropboxInputStream(InputStream in, long length) {
            super(in);
            mLength = length;
        }

        public void copyStreamToOutput(OutputStream out, ProgressListener listener) throws DropboxException {
            try {
                copy(this, out, mLength, listener, null);
            } catch (IOException e) {
                throw new DropboxException(e);
            }
        }
    }

    /**
     * Unlike the service, this stub ignores hash and rev: a matching hash gives no not-modified
     * error, and the current file is always described. Paths follow the local file system's case
     * rules, whereas Dropbox paths are case-insensitive.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxException("Not found: " + path);
        }
        Entry entry = entry(file);
        if (list && entry.isDir) {
            File[] children = file.listFiles();
            java.util.Arrays.sort(children);
            if (children.length > fileLimit) {
                throw new DropboxException("More than " + fileLimit + " entries in " + path);
            }
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                entry.contents.add(entry(child));
            }
        }
        return entry;
    }

    /**
     * The rev argument is ignored here, so the current local file is always read, whereas the SDK
     * returns the requested revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = local(path);
        if (!file.isFile()) {
            throw new DropboxException("Not a file: " + path);
        }
        try {
            return new DropboxInputStream(new FileInputStream(file), file.length());
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    public UploadRequest putFileOverwriteRequest(String path, final InputStream is, final long length,
            final ProgressListener listener) throws DropboxException {
        final File target = local(path);
        return new UploadRequest() {
            private final boolean[] mAborted = new boolean[1];

            @Override
            public Entry upload() throws DropboxException {
                // Written beside the target first, so an aborted or failed upload leaves no part.
                File part = new File(target.getParentFile(), "." + target.getName() + ".part");
                try {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        copy(is, out, length, listener, mAborted);
                    } finally {
                        out.close();
                        is.close();
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("Cannot write " + target);
                    }
                    return entry(target);
                } catch (IOException e) {
                    part.delete();
                    throw new DropboxException(e);
                }
            }

            @Override
            public void abort() {
                // In this stub, abort only sets a flag that copy checks after each read of up to
                // 8192 bytes, while the SDK aborts the underlying HTTP request.
                mAborted[0] = true;
            }
        };
    }

    private File local(String path) throws DropboxException {
        if (mSession == null || !mSession.isLinked()) {
            throw new DropboxException("Session not linked");
        }
        try {
            File root = root().getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new DropboxException("Outside the account: " + path);
            }
            return file;
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static File root() {
        File root = new File(System.getProperty("dropbox.folder",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        root.mkdirs();
        return root;
    }

    private Entry entry(File file) throws DropboxException {
        Entry entry = new Entry();
        try {
            String rel = file.getCanonicalPath().substring(root().getCanonicalPath().length());
            entry.path = rel.isEmpty() ? "/" : rel.replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        entry.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(file.lastModified()));
        return entry;
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener,
            boolean[] aborted) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long lastReport = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (aborted != null && aborted[0]) {
                throw new IOException("Aborted");
            }
            out.write(buffer, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            if (listener != null && (now - lastReport >= listener.progressInterval() || done == total)) {
                listener.onProgress(done, total);
                lastReport = now;
            }
        }
    }
}
