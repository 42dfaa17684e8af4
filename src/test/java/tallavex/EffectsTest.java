/*
 * Drives the 8-bit session's effects and alpha jobs through the emulated UI and checks the
 * resulting palette indices. Every test builds a small picture with bands or picture, sets the
 * colours with colours, starts a job through cmd, grid, alphaMenu, commands or effectsList,
 * answers its dialogs by keys and waits in done until PaintCanvas4 has finished and the work
 * screen is idle. Pixels come back as indices through px and become RGB through ch, so
 * expectations name Uni palette levels. All tests share one session, so buffer, palette and
 * options carry over in the fixed name order.
 */
package tallavex;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job group "effects and alpha" in the 8-bit session: the effects grid (key *), its
 * Add.effs list, the Alpha tab of the main menu; the work screen sets the kind and PaintCanvas4 runs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the checks first, while the session has no buffer
public class EffectsTest {
    /** Uni palette indices (3-3-2): their colours. */
    static final int BLACK = 0, WHITE = 255, SLATE = 0x49 /* 72,72,85 */, ORANGE = 0xC8 /* 218,72,0 */,
            NAVY = 0x26 /* 36,36,170 */, GREY = 0x92 /* 145,145,170 */, RED = 0xE0;

    @BeforeClass
    public static void start() throws Exception {
        // Session 0 is the 8-bit work screen whose palette indices the constants above name.
        Emu.workScreen(0);
        // Adaptation on: colours map onto the palette without the random dither, so results repeat
        option("Адаптация", true);
        assertTrue(PaintCanvas3.adaptEnabled);
    }

    /** The code's checks, each answered with its message; the picture stays as it was. */
    @Test
    public void aHarmlessMistakeIsAnsweredWithItsMessageAndChangesNothing() throws Exception {
        // no buffer yet (the session has made none): alpha, capture and swap refuse
        bands(WHITE, BLACK);
        // With no buffer both commands give message 643, while swap through the Alpha tab gives
        // 655.
        refused("Наложить альфу", 643);
        refused("Захват для вставки", 643);
        alphaMenu(0);
        answered(655);
        // colour switch with the brush and second colour equal
        colours(BLACK, WHITE);
        press(Emu.DOWN); // eyedropper on the white pixel: the brush is white; again on it: the two swap
        press(Emu.DOWN);
        assertEquals(PaintCanvas3.brushColor, PaintCanvas3.altBrushColor);
        // With brush and second colour equal the switch is refused with 184.
        refused("Цветозамена", 184);
        // decrease colours on one colour, decrease bits per pixel under 3 colours
        refused("Уменьшить Б/Т", 486);
        bands(WHITE);
        refused("Убрать цвет", 480);
        // scanline 2x when twice the picture would pass the buffer size
        int wide = PaintCanvas3.maxWidth / 2 + 1;
        OpenTest.write("wide.bmp", OpenTest.bmp(24, wide, 2, null, new int[wide * 2]));
        OpenTest.openAs(0, "c:/wide.bmp");
        // The open must have kept the full width, so the refusal below comes from the doubled size
        // alone.
        assertEquals(wide, PaintCanvas3.imageWidth);
        refused("Сканлайн", 94);
        // bevel on a selection one pixel wide (here the whole 1x2 picture)
        OpenTest.write("thin.bmp", OpenTest.bmp(24, 1, 2, null, new int[] {0xFFFFFF, 0}));
        OpenTest.openAs(0, "c:/thin.bmp");
        refused("Огранка", 88);
        // alpha with a buffer of another size (a 32x32 copy against the 1x2 picture)
        bands(WHITE, BLACK);
        // bands makes a fresh 32x32 picture because the size differs, and the copy gives a 32x32
        // buffer; reopening the 1x2 file then leaves the two sizes apart.
        copyToBuffer();
        OpenTest.openAs(0, "c:/thin.bmp");
        refused("Наложить альфу", 649);
        refused("Захват для вставки", 649);
        // a palette that is not Uni (built from the file) refuses the effects in 8-bit mode
        option("Подбор цвета", false);
        // Colour matching is off only for this open, so later opens map onto the palette again.
        OpenTest.openAs(0, "c:/thin.bmp");
        option("Подбор цвета", true);
        assertFalse(PaintUtils.isPaletteValid());
        refused("Сглаживание", 82);
        refused("Огранка", 82);
    }

