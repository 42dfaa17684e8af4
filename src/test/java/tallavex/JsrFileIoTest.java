/*
 * Writes six bytes through JsrFileIo into a temporary folder registered as the emulator's
 * file-system root, checks them on the host disk, then reopens the file to read its size and bytes
 * back, and probes a name that does not exist.
 */
package tallavex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JsrFileIoTest {

    @Test
    public void writesAFileAndReadsItBackThroughFileConnection() throws Exception {
        File root = Files.createTempDirectory("tallavex-fs").toFile();
        // The file is expected at root/0:/pic.bmp on the host, so this folder is made before
        // anything is written into it.
        new File(root, "0:").mkdirs();
        Map<String, String> props = new HashMap<>();
        props.put("fsRoot", root.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(props);

        byte[] data = {'B', 'M', 1, 2, 3, (byte) 200};
        JsrFileIo.openFile("0:/pic.bmp");
        JsrFileIo.writeToFile(data, 0, data.length);
        JsrFileIo.closeFile();
        assertArrayEquals(data, Files.readAllBytes(new File(root, "0:/pic.bmp").toPath()));

        JsrFileIo.openFile("0:/pic.bmp");
        assertEquals(6, JsrFileIo.getFileSize());
        byte[] back = new byte[6];
        assertEquals(6, JsrFileIo.readFile(back, 0, 6));
        JsrFileIo.closeFile();
        assertArrayEquals(data, back);
        assertEquals(-1, JsrFileIo.checkExists("0:/none.bmp"));
    }
}
