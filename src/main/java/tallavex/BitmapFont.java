/*
 * Loads a bitmap font from a file into one byte array and draws text with it, one
 * Graphics.fillRect per set pixel. load parses the file once and records in glyphIndex where each
 * glyph record starts. Measuring and drawing then turn each character into a code with getCharCode
 * and read that record's width and bitmap rows. All state is static and shared, so one font is
 * active at a time and a later load replaces it. Until a load succeeds, loaded stays false, so the
 * measure methods return 0 and drawText draws nothing; translateChars can remap characters before
 * lookup.
 */
package tallavex;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BitmapFont{
	
	/**
	 * Raw file contents: two little-endian bytes of glyph height, then glyph records. Each record
	 * has a 6-byte header (code, a byte not read here, 16-bit width, 16-bit count of 16-bit words
	 * per row) followed by its row bitmaps.
	 */
	static byte[] fontData;	
	
	static String charSet=" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ \u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u2561\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
	static String cyrillicLetters="АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	static String cp1251Chars="\u0402\u0403\u201a\u0453\u201e\u2026\u0440\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u0441\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f";
			
	static String glyphChars=" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f" +
							"\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402\u0402" +
							"\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0401\u0451\u0407\u00b0\u00b1\u0406\u0456\u0491\u2561\u00b6\u00b7\u0451\u2116\u0454\u00bb";
	
	/**
	 * Start offset of each glyph's record in fontData, indexed by character code. A value of 0
	 * means no glyph, which works because records start at offset 2 or later.
	 */
	static int[] glyphIndex=new int[256];
	static boolean loaded=false;
	
	/**
	 * Working values and results of the last load; offset and blockCount only drive its parsing
	 * loop.
	 */
	static int fontHandle=0;
	static int dataLength=0;
	static int offset=0;
	static int blockCount=0;		
	static int glyphHeight=0;			
	static int glyphCount=0;
	static int baseline=0; //сдвиг шрифта по оси y в процессе загрузки 
	
	/**
	 * Gives 0 before the first successful load.
	 */
	static int getGlyphHeight(){
		if (loaded) 
			return glyphHeight;
		else 
			return 0;
	}
	
	/**
	 * Turns a Java signed byte into 0..255, so -1 becomes 255. Every multi-byte field is built
	 * from these as low + high*256.
	 */
	static int unsignedByte(int inp)
	{
		if (inp<0) return inp+256;
		else return inp;
	}
	
	/**
	 * Returns the position in charSet plus 32, so ' ' gives 32 and 'A', at index 33, gives 65.
	 * Characters not in charSet, a newline included, give 0, which selects glyph 0 if the font has
	 * one. indexOf returns the first match, so a character listed twice maps to its first
	 * position.
	 */
	static int getCharCode(String ch)
	{
		if (charSet.indexOf(ch)!=-1) return charSet.indexOf(ch)+32;
		else return 0;
	}
	
	/**
	 * Sums glyph widths from bytes 2 and 3 of each record, stopping at the first newline, and adds
	 * 1 per character when intervals is set. A character with no glyph adds only that 1, so "AB"
	 * with widths 5 and 6 and intervals gives 1+5+1+6 = 13.
	 */
	static int measureWidth(String str, boolean intervals, boolean decode) {
		if (decode) str = translateChars(str);
		int width;
		if (loaded) {
			width=0;
			for (int i = 0; i < str.length(); ++i) {
				if (!str.substring(i,i+1).equals("\n")) {
					int code=getCharCode(str.substring(i,i+1));
					if (intervals) ++width;
					if (glyphIndex[code]!=0) {
						width+=unsignedByte(fontData[glyphIndex[code]+2])+unsignedByte(fontData[glyphIndex[code]+3])*256;
					}
				} else break;
			}
		} else width=0;
		return width;
	}
	
	/**
	 * Same sum as measureWidth, multiplied by 2 at the end when doubled is set, so the "AB"
	 * example gives 26.
	 */
	static int measureWidthDoubled(String str, boolean intervals, boolean decode, boolean doubled) {
		if (decode) str = translateChars(str);
		int width;
		if (loaded) {
			width=0;
			for (int i = 0; i < str.length(); ++i) {
				if (!str.substring(i,i+1).equals("\n")) {
					int code=getCharCode(str.substring(i,i+1));
					if (intervals) ++width;
					if (glyphIndex[code]!=0) {
						width+=unsignedByte(fontData[glyphIndex[code]+2])+unsignedByte(fontData[glyphIndex[code]+3])*256;
					}
				} else break;
			}
			if (doubled==true) width*=2;
		} else width=0;
		return width;
	}
	
	
	static void drawText(Graphics g, String str, int x, int y, boolean doubled, int interval_x, int interval_y, int zoom, boolean decode)
	{
		// A zoom of 0 or below is treated as 1, so each font pixel is at least a 1x1 rectangle.
		if (zoom<=1) zoom=1;
		int dbd=0;
		// dbd adds one font pixel to each advance when doubled, covering the extra column the
		// wider rectangles reach into.
		if (doubled==true) dbd=1;
		
		if (decode) str = translateChars(str);
		
		if (loaded) {
			int cursor=x;
			for (int c = 0; c < str.length(); ++c) {
				// A newline moves down glyphHeight*zoom plus interval_y and returns the cursor to
				// x. Other characters without a glyph are skipped without advancing.
				if (str.substring(c,c+1).equals("\n")) {
					y+=glyphHeight*zoom+interval_y;
					cursor=x;
					continue;
				}
				int code=getCharCode(str.substring(c,c+1));
				if (glyphIndex[code]!=0)
				{
					int xx=unsignedByte(fontData[glyphIndex[code]+2])+unsignedByte(fontData[glyphIndex[code]+3])*256;
					int bc=unsignedByte(fontData[glyphIndex[code]+4])+unsignedByte(fontData[glyphIndex[code]+5])*256;
					// Row j holds bc 16-bit little-endian words starting at record offset 6 +
					// j*bc*2. Bit l of word i is font column i*16+l and is drawn as a zoom-sized
					// square in the current Graphics colour, twice as wide when doubled.
					for (int j = 0; j < glyphHeight; ++j) 
						for (int i = 0; i < bc; ++i)
							for (int l = 0; l < 16; ++l)
						{
							int bits=unsignedByte(fontData[glyphIndex[code]+j*bc*2+i*2+6])+
								unsignedByte(fontData[glyphIndex[code]+j*bc*2+i*2+7])*256;
							if(isBitSet(bits,l)) {
								if (doubled) {
									g.fillRect(cursor+(i*16+l)*zoom, y+j*zoom, zoom*2, zoom);
								}
								else  {
									g.fillRect(cursor+(i*16+l)*zoom, y+j*zoom, zoom, zoom);
								}
							}
						}
					// The advance is (width + dbd)*zoom + interval_x, so width 5, doubled, zoom 2
					// and interval 1 gives 13.
					cursor+=(xx+dbd)*zoom+interval_x;
				}
			}
		}
	}
	
	/**
	 * Bit 0 is the least significant, so the lowest bit of each word is its leftmost column.
	 */
	static boolean isBitSet(int value, int bitNumber) {
		return ((value>>bitNumber) & 1)!=0;
	}
	
	/**
	 * Reads the whole file into a new buffer in one call and closes the handle before any parsing
	 * starts.
	 */
	static public void load(String file) {
		new FileAccess();
		try {
			fontHandle = FileAccess.createFile(file);
			dataLength=FileAccess.available(fontHandle);
			fontData=null; //освобождаем старый буфер до выделения нового
			fontData=new byte[dataLength];
			FileAccess.readInto(fontHandle, fontData, 0, dataLength);
			FileAccess.closeFile(fontHandle);
			
			glyphHeight=unsignedByte(fontData[0])+unsignedByte(fontData[1])*256;
			offset=2;
			// Clears the index first so glyphs from an earlier font cannot survive a reload.
			for (int i = 0; i < 256; ++i) glyphIndex[i]=0;
			// Each record spans 6 + blockCount*2*glyphHeight bytes: 4 to reach the count field,
			// the row data, then the 2 count bytes. With glyphHeight 8 and blockCount 1 that is 22
			// bytes. If two records share a code, the later one wins.
			while (offset<dataLength-2) {
				glyphIndex[unsignedByte(fontData[offset])]=offset;
				offset+=4;
				blockCount=unsignedByte(fontData[offset])+unsignedByte(fontData[offset+1])*256;
				offset+=blockCount*2*glyphHeight;
				offset+=2;
			}
			glyphCount=0;
			// Counts distinct codes that have a record.
			for (int i = 0; i < 256; ++i) if (glyphIndex[i]!=0) ++glyphCount;
			loaded=true;
			baseline=0;
			// Reads bytes 6 and 7 of glyph 0's record, with byte 6 as the high byte, and negates
			// the result. baseline stays 0 when there is no glyph 0.
			if (glyphIndex[0]!=0) {				
				baseline=-(unsignedByte(fontData[glyphIndex[0]+7])+unsignedByte(fontData[glyphIndex[0]+6])*256);
			}
		} catch (IOException ioEx) {
			
		}
	}
	
	/**
	 * Integer power by repeated multiplication: pow(2,3) is 2*2*2 = 8. A degree of 0 gives 1, a
	 * negative degree gives base unchanged, and int overflow wraps.
	 */
	static int pow(int base, int degree) {
		if (degree==0) return 1;
		int p=base;
		for (int k = 0; k < degree-1; ++k) {
			p*=base;
		}
		return p;
	}
	
	/**
	 * Inverse of getCharCode for codes from 32 up; a code outside charSet's range throws
	 * StringIndexOutOfBoundsException.
	 */
	static String charFromCode(int code) {
		return charSet.substring(code-32,code-32+1);
	}
	
	/**
	 * Replaces each character found in cyrillicLetters with the character at the same index in
	 * cp1251Chars and copies all others, so length is kept. Measuring and drawing call it first
	 * when decode is set.
	 */
	static String translateChars(String str) {
		String prepared="";
		for (int i = 0; i < str.length(); i++) {
			int index=cyrillicLetters.indexOf(str.substring(i,i+1));
			if (index!=-1) prepared+=""+cp1251Chars.substring(index, index+1);
			else prepared+=""+str.substring(i,i+1);
		}
		return prepared;
	}
}