    /** Alpha tab: render over a background, swap with the buffer, capture and cancel, mask. */
    @Test
    public void alphaJobsWorkBetweenThePictureAndItsBuffer() throws Exception {
        // The buffer holds white in columns 0-15 and black in 16-31; the picture is then repainted
        // red over it.
        bands(WHITE, BLACK);
        copyToBuffer();
        // render alpha over white: white in the buffer keeps the picture, black gives the background
        bands(RED);
        alphaMenu(1);
        screen(MainCanvas.class);
        // Mode 10 is the background list the render item opens; entry 1 gives the white background
        // checked below.
        assertEquals(10, MainCanvas.screenMode);
        OpenTest.moveTo(1);
        press(Emu.FIRE);
        done();
        assertEquals(RED, px(5, 5));
        assertEquals(WHITE, px(20, 5));
        // ...and over the grid, grey and white squares of 10 pixels
        bands(RED);
        alphaMenu(1);
        // Entry 4 is the grid. The 10-pixel squares alternate: (20,5) lies in square column 2, row
        // 0 and is grey 182,182,170, while (25,12) lies in column 2, row 1 and is white.
        OpenTest.moveTo(4);
        press(Emu.FIRE);
        done();
        assertEquals(RED, px(5, 5));
        assertRgb(px(20, 5), 182, 182, 170);
        assertEquals(WHITE, px(25, 12));
        // swap picture and buffer
        alphaMenu(0);
        assertEquals(WHITE, px(5, 5));
        assertEquals(BLACK, px(20, 5));
        // readCellPixel reads the buffer, which now holds the rendered picture while the picture
        // holds the buffer's bands.
        assertEquals(RED, PaintCanvas3.readCellPixel(5, 5));
        assertRgb(PaintCanvas3.readCellPixel(20, 5), 182, 182, 170);
        // capture for paste keeps the buffer aside and copies the picture into it; cancel drops it
        alphaMenu(2);
        answered(668);
        assertTrue(PaintCanvas3.captureActive);
        int[] kept = new int[1];
        // captureImage keeps the old buffer: 0xB6B6AA is the grey 182,182,170 the grid square left
        // at (20,5).
        PaintCanvas3.captureImage.getRGB(kept, 0, 1, 20, 5, 1, 1);
        assertEquals(0xB6B6AA, kept[0] & 0xFFFFFF);
        assertEquals(BLACK, PaintCanvas3.readCellPixel(20, 5));
        alphaMenu(3);
        answered(674);
        assertFalse(PaintCanvas3.captureActive);
        // create mask: black exactly where the picture has the picked colour (slate, under the cursor)
        bands(SLATE, ORANGE, SLATE, NAVY);
        alphaMenu(4);
        // The picker's '5' takes the colour under the cursor at 0,0, which bands left slate.
        on(PaintCanvas5.class, '5', Emu.RIGHT_SOFT);
        done();
        assertTrue(PaintCanvas3.hasMask);
        int[] mask = new int[32 * 32];
        PaintCanvas3.maskImage.getRGB(mask, 0, 32, 0, 0, 32, 32);
        for (int i = 0; i < mask.length; i++) {
            // getRGB filled the mask 32 values per row, so index i is pixel (i % 32, i / 32);
            // slate lies in columns 0-7 and 16-23.
            assertEquals(px(i % 32, i / 32) == SLATE ? 0 : 0xFFFFFF, mask[i] & 0xFFFFFF);
        }
    }

