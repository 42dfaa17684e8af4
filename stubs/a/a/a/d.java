// Stand-in for a.a.a.d, the deflater of the obfuscated zlib library that PngExportCanvas was built
// with (the library is not available). It is java.util.zip.Deflater with zlib wrapping, as PNG
// IDAT needs; case_() frees it.
package a.a.a;

import java.util.zip.Deflater;

public class d extends Deflater {
    /** level 0..9 */
    public d(int level) {
        super(level);
    }

    public void case_() {
        end();
    }
}
