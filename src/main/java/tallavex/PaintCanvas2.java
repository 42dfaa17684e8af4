/*
 * Full-screen menu canvas that shows a 5×3 grid of 15 cells for one of three tabs picked by the
 * static tab, with selected (0–14) as the highlighted cell. Direction keys, keypad diagonals and
 * touch move selected. Confirming writes it into PaintCanvas3 static fields (toolMode and
 * paintAlpha for tab 0, mirrorY plus a pendingCommand name for tab 1, mirrorX plus a
 * pendingCommand name for tab 2) and switches the display back to TallaVex.workScreen; key 0 opens
 * a TipScreen with help for the cell instead. paint draws the whole grid only when layoutDirty is
 * set, or on every paint for two platform tags; otherwise it only moves the selection frame from
 * prevSelected to selected. Held keys are replayed by a Timer running RepeatTask, which re-sends
 * lastKey only after paint has set painted, so each repeat waits for the previous redraw.
 */
package tallavex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas2 extends Canvas implements CommandListener
{
/**
 * Indexed as [Strings.language][tab][selected]: two language sets, each with three tabs of 15
 * labels matching the 15 grid cells; paint shows the entry for the current cell as the title.
 */
static String[][][] menuLabels = { { { "Карандаш", "Кисть", "Инвертор", "Заливка", "Заливка 2", "Линия", "Эллипс", "Круг", "Эллипс 2", "Круг 2", "Рамка", "Кывадрат", "Полилиния", "Треугольник", "Текст" }, { "Uni-палитра", "Сглаживание", "Огранка", "Градиент", "Цветность", "Контраст", "Яркость", "Цвет", "Гамма", "Доп.эффекты", "Сканлайн 2x", "3D", "Обрисовка", "Тень", "Свечение" }, { "Выделить", "Снять выд-ние", "Вырезать", "Копировать", "Вставить", "Очистить", "Закрасить", "Обратить всё", "Обратить", "Спецвставка", "Сдвиг", "Дубликат", "Мозаика", "Отразить", "Повернуть" } }, { { "Pen", "Brush", "Invertor", "Fill", "Fill 2", "Line", "Circle", "Fill circle", "Circle 2", "Fill circle 2", "Frame", "Fill frame", "Polyline", "Triangle", "Text" }, { "Uni-palette", "Blur", "Bevel", "Gradient", "Colorizer", "Contrast", "Brightness", "Color", "Gamma", "Add.effs", "Scanline 2x", "3D", "Stroke", "Shadow", "Glow" }, { "Select", "Deselect", "Cut", "Copy", "Paste", "Clear sel", "Fill sel", "Invert all", "Invert", "SuperPaste", "Shift", "Duplicate", "Tile", "Mirror", "Rotate" } } };
/**
 * One title icon per tab, indexed by tab in paint.
 */
static Image[] titleImages = new Image[3];
/**
 * Screen size used for grid pitch, origin, clip reset and touch hit-testing.
 */
static int screenWidth;
static int screenHeight;
/**
 * Chooses between 16-pixel cells and squareCellSize cells; paint sets it true when canvasWidth
 * exceeds 170 and autoScale is on.
 */
static boolean largeCells = false;
/**
 * Key code being auto-repeated, set by keyRepeated and re-sent by RepeatTask.
 */
static int lastKey = 0;
/**
 * Handshake with RepeatTask: paint sets it at the end of its full path, and the task clears it
 * before re-sending a key, so a tick that finds it false does nothing.
 */
static boolean painted = false;
/**
 * Timer ticks since the current repeat began; reset to 0 by keyRepeated and raised by RepeatTask.
 */
static int repeatTicks;
/**
 * 0, 1 or 2; selects the icon sheet, the label row and the PaintCanvas3 field that receives
 * selected.
 */
static int tab;
/**
 * Grid pitch, recomputed on each paint; with screenWidth 240, cellWidth is (240 - 5) / 5 = 47.
 */
static int cellWidth;
static int cellHeight;
/**
 * Loop counter shared by every drawing loop in paint.
 */
static int cellIndex;
/**
 * Starts true so the first paint draws the whole grid; set again when the canvas size changes.
 */
boolean layoutDirty = true;
Timer repeatTimer;
RepeatTask repeatTask;
/**
 * Centre of cell 0; with screenWidth 240, originX is (240 - 100) / 8 + 13 = 30.
 */
static int originX;
static int originY;
/**
 * Highlighted cell, 0–14: row is selected / 5, column is selected % 5. The move methods keep it in
 * range only if it starts in range.
 */
static int selected;
/**
 * Cell whose frame was last drawn; paint repaints that frame grey before drawing the new one.
 */
static int prevSelected;

/**
 * Any exception from full-screen mode is ignored, so construction goes on to register the
 * listener.
 */
public PaintCanvas2()
{
  try {
    this.setFullScreenMode(true);
  } catch (Exception ex) {
  }
  try {
    setupCommands();
  } catch (Exception ex) {
    ex.printStackTrace();
  }
}

/**
 * Registers this canvas as its own command listener; commandAction is empty, so commands have no
 * effect.
 */
private void setupCommands()
  throws Exception
{
  this.setCommandListener(this);
}

/**
 * Wraps within the column: from 12, 12 + 5 = 17 exceeds 14, so it becomes 2 in the top row.
 */
public void moveDown()
{
  selected += 5;
  if (selected > 14) {
    selected -= 15;
  }
}

public void commandAction(Command c, Displayable d)
{
}

/**
 * Wraps within the column: from 2, 2 - 5 = -3 becomes 12 in the bottom row.
 */
public void moveUp()
{
  selected -= 5;
  if (selected < 0)
    selected += 15;
}

/**
 * From the left column (selected % 5 == 0) it jumps to the right end of the same row, e.g. 5
 * becomes 9; otherwise it steps back one.
 */
public void moveLeft() {
  if (selected%5 == 0)
    selected += 4; else {
    selected -= 1;
  }
}

/**
 * Wraps within the row: from 9, 9 + 1 = 10 is a multiple of 5, so it becomes 5, the start of row
 * 1.
 */
public void moveRight() {
  selected += 1;
  if (selected%5 == 0)
    selected -= 5;
}

/**
 * The tests are separate ifs, not else-if, so one key can trigger several branches; only the key-0
 * branches return early.
 */
public void keyPressed(int key)
{
  // Left soft key or fire returns to the work screen; this branch by itself stores nothing from
  // selected.
  if ((key == PaintCanvas3.keyLeftSoft) | (key == PaintCanvas3.keyFire)) {
    PaintCanvas3.needsRedraw = true;
    TallaVex.display.setCurrent(TallaVex.workScreen);
  }
  // Key 48 ('0') stores selected in the tab's field and shows a tip built from a header and the
  // help row for the tab (rows 7, 8 and 10), then returns.
  if (key == 48) {
    if (tab == 0) {
      PaintCanvas3.paintAlpha = selected;
      TipScreen.mode = 3;

      TipScreen.message = (TipScreen.headers[9] + TipScreen.helpTexts[7][selected]);
      TipScreen.active = true;
      PaintCanvas3.setScreen(new TipScreen());
      return;
    }
    if (tab == 1) {
      PaintCanvas3.mirrorY = selected;

      TipScreen.mode = 3;
      TipScreen.message = (TipScreen.headers[10] + TipScreen.helpTexts[8][selected]);
      TipScreen.active = true;
      PaintCanvas3.setScreen(new TipScreen());
      return;
    }
    if (tab == 2) {
      PaintCanvas3.mirrorX = selected;

      TipScreen.mode = 3;
      TipScreen.message = (TipScreen.headers[11] + TipScreen.helpTexts[10][selected]);
      TipScreen.active = true;
      PaintCanvas3.setScreen(new TipScreen());
      return;
    }
  }

  // keyBack, '5' (53) and keyCancel apply the selection for the current tab and return to the work
  // screen.
  if ((key == PaintCanvas3.keyBack) | (key == 53) | (key == PaintCanvas3.keyCancel)) {
    if (tab == 0) {
      // Tab 0 stores the cell both as toolMode and as paintAlpha; lastCellX/lastCellY go to -1 and
      // animCounter to 0 as a reset for the chosen tool.
      PaintCanvas3.toolMode = selected;

      PaintCanvas3.lastCellX = -1;
      PaintCanvas3.lastCellY = -1;
      PaintCanvas3.paintAlpha = selected;
      PaintCanvas3.animCounter = 0;
      PaintCanvas3.hideOverlay = false;
      PaintCanvas3.forceRedraw = true;
    }
    if (tab == 1) {
      PaintCanvas3.mirrorY = selected;

      // Each cell index maps to one pendingCommand name; an index outside 0–14 would leave
      // pendingCommand unchanged.
      if (selected == 0) PaintCanvas3.pendingCommand = "Uni-Палитра";

      if (selected == 1) PaintCanvas3.pendingCommand = "Сглаживание";
      if (selected == 2) PaintCanvas3.pendingCommand = "Огранка";
      if (selected == 3) PaintCanvas3.pendingCommand = "Градиент";
      if (selected == 4) PaintCanvas3.pendingCommand = "Цветность";
      if (selected == 5) PaintCanvas3.pendingCommand = "Контраст";
      if (selected == 6) PaintCanvas3.pendingCommand = "Яркость";
      if (selected == 7) PaintCanvas3.pendingCommand = "Цвет";
      if (selected == 8) PaintCanvas3.pendingCommand = "Гамма";
      if (selected == 9) PaintCanvas3.pendingCommand = "Эффекты";
      if (selected == 10) PaintCanvas3.pendingCommand = "Сканлайн";
      if (selected == 11) PaintCanvas3.pendingCommand = "3D";
      if (selected == 12) PaintCanvas3.pendingCommand = "Обрисовка";
      if (selected == 13) PaintCanvas3.pendingCommand = "Тень";
      if (selected == 14) PaintCanvas3.pendingCommand = "Свечение";
    }
    if (tab == 2) {
      PaintCanvas3.mirrorX = selected;

      if (selected == 0) PaintCanvas3.pendingCommand = "Выделить";

      if (selected == 1) PaintCanvas3.pendingCommand = "Cнять выд-е";
      if (selected == 2) PaintCanvas3.pendingCommand = "Вырезать";
      if (selected == 3) PaintCanvas3.pendingCommand = "Копировать";
      if (selected == 4) PaintCanvas3.pendingCommand = "Вставить";
      if (selected == 5) PaintCanvas3.pendingCommand = "Очистить";
      if (selected == 6) PaintCanvas3.pendingCommand = "Закрасить";
      if (selected == 7) PaintCanvas3.pendingCommand = "Обратить всё";
      if (selected == 8) PaintCanvas3.pendingCommand = "Обратить";
      if (selected == 9) PaintCanvas3.pendingCommand = "Спецвставка";
      if (selected == 10) PaintCanvas3.pendingCommand = "Сдвиг";
      if (selected == 11) PaintCanvas3.pendingCommand = "Дубликат";
      if (selected == 12) PaintCanvas3.pendingCommand = "Мозаика";
      if (selected == 13) PaintCanvas3.pendingCommand = "Отразить";
      if (selected == 14) PaintCanvas3.pendingCommand = "Повернуть";
    }
    PaintCanvas3.needsRedraw = true;
    TallaVex.display.setCurrent(TallaVex.workScreen);
  }
  // keyToAction results 5, 2, 1 and 6 move right, left, up and down; serviceRepaints makes the
  // frame move before the call returns.
  if (MainCanvas2.keyToAction(key) == 5) {
    moveRight();
    repaint();
    serviceRepaints();
  }
  if (MainCanvas2.keyToAction(key) == 2) {
    moveLeft();
    repaint();
    serviceRepaints();
  }
  if (MainCanvas2.keyToAction(key) == 1) {
    moveUp();
    repaint();
    serviceRepaints();
  }
  if (MainCanvas2.keyToAction(key) == 6) {
    moveDown();
    repaint();
    serviceRepaints();
  }
  // '*' (42) on tab 1 and '#' (35) on tab 2 send commands that have no grid cell.
  if ((key == 42) & (tab == 1)) {
    PaintCanvas3.pendingCommand = "Широкий экран";
    PaintCanvas3.needsRedraw = true;
    TallaVex.display.setCurrent(TallaVex.workScreen);
  }
  if ((tab == 2) & (key == 35)) {
    PaintCanvas3.pendingCommand = "Центровка2";
    PaintCanvas3.needsRedraw = true;
    TallaVex.display.setCurrent(TallaVex.workScreen);
  }

  // diagonal moves on the numeric keypad
  if (key == '1') {
    // Each diagonal is two single moves that each wrap on their own: '1' from cell 0 gives moveUp
    // 0 → 10, then moveLeft 10 → 14.
    moveUp();
    moveLeft();
    repaint();
    serviceRepaints();
  }
  if (key == '3') {
    moveUp();
    moveRight();
    repaint();
    serviceRepaints();
  }
  if (key == '7') {
    moveDown();
    moveLeft();
    repaint();
    serviceRepaints();
  }
  if (key == '9') {
    moveDown();
    moveRight();
    repaint();
    serviceRepaints();
  }
}

/**
 * Static; true while a repeat timer is running, so further platform repeats are dropped.
 */
static boolean keyHeld = false;

/**
 * Any key release cancels the running timer, whatever its code; errors from cancel are ignored.
 */
public void keyReleased(int key)
{
  if (keyHeld) {
    try { this.repeatTimer.cancel(); } catch (Exception err) {
    }
    this.repeatTimer = null;
    this.keyHeld = false;
  }
}

/**
 * The first platform repeat fires the key once and starts a 150 ms timer. Later platform repeats
 * are ignored while keyHeld, so the timer alone sets the pace. repeatTicks restarts at 0 for
 * RepeatTask.
 */
public void keyRepeated(int key)
{
  if (this.keyHeld)
  {
    return;
  }

  lastKey = key;
  this.repeatTicks = 0;
  // The key is sent at once, before keyHeld is set and the timer starts.
  keyPressed(lastKey);

  this.keyHeld = true;
  this.repeatTimer = new Timer();
  this.repeatTask = new RepeatTask(this);
  // First tick after 150 ms, then every 150 ms until keyReleased cancels the timer.
  this.repeatTimer.schedule(this.repeatTask, 150L, 150L);
}

/**
 * Stops any running repeat timer when the canvas leaves the screen.
 */
protected void hideNotify()
{
  keyReleased(0);
}

protected void paint(Graphics g)
{
  // After pointerReleased sets pendingRelease, the next paint redraws only the keypad and skips
  // the grid and frame; painted is not set on this path.
  if (MainCanvas2.pendingRelease) {
    MainCanvas2.pendingRelease = false;
    Painter.drawKeypad(g);
  }
  else {
    // A size change updates the view size and forces a full layout below.
    if ((PaintCanvas3.lastWidth != this.getWidth()) | (PaintCanvas3.lastHeight != this.getHeight())) {
      PaintUtils.setViewSize(getWidth(), getHeight());
      this.layoutDirty = true;
    }
    Painter.drawKeypad(g);

    // Large cells are one fifth of the pattern sheet's width, and the offset centres them on the
    // cell origin; a sheet 160 wide gives 32 and 16.
    int squareCellSize = PaintCanvas3.patternImages[0].getWidth() / 5;
    int squareCellOffset = squareCellSize / 2;

    // Full layout: title, soft keys, grid and the stored selection, done once until layoutDirty is
    // set again.
    if (this.layoutDirty) {
      this.layoutDirty = false;

      Painter.drawTitleWithIcon(g, "", titleImages[tab]);
      Painter.drawSoftKeys(g, Strings.get(190), true, Strings.get(240), true);
      Painter.drawPlainOutlinedText(g, "0-?", PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 33, 255, 0, 0, 255, 255, 255);

      cellWidth = (screenWidth - 5) / 5;
      // The screen minus two small-font rows is split into three grid rows; height 320 with font
      // 16 gives (320 - 32) / 3 = 96.
      cellHeight = (screenHeight - Painter.getSmallFontHeight() * 2) / 3;

      // Large-cell mode drops the extra 8 pixels from originY.
      if ((PaintCanvas3.canvasWidth > 170) & PaintCanvas3.autoScale) {
        largeCells = true;
        originX = (screenWidth - 100) / 8 + 13;
        originY = 2 + Painter.getSmallFontHeight() + (screenHeight - 80) / 5;
      } else {
        originX = (screenWidth - 100) / 8 + 13;
        originY = 2 + Painter.getSmallFontHeight() + 8 + (screenHeight - 80) / 5;
      }

      // Each cell clips a window at column * cellWidth but draws the sheet at column * (cellWidth
      // - 16), so the window lands 16 * column pixels into the sheet; cell 7 (column 2, row 1)
      // shows the 16×16 tile at (32, 16). Anchor 20 is TOP|LEFT.
      if (tab == 0) {
        cellIndex = 0; while (cellIndex < 15) {
          if (!largeCells) {
            g.clipRect(originX - 8 + cellWidth * (cellIndex % 5), originY - 8 + cellHeight * (cellIndex / 5), 16, 16);
            g.drawImage(PaintCanvas3.buttonImages[0], originX - 8 + (cellWidth - 16) * (cellIndex % 5), originY - 8 + (cellHeight - 16) * (cellIndex / 5), 20);
            // clipRect intersects with the current clip, so the full-screen clip is restored
            // before the next cell.
            g.setClip(0, 0, screenWidth, screenHeight);
          } else {
            g.clipRect(originX - squareCellOffset + cellWidth * (cellIndex % 5), originY - squareCellOffset + cellHeight * (cellIndex / 5), squareCellSize, squareCellSize);
            g.drawImage(PaintCanvas3.buttonImages[1], originX - squareCellOffset + (cellWidth - squareCellSize) * (cellIndex % 5), originY - squareCellOffset + (cellHeight - squareCellSize) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          cellIndex += 1;
        }

        // After drawing, selected reloads from the stored value, so the grid opens on the last
        // choice for this tab.
        selected = PaintCanvas3.paintAlpha;
      }
      if (tab == 1) {
        cellIndex = 0; while (cellIndex < 15) {
          if (!largeCells) {
            g.clipRect(originX - 8 + cellWidth * (cellIndex % 5), originY - 8 + cellHeight * (cellIndex / 5), 16, 16);
            g.drawImage(PaintCanvas3.cursorImages[0], originX - 8 + (cellWidth - 16) * (cellIndex % 5), originY - 8 + (cellHeight - 16) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          } else {
            g.clipRect(originX - squareCellOffset + cellWidth * (cellIndex % 5), originY - squareCellOffset + cellHeight * (cellIndex / 5), squareCellSize, squareCellSize);
            g.drawImage(PaintCanvas3.cursorImages[0], originX - squareCellOffset + (cellWidth - squareCellSize) * (cellIndex % 5), originY - squareCellOffset + (cellHeight - squareCellSize) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          cellIndex += 1;
        }

        selected = PaintCanvas3.mirrorY;
      }
      if (tab == 2) {
        cellIndex = 0; while (cellIndex < 15) {
          if (!largeCells) {
            g.clipRect(originX - 8 + cellWidth * (cellIndex % 5), originY - 8 + cellHeight * (cellIndex / 5), 16, 16);
            g.drawImage(PaintCanvas3.patternImages[0], originX - 8 + (cellWidth - 16) * (cellIndex % 5), originY - 8 + (cellHeight - 16) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          } else {
            g.clipRect(originX - squareCellOffset + cellWidth * (cellIndex % 5), originY - squareCellOffset + cellHeight * (cellIndex / 5), squareCellSize, squareCellSize);
            g.drawImage(PaintCanvas3.patternImages[0], originX - squareCellOffset + (cellWidth - squareCellSize) * (cellIndex % 5), originY - squareCellOffset + (cellHeight - squareCellSize) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          cellIndex += 1;
        }

        selected = PaintCanvas3.mirrorX;
      }
      // Makes the first frame pass erase and draw at the same cell.
      prevSelected = selected;
    }

    // platform tags are compared by reference
    if ((MainCanvas2.platformTag == "-=Sony Ericsson=-") | (MainCanvas2.platformTag == "-=Android=-"))
    {
      // On these platforms the title, soft keys and whole grid are redrawn on every paint;
      // selected is not reloaded here.
      Painter.drawTitleWithIcon(g, menuLabels[Strings.language][tab][selected], titleImages[tab]);
      Painter.drawSoftKeys(g, Strings.get(190), true, Strings.get(240), true);
      Painter.drawPlainOutlinedText(g, "0-?", PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 33, 255, 0, 0, 255, 255, 255);

      cellWidth = (screenWidth - 5) / 5;
      cellHeight = (screenHeight - Painter.getSmallFontHeight() * 2) / 3;

      if ((PaintCanvas3.canvasWidth > 170) & PaintCanvas3.autoScale) {
        largeCells = true;
        originX = (screenWidth - 100) / 8 + 13;
        originY = 2 + Painter.getSmallFontHeight() + (screenHeight - 80) / 5;
      } else {
        originX = (screenWidth - 100) / 8 + 13;
        originY = 2 + Painter.getSmallFontHeight() + 8 + (screenHeight - 80) / 5;
      }

      if (tab == 0) {
        cellIndex = 0; while (cellIndex < 15) {
          if (!largeCells) {
            g.clipRect(originX - 8 + cellWidth * (cellIndex % 5), originY - 8 + cellHeight * (cellIndex / 5), 16, 16);
            g.drawImage(PaintCanvas3.buttonImages[0], originX - 8 + (cellWidth - 16) * (cellIndex % 5), originY - 8 + (cellHeight - 16) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          } else {
            g.clipRect(originX - squareCellOffset + cellWidth * (cellIndex % 5), originY - squareCellOffset + cellHeight * (cellIndex / 5), squareCellSize, squareCellSize);
            g.drawImage(PaintCanvas3.buttonImages[1], originX - squareCellOffset + (cellWidth - squareCellSize) * (cellIndex % 5), originY - squareCellOffset + (cellHeight - squareCellSize) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          cellIndex += 1;
        }
      }
      if (tab == 1) {
        cellIndex = 0; while (cellIndex < 15) {
          if (!largeCells) {
            g.clipRect(originX - 8 + cellWidth * (cellIndex % 5), originY - 8 + cellHeight * (cellIndex / 5), 16, 16);
            g.drawImage(PaintCanvas3.cursorImages[0], originX - 8 + (cellWidth - 16) * (cellIndex % 5), originY - 8 + (cellHeight - 16) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          } else {
            g.clipRect(originX - squareCellOffset + cellWidth * (cellIndex % 5), originY - squareCellOffset + cellHeight * (cellIndex / 5), squareCellSize, squareCellSize);
            g.drawImage(PaintCanvas3.cursorImages[0], originX - squareCellOffset + (cellWidth - squareCellSize) * (cellIndex % 5), originY - squareCellOffset + (cellHeight - squareCellSize) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          cellIndex += 1;
        }
      }

      if (tab == 2) {
        cellIndex = 0; while (cellIndex < 15) {
          if (!largeCells) {
            g.clipRect(originX - 8 + cellWidth * (cellIndex % 5), originY - 8 + cellHeight * (cellIndex / 5), 16, 16);
            g.drawImage(PaintCanvas3.patternImages[0], originX - 8 + (cellWidth - 16) * (cellIndex % 5), originY - 8 + (cellHeight - 16) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          } else {
            g.clipRect(originX - squareCellOffset + cellWidth * (cellIndex % 5), originY - squareCellOffset + cellHeight * (cellIndex / 5), squareCellSize, squareCellSize);
            g.drawImage(PaintCanvas3.patternImages[0], originX - squareCellOffset + (cellWidth - squareCellSize) * (cellIndex % 5), originY - squareCellOffset + (cellHeight - squareCellSize) * (cellIndex / 5), 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          cellIndex += 1;
        }

      }

    }
    else
    {
      // Other platforms only update the title to the current cell's label; the grid stays from the
      // last full layout.
      Painter.drawTitleWithIcon(g, menuLabels[Strings.language][tab][selected], titleImages[tab]);
    }

    cellWidth = (screenWidth - 5) / 5;
    cellHeight = (screenHeight - Painter.getSmallFontHeight() * 2) / 3;

    // thickness of the selection frame in large-cell mode
    int j = ((cellWidth < cellHeight ? cellWidth : cellHeight) - squareCellSize) / 8;
    if (j < 1)
      j = 1;
    // The frame is drawn as rectangles for offsets k to j - 1, each one pixel further out;
    // cellWidth 47, cellHeight 96 and squareCellSize 32 give j = (47 - 32) / 8 = 1 and k = 0, so
    // one rectangle.
    int k = j / 2;
    if (k == j) {
      k = j - 1;
    }
    // The old frame is overdrawn in grey, prevSelected moves to selected, then the new frame is
    // drawn in brown; a 17×17 drawRect covers 18 pixels, one pixel around a 16-pixel icon.
    if (!largeCells) {
      g.setColor(196, 196, 196);

      g.drawRect(originX - 8 - 1 + prevSelected%5 * cellWidth, originY - 8 - 1 + prevSelected/5 * cellHeight, 17, 17);

      prevSelected = selected;

      g.setColor(160, 80, 50);
      g.setStrokeStyle(0);

      g.drawRect(originX - 8 - 1 + prevSelected%5 * cellWidth, originY - 8 - 1 + prevSelected/5 * cellHeight, 17, 17);
    }
    else {
      g.setColor(196, 196, 196);
      cellIndex = k; while (cellIndex < j) {
        g.drawRect(originX - squareCellOffset - 1 + prevSelected%5 * cellWidth - cellIndex, originY - squareCellOffset - 1 + prevSelected/5 * cellHeight - cellIndex, squareCellSize + 1 + cellIndex * 2, squareCellSize + 1 + cellIndex * 2);

        cellIndex += 1;
      }
      prevSelected = selected;

      g.setColor(160, 80, 50);
      g.setStrokeStyle(0);

      cellIndex = k; while (cellIndex < j) {
        g.drawRect(originX - squareCellOffset - 1 + prevSelected%5 * cellWidth - cellIndex, originY - squareCellOffset - 1 + prevSelected/5 * cellHeight - cellIndex, squareCellSize + 1 + cellIndex * 2, squareCellSize + 1 + cellIndex * 2);

        cellIndex += 1;
      }
    }
    // Lets RepeatTask send its next key.
    painted = true;
  }
}

/**
 * Each touch runs three stages in order: the soft-key strip, the grid hit-test, then the keypad
 * lookup.
 */
public void pointerPressed(int x, int y) {
  if ((x < PaintCanvas3.canvasWidth) & (y < PaintCanvas3.canvasHeight)) {
    int softRowTop = PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
    // The bottom font row is split: x below 2/5 of canvasWidth is the left soft key, above 4/5 is
    // keyBack, the middle is keyCancel; width 240 gives x < 96 and x > 192.
    if ((y >= softRowTop) & (x < PaintCanvas3.canvasWidth * 2 / 5)) {
      keyPressed(PaintCanvas3.keyLeftSoft);
      keyReleased(PaintCanvas3.keyLeftSoft);
    } else if ((y >= softRowTop) & (x > PaintCanvas3.canvasWidth * 4 / 5)) {
      keyPressed(PaintCanvas3.keyBack);
      keyReleased(PaintCanvas3.keyBack);
    } else if (y >= softRowTop) {
      keyPressed(PaintCanvas3.keyCancel);
      keyReleased(PaintCanvas3.keyCancel);
    }
  }
  if ((x < screenWidth) & (y < screenHeight - Painter.getSmallFontHeight()) & (y > Painter.getSmallFontHeight())) {
    // Column is x / (screenWidth / 5), row is (y - font) / grid-row height; at 240×320 with font
    // 16, a touch at (130, 150) gives 130 / 48 = 2 and 134 / 96 = 1, so cell 7. The result is
    // clamped to 0–14.
    selected = x / (screenWidth / 5) + (y - Painter.getSmallFontHeight()) / ((screenHeight - Painter.getSmallFontHeight() * 2) / 3) * 5;
    if (selected < 0) {
      selected = 0;
    }
    if (selected > 14) {
      selected = 14;
    }
    repaint();
    serviceRepaints();
  }

  // Arrows, digits 1–9 except 5, repeatKey and keyDown go through keyRepeated to start
  // auto-repeat; other codes are sent once.
  int key = Painter.getKeyFromPoint(x, y);
  boolean isRepeatableKey = (((key > 48) & (key <= 57) & (key != 53)) | (key == PaintCanvas3.repeatKey) | (key == PaintCanvas3.keyDown));
  if ((key == PaintCanvas3.keyLeft) | isRepeatableKey | (key == PaintCanvas3.keyRight))
    keyRepeated(key);
  else
    keyPressed(key);
}

/**
 * Lifting a touch stops any repeat timer started by pointerPressed.
 */
public void pointerReleased(int x, int y) {
  keyReleased(Painter.getKeyFromPoint(x, y));

  // Code 2000000 makes the next paint redraw only the keypad.
  if (Painter.getKeyFromPoint(x, y) == 2000000) {
    MainCanvas2.pendingRelease = true;
    repaint();
    serviceRepaints();
  }

  // Lifting inside the grid selects the cell and applies it at once through keyBack, so one tap
  // both selects and confirms.
  if ((x < screenWidth) & (y < screenHeight - Painter.getSmallFontHeight()) & (y > Painter.getSmallFontHeight()))
  {
    selected = x / (screenWidth / 5) + (y - Painter.getSmallFontHeight()) / ((screenHeight - Painter.getSmallFontHeight() * 2) / 3) * 5;
    if (selected < 0) {
      selected = 0;
    }
    if (selected > 14) {
      selected = 14;
    }
repaint();
    serviceRepaints();
  keyPressed(PaintCanvas3.keyBack); }
}

/**
 * Static nested task; it holds its canvas so it can call keyPressed on it.
 */
static class RepeatTask extends TimerTask {
  private final PaintCanvas2 owner;

  RepeatTask(PaintCanvas2 owner) {
    this.owner = owner;
  }

  // re-sends the held key once the previous repaint has finished
  public void run() {
    boolean acc = false;
    // If no paint has finished since the last send, the tick does nothing.
    if (PaintCanvas2.painted) {
      PaintCanvas2.painted = false;
      PaintCanvas2.repeatTicks += 1;
      boolean menuVisible = Painter.keypadVisible;
      // repeatTicks counts ticks since the repeat started. While the keypad renderer is visible
      // and fewer than toolbarRows ticks have passed, the tick is skipped and painted restored. With
      // toolbarRows 3, ticks 1 and 2 wait and tick 3 sends the key.
      if ((PaintCanvas2.repeatTicks > 0) & menuVisible & (PaintCanvas2.repeatTicks < MainCanvas2.toolbarRows | acc)) {
        PaintCanvas2.painted = true;
      }
      else {
        // keyPressed runs on the timer thread, not the UI event thread.
        this.owner.keyPressed(PaintCanvas2.lastKey);
      }
    }
  }
}
}
