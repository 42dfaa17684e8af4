/*
 * Shows one full-screen page of numbered text: one of the ten start-up tips, a single help text
 * for a list item or a grid message, or the help with its section index and paged sections. The
 * static fields set by the opener (startTips, mode, reopen, active, topic) decide both what paint
 * draws and where close returns to, so they must be set before a new TipScreen is shown. The
 * static block reads every section heading and text from Strings once, at class load. keyPressed
 * changes only this page state and then repaints at once, and pointerPressed turns taps into the
 * same keyPressed calls.
 */
package tallavex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One full-screen canvas for the tip of the day at start (startTips), the help on key 0 in a list
 * (mode 2: text number index) or in the tool grid (mode 3: the string message), and the help
 * (mode 1): the index of the sections (topic -1) and the pages of one section. Every text comes
 * from the numbered table; this class holds only numbers and arrays.
 *
 * The tips, the section headings and the section texts are one block of the table from FIRST_TEXT
 * on, so the table must hold TEXT_END entries. Section k has sectionSizes[k] texts, numbered from
 * offsets[k].
 */
public class TipScreen extends Canvas implements CommandListener {
	/**
	 * Drawn left of the text; loaded by MainCanvas2 and doubled there on wide screens.
	 */
	static Image tipImage;

	/**
	 * Set with tipPage = 0 by the start-up task; leaving opens BitDepthCanvas.
	 */
	static boolean startTips;
	/**
	 * The tip shown, kept in 0..TIP_COUNT-1 by wrapping in keyPressed; paint numbers it tipPage+1
	 * of 10.
	 */
	static int tipPage;

	/**
	 * 1 help, 2 the text number index, 3 the string message. Leaving sets it back to 1, because
	 * the help commands set only page, topic and needsInit.
	 */
	static int mode = 1;
	/**
	 * In mode 2, the table id of the text shown; sectionOf turns it into the heading used as the
	 * title.
	 */
	static int index;
	/**
	 * In mode 3, the text drawn as it stands, under the help title.
	 */
	static String message = "";
	/**
	 * Opened from a MainCanvas list: leaving opens a new MainCanvas, which restores its position.
	 */
	static boolean reopen;
	/**
	 * Opened from the tool grid: leaving returns to the grid.
	 */
	static boolean active;

	/**
	 * Help: page within the topic, from 1; topic -1 is the index, and "Last" keeps the topic;
	 * needsInit rebuilds the index list on the next paint.
	 */
	static int page = 1;
	static int topic = -1;
	static boolean needsInit = true;

	/**
	 * The help block in the table: 685 is the help title, 686..695 the tips, 696..707 the twelve
	 * headings and 708..812 the section texts, so TEXT_END is 813.
	 */
	static final int FIRST_TEXT = 685;
	static final int HELP_TITLE = FIRST_TEXT;
	static final int TIP_COUNT = 10;
	static final int FIRST_TIP = FIRST_TEXT + 1;
	static final int SECTION_COUNT = 12;
	static final int FIRST_HEADER = FIRST_TIP + TIP_COUNT;
	static final int FIRST_SECTION_TEXT = FIRST_HEADER + SECTION_COUNT;
	/**
	 * Section 6 holds the six menu tabs (4+9+5+5+16+6 items), 7 the commands (22) and the tool
	 * tab (15), 8 the effects tab (15), 10 the effects list (13) and the selection tab (15).
	 */
	static final int[] sectionSizes = { 1, 1, 1, 1, 1, 1, 45, 22, 15, 1, 15, 1 };
	/**
	 * Sum of sectionSizes.
	 */
	static final int SECTION_TEXTS = 105;
	static final int TEXT_END = FIRST_SECTION_TEXT + SECTION_TEXTS;

