/*
 * Loads a bitmap font into one static byte array, either from a JAR resource or through
 * FileAccess, and indexes each glyph record by its code byte. It then measures strings and draws
 * them pixel by pixel with fillRect, using the Graphics object's current color. One of the two
 * loaders must succeed first: until loaded is set, getLineHeight and getTextWidth return 0 and
 * drawText draws nothing. Characters map to glyph codes by their position in charSet plus 32,
 * optionally after a per-character substitution through rusSrc and rusDst. All state is static and
 * shared, so a later load replaces the earlier font.
 */
package tallavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

public class BitmapFont2 {
  /**
   * Whole font file: bytes 0-1 hold the glyph row count as a little-endian value, and glyph
   * records follow back to back.
   */
  static byte[] fontData;
  /**
   * Pixel size multiplier applied to every drawn pixel, to glyph widths and to advances.
   */
  static int scale = 1;
  /**
   * loaded gates measuring and drawing; pos is the parse cursor and is only meaningful while a
   * loader runs.
   */
  static boolean loaded; static int pos;
  /**
   * Read from the file header and used as the number of pixel rows in every glyph, so it is also
   * the line height.
   */
  static int glyphWidth;
  /**
   * archiveHandle is the FileAccess handle used inside load2; dataSize is the font byte count that
   * bounds the record scan.
   */
  static int archiveHandle; static int dataSize;
  
  /**
   * A character's glyph code is its index in this string plus 32, so the leading space maps to 32
   * and each later entry follows in order.
   */
  static String charSet = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ \u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u2561\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
    
    // extra advance between glyphs, read from glyph 0 of the font
    static int spaceWidth;
    
    /**
     * A character found here is replaced by the character at the same index in rusDst whenever a
     * RUS flag is passed.
     */
    static String rusSrc = "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
    static String rusDst = "\u0402\u0403\u201a\u0453\u201e\u2026\u0440\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u0441\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f";
  
  // number of 16-bit words per glyph row, used while indexing the font data
  static int rowWords;
  
  /**
   * Start offset of each glyph record in fontData, indexed by glyph code; 0 means no glyph, which
   * cannot clash with a real record because records start at offset 2 or later.
   */
  static int[] offsets = new int[256];
  

  
  /**
   * Turns a signed Java byte into its unsigned 0..255 value, so -1 becomes 255; every multi-byte
   * field is assembled from these.
   */
  static int gshift(int x) {
    if (x < 0) { return x+256; }
    return x;
  }
  
  static void loadJarFont(String name) {
    int i;
    InputStream in;
    // name.getClass() is String.class, so the resource is located by name alone through
    // MIDletBridge.
    try { in = MIDletBridge.getResourceAsStream(name.getClass(),name);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[1024]; int n;
      while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
      in.close();
      // The whole stream is buffered first so that records can be addressed by absolute offset.
      fontData = bos.toByteArray(); dataSize = fontData.length;
      
      glyphWidth = gshift(fontData[0]) + gshift(fontData[1])*256;
      
      pos = 2;
      // Clearing the table keeps glyphs absent from this font from pointing into an earlier font's
      // offsets.
      for(i=0; i<256; i=i+1) { offsets[i] = 0; }
      
      // Each record is a code byte, one unread byte, a 2-byte width, a 2-byte words-per-row count,
      // then rows × words × 2 bytes of bitmap; the scan stops once fewer than three bytes remain.
      while(pos < dataSize - 2) {
        offsets[gshift(fontData[pos])]=pos;
        pos = pos +4;
        rowWords = gshift(fontData[pos]) + gshift(fontData[pos+1])*256;
        // Example: 12 rows with 1 word per row give 24 bitmap bytes, so the next record starts 4 +
        // 24 + 2 = 30 bytes after this one's start.
        pos = pos + rowWords*2*glyphWidth; pos = pos + 2;
      }
      
      spaceWidth = 0;
      // spaceWidth is glyph 0's first bitmap word, read high byte first and then negated, so it is
      // zero or negative and narrows the gap wherever it is added.
      if(offsets[0] != 0) spaceWidth = -(gshift(fontData[offsets[0]+7])+gshift(fontData[offsets[0]+6])*256);
      
      
      // A failed read throws before fontData or offsets change, and the IOException is swallowed,
      // so the earlier font stays in place.
      loaded = true;
      
    } 
    catch (IOException e) {}
  }
    


