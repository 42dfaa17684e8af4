// Stand-in for a.a.a.g, the CRC-32 of the obfuscated zlib library that PngExportCanvas was built
// with (the library is not available). It is java.util.zip.CRC32 under the names the PNG writer
// calls: a() resets, a(..) updates, if_() gives the value.
package a.a.a;

import java.util.zip.CRC32;

public class g extends CRC32 {
    public void a() {
        reset();
    }

    public void a(byte[] b) {
        update(b, 0, b.length);
    }

    public void a(byte[] b, int off, int len) {
        update(b, off, len);
    }

    public long if_() {
        return getValue();
    }
}