    /** Adjustments: brightness by keys from the effects grid, the others from their menu labels. */
    @Test
    public void adjustmentsMoveTheChannelsAsTheirDialogsSay() throws Exception {
        bands(BLACK, SLATE, ORANGE, NAVY);
        int[] before = snap();
        grid(6); // Яркость: slider 3
        on(SliderCanvas.class, '9', Emu.FIRE); // +80 on each channel
        done();
        int[] after = snap();
        for (int i = 0; i < before.length; i++) {
            for (int c = 0; c < 3; c++) {
                // A channel already at 255 may stay; every other channel must rise.
                assertTrue("pixel " + i + " channel " + c, ch(after[i], c) > ch(before[i], c) || ch(before[i], c) == 255);
            }
        }
        // contrast 90: each channel moves away from the middle (127), or stays
        bands(BLACK, SLATE, ORANGE, NAVY);
        run("Контраст", SliderCanvas.class, '9', Emu.FIRE);
        // Pixel 0 is black, index 0, which contrast must leave at 0.
        assertEquals(0, snap()[0]);
        assertTrue(ch(px(8, 0), 0) < 72 && ch(px(8, 0), 2) < 85); // slate darker
        assertEquals(255, ch(px(16, 0), 0)); // orange's red brighter
        assertEquals(255, ch(px(24, 0), 2)); // navy's blue brighter
        // gamma 90: every channel times 90/50
        bands(BLACK, SLATE, ORANGE, NAVY);
        run("Гамма", SliderCanvas.class, '9', Emu.FIRE);
        assertEquals(0, px(0, 0));
        assertRgb(px(8, 0), 145, 145, 170); // 72*1.8=129 and 85*1.8=153 fall in the levels 145 and 170
        // colour: red channel 0, green and blue 50 (kept)
        bands(BLACK, SLATE, ORANGE, NAVY);
        cmd("Цвет");
        screen(ColorCanvas.class);
        // channelIndex may start on any channel; DOWN steps until red is selected, then '0' sets
        // it to 0.
        while (ColorCanvas.channelIndex != 0) {
            press(Emu.DOWN);
        }
        press('0', Emu.RIGHT_SOFT);
        done();
        // Slate 72,72,85 loses its red; orange 218,72,0 becomes 0,72,0.
        assertRgb(px(8, 0), 0, 72, 85);
        assertRgb(px(16, 0), 0, 72, 0);
        // colorizer: red 90 pushes red away from the grey mean, green and blue stay
        bands(BLACK, SLATE, ORANGE, NAVY);
        run("Цветность", ColorCanvas.class, '9', Emu.RIGHT_SOFT);
        assertRgb(px(16, 0), 255, 72, 0);
        // sepia from the Add.effs list by keys: grey, then red 100%, green 80%, blue 60%
        bands(WHITE, SLATE, ORANGE, NAVY);
        // Item 6 needs no dialog, so done follows directly.
        effectsList(6);
        done();
        for (int x = 0; x < 32; x += 8) {
            int p = px(x, 0);
            // Each band, white included, must order its channels red, green, blue from high to
            // low.
            assertTrue(ch(p, 0) >= ch(p, 1) && ch(p, 1) >= ch(p, 2) && ch(p, 0) > ch(p, 2));
        }
        // grays: every colour to its grey level (r = g, b on the 4 blue levels)
        bands(WHITE, SLATE, ORANGE, NAVY);
        run("Серость");
        assertRgb(px(0, 0), 255, 255, 255);
        assertRgb(px(16, 0), 109, 109, 85); // mean of 218,72,0 is 96
        assertRgb(px(24, 0), 72, 72, 85); // mean of 36,36,170 is 80
        // channel swap: R takes B, G takes R, B takes G (left/right on a row, DOWN to the next row)
        bands(BLACK, SLATE, ORANGE, NAVY);
        cmd("Обмен каналов");
        screen(ColorCanvas2.class);
        press(Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.DOWN, Emu.LEFT, Emu.RIGHT_SOFT);
        done();
        assertRgb(px(16, 0), 0, 218, 85); // blue 72 falls in the level 85
        // Navy 36,36,170 also has its blue taken from green 36, which falls in the blue level 0.
        assertRgb(px(24, 0), 182, 36, 0); // red 170 falls in the level 182
        // colour switch: the brush colour becomes the second colour everywhere
        bands(BLACK, SLATE, ORANGE, NAVY);
        colours(SLATE, WHITE);
        // Only slate, the brush colour, is replaced; black and orange stay.
        run("Цветозамена");
        assertEquals(WHITE, px(8, 5));
        assertEquals(BLACK, px(0, 5));
        assertEquals(ORANGE, px(16, 5));
    }

