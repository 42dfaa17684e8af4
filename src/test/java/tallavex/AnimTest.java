package tallavex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Animated GIF, batch, conversion, video, camera and the BMX / 16x64 players. The start menu is
 * shown once per start, so the test through start item 6 is named to run first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnimTest {

    static File folder(String name) {
        File f = new File(Emu.disk, name);
        f.mkdirs();
        for (File old : f.listFiles()) {
            old.delete();
        }
        return f;
    }

    /** The work screen with a new 32x32 8-bit picture and no dialog open. */
    static void begin() throws Exception {
        if (Emu.da == null) {
            Emu.workScreen(0);
        }
        Emu.waitFor(PaintCanvas3.class, 2000);
        if (PaintCanvas3.dialogOpen) {
            Emu.key(Emu.RIGHT_SOFT);
        }
        run("Создать файл");
        Emu.waitFor(ResizeCanvas.class, 2000);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(OptionsCanvas.class, 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    /** Sends a command the way its menu item does. */
    static void run(String command) throws Exception {
        Emu.waitFor(PaintCanvas3.class, 2000);
        PaintCanvas3.pendingCommand = command;
        Emu.paint();
    }

    /** In the file browser, goes to the root list if asked, then opens each named entry in turn. */
    static void pick(String... names) throws Exception {
        for (String name : names) {
            Emu.waitFor(FileBrowser.class, 3000);
            if (name.equals("..")) {
                Emu.key('4');
                continue;
            }
            for (int i = 0; i < 50 && FileBrowser.listModel.names.length == 0; i++) {
                Emu.paint();
            }
            int i = 0;
            while (!name.equals(FileBrowser.listModel.names[Painter.getImageListIndex(FileBrowser.listModel)])) {
                assertTrue(name + " is not listed: " + Arrays.toString(FileBrowser.listModel.names), ++i < 100);
                Emu.key('8');
            }
            Emu.key('5');
        }
    }

    /**
     * Presses a key and lets the program run on by its own repaints: the batch job chains screens
     * through their paint, and a repaint from the test in between would run a step twice.
     */
    static void pressAndWait(int key, Class<?> until) throws Exception {
        Emu.da.keyPressed(key);
        Emu.da.keyReleased(key);
        for (int i = 0; i < 250 && !(until.isInstance(Emu.current()) && PaintCanvas3.pendingCommand == ""); i++) {
            Thread.sleep(20);
        }
        assertTrue("the screen is " + Emu.current(), until.isInstance(Emu.current()));
    }

    static void gif(File file, int w, int h, int colour) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setRGB(x, y, x < w / 2 ? colour : 0xffffff);
            }
        }
        ImageIO.write(b, "gif", file);
    }

    static ImageReader gifReader(File file) throws Exception {
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(file));
        return r;
    }

    static String control(ImageReader r, int frame, String attribute) throws Exception {
        IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute(attribute);
    }

    @Test
    public void aStartMenuItem6PacksAnAnimatedGif() throws Exception {
        assertNull("this test starts the program", Emu.da);
        Emu.start();
        File dir = folder("anim");
        gif(new File(dir, "1.gif"), 8, 6, 0xff0000);
        gif(new File(dir, "2.GIF"), 8, 6, 0x00ff00);
        gif(new File(dir, "3.gif"), 8, 6, 0x0000ff);
        Emu.key('5');
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(TipScreen.class, 10000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(BitDepthCanvas.class, 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(OptionsCanvas2.class, 2000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(MenuCanvas.class, 2000);
        Emu.keys('6', '6', '6', '6', '6', '6');
        assertEquals(6, MenuCanvas.menuIndex);
        Emu.key(Emu.FIRE);
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.paint();
        assertEquals(Strings.get(168), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);
        pick("anim", "1.gif");
        Emu.waitFor(SaveNameBox.class, 2000);
        assertEquals("anim.gif", ((TextBox) Emu.current()).getString());
        Emu.command(Command.OK);
        Emu.waitFor(FrameDelayEditor.class, 2000);
        Emu.paint();
        assertEquals(3, FrameDelayEditor.frameCount);
        assertTrue("2.GIF is renamed to lower case", new File(dir, "2.gif").exists());

        // an empty delay box changes nothing and the list comes back
        Emu.key('5');
        Emu.waitFor(TextBox.class, 2000);
        Emu.type("");
        Emu.command(Command.OK);
        Emu.waitFor(FrameDelayEditor.class, 2000);
        assertEquals(100, FrameDelayEditor.delays[0]);

        Emu.key('5');
        Emu.waitFor(TextBox.class, 2000);
        Emu.type("257");
        Emu.command(Command.OK);
        Emu.waitFor(FrameDelayEditor.class, 2000);
        Emu.key('4'); // every frame: restore background off
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.paint();
        assertEquals(Strings.get(276), InfoCanvas.titleText);

        File anim = new File(dir, "anim.gif");
        byte[] bytes = Files.readAllBytes(anim.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, "ISO-8859-1"));
        assertTrue("loops", new String(bytes, "ISO-8859-1").contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
        ImageReader r = gifReader(anim);
        assertEquals(3, r.getNumImages(true));
        assertEquals("25", control(r, 0, "delayTime"));
        assertEquals("10", control(r, 1, "delayTime"));
        assertEquals("10", control(r, 2, "delayTime"));
        assertEquals("none", control(r, 2, "disposalMethod"));
        assertEquals(0xff0000, r.read(0).getRGB(0, 0) & 0xffffff);
        assertEquals(0x00ff00, r.read(1).getRGB(0, 0) & 0xffffff);
        assertEquals(0x0000ff, r.read(2).getRGB(0, 0) & 0xffffff);
        assertEquals(0xffffff, r.read(2).getRGB(7, 5) & 0xffffff);
    }

    @Test
    public void packChecksTheFramesFolder() throws Exception {
        begin();
        File dir = folder("frames");
        gif(new File(dir, "2.gif"), 8, 6, 0xff0000);
        String[][] cases = {{"no 1.gif", "247"}, {"not a GIF", "270"}, {"sizes differ", "264"}};
        for (String[] c : cases) {
            if (c[0].equals("not a GIF")) {
                Files.write(new File(dir, "1.gif").toPath(), "BM not a gif".getBytes());
            }
            if (c[0].equals("sizes differ")) {
                gif(new File(dir, "1.gif"), 9, 6, 0xff0000);
            }
            run("Сбор аним.GIF");
            Emu.key(Emu.RIGHT_SOFT);
            pick("..", "frames", "2.gif");
            Emu.waitFor(SaveNameBox.class, 2000);
            Emu.command(Command.OK);
            Emu.waitFor(PaintCanvas3.class, 2000);
            Emu.paint();
            assertEquals(c[0], InfoCanvas.MODE_TWO, InfoCanvas.selectedIndex);
            assertEquals(c[0], Strings.get(Integer.parseInt(c[1])), InfoCanvas.titleText);
            assertFalse(c[0], new File(dir, "anim.gif").exists());
            Emu.key(Emu.RIGHT_SOFT);
        }
    }

    @Test
    public void unpackAnAnimatedGifIntoNumberedFrames() throws Exception {
        begin();
        File dir = folder("split");
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff};
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        javax.imageio.ImageWriteParam plain = w.getDefaultWriteParam();
        plain.setProgressiveMode(javax.imageio.ImageWriteParam.MODE_DISABLED);
        w.setOutput(ImageIO.createImageOutputStream(new File(dir, "clip.gif")));
        w.prepareWriteSequence(null);
        for (int colour : colours) {
            BufferedImage b = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 6; x++) {
                b.setRGB(x, 1, colour);
            }
            IIOMetadata m = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(b), plain);
            w.writeToSequence(new IIOImage(b, null, m), plain);
        }
        w.endWriteSequence();
        ((javax.imageio.stream.ImageOutputStream) w.getOutput()).close();

        run("Разбор аним.GIF");
        Emu.key(Emu.RIGHT_SOFT);
        pick("..", "split", "clip.gif");
        Emu.waitFor(PaintCanvas3.class, 5000);
        Emu.paint();
        for (int i = 0; i < 3; i++) {
            BufferedImage f = ImageIO.read(new File(dir, (i + 1) + ".gif"));
            assertEquals(6, f.getWidth());
            assertEquals(4, f.getHeight());
            assertEquals(colours[i], f.getRGB(3, 1) & 0xffffff);
            assertEquals(0, f.getRGB(3, 2) & 0xffffff);
        }
        assertFalse(new File(dir, "4.gif").exists());
    }

    @Test
    public void batchTurnsNumberedBmpsIntoGifs() throws Exception {
        begin();
        File dir = folder("batch");
        BufferedImage one = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        one.setRGB(0, 0, 0xff0000);
        ImageIO.write(one, "bmp", new File(dir, "1.bmp"));
        BufferedImage two = new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB);
        two.setRGB(4, 1, 0xffffff);
        ImageIO.write(two, "bmp", new File(dir, "2.BMP"));
        run("BMPs->GIFs");
        pressAndWait(Emu.RIGHT_SOFT, FileBrowser.class);
        pick("..", "batch", "1.bmp");
        Emu.waitFor(BatchConvertCanvas.class, 2000);
        assertEquals(2, BatchConvertCanvas.frameCount);
        pressAndWait(Emu.RIGHT_SOFT, PaintCanvas3.class);
        assertEquals(Strings.get(58), InfoCanvas.titleText);
        BufferedImage g1 = ImageIO.read(new File(dir, "1.gif")), g2 = ImageIO.read(new File(dir, "2.gif"));
        assertEquals(4, g1.getWidth());
        assertEquals(3, g1.getHeight());
        assertEquals(0xff0000, g1.getRGB(0, 0) & 0xffffff);
        assertEquals(0, g1.getRGB(1, 0) & 0xffffff);
        assertEquals(5, g2.getWidth());
        assertEquals(0xffffff, g2.getRGB(4, 1) & 0xffffff);
        assertEquals(0, g2.getRGB(0, 0) & 0xffffff);

        // with both colours the same (white), that colour is transparent
        Emu.key(Emu.FIRE);
        int brush = PaintCanvas3.brushColor, second = PaintCanvas3.altBrushColor;
        PaintCanvas3.brushColor = PaintCanvas3.altBrushColor = 255;
        File dir2 = folder("batch2");
        ImageIO.write(two, "bmp", new File(dir2, "1.bmp"));
        run("BMPs->GIFs");
        pressAndWait(Emu.RIGHT_SOFT, FileBrowser.class);
        pick("..", "batch2", "1.bmp");
        Emu.waitFor(BatchConvertCanvas.class, 2000);
        pressAndWait(Emu.RIGHT_SOFT, PaintCanvas3.class);
        BufferedImage t1 = ImageIO.read(new File(dir2, "1.gif"));
        PaintCanvas3.brushColor = brush;
        PaintCanvas3.altBrushColor = second;
        assertEquals(0, t1.getRGB(4, 1) >>> 24);
        assertEquals(0xff000000, t1.getRGB(0, 0));
    }

    @Test
    public void convertAnImageToAScaledBmp24() throws Exception {
        begin();
        File dir = folder("conv");
        BufferedImage src = new BufferedImage(10, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 10; x++) {
                src.setRGB(x, y, x < 5 ? 0x00ff00 : 0x0000ff);
            }
        }
        ImageIO.write(src, "png", new File(dir, "pic.png"));
        Files.write(new File(dir, "junk.png").toPath(), "no image".getBytes());

        // an unreadable image is answered with its message and no size dialog
        run("???->BMP24");
        Emu.key(Emu.RIGHT_SOFT);
        pick("..", "conv", "junk.png");
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.paint();
        assertEquals(Strings.get(394), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);

        run("???->BMP24");
        Emu.key(Emu.RIGHT_SOFT);
        pick("pic.png");
        Emu.waitFor(ResizeCanvas.class, 2000);
        Emu.keys('0', '0', '2', '0', Emu.DOWN, '0', '0', '1', '2'); // 64 -> 6400, then a new 20; likewise 12
        assertEquals(20, ResizeCanvas.width);
        assertEquals(12, ResizeCanvas.height);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 5000);
        Emu.paint();
        File out = new File(dir, "pic~.bmp");
        assertEquals(24, Files.readAllBytes(out.toPath())[28]);
        BufferedImage b = ImageIO.read(out);
        assertEquals(20, b.getWidth());
        assertEquals(12, b.getHeight());
        assertEquals(0x00ff00, b.getRGB(9, 11) & 0xffffff);
        assertEquals(0x0000ff, b.getRGB(10, 0) & 0xffffff);
    }

    @Test
    public void videoSnapshotWritesAPictureNextToTheClip() throws Exception {
        begin();
        File dir = folder("video");
        Files.write(new File(dir, "clip.3gp").toPath(), new byte[] {0, 0, 0, 24});
        run("Снять 3GP/MP4 кадр");
        Emu.key(Emu.RIGHT_SOFT);
        pick("..", "video", "clip.3gp");
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.paint();
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(VideoPreview.class, 2000);
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.paint();
        assertEquals(Strings.get(513), InfoCanvas.titleText);
        BufferedImage shot = ImageIO.read(new File(dir, "clip-0.png"));
        assertEquals(160, shot.getWidth());
        assertEquals(120, shot.getHeight());
    }

    @Test
    public void cameraPictureBecomesTheEditedPictureTurnedOnRequest() throws Exception {
        begin();
        run("Фото");
        assertEquals(Strings.get(431), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(ResizeCanvas.class, 2000);
        Emu.keys('4', '0', Emu.DOWN, '3', '0');
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        Emu.paint();
        assertEquals(Strings.get(443), InfoCanvas.titleText);
        Emu.key(Emu.RIGHT_SOFT); // yes, turn it
        Emu.waitFor(CameraCanvas.class, 2000);
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 5000);
        Emu.paint();
        // the stand-in camera's 40x30 picture grows red to the right and green downwards; a quarter
        // turn clockwise makes it 30x40, its bottom-left corner now top-left
        assertEquals(30, PaintCanvas3.imageWidth);
        assertEquals(40, PaintCanvas3.imageHeight);
        int topLeft = PaintCanvas3.packPaletteColor(PaintCanvas3.readCachedPixel(0, 0));
        int topRight = PaintCanvas3.packPaletteColor(PaintCanvas3.readCachedPixel(29, 0));
        int bottomLeft = PaintCanvas3.packPaletteColor(PaintCanvas3.readCachedPixel(0, 39));
        assertTrue(Integer.toHexString(topLeft), (topLeft >> 8 & 0xff) > 0xc0 && (topLeft >> 16 & 0xff) < 0x40);
        assertTrue(Integer.toHexString(topRight), (topRight >> 8 & 0xff) < 0x40 && (topRight >> 16 & 0xff) < 0x40);
        assertTrue(Integer.toHexString(bottomLeft), (bottomLeft >> 8 & 0xff) > 0xc0 && (bottomLeft >> 16 & 0xff) > 0xc0);
    }

    @Test
    public void bmxPlayerShowsTheFramesAndFrameCopyRepeatsTheFirst() throws Exception {
        begin();
        Emu.key('5'); // a dot at 0,0 in frame 1
        int bg = PaintCanvas3.readCachedPixel(31, 31), ink = PaintCanvas3.readCachedPixel(0, 0);
        assertNotEquals(bg, ink);
        run("Копия");
        for (int frame = 0; frame < 4; frame++) {
            assertEquals(ink, PaintCanvas3.readCachedPixel(0, frame * 8));
            assertEquals(bg, PaintCanvas3.readCachedPixel(1, frame * 8));
        }
        Emu.keys('6', '6', '6', '6', '6', '8', '8', '8', '8', '8', '8', '8', '8', '8', '5'); // a dot in frame 2 only
        assertEquals(ink, PaintCanvas3.readCachedPixel(5, 9));
        run("Плеер BMX");
        Emu.waitFor(KeypadCanvas.class, 2000);
        int x = KeypadCanvas.canvasWidth / 2 - 16, y = PaintCanvas3.canvasHeight / 2 - 32 / 8 + 1;
        int[] px = Emu.paint();
        assertEquals(0, px[y * Emu.W + x] & 0xffffff);
        assertEquals(0xffffff, px[(y + 1) * Emu.W + x + 5] & 0xffffff);
        Emu.key('#');
        assertEquals(1, KeypadCanvas.selectedIndex);
        px = Emu.paint();
        assertEquals(0, px[(y + 1) * Emu.W + x + 5] & 0xffffff);
        Emu.key('*');
        Emu.key('*');
        assertEquals(3, KeypadCanvas.selectedIndex);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void player16x64StepsTheCellsAndCopyRepeatsTheFirst() throws Exception {
        begin();
        Emu.key('5');
        int bg = PaintCanvas3.readCachedPixel(31, 31), ink = PaintCanvas3.readCachedPixel(0, 0);
        run("Копия 16х64");
        assertEquals(ink, PaintCanvas3.readCachedPixel(16, 0));
        assertEquals(ink, PaintCanvas3.readCachedPixel(0, 16));
        assertEquals(ink, PaintCanvas3.readCachedPixel(16, 16));
        assertEquals(bg, PaintCanvas3.readCachedPixel(17, 16));
        run("Плеер 16x64");
        Emu.waitFor(ToolCanvas.class, 2000);
        assertEquals(0, ToolCanvas.selectedIndex);
        Emu.key('#');
        assertEquals(1, ToolCanvas.selectedIndex);
        Emu.key('*');
        Emu.key('*');
        assertEquals(3, ToolCanvas.selectedIndex);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }
}