	/**
	 * Position in a section by list row and item: rows 0-5 are the MainCanvas menu tabs, numbered
	 * across the tabs of section 6; row 6 is the command list (section 7); row 9 the effects list
	 * (section 10). Rows 7 and 8 are not used.
	 */
	static final int[][] grid = {
		{ 0, 1, 2, 3 },
		{ 4, 5, 6, 7, 8, 9, 10, 11, 12 },
		{ 13, 14, 15, 16, 17 },
		{ 18, 19, 20, 21, 22 },
		{ 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 },
		{ 39, 40, 41, 42, 43, 44 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 },
		{},
		{},
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 } };
	/**
	 * offsets[k] is the id of the first text of section k: 708 for section 0, 714 for section 6,
	 * 759 for 7, 781 for 8 and 797 for 10.
	 */
	static int[] offsets = new int[SECTION_COUNT];
	static String[] headers = new String[SECTION_COUNT];
	static String[][] helpTexts = new String[SECTION_COUNT][];

	static {
		// The sections are walked in order, so each offset is the previous offset plus that
		// section's size; a changed sectionSizes entry moves every later section and must be
		// matched in SECTION_TEXTS, or the reads run past the table.
		int id = FIRST_SECTION_TEXT;
		for (int k = 0; k < SECTION_COUNT; k++) {
			offsets[k] = id;
			headers[k] = Strings.get(FIRST_HEADER + k);
			helpTexts[k] = new String[sectionSizes[k]];
			for (int j = 0; j < sectionSizes[k]; j++) {
				helpTexts[k][j] = Strings.get(id + j);
			}
			id += sectionSizes[k];
		}
	}

	/**
	 * The help index; static, so it survives a new TipScreen.
	 */
	static FileEntries topics = new FileEntries();

	/**
	 * Set once this screen has been left, so a second key from the same tap does nothing.
	 */
	boolean closed;

	public TipScreen() {
		// An exception from full-screen mode is ignored, so construction goes on regardless.
		try {
			super.setFullScreenMode(true);
		} catch (Exception e) {
		}
		try {
			initListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListener() throws Exception {
		setCommandListener(this);
	}

	@Override
	public void commandAction(Command c, Displayable d) {
	}

	/**
	 * The section whose texts hold the number i; 0 when none does.
	 */
	static int sectionOf(int i) {
		// The sections are tried in order; for example 759 falls in section 7 (759..780). Ids
		// outside 708..812, such as a tip, fall through to section 0, whose heading then becomes
		// the title.
		for (int k = 0; k < SECTION_COUNT; k++) {
			if ((i >= offsets[k]) & (i < offsets[k] + sectionSizes[k])) {
				return k;
			}
		}
		return 0;
	}

	/**
	 * Leaves to the screen the caller came from: BitDepthCanvas after the start-up tips, the list
	 * or the grid for key-0 help, otherwise the work screen.
	 */
	void close() {
		// Set before the switch, so later keys from the same tap are dropped even though this
		// object is no longer shown.
		closed = true;
		// The start-up tips leave mode as it is; every other exit resets it to 1, so the next
		// opening through the help commands gets the section help.
		if (startTips) {
			startTips = false;
			PaintCanvas3.setScreen(new BitDepthCanvas());
			return;
		}
		mode = 1;
		// reopen is tested before active, so when both are set only the list comes back and active
		// stays set.
		if (reopen) {
			reopen = false;
			PaintCanvas3.setScreen(new MainCanvas());
			return;
		}
		if (active) {
			active = false;
			PaintCanvas3.setScreen(new PaintCanvas2());
			return;
		}
		// The work screen is marked with needsRedraw before it is shown again.
		PaintCanvas3.needsRedraw = true;
		PaintCanvas3.setScreen(TallaVex.workScreen);
	}

	/**
	 * Back or 5 confirms (leaves, or opens the chosen topic in the index); left soft leaves, or in
	 * a topic returns to the index. 4 and 6 turn the tips and the topic pages; 2 and 8 move in the
	 * index.
	 */
	@Override
	protected void keyPressed(int keyCode) {
		if (closed) {
			return;
		}
		// In this method action 2 goes back a page, 5 goes forward and 8 counts as ok; ok also
		// takes the Back key, and cancel takes the left soft key and fire.
		int action = MainCanvas2.keyToAction(keyCode);
		boolean ok = (keyCode == PaintCanvas3.keyBack) | (action == 8);
		boolean cancel = (keyCode == PaintCanvas3.keyLeftSoft) | (keyCode == PaintCanvas3.keyFire);
		if (startTips) {
			if (action == 2) {
				// Adding TIP_COUNT keeps the sum non-negative: from tip 0 it gives (0+10-1)%10 =
				// 9, the last tip.
				tipPage = (tipPage + TIP_COUNT - 1) % TIP_COUNT;
			}
			if (action == 5) {
				tipPage = (tipPage + 1) % TIP_COUNT;
			}
			if (ok | cancel) {
				close();
				return;
			}
		} else if ((mode == 2) | (mode == 3)) {
			// Key code 48 is the '0' key, which also leaves.
			if (ok | cancel | (keyCode == 48)) {
				close();
				return;
			}
		} else if (topic < 0) {
			// The key always reaches the list first; ok then opens the row that getTextListIndex
			// reports, and only when the list has rows.
			Painter.handleTextListKey(topics, action);
			if (ok & (topics.count > 0)) {
				topic = Painter.getTextListIndex(topics);
				page = 1;
			} else if (cancel) {
				close();
				return;
			}
		} else {
			// Paging stops at both ends instead of wrapping, keeping page in
			// 1..sectionSizes[topic], so a section with one text never changes page.
			if ((action == 2) & (page > 1)) {
				page--;
			}
			if ((action == 5) & (page < sectionSizes[topic])) {
				page++;
			}
			// This returns to the index, and needsInit makes the next paint rebuild the list from
			// headers.
			if (cancel | (keyCode == 48)) {
				topic = -1;
				needsInit = true;
			} else if (ok) {
				close();
				return;
			}
		}
		// The paint is done before this method returns, because serviceRepaints waits for it.
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws tipImage at the top left and the text word-wrapped to its right, down to the soft-key
	 * bar. A '\n' starts a new line.
	 */
	static void drawText(Graphics g, String text) {
		int h = Painter.getSmallFontHeight();
		int left = 4;
		if (tipImage != null) {
			g.drawImage(tipImage, 4, h + 6, Graphics.TOP | Graphics.LEFT);
			left = tipImage.getWidth() + 8;
		}
		int width = PaintCanvas3.canvasWidth - left - 4;
		int y = h + 6;
		// Lines stop two font heights above the bottom; a line is drawn only if it ends by then,
		// but y still advances, so text past the bottom is dropped.
		int bottom = PaintCanvas3.canvasHeight - h * 2;
		// A word wider than the column is cut at its edge.
		g.clipRect(left, 0, width, PaintCanvas3.canvasHeight);
		String line = "";
		int start = 0;
		// The loop runs one step past the end and treats that step as '\n', so the last word and
		// line are always flushed.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if ((c != ' ') & (c != '\n')) {
				continue;
			}
			String word = text.substring(start, i);
			start = i + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word joins the line while the line still fits; otherwise the line is drawn and the
			// word starts the next one. For example, with width 100, if "ab cd" measures 90 and
			// "ab cd efg" measures 120, "ab cd" is drawn and the line becomes "efg". The first
			// word of a line is never moved on, so an overlong word gets a line of its own.
			if ((line.length() > 0) & (Painter.getStringWidth(joined) > width)) {
				if (y + h <= bottom) {
					Painter.drawPlainShadowText(g, line, left, y, Graphics.TOP | Graphics.LEFT, 0, 0, 0, true);
				}
				y += h;
				joined = word;
			}
			line = joined;
			// A newline draws the current line however short it is; two newlines in a row leave a
			// blank line.
			if (c == '\n') {
				if (y + h <= bottom) {
					Painter.drawPlainShadowText(g, line, left, y, Graphics.TOP | Graphics.LEFT, 0, 0, 0, true);
				}
				y += h;
				line = "";
			}
		}
		g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
	}

	/**
	 * "n/count" centred on the soft-key bar, as the grid draws its "0-?" hint.
	 */
	static void drawPageNumber(Graphics g, int n, int count) {
		Painter.drawPlainOutlinedText(g, Integer.toString(n) + "/" + Integer.toString(count),
				PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, Graphics.BOTTOM | Graphics.HCENTER,
				255, 0, 0, 255, 255, 255);
	}

	@Override
	protected void paint(Graphics g) {
		// One-shot flag set by pointerReleased: this paint draws only the keypad and clears it.
		if (MainCanvas2.pendingRelease) {
			MainCanvas2.pendingRelease = false;
			Painter.drawKeypad(g);
			return;
		}
		// After a size change the view size is recomputed and the index list is rebuilt with the
		// new row count.
		if ((PaintCanvas3.lastWidth != getWidth()) | (PaintCanvas3.lastHeight != getHeight())) {
			PaintUtils.setViewSize(getWidth(), getHeight());
			needsInit = true;
		}
		Painter.drawKeypad(g);
		if (startTips) {
			Painter.drawTitleWithIcon(g, Strings.get(622), PaintCanvas3.dialogIcon);
			drawText(g, Strings.get(FIRST_TIP + tipPage));
			Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
			drawPageNumber(g, tipPage + 1, TIP_COUNT);
		} else if (mode == 2) {
			Painter.drawTitleWithIcon(g, headers[sectionOf(index)], PaintCanvas3.dialogIcon);
			drawText(g, Strings.get(index));
			Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
		} else if (mode == 3) {
			Painter.drawTitleWithIcon(g, Strings.get(HELP_TITLE), PaintCanvas3.dialogIcon);
			drawText(g, message);
			Painter.drawSoftKeys(g, "", false, Strings.get(15), true);
		} else if (topic < 0) {
			int h = Painter.getSmallFontHeight();
			// For example, canvasHeight 320 and font height 16 give (320-32-6)/16 = 17 visible
			// rows.
			if (needsInit) {
				needsInit = false;
				// The rows between the title and the soft-key bar, as MainCanvas counts them.
				Painter.initTextList(topics, headers, (PaintCanvas3.canvasHeight - h * 2 - 6) / h);
			}
			Painter.drawTitleWithIcon(g, Strings.get(HELP_TITLE), PaintCanvas3.dialogIcon);
			Painter.drawTextList(g, topics);
			Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
		} else {
			// Cleared here as well, so a size change while a topic is open does not rebuild the
			// index; leaving the topic sets it again.
			needsInit = false;
			Painter.drawTitleWithIcon(g, headers[topic], PaintCanvas3.dialogIcon);
			// page counts from 1, so the text array is read at page-1.
			drawText(g, helpTexts[topic][page - 1]);
			Painter.drawSoftKeys(g, Strings.get(14), true, Strings.get(15), true);
			drawPageNumber(g, page, sectionSizes[topic]);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		// The tapped key is sent first. A tap in the bottom strip, one small-font line high, then
		// also acts as a soft key: left two fifths left soft, up to four fifths Cancel, the rest
		// Back.
		keyPressed(Painter.getKeyFromPoint(x, y));
		if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
			// For example, with width 240, x below 96 is the left soft key, 96..192 is Cancel and
			// above 192 is Back.
			int r = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
			if ((y >= r) & (x < PaintCanvas3.canvasWidth * 2 / 5)) {
				keyPressed(PaintCanvas3.keyLeftSoft);
				keyReleased(PaintCanvas3.keyLeftSoft);
			} else if ((y >= r) & (x <= PaintCanvas3.canvasWidth * 4 / 5)) {
				keyPressed(PaintCanvas3.keyCancel);
				keyReleased(PaintCanvas3.keyCancel);
			} else if (y >= r) {
				keyPressed(PaintCanvas3.keyBack);
				keyReleased(PaintCanvas3.keyBack);
			}
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		keyReleased(Painter.getKeyFromPoint(x, y));
		// A release on key code 2000000 forces a repaint that draws only the keypad.
		if (Painter.getKeyFromPoint(x, y) == 2000000) {
			MainCanvas2.pendingRelease = true;
			repaint();
			serviceRepaints();
		}
	}
}