    /** Filters, each on a picture with an edge where its result is known. */
    @Test
    public void filtersWorkAlongTheEdgesOfThePicture() throws Exception {
        // blur, diagonal neighbours at half strength: the two columns at the edge turn grey
        bands(BLACK, WHITE);
        // The blur takes the first option and slider value 5; the edge lies between columns 15 and
        // 16, so 15 turns dark grey and 16 lighter grey while 13 and 18 keep their colours.
        run("Сглаживание", OptionsCanvas2.class, Emu.RIGHT_SOFT, SliderCanvas.class, '5', Emu.RIGHT_SOFT);
        assertEquals(BLACK, px(13, 5));
        assertEquals(WHITE, px(18, 5));
        assertTrue(sum(px(15, 5)) > 0 && sum(px(15, 5)) < sum(px(16, 5)) && sum(px(16, 5)) < 3 * 255);
        // sharpness: the step at the edge grows against the flat parts
        bands(SLATE, GREY);
        run("Резкость", SliderCanvas.class, '5', Emu.RIGHT_SOFT);
        // Column 15 ends the slate band and column 16 starts the grey one; each must move past its
        // flat value at 5 or 26.
        assertTrue(sum(px(15, 5)) < sum(px(5, 5)) && sum(px(16, 5)) > sum(px(26, 5)));
        // relief, partner 5 right and 5 down: flat parts mid grey, the dark side of the edge stays dark
        bands(BLACK, WHITE);
        run("Рельеф", SliderCanvas.class, '6', Emu.RIGHT_SOFT);
        // Both flat parts, black and white, end in index 109,109,85.
        assertRgb(px(2, 2), 109, 109, 85);
        assertRgb(px(24, 2), 109, 109, 85);
        assertEquals(BLACK, px(12, 2));
        // bevel, strong: top rows lighter, bottom rows darker, the middle kept
        bands(GREY);
        run("Огранка", OptionsCanvas2.class, Emu.RIGHT_SOFT);
        assertTrue(sum(px(10, 0)) > sum(GREY) && sum(px(10, 1)) > sum(GREY));
        assertTrue(sum(px(10, 31)) < sum(GREY) && sum(px(10, 30)) < sum(GREY));
        assertEquals(GREY, px(10, 10));
        // 3D: brush-colour cells get a light edge right of a shape and a dark one left of it
        bands(GREY, WHITE, GREY);
        colours(GREY, WHITE);
        run("3D", OptionsCanvas2.class, Emu.RIGHT_SOFT);
        assertTrue(sum(px(10, 5)) < sum(GREY) && sum(px(22, 5)) > sum(GREY));
        assertEquals(GREY, px(5, 5));
        assertEquals(WHITE, px(15, 5));
        // stroke, radius 5 (slider 10): the second colour rings the brush-colour band
        bands(WHITE, WHITE, BLACK, WHITE);
        // The black band spans columns 16-23; radius 5 puts the red ring in 11-15 and 24-28,
        // leaving 10 and 29 white.
        colours(BLACK, RED);
        run("Обрисовка", SliderCanvas.class, '1', Emu.RIGHT_SOFT);
        assertEquals(WHITE, px(10, 5));
        assertEquals(RED, px(11, 5));
        assertEquals(RED, px(15, 5));
        assertEquals(BLACK, px(16, 5));
        assertEquals(RED, px(28, 5));
        assertEquals(WHITE, px(29, 5));
        // shadow, offset from CounterCanvas: a shape pixel whose source at minus the offset is
        // background gets darker
        bands(WHITE, GREY, WHITE, WHITE);
        colours(BLACK, WHITE);
        cmd("Тень");
        screen(CounterCanvas.class);
        // The loops bring both offsets to exactly 2 from whatever value the dialog starts with: 6
        // and 4 step x, 8 and 2 step y.
        while (CounterCanvas.offsetX < 2) {
            press('6');
        }
        while (CounterCanvas.offsetX > 2) {
            press('4');
        }
        while (CounterCanvas.offsetY < 2) {
            press('8');
        }
        while (CounterCanvas.offsetY > 2) {
            press('2');
        }
        press(Emu.RIGHT_SOFT);
        done();
        // Grey spans columns 8-15; at offset 2 columns 8 and 9 read columns 6 and 7, white
        // background, and darken, while column 10 reads grey column 8 and stays.
        assertTrue(sum(px(8, 10)) < sum(GREY) && sum(px(9, 10)) < sum(GREY));
        assertEquals(GREY, px(10, 10));
        assertEquals(WHITE, px(20, 10));
        // glow: the pixels next to the brush colour take the mean of both
        bands(WHITE, BLACK, WHITE);
        // Black spans columns 11-21; columns 10 and 22 are its white neighbours.
        colours(BLACK, WHITE);
        run("Свечение", OptionsCanvas2.class, Emu.RIGHT_SOFT);
        assertTrue(sum(px(10, 5)) > 0 && sum(px(10, 5)) < 3 * 255);
        assertTrue(sum(px(22, 5)) > 0 && sum(px(22, 5)) < 3 * 255);
        assertEquals(WHITE, px(5, 5));
        assertEquals(BLACK, px(16, 5));
        // scanline 2x from the grid by keys: twice the size once, odd rows at half brightness
        bands(WHITE, GREY);
        grid(10);
        on(OptionsCanvas2.class, Emu.RIGHT_SOFT);
        done();
        // Both sides double: 32x32 becomes 64x64, source column 20 landing at column 40.
        assertEquals(64, PaintCanvas3.imageWidth);
        assertEquals(64, PaintCanvas3.imageHeight);
        assertEquals(WHITE, px(0, 0));
        assertEquals(WHITE, px(31, 62));
        assertRgb(px(0, 1), 109, 109, 85);
        assertEquals(GREY, px(40, 0));
        // Grey 145,145,170 halved is 72,72,85.
        assertRgb(px(40, 1), 72, 72, 85);
        // ...and the second choice: odd rows mix the samples above and below, the last row a third
        bands(WHITE, GREY);
        grid(10);
        // DOWN selects the second scanline choice.
        on(OptionsCanvas2.class, Emu.DOWN, Emu.RIGHT_SOFT);
        done();
        assertEquals(64, PaintCanvas3.imageHeight);
        assertRgb(px(0, 1), 182, 182, 170);
        // Row 63 has no row below; a third of 255 is 85, which falls in red and green level 72 and
        // blue level 85.
        assertRgb(px(0, 63), 72, 72, 85);
        assertEquals(WHITE, px(0, 62));
    }

