/*
 * Thin layer over the Siemens com.siemens.mp.io.File API that keeps two open file handles, a main
 * one and an alternate one, in static fields. One shared File object reads, writes, seeks,
 * measures and closes whichever handle a method uses, so each handle must be opened before those
 * calls.
 */
package tallavex;

import com.siemens.mp.io.File;

import java.io.IOException;

public class SiemensFileIo {
    static int handle;
    static int altHandle;
    static File device = new File();

    static int getLength() throws IOException {
        return device.length(handle);
    }

    static void seekAlt(int pos) throws IOException {
        device.seek(altHandle, pos);
    }

    static void open2(String path) throws IOException {
        // Opening again overwrites the stored handle, so the earlier one should be closed first
        // with close.
        handle = device.open(path);
    }

    static void renameFile(String from, String to) throws IOException {
        // Renaming, deleting and making directories use a fresh File rather than the shared one.
        File f = new File();
        f.rename(from, to);
    }

    static void write(byte[] data, int start, int len) throws IOException {
        device.write(handle, data, start, len);
    }

    static int exists(String path) throws IOException {
        return device.exists(path);
    }

    static void closeAlt() throws IOException {
        device.close(altHandle);
    }

    static void writeAlt(byte[] data, int start, int len) throws IOException {
        device.write(altHandle, data, start, len);
    }

    static int getAltLength() throws IOException {
        return device.length(altHandle);
    }

    static int readAlt(byte[] data, int start, int len) throws IOException {
        return device.read(altHandle, data, start, len);
    }

    static String[] listDirectory(String path) throws IOException {
        return File.list(path);
    }

    static int read(byte[] data, int start, int len) throws IOException {
        return device.read(handle, data, start, len);
    }

    static void close() throws IOException {
        device.close(handle);
    }

    static void seek(int pos) throws IOException {
        device.seek(handle, pos);
    }

    static boolean isDirectory(String path) throws IOException {
        return File.isDirectory(path);
    }

    static void makeDirectory(String path) throws IOException {
        File f = new File();
        f.open(path + "/");
    }

    static void openAlt(String path) throws IOException {
        // Same rule as open2, paired with closeAlt.
        altHandle = device.open(path);
    }

    static void deleteFile(String path) throws IOException {
        File f = new File();
        f.delete(path);
    }
}
