/*
 * Draws a software user interface on MIDP Graphics: bevelled and gradient boxes, title strips,
 * soft-key bars, sliders, progress bars, check and radio items, scrolling image and text lists,
 * and an on-screen keypad. It also maps a touch point back to a key code and reads text lines over
 * HTTP. All state is static. screenWidth and screenHeight bound the work area and every clip
 * reset. keypadVisible and secondPage are read by both drawKeypad and getKeyFromPoint, so the
 * drawn page and the hit test agree, while scratch fields such as barWidth, buttonX and lineName
 * are overwritten on each call. A download runs openConnection, fetchResponse, then readLine or
 * readFirstChar, then closeConnection; the middle steps skip their work once the request's done
 * flag is set and leave status text in its url field.
 */
package tallavex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
	/**
	 * Also the size that title and list methods restore with setClip when they finish, and the
	 * edge past which drawKeypad places the keypad and getKeyFromPoint starts hit-testing it.
	 */
	static int screenWidth = 0; // Размеры рабочей области экрана
	static int screenHeight = 0;
	/**
	 * Recomputed from baseWidth and baseHeight on every drawKeypad call. getKeyFromPoint divides
	 * by baseWidth and baseHeight directly, so drawn cells and hit cells line up because both
	 * branches of drawKeypad copy the base sizes unchanged.
	 */
	static int cellWidth; // Размеры ячеек экранной клавиатуры
	static int cellHeight;
	static int halfCellWidth;
	static int halfCellHeight;
	/**
	 * Divisors for both layout and hit-testing: with 10 by 10, a tap 37 pixels into the keypad
	 * falls in cell 3.
	 */
	static int baseWidth = 10; // Исходные размеры ячеек клавиатуры
	static int baseHeight = 10;
	/**
	 * Set by drawKeypad: in portrait the keypad starts one pixel below the work area (y =
	 * screenHeight + 1, x = 0), in landscape one pixel right of it.
	 */
	static int originX; // Точка начала отрисовки
	static int originY; // клавиатуры
	/**
	 * Inset in pixels for the inner layers of each keypad disc and the offset of the arrow
	 * shadows; drawKeypad resets it to 2 on every call.
	 */
	static int shadowInset;
	static int margin = 10;
	static int displayIndex = 0;
	static int insetX = 2;
	static int insetY = 2;

	static int gridCol; // Ячейка клавиатуры под точкой нажатия
	/**
	 * Computed by integer division, which rounds toward zero, so a point less than one cell above
	 * or left of the keypad edge also yields 0; inKeypad is what rejects such points.
	 */
	static int gridRow;
	/**
	 * Arrow glyph size: two fifths of the smaller cell side, so a 10 by 10 cell gives 10 * 2 / 5 =
	 * 4.
	 */
	static int iconSize;
	/**
	 * Half-width of the straight arrows and the page-switch triangles' spread, 87 percent of
	 * iconSize; with iconSize 4 this is 4 * 87 / 100 = 3.
	 */
	static int arrowOffset;
	/**
	 * Top-left corner of the key currently being drawn; reused for every key in turn, so its value
	 * after drawKeypad is the last key drawn.
	 */
	static int buttonX;
	static int buttonY;
	/**
	 * Loop counters of the digit grid, kept static like the other drawKeypad scratch values.
	 */
	static int col;
	static int row;
	/**
	 * Digit shown on a key: col + row * 3 + 1, so col 2, row 1 gives 6.
	 */
	static int keyNumber;
	/**
	 * Last result of getKeyFromPoint: 1000000 when the point hits no key, 2000000 after a page
	 * toggle, otherwise a character or key constant.
	 */
	static int keyCode;
	/**
	 * True when the point lies on the keypad side of the work-area edge for the current
	 * orientation.
	 */
	static boolean inKeypad;
	/**
	 * Thumb length set by the slider methods; drawDecimalPercentProgress reuses it for the
	 * whole-number part of its percent.
	 */
	static int barWidth;
	/**
	 * Tenths digit of the percent text built by drawDecimalPercentProgress.
	 */
	static int percentTenths;

	/**
	 * When false, drawKeypad returns at once and getKeyFromPoint finds no key, returning 1000000.
	 */
	static boolean keypadVisible = false;

	/**
	 * Chooses the key set for both drawing and hit-testing: true shows the navigation pad, false
	 * the digits 1 to 9; a tap on the page switch flips it.
	 */
	static boolean secondPage = true;

	/**
	 * Enables an extra "..." cell at column 0, row 1 on the navigation page; it is drawn only when
	 * platformRequest("needmenu") returns true, and a tap on that cell issues
	 * platformRequest("showmenu").
	 */
	static boolean menuKeyToolButton = false;

	/**
	 * With true, drawGradientBox paints 40 bands where smoothing is requested and drawOrb paints
	 * shaded rings; with false, 4 bands and a flat disc.
	 */
	static boolean effectsOn = true;

	/**
	 * System bold large font height plus 2 pixels of spacing; with the custom font, BitmapFont2's
	 * line height as it is.
	 */
	static int getBigFontHeight() {
		return !MainCanvas2.useCustomFont ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE).getHeight() + 2 : BitmapFont2.getLineHeight();
	}

	/**
	 * Paints the keypad into the area beside the work area, using the current page, and leaves
	 * originX, originY, the cell sizes and icon sizes set for later use. Cells are addressed by
	 * column 0 to 3 and row 0 to 3; the layout matches the cases tested in getKeyFromPoint.
	 */
	static void drawKeypad(Graphics g) {
		if (!keypadVisible) {
			return;
		}
		// The clip is widened to the whole raw canvas because the keypad lies outside the
		// screenWidth by screenHeight area that the other methods clip to.
		g.setClip(0, 0, MainCanvas2.rawWidth, MainCanvas2.rawHeight);

		// A square canvas counts as portrait and gets the keypad below the work area; the +1 on
		// the origin leaves a one-pixel gap.
		if (MainCanvas2.rawHeight >= MainCanvas2.rawWidth) {
			// Клавиатура под рабочей областью
			originX = 0;
			originY = screenHeight + 1;

			cellWidth = baseWidth;
			halfCellWidth = baseWidth / 2;

			cellHeight = baseHeight;
			halfCellHeight = baseHeight / 2;
		} else {
			// Клавиатура справа от рабочей области
			originX = screenWidth + 1;
			originY = 0;

			cellWidth = baseWidth;
			halfCellWidth = baseWidth / 2;

			cellHeight = baseHeight;
			halfCellHeight = baseHeight / 2;
		}

		shadowInset = 2;

		// The smaller side is used so arrows fit in non-square cells: a 10 by 20 cell still gives
		// 10 * 2 / 5 = 4.
		iconSize = (cellWidth > cellHeight ? cellHeight : cellWidth) * 2 / 5;

		int percent = 87;
		arrowOffset = (iconSize) * percent / 100;

		g.setColor(0, 0, 0);

		// Black backing over 5 by 5 cells, so gaps between keys and unused cells show black.
		g.fillRect(originX, originY, cellWidth * 5, cellHeight * 5);
		// The navigation page draws coloured discs, a cross-shaped pad and the *, #, 0 and
		// page-switch keys; the other page draws the same fixed keys plus digits 1 to 9 with
		// direction arrows.
		if (secondPage) {
			if (menuKeyToolButton) {
				// Кнопка вызова меню платформы
				boolean isMenuPressed = false;
				// The platformRequest result decides whether the menu cell is drawn; a
				// ConnectionNotFoundException leaves it false, so the cell is omitted.
				try {
					isMenuPressed = TallaVex.instance
							.platformRequest("needmenu");
				} catch (ConnectionNotFoundException e) {
				}

				if (isMenuPressed) {
					// Key face pattern used for every square key: a white frame cellWidth - 3
					// wide, a grey body inset by 2, and a darker lower half.
					buttonX = originX + cellWidth * 0;
					buttonY = originY + cellHeight * 1;

					g.setColor(255, 255, 255);
					g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
					g.setColor(127, 127, 127);
					g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4,
							cellHeight - 4);
					g.setColor(80, 80, 80);
					g.fillRect(buttonX + 2, buttonY + cellHeight / 2,
							cellWidth - 4, cellHeight - 2 - cellHeight / 2);

					// Символ клавиши
					drawPlainShadowText(g, "...", buttonX + cellWidth / 2,
							buttonY + cellHeight / 2 - getSmallFontHeight()
									/ 2, Graphics.TOP | Graphics.HCENTER,
							255, 255, 255, false);
				}
			}

			// Each disc has three layers: a dark ring at full cell size, a mid tone inset by
			// shadowInset, and a light cap five sixths as tall, so the top looks lit. This one
			// sits at column 0, row 0, which getKeyFromPoint maps to keyLeftSoft.
			g.setColor(64, 64, 12);
			g.fillArc(originX, originY, cellWidth, cellHeight, 0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + shadowInset, originY + shadowInset, cellWidth
					- shadowInset * 2, cellHeight - shadowInset * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + shadowInset, originY + shadowInset, cellWidth
					- shadowInset * 2, cellHeight * 5 / 6 - shadowInset * 2, 0,
					360);

			// Disc at column 3, row 0, mapped to keyBack.
			g.setColor(64, 64, 12);
			g.fillArc(originX + cellWidth * 3, originY, cellWidth, cellHeight,
					0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + cellWidth * 3 + shadowInset, originY
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight
					- shadowInset * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + cellWidth * 3 + shadowInset, originY
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight * 5
					/ 6 - shadowInset * 2, 0, 360);

			// Green disc at column 0, row 3, mapped to keySoftRight on this page.
			g.setColor(26, 45, 8);
			g.fillArc(originX, originY + cellHeight * 3, cellWidth, cellHeight,
					0, 360);
			g.setColor(53, 90, 16);
			g.fillArc(originX + shadowInset, originY + cellHeight * 3
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight
					- shadowInset * 2, 0, 360);
			g.setColor(107, 180, 35);
			g.fillArc(originX + shadowInset, originY + cellHeight * 3
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight * 5
					/ 6 - shadowInset * 2, 0, 360);

			// Orange disc at column 2, row 3, mapped to keyFire on this page.
			g.setColor(45, 26, 8);
			g.fillArc(originX + cellWidth * 2, originY + cellHeight * 3,
					cellWidth, cellHeight, 0, 360);
			g.setColor(90, 53, 16);
			g.fillArc(originX + cellWidth * 2 + shadowInset, originY
					+ cellHeight * 3 + shadowInset, cellWidth - shadowInset * 2,
					cellHeight - shadowInset * 2, 0, 360);
			g.setColor(180, 107, 35);
			g.fillArc(originX + cellWidth * 2 + shadowInset, originY
					+ cellHeight * 3 + shadowInset, cellWidth - shadowInset * 2,
					cellHeight * 5 / 6 - shadowInset * 2, 0, 360);

			// Two tall ovals (column 1, rows 1 to 2 and rows 2 to 3) and two wide ovals (row 2,
			// columns 0 to 1 and 1 to 2) form a cross. Its arms cover the cells mapped to keyUp,
			// keyDown, keyLeft and keyRight.
			g.setColor(64, 64, 12);
			g.fillArc(originX + cellWidth, originY + cellHeight, cellWidth,
					cellHeight * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + cellWidth + shadowInset, originY + cellHeight
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight * 2
					- shadowInset * 2, 0, 360);

			g.setColor(64, 64, 12);
			g.fillArc(originX + cellWidth, originY + cellHeight * 2, cellWidth,
					cellHeight * 2, 0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + cellWidth + shadowInset, originY + cellHeight
					* 2 + shadowInset, cellWidth - shadowInset * 2, cellHeight
					* 2 - shadowInset * 2, 0, 360);

			g.setColor(64, 64, 12);
			g.fillArc(originX + 1, originY + cellHeight * 2, cellWidth * 2,
					cellHeight, 0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + 1 + shadowInset, originY + cellHeight * 2
					+ shadowInset, cellWidth * 2 - shadowInset * 2, cellHeight
					- shadowInset * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + 1 + shadowInset, originY + cellHeight * 2
					+ shadowInset, cellWidth * 2 - shadowInset * 2, cellHeight
					* 5 / 6 - shadowInset * 2, 0, 360);

			g.setColor(64, 64, 12);
			g.fillArc(originX + cellWidth, originY + cellHeight * 2, cellWidth
					* 2, cellHeight, 0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + cellWidth + shadowInset, originY + cellHeight
					* 2 + shadowInset, cellWidth * 2 - shadowInset * 2,
					cellHeight - shadowInset * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + cellWidth + shadowInset, originY + cellHeight
					* 2 + shadowInset, cellWidth * 2 - shadowInset * 2,
					cellHeight * 5 / 6 - shadowInset * 2, 0, 360);

			// The centre square is drawn last so it covers the overlapping oval ends at column 1,
			// row 2, the cell mapped to keyCancel.
			g.setColor(64, 64, 12);
			g.fillRect(originX + cellWidth, originY + cellHeight * 2, cellWidth,
					cellHeight);
			g.setColor(127, 127, 25);
			g.fillRect(originX + cellWidth + shadowInset, originY
					+ cellHeight * 2 + shadowInset, cellWidth - shadowInset * 2,
					cellHeight - shadowInset * 2);
			g.setColor(180, 180, 35);
			g.fillRect(originX + cellWidth + shadowInset, originY
					+ cellHeight * 2 + shadowInset, cellWidth - shadowInset * 2,
					cellHeight * 5 / 6 - shadowInset * 2);

			// Клавиша *
			buttonX = originX + cellWidth * 1;
			buttonY = originY + cellHeight * 0;

			g.setColor(255, 255, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
			g.setColor(127, 127, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, cellHeight - 4);
			g.setColor(80, 80, 80);
			g.fillRect(buttonX + 2, buttonY + 2 + cellHeight / 2, cellWidth - 4,
					cellHeight - 4 - cellHeight / 2);

			// Label is centred: y is the cell middle minus half the small font height, with a TOP
			// | HCENTER anchor.
			drawPlainShadowText(g, "*", buttonX + cellWidth / 2, buttonY
					+ cellHeight / 2 - getSmallFontHeight() / 2,
					Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);

			// Клавиша #
			buttonX = originX + cellWidth * 2;
			buttonY = originY + cellHeight * 0;

			g.setColor(255, 255, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
			g.setColor(127, 127, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, cellHeight - 4);
			g.setColor(80, 80, 80);
			g.fillRect(buttonX + 2, buttonY + 2 + cellHeight / 2, cellWidth - 4,
					cellHeight - 4 - cellHeight / 2);

			drawPlainShadowText(g, "#", buttonX + cellWidth / 2, buttonY
					+ cellHeight / 2 - getSmallFontHeight() / 2,
					Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);

			// Клавиша 0
			buttonX = originX + cellWidth * 3;
			buttonY = originY + cellHeight * 1;

			g.setColor(255, 255, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
			g.setColor(127, 127, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, cellHeight - 4);
			g.setColor(80, 80, 80);
			g.fillRect(buttonX + 2, buttonY + cellHeight / 2, cellWidth - 4,
					cellHeight - 2 - cellHeight / 2);

			drawPlainShadowText(g, "0", buttonX + cellWidth / 2, buttonY
					+ cellHeight / 2 - getSmallFontHeight() / 2,
					Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);

			// Переключатель страниц клавиатуры
			buttonX = originX + cellWidth * 3;
			buttonY = originY + cellHeight * 2;

			// The page switch spans rows 2 and 3 of column 3; lineDy marks the boundary between
			// them, with one triangle pointing up above it and one pointing down below it, each
			// kept iconSize / 5 from the line.
			int lineDy = cellHeight;
			int boxHeight = lineDy * 2;

			g.setColor(100, 100, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, boxHeight - 3);

			g.setColor(50, 50, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, boxHeight - 4);

			g.setColor(25, 25, 63);
			// Shadow triangles are drawn first, shifted up and left by shadowInset. With cellWidth
			// 10 and iconSize 4, iconSize / 5 is 0, so the lower triangle's base spans buttonX + 3
			// to buttonX + 7 at buttonY + 10 and its tip is at buttonY + 12, all minus the inset.
			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2 - shadowInset,
					buttonY + lineDy + iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 + iconSize / 2 - shadowInset,
					buttonY + lineDy + iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 - shadowInset, buttonY + lineDy
							+ iconSize / 2 + iconSize / 5 - shadowInset);
			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2 - shadowInset,
					buttonY + lineDy - iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 + iconSize / 2 - shadowInset,
					buttonY + lineDy - iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 - shadowInset, buttonY + lineDy
							- iconSize / 2 - iconSize / 5 - shadowInset);

			// The white triangles go on top at the unshifted positions, so the darker copy shows
			// as a shadow.
			g.setColor(255, 255, 255);

			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2, buttonY
					+ lineDy + iconSize / 5, buttonX + cellWidth / 2
					+ iconSize / 2, buttonY + lineDy + iconSize / 5, buttonX
					+ cellWidth / 2, buttonY + lineDy + iconSize / 2
					+ iconSize / 5);

			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2, buttonY
					+ lineDy - iconSize / 5, buttonX + cellWidth / 2
					+ iconSize / 2, buttonY + lineDy - iconSize / 5,
					buttonX + cellWidth / 2, buttonY + lineDy
							- iconSize / 2 - iconSize / 5);
		} else {
			// Переключатель страниц клавиатуры
			buttonX = originX + cellWidth * 3;
			buttonY = originY + cellHeight * 2;

			int lineDy = cellHeight;
			int boxHeight = lineDy * 2;

			g.setColor(100, 100, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, boxHeight - 3);

			g.setColor(50, 50, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, boxHeight - 4);

			g.setColor(25, 25, 63);
			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2 - shadowInset,
					buttonY + lineDy + iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 + iconSize / 2 - shadowInset,
					buttonY + lineDy + iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 - shadowInset, buttonY + lineDy
							+ iconSize / 2 + iconSize / 5 - shadowInset);
			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2 - shadowInset,
					buttonY + lineDy - iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 + iconSize / 2 - shadowInset,
					buttonY + lineDy - iconSize / 5 - shadowInset, buttonX
							+ cellWidth / 2 - shadowInset, buttonY + lineDy
							- iconSize / 2 - iconSize / 5 - shadowInset);

			g.setColor(255, 255, 255);

			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2, buttonY
					+ lineDy + iconSize / 5, buttonX + cellWidth / 2
					+ iconSize / 2, buttonY + lineDy + iconSize / 5, buttonX
					+ cellWidth / 2, buttonY + lineDy + iconSize / 2
					+ iconSize / 5);

			g.fillTriangle(buttonX + cellWidth / 2 - iconSize / 2, buttonY
					+ lineDy - iconSize / 5, buttonX + cellWidth / 2
					+ iconSize / 2, buttonY + lineDy - iconSize / 5,
					buttonX + cellWidth / 2, buttonY + lineDy
							- iconSize / 2 - iconSize / 5);

			// The corner discs at column 0 and column 3 of row 0 appear on this page too, because
			// getKeyFromPoint maps those cells to keyLeftSoft and keyBack before it checks the
			// page.
			g.setColor(64, 64, 12);
			g.fillArc(originX, originY, cellWidth, cellHeight, 0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + shadowInset, originY + shadowInset, cellWidth
					- shadowInset * 2, cellHeight - shadowInset * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + shadowInset, originY + shadowInset, cellWidth
					- shadowInset * 2, cellHeight * 5 / 6 - shadowInset * 2, 0,
					360);

			g.setColor(64, 64, 12);
			g.fillArc(originX + cellWidth * 3, originY, cellWidth, cellHeight,
					0, 360);
			g.setColor(127, 127, 25);
			g.fillArc(originX + cellWidth * 3 + shadowInset, originY
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight
					- shadowInset * 2, 0, 360);
			g.setColor(180, 180, 35);
			g.fillArc(originX + cellWidth * 3 + shadowInset, originY
					+ shadowInset, cellWidth - shadowInset * 2, cellHeight * 5
					/ 6 - shadowInset * 2, 0, 360);

			// Клавиша *
			buttonX = originX + cellWidth * 1;
			buttonY = originY + cellHeight * 0;

			g.setColor(255, 255, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
			g.setColor(127, 127, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, cellHeight - 4);
			g.setColor(80, 80, 80);
			g.fillRect(buttonX + 2, buttonY + 2 + cellHeight / 2, cellWidth - 4,
					cellHeight - 4 - cellHeight / 2);

			drawPlainShadowText(g, "*", buttonX + cellWidth / 2, buttonY
					+ cellHeight / 2 - getSmallFontHeight() / 2,
					Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);

			// Клавиша #
			buttonX = originX + cellWidth * 2;
			buttonY = originY + cellHeight * 0;

			g.setColor(255, 255, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
			g.setColor(127, 127, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, cellHeight - 4);
			g.setColor(80, 80, 80);
			g.fillRect(buttonX + 2, buttonY + 2 + cellHeight / 2, cellWidth - 4,
					cellHeight - 4 - cellHeight / 2);

			drawPlainShadowText(g, "#", buttonX + cellWidth / 2, buttonY
					+ cellHeight / 2 - getSmallFontHeight() / 2,
					Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);

			// Клавиша 0
			buttonX = originX + cellWidth * 3;
			buttonY = originY + cellHeight * 1;

			g.setColor(255, 255, 255);
			g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
			g.setColor(127, 127, 127);
			g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4, cellHeight - 4);
			g.setColor(80, 80, 80);
			g.fillRect(buttonX + 2, buttonY + cellHeight / 2, cellWidth - 4,
					cellHeight - 2 - cellHeight / 2);

			drawPlainShadowText(g, "0", buttonX + cellWidth / 2, buttonY
					+ cellHeight / 2 - getSmallFontHeight() / 2,
					Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);

			// Цифровые клавиши 1-9 со стрелками направлений
			for (col = 0; col <= 2; col++) {
				for (row = 0; row <= 2; row++) {
					buttonX = originX + cellWidth * col;
					buttonY = originY + cellHeight * (row + 1);

					g.setColor(255, 255, 255);
					g.fillRect(buttonX, buttonY, cellWidth - 3, cellHeight - 3);
					g.setColor(127, 127, 127);
					g.fillRect(buttonX + 2, buttonY + 2, cellWidth - 4,
							cellHeight - 4);
					g.setColor(80, 80, 80);
					g.fillRect(buttonX + 2, buttonY + cellHeight / 2,
							cellWidth - 4, cellHeight - 2 - cellHeight / 2);

					// Влево-вверх
					if ((col == 0) & (row == 0)) {
						g.setColor(65, 95, 123);
						// Diagonal arrows place the tip 71 percent of iconSize from the centre and
						// the two back corners at 97 and 25 percent. With iconSize 4 the points
						// are (cx - 2, cy - 2), (cx + 3, cy - 1) and (cx - 1, cy + 3), and the
						// shadow copy is shifted by shadowInset.
						g.fillTriangle(buttonX + cellWidth / 2 - iconSize
								* 71 / 100 + shadowInset, buttonY
								+ cellHeight / 2 - iconSize * 71 / 100
								+ shadowInset, buttonX + cellWidth / 2
								+ iconSize * 97 / 100 + shadowInset,
								buttonY + cellHeight / 2 - iconSize / 4
										+ shadowInset, buttonX + cellWidth
										/ 2 - iconSize / 4 + shadowInset,
								buttonY + cellHeight / 2 + iconSize * 97
										/ 100 + shadowInset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2 - iconSize
								* 71 / 100, buttonY + cellHeight / 2
								- iconSize * 71 / 100, buttonX
								+ cellWidth / 2 + iconSize * 97 / 100,
								buttonY + cellHeight / 2 - iconSize / 4,
								buttonX + cellWidth / 2 - iconSize / 4,
								buttonY + cellHeight / 2 + iconSize * 97
										/ 100);
					}

					// Вверх
					if ((col == 1) & (row == 0)) {
						g.setColor(65, 95, 123);
						// Straight arrows put the tip a full iconSize from the centre and the base
						// half an iconSize the other way, spread by arrowOffset on each side.
						g.fillTriangle(buttonX + cellWidth / 2, buttonY
								+ cellHeight / 2 - iconSize + shadowInset,
								buttonX + cellWidth / 2 - arrowOffset,
								buttonY + cellHeight / 2 + iconSize / 2
										+ shadowInset, buttonX + cellWidth
										/ 2 + arrowOffset,
								buttonY + cellHeight / 2 + iconSize / 2
										+ shadowInset);

						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2, buttonY
								+ cellHeight / 2 - iconSize, buttonX
								+ cellWidth / 2 - arrowOffset, buttonY
								+ cellHeight / 2 + iconSize / 2,
								buttonX + cellWidth / 2 + arrowOffset,
								buttonY + cellHeight / 2 + iconSize / 2);
					}

					// Вверх-вправо
					if ((col == 2) & (row == 0)) {
						g.setColor(65, 95, 123);
						g.fillTriangle(buttonX + cellWidth / 2 + iconSize
								* 71 / 100 - shadowInset, buttonY
								+ cellHeight / 2 - iconSize * 71 / 100
								+ shadowInset, buttonX + cellWidth / 2
								- iconSize * 97 / 100 - shadowInset,
								buttonY + cellHeight / 2 - iconSize / 4
										+ shadowInset, buttonX + cellWidth
										/ 2 + iconSize / 4 - shadowInset,
								buttonY + cellHeight / 2 + iconSize * 97
										/ 100 + shadowInset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2 + iconSize
								* 71 / 100, buttonY + cellHeight / 2
								- iconSize * 71 / 100, buttonX
								+ cellWidth / 2 - iconSize * 97 / 100,
								buttonY + cellHeight / 2 - iconSize / 4,
								buttonX + cellWidth / 2 + iconSize / 4,
								buttonY + cellHeight / 2 + iconSize * 97
										/ 100);
					}

					// Влево
					if ((col == 0) & (row == 1)) {
						g.setColor(65, 95, 123);
						g.fillTriangle(buttonX + cellWidth / 2 - iconSize
								+ shadowInset, buttonY + cellHeight / 2,
								buttonX + cellWidth / 2 + iconSize / 2
										+ shadowInset, buttonY
										+ cellHeight / 2 - arrowOffset,
								buttonX + cellWidth / 2 + iconSize / 2
										+ shadowInset, buttonY
										+ cellHeight / 2 + arrowOffset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2 - iconSize,
								buttonY + cellHeight / 2, buttonX
										+ cellWidth / 2 + iconSize / 2,
								buttonY + cellHeight / 2 - arrowOffset,
								buttonX + cellWidth / 2 + iconSize / 2,
								buttonY + cellHeight / 2 + arrowOffset);
					}

					// Вправо
					if ((col == 2) & (row == 1)) {
						g.setColor(65, 95, 123);
						g.fillTriangle(buttonX + cellWidth / 2 + iconSize
								- shadowInset, buttonY + cellHeight / 2,
								buttonX + cellWidth / 2 - iconSize / 2
										- shadowInset, buttonY
										+ cellHeight / 2 - arrowOffset,
								buttonX + cellWidth / 2 - iconSize / 2
										- shadowInset, buttonY + cellHeight
										/ 2 + arrowOffset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2 + iconSize,
								buttonY + cellHeight / 2, buttonX
										+ cellWidth / 2 - iconSize / 2,
								buttonY + cellHeight / 2 - arrowOffset,
								buttonX + cellWidth / 2 - iconSize / 2,
								buttonY + cellHeight / 2 + arrowOffset);
					}

					// Вниз-влево
					if ((col == 0) & (row == 2)) {
						g.setColor(65, 95, 123);
						g.fillTriangle(buttonX + cellWidth / 2 - iconSize
								* 71 / 100 + shadowInset, buttonY
								+ cellHeight / 2 + iconSize * 71 / 100
								- shadowInset, buttonX + cellWidth / 2
								+ iconSize * 97 / 100 + shadowInset,
								buttonY + cellHeight / 2 + iconSize / 4
										- shadowInset, buttonX + cellWidth
										/ 2 - iconSize / 4 + shadowInset,
								buttonY + cellHeight / 2 - iconSize * 97
										/ 100 - shadowInset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2 - iconSize
								* 71 / 100, buttonY + cellHeight / 2
								+ iconSize * 71 / 100, buttonX
								+ cellWidth / 2 + iconSize * 97 / 100,
								buttonY + cellHeight / 2 + iconSize / 4,
								buttonX + cellWidth / 2 - iconSize / 4,
								buttonY + cellHeight / 2 - iconSize * 97
										/ 100);
					}

					// Вниз
					if ((col == 1) & (row == 2)) {
						g.setColor(65, 95, 123);
						g.fillTriangle(buttonX + cellWidth / 2, buttonY
								+ cellHeight / 2 + iconSize - shadowInset,
								buttonX + cellWidth / 2 - arrowOffset,
								buttonY + cellHeight / 2 - iconSize / 2
										- shadowInset, buttonX
										+ cellWidth / 2 + arrowOffset,
								buttonY + cellHeight / 2 - iconSize / 2
										- shadowInset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2, buttonY
								+ cellHeight / 2 + iconSize, buttonX
								+ cellWidth / 2 - arrowOffset, buttonY
								+ cellHeight / 2 - iconSize / 2, buttonX
								+ cellWidth / 2 + arrowOffset, buttonY
								+ cellHeight / 2 - iconSize / 2);
					}

					// Вниз-вправо
					if ((col == 2) & (row == 2)) {
						g.setColor(65, 95, 123);
						g.fillTriangle(buttonX + cellWidth / 2 + iconSize
								* 71 / 100 - shadowInset, buttonY
								+ cellHeight / 2 + iconSize * 71 / 100
								- shadowInset, buttonX + cellWidth / 2
								- iconSize * 97 / 100 - shadowInset,
								buttonY + cellHeight / 2 + iconSize / 4
										- shadowInset, buttonX + cellWidth
										/ 2 + iconSize / 4 - shadowInset,
								buttonY + cellHeight / 2 - iconSize * 97
										/ 100 - shadowInset);
						g.setColor(86, 117, 144);
						g.fillTriangle(buttonX + cellWidth / 2 + iconSize
								* 71 / 100, buttonY + cellHeight / 2
								+ iconSize * 71 / 100, buttonX
								+ cellWidth / 2 - iconSize * 97 / 100,
								buttonY + cellHeight / 2 + iconSize / 4,
								buttonX + cellWidth / 2 + iconSize / 4,
								buttonY + cellHeight / 2 - iconSize * 97
										/ 100);
					}

					// Номер клавиши от 1 до 9
					keyNumber = col + row * 3 + 1;
					String sch = String.valueOf(keyNumber);

					drawPlainShadowText(g, sch, buttonX + cellWidth / 2,
							buttonY + cellHeight / 2 - getSmallFontHeight()
									/ 2, Graphics.TOP | Graphics.HCENTER,
							255, 255, 255, false);
				}
			}
		}
	}

	/**
	 * Horizontal slider whose thumb is as wide as the track is tall, so it is square.
	 */
	static void drawHSlider(Graphics g, int left, int top, int right,
			int bottom, int max, int value) {
		drawHSliderTrack(g, left, top, right, bottom, max, value, bottom - top);
	}

	/**
	 * Vertical slider: a grey track shifted one pixel left, with a thumb of handleSize pixels. The
	 * thumb's top is top + (bottom - top - handleSize) * value / max, so top 0, bottom 100, handle
	 * 20, max 4 and value 2 place it from 40 to 60.
	 */
	static void drawSliderTrackChrome(Graphics g, int left, int top, int right,
			int bottom, int max, int value, int handleSize) {
		int trackLeft = left - 1;
		int trackRight = right - 1;
		g.setColor(128, 128, 128);
		g.fillRect(trackLeft, top, trackRight - trackLeft + 1, bottom - top + 1);
		g.setColor(160, 160, 160);
		g.drawRect(trackLeft, top, trackRight - trackLeft, bottom - top);

		barWidth = handleSize;

		// With max 0 no thumb is drawn, which also avoids dividing by zero.
		if (max != 0) {
			int boxTop = top + (bottom - top - barWidth) * value / max;
			int boxBottom = barWidth + top + (bottom - top - barWidth) * value
					/ max;

			// The thumb is an unpressed, unlabelled check button, so it is bevelled like other
			// buttons.
			drawCheckButton(g, "", trackLeft, boxTop, trackRight, boxBottom,
					false, false);
		}
	}

	/**
	 * The thumb length is proportional to the visible part: a 100-pixel track with visible 10 of
	 * total 40 gets a 25-pixel thumb. total must be nonzero.
	 */
	static void drawSliderRatio(Graphics g, int left, int top, int right,
			int bottom, int max, int value, int visible, int total) {
		drawSliderTrackChrome(g, left, top, right, bottom, max, value,
				(bottom - top) * visible / total);
	}

	/**
	 * Bevelled box in the default light grey; pressed true draws it sunken.
	 */
	static void drawRaisedBox(Graphics g, int left, int top, int right,
			int bottom, boolean pressed) {
		drawBevelBox(g, left, top, right, bottom, pressed, 196, 196, 196);
	}

	/**
	 * Fills the face, then draws two-pixel edges. Pressed: black and dark grey on the top and left
	 * with white on the bottom and right, so it looks sunken. Not pressed: white on the top and
	 * left with dark grey and black on the bottom and right, so it looks raised. Exactly one of
	 * the two blocks runs.
	 */
	static void drawBevelBox(Graphics g, int left, int top, int right,
			int bottom, boolean pressed, int r, int g2, int b) {
		if (pressed) {
			g.setColor(r, g2, b);
			g.fillRect(left, top, right - left - 1, bottom - top - 1);

			g.setColor(0, 0, 0);
			g.drawLine(left, top, right - 1, top);
			g.drawLine(left, top, left, bottom - 1);

			g.setColor(64, 64, 64);
			g.drawLine(left + 1, top + 1, right - 1, top + 1);
			g.drawLine(left + 1, top + 1, left + 1, bottom - 1);

			g.setColor(255, 255, 255);
			g.drawLine(right - 1, bottom - 1, left + 1, bottom - 1);
			g.drawLine(right - 1, bottom - 1, right - 1, top + 1);
		}

		if (!pressed) {
			g.setColor(r, g2, b);
			g.fillRect(left, top, right - left - 1, bottom - top - 1);

			g.setColor(255, 255, 255);
			g.drawLine(left + 1, top + 1, right - 1, top + 1);
			g.drawLine(left + 1, top + 1, left + 1, bottom - 1);

			g.setColor(64, 64, 64);
			g.drawLine(right, bottom - 1, left + 1, bottom - 1);
			g.drawLine(right - 1, bottom, right - 1, top + 1);

			g.setColor(0, 0, 0);
			g.drawLine(right, bottom, left, bottom);
			g.drawLine(right, bottom, right, top);
		}
	}

	/**
	 * Highlighted draws three offset rectangles: a lighter one shifted by (3, 4), a half-intensity
	 * one at the origin and the base colour at (1, 2). Otherwise it stacks ever shorter, ever
	 * lighter rectangles from the top, so the top is brightest and the bottom darkest.
	 */
	static void drawGradientBox(Graphics g, int left, int top, int width,
			int height, boolean highlighted, int r, int g2, int b,
			boolean smooth) {

		if (highlighted) {
			g.setColor(scaleColor(r, 120), scaleColor(g2, 120),
					scaleColor(b, 120));
			g.fillRect(left + 3, top + 4, width - 2, height - 1 - 2);

			g.setColor(scaleColor(r, 50), scaleColor(g2, 50),
					scaleColor(b, 50));
			g.fillRect(left, top, width - 1 - 2, height - 1 - 2);

			g.setColor(r, g2, b);
			g.fillRect(left + 1, top + 2, width - 2, height - 1 - 2);
		}

		if (!highlighted) {
			if (effectsOn & smooth) {
				// Band k covers (20h + (grad - 60)h) / 60 rows at 180 - grad percent. With h = 12,
				// the first band is 12 rows at 80 percent and the last is 21 * 12 / 60 = 4 rows at
				// 119 percent.
				for (int grad = 100; grad > 60; grad--) {
					g.setColor(scaleColor(r, 100 - grad + 80),
							scaleColor(g2, 100 - grad + 80),
							scaleColor(b, 100 - grad + 80));
					g.fillRect(left, top, width, (height * 20 + (grad - 60)
							* height) / 60);
				}
			} else {
				// The coarse path draws four bands at grad 100, 90, 80 and 70, which for h = 12
				// are 12, 10, 8 and 6 rows at 80, 90, 100 and 110 percent.
				for (int grad = 100; grad > 60; grad -= 10) {
					g.setColor(scaleColor(r, 100 - grad + 80),
							scaleColor(g2, 100 - grad + 80),
							scaleColor(b, 100 - grad + 80));
					g.fillRect(left, top, width, (height * 20 + (grad - 60)
							* height) / 60);
				}
			}
		}
	}

	/**
	 * An 11 by 11 sunken box with a 7 by 7 white interior; the tick is two pixels thick, made of
	 * two parallel pairs of lines.
	 */
	static void drawCheckBox(Graphics g, int left, int top, boolean checked) {
		drawRaisedBox(g, left, top, left + 11, top + 11, true);

		g.setColor(255, 255, 255);
		g.fillRect(left + 2, top + 2, 7, 7);

		if (checked) {
			g.setColor(0, 0, 0);

			g.drawLine(left + 3, top + 6, left + 4, top + 7);
			g.drawLine(left + 3, top + 5, left + 4, top + 6);

			g.drawLine(left + 4, top + 7, left + 7, top + 4);
			g.drawLine(left + 4, top + 6, left + 7, top + 3);
		}
	}

	/**
	 * Draws a round radio mark of the given size at (x, y), outlined in light blue, with a black
	 * centre and a light dot when checked.
	 */
	static void drawOrb(Graphics g, int x, int y, boolean checked, int size) {
		// Шарик с градиентной заливкой

		if (effectsOn) {
			// Rings shrink from size down to 2 and are bottom-aligned and horizontally centred.
			// Colour runs from (72, 166, 240) at full size toward white as the ring shrinks; at r
			// = size / 2 the colour is halfway.
			for (int r = size; r > 1; r--) {
				int r2 = (size - r);
				g.setColor((size - r) * 183 / size + 72, r2 * 89 / size + 166,
						r2 * 15 / size + 240);

				g.fillArc(x + size / 2 - r / 2, y + size - r, r, r, 0, 360);
			}
		} else {
			// The flat path uses the same formula at the halfway radius, giving the middle tone in
			// one disc.
			int r = size / 2;
			int r2 = size - r;

			g.setColor(r2 * 183 / size + 72, r2 * 89 / size + 166,
					r2 * 15 / size + 240);

			g.fillArc(x, y, size, size, 0, 360);
		}

		g.setColor(72, 166, 240);
		g.drawArc(x, y, size, size, 0, 360);

		if (checked) {
			// Отметка выбора
			g.setColor(0, 0, 0);
			g.fillArc(x + size / 4, y + size / 4, size / 2, size / 2, 0, 360);

			g.setColor(220, 220, 220);

			// The highlight dot is a quarter of the size minus 1: size 10 gives 1 and uses
			// fillRect, size 16 gives 3 and uses fillArc.
			int dotSize = size / 4 - 1;
			if (dotSize < 3) {
				g.fillRect(x + size / 3, y + size / 3, dotSize, dotSize);
			} else {
				g.fillArc(x + size / 3, y + size / 3, dotSize, dotSize, 0, 360);
			}
		}
	}

	/**
	 * Fills the whole work area with a raised box, then draws a blue gradient title strip with the
	 * title centred in bold small text, as a grey copy one pixel down and right under a white
	 * copy.
	 */
	static void drawTitle(Graphics g, String title) {
		int width = screenWidth;
		int height = screenHeight;
		drawRaisedBox(g, 0, 0, width, height, false);
		g.setColor(0, 0, 196);
		g.fillRect(3, 3, width - 6, getSmallFontHeight() - 1);
		drawGradientBox(g, 3, 3, width - 5, getSmallFontHeight(), false, 0, 0,
				196, true);
		g.setColor(0, 0, 196);
		g.drawRect(3, 3, width - 6, getSmallFontHeight() - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.setColor(96, 96, 96);
		// clipRect intersects the current clip, so the title cannot spill past the strip; the
		// setClip afterwards restores the full work area, not whatever clip was set before the
		// call.
		g.clipRect(0, 0, screenWidth - 4, getSmallFontHeight() + 5);
		drawStyledText(g, title, width / 2 + 1, 5, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(255, 255, 255);
		drawStyledText(g, title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws with the system font, or with BitmapFont2 when MainCanvas2.useCustomFont is set,
	 * translating the anchor by hand. The bitmap path handles HCENTER, RIGHT and BOTTOM; any other
	 * vertical anchor is drawn as TOP. Style and size are read from the font already set on g, so
	 * callers set the font first.
	 */
	static void drawStyledText(Graphics g, String text, int x, int y,
			int anchor) {
		if (!MainCanvas2.useCustomFont) {
			g.drawString(text, x, y, anchor);
		} else {
			// Крупный шрифт рисуется растровым шрифтом в двойном масштабе
			int scale;
			// Size flags are tested by bit: SIZE_LARGE draws at double scale, and small or medium
			// at scale 1.
			if ((g.getFont().getSize() & Font.SIZE_LARGE) != 0) {
				scale = 2;
			} else {
				scale = 1;
			}
			// Half the unscaled width times -scale: a text 31 pixels wide at scale 2 shifts by 31
			// / 2 * -2 = -30.
			int centerShift = (anchor & Graphics.HCENTER) != 0 ? BitmapFont2
					.getTextWidth(text,
							(g.getFont().getStyle() & Font.STYLE_BOLD) != 0,
							true)
					/ 2 * (scale * -1) : 0;
			// RIGHT shifts by the full width times scale and takes precedence over centring. The y
			// works out to y - 1 for a top anchor; with BOTTOM it becomes y - scale * lineHeight +
			// 1, for example y - 9 with line height 10 at scale 1.
			BitmapFont2.drawText(g, text,
					x + ((anchor & Graphics.RIGHT) != 0 ? BitmapFont2
							.getTextWidth(text, (g.getFont().getStyle()
									& Font.STYLE_BOLD) != 0, true)
							* (scale * -1) : centerShift),
					((anchor & Graphics.BOTTOM) != 0 ? scale * -1
							* BitmapFont2.getLineHeight() + 2 : 0) + (y - 2) + 1,
					(g.getFont().getStyle() & Font.STYLE_BOLD) != 0, 0, 0,
					(g.getFont().getSize() & Font.SIZE_LARGE) != 0, true);
		}
	}

	/**
	 * Same as drawTitle but inside the given rectangle. The title clip's width is screenWidth -
	 * left - 6, measured from the screen edge rather than from right.
	 */
	static void drawTitleAt(Graphics g, String title, int left, int top,
			int right, int bottom) {
		drawRaisedBox(g, left, top, right, bottom, false);
		g.setColor(0, 0, 196);
		g.fillRect(left + 3, top + 3, right - left - 6,
				getSmallFontHeight() - 1);
		drawGradientBox(g, left + 3, top + 3, right - left - 5,
				getSmallFontHeight(), false, 0, 0, 196, true);
		g.setColor(0, 0, 196);
		g.drawRect(left + 3, top + 3, right - left - 6,
				getSmallFontHeight() - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.clipRect(left, top, screenWidth - left - 6, getSmallFontHeight() + 5);
		g.setColor(96, 96, 96);
		drawStyledText(g, title, (right - left) / 2 + left + 1, top + 5,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		drawStyledText(g, title, (right - left) / 2 + left, top + 4,
				Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Sets the bold large system font, then draws with a four-way outline through
	 * drawOutlinedString, which bypasses the custom font.
	 */
	static void drawBigOutlinedString(Graphics g, String str, int x, int y,
			int anchor, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		drawOutlinedString(g, str, x, y, anchor, r1, g1, b1, r2, g2, b2);
	}

	/**
	 * Sets the plain small system font, then draws through drawShadowText.
	 */
	static void drawPlainShadowText(Graphics g, String str, int x, int y,
			int anchor, int r, int gC, int b, boolean border) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		drawShadowText(g, str, x, y, anchor, r, gC, b, border);
	}

	/**
	 * Title strip inside a rectangle with an icon at left + 4, vertically centred on the strip;
	 * the title starts 5 pixels past the icon's width. No clip is set here, so the caller's clip
	 * stays in effect.
	 */
	static void drawTitleAtWithIcon(Graphics g, String title, int left,
			int top, int right, int bottom, Image icon) {
		drawRaisedBox(g, left, top, right, bottom, false);
		g.setColor(0, 0, 196);
		g.fillRect(left + 3, top + 3, right - left - 6,
				getSmallFontHeight() - 1);
		drawGradientBox(g, left + 3, top + 3, right - left - 5,
				getSmallFontHeight(), false, 0, 0, 196, true);
		g.setColor(0, 0, 196);
		g.drawRect(left + 3, top + 3, right - left - 6,
				getSmallFontHeight() - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.setColor(96, 96, 96);
		drawStyledText(g, title, icon.getWidth() + left + 6, top + 5,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		drawStyledText(g, title, icon.getWidth() + left + 5, top + 4,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(icon, left + 4, getSmallFontHeight() / 2 + top + 3,
				Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * Bevelled button with a centred label. A pressed button draws sunken and shifts its label one
	 * pixel right and down. The label's y is a fixed 5 pixels above the vertical middle rather
	 * than derived from the font.
	 */
	static void drawCheckButton(Graphics g, String label, int left, int top,
			int right, int bottom, boolean pressed, boolean focused) {
		int shift;
		if (pressed) {
			shift = 1;
		} else {
			shift = 0;
		}
		drawRaisedBox(g, left, top, right, bottom, pressed);
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		drawStyledText(g, label, (right - left) / 2 + left + shift, top - 5
				+ (bottom - top) / 2 + shift, Graphics.TOP | Graphics.HCENTER);
		if (focused) {
			// The dotted focus frame is inset by 3; the stroke is set back to SOLID so that later
			// drawing is not dotted.
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(left + 3, top + 3, right - left - 6, bottom - top - 6);
			g.setStrokeStyle(Graphics.SOLID);
		}
	}

	/**
	 * A check box at (x, y) with its label 12 pixels to the right, drawn black with a grey shadow.
	 */
	static void drawCheckItem(Graphics g, String str, int x, int y,
			boolean checked) {
		drawCheckBox(g, x, y, checked);
		drawPlainShadowText(g, str, x + 12, y + 1, Graphics.TOP
				| Graphics.LEFT, 0, 0, 0, true);
	}

	/**
	 * Full-screen raised box with an icon title strip. The icon is drawn after the clip reset, so
	 * an icon taller than the strip is not cut off by the text clip.
	 */
	static void drawTitleWithIcon(Graphics g, String title, Image icon) {
		int width = screenWidth;
		drawRaisedBox(g, 0, 0, width, screenHeight, false);
		g.setColor(0, 0, 196);
		g.fillRect(3, 3, width - 6, getSmallFontHeight() - 1);
		drawGradientBox(g, 3, 3, width - 5, getSmallFontHeight(), false, 0, 0,
				196, true);
		g.setColor(0, 0, 196);
		g.drawRect(3, 3, width - 6, getSmallFontHeight() - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.setColor(96, 96, 96);
		g.clipRect(0, 0, screenWidth - 6, getSmallFontHeight() + 5);
		drawStyledText(g, title, icon.getWidth() + 6, 5, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(255, 255, 255);
		drawStyledText(g, title, icon.getWidth() + 5, 4, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(icon, 4, getSmallFontHeight() / 2 + 3, Graphics.VCENTER
				| Graphics.LEFT);
	}

	/**
	 * Soft-key bar along the bottom, one font height plus 2 tall, with the labels in the left and
	 * right corners. A disabled label is drawn grey and one pixel lower than an enabled one.
	 */
	static void drawSoftKeys(Graphics g, String leftLabel, boolean leftEnabled,
			String rightLabel, boolean rightEnabled) {
		int h = getSmallFontHeight();
		drawGradientBox(g, 0, screenHeight - h - 1, screenWidth, h + 2, false,
				156, 204, 156, true);
		g.setColor(128, 160, 128);
		g.drawLine(2, screenHeight - h - 1, screenWidth - 3, screenHeight - h
				- 1);
		if (leftEnabled) {
			drawPlainShadowText(g, leftLabel, 4, screenHeight - 1,
					Graphics.BOTTOM | Graphics.LEFT, 0, 0, 0, false);
		} else {
			drawPlainShadowText(g, leftLabel, 4, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT, 160, 160, 160, false);
		}
		if (rightEnabled) {
			drawPlainShadowText(g, rightLabel, screenWidth - 5,
					screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, 0, 0,
					0, false);
		} else {
			drawPlainShadowText(g, rightLabel, screenWidth - 5, screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT, 160, 160, 160, false);
		}
	}

	/**
	 * Same bar as drawSoftKeys with a third label centred at screenWidth / 2.
	 */
	static void drawSoftKeysWithCenter(Graphics g, String leftLabel,
			boolean leftEnabled, String centerLabel, boolean centerEnabled,
			String rightLabel, boolean rightEnabled) {
		int h = getSmallFontHeight();
		drawGradientBox(g, 0, screenHeight - h - 1, screenWidth, h + 2, false,
				156, 204, 156, true);
		g.setColor(128, 160, 128);
		g.drawLine(2, screenHeight - h - 1, screenWidth - 3, screenHeight - h
				- 1);
		if (leftEnabled) {
			drawPlainShadowText(g, leftLabel, 4, screenHeight - 1,
					Graphics.BOTTOM | Graphics.LEFT, 0, 0, 0, false);
		} else {
			drawPlainShadowText(g, leftLabel, 4, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT, 160, 160, 160, false);
		}
		if (centerEnabled) {
			drawPlainShadowText(g, centerLabel, screenWidth / 2,
					screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER, 0,
					0, 0, false);
		} else {
			drawPlainShadowText(g, centerLabel, screenWidth / 2, screenHeight,
					Graphics.BOTTOM | Graphics.HCENTER, 160, 160, 160, false);
		}
		if (rightEnabled) {
			drawPlainShadowText(g, rightLabel, screenWidth - 5,
					screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, 0, 0,
					0, false);
		} else {
			drawPlainShadowText(g, rightLabel, screenWidth - 5, screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT, 160, 160, 160, false);
		}
	}

	/**
	 * Draws the icon top-centred at (x, y); the tooltip box starts 25 pixels below y whatever the
	 * icon's height.
	 */
	static void drawIconWithTooltip(Graphics g, Image icon, String text,
			int x, int y, boolean useBiFont) {
		g.drawImage(icon, x, y, Graphics.TOP | Graphics.HCENTER);
		drawTooltip(g, text, x, y, useBiFont);
	}

	/**
	 * Image list placed at the top of the screen; see drawImageListAt.
	 */
	static void drawImageList(Graphics g, ImageSet contacts) {
		drawImageListAt(g, contacts, 0);
	}

	/**
	 * Draws the visible window of an ImageSet below a title strip: frame, slider, highlighted
	 * cursor row, then each visible icon and name. Any exception, such as from an empty frames
	 * array, skips the rest of the drawing; the clip is still restored at the end.
	 */
	static void drawImageListAt(Graphics g, ImageSet contacts, int top) {
		int h = getSmallFontHeight();

		try {
			int rowHeight;
			// The row height is the larger of the font height and the first icon's height plus 2,
			// so a 14-pixel font with 16-pixel icons gives 18; all icons are assumed to share
			// frames[0]'s size.
			if (h < contacts.frames[0].getHeight() + 2) {
				rowHeight = contacts.frames[0].getHeight() + 2;
			} else {
				rowHeight = h;
			}

			g.setColor(160, 160, 160);
			g.drawRect(3, h + 3 + top, screenWidth - 10, contacts.height
					* rowHeight + 1);
			// Slider range is 0 to index - 1 and its position is the absolute item (width +
			// count), so the thumb tracks the cursor rather than the window.
			drawSlider(g, screenWidth - 6, h + 3 + top, screenWidth - 2,
					contacts.height * rowHeight + (h + 4 + top),
					contacts.index - 1, contacts.count + contacts.width);

			g.setColor(255, 255, 255);
			g.fillRect(4, h + 4 + top, screenWidth - 11, contacts.height
					* rowHeight);

			// With no items there is no cursor row, so no highlight and no clip.
			if (contacts.index > 0) {
				g.setColor(96, 222, 255);
				g.fillRect(5, h + 4 + top + contacts.count * rowHeight,
						screenWidth - 13, rowHeight);
				drawGradientBox(g, 5, contacts.count * rowHeight
						+ (h + 4 + top), screenWidth - 13, rowHeight, false,
						96, 222, 255, true);
				g.setColor(48, 111, 160);
				g.drawRect(5, h + top + 4 + contacts.count * rowHeight,
						screenWidth - 14, rowHeight - 1);

				// The clip stays in force for the row labels drawn in the loop below and is undone
				// only by the final setClip.
				g.clipRect(4, h + top + 4, screenWidth - 13, contacts.height
						* rowHeight);

				// This light grey label sits one pixel right of and below where the loop redraws
				// the same name in black, so it shows as a shadow on the cursor row.
				drawPlainShadowText(g, contacts.names[contacts.width
						+ contacts.count], contacts.frames[0].getWidth() + 8,
						h + 7 + top + contacts.count * rowHeight + rowHeight
								/ 2 - getSmallFontHeight() / 2,
						Graphics.TOP | Graphics.LEFT, 180, 180, 180, false);
			}

			// Rows past the last item are left blank; each row has its own try so one failing
			// image or name does not stop the others.
			for (int i = 0; i < contacts.height; i++) {
				if (contacts.width + i < contacts.index) {
					try {
						g.drawImage(contacts.frames[contacts.width + i], 6, h
								+ 4 + top + rowHeight * i + rowHeight / 2,
								Graphics.VCENTER | Graphics.LEFT);
					} catch (Exception e) {
					}

					try {
						drawPlainShadowText(g, contacts.names[contacts.width
								+ i], contacts.frames[0].getWidth() + 1 + 6, h
								+ top + 6 + i * rowHeight + rowHeight / 2
								- getSmallFontHeight() / 2, Graphics.TOP
								| Graphics.LEFT, 0, 0, 0, false);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}

		// Runs even when the outer try gave up, so the clip is always restored.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Text list placed just below a title strip of small-font height.
	 */
	static void drawTextList(Graphics g, FileEntries entries) {
		drawTextListAt(g, entries, getSmallFontHeight() + 3);
	}

	/**
	 * Like drawImageListAt for a FileEntries, using the font height as the row height. Each
	 * entry's selected flag picks its colours: true gives a blue cursor band and black text, false
	 * a grey band and grey text.
	 */
	static void drawTextListAt(Graphics g, FileEntries entries, int top) {
		int h = getSmallFontHeight();

		g.setColor(160, 160, 160);
		g.drawRect(3, top, screenWidth - 10, entries.offset * h + 1);
		// Slider range is 0 to count - 1, and its position is the absolute entry (position +
		// length).
		drawSlider(g, screenWidth - 6, top, screenWidth - 2, top + 1
				+ entries.offset * h, entries.count - 1, entries.position
				+ entries.length);

		g.setColor(255, 255, 255);
		g.fillRect(4, top + 1, screenWidth - 11, entries.offset * h);

		if (entries.count > 0) {
			if (entries.selected[entries.position + entries.length]) {
				g.setColor(96, 222, 255);
				g.fillRect(5, top + 1 + entries.length * h, screenWidth - 13, h);
				drawGradientBox(g, 5, entries.length * h + (top + 1),
						screenWidth - 13, h, false, 96, 222, 255, true);

				g.setColor(48, 111, 160);
				g.drawRect(5, top + 1 + entries.length * h, screenWidth - 14,
						h - 1);

				g.clipRect(4, top + 1, screenWidth - 13, entries.offset * h);

				// The light label sits one pixel right of and below the loop's copy of the same
				// name, acting as its shadow.
				drawPlainShadowText(g,
						entries.names[entries.position + entries.length], 7,
						entries.length * h + (top + 3), Graphics.TOP
								| Graphics.LEFT, 180, 180, 180, false);
			} else {
				g.setColor(180, 180, 180);
				g.fillRect(5, top + 1 + entries.length * h, screenWidth - 13, h);
				drawGradientBox(g, 5, entries.length * h + (top + 1),
						screenWidth - 13, h, false, 180, 180, 180, true);

				g.setColor(48, 111, 160);
				g.drawRect(5, top + 1 + entries.length * h, screenWidth - 14,
						h - 1);

				g.clipRect(4, top + 1, screenWidth - 13, entries.offset * h);

				drawPlainShadowText(g,
						entries.names[entries.position + entries.length], 7,
						entries.length * h + (top + 3), Graphics.TOP
								| Graphics.LEFT, 127, 127, 127, false);
			}
		}

		// Draws names for the visible rows only, skipping rows past the last entry.
		for (int i = 0; i < entries.offset; i++) {
			if (entries.position + i < entries.count) {
				if (entries.selected[entries.position + i]) {
					drawPlainShadowText(g, entries.names[entries.position + i],
							6, i * h + (top + 2), Graphics.TOP | Graphics.LEFT,
							0, 0, 0, false);
				} else {
					drawPlainShadowText(g, entries.names[entries.position + i],
							6, i * h + (top + 2), Graphics.TOP | Graphics.LEFT,
							127, 127, 127, false);
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the current MenuItem label between two pointed ends. Each end is a fan of lines from
	 * its tip that fades from near white to red, so with h = 16 the first line is (255, 239, 239)
	 * and the last (255, 31, 31). Red lines then outline the tips.
	 */
	static void drawSelector(Graphics g, MenuItem item, int top) {
		int w = screenWidth - 10, h = getSmallFontHeight() + 2;

		for (int dim = 1; dim < h - 1; dim++) {
			g.setColor(255, (h - dim) * 255 / h, (h - dim) * 255 / h);

			g.drawLine(5, h / 2 + top, 5 + h, top + dim);
			g.drawLine(5 + w, h / 2 + top, 5 + w - h, top + dim);
		}

		// The middle band starts two pixels inside the left fan and is w - 2h + 5 wide, so it
		// slightly overlaps both fans.
		drawGradientBox(g, 5 + h - 2, top, w - h * 2 + 5, h, false, 48, 111,
				160, true);

		g.setColor(48, 111, 160);
		g.drawRect(5 + h - 2, top, w - h * 2 + 5 - 1, h - 1);

		g.setColor(255, 0, 0);

		g.drawLine(5, h / 2 + top, 5 + h, top + 0);
		g.drawLine(5 + w, h / 2 + top, 5 + w - h, 0 + top);

		g.drawLine(5, h / 2 + top, 5 + h, top + h - 1);
		g.drawLine(5 + w, h / 2 + top, 5 + w - h, h - 1 + top);

		// The current label is item.labels[item.count], white with a black outline, centred on the
		// screen.
		drawSmallOutlinedText(g, item.labels[item.count], screenWidth / 2,
				top + 2, Graphics.TOP | Graphics.HCENTER, 255, 255, 255, 0, 0,
				0);
	}

	/**
	 * Closes the stream, then the connection, each in its own try, so a failing stream close does
	 * not prevent the connection close. The fields are not cleared.
	 */
	static void closeConnection(DownloadRequest request) {
		if (request.stream != null) {
			try {
				request.stream.close();
			} catch (Exception e) {
			}
		}
		if (request.connection != null) {
			try {
				request.connection.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Moves the cursor down one item. It moves the cursor row until it reaches the last visible
	 * row, then scrolls the window; from the last item it wraps to the top. With 5 items and 3
	 * rows, (width 0, count 2) becomes (1, 2), and (2, 2) becomes (0, 0).
	 */
	static void scrollImageListDown(ImageSet contacts) {
		if (contacts.count + contacts.width < contacts.index - 1) {
			if (contacts.count == contacts.height - 1) {
				contacts.width++;
			} else {
				contacts.count++;
			}
		} else {
			contacts.width = 0;
			contacts.count = 0;
		}
	}

	/**
	 * Sets up an ImageSet: index is the item count, height the visible rows, and the window and
	 * cursor start at 0. icons must hold at least labels.length entries.
	 */
	static void initImageList(ImageSet contacts, String[] labels,
			Image[] icons, int visible) {
		contacts.index = labels.length;

		contacts.height = visible;
		contacts.width = 0;
		contacts.count = 0;

		contacts.names = new String[labels.length];
		for (int i = 0; i < contacts.index; i++) {
			contacts.names[i] = labels[i];
		}

		contacts.frames = new Image[labels.length];
		for (int i = 0; i < contacts.index; i++) {
			contacts.frames[i] = icons[i];
		}
	}

	/**
	 * Moves the cursor up one entry, scrolling the window when the cursor is on the first visible
	 * row; from the first entry it wraps to the last. With 5 entries and 3 rows, the wrap sets
	 * length 2 and position 2 (entry 4); with 2 entries it sets length 1 and position 0.
	 */
	static void scrollTextListUp(FileEntries entries) {
		if (entries.length + entries.position > 0) {
			if (entries.length == 0) {
				entries.position--;
			} else {
				entries.length--;
			}
		} else {
			if (entries.count > entries.offset - 1) {
				entries.length = entries.offset - 1;
				entries.position = entries.count - entries.offset;
			} else {
				entries.length = entries.count - 1;
				entries.position = 0;
			}
		}
	}

	/**
	 * Sets up a FileEntries with every entry flagged selected, so all names draw in black.
	 */
	static void initTextList(FileEntries entries, String[] entriesLabels,
			int visible) {
		entries.count = entriesLabels.length;

		entries.offset = visible;
		entries.position = 0;
		entries.length = 0;

		entries.names = new String[entriesLabels.length];
		entries.selected = new boolean[entriesLabels.length];

		for (int i = 0; i < entries.count; i++) {
			entries.names[i] = entriesLabels[i];
			entries.selected[i] = true;
		}
	}

	/**
	 * As initTextList, but takes each entry's selected flag from flags, which must be at least as
	 * long as entriesLabels.
	 */
	static void initTextListFlags(FileEntries entries, String[] entriesLabels,
			int visible, boolean[] flags) {
		entries.count = entriesLabels.length;

		entries.offset = visible;
		entries.position = 0;
		entries.length = 0;

		entries.names = new String[entriesLabels.length];
		entries.selected = new boolean[entriesLabels.length];

		for (int i = 0; i < entries.count; i++) {
			entries.names[i] = entriesLabels[i];
			entries.selected[i] = flags[i];
		}
	}

	/**
	 * Advances to the next label, wrapping from the last (index - 1) back to 0.
	 */
	static void nextItem(MenuItem item) {
		item.count++;

		if (item.count > item.index - 1) {
			item.count = 0;
		}
	}

	/**
	 * Copies the labels into a new array, sets index to their count and selects label 0.
	 */
	static void initItems(MenuItem item, String[] items) {
		int length = item.index = items.length;
		item.count = 0;

		item.labels = new String[item.index];
		for (int i = 0; i < length; i++) {
			item.labels[i] = items[i];
		}
	}

	// Код 1 — вверх, 6 — вниз; true, если клавиша обработана
	static boolean handleImageListKey(ImageSet contacts, int action) {
		boolean handled = true;
		boolean movedUp = false;
		if (action == 1) {
			scrollImageListUp(contacts);
			movedUp = true;
		}
		// Only 1 and 6 are handled; any other code leaves handled as movedUp, which is true only
		// for 1.
		if (action == 6) {
			scrollImageListDown(contacts);
		} else {
			handled = movedUp;
		}
		return handled;
	}

	// Код 1 — вверх, 6 — вниз; true, если клавиша обработана
	static boolean handleTextListKey(FileEntries entries, int action) {
		boolean handled = true;
		boolean movedUp = false;
		if (action == 1) {
			scrollTextListUp(entries);
			movedUp = true;
		}
		// Same rule as handleImageListKey: true for 1 and 6, false for anything else.
		if (action == 6) {
			scrollTextListDown(entries);
		} else {
			handled = movedUp;
		}
		return handled;
	}

	// Код 2 — влево, 5 — вправо; true, если клавиша обработана
	static boolean handleItemKey(MenuItem item, int action) {
		boolean handled = true;
		boolean movedBack = false;
		if (action == 2) {
			prevItem(item);
			movedBack = true;
		}
		// True for 2 and 5, false for any other code.
		if (action == 5) {
			nextItem(item);
		} else {
			handled = movedBack;
		}
		return handled;
	}

	/**
	 * Maps a touch point to the key drawn under it, setting keyCode, gridCol, gridRow and inKeypad
	 * along the way.
	 */
	static int getKeyFromPoint(int x, int y) {
		keyCode = 1000000;

		inKeypad = false;
		if (MainCanvas2.rawHeight >= MainCanvas2.rawWidth) {
			// Example in portrait with screenHeight 100 and 10-pixel cells: (15, 125) gives column
			// 1, row 2, which is keyCancel on the navigation page and '5' on the digit page. (15,
			// 95) also gives row 0, because -5 / 10 truncates to 0, but inKeypad is false, so no
			// key is found.
			gridCol = x / baseWidth;
			gridRow = (y - screenHeight) / baseHeight;

			if (y >= screenHeight) {
				inKeypad = true;
			}
		} else {
			gridCol = (x - screenWidth) / baseWidth;
			gridRow = y / baseHeight;

			if (x >= screenWidth) {
				inKeypad = true;
			}
		}

		// The > comparison binds tighter than &, so this is keypadVisible & (gridCol > -1).
		boolean columnValid = keypadVisible & gridCol > -1;

		if (gridRow > -1 & columnValid & inKeypad) {
			// Переключатель страниц клавиатуры
			if ((gridCol == 3) & (gridRow > 1)) {
				secondPage = !secondPage;
				return keyCode = 2000000;
			}

			// Row 0 and the 0 key are mapped the same on both pages, matching the keys drawn on
			// both.
			if ((gridCol == 0) & (gridRow == 0)) {
				return keyCode = PaintCanvas3.keyLeftSoft;
			}

			if ((gridCol == 3) & (gridRow == 0)) {
				return keyCode = PaintCanvas3.keyBack;
			}

			if ((gridCol == 1) & (gridRow == 0)) {
				return keyCode = '*';
			}

			if ((gridCol == 2) & (gridRow == 0)) {
				return keyCode = '#';
			}

			if ((gridCol == 3) & (gridRow == 1)) {
				return keyCode = '0';
			}

			if (secondPage) {
				// The menu tap issues its request without returning, so it falls through to the
				// end and yields 1000000.
				if ((gridCol == 0) & (gridRow == 1) & menuKeyToolButton) {
					try {
						TallaVex.instance.platformRequest("showmenu");
					} catch (ConnectionNotFoundException e) {
					}
				}

				if ((gridCol == 1) & (gridRow == 1)) {
					return keyCode = PaintCanvas3.keyUp;
				}

				if ((gridCol == 1) & (gridRow == 2)) {
					return keyCode = PaintCanvas3.keyCancel;
				}

				if ((gridCol == 1) & (gridRow == 3)) {
					return keyCode = PaintCanvas3.keyDown;
				}

				if ((gridCol == 0) & (gridRow == 2)) {
					return keyCode = PaintCanvas3.keyLeft;
				}

				if ((gridCol == 2) & (gridRow == 2)) {
					return keyCode = PaintCanvas3.keyRight;
				}

				if ((gridCol == 0) & (gridRow == 3)) {
					return keyCode = PaintCanvas3.keySoftRight;
				}

				if ((gridCol == 2) & (gridRow == 3)) {
					return keyCode = PaintCanvas3.keyFire;
				}
			} else {
				if ((gridCol == 0) & (gridRow == 1)) {
					return keyCode = '1';
				}

				if ((gridCol == 1) & (gridRow == 1)) {
					return keyCode = '2';
				}

				if ((gridCol == 2) & (gridRow == 1)) {
					return keyCode = '3';
				}

				if ((gridCol == 0) & (gridRow == 2)) {
					return keyCode = '4';
				}

				if ((gridCol == 1) & (gridRow == 2)) {
					return keyCode = '5';
				}

				if ((gridCol == 2) & (gridRow == 2)) {
					return keyCode = '6';
				}

				if ((gridCol == 0) & (gridRow == 3)) {
					return keyCode = '7';
				}

				if ((gridCol == 1) & (gridRow == 3)) {
					return keyCode = '8';
				}

				if ((gridCol == 2) & (gridRow == 3)) {
					return keyCode = '9';
				}
			}
		}

		return keyCode;
	}

	/**
	 * Absolute index of the cursor item: window offset plus cursor row.
	 */
	static int getImageListIndex(ImageSet contacts) {
		return contacts.width + contacts.count;
	}

	/**
	 * Absolute index of the cursor entry: window offset plus cursor row.
	 */
	static int getTextListIndex(FileEntries entries) {
		return entries.position + entries.length;
	}

	/**
	 * Reads the HTTP status and, on 200, opens the response stream and records its content type. A
	 * failure sets done and puts status text in url. For example, a 404 gives "Ошибка HTTP: 404",
	 * and a request already done stays at responseCode -1.
	 */
	static DownloadRequest fetchResponse(DownloadRequest request) {
		request.responseCode = -1;
		if (!request.done) {
			try {
				request.responseCode = request.connection.getResponseCode();
			} catch (Exception e3) {
				request.done = true;
				request.url = "Нет ответа";
			}
		}

		if (!request.done & request.responseCode != 200) {
			request.done = true;
			request.url = "Ошибка HTTP: "
					+ Integer.toString(request.responseCode);
		}

		if (!request.done) {
			try {
				request.stream = request.connection.openInputStream();
				contentType = request.connection.getType();

				// contentLength is passed as the languageCode to charAt by both readers, so 1
				// selects cyrillicCharsetA.
				request.contentLength = 1;

			} catch (Exception e5) {
				request.done = true;
				request.url = "Нет доступа";
			}
		}

		return request;
	}

	/**
	 * Progress bar whose text is the value relative to the midpoint: with max 100, value 75 shows
	 * "+25", 50 shows "0" and 20 shows "-30". A max of 0 is treated as 1.
	 */
	static void drawSignedProgress(Graphics g, int left, int top, int right,
			int bottom, int max, int value) {
		g.setColor(196, 196, 196);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(64, 64, 64);
		g.drawRect(left, top, right - left, bottom - top);
		g.setColor(0, 0, 255);
		if (max == 0) {
			max = 1;
		}
		// The bar is filled to (inner width) * value / max, so an inner width of 96 at value 25 of
		// 100 fills 24 pixels.
		drawGradientBox(g, left + 2, top + 2, (right - left - 4) * value / max,
				bottom - top - 3, false, 0, 0, 230, true);
		g.setColor(60, 60, 60);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		String text = Integer.toString(value - max / 2);
		drawSmallOutlinedText(g, value - max / 2 > 0 ? "+" + text : text, left
				+ (right - left) / 2, (bottom - top) / 2 + top
				- getSmallFontHeight() / 2, Graphics.TOP | Graphics.HCENTER,
				60, 60, 60, 255, 255, 255);
	}

	/**
	 * Horizontal counterpart of drawSliderTrackChrome, without the one-pixel shift. The thumb's
	 * left is left + (right - left - handleSize) * value / max, so 0 to 100 with a 20-pixel handle
	 * and value 3 of 4 spans 60 to 80.
	 */
	static void drawHSliderTrack(Graphics g, int left, int top, int right,
			int bottom, int max, int value, int handleSize) {
		g.setColor(128, 128, 128);
		g.fillRect(left, top, right - left + 1, bottom - top + 1);
		g.setColor(160, 160, 160);
		g.drawRect(left, top, right - left, bottom - top);
		barWidth = handleSize;
		if (max != 0) {
			drawCheckButton(g, "", left + (right - left - barWidth) * value
					/ max, top, barWidth + left + (right - left - barWidth)
					* value / max, bottom, false, false);
		}
	}

	/**
	 * Sets the bold small system font, then draws with a one-pixel outline through drawStyledText.
	 */
	static void drawSmallOutlinedText(Graphics g, String text, int x, int y,
			int anchor, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		drawOutlinedText(g, text, x, y, anchor, r1, g1, b1, r2, g2, b2);
	}

	/**
	 * Bold large font, then drawShadowText.
	 */
	static void drawBigShadowText(Graphics g, String str, int x, int y,
			int anchor, int r, int gC, int b, boolean border) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		drawShadowText(g, str, x, y, anchor, r, gC, b, border);
	}

	/**
	 * Radio mark two pixels smaller than the font height, with its label starting one pixel past a
	 * font height to the right. Unchecked is black on a grey outline, checked dark blue on a light
	 * blue outline.
	 */
	static void drawRadioItem(Graphics g, String str, int x, int y,
			boolean checked) {
		drawOrb(g, x, y, checked, getSmallFontHeight() - 2);
		if (!checked) {
			drawPlainOutlinedText(g, str, getSmallFontHeight() + x + 1, y,
					Graphics.TOP | Graphics.LEFT, 0, 0, 0, 192, 192, 192);
		} else {
			drawPlainOutlinedText(g, str, getSmallFontHeight() + x + 1, y,
					Graphics.TOP | Graphics.LEFT, 48, 111, 160, 96, 222, 255);
		}
	}

	// Читает не более одного символа, пока последняя строка не закончилась переводом строки
	static String readFirstChar(DownloadRequest request) {
		// readByte2 holds the last byte readLine read, so once a line has ended in 10 this returns
		// "". Only a byte other than -1 is mapped through charAt; a read failure sets done with
		// "Обрыв связи".
		lineName = "";
		if (!request.done) {
			try {
				if ((readByte = request.stream.read()) != -1 & readByte2 != 10) {
					lineName = charAt(readByte, request.contentLength);
				}
			} catch (Exception e6) {
				request.done = true;
				request.url = "Обрыв связи";
			}
		}
		return lineName;
	}

	/**
	 * Shows value as a whole percent of max: value 30 of 120 fills a quarter and shows "25%". A
	 * max of 0 is treated as 1.
	 */
	static void drawPercentProgress(Graphics g, int left, int top, int right,
			int bottom, int max, int value) {
		g.setColor(196, 196, 196);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(64, 64, 64);
		g.drawRect(left, top, right - left, bottom - top);
		g.setColor(0, 0, 255);
		if (max == 0) {
			max = 1;
		}
		drawGradientBox(g, left + 2, top + 2, (right - left - 4) * value / max,
				bottom - top - 3, false, 0, 0, 230, true);
		g.setColor(60, 60, 60);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		drawSmallOutlinedText(g, Integer.toString(value * 100 / max) + "%",
				left + (right - left) / 2, top + 3, Graphics.TOP
						| Graphics.HCENTER, 60, 60, 60, 255, 255, 255);
	}

	/**
	 * Draws the text four times at one-pixel offsets in the outline colour, then once in the fill
	 * colour on top; the order keeps the fill visible.
	 */
	static void drawOutlinedText(Graphics g, String text, int x, int y,
			int anchor, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setColor(r2, g2, b2);

		drawStyledText(g, text, x + 1, y, anchor);
		drawStyledText(g, text, x - 1, y, anchor);

		drawStyledText(g, text, x, y - 1, anchor);
		drawStyledText(g, text, x, y + 1, anchor);

		g.setColor(r1, g1, b1);
		drawStyledText(g, text, x, y, anchor);
	}

	/**
	 * With border true, a light grey copy one pixel down and right is drawn first, so the coloured
	 * text sits above it.
	 */
	static void drawShadowText(Graphics g, String str, int x, int y,
			int anchor, int r, int gC, int b, boolean border) {
		if (border) {
			g.setColor(180, 180, 180);
			drawStyledText(g, str, x + 1, y + 1, anchor);
		}

		g.setColor(r, gC, b);
		drawStyledText(g, str, x, y, anchor);
	}

	/**
	 * System bold small font height plus 2 pixels; with the custom font, BitmapFont2's line
	 * height. Used as the row height for titles, lists and soft keys.
	 */
	static int getSmallFontHeight() {
		return !MainCanvas2.useCustomFont ? Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 2 : BitmapFont2
				.getLineHeight();
	}

	/**
	 * Below 100 percent the channel is scaled proportionally; at 100 or above, 4 is added per
	 * point above 100. The result is clamped to 0 to 255, so scaleColor(196, 50) is 98 and
	 * scaleColor(196, 120) is 196 + 80 = 276, clamped to 255.
	 */
	static int scaleColor(int v, int percent) {
		int result = (percent < 100) ? (v * percent) / 100 : ((percent - 100) * 4) + v;
		result = result < 0 ? 0 : result;
		result = result > 255 ? 255 : result;

		return result;
	}

	/**
	 * Measures with the bold small system font, or with BitmapFont2 when the custom font is on.
	 */
	static int getStringWidth(String str) {
		return !MainCanvas2.useCustomFont ? Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(str)
				: BitmapFont2.getTextWidth(str, false, true);
	}

	/**
	 * Appends bytes, each mapped by charAt, until end of stream or byte 10; the 10 is not included
	 * and stays in readByte2. For three bytes ending in 10, the first two are appended and the
	 * loop stops. On an exception the partial line is returned, done is set and url becomes "Обрыв
	 * связи".
	 */
	static String readLine(DownloadRequest request) {
		lineName = "";
		if (!request.done) {
			try {
				while (!((readByte2 = request.stream.read()) == -1 | readByte2 == 10)) {
					lineName += charAt(readByte2, request.contentLength);
				}
			} catch (Exception e7) {
				request.done = true;
				request.url = "Обрыв связи";
			}
		}
		return lineName;
	}

	/**
	 * Vertical slider with a square thumb as tall as the track is wide.
	 */
	static void drawSlider(Graphics g, int left, int top, int right,
			int bottom, int max, int value) {
		drawSliderTrackChrome(g, left, top, right, bottom, max, value, right
				- left);
	}

	/**
	 * Shows the percent with one decimal. Value 1 of 3 gives barWidth 33 and tenths 333 - 330 = 3,
	 * so "33.3%"; value 1 of 200 gives "0.5%". The bar is skipped for max 0, but the text divides
	 * by max.
	 */
	static void drawDecimalPercentProgress(Graphics g, int left, int top,
			int right, int bottom, int max, int value, int extra) {
		g.setColor(196, 196, 196);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(64, 64, 64);
		g.drawRect(left, top, right - left, bottom - top);
		g.setColor(0, 0, 255);
		if (max != 0) {
			drawGradientBox(g, left + 2, top + 2, (right - left - 4) * value
					/ max, bottom - top - 3, false, 0, 0, 230, true);
		}
		g.setColor(60, 60, 60);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		barWidth = value * 100 / max;
		percentTenths = value * 1000 / max;
		percentTenths -= barWidth * 10;
		drawSmallOutlinedText(g, Integer.toString(barWidth) + "."
				+ Integer.toString(percentTenths) + "%", left + (right - left)
				/ 2, top + 3, Graphics.TOP | Graphics.HCENTER, 60, 60, 60, 255,
				255, 255);
	}

	/**
	 * Horizontal slider whose thumb is (right - left) * visible / total wide; total must be
	 * nonzero.
	 */
	static void drawHSliderRatio(Graphics g, int left, int top, int right,
			int bottom, int max, int value, int visible, int total) {
		drawHSliderTrack(g, left, top, right, bottom, max, value,
				(right - left) * visible / total);
	}

	/**
	 * Title strip like drawTitle's, without the full-screen raised box underneath.
	 */
	static void drawTitleBar(Graphics g, String title) {
		int width = screenWidth;
		g.setColor(0, 0, 196);
		g.setColor(0, 0, 196);
		g.fillRect(3, 3, width - 6, getSmallFontHeight() - 1);
		drawGradientBox(g, 3, 3, width - 5, getSmallFontHeight(), false, 0, 0,
				196, true);
		g.setColor(0, 0, 196);
		g.drawRect(3, 3, width - 6, getSmallFontHeight() - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.setColor(96, 96, 96);
		g.clipRect(0, 0, screenWidth - 4, getSmallFontHeight() + 5);
		drawStyledText(g, title, width / 2 + 1, 5, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(255, 255, 255);
		drawStyledText(g, title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Plain small black text through drawStyledText.
	 */
	static void drawSmallLabel(Graphics g, String text, int x, int y,
			int anchor) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		drawStyledText(g, text, x, y, anchor);
	}

	/**
	 * Plain small font, then the one-pixel outline of drawOutlinedText.
	 */
	static void drawPlainOutlinedText(Graphics g, String text, int x, int y,
			int anchor, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		drawOutlinedText(g, text, x, y, anchor, r1, g1, b1, r2, g2, b2);
	}

	/**
	 * Plain large font, then drawShadowText.
	 */
	static void drawPlainBigShadowText(Graphics g, String str, int x, int y,
			int anchor, int r, int gC, int b, boolean border) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_LARGE));
		drawShadowText(g, str, x, y, anchor, r, gC, b, border);
	}

	/**
	 * Draws one character at a time at fixed steps, ignoring glyph widths, so with spacing 7 the
	 * text "abc" lands at x, x + 7 and x + 14. Text is black, with an optional grey shadow one
	 * pixel down and right.
	 */
	static void drawSpacedText(Graphics g, String text, int x, int y,
			int anchor, int spacing, boolean bold, boolean shadow) {
		if (bold) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
		} else {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
		}
		for (int i = 0; i < text.length(); i++) {
			if (shadow) {
				g.setColor(180, 180, 180);
				g.drawChar(text.charAt(i), i * spacing + x + 1, y + 1, anchor);
			}
			g.setColor(0, 0, 0);
			g.drawChar(text.charAt(i), i * spacing + x, y, anchor);
		}
	}

	/**
	 * The box width assumes about 6 pixels per character and centres on x: "Save" gives a box from
	 * x - 13, 27 wide and 12 tall, starting 25 pixels below y. useBiFont true draws white text on
	 * navy with a dotted grey frame, then restores the solid stroke.
	 */
	static void drawTooltip(Graphics g, String text, int x, int y, boolean useBiFont) {
		if (!useBiFont) {
			g.setColor(255, 255, 255);
			g.fillRect(x - text.length() * 3 - 1, y + 25, text.length() * 6 + 3, 12);
			drawSmallLabel(g, text, x, y + 27, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(0, 0, 128);
			g.fillRect(x - text.length() * 3 - 1, y + 25, text.length() * 6 + 3, 12);
			drawPlainShadowText(g, text, x, y + 27, Graphics.TOP | Graphics.HCENTER, 255, 255, 255, false);
			g.setColor(196, 196, 196);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(x - text.length() * 3 - 1, y + 25, text.length() * 6 + 2, 11);
			g.setStrokeStyle(Graphics.SOLID);
		}
	}

	/**
	 * Icon title strip without the full-screen box; the icon is drawn after the clip reset so it
	 * is not cut to the text strip.
	 */
	static void drawTitleBarWithIcon(Graphics g, String title, Image icon) {
		int width = screenWidth;
		g.setColor(0, 0, 196);
		g.fillRect(3, 3, width - 6, getSmallFontHeight() - 1);
		drawGradientBox(g, 3, 3, width - 5, getSmallFontHeight(), false, 0, 0,
				196, true);
		g.setColor(0, 0, 196);
		g.drawRect(3, 3, width - 6, getSmallFontHeight() - 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.clipRect(0, 0, screenWidth - 6, getSmallFontHeight() + 5);
		g.setColor(96, 96, 96);
		drawStyledText(g, title, icon.getWidth() + 6, 5, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(255, 255, 255);
		drawStyledText(g, title, icon.getWidth() + 5, 4, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(icon, 4, getSmallFontHeight() / 2 + 3, Graphics.VCENTER
				| Graphics.LEFT);
	}

	/**
	 * Soft-key labels only, with no bar behind them and with grey shadows; disabled labels sit one
	 * pixel lower in grey.
	 */
	static void drawSoftKeysShadowed(Graphics g, String leftLabel,
			boolean leftEnabled, String rightLabel, boolean rightEnabled) {
		if (leftEnabled) {
			drawPlainShadowText(g, leftLabel, 4, screenHeight - 1,
					Graphics.BOTTOM | Graphics.LEFT, 0, 0, 0, true);
		} else {
			drawPlainShadowText(g, leftLabel, 4, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT, 160, 160, 160, true);
		}
		if (rightEnabled) {
			drawPlainShadowText(g, rightLabel, screenWidth - 5,
					screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, 0, 0,
					0, true);
		} else {
			drawPlainShadowText(g, rightLabel, screenWidth - 5, screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT, 160, 160, 160, true);
		}
	}

	/**
	 * Moves the cursor up one item, scrolling the window at the first visible row; from the first
	 * item it wraps to the last. With 5 items and 3 rows the wrap gives count 2 and width 2, which
	 * is item 4.
	 */
	static void scrollImageListUp(ImageSet contacts) {
		if (contacts.count + contacts.width > 0) {
			if (contacts.count == 0) {
				contacts.width--;
			} else {
				contacts.count--;
			}
		} else {
			if (contacts.index > contacts.height - 1) {
				contacts.count = contacts.height - 1;
				contacts.width = contacts.index - contacts.height;
			} else {
				contacts.count = contacts.index - 1;
				contacts.width = 0;
			}
		}
	}

	/**
	 * Moves the cursor down, scrolling once it reaches row offset - 1; from the last entry it
	 * wraps to position 0, length 0.
	 */
	static void scrollTextListDown(FileEntries entries) {
		if (entries.length + entries.position < entries.count - 1) {
			if (entries.length == entries.offset - 1) {
				entries.position++;
			} else {
				entries.length++;
			}
		} else {
			entries.position = 0;
			entries.length = 0;
		}
	}

	/**
	 * Steps back one label, wrapping from 0 to the last (index - 1).
	 */
	static void prevItem(MenuItem item) {
		item.count--;

		if (item.count < 0) {
			item.count = item.index - 1;
		}
	}

	/**
	 * Progress bar showing value itself; max 0 is replaced by 1 only for the bar width.
	 */
	static void drawValueProgress(Graphics g, int left, int top, int right,
			int bottom, int max, int value) {
		g.setColor(196, 196, 196);
		g.fillRect(left, top, right - left, bottom - top);
		g.setColor(64, 64, 64);
		g.drawRect(left, top, right - left, bottom - top);
		g.setColor(0, 0, 255);
		drawGradientBox(g, left + 2, top + 2, (right - left - 4) * value
				/ (max == 0 ? 1 : max), bottom - top - 3, false, 0, 0, 230,
				true);
		g.setColor(60, 60, 60);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		drawSmallOutlinedText(g, Integer.toString(value), left + (right - left)
				/ 2, (bottom - top) / 2 + top - getSmallFontHeight() / 2,
				Graphics.TOP | Graphics.HCENTER, 60, 60, 60, 255, 255, 255);
	}

	/**
	 * Plain large font, then drawOutlinedString with the system font.
	 */
	static void drawPlainBigOutlinedString(Graphics g, String str, int x,
			int y, int anchor, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_LARGE));
		drawOutlinedString(g, str, x, y, anchor, r1, g1, b1, r2, g2, b2);
	}

	/**
	 * Bold small font, then drawShadowText.
	 */
	static void drawSmallShadowText(Graphics g, String str, int x, int y,
			int anchor, int r, int gC, int b, boolean border) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		drawShadowText(g, str, x, y, anchor, r, gC, b, border);
	}

	/**
	 * Same outline-then-fill order as drawOutlinedText, but calls g.drawString directly, so the
	 * custom bitmap font is never used here.
	 */
	static void drawOutlinedString(Graphics g, String str, int x, int y,
			int anchor, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setColor(r2, g2, b2);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x - 1, y, anchor);

		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);

		g.setColor(r1, g1, b1);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Second part of the lookup string charAt builds, placed after spacePadding.
	 */
	static String asciiCharset = " !\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ ";

	/**
	 * Third part of the lookup string when languageCode is 1.
	 */
	static String cyrillicCharsetA = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u2561\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";

	/**
	 * Third part of the lookup string when languageCode is 2.
	 */
	static String cyrillicCharsetB = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u040e\u045e\u0451\u00a4\u0490\u00a6\u00a7-\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0401\u0491\u2561\u00b6\u00b7-\u2116\u0454\u00bb\u0458\u0405\u0455\u0457\u044e\u0430\u0431\u0446\u0434\u0435\u0444\u0433\u0445\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u044f\u0440\u0441\u0442\u0443\u0436\u0432\u044c\u044b\u0437\u0448\u044d\u0449\u0447\u044a\u042e\u0410\u0411\u0426\u0414\u0415\u0424\u0413\u0425\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u042f\u0420\u0421\u0422\u0423\u0416\u0412\u042c\u042b\u0417\u0428\u042d\u0429\u0427\u042a";

	static String pendingText;

	/**
	 * Leading part of the lookup string, placed before asciiCharset so that low byte values index
	 * into it.
	 */
	static String spacePadding = "                                ";

	/**
	 * Most recent request created by openConnection; each call replaces it.
	 */
	static DownloadRequest connection = null;
	/**
	 * MIME type of the last response opened by fetchResponse.
	 */
	static String contentType;

	/**
	 * Returns the one-character string at charCode in spacePadding + asciiCharset + the chosen
	 * table. languageCode 1 picks cyrillicCharsetA, 2 picks cyrillicCharsetB, and any other value
	 * returns "". A code past the end of the combined string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String charAt(int charCode, int languageCode) {
		// Символ по коду байта в выбранной таблице

		String language = languageCode == 1 ?
				(spacePadding + asciiCharset + cyrillicCharsetA).toString().substring(charCode, charCode+1) : "";

		language = languageCode == 2 ?
				(spacePadding + asciiCharset + cyrillicCharsetB).toString().substring(charCode, charCode+1) : language;

		return language;
	}

	/**
	 * Creates a fresh request with its fields cleared and opens it as an HttpConnection. Any
	 * failure, including a URL that is not HTTP, sets done with "Нет соединения", so fetchResponse
	 * and the readers skip it.
	 */
	static DownloadRequest openConnection(String url) {
		connection = new DownloadRequest();
		connection.connection = null;
		connection.stream = null;
		connection.done = false;
		connection.url = "";

		try {
			connection.connection = (HttpConnection) Connector.open(url);

		} catch (Exception ok) {
			connection.done = true;
			connection.url = "Нет соединения";
		}

		return connection;
	}

	/**
	 * Scratch shared by the readers: readByte holds readFirstChar's byte, readByte2 the last byte
	 * readLine read, and lineName the text returned by either.
	 */
	static int readByte;
	static int readByte2;
	static String lineName;

	/**
	 * Key codes stored as negative ints; getKeyFromPoint returns the like-named constants of
	 * PaintCanvas3, not these.
	 */
	static int keyLeftSoft = -26; // 0xFFFFFFE6
	static int keyUp = -59; // 0xFFFFFFC5
	static int keyDown = -60;
	static int keyFire = -61; // 0xFFFFFFC3
	static int keyLeft = -62; // 0xFFFFFFC2
	static int keyRightSoft = -12; // 0xFFFFFFF4
	static int keyRight = -11; // 0xFFFFFFF5
}