    /** Generators: each draws where and with the colours its dialogs chose. */
    @Test
    public void generatorsDrawWithTheChosenColours() throws Exception {
        // gradient, smooth, along the columns, over all pixels: brush colour to second colour...
        bands(GREY);
        colours(BLACK, WHITE);
        // gradient confirms the default choices; with brush black and second white every row runs
        // dark to light.
        gradient();
        int[] first = row(7);
        assertEquals(BLACK, first[0]);
        assertEquals(WHITE, first[31]);
        for (int x = 1; x < 32; x++) {
            assertTrue(sum(first[x]) >= sum(first[x - 1]));
            // Row 30 equals row 7 column by column, so the gradient depends on x alone.
            assertEquals(first[x], px(x, 30));
        }
        // ...and with the colours swapped (key LEFT) the same gradient in mirror order
        press(Emu.LEFT);
        gradient();
        assertEquals(WHITE, px(0, 7));
        assertEquals(BLACK, px(31, 7));
        for (int x = 1; x < 32; x++) {
            assertTrue(sum(px(x, 7)) <= sum(px(x - 1, 7)));
        }
        // stars (slider 90), only on the picked colour: the other band keeps its pixels
        bands(NAVY, WHITE);
        colours(WHITE, BLACK);
        // Slider 90, then the second option limits the stars to the picked colour, then '5' picks
        // navy under the cursor at 0,0.
        run("Звезды", SliderCanvas.class, '9', Emu.RIGHT_SOFT, OptionsCanvas2.class, Emu.DOWN, Emu.RIGHT_SOFT,
                PaintCanvas5.class, '5', Emu.RIGHT_SOFT);
        assertEquals(NAVY, PaintCanvas5.pickedColor);
        assertLighterOnlyLeft(NAVY, WHITE);
        // snow likewise
        bands(NAVY, WHITE);
        run("Снег", SliderCanvas.class, '9', Emu.RIGHT_SOFT, OptionsCanvas2.class, Emu.DOWN, Emu.RIGHT_SOFT,
                PaintCanvas5.class, '5', Emu.RIGHT_SOFT);
        assertLighterOnlyLeft(NAVY, WHITE);
        // flame: hot bottom row between the two colours, cold top row; the outer columns untouched
        bands(BLACK);
        colours(RED, WHITE);
        run("Пламя", SliderCanvas.class, '9', Emu.RIGHT_SOFT);
        // Columns 1 to 28 of the bottom row must have full red; columns 0 and 31 must stay black.
        for (int x = 1; x < 29; x++) {
            assertTrue(ch(px(x, 31), 0) == 255);
        }
        assertEquals(BLACK, px(15, 0));
        assertEquals(BLACK, px(0, 31));
        assertEquals(BLACK, px(31, 31));
        // hellfire: the same fire, growing upwards instead of fading
        bands(BLACK);
        run("Адский огонь", SliderCanvas.class, '9', Emu.RIGHT_SOFT);
        int lit = 0;
        // More than half of the 28 inner columns of the top row must be lit.
        for (int x = 1; x < 29; x++) {
            lit += px(x, 0) != BLACK ? 1 : 0;
        }
        assertTrue(lit > 14);
        // combustion: streaks rise from the picked colour (red bottom rows), which it spares
        picture((x, y) -> y > 27 || x + y == 0 ? RED : BLACK);
        colours(WHITE, RED);
        run("Возгорание", PaintCanvas5.class, '5', Emu.RIGHT_SOFT, SliderCanvas.class, '1', Emu.RIGHT_SOFT,
                OptionsCanvas2.class, Emu.RIGHT_SOFT, SliderCanvas.class, '5', Emu.RIGHT_SOFT);
        for (int x = 0; x < 32; x++) {
            assertNotEquals(BLACK, px(x, 27));
            assertEquals(RED, px(x, 28));
            assertEquals(RED, px(x, 31));
            // Row 5 must stay black, column 0 excepted.
            assertTrue(x == 0 || px(x, 5) == BLACK);
        }
        // hot air, shift 2 (slider 10): rows 1 and 3 of every four move left and right
        picture((x, y) -> x % 8 < 4 ? BLACK : WHITE);
        int[] before = row(0);
        run("Жара", SliderCanvas.class, '1', Emu.RIGHT_SOFT);
        for (int x = 0; x < 32; x++) {
            assertEquals(before[x], px(x, 0));
            // Row 1 takes the pixel two to the right and row 3 the one two to the left; at the
            // ends the index is clamped, so column 31 or 0 repeats.
            assertEquals(before[Math.min(x + 2, 31)], px(x, 1));
            assertEquals(before[Math.max(x - 2, 0)], px(x, 3));
        }
        // spray (slider 50): about half the pixels take the brush colour
        bands(WHITE);
        colours(BLACK, WHITE);
        run("Спрей", SliderCanvas.class, '5', Emu.RIGHT_SOFT);
        int black = 0;
        for (int p : snap()) {
            assertTrue(p == BLACK || p == WHITE);
            black += p == BLACK ? 1 : 0;
        }
        // 32*32 is 1024 pixels, half of them 512; the range 300..724 allows 212 either side for
        // the random spread.
        assertTrue(black > 300 && black < 724);
    }

