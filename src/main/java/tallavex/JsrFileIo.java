package tallavex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class JsrFileIo {
    /**
     * Output stream of the alternate file; fileOut is the main file's.
     */
    static OutputStream writeStream;
    /**
     * Input stream of the main file; altIn is the alternate file's.
     */
    static InputStream readStream;
    static FileConnection altFile;
    static FileConnection openFile;
    static OutputStream fileOut;
    static InputStream altIn;
    // 0 = nothing opened yet, 1 = writing, 2 = reading
    static int fileMode = 0;
    /**
     * Same 0/1/2 encoding as fileMode, for the alternate slot.
     */
    static int altMode = 0;

    static int getFileSize() throws IOException {
        return (int)openFile.fileSize();
    }

    /**
     * With mark support, reset returns to the start, so count is an offset from the file start; on
     * a failed reset the stream is opened again, so count stays an offset from the file start.
     * Only acts while reading.
     */
    static void skipAlt(int count) throws IOException {
        if(altMode==2) {
            try {
                altIn.reset();
            } catch(IOException ex) {
                altIn.close();
                altIn = altFile.openInputStream();
            }
            altIn.skip(count);
        }
    }

    static void openFile(String path) throws IOException {
        // An earlier stream is flushed or closed before its connection is replaced.
        if(fileMode!=0) {
            closeFile();
        }

        fileMode = 0;
        openFile = (FileConnection)javax.microedition.io.Connector.open("file:///" + path);
    }

    static void renameFile(String oldName, String newPath) throws IOException {
        FileConnection fc = (FileConnection)javax.microedition.io.Connector.open("file:///" + oldName);
        // rename takes a bare name, so newPath is cut after the position of oldName's last slash.
        // Both paths need the same directory prefix: "c/a.txt" and "c/b.txt" give idx 1 and rename
        // to "b.txt".
        int idx = oldName.lastIndexOf("/".charAt(0));
        if(idx!=-1) {
            newPath = newPath.substring(idx+1, newPath.length());
        }

        fc.rename(newPath);
        fc.close();
    }

    static void writeToFile(byte[] data, int start, int len) throws IOException {
        if(fileMode==0) {
            // The file is created on the first write only; the mode is set once the stream is
            // open, so a file that can't be made leaves nothing for closeFile to flush.
            openFile.create();
            fileOut = openFile.openOutputStream();
            fileMode = 1;
        }

        fileOut.write(data, start, len);
    }

    /**
     * In-place, case-insensitive quicksort of arr[left..right] inclusive; ranges with fewer than
     * two elements, including an empty array passed with right -1, are left untouched.
     */
    private static void sortStrings(String[] arr, int left, int right) {
        if(right > left) {
            String pivot = arr[(left + right) / 2].toUpperCase();
            int maxIdx = right;
            int minIdx = left;

            while(minIdx<=maxIdx) {
                while(minIdx<right && arr[minIdx].toUpperCase().compareTo(pivot)<0) {
                    minIdx++;
                }

                while(maxIdx>left && arr[maxIdx].toUpperCase().compareTo(pivot)>0) {
                    maxIdx--;
                }

                // Elements equal to the pivot are swapped too, which moves both indices past each
                // other so the outer loop ends.
                if(minIdx<=maxIdx) {
                    String temp = arr[minIdx];
                    arr[minIdx] = arr[maxIdx];
                    arr[maxIdx] = temp;
                    minIdx++;
                    maxIdx--;
                }
            }

            // After partitioning maxIdx < minIdx, and each side is sorted separately.
            if(left<maxIdx) {
                sortStrings(arr, left, maxIdx);
            }

            if(minIdx<right) {
                sortStrings(arr, minIdx, right);
            }
        }

    }

    static int checkExists(String path) throws IOException {
        FileConnection fc = (FileConnection)javax.microedition.io.Connector.open("file:///" + path);
        // 0 means the path exists, -1 that it doesn't.
        int result = fc.exists() ? 0 : -1;
        fc.close();
        return result;
    }

    static void writeAltFile(byte[] data, int start, int len) throws IOException {
        // The first write creates the file and opens its stream; later writes go on through the
        // same stream.
        if(altMode==0) {
            altMode = 1;
            altFile.create();
            writeStream = altFile.openOutputStream();
        }

        writeStream.write(data, start, len);
    }

    static String[] listRoots() throws IOException {
        // An Enumeration has no size, so roots are counted in one pass and copied in a second.
        Enumeration roots = FileSystemRegistry.listRoots();
        int count = 0;
        while(roots.hasMoreElements()) {
            String root = (String)roots.nextElement();
            count++;
        }

        String[] result = new String[count];
        int idx = 0;
        roots = FileSystemRegistry.listRoots();
        while(roots.hasMoreElements()) {
            result[idx++] = (String)roots.nextElement();
        }

        return result;
    }

    static int readAltFile(byte[] data, int start, int len) throws IOException {
        // The first read opens the stream at offset 0 and, when supported, marks there, so skipAlt
        // can reset to the start.
        if(altMode==0) {
            altMode = 2;
            altIn = altFile.openInputStream();
            if(altIn.markSupported()!=false) {
                altIn.mark(1);
            }

            try {
                altIn.reset();
            } catch(IOException ex) { }
        }

        // Returns the count read, or -1 at end of file, as InputStream.read does.
        return altIn.read(data, start, len);
    }

    static void closeAltFile() throws IOException {
        // The stream is closed according to the mode, then the connection, so altFile must have
        // been opened.
        if(altMode==1) {
            writeStream.flush();
            writeStream.close();
        }

        if(altMode==2) {
            altIn.close();
        }

        altMode = 0;
        altFile.close();
    }

    static String[] listEntries(String path) throws IOException {
        // A directory URL needs the trailing slash.
        if(path.endsWith("/")==false) {
            path = path + "/";
        }

        FileConnection root = (FileConnection)javax.microedition.io.Connector.open("file:///" + path);
        // true includes hidden entries; directory names come back with a trailing slash, which
        // splits them from files. The list is read twice, first to size the arrays.
        Enumeration entries = root.list("*", true);
        int dirCount = 0;
        int fileCount = 0;

        String[] result;
        while(entries.hasMoreElements()) {
            String name = (String)entries.nextElement();
            if(name.endsWith("/")) {
                dirCount++;
            } else {
                fileCount++;
            }
        }

        String[] dirs = new String[dirCount];
        String[] files = new String[fileCount];
        result = new String[fileCount + dirCount];
        entries = root.list("*", true);
        int dirIdx = 0;
        int fileIdx = 0;

        while(entries.hasMoreElements()) {
            String name = (String)entries.nextElement();
            if(name.endsWith("/")) {
                dirs[dirIdx++] = name;
                continue;
            }

            files[fileIdx++] = name;
        }

        root.close();
        // Example: "b.txt", "A/", "a.txt" yield A/, a.txt, b.txt.
        sortStrings(dirs, 0, dirs.length - 1);
        sortStrings(files, 0, files.length - 1);

        // directories first, then files
        for(int i = 0; i<dirIdx; ++i) {
            result[i] = dirs[i];
        }

        for(int i = 0; i<fileIdx; ++i) {
            result[i + dirIdx] = files[i];
        }

        return result;
    }

    static int readFile(byte[] data, int start, int len) throws IOException {
        // Same lazy open and mark as readAltFile, for the main file.
        if(fileMode==0) {
            fileMode = 2;
            readStream = openFile.openInputStream();
            if(readStream.markSupported()!=false) {
                readStream.mark(1);
            }

            try {
                readStream.reset();
            } catch(IOException ex) { }
        }

        return readStream.read(data, start, len);
    }

    static void closeFile() throws IOException {
        // Only the stream of the current mode is closed; the connection is always closed and the
        // mode reset.
        if(fileMode==1) {
            fileOut.flush();
            fileOut.close();
        }

        if(fileMode==2) {
            readStream.close();
        }

        fileMode = 0;
        openFile.close();
    }

    static void skipFile(int count) throws IOException {
        // Does nothing while writing or before the first read.
        if(fileMode==2) {
            try {
                readStream.reset();
            } catch(IOException ex) {
                // A stream without mark/reset is opened again, so count stays an offset from the
                // file start, as the readers that seek past a header expect.
                readStream.close();
                readStream = openFile.openInputStream();
            }

            readStream.skip(count);
        }

    }

    static boolean isDirectory(String path) throws IOException {
        // Decided from the trailing slash only, without touching the file system.
        return path.endsWith("/");
    }

    static int getAltFileSize() throws IOException {
        return (int)altFile.fileSize();
    }

    static void makeDirectory(String path) throws IOException {
        // mkdir is called on a directory URL, which must end in a slash.
        if(path.endsWith("/")==false) {
            path = path + "/";
        }

        FileConnection dir = (FileConnection)javax.microedition.io.Connector.open("file:///" + path);
        dir.mkdir();
        dir.close();
    }

    static void deleteFile(String path) throws IOException {
        FileConnection fc = (FileConnection)javax.microedition.io.Connector.open("file:///" + path);
        fc.delete();
        fc.close();
    }

    static void openAltFile(String path) throws IOException {
        // Same replacement rule as openFile, for the alternate slot.
        if(altMode!=0) {
            closeAltFile();
        }

        altMode = 0;
        altFile = (FileConnection)javax.microedition.io.Connector.open("file:///" + path);
    }
}