  /**
   * Characters not in charSet fall back to glyph code 0.
   */
  static int charIndex(String c) {
    if (charSet.indexOf(c) != -1) return charSet.indexOf(c) + 32; else return 0;
  }
  
  /**
   * Integer power by repeated multiplication: power(3, 4) multiplies 3 by itself three more times
   * to get 81; b == 0 returns 1; overflow wraps silently.
   */
  static int power(int a, int b) {
    int n;
    n = a;
    if (b == 0) return 1;
    for (int i = 0; i < b - 1; i++) {
      n = n * a;
    }
    return n;
  }
  
  /**
   * Builds a new string character by character, swapping each one found in rusSrc for its
   * counterpart in rusDst and copying all others unchanged.
   */
  static String rusToAscii(String s) {
    int i;
    String tmps;
    String tmps2;
    tmps2 = "";
    for(i=0; i<s.length(); i++) {
      tmps = s.substring(i,i+1);
      
      int ix;
      ix = rusSrc.indexOf(tmps);
      if(ix != -1) tmps2=tmps2+rusDst.substring(ix,ix+1);
      else tmps2=tmps2+tmps;
    }
    return tmps2;
  }



  /**
   * Height of one text line in screen pixels; it does not include the doubling that drawText
   * applies when its font flag is set.
   */
  static int getLineHeight() { if(loaded) return glyphWidth * scale; return 0; }

  /**
   * Width of text up to the first newline. empty adds scale per character; glyph widths are
   * multiplied by scale; spaceWidth is added unscaled after every character, even one without a
   * glyph, and one trailing spaceWidth is removed. Example: widths 5 and 6, scale 1, spaceWidth -1
   * give 5-1+6-1+1 = 10. An empty string yields -spaceWidth.
   */
  static int getTextWidth(String text, boolean empty, boolean RUS) {
    int i;
    int xlen;
    
    if(RUS) text = rusToAscii(text);
    
    if(loaded) { xlen = 0; for(i=0; i<text.length(); i++) {
      if(text.substring(i,i+1).equals("\n")) break;
      
      int gchar = charIndex(text.substring(i,i+1));
      if(empty) xlen = xlen + scale*1;
      if(offsets[gchar] != 0) {
        int s = scale;
        // The glyph width is the little-endian pair at record offsets 2 and 3.
        int w1 = gshift(fontData[offsets[gchar] +2]);
        int w2 = gshift(fontData[offsets[gchar] +3]);
        int w3 = w2 *256;
        xlen = xlen + (w1+w3)*s;
      }
      xlen = xlen + spaceWidth;
    }
    xlen = xlen - spaceWidth;
    } else {
      xlen = 0;
    }
    return xlen;
  }