    /** Palette: the two import options, Uni palette, decrease colours and bits per pixel. */
    @Test
    public void paletteJobsMapAndReduceTheColours() throws Exception {
        // 80,80,80 lies between the palette levels; 0x123456 is 18,52,86.
        int grey80 = 0x505050, blueish = 0x123456;
        int[] flat = new int[16];
        java.util.Arrays.fill(flat, grey80);
        OpenTest.write("flat.bmp", OpenTest.bmp(24, 8, 2, null, flat));
        flat[3] = blueish;
        OpenTest.write("two.bmp", OpenTest.bmp(24, 8, 2, null, flat));
        // adaptation (Commands list by keys) off: a colour between the palette levels is dithered
        commands(3);
        // Command 3 opens the adaptation toggle; DOWN picks the second choice, which the assertion
        // below shows is off.
        on(OptionsCanvas2.class, Emu.DOWN, Emu.RIGHT_SOFT);
        assertFalse(PaintCanvas3.adaptEnabled);
        OpenTest.openAs(0, "c:/flat.bmp");
        assertTrue(java.util.Arrays.stream(snap()).distinct().count() > 1);
        // ...and on: it maps onto one palette colour
        option("Адаптация", true);
        OpenTest.openAs(0, "c:/flat.bmp");
        assertEquals(1, java.util.Arrays.stream(snap()).distinct().count());
        // 80 falls in red and green level 72 and blue level 85.
        assertRgb(px(0, 0), 72, 72, 85);
        // colour matching off: the palette is built from the file, which keeps its exact colours
        option("Подбор цвета", false);
        OpenTest.openAs(0, "c:/two.bmp");
        option("Подбор цвета", true);
        // With a palette built from the file, each channel stays within 1 of the file's value.
        assertNear(grey80, px(0, 0));
        assertNear(blueish, px(3, 0));
        assertFalse(PaintUtils.isPaletteValid());
        // Uni palette (grid cell 0 by keys): the Uni palette again, each colour mapped onto it
        grid(0);
        done();
        assertTrue(PaintUtils.isPaletteValid());
        assertRgb(px(0, 0), 72, 72, 85);
        // Green 52 falls in level 36 and blue 86 in level 85.
        assertRgb(px(3, 0), 0, 36, 85);
        // decrease colours (Commands list): the closest two colours become one (slate into black)
        bands(BLACK, SLATE, GREY, WHITE);
        commands(7);
        done();
        assertEquals(3, PaintUtils.countColors());
        assertEquals(BLACK, px(8, 0));
        assertEquals(GREY, px(16, 0));
        // decrease bits per pixel: 5 colours need 3 bits, one colour is merged to fit 2 bits
        bands(BLACK, SLATE, GREY, WHITE, RED);
        commands(8);
        done();
        // Five colours go down to four, the most that 2 bits hold.
        assertEquals(4, PaintUtils.countColors());
        assertEquals(BLACK, px(8, 0));
        // colour matching off, a file of more colours than a palette holds: the levels coarsen
        // until they fit, and black stays dark
        int[] many = new int[17 * 17];
        for (int i = 0; i < many.length; i++) {
            // Red (i % 17)*15 and green (i / 17)*15, each 0 to 240, blue 0: 289 colours; i = 288
            // is pixel (16,16) with red and green 240.
            many[i] = i % 17 * 15 << 16 | i / 17 * 15 << 8;
        }
        OpenTest.write("many.bmp", OpenTest.bmp(24, 17, 17, null, many));
        option("Подбор цвета", false);
        OpenTest.openAs(0, "c:/many.bmp");
        option("Подбор цвета", true);
        // Black at (0,0) must stay dark, its channel sum under 96.
        assertTrue(sum(px(0, 0)) < 3 * 32);
        assertTrue(ch(px(16, 16), 0) > 200 && ch(px(16, 16), 1) > 200);
    }

    // ---- helpers ----

    static void option(String label, boolean on) throws Exception {
        // The label opens an OptionsCanvas2 toggle whose toggleValue is the current setting; DOWN
        // flips the choice only when it differs, and RIGHT_SOFT confirms.
        cmd(label.intern());
        screen(OptionsCanvas2.class);
        if (OptionsCanvas2.toggleValue != on) {
            press(Emu.DOWN);
        }
        press(Emu.RIGHT_SOFT);
        screen(PaintCanvas3.class);
    }

