/*
 * Drives the emulated phone through the Options and Help tabs of the Main menu and the Commands
 * list by key presses, then checks the static fields and screen pixels each action leaves. Tests
 * share one work screen set up before the first test, and static state such as flags, zoom and
 * language carries from test to test, so most tests undo their own toggles and return to the work
 * screen. board and differing compare screen regions, zoom and ellipse set up drawings, and update
 * opens the update screen and waits for its fetch. The update check is served by a local
 * HttpServer reached through the http proxy system properties.
 */
package tallavex;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Options toggles, control setup, language, memory, help, update check, support pages. */
public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test must start from and leave behind a usable
        // work screen.
        Emu.workScreen(0);
    }

    /**
     * tab and item are handed unchanged to FilesTest.menu, so their numbering follows that helper.
     */
    static void menu(int tab, int item) throws Exception {
        FilesTest.menu(tab, item);
    }

    /** The screen pixels of the picture's view. */
    static int[] board() {
        // Copies a side-by-side square out of the full frame, with Emu.W as the row stride; at
        // zoom 4, side is 128 and index 130 maps to row 1, column 2 from baseY and gridOriginX.
        int[] px = Emu.paint();
        int side = 32 * PaintCanvas3.zoom;
        int[] view = new int[side * side];
        for (int i = 0; i < view.length; i++) {
            view[i] = px[(PaintCanvas3.baseY + i / side) * Emu.W + PaintCanvas3.gridOriginX + i % side];
        }
        return view;
    }

    /**
     * Counts positions where the arrays disagree over the length of a; b must be at least that
     * long or the loop throws.
     */
    static int differing(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            n += a[i] != b[i] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachOptionDialogShowsTheFlagItTogglesAndOnlyYesFlipsIt() throws Exception {
        // items and flags are parallel: items[i] is the Options row whose dialog toggles flags[i].
        int[] items = {3, 4, 5, 8, 9, 10, 11, 12, 13, 14};
        BooleanSupplier[] flags = {() -> PaintCanvas3.autoClear, () -> PaintCanvas3.showIndicators,
            () -> PaintCanvas3.menuOpen, () -> MainCanvas2.useCustomFont, () -> Painter.effectsOn,
            () -> PaintCanvas3.shapesEnabled, () -> PaintCanvas3.ellipseSmooth, () -> PaintCanvas3.autoSave,
            () -> PaintCanvas3.autoScale, () -> PaintCanvas3.gridVisible};
        for (int i = 0; i < items.length; i++) {
            boolean was = flags[i].getAsBoolean();
            // Two rounds per flag, first from its current value and then from the inverse, so two
            // yes presses leave every flag where it started.
            for (boolean now : new boolean[] {was, !was}) {
                menu(4, items[i]);
                assertTrue(PaintCanvas3.dialogOpen);
                // assertSame demands the very string object from Strings.get: entry 126 while the
                // flag is on, 127 while it is off.
                assertSame("item " + items[i], Strings.get(now ? 126 : 127), InfoCanvas.line2Text);
                Emu.key(Emu.RIGHT_SOFT);          // yes
                assertEquals("item " + items[i], !now, flags[i].getAsBoolean());
                // Only item 5 also sets coordOffset: 1 once the flag ends up on, 0 once it ends up
                // off; other items pass on the first operand.
                assertTrue(items[i] != 5 || PaintCanvas3.coordOffset == (now ? 0 : 1));
            }
        }
        // The final no press is checked against gridVisible being off, which assumes the grid
        // started this test off.
        menu(4, 14);
        Emu.key(Emu.LEFT_SOFT);                   // no: the grid stays off
        assertFalse(PaintCanvas3.dialogOpen);
        assertFalse(PaintCanvas3.gridVisible);
    }

    @Test
    public void gridAndBetterEllipsesChangeTheDrawing() throws Exception {
        // At zoom 4 the grid lines cover enough pixels to pass the threshold of 100.
        zoom('4');
        int[] plain = board();
        menu(4, 14);
        Emu.key(Emu.RIGHT_SOFT);
        assertTrue(PaintCanvas3.gridVisible);
        assertTrue(differing(plain, board()) > 100);
        menu(4, 14);
        Emu.key(Emu.RIGHT_SOFT);
        // Zero differing pixels proves turning the grid off redraws the board exactly as before.
        assertEquals(0, differing(plain, board()));

        Emu.key(Emu.RIGHT_SOFT);                  // Tools grid: Circle is row 1, column 1
        Emu.waitFor(PaintCanvas2.class, 2000);
        // The grid is five wide, so s / 5 is the row and s % 5 the column; row 0 presses 8, row 2
        // presses 2, and row 1 presses 6 at column 0 and 4 elsewhere, each choice heading for
        // index 6. Nine presses are the cap.
        for (int i = 0; i < 9 && PaintCanvas2.selected != 6; i++) {
            int s = PaintCanvas2.selected;
            Emu.key(s / 5 == 0 ? '8' : s / 5 == 2 ? '2' : s % 5 == 0 ? '6' : '4');
        }
        Emu.key('5');
        assertEquals(6, PaintCanvas3.toolMode);
        boolean[] arc = ellipse();
        menu(4, 11);
        Emu.key(Emu.RIGHT_SOFT);
        assertTrue(PaintCanvas3.ellipseSmooth);
        boolean[] smooth = ellipse();
        // Both circles start at the same cursor, so any differing cell comes from the smoothing
        // flag.
        assertFalse(java.util.Arrays.equals(arc, smooth));
        // Turns smoothing back off and returns to zoom 1 for the tests that follow.
        menu(4, 11);
        Emu.key(Emu.RIGHT_SOFT);
        zoom('1');
    }

    /** Commands list (right arrow), item 0: Zoom; a digit sets it, right soft applies. */
    static void zoom(char z) throws Exception {
        Emu.key(Emu.RIGHT);
        Emu.waitFor(MainCanvas.class, 2000);
        // Presses 2 until the highlighted row is 0, giving up after 30 presses.
        for (int i = 0; i < 30 && Painter.getTextListIndex(MainCanvas.cursor) != 0; i++) {
            Emu.key('2');
        }
        Emu.key('5');
        Emu.waitFor(EditorCanvas.class, 2000);
        Emu.keys(z, Emu.RIGHT_SOFT);
        // z - '0' turns the digit character into its number, so '4' must set zoom 4; only one
        // digit is typed.
        assertEquals(z - '0', PaintCanvas3.zoom);
    }

    /** Draws a circle 5 cells across from the cursor, returns its cells, undoes it, moves back. */
    static boolean[] ellipse() {
        // Picture coordinates: the cursor on screen plus the scroll offset.
        int x = PaintCanvas3.cursorX2 + PaintCanvas3.offsetX, y = PaintCanvas3.cursorY2 + PaintCanvas3.offsetY;
        // 5 starts the shape, five 6s and five 8s move the cursor, and 5 ends it, five cells right
        // and five down.
        Emu.keys('5', '6', '6', '6', '6', '6', '8', '8', '8', '8', '8', '5');
        // A 7 by 7 sample from the start cell reaches one cell past the far corner; index i is
        // column i % 7, row i / 7.
        boolean[] cells = new boolean[7 * 7];
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = PaintCanvas3.readCachedPixel(x + i % 7, y + i / 7) == PaintCanvas3.brushColor;
            count += cells[i] ? 1 : 0;
        }
        // More than 8 brush-coloured cells guards against comparing two empty samples.
        assertTrue(count > 8);
        Emu.key(Emu.UP);                          // undo
        // Walks the cursor five cells back each way so the next call samples from the same start,
        // which the cell-by-cell comparison needs.
        Emu.keys('4', '4', '4', '4', '4', '2', '2', '2', '2', '2');
        return cells;
    }

    @Test
    public void controlSetupSwapsDigitsWithArrowsAndLanguageToggles() throws Exception {
        menu(4, 6);
        Emu.waitFor(OptionsScreen.class, 2000);
        Emu.key('8');
        // Key 8 on this screen clears enabled, the mode where arrows and digits swap.
        assertFalse(OptionsScreen.enabled);
        Emu.key(Emu.RIGHT_SOFT);
        int x = PaintCanvas3.cursorX2;
        Emu.key(Emu.RIGHT);                       // now moves like 6
        assertEquals(x + 1, PaintCanvas3.cursorX2);
        Emu.key('6');                             // now opens the Commands list
        Emu.waitFor(MainCanvas.class, 2000);
        Emu.key(Emu.LEFT_SOFT);
        menu(4, 6);
        Emu.keys('2', Emu.RIGHT_SOFT);
        assertTrue(OptionsScreen.enabled);
        // With the swap undone, 4 moves left again and must land back on the starting column.
        Emu.key('4');
        assertEquals(x, PaintCanvas3.cursorX2);

        int lang = Strings.language;
        // Key 0 opens the Main menu so its text is on screen before and after the language flips.
        Emu.key('0');
        int[] before = Emu.paint();
        Emu.key(Emu.LEFT_SOFT);
        menu(4, 15);
        // language takes the values lang and 1 - lang, so a second toggle restores it.
        assertEquals(1 - lang, Strings.language);
        Emu.key('0');
        assertTrue(differing(before, Emu.paint()) > 50);
        Emu.key(Emu.LEFT_SOFT);
        menu(4, 15);
        assertEquals(lang, Strings.language);
    }

    @Test
    public void memoryCleanAndMemorySizeShowTheirFigures() throws Exception {
        menu(4, 2);
        assertSame(Strings.get(121), InfoCanvas.titleText);
        // Removing the unit string must leave a bare number, or parseLong throws and the test
        // fails.
        long before = Long.parseLong(InfoCanvas.line2Text.replace(Strings.get(123), ""));
        long after = Long.parseLong(InfoCanvas.line4Text.replace(Strings.get(123), ""));
        assertTrue(before > 0 && after > 0);
        Emu.key(Emu.RIGHT_SOFT);
        assertFalse(PaintCanvas3.dialogOpen);
        menu(5, 3);
        assertSame(Strings.get(637), InfoCanvas.titleText);
        long free = Long.parseLong(InfoCanvas.line2Text.replace(Strings.get(640), ""));
        long total = Long.parseLong(InfoCanvas.line4Text.replace(Strings.get(640), ""));
        // Free memory above total would fail here.
        assertTrue(free > 0 && total >= free);
        Emu.key(Emu.RIGHT_SOFT);
        assertFalse(PaintCanvas3.dialogOpen);
    }

    @Test
    public void helpIndexLastTopicAndKeyZeroHelpOpenAndReturn() throws Exception {
        menu(5, 0);                               // Help: Index
        Emu.waitFor(TipScreen.class, 2000);
        // topic -1 marks the index list, before any topic is opened.
        assertEquals(-1, TipScreen.topic);
        // Six 8s move to the seventh entry and 5 opens it as topic 6; 6 then turns to page 2.
        Emu.keys('8', '8', '8', '8', '8', '8', '5');
        assertEquals(6, TipScreen.topic);
        Emu.key('6');
        assertEquals(2, TipScreen.page);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        menu(5, 1);                               // Help: Last opens the same topic
        Emu.waitFor(TipScreen.class, 2000);
        assertEquals(6, TipScreen.topic);
        // Help: Last reopens topic 6 but from page 1, not the page it was left on.
        assertEquals(1, TipScreen.page);
        Emu.keys(Emu.LEFT_SOFT, Emu.LEFT_SOFT);   // to the index, then out
        Emu.waitFor(PaintCanvas3.class, 2000);

        Emu.key('0');                             // key 0 in the main menu: help on the item
        Emu.waitFor(MainCanvas.class, 2000);
        Emu.key('0');
        Emu.waitFor(TipScreen.class, 2000);
        // mode 2 for help from the Main menu, mode 3 below for help from the tools grid.
        assertEquals(2, TipScreen.mode);
        Emu.key(Emu.FIRE);
        Emu.waitFor(MainCanvas.class, 2000);
        Emu.key(Emu.LEFT_SOFT);
        Emu.key(Emu.RIGHT_SOFT);                  // and in the tools grid
        Emu.waitFor(PaintCanvas2.class, 2000);
        Emu.key('0');
        assertEquals(3, TipScreen.mode);
        Emu.key(Emu.FIRE);
        Emu.waitFor(PaintCanvas2.class, 2000);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    @Test
    public void updateCheckShowsTheServedVersionAndErrorStatuses() throws Exception {
        // One-element arrays let the handler, on the server's thread, report the request and let
        // later requests get a different status.
        String[] asked = new String[1];
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        server.createContext("/", ex -> {
            asked[0] = ex.getRequestURI().toString();
            try {
                // Holds the reply for up to 5 seconds until the latch opens, so the waiting screen
                // can be checked before data arrives.
                answer.await(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] body = "2.7\nsupport@example\n".getBytes("ISO-8859-1");
            ex.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Proxy properties route the plain-http fetch to the local server, whose request URI
            // then carries the full address checked below.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            // while the server is silent, the screen is drawn and shows the waiting text (yellow)
            menu(5, 2);
            UpdateCanvas u = Emu.waitFor(UpdateCanvas.class, 2000);
            assertFalse(u.dataReady);
            SaveTest.until("waiting text", () -> java.util.stream.IntStream.of(Emu.paint()).anyMatch(p -> (p & 0xffffff) == 0xffff00));
            answer.countDown();
            SaveTest.until("fetched", () -> u.dataReady);
            assertEquals("http://updates.example/paintupd.ini", asked[0]);
            // done stays false after a successful fetch.
            assertFalse(UpdateCanvas.updateInfo.done);
            assertEquals("2.7", u.latestVersionText);
            assertEquals("support@example", u.contactText);
            Emu.key(Emu.RIGHT_SOFT);
            Emu.waitFor(PaintCanvas3.class, 2000);

            status[0] = 404;
            update();
            // On an error status the url field holds the message text instead.
            assertEquals("Ошибка HTTP: 404", UpdateCanvas.updateInfo.url);
            Emu.key(Emu.RIGHT_SOFT);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
        int closed;
        // Binding port 0 yields a free port; closing the socket releases it, so the next fetch
        // goes to a port just freed.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        update();
        assertTrue(UpdateCanvas.updateInfo.done);
        assertEquals("Нет ответа", UpdateCanvas.updateInfo.url);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
    }

    static UpdateCanvas update() throws Exception {
        menu(5, 2);
        UpdateCanvas u = Emu.waitFor(UpdateCanvas.class, 2000);
        // Polls up to 100 times at 50 ms, about five seconds, painting the screen each round.
        for (int i = 0; i < 100 && !u.dataReady; i++) {
            Thread.sleep(50);
            Emu.paint();
        }
        assertTrue(u.dataReady);
        return u;
    }

    @Test
    public void supportGalleryAndNativeMenuReturnToTheWorkScreen() throws Exception {
        menu(5, 4);
        Emu.waitFor(AboutCanvas.class, 2000);
        int[] first = Emu.paint();
        Emu.key(Emu.RIGHT_SOFT);                  // Support's second page
        assertTrue(Emu.current() instanceof AboutCanvas);
        assertEquals(1, AboutCanvas.pageIndex);
        // The second page must draw differently from the first.
        assertFalse(java.util.Arrays.equals(first, Emu.paint()));
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        menu(5, 4);
        Emu.waitFor(AboutCanvas.class, 2000);
        // Reopening Support shows the first page again, pixel for pixel.
        assertArrayEquals(first, Emu.paint());
        Emu.keys(Emu.RIGHT_SOFT, Emu.RIGHT_SOFT);
        Emu.waitFor(PaintCanvas3.class, 2000);
        menu(5, 5);
        Emu.waitFor(MenuCanvas2.class, 2000);
        // Each right soft key turns one page; after the third the work screen returns.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, MenuCanvas2.pageIndex);
            Emu.key(Emu.RIGHT_SOFT);
        }
        Emu.waitFor(PaintCanvas3.class, 2000);

        Emu.key(Emu.RIGHT);                       // Commands list, item 18: Native-menu
        Emu.waitFor(MainCanvas.class, 2000);
        for (int i = 0; i < 30 && Painter.getTextListIndex(MainCanvas.cursor) != 18; i++) {
            // Presses 8 while the highlight is above row 18 and 2 once past it, capped at 30
            // presses.
            Emu.key(Painter.getTextListIndex(MainCanvas.cursor) < 18 ? '8' : '2');
        }
        Emu.key('5');
        Emu.waitFor(PaintCanvas3.class, 2000);
        assertSame("", PaintCanvas3.pendingCommand);
    }
}
