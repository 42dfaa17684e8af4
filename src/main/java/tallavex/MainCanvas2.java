/*
 * Runs the start-up sequence of the paint program. First comes a splash prompt, then a logo page
 * where a language key is picked, then a timer task that loads the image assets while a progress
 * bar fills, and finally the first working screen. The first paint after the splash calls
 * initLayout, which measures the canvas, copies the size into other classes, probes the device for
 * a key-code profile and sets the file root. It then calls loadRecords, which replaces defaults
 * with stored settings, and recalcLayout. Nearly all state is in static fields read by other
 * classes, so the order of these calls matters: later steps overwrite values set by earlier ones.
 */
package tallavex;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MainCanvas2 extends Canvas {

    /**
     * Set when a digit key picks a profile in keyPressed; the next paint redraws the title bar
     * with the new platformTag and clears the flag.
     */
    static boolean redrawPending = false;
    /**
     * Index into storageRoots read from record 8 by loadRecords. It stays -1 until then and
     * becomes -2 when that record cannot be read.
     */
    static int storageIndex = -1;
    StartupTask startupTask;
    // Candidate filesystem roots, picked by the stored index
    static String[] storageRoots = {"a:", "b:", "c:", "d:", "e:", "0:", "1:", "2:", "3:", "4:", "a:/", "b:/", "c:/", "d:/",
            "e:/", "a/", "b/", "c/", "d/", "e/", "SDMMC/", "/", "NAND/", "MMCard/", "sdcard/", "/mnt/sdcard/",
            "/mnt/flash/", "/sdcard/"};
    /**
     * Makes detectPlatform probe only once, although both the splash paint and initLayout call it,
     * so a profile picked later by hand in keyPressed is not overwritten by a second probe.
     */
    static boolean platformChecked = false;

    static int defaultScale = 1;
    static int spareCounter = 0;
    static boolean spareFlag = false;

    static String fontPath = "/tallavex/robofont3.png";
    Timer timer;
    /**
     * Colour argument handed to drawPercentProgress for the loading bar.
     */
    static int accentColor;
    /**
     * Counts finished loading steps; loadImages bumps it after each asset and paint draws it as
     * the progress bar while keysEnabled is false.
     */
    static int loadProgress;

    static RecordStore recordStore = null;
    /**
     * Name of the active key profile, drawn in the title bar. Every assignment in this class
     * stores a string literal, so the == comparisons in this class match whenever the same literal
     * was stored.
     */
    static String platformTag = "-=Siemens=-";
    /**
     * Makes loadRecords one-shot; it is set before the store is opened, so a failed read is never
     * retried.
     */
    static boolean recordsLoaded = false;
    /**
     * True until the first paint after the splash, which runs the one-time layout, settings and
     * logo drawing.
     */
    static boolean firstPaint;
    /**
     * While true, paint shows only the splash prompt and the next key press or touch does nothing
     * but clear it.
     */
    static boolean showSplash = true;
    /**
     * Set when the splash is dismissed by touch; initLayout then gives half of the screen to the
     * canvas and sizes a grid of cells for the rest.
     */
    static boolean compactLayout = false;
    /**
     * Usable drawing size, which initLayout may halve in the compact layout; rawWidth and
     * rawHeight keep the full getWidth and getHeight values.
     */
    static int canvasWidth;
    static int canvasHeight;
    static Image logoImage;
    static int rawWidth;
    static int rawHeight;
    static int gridCellWidth = 10;
    static int gridCellHeight;
    static int reservedCount;
    static int panelHeight = 10;
    static int fontHeight;
    /**
     * Vertical positions of the title and the three text lines on the logo page, set by the first
     * paint as fractions of canvasHeight.
     */
    static int logoY;
    static int line1Y;
    static int line2Y;
    static int line3Y;
    static int layoutReady = 0;
    static int toolbarRows = 10;
    static int touchOffset = 0;
    static boolean useCustomFont = false;
    static boolean englishFirst = true;
    /**
     * Set by StartupTask as soon as it starts; keyPressed checks it so no second task is scheduled
     * once loading is under way.
     */
    static boolean timerBusy;
    /**
     * Gates the profile and language keys. It is cleared when a language is picked so loading
     * cannot be started again, and set again when loadImages ends.
     */
    static boolean keysEnabled;
    static int languageIndex = 0;
    static int stripeIndex;
    /**
     * Trace of detectPlatform: it starts as "+" and each probe appends a letter when it matches or
     * "0" when a class or property probe fails.
     */
    static String capabilityCodes = "";
    /**
     * Set by pointerReleased for key code 2000000; the next paint then only redraws the keypad and
     * clears it.
     */
    static boolean pendingRelease = false;

    /**
     * Creates the timer that keyPressed later uses to schedule StartupTask, sets the start values
     * and switches to full screen. An exception is printed and the canvas is kept.
     */
    public MainCanvas2() {
        timer = new Timer();

        try {
            accentColor = 0x43;
            loadProgress = 0;
            firstPaint = true;
            timerBusy = false;
            keysEnabled = true;
            enterFullScreen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a signed byte value back into 0 to 255: -1 becomes 255, -128 becomes 128, and 0 to 127
     * pass through. loadRecords uses it to rebuild a 32-bit int from four stored bytes.
     */
    static int toUnsigned(int val) {
        return val < 0 ? val + 256 : val;
    }

    /**
     * Returns a copy at twice the width and height, made by filling a 2x2 square for each source
     * pixel, so a 16x16 icon becomes 32x32 with hard edges. The source is first drawn into a
     * mutable image so its pixels can be read with getRGB. Mutable images start white and are
     * opaque, so transparent source areas come out white.
     */
    static Image doubleImage(Image source) {
        Image buffer = Image.createImage(source.getWidth() * 2, source.getHeight() * 2);
        Image temp = Image.createImage(source.getWidth(), source.getHeight());
        Graphics g1 = temp.getGraphics();
        // Anchor 20 is TOP|LEFT, so the source covers the temporary image from its origin.
        g1.drawImage(source, 0, 0, 20);

        int count = 1;
        // A one-element buffer: each getRGB call below reads exactly the single pixel at (x, y)
        // into pixel[0].
        int[] pixel = new int[count];
        Graphics g2 = buffer.getGraphics();

        for (int y = 0; y < temp.getHeight(); y++) {
            for (int x = 0; x < temp.getWidth(); x++) {
                temp.getRGB(pixel, 0, temp.getWidth(), x, y, 1, 1);
                g2.setColor(pixel[0]);
                g2.fillRect(x * 2, y * 2, 2, 2);
            }
        }

        return buffer;
    }

    /**
     * Like every apply*Profile method, writes the set of key codes that PaintCanvas3 compares
     * incoming keys against, plus platformTag. Profiles do not merge: calling one after another
     * overwrites the codes, so the last call wins. detectPlatform applies this one for a non-empty
     * IMEI property or a SONY platform prefix, and key '3' selects it.
     */
    static void applySonyProfile() {
        PaintCanvas3.keyCancel = -5;
        PaintCanvas3.keyUp = -1;
        PaintCanvas3.keyDown = -2;
        PaintCanvas3.keyLeft = -3;
        PaintCanvas3.keyRight = -4;
        PaintCanvas3.keyFire = -8;
        PaintCanvas3.keySoftRight = -11;
        PaintCanvas3.keyLeftSoft = -6;
        PaintCanvas3.keyBack = -7;
        PaintCanvas3.defaultOffsetY = -1000;
        PaintCanvas3.keyAltFire = -1000;
        platformTag = "-=Sony Ericsson=-";
    }

    /**
     * Resets zoom to 1 and sizes the visible map to the canvas according to the view mode that
     * loadRecords decoded from record 7. It must run after loadRecords for that mode to apply.
     */
    static void recalcLayout() {
        // When zoomed in, mapCols and forMarker are first scaled back to zoom-1 units before zoom
        // is reset, so the first centerViewport call sees those products. Every branch below then
        // overwrites both values.
        if (PaintCanvas3.zoom > 1) {
            PaintCanvas3.mapCols *= PaintCanvas3.zoom;
            PaintCanvas3.forMarker *= PaintCanvas3.zoom;
            PaintCanvas3.zoom = 1;
            PaintUtils.centerViewport();
        }

        // Three modes. With the cursor shown, a 4-pixel border is kept on each side plus room for
        // two small-font rows and 12 pixels. With it hidden and antialias on, the border is kept
        // with one font row. Otherwise the full canvas is used. Example for a 240x320 canvas and a
        // 16-pixel small font: 232x276, 232x296 or 240x320.
        if (!PaintCanvas3.hideCursor) {
            PaintCanvas3.mapCols = (canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.visibleCols = (canvasWidth - 8) / PaintCanvas3.zoom;
            PaintCanvas3.forMarker = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
            PaintCanvas3.visibleRows = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
        } else {
            if (PaintCanvas3.antialias) {
                PaintCanvas3.mapCols = (canvasWidth - 8) / PaintCanvas3.zoom;
                PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
                PaintCanvas3.forMarker = (canvasHeight - 8 - Painter.getSmallFontHeight()) / PaintCanvas3.zoom;
                PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            } else {
                PaintCanvas3.mapCols = canvasWidth / PaintCanvas3.zoom;
                PaintCanvas3.visibleCols = PaintCanvas3.mapCols;
                PaintCanvas3.forMarker = canvasHeight / PaintCanvas3.zoom;
                PaintCanvas3.visibleRows = PaintCanvas3.forMarker;
            }
        }

        // Centres the viewport again using the sizes just computed.
        PaintUtils.centerViewport();
    }

    /**
     * Uses the same key codes as applySiemensProfile, but also sets Painter.menuKeyToolButton and
     * its own tag. detectPlatform applies it last, so it overrides every other probe when the
     * Androtest class exists, and key '8' selects it.
     */
    static void applyAndroidProfile() {
        PaintCanvas3.keyCancel = -26;
        PaintCanvas3.keyUp = -59;
        PaintCanvas3.keyDown = -60;
        PaintCanvas3.keyLeft = -61;
        PaintCanvas3.keyRight = -62;
        PaintCanvas3.keyFire = -12;
        PaintCanvas3.keySoftRight = -11;
        PaintCanvas3.keyLeftSoft = -1;
        PaintCanvas3.keyBack = -4;
        PaintCanvas3.keyAltMode = -23;
        PaintCanvas3.keySiemensSelect = -20;
        PaintCanvas3.defaultOffsetY = -13;
        PaintCanvas3.keyAltFire = -14;
        Painter.menuKeyToolButton = true;
        platformTag = "-=Android=-";
    }

    /**
     * The media folder name depends only on the profile: "Graphics" when the tag set by
     * applyNokiaProfile is active, "Pictures" for every other tag.
     */
    static String getMediaFolder() {
        return platformTag == "-=Nokia(Alcatel)=-" ? "Graphics" : "Pictures";
    }

    /**
     * Applied when the Vibrator class probe in detectPlatform succeeds, and selected by key '7'.
     */
    static void applyOldMotorolaProfile() {
        PaintCanvas3.keyCancel = -20;
        PaintCanvas3.keyUp = -1;
        PaintCanvas3.keyDown = -6;
        PaintCanvas3.keyLeft = -2;
        PaintCanvas3.keyRight = -5;
        PaintCanvas3.keyFire = -10000;
        PaintCanvas3.keySoftRight = -10;
        PaintCanvas3.keyLeftSoft = -21;
        PaintCanvas3.keyBack = -22;
        PaintCanvas3.defaultOffsetY = -1000;
        PaintCanvas3.keyAltFire = -1000;
        platformTag = "-=OLD Motorola=-";
    }

    /**
     * Reads settings from the "pcdata" record store, one value per record id 1 to 19, mostly
     * single bytes where only 1 means on. The store is never created here: if it is absent,
     * opening throws, the outer catch runs and every default set before the call stays. Records
     * are read in id order, so a failure partway keeps the values already applied and skips the
     * rest.
     */
    static void loadRecords() {


        if (recordsLoaded) {
            return;
        } else {
            recordsLoaded = true;
        }

        try {
            recordStore = RecordStore.openRecordStore("pcdata", false);
            // Record 1 is the language byte used by Strings; records 2 to 6 are on/off flags.
            Strings.language = recordStore.getRecord(1)[0];
            PaintCanvas3.adaptEnabled = recordStore.getRecord(2)[0] == 1;
            PaintCanvas3.adaptiveColor = recordStore.getRecord(3)[0] == 1;
            OptionsScreen.enabled = recordStore.getRecord(4)[0] == 1;
            PaintCanvas3.autoClear = recordStore.getRecord(5)[0] == 1;
            PaintCanvas3.showIndicators = recordStore.getRecord(6)[0] == 1;
            byte _hideCursor = recordStore.getRecord(7)[0];
            // Record 7 picks the view mode used by recalcLayout. 7 hides the cursor without
            // antialias and sets both grid offsets to 0. 6 hides it with antialias, a 4-pixel
            // origin and baseY one small-font row plus 6. Any other value shows the cursor with
            // the same offsets as 6.
            if (_hideCursor == 7) {
                PaintCanvas3.hideCursor = true;
                PaintCanvas3.antialias = false;
                PaintCanvas3.gridOriginX = 0;
                PaintCanvas3.baseY = 0;
            } else {
                if (_hideCursor == 6) {
                    PaintCanvas3.hideCursor = true;
                    PaintCanvas3.antialias = true;
                    PaintCanvas3.gridOriginX = 4;
                    PaintCanvas3.baseY = Painter.getSmallFontHeight() + 6;
                } else {
                    PaintCanvas3.hideCursor = false;
                    PaintCanvas3.antialias = true;
                    PaintCanvas3.gridOriginX = 4;
                    PaintCanvas3.baseY = Painter.getSmallFontHeight() + 6;
                }
            }
            try {
                // -2 is set first, so a missing record 8 leaves a marker that differs from the
                // initial -1. Only record-store exceptions are caught here, so FileAccess.rootPath
                // then keeps what initLayout set. A stored index outside storageRoots throws
                // ArrayIndexOutOfBoundsException into the outer catch, which skips records 9
                // onward.
                storageIndex = -2;
                storageIndex = recordStore.getRecord(8)[0];
                FileAccess.rootPath = storageRoots[storageIndex];
            } catch (InvalidRecordIDException ex) {
            } catch (RecordStoreNotOpenException ex) {
            } catch (RecordStoreException ex) {
            }
            // Applied whether or not record 8 was read, so the browser starts at whichever root is
            // now in effect.
            FileBrowser.currentPath = FileAccess.rootPath;
            PaintCanvas3.menuOpen = recordStore.getRecord(9)[0] == 1;
            // coordOffset follows the record 9 flag: 1 when it is set, else 0.
            if (PaintCanvas3.menuOpen) {
                PaintCanvas3.coordOffset = 1;
            } else {
                PaintCanvas3.coordOffset = 0;
            }
            languageIndex = recordStore.getRecord(10)[0];
            // Only index 0 counts as English first; every other stored value gives false.
            englishFirst = languageIndex == 0;
            useCustomFont = recordStore.getRecord(11)[0] == 1;

            // Without the bitmap font, both heights come from the system bold small font (face 0,
            // style 1, size 8) and any loaded bitmap font data is dropped. With it, the font is
            // loaded from fontPath and its line height is used for both.
            if (!useCustomFont) {
                PaintCanvas3.windowFontHeight = Font.getFont(0, 1, 8).getHeight();
                PaintCanvas3.cellHeight2 = Font.getFont(0, 1, 8).getHeight();
                BitmapFont2.loaded = false;
                BitmapFont2.fontData = null;
            } else {
                BitmapFont2.loadJarFont(fontPath);
                fontHeight = BitmapFont2.getLineHeight();
                PaintCanvas3.windowFontHeight = fontHeight;
                PaintCanvas3.cellHeight2 = fontHeight;
            }
            // Record 12 holds four bytes, lowest first. Each byte is made unsigned before shifting
            // so a negative byte does not spread sign bits: the bytes 0x10, 0xFF, 0, 0 give 16 +
            // (255 << 8) = 65296.
            byte[] bytes = new byte[4];

            recordStore.getRecord(12, bytes, 0);
            int _val = toUnsigned(bytes[0]) + (toUnsigned(bytes[1]) << 8) + (toUnsigned(bytes[2]) << 16);
            PaintCanvas3.brushMask = _val + (toUnsigned(bytes[3]) << 24);
            // Records 13 to 19 are read the same way: one signed byte for the radius, then on/off
            // flags.
            PaintCanvas3.brushRadius = recordStore.getRecord(13)[0];
            Painter.effectsOn = recordStore.getRecord(14)[0] == 1;
            PaintCanvas3.shapesEnabled = recordStore.getRecord(15)[0] == 1;
            PaintCanvas3.autoSave = recordStore.getRecord(16)[0] == 1;
            PaintCanvas3.autoScale = recordStore.getRecord(17)[0] == 1;
            PaintCanvas3.gridVisible = recordStore.getRecord(18)[0] == 1;
            PaintCanvas3.ellipseSmooth = recordStore.getRecord(19)[0] == 1;

            // Closed here on success; the catch below closes the store on failure.
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // recordStore is still null if opening failed; the close call then throws and the
            // empty catch swallows it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignore) {
            }

            String temp = platformTag;
        }
    }

    /**
     * Probes the device through system properties and optional vendor classes, and applies a key
     * profile for each match. Probes run in a fixed order and each profile overwrites all key
     * codes, so the last match decides. A class or property probe that fails appends "0" to
     * capabilityCodes, while the four prefix checks on the platform name append a letter only on a
     * match. Example: with no optional classes, none of the properties and none of the prefixes,
     * the result is "+00000000".
     */
    static void detectPlatform() {

        if (platformChecked) {
            return;
        } else {
            platformChecked = true;
        }
        String __p = System.getProperty("microedition.platform");
        capabilityCodes = "+";
        // A prefix check needs the text at index 0 of the upper-cased name: "j2me-x" matches,
        // "x-J2ME" does not.
        if (__p.toUpperCase().indexOf("J2ME") == 0) {
            applyNewMotorolaProfile();

            capabilityCodes += "M";
        }
        try {
            // Class.forName throws ClassNotFoundException when the class is absent, which lands in
            // the catch. The class is used only for this lookup.
            Class.forName("com.motorola.multimedia.Vibrator");
            applyOldMotorolaProfile();

            capabilityCodes += "M";
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
        try {
            Class.forName("com.motorola.funlight.FunLight");
            applyNewMotorolaProfile();

            capabilityCodes += "M";
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
        // Three IMEI properties are read in turn. Each equals call throws on a missing property,
        // so this probe applies only when all three exist and at least one is non-empty; otherwise
        // it appends "0".
        try {
            String _imei = System.getProperty("com.nokia.mid.imei");
            int _id = _imei.equals("") ? 0 : 1;
            _imei = System.getProperty("com.nokia.IMEI");
            _id |= _imei.equals("") ? 0 : 1;
            _imei = System.getProperty("phone.imei");
            _id |= _imei.equals("") ? 0 : 1;
            if (_id != 0) {
                applyNokiaProfile();

                capabilityCodes += "N";
            }
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            applyNokiaProfile();

            capabilityCodes += "N";
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
        try {
            Class.forName("com.samsung.util.LCDLight");
            applySamsungProfile();
            capabilityCodes += "U";
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
        try {
            String _imei = System.getProperty("com.sonyericsson.imei");
            if (!_imei.equals("")) {
                applySonyProfile();

                capabilityCodes += "S";
            }
        } catch (Exception ex) {
            capabilityCodes += "0";
        }

        // The prefix checks come after the class and property probes, so a matching platform name
        // overrides them.
        if (__p.toUpperCase().indexOf("LG") == 0) {
            applyLgProfile();

            capabilityCodes += "L";
        }
        if (__p.toUpperCase().indexOf("SONY") == 0) {
            applySonyProfile();

            capabilityCodes += "S";
        }
        if (__p.toUpperCase().indexOf("NOKIA") == 0) {
            applyNokiaProfile();

            capabilityCodes += "N";
        }
        // The property probe runs again after the prefix checks, so a non-empty value wins over a
        // prefix match; a match here appends a second "S".
        try {
            String _imei = System.getProperty("com.sonyericsson.imei");
            if (!_imei.equals("")) {
                applySonyProfile();

                capabilityCodes += "S";
            }
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
        try {
            Class.forName("javax.microedition.lcdui.Androtest");
            applyAndroidProfile();

            capabilityCodes += "A";
        } catch (Exception ex) {
            capabilityCodes += "0";
        }
    }

    /**
     * Applied for a platform name starting with J2ME and when the FunLight class exists, and
     * selected by key '2'. The second match can overwrite applyOldMotorolaProfile from the probe
     * between them.
     */
    static void applyNewMotorolaProfile() {
        PaintCanvas3.keyCancel = -5;
        PaintCanvas3.keyUp = -1;
        PaintCanvas3.keyDown = -2;
        PaintCanvas3.keyLeft = -3;
        PaintCanvas3.keyRight = -4;
        PaintCanvas3.keyFire = -8;
        PaintCanvas3.keySoftRight = -10;
        PaintCanvas3.keyLeftSoft = -21;
        PaintCanvas3.keyBack = -22;
        PaintCanvas3.defaultOffsetY = -30;
        PaintCanvas3.keyAltFire = -31;
        platformTag = "-=NEW Motorola=-";
    }

    // Maps a key code to an action code, 1000001 when the key is not mapped
    static int keyToAction(int key) {

        // Profile codes are checked before digits. Each profile in this class uses negative codes,
        // so they never equal the positive digit codes. The digits mirror the directions: '4'
        // (0x34) gives 2 like left, '6' gives 5 like right, '2' gives 1 like up, '8' gives 6 like
        // down, and '5' gives 8 like the cancel code.
        int _key;

        if (key == PaintCanvas3.keyLeft) {
            _key = 2;
        } else {
            if (key == PaintCanvas3.keyRight) {
                _key = 5;
            } else {
                if (key == PaintCanvas3.keyUp) {
                    _key = 1;
                } else {
                    if (key == PaintCanvas3.keyDown) {
                        _key = 6;
                    } else {
                        if (key == PaintCanvas3.keyCancel) {
                            _key = 8;
                        } else {
                            if (key == 0x34) {
                                _key = 2;
                            } else {
                                if (key == 0x36) {
                                    _key = 5;
                                } else {
                                    if (key == 0x32) {
                                        _key = 1;
                                    } else {
                                        if (key == 0x38) {
                                            _key = 6;
                                        } else {
                                            if (key == 0x35) {
                                                _key = 8;
                                            } else {
                                                _key = 1000001;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return _key;
    }

    /**
     * Selected by key '1' in keyPressed. No probe in detectPlatform applies it, although
     * platformTag starts with its tag.
     */
    static void applySiemensProfile() {
        PaintCanvas3.keyCancel = -26;
        PaintCanvas3.keyUp = -59;
        PaintCanvas3.keyDown = -60;
        PaintCanvas3.keyLeft = -61;
        PaintCanvas3.keyRight = -62;
        PaintCanvas3.keyFire = -12;
        PaintCanvas3.keySoftRight = -11;
        PaintCanvas3.keyLeftSoft = -1;
        PaintCanvas3.keyBack = -4;
        PaintCanvas3.keyAltMode = -23;
        PaintCanvas3.keySiemensSelect = -20;
        PaintCanvas3.defaultOffsetY = -13;
        PaintCanvas3.keyAltFire = -14;
        platformTag = "-=Siemens=-";
    }

    /**
     * Applied when the LCDLight class exists, and selected by key '5'.
     */
    static void applySamsungProfile() {
        PaintCanvas3.keyCancel = -5;
        PaintCanvas3.keyUp = -1;
        PaintCanvas3.keyDown = -2;
        PaintCanvas3.keyLeft = -3;
        PaintCanvas3.keyRight = -4;
        PaintCanvas3.keyFire = -23;
        PaintCanvas3.keySoftRight = -1000;
        PaintCanvas3.keyLeftSoft = -6;
        PaintCanvas3.keyBack = -7;
        PaintCanvas3.defaultOffsetY = -1000;
        PaintCanvas3.keyAltFire = -1000;
        platformTag = "-=Samsung=-";
    }

    /**
     * Applied by three probes: the IMEI properties, the FullCanvas class and a platform-name
     * prefix. Key '4' also selects it. With this tag, initLayout sets the root to c: and
     * getMediaFolder returns "Graphics".
     */
    static void applyNokiaProfile() {
        PaintCanvas3.keyCancel = -5;
        PaintCanvas3.keyUp = -1;
        PaintCanvas3.keyDown = -2;
        PaintCanvas3.keyLeft = -3;
        PaintCanvas3.keyRight = -4;
        PaintCanvas3.keyFire = -11;
        PaintCanvas3.keySoftRight = -10;
        PaintCanvas3.keyLeftSoft = -6;
        PaintCanvas3.keyBack = -7;
        PaintCanvas3.defaultOffsetY = -1000;
        PaintCanvas3.keyAltFire = -1000;
        platformTag = "-=Nokia(Alcatel)=-";
    }

    /**
     * Applied when the platform name has its prefix, and selected by key '6'.
     */
    static void applyLgProfile() {
        PaintCanvas3.keyCancel = -5;
        PaintCanvas3.keyUp = -1;
        PaintCanvas3.keyDown = -2;
        PaintCanvas3.keyLeft = -3;
        PaintCanvas3.keyRight = -4;
        PaintCanvas3.keyFire = -8;
        PaintCanvas3.keySoftRight = -10;
        PaintCanvas3.keyLeftSoft = -6;
        PaintCanvas3.keyBack = -7;
        PaintCanvas3.defaultOffsetY = -1000;
        PaintCanvas3.keyAltFire = -1000;
        platformTag = "-=LG=-";
    }

    /**
     * Draws the logo page. It paints the title bar with the profile tag, three grey stripes down
     * each side, a banded strip behind the title, the logo image, the outlined title and the
     * version. Positions derive from logoY, canvasHeight and the big font height, so logoY and
     * logoImage must be set first; the first paint does this before calling it.
     */
    public void paintLogo(Graphics g) {
        Painter.drawTitleBar(g, platformTag);
        stripeIndex = 0;

        // Stripe brightness drops 20 per step: 255, 235 and 215 at x = 2, 3 and 4 on the left,
        // mirrored at width-3, -4 and -5 on the right.
        while (stripeIndex < 3) {
            int _brightness = 255 - stripeIndex * 20;
            g.setColor(_brightness, _brightness, _brightness);
            g.drawLine(2 + stripeIndex, 0, 2 + stripeIndex, canvasHeight - 2);
            g.drawLine(canvasWidth - 3 - stripeIndex, 0, canvasWidth - 3 - stripeIndex, canvasHeight - 2);
            stripeIndex++;
        }

        int _bigFont = Painter.getBigFontHeight();
        // The band scales with the big font. cellH is a twelfth of max(12, 15*bigFont/28), so a
        // 28-pixel font gives a tile of 15 and cellH 1, and a 56-pixel font gives 30 and cellH 2.
        // cellH is therefore never below 1.
        int _tile = 15 * _bigFont / 28;

        if (_tile < 12) {
            _tile = 12;
        }

        int _cellH = _tile / 12;
        int _height = 80;
        // The title is lifted above logoY by (canvasHeight - 80)/12. With canvasHeight 320, logoY
        // is 80 and the lift is 20, giving 60. The 12*cellH band is centred on the middle of the
        // big font: with bigFont 28 and cellH 1, shadowY = 14 + 60 - 6 = 68.
        int _groundY = logoY - (canvasHeight - _height) / 12;
        int _shadowY = _bigFont / 2 + _groundY - _cellH * 12 / 2;
        int _shadowOff = _cellH / 2;

        if (_shadowOff < 1) {
            _shadowOff = 1;
        }

        // Light band with darker rows at cell 1, cells 4 to 5 and cells 9 to 11.
        g.setColor(160, 160, 240);
        g.fillRect(2, _shadowY, canvasWidth - 4, 12 * _cellH);
        g.setColor(80, 80, 240);
        g.fillRect(2, _shadowY + 1 * _cellH, canvasWidth - 4, 1 * _cellH);
        g.fillRect(2, _shadowY + 4 * _cellH, canvasWidth - 4, 2 * _cellH);
        g.fillRect(2, _shadowY + 9 * _cellH, canvasWidth - 4, 3 * _cellH);
        // Anchor 3 (HCENTER|VCENTER) centres the image at a quarter of the width, halfway between
        // logoY and the bottom edge.
        g.drawImage(logoImage, canvasWidth / 4 - 2, (canvasHeight + logoY) / 2, 3);
        // Four copies offset by shadowOff to the left, right, up and down in the light colour,
        // then one centred copy in the dark colour, form an outline around the title. Anchor 17 is
        // TOP|HCENTER.
        Painter.drawBigShadowText(g, "TallaVex", canvasWidth / 2 - _shadowOff, logoY - (canvasHeight - _height) / 12, 17, 96, 222, 255, false);
        Painter.drawBigShadowText(g, "TallaVex", canvasWidth / 2 + _shadowOff, logoY - (canvasHeight - _height) / 12, 17, 96, 222, 255, false);
        Painter.drawBigShadowText(g, "TallaVex", canvasWidth / 2, logoY - (canvasHeight - _height) / 12 - _shadowOff, 17, 96, 222, 255, false);
        Painter.drawBigShadowText(g, "TallaVex", canvasWidth / 2, logoY - (canvasHeight - _height) / 12 + _shadowOff, 17, 96, 222, 255, false);
        Painter.drawBigShadowText(g, "TallaVex", canvasWidth / 2, logoY - (canvasHeight - _height) / 12, 17, 48, 111, 160, false);
        // Writes "version.build" right-aligned (anchor 24, TOP|RIGHT) 5 pixels from the right
        // edge, one small-font line below the title's top.
        Painter.drawSmallOutlinedText(g, new StringBuffer(String.valueOf(UpdateCanvas.version)).append(".").append(UpdateCanvas.buildNumber).toString(), canvasWidth - 5, logoY + Painter.getSmallFontHeight() - (canvasHeight - _height) / 12, 24, 255, 255, 255, 48, 48, 48);
    }

    /**
     * Runs on the timer thread from StartupTask. It loads each image asset into static fields of
     * the screens that draw it, bumping loadProgress and forcing a synchronous repaint after each
     * step so the progress bar advances. Assets are then replaced by larger versions based on
     * screen width (when autoScale is on) and on small-font height. An exception at any step ends
     * loading there and keeps what was already set, but keysEnabled is still restored and a final
     * repaint runs.
     */
    public void loadImages() {
        refresh();
        try {
            BitDepthCanvas.images[0] = Image.createImage("/tallavex/8bit.png");
            loadProgress++;
            refresh();
            BitDepthCanvas.images[1] = Image.createImage("/tallavex/24bit.png");
            loadProgress++;
            refresh();
            BitDepthCanvas.images[2] = Image.createImage("/tallavex/conv.png");
            loadProgress++;
            refresh();
            PaintCanvas3.buttonImages[0] = Image.createImage("/tallavex/toolz.png");
            loadProgress++;
            refresh();
            PaintCanvas3.cursorImages[0] = Image.createImage("/tallavex/unieffs.png");
            loadProgress++;
            refresh();
            PaintCanvas3.patternImages[0] = Image.createImage("/tallavex/selects.png");
            loadProgress++;
            refresh();
            PaintCanvas2.titleImages[0] = Image.createImage("/tallavex/tools.png");
            loadProgress++;
            refresh();
            PaintCanvas2.titleImages[1] = Image.createImage("/tallavex/unieff.png");
            loadProgress++;
            refresh();
            PaintCanvas2.titleImages[2] = Image.createImage("/tallavex/sela.png");
            loadProgress++;
            refresh();
            InfoCanvas.iconImages[0] = Image.createImage("/tallavex/msg1.png");
            loadProgress++;
            refresh();
            InfoCanvas.iconImages[1] = Image.createImage("/tallavex/msg2.png");
            loadProgress++;
            refresh();
            InfoCanvas.iconImages[2] = Image.createImage("/tallavex/msg3.png");
            loadProgress++;
            refresh();
            InfoCanvas.iconImages[3] = Image.createImage("/tallavex/msg4.png");
            loadProgress++;
            refresh();
            loadProgress++;
            refresh();
            loadProgress++;
            refresh();
            loadProgress++;
            refresh();
            // Each file-browser icon is doubled when the small font is taller than 32 pixels.
            FileBrowser.icons[0] = Image.createImage("/tallavex/folder.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[0]);
                FileBrowser.icons[0] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[1] = Image.createImage("/tallavex/unkfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[1]);
                FileBrowser.icons[1] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[2] = Image.createImage("/tallavex/bmpfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[2]);
                FileBrowser.icons[2] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[3] = Image.createImage("/tallavex/bmxfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[3]);
                FileBrowser.icons[3] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[4] = Image.createImage("/tallavex/wbmpfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[4]);
                FileBrowser.icons[4] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[5] = Image.createImage("/tallavex/giffile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[5]);
                FileBrowser.icons[5] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[6] = Image.createImage("/tallavex/disk.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[6]);
                FileBrowser.icons[6] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[7] = Image.createImage("/tallavex/pcffile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[7]);
                FileBrowser.icons[7] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[8] = Image.createImage("/tallavex/pngfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[8]);
                FileBrowser.icons[8] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[9] = Image.createImage("/tallavex/jpgfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[9]);
                FileBrowser.icons[9] = __h;
            }
            loadProgress++;
            refresh();
            FileBrowser.icons[10] = Image.createImage("/tallavex/vidfile.png");
            if (Painter.getSmallFontHeight() > 32) {
                Image __h = MainCanvas2.doubleImage(FileBrowser.icons[10]);
                FileBrowser.icons[10] = __h;
            }
            loadProgress++;
            refresh();
            MenuCanvas.menuIcons[0] = Image.createImage("/tallavex/newfile.png");
            loadProgress++;
            refresh();
            MenuCanvas.menuIcons[1] = Image.createImage("/tallavex/openfile.png");
            loadProgress++;
            refresh();
            MenuCanvas.menuIcons[2] = Image.createImage("/tallavex/savefile.png");
            loadProgress++;
            refresh();
            MenuCanvas.menuIcons[3] = Image.createImage("/tallavex/procfile.png");
            loadProgress++;
            refresh();
            MenuCanvas.menuIcons[4] = Image.createImage("/tallavex/openalph.png");
            loadProgress++;
            refresh();
            MenuCanvas.menuIcons[5] = Image.createImage("/tallavex/openpcb.png");
            loadProgress++;
            refresh();
            MenuCanvas.rightArrowImage = Image.createImage("/tallavex/arr.png");
            loadProgress++;
            refresh();
            MenuCanvas.leftArrowImage = Image.createImage("/tallavex/arl.png");
            loadProgress++;
            refresh();
            PaintCanvas3.dialogIcon = Image.createImage("/tallavex/icon.png");
            loadProgress++;
            refresh();
            ColorPickerCanvas.image = Image.createImage("/tallavex/kraski.png");
            loadProgress++;
            refresh();
            PaintCanvas3.iconImages[0] = Image.createImage("/tallavex/bmp.png");
            loadProgress++;
            refresh();
            PaintCanvas3.iconImages[1] = Image.createImage("/tallavex/bmpbw.png");
            loadProgress++;
            refresh();
            PaintCanvas3.iconImages[2] = Image.createImage("/tallavex/bmx.png");
            loadProgress++;
            refresh();
            TipScreen.tipImage = Image.createImage("/tallavex/tip.png");
            loadProgress++;
            refresh();
            UpdateCanvas.splashImage = Image.createImage("/tallavex/updicon.png");
            loadProgress++;
            refresh();
            // Width rules with autoScale on: over 170 pixels, the three toolbar strips are
            // replaced by their 32-pixel files and the other icons are doubled. Over 340 pixels
            // each is doubled again, so a 16-pixel menu icon becomes 64 pixels at width 360.
            // autoScale was read from record 17 by loadRecords during the first paint.
            if ((canvasWidth > 170) & PaintCanvas3.autoScale) {
                Image _temp = Image.createImage("/tallavex/toolz32.png");
                PaintCanvas3.buttonImages[1] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(PaintCanvas3.buttonImages[1]);
                    PaintCanvas3.buttonImages[1] = _temp;
                    // buttonImages[0], the strip loaded at the start, is doubled only above 340,
                    // not at the first threshold.
                    _temp = MainCanvas2.doubleImage(PaintCanvas3.buttonImages[0]);
                    PaintCanvas3.buttonImages[0] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = Image.createImage("/tallavex/unieffs32.png");
                PaintCanvas3.cursorImages[0] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(PaintCanvas3.cursorImages[0]);
                    PaintCanvas3.cursorImages[0] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = Image.createImage("/tallavex/selects32.png");
                PaintCanvas3.patternImages[0] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(PaintCanvas3.patternImages[0]);
                    PaintCanvas3.patternImages[0] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[0]);
                MenuCanvas.menuIcons[0] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[0]);
                    MenuCanvas.menuIcons[0] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[1]);
                MenuCanvas.menuIcons[1] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[1]);
                    MenuCanvas.menuIcons[1] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[2]);
                MenuCanvas.menuIcons[2] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[2]);
                    MenuCanvas.menuIcons[2] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[3]);
                MenuCanvas.menuIcons[3] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[3]);
                    MenuCanvas.menuIcons[3] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[4]);
                MenuCanvas.menuIcons[4] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[4]);
                    MenuCanvas.menuIcons[4] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[5]);
                MenuCanvas.menuIcons[5] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(MenuCanvas.menuIcons[5]);
                    MenuCanvas.menuIcons[5] = _temp;
                }
                loadProgress++;
                refresh();
                // The arrows are replaced by 16-pixel files instead of being doubled at the first
                // threshold.
                MenuCanvas.leftArrowImage = Image.createImage("/tallavex/arl16.png");
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    MenuCanvas.leftArrowImage = MainCanvas2.doubleImage(MenuCanvas.leftArrowImage);
                }
                loadProgress++;
                refresh();
                MenuCanvas.rightArrowImage = Image.createImage("/tallavex/arr16.png");
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    MenuCanvas.rightArrowImage = MainCanvas2.doubleImage(MenuCanvas.rightArrowImage);
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(BitDepthCanvas.images[0]);
                BitDepthCanvas.images[0] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(BitDepthCanvas.images[0]);
                    BitDepthCanvas.images[0] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(BitDepthCanvas.images[1]);
                BitDepthCanvas.images[1] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(BitDepthCanvas.images[1]);
                    BitDepthCanvas.images[1] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(BitDepthCanvas.images[2]);
                BitDepthCanvas.images[2] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(BitDepthCanvas.images[2]);
                    BitDepthCanvas.images[2] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[0]);
                InfoCanvas.iconImages[0] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[0]);
                    InfoCanvas.iconImages[0] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[1]);
                InfoCanvas.iconImages[1] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[1]);
                    InfoCanvas.iconImages[1] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[2]);
                InfoCanvas.iconImages[2] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[2]);
                    InfoCanvas.iconImages[2] = _temp;
                }
                loadProgress++;
                refresh();
                _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[3]);
                InfoCanvas.iconImages[3] = _temp;
                if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                    _temp = MainCanvas2.doubleImage(InfoCanvas.iconImages[3]);
                    InfoCanvas.iconImages[3] = _temp;
                }
                loadProgress++;
                refresh();
                TipScreen.tipImage = MainCanvas2.doubleImage(TipScreen.tipImage);
                if ((canvasWidth > 340 ? true : false) & PaintCanvas3.autoScale) {
                    TipScreen.tipImage = MainCanvas2.doubleImage(TipScreen.tipImage);
                }
                loadProgress++;
                refresh();
            } else {
                // Without scaling, the progress count jumps in one step instead.
                loadProgress += 17;
                refresh();
            }
            // Font rules: above 16 pixels the 16-pixel variants are loaded, and above 32 the
            // 32-pixel variant then replaces the one just loaded. Both branches add 6 to
            // loadProgress.
            if (Painter.getSmallFontHeight() > 16) {
                PaintCanvas3.dialogIcon = Image.createImage("/tallavex/icon16.png");
                if (Painter.getSmallFontHeight() > 32) {
                    PaintCanvas3.dialogIcon = Image.createImage("/tallavex/icon32.png");
                }
                loadProgress++;
                refresh();
                ColorPickerCanvas.image = Image.createImage("/tallavex/kraski16.png");
                if (Painter.getSmallFontHeight() > 32) {
                    ColorPickerCanvas.image = Image.createImage("/tallavex/kraski32.png");
                }
                loadProgress++;
                refresh();
                Image _palette = Image.createImage("/tallavex/tools16.png");
                PaintCanvas2.titleImages[0] = _palette;
                if (Painter.getSmallFontHeight() > 32) {
                    _palette = Image.createImage("/tallavex/tools32.png");
                    PaintCanvas2.titleImages[0] = _palette;
                }
                loadProgress++;
                refresh();
                _palette = Image.createImage("/tallavex/unieff16.png");
                PaintCanvas2.titleImages[1] = _palette;
                if (Painter.getSmallFontHeight() > 32) {
                    _palette = Image.createImage("/tallavex/unieff32.png");
                    PaintCanvas2.titleImages[1] = _palette;
                }
                loadProgress++;
                refresh();
                _palette = Image.createImage("/tallavex/sela16.png");
                PaintCanvas2.titleImages[2] = _palette;
                if (Painter.getSmallFontHeight() > 32) {
                    _palette = Image.createImage("/tallavex/sela32.png");
                    PaintCanvas2.titleImages[2] = _palette;
                }
                loadProgress++;
                refresh();
                UpdateCanvas.splashImage = Image.createImage("/tallavex/updicon16.png");
                if (Painter.getSmallFontHeight() > 32) {
                    UpdateCanvas.splashImage = Image.createImage("/tallavex/updicon32.png");
                }
                loadProgress++;
                refresh();
            } else {
                loadProgress += 6;
                refresh();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after both success and failure; the final repaint shows the soft keys again.
        keysEnabled = true;
        repaint();
        serviceRepaints();
    }


    /**
     * Measures the canvas and copies the size to other classes, applies the compact touch layout
     * when chosen, probes the platform and sets the file root. paint calls loadRecords and
     * recalcLayout right after it, so stored settings replace the platform defaults set here.
     */
    public void initLayout() {
        fontHeight = Font.getFont(0, 1, 8).getHeight();
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        rawWidth = this.getWidth();
        rawHeight = this.getHeight();

        // Portrait example, 240x320: canvasHeight 159, toolbarRows 40, gridCellWidth 60 and
        // panelHeight 320 - 4*40 = 160. Landscape example, 320x240: canvasWidth 159, toolbarRows
        // 60, gridCellWidth 40 and panelHeight 240.
        if (compactLayout) {
            Painter.keypadVisible = true;

            if (rawHeight >= rawWidth) {
                canvasHeight = rawHeight / 2 - 1;
                toolbarRows = rawHeight / 8;
                gridCellWidth = rawWidth / 4;
                Painter.baseWidth = gridCellWidth;
                Painter.baseHeight = toolbarRows;
                panelHeight = rawHeight - toolbarRows * 4;
                Painter.margin = panelHeight;
            } else {
                canvasWidth = rawWidth / 2 - 1;
                toolbarRows = rawHeight / 4;
                gridCellWidth = rawWidth / 8;
                Painter.baseWidth = gridCellWidth;
                Painter.baseHeight = toolbarRows;
                panelHeight = rawHeight;
                Painter.margin = panelHeight;
            }
        }

        // The raw size is stored here so that paint can detect a later size change and call
        // PaintUtils.setViewSize.
        PaintCanvas3.lastWidth = rawWidth;
        PaintCanvas3.lastHeight = rawHeight;
        // The alternate size also starts at the raw size.
        PaintCanvas3.altWidth = rawWidth;
        PaintCanvas3.altHeight = rawHeight;
        PaintCanvas3.zoom = 1;
        layoutReady = 1;
        // resetState copies canvasWidth and canvasHeight into the other screens, so it must come
        // after the compact adjustment above.
        resetState();
        // The first sizes assume the cursor-shown mode; recalcLayout redoes them once record 7 is
        // known.
        PaintCanvas3.mapCols = (canvasWidth - 8) / PaintCanvas3.zoom;
        PaintCanvas3.visibleCols = (canvasWidth - 8) / PaintCanvas3.zoom;
        PaintCanvas3.forMarker = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
        PaintCanvas3.visibleRows = (canvasHeight - Painter.getSmallFontHeight() * 2 - 12) / PaintCanvas3.zoom;
        PaintCanvas3.baseY = Painter.getSmallFontHeight() + 5;
        // The probes run before the overrides below, so the root set here for a profile replaces
        // whatever those calls left.
        FileAccess.detectPlatform();
        detectPlatform();
        ImageRenderers.detectPlatform();

        if (platformTag == "-=Sony Ericsson=-") {
            FileAccess.rootPath = "c:";
        }
        if (platformTag == "-=Nokia(Alcatel)=-") {
            FileAccess.rootPath = "c:";
        }

        FileBrowser.currentPath = FileAccess.rootPath;

        // On FileAccess.platform 2 the browser starts with a trailing "/" appended to the root.
        if (FileAccess.platform == 2) {
            FileBrowser.currentPath = new StringBuffer(String.valueOf(FileAccess.rootPath)).append("/").toString();
        }
        if (platformTag == "-=Motorola=-") {
            FileAccess.rootPath = "b/";
            FileBrowser.currentPath = FileAccess.rootPath;
        }
        if (platformTag == "-=Android=-") {
            FileAccess.rootPath = "/";
            FileBrowser.currentPath = FileAccess.rootPath;
            PaintCanvas3.ellipseSmooth = true;
        }

        // Android or the compact touch layout get touchOffset 5; otherwise it stays 0.
        if (((platformTag == "-=Android=-" ? true : false)) | compactLayout) {
            touchOffset = 5;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so each call shows the new
     * loadProgress before the next asset is loaded.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public void enterFullScreen() {
        try {
            // The expression evaluates to 25. A failure of setFullScreenMode is ignored and the
            // canvas stays in normal mode.
            PaintCanvas3.keyStepSize = 230 - 205;
            setFullScreenMode(true);
        } catch (Exception _e1) {
        }
    }

    /**
     * The first key only dismisses the splash. After that, digit keys '1' to '8' (0x31 to 56)
     * select a key profile by hand, and redrawPending makes the next paint redraw the title bar
     * with the new tag.
     */
    @Override
    public void keyPressed(int key) {
        // The splash check comes first, so a key, or keyPressed(0) from a touch on the splash,
        // only clears it. No other key is handled until the next press.
        if (showSplash) {
            showSplash = false;
            repaint();
            serviceRepaints();
        } else {
            if ((key == 0x31) & keysEnabled) {
                applySiemensProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 50) & keysEnabled) {
                applyNewMotorolaProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 51) & keysEnabled) {
                applySonyProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 52) & keysEnabled) {
                applyNokiaProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 53) & keysEnabled) {
                applySamsungProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 54) & keysEnabled) {
                applyLgProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 55) & keysEnabled) {
                applyOldMotorolaProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            if ((key == 56) & keysEnabled) {
                applyAndroidProfile();
                redrawPending = true;
                repaint();
                serviceRepaints();
            }
            // Both language keys disable keys first, so repeated presses cannot schedule a second
            // StartupTask. timerBusy is also checked because a task that has already started sets
            // it. Strings.language 0 or 1 is chosen here before loading begins. Without a filesystem,
            // either key quits instead.
            if ((key == PaintCanvas3.keyBack) & keysEnabled) {
                if (FileAccess.platform > 0) {
                    keysEnabled = false;
                    Strings.language = 0;

                    if (!timerBusy) {
                        startupTask = new StartupTask(this);
                        // Loading starts 300 ms later on the timer thread. keysEnabled is now
                        // false, so each paint draws the progress bar instead of the soft keys.
                        timer.schedule(startupTask, 300L);
                    }
                } else {
                    TallaVex.quit();
                }
            }
            if ((key == PaintCanvas3.keyLeftSoft) & keysEnabled) {
                if (FileAccess.platform > 0) {
                    keysEnabled = false;
                    Strings.language = 1;

                    if (!timerBusy) {
                        startupTask = new StartupTask(this);
                        timer.schedule(startupTask, 300L);
                    }
                } else {
                    TallaVex.quit();
                }
            }
        }
    }

    /**
     * Timer task that runs loadImages away from the key-event call and then leaves this canvas.
     * With autoSave on it opens the tip screen at page 0, otherwise the bit-depth screen.
     */
    static class StartupTask extends TimerTask {
        private final MainCanvas2 canvas;

        StartupTask(MainCanvas2 canvas) {
            this.canvas = canvas;
        }

        @Override
        public void run() {
            // Set before loading begins, so a language key pressed later cannot schedule another
            // task.
            MainCanvas2.timerBusy = true;
            canvas.loadImages();

            if (PaintCanvas3.autoSave) {
                TipScreen.startTips = true;
                TipScreen.tipPage = 0;
                PaintCanvas3.setScreen(new TipScreen());
            } else {
                PaintCanvas3.setScreen(new BitDepthCanvas());
            }
        }
    }

    /**
     * Copies the current canvas size to each screen class that keeps its own copy, and resets
     * per-session editor state: selections, colour-usage flags, browser history, the animation
     * file name and the brush size. initLayout calls it after the compact adjustment.
     */
    public void resetState() {
        VideoPreview.shotIndex = 0;
        PaintCanvas3.cellHeight2 = fontHeight;
        PaintCanvas3.canvasWidth = canvasWidth;
        PaintCanvas3.canvasHeight = canvasHeight;
        PaintCanvas3.hasFile = false;
        Painter.screenWidth = canvasWidth;
        Painter.screenHeight = canvasHeight;
        KeypadCanvas.canvasWidth = canvasWidth;
        KeypadCanvas.canvasHeight = canvasHeight;
        ToolCanvas.screenWidth = canvasWidth;
        ToolCanvas.screenHeight = canvasHeight;
        PaintCanvas2.screenWidth = canvasWidth;
        PaintCanvas2.screenHeight = canvasHeight;
        AboutCanvas.screenWidth = canvasWidth;
        AboutCanvas.screenHeight = canvasHeight;
        MenuCanvas2.screenWidth = canvasWidth;
        MenuCanvas2.screenHeight = canvasHeight;
        PaintCanvas2.selected = 0;
        FontState.editMode = true;
        // A fresh array clears the used flag of all 256 colours.
        ColorPickerCanvas.usedColors = new boolean[256];
        ColorPickerCanvas.sliderMode = false;
        FileBrowser.savedCursorRow[0] = 0;
        FileBrowser.savedCursorCol[0] = 0;
        FileBrowser.historyDepth = 0;
        FrameDelayEditor.fileName = "anim.gif";
        EditorCanvas.brushSize = 1;
        EditorCanvas.spareCounter = 1;
    }

    /**
     * Paints one of three states: a keypad-only refresh after a touch release, the splash prompt,
     * or the logo page. The first logo paint also does the one-time setup. Later paints draw only
     * the keypad, the title bar when a profile was picked, and the bottom strip with soft keys or
     * the progress bar.
     */
    @Override
    protected void paint(Graphics _g) {
        // This path skips the size check and every other drawing step.
        if (pendingRelease) {
            pendingRelease = false;
            Painter.drawKeypad(_g);
        } else {
            // A size that differs from the one stored by initLayout is handed to
            // PaintUtils.setViewSize before drawing.
            if ((PaintCanvas3.lastWidth != this.getWidth() ? true : false) | (PaintCanvas3.lastHeight != this.getHeight() ? true : false)) {
                PaintUtils.setViewSize(this.getWidth(), this.getHeight());
            }

            Painter.drawKeypad(_g);

            if (showSplash) {
                Image _bgImage = null;
                // Probing here, before initLayout, settles the profile while the splash is shown;
                // the platformChecked guard makes the later call in initLayout do nothing.
                detectPlatform();

                if (platformTag == "-=Android=-") {
                    PaintCanvas3.anchorIndex = 128;
                    PaintCanvas3.cropIndex = 256;
                }

                try {
                    // The background is loaded on every splash paint. If loading fails, _bgImage
                    // stays null and the drawImage call below throws into its empty catch, leaving
                    // the black fill.
                    _bgImage = Image.createImage("/tallavex/bspc.png");
                } catch (IOException _lb) {
                } // end of try

                canvasWidth = this.getWidth();
                canvasHeight = this.getHeight();
                Painter.screenWidth = canvasWidth;
                Painter.screenHeight = canvasHeight;
                Font _f = Font.getFont(0, 1, 8);
                int _fh = _f.getHeight();
                _g.setColor(0, 0, 0);
                _g.fillRect(0, 0, canvasWidth, canvasHeight);

                try {
                    _g.drawImage(_bgImage, canvasWidth / 2, canvasHeight / 2, 3);
                } catch (Exception _e1) {
                }

                // Both prompts are centred: the top one with anchor 17 at y 10, the bottom one
                // with anchor 33 (BOTTOM|HCENTER) 10 pixels above the edge.
                Painter.drawPlainOutlinedText(_g, "Жми клаву/экран!", canvasWidth / 2, 10, 17, 99, 36, 181, 214, 162, 33);
                Painter.drawPlainOutlinedText(_g, "Press key or touch!", canvasWidth / 2, canvasHeight - 10, 33, 99, 36, 181, 214, 162, 33);
            } else {
                if (firstPaint) {
                    firstPaint = false;

                    PaintCanvas3.windowFontHeight = Font.getFont(0, 1, 8).getHeight();
                    PaintCanvas3.cellHeight2 = Font.getFont(0, 1, 8).getHeight();

                    // initLayout runs before loadRecords, so stored settings replace the platform
                    // defaults it sets, such as the file root and ellipseSmooth.
                    initLayout();

                    if (platformTag == "-=Siemens=-") {
                        try {
                            // The light call runs only if the class exists; a missing class throws
                            // into the empty catch.
                            Class.forName("com.siemens.mp.game.Light");
                            SiemensLight.activate();
                        } catch (Exception ex) {
                        }
                    }

                    // These defaults are set before loadRecords, so records 12, 13 and 14 replace
                    // them when present; effectsOn starts on only for screens wider than 170.
                    PaintCanvas3.brushMask = 15259182;
                    PaintCanvas3.brushRadius = 2;

                    if (canvasWidth > 170) {
                        Painter.effectsOn = true;
                    } else {
                        Painter.effectsOn = false;
                    }
                    loadRecords();
                    // Applies the view mode decoded from record 7.
                    recalcLayout();

                    Painter.drawKeypad(_g);

                    try {
                        logoImage = Image.createImage("/tallavex/krski.png");
                        // This comes after loadRecords because it reads autoScale. Over 170 wide
                        // the 64-pixel logo is used, and over 340 that logo is doubled.
                        if ((canvasWidth > 170) & PaintCanvas3.autoScale) {
                            logoImage = Image.createImage("/tallavex/krski64.png");
                            if ((canvasWidth > 340) & PaintCanvas3.autoScale) {
                                logoImage = MainCanvas2.doubleImage(logoImage);
                            }
                        }
                    } catch (IOException _ie) {
                    }

                    // Positions are sixteenths of the height: with 320 pixels, 80, 140, 180 and
                    // 220.
                    logoY = canvasHeight * 4 / 16;
                    line1Y = canvasHeight * 7 / 16;
                    line2Y = canvasHeight * 9 / 16;
                    line3Y = canvasHeight * 11 / 16;
                    paintLogo(_g);

                    if (FileAccess.platform > 0) {
                        // Text is right-aligned 4 pixels from the edge (anchor 24); Strings.get
                        // reads the language chosen by record 1 or its default.
                        Painter.drawSmallOutlinedText(_g, Strings.get(1), canvasWidth - 4, line1Y, 24, 255, 128, 0, 128, 64, 0);
                        Painter.drawSmallOutlinedText(_g, "dev@mail.example", canvasWidth - 4, line2Y, 24, 48, 111, 160, 96, 222, 255);
                        Painter.drawPlainShadowText(_g, "9.05.2017", canvasWidth - 4, line3Y, 24, 64, 64, 64, false);
                    } else {
                        Painter.drawSmallOutlinedText(_g, "No filesystem", canvasWidth - 4, line1Y, 24, 255, 0, 0, 0, 0, 0);
                        Painter.drawSmallOutlinedText(_g, "Нет файловой", canvasWidth - 4, line2Y, 24, 255, 0, 0, 0, 0, 0);
                        Painter.drawSmallOutlinedText(_g, "системы", canvasWidth - 4, line3Y, 24, 255, 0, 0, 0, 0, 0);
                        keysEnabled = true;
                    }
                }

                if (redrawPending) {
                    redrawPending = false;
                    Painter.drawTitleBar(_g, platformTag);
                }

                // keysEnabled is false only while a language pick has loading under way, so the
                // bottom strip then shows progress instead of the soft keys. The bar spans x 10 to
                // width-11 in the last small-font row.
                if (keysEnabled) {
                    PaintUtils.resetEditor(false);

                    if (FileAccess.platform > 0) {
                        Painter.drawSoftKeys(_g, "English", true, "Русский", true);
                    } else {
                        Painter.drawSoftKeys(_g, "Exit", true, "Выход", true);
                    }
                } else {
                    Painter.drawPercentProgress(_g, 10, canvasHeight - Painter.getSmallFontHeight() - 1, canvasWidth - 11, canvasHeight - 1, accentColor, loadProgress);
                }
            }
        }
    }

    /**
     * On the splash, a touch switches to the compact layout and clears the splash the same way a
     * key does. After that, the touched point is mapped to a key and passed to keyPressed. A touch
     * inside PaintCanvas3's canvas area on its bottom small-font row also acts as a soft key: the
     * left two fifths give keyLeftSoft, the right fifth keyBack and the middle keyCancel.
     */
    @Override
    public void pointerPressed(int _x, int _y) {
        if (showSplash) {
            compactLayout = true;
            keyPressed(0);
        } else {
            int key = Painter.getKeyFromPoint(_x, _y);
            keyPressed(key);

            if (((_x < PaintCanvas3.canvasWidth ? true : false) & (_y < PaintCanvas3.canvasHeight ? true : false))) {
                // Example, a 240x320 canvas with a 16-pixel font: the threshold is 304. Below it
                // nothing extra fires; on that row, x under 96 gives keyLeftSoft, x over 192 gives
                // keyBack, and 96 to 192 gives keyCancel.
                int _threshold = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();

                if (((_y >= _threshold ? true : false) & (_x < PaintCanvas3.canvasWidth * 2 / 5 ? true : false))) {
                    keyPressed(PaintCanvas3.keyLeftSoft);
                    // keyReleased is not overridden in this class, so these calls reach the
                    // default Canvas handler.
                    keyReleased(PaintCanvas3.keyLeftSoft);
                } else {
                    if (((_y >= _threshold ? true : false) & (_x > PaintCanvas3.canvasWidth * 4 / 5 ? true : false))) {
                        keyPressed(PaintCanvas3.keyBack);
                        keyReleased(PaintCanvas3.keyBack);
                    } else {
                        if (_y >= _threshold) {
                            keyPressed(PaintCanvas3.keyCancel);
                            keyReleased(PaintCanvas3.keyCancel);
                        }
                    }
                }

            }
        }
    }

    /**
     * Forwards the mapped key to keyReleased. When the point maps to 2000000 it also sets
     * pendingRelease and forces a paint that redraws only the keypad.
     */
    @Override
    public void pointerReleased(int _x, int _y) {
        keyReleased(Painter.getKeyFromPoint(_x, _y));

        if (Painter.getKeyFromPoint(_x, _y) == 2000000) {
            pendingRelease = true;
            repaint();
            serviceRepaints();
        }
    }
}