    /** New 32x32 picture in vertical bands of the given palette indices, cursor at 0,0. */
    static void bands(int... idx) throws Exception {
        // A new picture is made only when the size differs; otherwise the current one is
        // overwritten.
        if (PaintCanvas3.imageWidth != 32 || PaintCanvas3.imageHeight != 32) {
            OpenTest.newPicture();
        }
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // Band index x * n / 32: four indices give bands of 8 columns, three give 11, 11
                // and 10.
                PaintCanvas3.setGotoCell(x, y, idx[x * idx.length / 32]);
            }
        }
        PaintUtils.redrawPixels();
        PaintCanvas3.needsRedraw = true;
        OpenTest.settle();
        // Cursor plus scroll offset must be 0,0, because the eyedropper and picker steps act on
        // the pixel there.
        assertEquals(0, PaintCanvas3.cursorX2 + PaintCanvas3.offsetX);
        assertEquals(0, PaintCanvas3.cursorY2 + PaintCanvas3.offsetY);
    }

    /** The gradient dialogs: smooth, along the columns, all pixels; then the picker if it opens. */
    static void gradient() throws Exception {
        cmd("Градиент");
        // Each of the three option dialogs is confirmed with its first choice, checked through the
        // flag it sets.
        on(OptionsCanvas2.class, Emu.RIGHT_SOFT);
        assertTrue(PaintCanvas3.gradientFlag);
        on(OptionsCanvas2.class, Emu.RIGHT_SOFT);
        assertTrue(PaintCanvas3.textVisible);
        on(OptionsCanvas2.class, Emu.RIGHT_SOFT);
        assertTrue(PaintCanvas3.dragging);
        // The picker does not always open; when it shows, RIGHT_SOFT accepts it.
        if (Emu.current() instanceof PaintCanvas5) {
            press(Emu.RIGHT_SOFT);
        }
        done();
    }

    /** Left-band pixels (the picked colour) changed, some of them, only to lighter; the right band kept. */
    static void assertLighterOnlyLeft(int left, int right) {
        int changed = 0;
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                int p = px(x, y);
                // The right half must be unchanged; in the left half every changed pixel needs a
                // larger channel sum.
                if (x >= 16) {
                    assertEquals(right, p);
                } else if (p != left) {
                    changed++;
                    assertTrue(sum(p) > sum(left));
                }
            }
        }
        assertTrue(changed > 0);
    }

    /** New 32x32 picture, the palette index of each pixel given by f. */
    static void picture(java.util.function.IntBinaryOperator f) throws Exception {
        // bands(BLACK) gives the 32x32 size and the cursor at 0,0 before f overwrites every pixel.
        bands(BLACK);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                PaintCanvas3.setGotoCell(x, y, f.applyAsInt(x, y));
            }
        }
        PaintUtils.redrawPixels();
        OpenTest.settle();
    }

    static int[] row(int y) {
        int[] a = new int[PaintCanvas3.imageWidth];
        for (int x = 0; x < a.length; x++) {
            a[x] = px(x, y);
        }
        return a;
    }

    /** Brush and second colour as a user sets them: eyedropper on a pixel of each, swap between. */
    static void colours(int brush, int second) throws Exception {
        // Pixel 0,0 is borrowed for the eyedropper and restored at the end.
        int keep = PaintCanvas3.readCachedPixel(0, 0);
        PaintCanvas3.setGotoCell(0, 0, second);
        // DOWN on a pixel equal to the brush swaps the two colours instead of picking, as the
        // first test shows, so a brush already equal to second is swapped away first.
        if (PaintCanvas3.brushColor == second) {
            press(Emu.LEFT);
        }
        press(Emu.DOWN, Emu.LEFT); // eyedropper: brush = second; swap: second colour = it
        // After the swap the second colour holds second; picking brush from the cell now sets only
        // the brush colour.
        PaintCanvas3.setGotoCell(0, 0, brush);
        press(Emu.DOWN);
        PaintCanvas3.setGotoCell(0, 0, keep);
        assertEquals(brush, PaintCanvas3.brushColor);
        assertEquals(second, PaintCanvas3.altBrushColor);
    }

    /** Effects grid (key *): moves to the cell and applies it with 5. */
    static void grid(int cell) throws Exception {
        // Key code 42 is '*', which opens the grid; 53 below is '5', which applies the cell.
        press(42);
        screen(PaintCanvas2.class);
        assertEquals(1, PaintCanvas2.tab);
        // The grid has five cells per row: DOWN until the row matches, then RIGHT to the column;
        // cell 12 is row 2, column 2.
        while (PaintCanvas2.selected / 5 != cell / 5) {
            press(Emu.DOWN);
        }
        while (PaintCanvas2.selected != cell) {
            press(Emu.RIGHT);
        }
        press(53);
    }

    /** Main menu (key 0), Alpha tab: moves to the item and picks it. */
    static void alphaMenu(int item) throws Exception {
        press('0');
        screen(MainCanvas.class);
        // Key '6' steps through the menu tabs until tab 3, Alpha.
        while (MainCanvas.itemIndex != 3) {
            press('6');
        }
        OpenTest.moveTo(item);
        press(Emu.FIRE);
    }

    /** Selection > Copy: the picture into the buffer; its tab of the grid opens, left soft closes it. */
    static void copyToBuffer() throws Exception {
        cmd("Копировать");
        screen(PaintCanvas2.class);
        press(Emu.LEFT_SOFT);
        screen(PaintCanvas3.class);
        assertTrue(PaintCanvas3.hasFile);
        // The copy must leave the buffer equal to the picture at 20,5.
        assertEquals(PaintCanvas3.readCachedPixel(20, 5), PaintCanvas3.readCellPixel(20, 5));
    }

    /** The command is refused with the message whose title is text n; nothing else changes. */
    static void refused(String label, int title) throws Exception {
        int[] before = snap();
        cmd(label);
        answered(title);
        // The whole picture must match the snapshot taken before the command.
        assertArrayEquals(before, snap());
    }

    /** The work screen shows the message whose title is text n; FIRE closes it. */
    static void answered(int title) throws Exception {
        screen(PaintCanvas3.class);
        assertTrue(PaintCanvas3.dialogOpen);
        // assertSame demands the very string instance Strings.get returns, not only equal text.
        assertSame(Strings.get(title), InfoCanvas.titleText);
        press(Emu.FIRE);
        assertFalse(PaintCanvas3.dialogOpen);
    }

    /** Commands list (key RIGHT): moves to the item and picks it. */
    static void commands(int item) throws Exception {
        press(Emu.RIGHT);
        screen(MainCanvas.class);
        // Mode 2 is the Commands list.
        assertEquals(2, MainCanvas.screenMode);
        OpenTest.moveTo(item);
        press(Emu.FIRE);
    }

    /** Add.effs (grid cell 9) opens the list; moves to the item and picks it. */
    static void effectsList(int item) throws Exception {
        grid(9);
        screen(MainCanvas.class);
        // Mode 4 is the Add.effs list.
        assertEquals(4, MainCanvas.screenMode);
        OpenTest.moveTo(item);
        press(Emu.FIRE);
    }

    /** Sends a menu's command, as the menu does, and lets the work screen run it. */
    static void cmd(String label) {
        // Interning makes literals and built labels the same instance; settle lets the work screen
        // take the command.
        PaintCanvas3.pendingCommand = label.intern();
        OpenTest.settle();
    }

    /** Command, then on the dialog it opens the keys given, then waits for the effect to run. */
    static void run(String label, Object... steps) throws Exception {
        cmd(label);
        for (Object s : steps) {
            if (s instanceof Class) {
                screen((Class<?>) s);
            } else {
                // A Class step waits for that screen; Character and Integer keys both unbox to an
                // int key code, and any other step type throws ClassCastException.
                press(s instanceof Character ? (Character) s : (Integer) s);
            }
        }
        done();
    }

    static void on(Class<?> dialog, int... keys) throws Exception {
        screen(dialog);
        press(keys);
    }

    /** Waits until PaintCanvas4 has run the kind and the work screen is back with nothing pending. */
    static void done() throws Exception {
        // Ten-second limit; each pass paints the emulator and sleeps 20 ms, and a timeout fails
        // naming the current screen and pending command.
        long end = System.currentTimeMillis() + 10000;
        while (!(Emu.current() instanceof PaintCanvas3) || PaintCanvas4.running || PaintCanvas4.busy
                || PaintCanvas3.pendingCommand.length() > 0) {
            assertTrue("still on " + Emu.current() + " " + PaintCanvas3.pendingCommand, System.currentTimeMillis() < end);
            Emu.paint();
            Thread.sleep(20);
        }
        // The job must end with no message left open.
        assertFalse("message " + InfoCanvas.titleText, PaintCanvas3.dialogOpen);
    }

    static void press(int... keys) {
        OpenTest.press(keys);
    }

    static <T> T screen(Class<T> cls) {
        return OpenTest.screen(cls);
    }

    static int px(int x, int y) {
        // Returns the pixel's palette index, not its RGB.
        return PaintCanvas3.readCachedPixel(x, y);
    }

    static int[] snap() {
        int w = PaintCanvas3.imageWidth, h = PaintCanvas3.imageHeight;
        int[] a = new int[w * h];
        for (int i = 0; i < a.length; i++) {
            // Row-major order: index i is pixel (i % w, i / w).
            a[i] = px(i % w, i / w);
        }
        return a;
    }

    /** Channel c (0 red, 1 green, 2 blue) of a palette index. */
    static int ch(int index, int c) {
        // packPaletteColor gives 0xRRGGBB; shifting by 16, 8 or 0 takes red, green or blue, so c =
        // 1 shifts by 8.
        return PaintCanvas3.packPaletteColor(index) >> (16 - 8 * c) & 255;
    }

    /** The file's colour, each channel within the one step the palette builder rounds by. */
    static void assertNear(int rgb, int index) {
        for (int c = 0; c < 3; c++) {
            assertTrue(Integer.toHexString(PaintCanvas3.packPaletteColor(index)), Math.abs(ch(index, c) - (rgb >> (16 - 8 * c) & 255)) <= 1);
        }
    }

    static int sum(int index) {
        // Ranges from 0 for black to 765 for white and serves as a brightness measure.
        return ch(index, 0) + ch(index, 1) + ch(index, 2);
    }

    static void assertRgb(int index, int r, int g, int b) {
        // Comparing formatted strings makes a failure show both triples.
        assertEquals(String.format("%d,%d,%d", r, g, b), String.format("%d,%d,%d", ch(index, 0), ch(index, 1), ch(index, 2)));
    }
}
