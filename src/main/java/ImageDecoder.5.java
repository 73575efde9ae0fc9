/*
 * Runs a canvas that loads resources in stages over many repaints, then draws a price-reveal
 * panel, a five-item menu and word-wrapped message boxes. drawLoading and drawLoadingStep each run
 * one loading step per call, chosen by the shared static frameCounter, and raise progress, which
 * drawProgressBar draws as a bar. Every font is built by the same three calls: loadResourceFile,
 * then loadFont for each image index, then releaseResourceTable. Screen flow runs through static
 * state shared by all these methods (lastScreen, nextScreen, pendingKey, repaintNeeded), and the
 * unlocked flags together with random choose which message string is shown.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ImageDecoder extends Canvas
  implements Runnable, PlayerListener
{
  public static boolean drawEnabled = true;
  public boolean running = true;
  public static boolean repaintNeeded = true;
  public static boolean paused = false;
  public static boolean gameOver3 = false;
  /**
   * Holds the code of the key to act on; handleKeyInput and handleAction only react to specific
   * codes, so -1 does nothing.
   */
  public static int pendingKey = -1;
  public static int lastKey = -1;
  public static final int[] animFramesA = {
		  0, 10, 11
  };
  public static final int[] animDelaysA = {
		  1, 1, 10
  };
  public static final int[] animFramesC = {
		  0
  };
  public static final int[] animFramesE;
  public static final int[] animDelaysE;
  public static int menuState2;
  public static int menuIndex;
  public static int centerY2;
  /**
   * Counted by showScrollText, which resets it to 0 when a new box is set up.
   */
  private static int frameTicks;
  private static boolean loaded;
  public boolean dirty = true;
  public static final int[] colorTable;
  private static int animFlags;
  private static int animIndex2;
  private static int animTimer;
  public boolean busy = false;
  public int lineSpacing = 5;
  public boolean locked = false;
  public static int panelX;
  public int scrollDelta = 0;
  private static int clipX;
  private static int animStep;
  private static int clipWidth;
  private static int clipHeight;
  private boolean menuDirty = false;
  private boolean initialized = false;
  private int idleTicks = 0;
  private int lastBranchB = 0;
  private static String[] aboutText;
  public Image tickImage = null;
  private SpriteFont spriteHolder = null;
  private static int accentColor;
  private static int barFillColor;
  /**
   * Percentage from 0 to 100; drawProgressBar scales it to the 60-pixel bar.
   */
  private static int progress;
  public static final int[] frameTable;
  private static int alphaMin;
  private static int delay;
  private static int alphaMax;
  private static int fadeLevel;
  private static int animIndex;
  public static int arrowOffset;
  /**
   * Menu item that handleAction restores into counter2 when the menu is left with key 18.
   */
  public int returnIndex = 0;
  public int[] scores;
  public char lastChar = ' ';
  private RecordStore recordStore = null;
  private boolean hasSave = false;
  public static long timestamp;
  public SpriteFont iconFont = null;
  public static final int[][] cursorOffsets;
  private static int lastState;
  public String[] introLines = new String[1];
  public static final int[] bonusVisits;
  public static int completedRows;
  public static int currentRow;
  public static int currentCol;
  public static int cellIndex;
  public boolean cleared = false;
  public boolean declined = false;
  public int cursorX = 0;
  public int cursorY = 0;
  public static String[] strings;
  public static String[] helpStrings;
  public int activePage = -1;
  private static boolean countdownActive;
  public static int nextScreen;
  public static int lastScreen;
  public static boolean musicEnabled;
  public static String[] wrappedLines;
  /**
   * Step counter shared by drawLoading, drawLoadingStep and drawPanel; each of them
   * post-increments it on every call, so whichever screen is active owns it.
   */
  public static int frameCounter;
  /**
   * Holds a strings index between 15 and 19 while the menu is active, and that item is drawn
   * highlighted.
   */
  public int counter2 = 0;
  public static Random random;
  /**
   * Number of wrapped lines shown at once; drawLines starts at index bonus and 6 + 8 per line
   * gives the box height.
   */
  public static int linesPerPage;
  public static int bonus;
  public static SpriteFont font;
  private boolean isMainMenu = true;
  private SpriteFont loaderSprite = null;
  private Image backgroundImage = null;
  private SpriteFont highScoreTable = null;
  private SpriteFont textWrapper = null;
  private SpriteFont buttonSprites = null;
  private SpriteFont coinSprites = null;
  private SpriteFont background2 = null;
  private SpriteFont backgroundSprites = null;
  private SpriteFont iconSprites = null;
  private SpriteFont abFont = null;
  private SpriteFont dFont = null;
  private SpriteFont dIconFont = null;
  private SpriteFont animationSprites = null;
  private static SpriteFont bFont;
  private static SpriteFont cbFont;
  public static SpriteFont moneyFont;
  public static SpriteFont numberFont;
  private static boolean drawMessage;
  private static int selectedItem;
  private static int selectedCost;
  public static final boolean[] unlocked;
  public static final int[] cellValues;
  public static final int[][] gridMap;
  public static final int[] priceTable;
  private static int cursorRow;
  private static int cursorCol;
  private static int lastRow;
  private static int lastCol;
  /**
   * Starts at 6 and is raised by drawPanel up to 11, one step every second call; each value
   * selects the cbFont group drawn for the panel.
   */
  private int loadStage = 6;

  /**
   * Draws the reveal panel as a timed sequence: loadStage picks the group drawn, and frameCounter
   * decides when the stage moves on and what happens once it reaches 11.
   */
  private void drawPanel(Graphics g)
  {
    drawAt(g, 40, 40);
    int offsetX = 0; int offsetY = 0;

    // Two outlines, each one pixel inside the last, then the inside is filled with 0 (black),
    // giving a 100 by 84 black area with a two-tone border.
    g.setColor(-1188417);
    g.drawRect(12, 40, 103, 87);
    g.setColor(-7178423);
    g.drawRect(13, 41, 101, 85);
    g.setColor(0);
    g.fillRect(14, 42, 100, 84);

    cbFont.drawGroup(g, this.loadStage, 53 + panelX, 72 + this.lineSpacing, 0, 0, 0);
    if (this.loadStage < 8) {
      drawEnabled = false;

      // Both sources hold 1-based values, so one is subtracted to pick a group counted up from 94.
      if (lastScreen == 9)
      {
        cbFont.drawGroup(g, 94 + selectedCost - 1, 53 + panelX + 3, 72 + this.lineSpacing - 12, 0, 0, 0);
      }
      else
        cbFont.drawGroup(g, 94 + gridMap[cursorRow][cursorCol] - 1, 53 + panelX + 3, 72 + this.lineSpacing - 12, 0, 0, 0);
    }
    String text;
    int textX;
    int textY;
    // At stage 10 the text is computed but not drawn; only the clip is reset to the full 128 by
    // 160 screen.
    if (this.loadStage == 10)
    {
      text = currentPriceText();
      offsetY = 0; offsetX = 0;

      g.setClip(0, 0, 128, 160);
    }
    else if (this.loadStage > 10)
    {
      text = currentPriceText();
      offsetY = 0; offsetX = 0;

      // Centres the text on x 68, then shifts it by panelX - 9; text 40 pixels wide with panelX 9
      // starts at 48.
      textX = 68 - (coinSprites.measureText(text) >> 1) + (panelX - 9);
      textY = 31 + this.lineSpacing + 33;

      coinSprites.drawText(g, text, 0 + textX - 6, 16 + textY - 3 + 1);
    }

    // Below 11, frameCounter goes 0, then 1, then resets to 0 and raises loadStage, so each stage
    // lasts two calls.
    if (this.loadStage < 11)
    {
      if (frameCounter++ >= 1) {
        frameCounter = 0;
        ++this.loadStage;
      }
    }
    else if (lastScreen == 9) {
      if (frameCounter++ > 1) {
        drawMessage = false;
      }
    } else if (frameCounter++ > 5) {
      if (lastScreen == 2)
      {
        this.loadStage = 6;
        drawMessage = false;
        selectCard();
      }
    }
    else if ((frameCounter++ > 1) && (lastScreen != 9)) {
      drawEnabled = true;
      // gridMap gives a 1-based index into cellValues. A value under 13 plays track 4 and sets
      // menuDirty; otherwise track 5 plays and initialized is set. pickMessageA later reads these
      // two flags.
      if (cellValues[(gridMap[lastRow][lastCol] - 1)] < 13) {
        if (this.activePage != 4)
        {
          playMusicTrack(4);
          this.menuDirty = true;
        }
      }
      else if (this.activePage != 5)
      {
        playMusicTrack(5);
        this.initialized = true;
      }
    }
  }

  /**
   * Follows the cell through two lookups, gridMap then cellValues, to a priceTable amount. The
   * suffix depends on the sign of the cell's value, and formatThousands formats the finished
   * string.
   */
  private String formatPrice(int row, int col)
  {
    String text = new StringBuffer().append("").append(priceTable[cellValues[(gridMap[row][col] - 1)]]).toString();
    if (cellValues[(gridMap[row][col] - 1)] < 0)
      text = new StringBuffer().append(text).append("P").toString();
    else {
      text = new StringBuffer().append(text).append("£").toString();
    }
    text = formatThousands(text);
    return text;
  }

  /**
   * Outside screen 9 the price comes from the grid cell under the cursor. On screen 9 it comes
   * from selectedItem, whose absolute value indexes priceTable.
   */
  private String currentPriceText()
  {
    String text = null;

    if (lastScreen != 9)
    {
      text = formatPrice(cursorRow, cursorCol);
    }
    else
    {
      int value = 0;

      if (selectedItem > -1)
      {
        // The amount is multiplied by 100 and then shown either as P or divided back for £. A
        // table entry of 5 gives 500, shown as "5£"; entries below 1 stay in P.
        value = 100 * priceTable[Math.abs(selectedItem)];

        if (value < 100)
          text = new StringBuffer().append(value).append("P").toString();
        else
          text = new StringBuffer().append(value / 100).append("£").toString();
      }
      else {
        // A negative selectedItem uses the same table entry but always shows a P suffix; for
        // example, -3 reads priceTable[3].
        value = priceTable[Math.abs(selectedItem)];

        text = new StringBuffer().append(value).append("P").toString();
      }
      text = formatThousands(text);
    }

    return text;
  }

  /**
   * Builds highScoreTable from image 0 of the opened resource, mapping the glyphs in order to the
   * characters of the given string; the table is released straight after.
   */
  private void loadIgmsFont()
  {
    loadResourceFile("/igms");
    this.highScoreTable = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$/");
    releaseResourceTable();
    System.currentTimeMillis();
  }
  /**
   * Draws the menu over the backdrop, loading the high score font on first use. Items are the
   * strings at indices 15 to 19, each centred on x 64.
   */
  private void drawMenu(Graphics g) {
    g.setClip(0, 0, 128, 160);

    if (this.highScoreTable == null)
      loadIgmsFont();
    int item;
    String str;
    int offsetY;
    drawBackdrop(g);
    drawHeader(g);

    int x = 0; offsetY = 0;
    int row = 0;

    for (item = 15; item <= 19; ++item)
    {
      str = strings[item];

      // Item 16 gets strings[11] or strings[12] appended, depending on musicEnabled, so its label
      // shows the current music setting.
      if (item == 16)
      {
        if (musicEnabled)
          str = new StringBuffer().append(str).append(" ").append(strings[11]).toString();
        else {
          str = new StringBuffer().append(str).append(" ").append(strings[12]).toString();
        }
      }
      int strWidth = font.measureText(str);
      x = 64 - (strWidth >> 1);
      // Rows are 13 pixels apart around a middle row at y 76: row 0 is at 50, row 2 at 76, row 4
      // at 102.
      offsetY = 80 - (2 - row) * 13 - 4;

      font.drawText(g, str, x, offsetY);

      if (this.counter2 == item)
      {
        // selection arrows on both sides of the highlighted item
        font.drawCell(g, 1, 0, x - 6 - arrowOffset - 3, offsetY, 0, 0, 0);
        // The right arrow uses the same cell with argument 1 instead of 0, and both arrows move
        // outward by arrowOffset, which updateBounce animates.
        font.drawCell(g, 1, 0, x + strWidth + 6 + arrowOffset + 3, offsetY, 1, 0, 0);

        updateBounce(1);
      }

      ++row;
    }

    drawAt(g, 34, 40);

    // Set on every draw so the arrow animation keeps repainting.
    repaintNeeded = true;
  }
  /**
   * Moves the highlight through 15 to 19 and wraps at both ends: up from 15 goes to 19, down from
   * 19 goes to 15. Keys 6, 17 and 18 run the highlighted item.
   */
  private void handleKeyInput() {
    switch (pendingKey)
    {
    case 3:
    case 13:
      this.counter2 -= 1;

      if (this.counter2 < 15)
        this.counter2 = 19;
      repaintNeeded = true;
      return;
    case 9:
    case 14:
      this.counter2 += 1;

      if (this.counter2 > 19)
        this.counter2 = 15;
      repaintNeeded = true;
      return;
    case 6:
    case 17:
    case 18:
      selectMenuItem();
      repaintNeeded = true;
      break;
    default:
      break;
    }
  }

  /**
   * Runs the item in counter2. Several choices act differently when cleared is set, usually going
   * to another screen and playing track 9. Afterwards, track 9 plays whenever lastScreen is above
   * 1.
   */
  private void selectMenuItem()
  {
    switch (this.counter2)
    {
    case 15:
      this.dirty = true;
      if (this.cleared) {
        nextScreen = 9;
        playMusicTrack(9);
      }
      else {
        // loaded is set here unless menuState2 is 2; setScreen then returns to the screen saved in
        // menuIndex.
        if (menuState2 != 2) loaded = true;
        setScreen(menuIndex);
      }
      System.currentTimeMillis();
      break;
    case 16:
      musicEnabled = (!musicEnabled);
      // Playback is stopped at once when music is switched off; switching it on starts nothing
      // here.
      if (!musicEnabled) stopMusic();

      if (this.cleared)
        playMusicTrack(9);
      break;
    case 17:
      this.dirty = true;
      // counter2 is reset so the screen in nextScreen does not start with a menu index still in
      // it.
      this.counter2 = 0;
      nextScreen = 24;

      if (this.cleared)
        playMusicTrack(9);
      break;
    case 18:
      if (this.cleared) {
        nextScreen = 23;
        playMusicTrack(9);
      }
      else {
        lastScreen = 6;
      }
      break;
    case 19:
      nextScreen = 17;

      if (this.cleared) {
        playMusicTrack(9);
      }
      break;
    default:
      break;
    }

    if (lastScreen > 1)
      playMusicTrack(9);
  }

  private void drawAbout(Graphics g) {
    drawBackdrop(g);

    String text = strings[21];

    font.drawText(g, text, 64 - (font.measureText(text) >> 1), 78);
    drawAt(g, 41, 42);
  }

  /**
   * Key 18 leaves the menu: it restores the highlight from returnIndex, sets scrollDelta to -10,
   * moves to phase 21, clears cleared and declined, and calls clearState. Key 19 sets nextScreen
   * 22 if cleared, otherwise lastScreen 5.
   */
  private void handleAction()
  {
    if (pendingKey == 18)
    {
      menuState2 = -1;
      lastScreen = 0;
      this.counter2 = this.returnIndex;

      this.scrollDelta = -10;

      setPhase(21);
      this.cleared = false;

      this.declined = false;
      lastState = 1;

      clearState();
      repaintNeeded = true;
      return;
    }
    if (pendingKey == 19)
    {
      if (this.cleared) {
        nextScreen = 22;
      }
      else
      {
        lastScreen = 5;
      }

      repaintNeeded = true;
    }
  }

  /**
   * Wraps the text, optionally after a header string, to width - 5, then sets the box geometry
   * that drawScrollBox uses. A lines value of -1 shows every wrapped line. For 3 lines and width
   * 110, the height is 6 + 3 * 8 = 30, clipX is 64 - 55 = 9, and animStep is 50 - 30 - 3 = 17.
   */
  private void showScrollText(int headerIndex, String text, int width, int lines)
  {
    wrappedLines = null;

    if (headerIndex != -1)
    {
      wrappedLines = this.textWrapper.wrapText(new StringBuffer().append(strings[headerIndex]).append(text).toString(), width - 5);
    }
    else
    {
      wrappedLines = this.textWrapper.wrapText(text, width - 5);
    }

    if (lines == -1)
    {
      linesPerPage = wrappedLines.length;
    }
    else
    {
      linesPerPage = lines;
    }

    // bonus is the first visible line, so every new text starts from its top.
    bonus = 0;
    int height = 6 + linesPerPage * 8;

    clipX = 64 - (width >> 1);
    animStep = 50 - height - 1 - 2;
    clipWidth = width;
    clipHeight = height;

    frameTicks = 0;
    loaded = true;
  }

  private void drawScrollBox(Graphics g, int x, int y, int width, int height)
  {
    // Repaints the menu only inside a strip 48 pixels high starting at y 2, and 2 pixels wider
    // than the box on each side, so the old box is erased before the new one is drawn.
    g.setClip(x - 2, 2, width + 4, 48);

    paintMenu(g);
    g.setClip(0, 0, 128, 160);
    drawFrame(g, x, y, width, height);
    drawLines(g, wrappedLines, x, y, width, height);
  }

  private void drawTextLines(Graphics g, String[] arr, int x, int y, int width, int height)
  {
    drawFrame(g, x, y, width, height);
    drawLines(g, arr, x, y, width, height);
  }

  /**
   * Builds a resizable box from dFont pieces: image 0 is the horizontal edge, image 1 the side and
   * cell 2 the corner. Each part is drawn under its own clip so tiles that overrun the box are cut
   * off.
   */
  private void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);

    int pieceHeight = this.dFont.getImageHeight(0);
    int pieceWidth = this.dFont.getImageWidth(0);
    int sideHeight = this.dFont.getImageHeight(1);

    int startY = y + this.dFont.getImageHeight(0);
    int startX = x;
    int sideWidth = this.dFont.getImageWidth(1);

    g.setClip(0, 0, 128, 160);
    // Edge tiles are clipped 6 pixels in from each end, so they never cover the corners drawn
    // separately.
    g.setClip(x + 6, y, width - 12, height);

    // top edge
    for (startX = x; startX < x + width; startX += pieceWidth)
      this.dFont.drawCell(g, 0, 0, startX, y, 0, 0, 0);
    g.setClip(0, 0, 128, 160);
    g.setClip(x, y, width, height - 6);

    // side edges with white fill between them
    for (startY = y + pieceHeight; startY < y + pieceHeight + height; startY += sideHeight)
    {
      this.dFont.drawCell(g, 0, 1, x, startY, 0, 0, 0);
      g.setColor(-1);
      g.fillRect(x + sideWidth, startY, width - sideWidth, sideHeight);
      this.dFont.drawCell(g, 0, 1, x + width, startY, 1, 0, 0);
    }

    g.setClip(0, 0, 128, 160);
    g.setClip(x, y, width, height);

    // corners
    this.dFont.drawCell(g, 0, 2, x, y, 0, 0, 0);
    this.dFont.drawCell(g, 0, 2, x + width, y, 1, 0, 0);

    this.dFont.drawCell(g, 0, 2, x, y + height, 2, 0, 0);
    this.dFont.drawCell(g, 0, 2, x + width, y + height, 3, 0, 0);

    g.setClip(0, 0, 128, 160);
    g.setClip(x + 6, y, width - 12, height);

    // bottom edge
    for (startX = x; startX < x + width; startX += pieceWidth)
      this.dFont.drawCell(g, 0, 0, startX, y + height, 2, 0, 0);
    g.setClip(0, 0, 128, 160);

    // An icon is added at x 39 on the bottom edge: argument 0 on screens 0, 4 and 7, argument 1 on
    // screen 9, and none on other screens.
    if ((lastScreen == 0) || (lastScreen == 4) || (lastScreen == 7))
    {
      this.dIconFont.drawCell(g, 0, 0, 39, y + height - 2, 0, 0, 0);
    }
    else if (lastScreen == 9)
      this.dIconFont.drawCell(g, 0, 0, 39, y + height - 2, 1, 0, 0);
  }

  /**
   * Draws the page that starts at bonus and skips indices past the end of the array, so a short
   * last page leaves blank rows. Lines start 4 pixels below the top and are 8 apart, which matches
   * the 6 + 8 per line height set in showScrollText.
   */
  private void drawLines(Graphics g, String[] wrappedLines, int x, int y, int width, int height)
  {
    int startY = y + 4;

    for (int i = bonus; i < bonus + linesPerPage; ++i)
    {
      if (i >= wrappedLines.length) continue;
      this.textWrapper.drawText(g, wrappedLines[i], 64 - (this.textWrapper.measureText(wrappedLines[i]) >> 1), startY);

      startY += 8;
    }
  }

  /**
   * Chooses a message from the strings table by state. menuDirty alone gives 93 or 94, and
   * initialized alone gives 99 or 100. Otherwise the choice depends on unlocked[25] and
   * selectedItem, then on how many of indices 21 to 25 are unlocked. Math.abs of nextInt() % n
   * gives 0 to n - 1.
   */
  private String pickMessageA()
  {
    if ((this.menuDirty) && (!this.initialized)) {
      return strings[(93 + Math.abs(random.nextInt() % 2))];
    }
    if ((this.initialized) && (!this.menuDirty)) {
      return strings[(99 + Math.abs(random.nextInt() % 2))];
    }
    if (((!unlocked[25]) && (selectedItem != 25)) ||
      ((selectedItem == 25) && (unlocked[25]))) {
      return strings[(101 + Math.abs(random.nextInt() % 4))];
    }
    if (((unlocked[25]) && (selectedItem != 25)) ||
      (unlocked[24]) || (unlocked[23]) || (unlocked[22]) || (unlocked[21])) {
      // This branch runs while any of indices 21 to 24 is locked, or while 25 is locked and not
      // selected. It rotates through 111 to 113. Once all are unlocked, it picks from 108 to 110.
      if (((!unlocked[25]) && (selectedItem != 25)) ||
        (!unlocked[24]) || (!unlocked[23]) || (!unlocked[22]) || (!unlocked[21])) {
        // pick a message different from the previous one
        int next;
        do
          next = Math.abs(random.nextInt()) % 3;
        while (next == this.idleTicks);

        // idleTicks stores the last pick, so the loop above never returns the same message twice
        // in a row.
        this.idleTicks = next;
        return strings[(111 + this.idleTicks)];
      }
      return strings[(108 + Math.abs(random.nextInt() % 3))];
    }
    return strings[(105 + Math.abs(random.nextInt() % 3))];
  }

  /**
   * Without a save, the choice depends on countRemaining() + 1. A total of 2 gives 130 to 132. If
   * 25 is still locked, 136 to 138. A total of 5 with exactly one of 21 to 23 locked gives 133 to
   * 135. Otherwise it rotates through 139 to 142 with no repeats. With a save, the unlocked[25]
   * test used in pickMessageA chooses between 128 and 129 or 125 to 127.
   */
  private String pickMessageB()
  {
    if (!this.hasSave)
    {
      int totalAvailable = countRemaining() + 1;
      String x;
      if (totalAvailable == 2) {
        x = strings[(130 + Math.abs(random.nextInt() % 3))];
      } else {
        String x2;
        if (!unlocked[25]) {
          x2 = strings[(136 + Math.abs(random.nextInt() % 3))];
        } else {
          String x3;
          if ((totalAvailable == 5) && (exactlyOneLocked()))
            x3 = strings[(133 + Math.abs(random.nextInt() % 3))];
          else {
            // pick a message different from the previous one
            int next;
            do
              next = Math.abs(random.nextInt()) % 4;
            while (next == this.lastBranchB);

            this.lastBranchB = next;
            x3 = strings[(139 + this.lastBranchB)];
          }

          x2 = x3;
        }

        x = x2;
      }

      return x;
    }
    return ((((!unlocked[25]) && (selectedItem != 25)) ||
      ((selectedItem == 25) && (unlocked[25]))) ? 
      strings[(128 + Math.abs(random.nextInt() % 2))] : 
      strings[(125 + Math.abs(random.nextInt() % 3))]);
  }

  /**
   * Counts locked entries among indices 21, 22 and 23 only, since the loop stops before 24.
   */
  private boolean exactlyOneLocked()
  {
    int count = 0;

    for (int k = 21; k < 24; ++k)
    {
      if (!unlocked[k])
        ++count;
    }
    if (count == 1) {
      return true;
    }
    return false;
  }

  /**
   * Each call runs the step whose number equals frameCounter and then raises frameCounter, so
   * starting from 0 the first call loads nothing and later calls do steps 1 to 10 in order.
   */
  private void drawLoading(Graphics g) {
    if (this.dirty)
    {
      drawBackdrop(g);
      drawProgressBar(g);

      this.loaderSprite.drawGroup(g, 0, 64, 80, 0, 0, 0);
    }

    try
    {
      switch (frameCounter++)
      {
      case 1:
        progress = 10;
        Vector v = new Vector();
        strings = readStringTable("/aboutmaster_7.str");

        // Entries 1 to 33 of two tables are added one after the other, giving 66 entries in
        // aboutText. strings is only used as scratch space here and is loaded for real at the end.
        for (int k = 1; k < 34; ++k) {
          v.addElement(strings[k]);
        }
        strings = readStringTable("/aboutport_7.str");

        for (int k = 1; k < 34; ++k) {
          v.addElement(strings[k]);
        }
        aboutText = new String[v.size()];
        v.copyInto(aboutText);

        this.introLines = readStringTable("/introminigame_7.str");

        strings = readStringTable("/strings_7.str");

        Dialog.runFrame();
        break;
      case 2:
        progress = 20;

        syncRecords(false);
        storeRecords(false);

        this.backgroundImage = loadImage("/endemol.png");
        break;
      case 3:
        progress = 35;

        loadBoardSprite();

        this.isMainMenu = Dialog.zeroIndex;
        break;
      case 4:
        progress = 50;

        loadResourceFile("/f");

        this.textWrapper = loadFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789©@_*#-[]()ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$");
        font = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789©@_*#-[]()ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$");

        releaseResourceTable();
        break;
      case 5:
        progress = 65;

        loadResourceFile("/igms");
        this.highScoreTable = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$/");
        releaseResourceTable();
        break;
      case 6:
        progress = 75;

        loadResourceFile("/ab");
        this.abFont = loadFont(0, 0, null);

        releaseResourceTable();
        break;
      case 7:
        progress = 75;

        loadResourceFile("/igp");
        this.iconFont = loadFont(0, 0, null);

        releaseResourceTable();
        break;
      case 8:
        progress = 100;
        // A missing tick image is ignored, and tickImage stays null.
        try
        {
          this.tickImage = Image.createImage("/tick.png");
          break;
        }
        catch (Exception e)
        {
          break;
        }
      case 9:
        progress = 100;
        loadResourceFile("/sf");
        moneyFont = loadFont(0, 0, "£0123456789,P.");
        numberFont = loadFont(1, 0, "£0123456789,P.");

        releaseResourceTable();
        break;
      case 10:
        progress = 100;

        this.loaderSprite = null;
        // Loading ends by dropping the loader sprite and moving on to phase 3.
        setPhase(3);
        break;
      default:
        break;
      }

    }
    catch (Exception e)
    {
    }

    drawProgressBar(g);

    repaintNeeded = true;
  }

  /**
   * The second staged loader. Each call draws the bar and an amount, then runs the step for the
   * current frameCounter.
   */
  private void drawLoadingStep(Graphics g)
  {
    drawBackdrop(g);
    drawProgressBar(g);

    // The amount shown grows with the step: frameCounter 1 reads priceTable[11], and 8 reads
    // priceTable[25].
    if (frameCounter >= 0)
      font.drawAligned(g, formatThousands(new StringBuffer().append("£").append(priceTable[(frameCounter * 2 + 9)]).toString()), 0, 126, 128, 0, 7, 3);
    else {
      font.drawAligned(g, formatThousands(new StringBuffer().append("£").append(priceTable[3]).toString()), 0, 126, 128, 0, 7, 3);
    }

    drawProgressBar(g);
    try
    {
      switch (frameCounter++)
      {
      case 1:
        countdownActive = true;

        this.tickImage = null;

        loadResourceFile("/w");
        this.background2 = loadFont(2, 0, null);
        this.backgroundSprites = loadFont(1, 0, null);
        this.iconSprites = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 2:
        progress = 30;

        loadResourceFile("/b");
        bFont = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 3:
        progress = 40;

        loadResourceFile("/cb");
        cbFont = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 4:
        progress = 50;

        loadResourceFile("/pt");
        this.buttonSprites = loadFont(0, 0, "£0123456789,P.");
        this.animationSprites = loadFont(1, 0, null);
        this.coinSprites = loadFont(2, 0, "£0123456789,P.");

        releaseResourceTable();

        // coinSprites is the only font with tightKerning set after loading.
        this.coinSprites.tightKerning = true;
        break;
      case 5:
        progress = 70;

        loadResourceFile("/d");
        this.dFont = loadFont(0, 0, null);
        this.dIconFont = loadFont(1, 0, null);
        releaseResourceTable();
        break;
      case 6:
        progress = 90;
        break;
      case 7:
        progress = 100;

        initGrid();
        break;
      case 8:
        animTimer = 0;
        loadResourceFile("/s");
        this.spriteHolder = loadFont(0, 0, null);
        releaseResourceTable();
        progress = 100;
        lastScreen = -1;
        centerY2 = 62;
        animIndex2 = 0;
        // The last step resets the screen state, sets up an empty message box under header string
        // 62 with width 110, and sets frameCounter back to 0 so the next phase starts counting
        // from zero.
        setScreen(0);
        animFlags = 128;
        setPhase(10);
        showScrollText(62, "", 110, -1);
        frameCounter = 0;
        break;
      default:
        break;
      }

    }
    catch (Exception exception)
    {
    }

    drawAt(g, 40, 40);
    repaintNeeded = true;
  }

  /**
   * Draws a 61-pixel outline and fills 60 * progress / 100 pixels of it, multiplying first so
   * integer division keeps precision: progress 35 fills 21 pixels and 100 fills 60.
   */
  public static final void drawProgressBar(Graphics g) {
    g.setClip(0, 0, 128, 160);
    g.setColor(accentColor);

    g.drawRoundRect(33, 134, 60 + 1, 3, 2, 2);
    g.setColor(barFillColor);

    g.fillRect(34, 135, 60 * progress / 100, 2);
  }

  /**
   * Builds a SpriteFont from image resourceIndex of the resource file that is currently open, so
   * it must be called between loadResourceFile and releaseResourceTable. A null charMap is used
   * for image-only sheets. Any exception returns null, and callers keep that null.
   */
  private SpriteFont loadFont(int resourceIndex, int counter, String charMap)
  {
    SpriteFont font = null;
    try {
      font = new SpriteFont(charMap);
      font.load(getResourceBytes(resourceIndex), counter, 1, false);
    }
    catch (Exception e)
    {
      font = null;
    }

    return font;
  }

  private void drawBackground(Graphics g) {
    drawBackdrop(g);

    this.abFont.drawGroup(g, 2, 64, 80, 0, 0, 0);
  }

  /**
   * Redraws only a rectangle around (alphaMin, delay): 2 * alphaMax + 2 wide and 2 * fadeLevel + 1
   * high. For alphaMin 64, alphaMax 10, delay 80 and fadeLevel 5, that is x 53 to 74 and y 75 to
   * 85.
   */
  private void drawSpotlight(Graphics g) {
    g.setClip(alphaMin - alphaMax - 1, delay - fadeLevel, 1 + 2 * alphaMax + 1, 2 * fadeLevel + 1);
    drawBackdrop(g);

    // The second clip is one pixel larger each way, so the background also covers the edge pixels
    // that the backdrop pass left out.
    g.setClip(alphaMin - alphaMax - 1, delay - fadeLevel, 1 + 2 * alphaMax + 1 + 1, 2 * fadeLevel + 1 + 1);
    drawBackground(g);
    g.setColor(-11640626);

    // Lines along the top and bottom edges run from the left of the rectangle out to the right
    // edge of the screen.
    g.drawLine(alphaMin - alphaMax - 1, delay - fadeLevel, 128, delay - fadeLevel);
    g.drawLine(alphaMin - alphaMax - 1, delay + fadeLevel, 128, delay + fadeLevel);

    g.setClip(0, 0, 128, 160);
  }
}