  /**
   * Draws text with its top-left corner at x1,y1. font sets y2 = 2, which doubles every pixel and
   * advance; empty draws each pixel two columns wide and adds one column of advance; xlen adds
   * that many rows at each newline.
   */
  static void drawText(Graphics g, String text, int x1, int y1, boolean empty, int x2, int xlen, boolean font, boolean RUS) {
    int i;
    int colIndex;
    
    int y2;
    int filtcol;
    
    // Empty: enable emboldened text
    // xlen: line spacing
    // font: enable increased text scaling
    
    if(font) {font = true; y2 = 2;} else {font = false; y2 = 1; }
    
    if(empty) {empty = true; filtcol = 1;} else {empty = false; filtcol = 0; }
    
    
    
    int x0 = x1;
    
    if(RUS) text = rusToAscii(text);
    
    if(loaded) { x1 = x0; for(i=0; i<text.length(); i++) {
      // A newline returns to the starting x and moves down by (rows + xlen) × y2; for example, 12
      // rows, xlen 2 and font on give 28 pixels.
      if(text.substring(i,i+1).equals("\n")) { y1 = y1 + (glyphWidth+xlen)*y2; x1 = x0; continue; }
    
      int gchar = charIndex(text.substring(i,i+1));
      int boldVal = 0;
      if(offsets[gchar] != 0) {
        // glyphheight holds the words-per-row field, so each row spans glyphheight × 16 pixel
        // columns.
        int gwidth = gshift(fontData[offsets[gchar] +2]) + gshift(fontData[offsets[gchar] +3])*256;
        int glyphheight = gshift(fontData[offsets[gchar] +4]) + gshift(fontData[offsets[gchar] +5])*256;
        
        // Loops over rows, then words, then bits, where bit 0 of a word is its leftmost column.
        // Example with scale 1 and font on: bit 3 of word 1 in row 2 fills a 2×2 block at x1+38,
        // y1+4.
        for(int yint=0; yint<glyphWidth; yint++) {
          for(int xint=0; xint<glyphheight; xint++) {
            for(int test=0; test<16; test++) {
              boldVal = gshift(fontData[offsets[gchar] +yint*glyphheight*2 + xint*2 + 6]) + gshift(fontData[offsets[gchar] +yint*glyphheight*2+ xint*2+7])*256;
              if (BitmapFont2.bitGet(boldVal, test) == true) {
                // bold text draws every pixel twice as wide
                
                if(empty) g.fillRect(x1+scale*y2*(xint*16+test),y1+ scale*yint*y2, scale*2*y2, scale*y2); else
                  g.fillRect(x1+scale*y2*(xint*16+test),y1+ yint*scale*y2, scale*y2, scale*y2);
              }
            }
          }
        }
        
        
        
        
        // Only glyphs present in the font move the pen, by (width + bold column + spaceWidth) × y2
        // × scale.
        x1 = x1+(gwidth+filtcol+spaceWidth)*y2*scale;
      }
    }
    }
  }
  
  /**
   * True when bit index of n is set, counting from 0 at the least significant bit.
   */
  static boolean bitGet(int n, int index) { return (((n >> index) & 1) !=0); }

  

  /**
   * Parses exactly as loadJarFont does, but reads the bytes through a FileAccess handle in the
   * order create, query size, read all, close.
   */
  static void load2(String name) {
    int i;
    try {
      new FileAccess();
      
      archiveHandle = FileAccess.createFile(name);
      
      // The available byte count sizes the buffer, and the whole file is read in one call.
      dataSize = FileAccess.available(archiveHandle);
      
      
      
      
      fontData=null;
      fontData = new byte[dataSize];
      
      FileAccess.readInto(archiveHandle,fontData,0,dataSize);
      
      FileAccess.closeFile(archiveHandle);
      
      
      
      glyphWidth = gshift(fontData[0]) + gshift(fontData[1])*256;
      
      pos = 2;
      for(i=0; i<256; i=i+1) { offsets[i] = 0; }
      
      while(pos < dataSize - 2) {
        offsets[gshift(fontData[pos])]=pos;
        pos = pos +4;
        rowWords = gshift(fontData[pos]) + gshift(fontData[pos+1])*256;
        pos = pos + rowWords*2*glyphWidth; pos = pos + 2;
      }
      
      loaded = true;
      
      spaceWidth = 0;
      if(offsets[0] != 0) spaceWidth = -(gshift(fontData[offsets[0]+7])+gshift(fontData[offsets[0]+6])*256);
      
    } 
    catch (IOException e) {}
  }

    

}
