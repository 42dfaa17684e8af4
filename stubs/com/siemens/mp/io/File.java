// Stand-in for the Siemens file API com.siemens.mp.io.File (Siemens phones only; not on Maven
// Central). SiemensFileIo compiles against it. On the host it works over java.io: a path
// "a:/dir/f.bmp" is <root>/a/dir/f.bmp, where <root> is the JSR-75 root folder
// ${user.home}/.microemulator/filesystem (system property siemens.fsRoot overrides it). Each
// descriptor is a RandomAccessFile opened "rw". FileAccess prefers JSR-75, so under MicroEmulator
// with microemu-jsr-75 this class is compiled but not used.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;

public class File {
    private static final HashMap<Integer, RandomAccessFile> open = new HashMap<Integer, RandomAccessFile>();
    private static int nextDescriptor = 1;

    public File() {
    }

    static java.io.File toHost(String path) {
        String root = System.getProperty("siemens.fsRoot");
        if (root == null) {
            root = System.getProperty("user.home") + "/.microemulator/filesystem";
        }
        int colon = path.indexOf(':');
        int slash = path.indexOf('/');
        if (colon > 0 && (slash < 0 || colon < slash)) {
            path = path.substring(0, colon) + path.substring(colon + 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new java.io.File(root, path);
    }

    private static RandomAccessFile get(int fd) throws IOException {
        RandomAccessFile f = open.get(fd);
        if (f == null) {
            throw new IOException("bad file descriptor " + fd);
        }
        return f;
    }

    /** Opens (creating if missing) a file; a path ending in "/" makes that folder and gives 0. */
    public int open(String path) throws IOException {
        java.io.File f = toHost(path);
        if (path.endsWith("/")) {
            if (!f.isDirectory() && !f.mkdirs()) {
                throw new IOException("cannot make folder " + path);
            }
            return 0;
        }
        synchronized (open) {
            int fd = nextDescriptor++;
            open.put(fd, new RandomAccessFile(f, "rw"));
            return fd;
        }
    }

    public int length(int fd) throws IOException {
        return (int) get(fd).length();
    }

    public int seek(int fd, int pos) throws IOException {
        get(fd).seek(pos);
        return pos;
    }

    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        get(fd).write(buf, off, len);
        return len;
    }

    /** Returns the count read, or -1 at the end of the file. */
    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        return get(fd).read(buf, off, len);
    }

    public int close(int fd) throws IOException {
        synchronized (open) {
            get(fd).close();
            open.remove(fd);
        }
        return 0;
    }

    /** The file size (0 for a folder) when the path exists, else -1. */
    public int exists(String path) throws IOException {
        java.io.File f = toHost(path);
        if (!f.exists()) {
            return -1;
        }
        return f.isDirectory() ? 0 : (int) f.length();
    }

    /** The new name is a full path, or a bare name in the same folder. */
    public int rename(String from, String to) throws IOException {
        java.io.File src = toHost(from);
        java.io.File dst = to.indexOf('/') < 0 ? new java.io.File(src.getParentFile(), to) : toHost(to);
        if (!src.renameTo(dst)) {
            throw new IOException("cannot rename " + from + " to " + to);
        }
        return 0;
    }

    public int delete(String path) throws IOException {
        if (!toHost(path).delete()) {
            throw new IOException("cannot delete " + path);
        }
        return 0;
    }

    /** Sorted names; folders end in "/". A missing folder throws IOException. */
    public static String[] list(String path) throws IOException {
        java.io.File dir = toHost(path);
        java.io.File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no such folder " + path);
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
        }
        Arrays.sort(names);
        return names;
    }

    public static boolean isDirectory(String path) throws IOException {
        return toHost(path).isDirectory();
    }
}
