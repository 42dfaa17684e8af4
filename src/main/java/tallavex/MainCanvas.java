/*
 * Shows one of ten full-screen pick lists and turns key and pointer input on it into commands for
 * the main work screen. The static screenMode picks the list: main menu tabs (1), commands (2),
 * 16x64 export (3), effects (4), open format (5), save format (6), storage roots (7), marks (8),
 * transparency (9) and back color (10). paint builds the list on a full redraw and then draws the
 * title, list, soft keys and clock. keyPressed moves the shared cursor, opens TipScreen, or writes
 * PaintCanvas3.pendingCommand and switches the display back to TallaVex.workScreen. A Timer with
 * KeyRepeatTask repeats held keys, paced by the needsRepaint flag that paint sets, and all state
 * is static so cursor positions survive between visits.
 */
package tallavex;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements CommandListener {
   /**
    * Ticks counted by KeyRepeatTask since the current hold began; keyRepeated resets it to 0
    * before starting the timer.
    */
   static int keyRepeatCount;
   /**
    * Selects which list paint builds and how keyPressed dispatches; 0 matches no branch, so the
    * canvas then shows whatever the cursor already holds.
    */
   static int screenMode = 0;
   static Calendar clock = null;
   /**
    * Repeat task and its timer exist only while keyHeld is true; keyReleased cancels the timer and
    * drops it.
    */
   KeyRepeatTask repeatTask;
   Timer repeatTimer;
   /**
    * Russian titles, used when Strings.language is 0; the English block below is used for any
    * other value.
    */
   static String mainMenuTitle = "Главное меню";
   static String commandsTitle = "Команды";
   static String convertTitle = "32x32=>16x64";
   static String effectsTitle = "Доп.эффекты";
   static String openAsTitle = "Открыть как";
   static String saveAsTitle = "Сохранить как";
   static String marksLabel = "Метки";
   static String transparencyLabel = "Прозрачность";
   static String backColorLabel = "Цвет фона";
   static String baseLabel = "Базовый: ";
   static String mainMenuEnglish = "Main Menu";
   static String commandsEnglish = "Commands";
   static String convertEnglish = "32x32=>16x64";
   static String effectsEnglish = "Add.effects";
   static String openAsEnglish = "Open as";
   static String saveAsEnglish = "Save as";
   static String marksEnglish = "Marks";
   static String transparencyEnglish = "Transparency";
   static String backColorEnglish = "Back color";
   static String baseEnglish = "Base: ";
   /**
    * Index of the main-menu tab in mode 1, kept between 0 and menuTitles.length - 1 by the wrap
    * logic in keyPressed.
    */
   static int itemIndex = 0;
   static int[] menuSelections = new int['\n'];
   static int[] menuScrolls = new int['\n'];
   static int[] menuOffsets = new int['\n'];
   static boolean[] enabledFlags = new boolean['\n'];
   /**
    * Row flags used when PaintCanvas3.dualBuffer is set; every entry here is true.
    */
   static boolean[][] enabledMenuItems = new boolean[][]{{true, true, true, true}, {true, true, true, true, true, true, true, true, true}, {true, true, true, true, true}, {true, true, true, true, true}, {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}, {true, true, true, true, true, true}};
   /**
    * Row flags used without dualBuffer; some rows are false, such as the first three Processing
    * items and the first Options item.
    */
   static boolean[][] visibleMenuItems = new boolean[][]{{true, true, true, true}, {true, true, true, true, true, true, true, true, true}, {false, false, false, true, true}, {true, true, true, true, true}, {false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}, {true, true, true, true, true, true}};
   /**
    * Rows per tab, in the same order as menuTitles; these Russian labels are also the command
    * strings sent to the work screen, whatever the display language.
    */
   static String[][] menuItemLabels = new String[][]{{"Выход из проги", "Создать файл", "Открыть...", "Сохранить..."}, {"Открыть шрифт", "Закрыть шрифт", "Обзор шрифта", "Разбор шрифта", "Сбор шрифта", "Извлечь FP", "Удалить BMP-буквы", "Разбор МобШрифта", "Мозаика BMP-букв"}, {"Сбор аним.GIF", "Разбор аним.GIF", "BMPs->GIFs", "???->BMP24", "Снять 3GP/MP4 кадр"}, {"Рисунок<->Буфер", "Наложить альфу", "Захват для вставки", "Отменить захват", "Создать маску"}, {"Тип рисунка", "Тип курсора", "Чистка памяти", "Авточистка", "Индикаторы", "Начало координат", "Чем рисуем...", "Базовый диск", "Шрифт окон", "3D-интерфейс", "Образы фигур", "Улучшить эллипсы", "Советы при старте", "Автомасштаб", "Сетка", "To English"}, {"Помощь:Индекс", "Помощь:Последняя", "Обновление", "Объем памяти", "Поддержка", "Галерея PC"}};
   static String[] menuTitles = new String[]{"Файл", "Шрифты", "Обработка", "Альфа", "Настройки", "Справка"};
   /**
    * Commands list for mode 2; toolEnabled and toolVisible are parallel flag arrays indexed by the
    * same row.
    */
   static String[] toolItemLabels = new String[]{"Лупа", "Прозрачность", "Скругление", "Адаптация", "Подбор цвета", "Метки", "Фрагмент", "Убрать цвет", "Уменьшить Б/Т", "В компаратор", "Толщина линий", "Тип линии", "Копия", "Плеер BMX", "Размер холста", "Размер растра", "Широкий экран", "Центровка", "Native-меню", "Фото", "Блокировка", "Предпросмотр"};
   static boolean[] toolEnabled = new boolean[]{true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
   static boolean[] toolVisible = new boolean[]{true, true, true, false, false, true, true, false, false, true, true, true, false, false, true, true, true, true, true, true, true, true};
   static String[] exportLabels = new String[]{"Экспорт", "Копия 16\u044564", "Плеер 16x64", "Разбить"};
   static String[] effectNames = new String[]{"Звезды", "Жара", "Снег", "Пламя", "Адский огонь", "Возгорание", "Сепия", "Серость", "Рельеф", "Резкость", "Спрей", "Цветозамена", "Обмен каналов"};
   static String[] marksMenuLabels = new String[]{"+ Гориз.метку", "+ Верт.метку", "+ Крест.метку", "- Последнюю", "- Все метки"};
   static String[] alphaLabels = new String[]{"Нет", "Указать цвет", "Альфа в буфере"};
   static String[] colorLabels = new String[]{"Черный", "Белый", "ПЦ", "ЗЦ", "Клетка"};
   /**
    * Display-only English twins; each must keep the row order of its Russian counterpart, because
    * dispatch looks the command up in the Russian array by row index.
    */
   static String[][] menuItemLabelsEnglish = new String[][]{{"Exit", "Create file", "Open...", "Save..."}, {"Load font", "Unload font", "Browse font", "Unpack font", "Pack font", "Unpack FP", "Delete BMP-symbols", "Unpack MobFont", "Tile BMP-symbols"}, {"Pack aniGIF", "Unpack aniGIF", "BMPs->GIFs", "???->BMP24", "3GP/MP4 Snapshot"}, {"Picture<->CB", "Render alpha", "Capture for paste", "Cancel capture", "Create mask"}, {"Picture type", "Cursor type", "Memclean", "AutoMemclean", "Progressbars", "ZP Position", "Control setup", "Base disk", "Window font", "3D-interface", "Shape images", "Improve ellipses", "Tip of the day", "Autoscale", "Grid", "To Russian"}, {"Help:Index", "Help:Last", "Update", "Memory size", "Support", "PC Gallery"}};
   static String[] menuTitlesEnglish = new String[]{"File", "Fonts", "Processing", "Alpha", "Options", "Help"};
   static String[] toolLabelsEnglish = new String[]{"Zoom", "Transparency", "Rounding", "Adaptation", "Interpolation", "Marks", "Crop", "Decrease CLR", "Decrease BPP", "Put-In stack", "Line weight", "Line type", "Frame-Copy", "BMX Player", "Canvas size", "Raster size", "Wide screen", "Centering", "Native-menu", "Camera", "Keys Block", "Pre-View"};
   static String[] exportLabelsEnglish = new String[]{"Export", "Copy 16\u044564", "Player 16x64", "Explode"};
   static String[] effectNamesEnglish = new String[]{"Stars", "Hot air", "Snow", "Flame", "HellFire", "Combustion", "Sepia", "Grays", "Stone", "Sharpness", "Spray", "Colorswitch", "Ex-channel"};
   static String[] marksMenuEnglish = new String[]{"+ Horiz.mark", "+ Vert.mark", "+ Cross mark", "- Last mark", "- All marks"};
   static String[] alphaLabelsEnglish = new String[]{"No", "Define color", "Alpha in Clipboard"};
   static String[] colorLabelsEnglish = new String[]{"Black", "White", "FC", "BC", "Grid"};
   /**
    * Format picked in mode 5 or 6, always read from the Russian array, so the identity comparisons
    * in keyPressed match the same literal objects.
    */
   static String selectedFormat = "";
   static String[] openFormatsEnglish = new String[]{"BMP", "BMP pic+CB", "BMX", "BM 16x64", "GIF", "WBMP", "???", "??? with alpha", "??? to clipboard", "??? pic+CB"};
   static String[] openFormatsRu = new String[]{"BMP", "BMP рис+буф", "BMX", "BM 16x64", "GIF", "WBMP", "???", "??? с альфой", "??? в буфер", "??? рис+буф"};
   /**
    * Open-format flags with dualBuffer (all true) and without it (only the four "???" rows true).
    */
   static boolean[] openAlphaFlags = new boolean[]{true, true, true, true, true, true, true, true, true, true};
   static boolean[] openFlags = new boolean[]{false, false, false, false, false, false, true, true, true, true};
   static String[] saveFormatsEnglish = new String[]{"BMP", "BMP pic+CB", "BMX", "BMP24", "BMP24 pic+CB", "GIF", "PNG", "WBMP", "ICO"};
   static String[] saveFormatsRu = new String[]{"BMP", "BMP рис+буф", "BMX", "BMP24", "BMP24 рис+буф", "GIF", "PNG", "WBMP", "ICO"};
   /**
    * Save-format flags with dualBuffer (all true) and without it (only BMP24, BMP24 pic+CB and PNG
    * true).
    */
   static boolean[] saveEnabled = new boolean[]{true, true, true, true, true, true, true, true, true};
   static boolean[] saveFlags = new boolean[]{false, false, false, true, true, false, true, false, false};
   static boolean unusedFlag = false;
   /**
    * Single list cursor shared by every mode; position and length are saved into the per-mode row
    * and column fields below and restored on the next full redraw.
    */
   static FileEntries cursor = new FileEntries();
   /**
    * Tab strip drawn above the list in mode 1; its count field carries the selected tab index.
    */
   static MenuItem menu = new MenuItem();
   /**
    * Saved cursor position and length per list, so reopening the open, save, effects, main-menu or
    * commands list returns to the last row.
    */
   static int openRow = 0;
   static int openCol = 0;
   static int saveRow = 0;
   static int saveCol = 0;
   static int effectsRow = 0;
   static int effectsCol = 0;
   static int menuRow = 0;
   static int menuCol = 0;
   /**
    * Tab to reopen in mode 1; paint copies it into itemIndex on a full redraw.
    */
   static int menuIndex = 0;
   static int toolsRow = 0;
   static int toolsCol = 0;
   /**
    * Key being auto-repeated; KeyRepeatTask replays this value, not the one passed to keyReleased.
    */
   static int keyCode = 0;
   /**
    * Handshake with KeyRepeatTask: paint sets it after each frame and the task acts only when it
    * is set, so repeats never outrun drawing.
    */
   static boolean needsRepaint = false;
   /**
    * True from the first keyRepeated call until keyReleased; blocks a second timer from being
    * started.
    */
   static boolean keyHeld = false;
   /**
    * Only the constructor and a change in canvas size set this, so a list is rebuilt only on the
    * first paint of an instance or after a resize.
    */
   boolean needsFullRedraw = true;

   /**
    * Full-screen mode is requested in its own try so a device that rejects it still gets the
    * listener set.
    */
   public MainCanvas() {
      try {
         this.setFullScreenMode(true);
      } catch (Exception e) {
      }

      try {
         this.initCanvas();
         this.needsFullRedraw = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Registers this canvas as its own command listener; commandAction ignores every command, so
    * all input arrives through key and pointer callbacks.
    */
   private void initCanvas() throws Exception {
      this.setCommandListener(this);
   }

   /**
    * Rebuilds the cursor for the current tab after itemIndex changes; it only acts in mode 1, and
    * the flag array follows dualBuffer as in paint.
    */
   public void refreshMenu() {
      if (screenMode == 1) {
         int headerHeight = Painter.getSmallFontHeight() + 2;
         // Rows that fit between the title, the tab header and the soft-key line; for example a
         // 320-pixel canvas, a 12-pixel font and a 14-pixel header give (320 - 24 - 14 - 6) / 12 =
         // 23.
         int visibleRows = (tallavex.PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - headerHeight - 6) / Painter.getSmallFontHeight();
         if (tallavex.Strings.language == 0) {
            if (tallavex.PaintCanvas3.dualBuffer) {
               Painter.initTextListFlags(cursor, menuItemLabels[itemIndex], visibleRows, enabledMenuItems[itemIndex]);
            } else {
               Painter.initTextListFlags(cursor, menuItemLabels[itemIndex], visibleRows, visibleMenuItems[itemIndex]);
            }
         } else if (tallavex.PaintCanvas3.dualBuffer) {
            Painter.initTextListFlags(cursor, menuItemLabelsEnglish[itemIndex], visibleRows, enabledMenuItems[itemIndex]);
         } else {
            Painter.initTextListFlags(cursor, menuItemLabelsEnglish[itemIndex], visibleRows, visibleMenuItems[itemIndex]);
         }

      }
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Handles list navigation first, then mode shortcuts, tab switching, help, confirm and cancel;
    * checks run in sequence, so one key can match more than one of them.
    */
   public void keyPressed(int keycode) {
      // Navigation keys move the cursor and redraw at once; the shortcut checks below still run
      // for the same key.
      if (Painter.handleTextListKey(cursor, MainCanvas2.keyToAction(keycode))) {
         this.repaint();
         this.serviceRepaints();
      }

      // In mode 1 the standard star (42) and pound (35) keys send fixed commands straight to the
      // work screen without a row choice.
      if (keycode == 42 & screenMode == 1) {
         PaintCanvas3.pendingCommand = "Влево (MC60)";
         PaintCanvas3.needsRedraw = true;
         tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
      }

      if (keycode == 35 & screenMode == 1) {
         PaintCanvas3.pendingCommand = "Вправо (MC60)";
         PaintCanvas3.needsRedraw = true;
         tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
      }

      // In mode 2 star and pound send the "Тип линии" and "Предпросмотр" entries of the commands
      // list as shortcuts.
      if (keycode == 42 & screenMode == 2) {
         PaintCanvas3.pendingCommand = "Тип линии";
         PaintCanvas3.needsRedraw = true;
         tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
      }

      if (keycode == 35 & screenMode == 2) {
         PaintCanvas3.pendingCommand = "Предпросмотр";
         PaintCanvas3.needsRedraw = true;
         tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
      }

      // 6 or keyRight moves to the next top menu and wraps from the last one to 0. 4 or
      // keyLeft moves back. This runs in every mode, but refreshMenu only rebuilds the list in
      // mode 1.
      if (keycode == 54 | keycode == tallavex.PaintCanvas3.keyRight) {
         ++itemIndex;
         if (itemIndex > menuTitles.length - 1) {
            itemIndex = 0;
         }

         this.refreshMenu();
         this.repaint();
         this.serviceRepaints();
      }

      if (keycode == 52 | keycode == tallavex.PaintCanvas3.keyLeft) {
         --itemIndex;
         if (itemIndex < 0) {
            itemIndex = menuTitles.length - 1;
         }

         this.refreshMenu();
         this.repaint();
         this.serviceRepaints();
      }

      // Key 0 opens the help tip for the highlighted row in modes 1, 2 and 4, saving the cursor
      // first so the list comes back at the same place.
      if (keycode == 48) {
         if (screenMode == 1) {
            menuRow = cursor.position;
            menuCol = cursor.length;
            menuIndex = itemIndex;
            TipScreen.mode = 2;
            // Tip index is a base offset for this list plus a per-row entry from TipScreen.grid;
            // the main menu uses the current tab as the grid row.
            TipScreen.index = TipScreen.offsets[6] + TipScreen.grid[itemIndex][Painter.getTextListIndex(cursor)];
            TipScreen.reopen = true;
            tallavex.PaintCanvas3.setScreen(new TipScreen());
            // Returns so the confirm branch below cannot also send a command while the tip screen
            // opens.
            return;
         }

         if (screenMode == 2) {
            toolsRow = cursor.position;
            toolsCol = cursor.length;
            TipScreen.mode = 2;
            TipScreen.index = TipScreen.offsets[7] + TipScreen.grid[6][Painter.getTextListIndex(cursor)];
            TipScreen.reopen = true;
            tallavex.PaintCanvas3.setScreen(new TipScreen());
            return;
         }

         if (screenMode == 4) {
            effectsRow = cursor.position;
            effectsCol = cursor.length;
            TipScreen.mode = 2;
            TipScreen.index = TipScreen.offsets[10] + TipScreen.grid[9][Painter.getTextListIndex(cursor)];
            TipScreen.reopen = true;
            tallavex.PaintCanvas3.setScreen(new TipScreen());
            return;
         }
      }

      // Key 5, keyCancel and keyBack all confirm, but only when the highlighted row is marked
      // selectable in cursor.selected.
      boolean isBack = keycode == tallavex.PaintCanvas3.keyBack;
      if ((keycode == 53 | (keycode == tallavex.PaintCanvas3.keyCancel | isBack)) & cursor.selected[Painter.getTextListIndex(cursor)]) {
         if (screenMode == 1) {
            menuRow = cursor.position;
            menuCol = cursor.length;
            menuIndex = itemIndex;
            // Command is the Russian label at the highlighted row, so the work screen receives the
            // same string in either language.
            PaintCanvas3.pendingCommand = menuItemLabels[itemIndex][Painter.getTextListIndex(cursor)];
         }

         if (screenMode == 2) {
            toolsRow = cursor.position;
            toolsCol = cursor.length;
            PaintCanvas3.pendingCommand = toolItemLabels[Painter.getTextListIndex(cursor)];
         }

         if (screenMode == 3) {
            PaintCanvas3.pendingCommand = exportLabels[Painter.getTextListIndex(cursor)];
         }

         if (screenMode == 8) {
            PaintCanvas3.pendingCommand = marksMenuLabels[Painter.getTextListIndex(cursor)];
         }

         // Transparency choice also sets alphaExportStep to 2; the cancel branch below resets it
         // to 0.
         if (screenMode == 9) {
            PaintCanvas3.pendingCommand = alphaLabels[Painter.getTextListIndex(cursor)];
            PaintCanvas3.alphaExportStep = 2;
         }

         // Back-color list sends one fixed command and passes the chosen row as backColorIndex
         // instead of as text.
         if (screenMode == 10) {
            PaintCanvas3.pendingCommand = "Наложить альфу 2";
            PaintCanvas3.backColorIndex = Painter.getTextListIndex(cursor);
         }

         if (screenMode == 4) {
            effectsRow = cursor.position;
            effectsCol = cursor.length;
            PaintCanvas3.pendingCommand = effectNames[Painter.getTextListIndex(cursor)];
         }

         // Picking a storage root sets both the file access root and the browser's current path to
         // it.
         if (screenMode == 7) {
            FileAccess.rootPath = MainCanvas2.storageRoots[Painter.getTextListIndex(cursor)];
            FileBrowser.currentPath = FileAccess.rootPath;
         }

         // the open and save format lists return to the work screen on their own below
         if (screenMode < 5 | screenMode > 6) {
            PaintCanvas3.needsRedraw = true;
            tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
         }

         // Saves the open-list cursor, then maps the chosen format to a command and flags; the
         // chain of ifs leaves the empty command in place for a format that matches none.
         if (screenMode == 5) {
            openRow = cursor.position;
            openCol = cursor.length;
            PaintCanvas3.pendingCommand = "";
            // Russian array is used even when English is displayed, so matching depends only on
            // the row index.
            selectedFormat = openFormatsRu[Painter.getTextListIndex(cursor)];
            // Single "BMP" and "BMX" both map to "Открыть BM" with dirtyFlag false; the "рис+буф"
            // row sends the same command with dirtyFlag true.
            if (selectedFormat == "BMP" | selectedFormat == "BMX") {
               PaintCanvas3.dirtyFlag = false;
               PaintCanvas3.pendingCommand = "Открыть BM";
            }

            if (selectedFormat == "BMP рис+буф") {
               PaintCanvas3.dirtyFlag = true;
               PaintCanvas3.pendingCommand = "Открыть BM";
            }

            if (selectedFormat == "BM 16x64") {
               PaintCanvas3.pendingCommand = "Импорт 16\u044564";
            }

            if (selectedFormat == "GIF") {
               PaintCanvas3.pendingCommand = "Импорт GIF";
            }

            if (selectedFormat == "WBMP") {
               PaintCanvas3.pendingCommand = "Импорт WBMP";
            }

            // Each of the four "???" rows sends "Импорт хз" with a different mix of dirtyFlag,
            // helpOpen and alphaImport; for example "??? в буфер" sets only helpOpen.
            if (selectedFormat == "???") {
               PaintCanvas3.dirtyFlag = false;
               PaintCanvas3.helpOpen = false;
               PaintCanvas3.alphaImport = false;
               PaintCanvas3.pendingCommand = "Импорт хз";
            }

            if (selectedFormat == "??? рис+буф") {
               PaintCanvas3.dirtyFlag = true;
               PaintCanvas3.helpOpen = false;
               PaintCanvas3.alphaImport = false;
               PaintCanvas3.pendingCommand = "Импорт хз";
            }

            if (selectedFormat == "??? в буфер") {
               PaintCanvas3.dirtyFlag = false;
               PaintCanvas3.helpOpen = true;
               PaintCanvas3.alphaImport = false;
               PaintCanvas3.pendingCommand = "Импорт хз";
            }

            if (selectedFormat == "??? с альфой") {
               PaintCanvas3.dirtyFlag = false;
               PaintCanvas3.helpOpen = false;
               PaintCanvas3.alphaImport = true;
               PaintCanvas3.pendingCommand = "Импорт хз";
            }

            PaintCanvas3.needsRedraw = true;
            tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
         }

         // Save list mirrors the open list: BMP and BMP24 pairs differ only in dirtyFlag, and the
         // other formats send their own export command.
         if (screenMode == 6) {
            saveRow = cursor.position;
            saveCol = cursor.length;
            PaintCanvas3.pendingCommand = "";
            selectedFormat = saveFormatsRu[Painter.getTextListIndex(cursor)];
            if (selectedFormat == "BMP" | selectedFormat == "BMX") {
               PaintCanvas3.dirtyFlag = false;
               PaintCanvas3.pendingCommand = "Сохранить BM";
            }

            if (selectedFormat == "BMP рис+буф") {
               PaintCanvas3.dirtyFlag = true;
               PaintCanvas3.pendingCommand = "Сохранить BM";
            }

            if (selectedFormat == "WBMP") {
               PaintCanvas3.pendingCommand = "Экспорт WBMP";
            }

            if (selectedFormat == "GIF") {
               PaintCanvas3.pendingCommand = "Экспорт GIF";
            }

            if (selectedFormat == "PNG") {
               PaintCanvas3.pendingCommand = "Экспорт PNG";
            }

            if (selectedFormat == "BMP24") {
               PaintCanvas3.dirtyFlag = false;
               PaintCanvas3.pendingCommand = "Экспорт BMP24";
            }

            if (selectedFormat == "BMP24 рис+буф") {
               PaintCanvas3.dirtyFlag = true;
               PaintCanvas3.pendingCommand = "Экспорт BMP24";
            }

            if (selectedFormat == "ICO") {
               PaintCanvas3.pendingCommand = "Экспорт ICO";
            }

            PaintCanvas3.needsRedraw = true;
            tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
         }
      }

      // Left soft key and fire abandon the list: the pending command and alpha step are cleared
      // before returning to the work screen.
      if (keycode == tallavex.PaintCanvas3.keyLeftSoft | keycode == tallavex.PaintCanvas3.keyFire) {
         PaintCanvas3.needsRedraw = true;
         PaintCanvas3.alphaExportStep = 0;
         PaintCanvas3.pendingCommand = "";
         tallavex.TallaVex.display.setCurrent(tallavex.TallaVex.workScreen);
      }

   }

   /**
    * Any release stops auto-repeat; the key code is ignored, and cancel is wrapped because the
    * timer may already be stopped.
    */
   public void keyReleased(int keycode) {
      if (keyHeld) {
         try {
            repeatTimer.cancel();
         } catch (Exception e) {
         }

         repeatTimer = null;
         keyHeld = false;
      }

   }

   /**
    * Only the first repeat event of a hold acts; later platform repeat events are ignored while
    * keyHeld is true and the timer does the repeating.
    */
   public void keyRepeated(int keycode) {
      if (!keyHeld) {
         keyCode = keycode;
         keyRepeatCount = 0;
         // Key is tried as list navigation first and passed to keyPressed only when the list does
         // not use it, so the first repeat is never handled twice.
         if (Painter.handleTextListKey(cursor, MainCanvas2.keyToAction(keycode))) {
            this.repaint();
            this.serviceRepaints();
         } else {
            this.keyPressed(keyCode);
         }

         keyHeld = true;
         repeatTimer = new Timer();
         repeatTask = new KeyRepeatTask(this);
         // Timer fires every 150 ms after a 150 ms delay until keyReleased cancels it.
         repeatTimer.schedule(repeatTask, 150L, 150L);
      }
   }

   /**
    * Releasing on hide stops the repeat timer when another screen takes over.
    */
   protected void hideNotify() {
      this.keyReleased(0);
   }

   /**
    * Draws either just the keypad after a pointer release, or the whole list screen; list contents
    * are rebuilt only when needsFullRedraw is set.
    */
   protected void paint(Graphics graphics) {
      // After pointerReleased flags this, the frame redraws only the keypad and skips the list and
      // needsRepaint, so a waiting repeat tick stays blocked.
      if (MainCanvas2.pendingRelease) {
         MainCanvas2.pendingRelease = false;
         Painter.drawKeypad(graphics);
      } else {
         // Size change updates the shared view size and forces a rebuild so visibleRows is
         // recomputed from the new height.
         if (tallavex.PaintCanvas3.lastWidth != this.getWidth() | tallavex.PaintCanvas3.lastHeight != this.getHeight()) {
            tallavex.PaintUtils.setViewSize(this.getWidth(), this.getHeight());
            this.needsFullRedraw = true;
         }

         Painter.drawKeypad(graphics);
         // Only mode 1 reserves a header line for the tab strip, which shifts the list down and
         // reduces visibleRows.
         int headerHeight;
         if (screenMode == 1) {
            headerHeight = Painter.getSmallFontHeight() + 2;
         } else {
            headerHeight = 0;
         }

         if (this.needsFullRedraw) {
            int visibleRows = (PaintCanvas3.canvasHeight - Painter.getSmallFontHeight() * 2 - headerHeight - 6) / Painter.getSmallFontHeight();
            // itemIndex is reset for every mode and restored from menuIndex only in mode 1.
            itemIndex = 0;
            if (screenMode == 1) {
               itemIndex = menuIndex;
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, mainMenuTitle, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, menuItemLabels[itemIndex], visibleRows, enabledMenuItems[itemIndex]);
                  } else {
                     Painter.initTextListFlags(cursor, menuItemLabels[itemIndex], visibleRows, visibleMenuItems[itemIndex]);
                  }

                  Painter.initItems(menu, menuTitles);
                  menu.count = itemIndex;
               } else {
                  Painter.drawTitleWithIcon(graphics, mainMenuEnglish, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, menuItemLabelsEnglish[itemIndex], visibleRows, enabledMenuItems[itemIndex]);
                  } else {
                     Painter.initTextListFlags(cursor, menuItemLabelsEnglish[itemIndex], visibleRows, visibleMenuItems[itemIndex]);
                  }

                  Painter.initItems(menu, menuTitlesEnglish);
                  menu.count = itemIndex;
               }

               // Restores the saved cursor after initTextListFlags has rebuilt the list.
               cursor.position = menuRow;
               cursor.length = menuCol;
            }

            if (screenMode == 2) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, commandsTitle, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, toolItemLabels, visibleRows, toolEnabled);
                  } else {
                     Painter.initTextListFlags(cursor, toolItemLabels, visibleRows, toolVisible);
                  }
               } else {
                  Painter.drawTitleWithIcon(graphics, commandsEnglish, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, toolLabelsEnglish, visibleRows, toolEnabled);
                  } else {
                     Painter.initTextListFlags(cursor, toolLabelsEnglish, visibleRows, toolVisible);
                  }
               }

               cursor.position = toolsRow;
               cursor.length = toolsCol;
            }

            if (screenMode == 3) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, convertTitle, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, exportLabels, visibleRows);
               } else {
                  Painter.drawTitleWithIcon(graphics, convertEnglish, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, exportLabelsEnglish, visibleRows);
               }
            }

            if (screenMode == 8) {
               if (tallavex.Strings.language == 0) {
                  // Title shows the mark count against a limit of 100, for example "Метки: 7/100".
                  Painter.drawTitleWithIcon(graphics, marksLabel + ": " + Integer.toString(PaintCanvas3.historyCount) + '/' + Integer.toString(100), PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, marksMenuLabels, visibleRows);
               } else {
                  Painter.drawTitleWithIcon(graphics, marksEnglish + ": " + Integer.toString(PaintCanvas3.historyCount) + '/' + Integer.toString(100), PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, marksMenuEnglish, visibleRows);
               }
            }

            if (screenMode == 9) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, transparencyLabel, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, alphaLabels, visibleRows);
               } else {
                  Painter.drawTitleWithIcon(graphics, transparencyEnglish, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, alphaLabelsEnglish, visibleRows);
               }
            }

            if (screenMode == 10) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, backColorLabel, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, colorLabels, visibleRows);
               } else {
                  Painter.drawTitleWithIcon(graphics, backColorEnglish, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, colorLabelsEnglish, visibleRows);
               }
            }

            if (screenMode == 4) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, effectsTitle, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, effectNames, visibleRows);
               } else {
                  Painter.drawTitleWithIcon(graphics, effectsEnglish, PaintCanvas3.dialogIcon);
                  Painter.initTextList(cursor, effectNamesEnglish, visibleRows);
               }

               cursor.position = effectsRow;
               cursor.length = effectsCol;
            }

            // Title shows the current root path, and the rows come from MainCanvas2.storageRoots,
            // which keyPressed also indexes on confirm.
            if (screenMode == 7) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, baseLabel + FileAccess.rootPath, PaintCanvas3.dialogIcon);
               } else {
                  Painter.drawTitleWithIcon(graphics, baseEnglish + FileAccess.rootPath, PaintCanvas3.dialogIcon);
               }

               Painter.initTextList(cursor, MainCanvas2.storageRoots, visibleRows);
            }

            if (screenMode == 5) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, openAsTitle, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, openFormatsRu, visibleRows, openAlphaFlags);
                  } else {
                     Painter.initTextListFlags(cursor, openFormatsRu, visibleRows, openFlags);
                  }
               } else {
                  Painter.drawTitleWithIcon(graphics, openAsEnglish, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, openFormatsEnglish, visibleRows, openAlphaFlags);
                  } else {
                     Painter.initTextListFlags(cursor, openFormatsEnglish, visibleRows, openFlags);
                  }
               }

               cursor.position = openRow;
               cursor.length = openCol;
            }

            if (screenMode == 6) {
               if (tallavex.Strings.language == 0) {
                  Painter.drawTitleWithIcon(graphics, saveAsTitle, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, saveFormatsRu, visibleRows, saveEnabled);
                  } else {
                     Painter.initTextListFlags(cursor, saveFormatsRu, visibleRows, saveFlags);
                  }
               } else {
                  Painter.drawTitleWithIcon(graphics, saveAsEnglish, PaintCanvas3.dialogIcon);
                  if (PaintCanvas3.dualBuffer) {
                     Painter.initTextListFlags(cursor, saveFormatsEnglish, visibleRows, saveEnabled);
                  } else {
                     Painter.initTextListFlags(cursor, saveFormatsEnglish, visibleRows, saveFlags);
                  }
               }

               cursor.position = saveRow;
               cursor.length = saveCol;
            }
         }

         String text;
         // Fields 11 and 12 of Calendar are HOUR_OF_DAY and MINUTE; only minutes are zero-padded,
         // so 9 h 5 min shows as "9:05".
         clock = Calendar.getInstance();
         String hours = Integer.toString(clock.get(11));
         String minutes = Integer.toString(clock.get(12));
         if (minutes.length() == 1) {
            minutes = '0' + minutes;
         }

         // Both branches use the same labels; the last flag tells drawSoftKeys whether the
         // highlighted row can be chosen.
         if (cursor.selected[Painter.getTextListIndex(cursor)]) {
            text = tallavex.Strings.get(190);
            Painter.drawSoftKeys(graphics, text, true, tallavex.Strings.get(15), true);
         } else {
            text = tallavex.Strings.get(190);
            Painter.drawSoftKeys(graphics, text, true, tallavex.Strings.get(15), false);
         }

         // & binds tighter than |, so the clock shows on a full redraw or in modes other than 1, 2
         // and 4; those three modes otherwise show the "0-?" hint for the key-0 help.
         if (screenMode != 4 & screenMode != 2 & screenMode != 1 | this.needsFullRedraw) {
            text = hours + ":" + minutes;
            Painter.drawPlainShadowText(graphics, text, PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 33, 255, 0, 0, true);
            // Cleared here only, which is enough because every full redraw takes this branch.
            this.needsFullRedraw = false;
         } else {
            Painter.drawPlainOutlinedText(graphics, "0-?", PaintCanvas3.canvasWidth / 2, PaintCanvas3.canvasHeight, 33, 255, 0, 0, 255, 255, 255);
         }

         // List starts one font line plus 3 pixels down, and lower still in mode 1 by the tab
         // header.
         Painter.drawTextListAt(graphics, cursor, Painter.getSmallFontHeight() + 3 + headerHeight);
         // count is set again because keyPressed can change itemIndex after the last rebuild.
         if (screenMode == 1) {
            menu.count = itemIndex;
            Painter.drawSelector(graphics, menu, Painter.getSmallFontHeight() + 3);
         }

         // Lets KeyRepeatTask act again now that this frame is drawn.
         needsRepaint = true;
      }
   }

   /**
    * Maps the touch to a key; arrow-like keys go through keyRepeated so holding them repeats until
    * pointerReleased, others are pressed once.
    */
   public void pointerPressed(int px, int py) {
      int key = Painter.getKeyFromPoint(px, py);
      // Keys 50, 52, 54 and 56 are the standard number keys 2, 4, 6 and 8; keyRight is tested
      // separately below.
      boolean isArrow = key == 50 | key == 52 | key == 54 | key == 56 | key == tallavex.PaintCanvas3.keyUp | key == tallavex.PaintCanvas3.keyDown | key == tallavex.PaintCanvas3.keyLeft;
      int fireCode = tallavex.PaintCanvas3.keyRight;
      if (key == fireCode | isArrow) {
         keyRepeated(key);
      } else {
         keyPressed(key);
      }

      // Bottom line of the canvas acts as soft keys: on a 240-pixel width, x below 96 is left
      // soft, x above 192 is back, and 96 to 192 is key 0.
      if (px < tallavex.PaintCanvas3.canvasWidth & py < tallavex.PaintCanvas3.canvasHeight) {
         int softKeyTop = tallavex.PaintCanvas3.canvasHeight - Painter.getSmallFontHeight();
         // This check runs after the mapped key has already been dispatched above, so a touch here
         // can trigger both.
         if (py >= softKeyTop & px < tallavex.PaintCanvas3.canvasWidth * 2 / 5) {
            keyPressed(tallavex.PaintCanvas3.keyLeftSoft);
            keyReleased(tallavex.PaintCanvas3.keyLeftSoft);
         } else if (py >= softKeyTop & px > tallavex.PaintCanvas3.canvasWidth * 4 / 5) {
            keyPressed(tallavex.PaintCanvas3.keyBack);
            keyReleased(tallavex.PaintCanvas3.keyBack);
         } else if (py >= softKeyTop) {
            keyPressed(48);
            keyReleased(48);
         }
      }

   }

   /**
    * Release always stops auto-repeat; a release on the point mapped to 2000000 also forces the
    * keypad-only repaint path in paint.
    */
   public void pointerReleased(int px, int py) {
      int key = Painter.getKeyFromPoint(px, py);
      this.keyReleased(key);
      if (Painter.getKeyFromPoint(px, py) == 2000000) {
         MainCanvas2.pendingRelease = true;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Timer task that replays the held key, but only after a paint has set needsRepaint, and after
    * an initial delay while the keypad is shown.
    */
   static class KeyRepeatTask extends TimerTask {
      private final MainCanvas owner;

      KeyRepeatTask(MainCanvas owner) {
         this.owner = owner;
      }

      public void run() {
         if (MainCanvas.needsRepaint) {
            MainCanvas.needsRepaint = false;
            ++MainCanvas.keyRepeatCount;
            boolean visible = Painter.keypadVisible;
            // While the keypad is visible, ticks whose count is below MainCanvas2.toolbarRows only
            // re-arm the flag; with toolbarRows 3, ticks 1 and 2 wait and tick 3 acts.
            if (MainCanvas.keyRepeatCount > 0 & visible & MainCanvas.keyRepeatCount < MainCanvas2.toolbarRows) {
               MainCanvas.needsRepaint = true;
            } else if (Painter.handleTextListKey(MainCanvas.cursor, MainCanvas2.keyToAction(MainCanvas.keyCode))) {
               this.owner.repaint();
               this.owner.serviceRepaints();
            } else {
               this.owner.keyPressed(MainCanvas.keyCode);
            }
         }

      }
   }
}
