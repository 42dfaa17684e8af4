// Stand-in for a.a.a.k, the deflating output stream of the obfuscated zlib library that
// PngExportCanvas was built with (the library is not available). It is
// java.util.zip.DeflaterOutputStream over the given deflater; write(byte[],int,int) and close()
// (which finishes the stream) are inherited.
package a.a.a;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class k extends DeflaterOutputStream {
    public k(OutputStream out, d deflater) {
        super(out, deflater);
    }
}
