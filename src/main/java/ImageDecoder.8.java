/*
 * Implements a game canvas that steps through a loader, splash, text pages, a level-select board
 * and a level loader that runs one step per frame. The page is chosen by difficulty, which
 * drawScreen and updateScreen switch on, while screenState picks wider states. Key handlers read
 * the shared pendingKey and set repaintNeeded to ask for a redraw. Wrapped text is cached in
 * stringsA, so any code that changes page must null it to force a re-wrap. High scores are kept as
 * ten 8-byte entries in record 1 of the "AMT" record store, written and read through the byte
 * helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ImageDecoder extends Canvas implements Runnable, PlayerListener
{
  public boolean running = true;
  /**
   * Set by drawing and key code whenever the next frame must be painted; animated pages set it on
   * every frame to keep running.
   */
  public static boolean repaintNeeded = true;
  public static boolean exiting = false;
  
  public static int keyDelay = 10;
  /**
   * The key code that the updateScreen handlers compare against the numeric cases in their
   * branches.
   */
  public static int pendingKey = -1;
  public static final int[] colorIndicesA;
  public static final int[] colorIndicesB;
  
  public boolean layoutDirty = true;
  
  private static final int[] levelThresholds;
  
  public static final int[] colorTableB;
  
  public static int scoreBase;
  private int animStep = 0;
  
  public static int comboTimer;
  private static int ticksC;
  private static int ticksD;
  private int dragStartX = 0;
  private int dragStartY = 0;
  
  public Image buttonImage = null;
  
  private static int lastSound;
  private static int musicVolume;
  private static int playTimer;
  private static int alphaMin;
  private static int alphaMax;
  private static int fadeB;
  private static final int[] colorPaletteB;
  
  
  public boolean autoAdvance = true;
  
  public int[] scoreBoard;
  public int hitCount = 0;
  /**
   * Holds the ten entries that saveRecords writes and loadRecords fills, so it needs at least ten
   * slots.
   */
  public static int[] highScores;
  public static final char[][] letterTable;
  
  private RecordStore recordStore = null;
  /**
   * Holds one entry per board cell, indexed by cellIndex minus one; a nonzero entry draws the tick
   * image and its amount on the board.
   */
  private int[] historyBuffer = new int[20];
  


  public static long startTime;
  public SpriteFont mainSprite = null;
  public static final int[][] shapeTable;
  public static final int[] colorsA;
  public static final int[] colorsB;
  
  
  public static final int[][] sizeTable;
  
  
  
  
  /**
   * Selects the page for drawScreen and updateScreen: values 1 to 8, with 4 and 8 having no key
   * handler.
   */
  private static int difficulty;
  


  public String[] titleStrings = new String[1];
  
  public static final int[] cellsA;
  public static final int[] cellsB;
  public static final int[] cellsC;
  public int countA = 0;
  public int countB = 0;
  public int countC = 0;
  
  /**
   * totalA is the highest unlocked board row (0 to 3), totalB the selected row, totalC the
   * selected column (0 to 4), and totalD the 1-based level number taken from cellIndex.
   */
  public static int totalA;
  public static int totalB;
  public static int totalC;
  public static int totalD;
  public SpriteFont backSprite = null;
  public SpriteFont dialogSprite = null;
  
  public boolean waitingFlag = false;
  public boolean menuClosing = false;
  
  
  private int flashTimer = 0;
  private int blinkTimer = 0;
  
  public boolean exitPrompt = false;
  public boolean confirmPrompt = false;
  

  /**
   * The key sequences matched in handleBoardKey; rowIndex and colIndex hold the progress through
   * sequenceA and sequenceB.
   */
  public int[] sequenceA = { 2, 2, 10, 8, 4, 12 };
  
  public int[] sequenceB = { 2, 10, 8, 4, 12, 4 };
  
  public int rowIndex = 0;
  public int colIndex = 0;
  
  public int pageIndex = 0;
  public int stepIndex = 0;
  public int subStepIndex = 0;
  public String[][] textA;
  public String[][] textB;
  public int[] indexA;
  public int[] indexB;
  public int[] indexC;
  
  public int speed = 1;
  public int[] indexD;
  
  public boolean drawBorder = true;
  public boolean drawShadow = false;
  public boolean blinking = false;
  public int barX = 0;
  
  public boolean pulse = false;
  private static int[] scratchBuffer;
  private static int scratchIndex;
  

  public String titleText = null;
  public String subtitleText = null;
  

  public static int touchIndex;
  

  public static String[] resourceNames;
  

  public static String[] resourceData;
  

  public static byte[] saveBytes;
  

  /**
   * Filled by drawLoader on its first frame, before any code that reads the table.
   */
  public static int[] crc32Table;
  
  public int selectedSlot = -1;
  
  public static long lastTime;
  public static boolean gameLocked;
  private static boolean allowPause;
  public static int screenState;
  public static int subState;
  public static String[] stringsA;
  public static String stringsB;
  public static int transitionTimer;
  
  public int repeatCount = 0;
  
  public static int maxSlots;
  public static int slotIndex;
  
  public static SpriteFont font;
  private SpriteFont spriteB = null;
  
  private Image logoImage = null;
  
  
  private SpriteFont spriteK = null;
  
  
  private static SpriteFont staticSpriteC;
  
  
  public static final int layoutRowCount;
  public static int mode;
  public static int indexE;
  public static int indexF;
  
  
  /**
   * Writes eight bytes at pos, taking shifts of 0 to 56 bits, and returns pos + 8 so that calls
   * can be chained as in saveRecords; buf must have eight free bytes from pos.
   */
  public static final int writeLong(byte[] buf, int pos, int value)
  {
    buf[(pos++)] = ((byte)(value & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 8 & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 16 & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 24 & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 32 & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 40 & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 48 & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 56 & 0xFF));
    
    return pos;
  }
  
  /**
   * Stores the low 16 bits, low byte first, and returns pos + 2; e.g. 0x1234 at pos 0 gives buf[0]
   * = 0x34, buf[1] = 0x12 and returns 2.
   */
  public static final int writeShort(byte[] buf, int pos, int value)
  {
    buf[(pos++)] = ((byte)(value & 0xFF));
    buf[(pos++)] = ((byte)(value >>> 8 & 0xFF));
    
    return pos;
  }
  
  /**
   * Reverses writeLong's byte order over buf[pos..pos+7], masking each byte with 0xFF to stop sign
   * extension; it returns no new position, so callers step by 8 themselves.
   */
  public static final int readLong(byte[] buf, int pos)
  {
    return buf[(pos++)] & 0xFF | (buf[(pos++)] & 0xFF) << 8 | (buf[(pos++)] & 0xFF) << 16 | (buf[(pos++)] & 0xFF) << 24 | (buf[(pos++)] & 0xFF) << 32 | (buf[(pos++)] & 0xFF) << 40 | (buf[(pos++)] & 0xFF) << 48 | (buf[(pos)] & 0xFF) << 56;
  }
  


  /**
   * Rebuilds an unsigned value from 0 to 65535 from two bytes, low byte first; bytes 0x34, 0x12
   * give 0x1234.
   */
  public static final int readShort(byte[] buf, int pos)
  {
    return buf[(pos++)] & 0xFF | (buf[pos] & 0xFF) << 8;
  }
  
  /**
   * Copies s.length() bytes of the string's default-charset encoding and returns the position
   * after them; it writes no length or terminator, so a reader must pass the length to
   * bytesToString.
   */
  public static final int writeString(byte[] buf, int pos, String s)
  {
    byte[] b = s.getBytes();
    int i = 0;
    int n = s.length();
    while (i < n) {
      buf[(pos++)] = b[(i++)];
    }
    return pos;
  }
  
  public static final String bytesToString(byte[] b, int offset, int len)
  {
    return new String(b, offset, len);
  }
  
  /**
   * Opens the "AMT" store, creating it if needed, then saves or loads, then closes it and clears
   * the field so every call starts fresh. If the open throws, the field stays null and the save or
   * load fails inside its own catch, so nothing changes.
   */
  private void storeRecords(boolean save)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("AMT", true);
    }
    catch (Exception e) {}
    
    if (save) {
      saveRecords();
    }
    else
    {
      loadRecords();
    }
    try
    {
      if (recordStore != null) {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Packs highScores into one 80-byte record, entry i at offset 8*i; any exception is swallowed
   * and the save then does nothing.
   */
  private void saveRecords()
  {
    try
    {
      byte[] record = new byte[10 * 8];
      int pos = 0;
      for (int i = 0; i < 10; i++) {
        pos = writeLong(record, pos, highScores[i]);
      }
      // In an empty store the added record gets ID 1, which later saves overwrite, so this code
      // keeps a single record.
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(record, 0, record.length);
      }
      else {
        recordStore.setRecord(1, record, 0, record.length);
      }
    } catch (Exception ex) {}
  }
  
  /**
   * Leaves highScores untouched when the store is empty, e.g. on a first run; if a record is too
   * short, the entries read before the exception stay replaced.
   */
  private void loadRecords()
  {
    try
    {
      if (recordStore.getNumRecords() == 0) {
        return;
      }
      byte[] record = recordStore.getRecord(1);
      int pos = 0;
      for (int i = 0; i < 10; i++) {
        highScores[i] = readLong(record, pos);
        pos += 8;
      }
    } catch (Exception ex) {}
  }
  
  /**
   * The spriteB null check makes the setup run only on the first frame. Each loadResourceFile is
   * paired with releaseResourceTable, so data must be fetched between the two calls.
   */
  private void drawLoader(Graphics g)
  {
    drawBackdropLayer(g);
    
    if (spriteB == null)
    {
      // Build the CRC-32 lookup table
      for (int i = 0; i < 256; i++) {
        // Each entry is byte i put through eight shift-right steps, XOR-ing in the polynomial
        // whenever the bit dropped is 1; i = 0 stays 0.
        int word = i;
        for (int j = 8; j > 0; j--) {
          if ((word & 0x1) == 1) {
            word = word >>> 1 ^ 0xEDB88320;
          } else {
            word >>>= 1;
          }
        }
        crc32Table[i] = word;
      }
      loadResourceFile("/p");
      saveBytes = getResourceBytes(0);
      releaseResourceTable();
      
      loadResourceFile("/gl");
      spriteB = loadFont(0, 0, null);
      releaseResourceTable();
    }
    

    spriteB.drawGroup(g, 0, 64, 80, 0, 0, 0);
  }
  
  /**
   * Draws the logo only once logoImage is set; anchor 3 is HCENTER|VCENTER, so it is centred on
   * 64,80.
   */
  private void drawSplashA(Graphics g) {
    drawBackdropLayer(g);
    if (logoImage != null)
      g.drawImage(logoImage, 64, 80, 3);
  }
  
  private void drawSplashB(Graphics g) {
    drawBackdropLayer(g);
    if (logoImage != null)
      g.drawImage(logoImage, 64, 80, 3);
  }
  
  /**
   * Wraps resource string 51 once into the shared stringsA cache and stamps lastTime when it does.
   */
  private void drawInfo(Graphics g) {
    drawBackdropLayer(g);
    if (stringsA == null) {
      stringsA = font
        .wrapText(resourceNames[51], 128);
      lastTime = System.currentTimeMillis();
    }
    drawLines(g, stringsA, 7, 2, font, false);
  }
  
  /**
   * Stacks the lines as a block centred on y = 80; only lines with state 15 are skipped, and they
   * still take up space.
   */
  private void drawLines(Graphics g, String[] lines, int lineHeight, int space, SpriteFont textFont, boolean leftAligned) { int top = 0;
    int left = 0;
    

    // Center the block of lines vertically on the screen
    if (lines.length % 2 == 1) {
      // With 3 lines, lineHeight 7 and space 2, top = 80 - 9 - 3 = 68 and lines start at 68, 77
      // and 86; 4 lines give top = 80 - 18 = 62.
      top = 80 - ((lines.length - 1) * (lineHeight + space) >> 1) - (lineHeight >> 1);
    } else {
      top = 80 - (lines.length * (lineHeight + space) >> 1);
    }
    int absY = top;
    for (int i = 0; i < lines.length; i++) {
      String text = "";
      // Drops one trailing space; an empty line stays "" so charAt is never reached on it.
      if (lines[i].length() > 0) {
        if (lines[i].charAt(lines[i].length() - 1) == ' ') {
          text = lines[i].substring(0, lines[i].length() - 1);
        } else {
          text = lines[i];
        }
      }
      if (screenState != 15)
      {
        // On screen state 9 at page 6 with pulse set, the first line is swapped for staticSpriteC
        // frame 0 while comboTimer is below 3 and frame 1 after that, drawn 2 px higher.
        if ((screenState == 9) && (difficulty == 6) && (pulse) && (i == 0))
        {
          if (comboTimer < 3) {
            staticSpriteC.drawGroup(g, 0, 64, absY - 2, 0, 0, 0);
          }
          else {
            staticSpriteC.drawGroup(g, 1, 64, absY - 2, 0, 0, 0);
          }
        } else {
          // Anchor 20 is TOP|LEFT with a 4 px inset; anchor 17 is TOP|HCENTER.
          textFont.drawAligned(g, text, leftAligned ? 4 : 0, absY, 128, 160, lineHeight, leftAligned ? 20 : 17);
        }
      }
      // The step uses a fixed 7 rather than lineHeight; every caller shown passes 7, so the
      // spacing agrees with the centring above.
      absY += (7 + space);
    }
  }
  
  /**
   * Same flow as drawInfo but with resource string 50.
   */
  private void drawHelp(Graphics g) {
    drawBackdropLayer(g);
    if (stringsA == null) {
      stringsA = font
        .wrapText(resourceNames[50], 128);
      lastTime = System.currentTimeMillis();
    }
    drawLines(g, stringsA, 7, 2, font, false);
  }
  



  private void drawTitle(Graphics g)
  {
    drawBackdropLayer(g);
    
    font.drawAligned(g, resourceNames[22], 0, 0, 128, 160, 7, 3);
    drawBackdrop(g, 41, 42);
  }
  
  /**
   * Anchor 33 is BOTTOM|HCENTER, so the logo's bottom sits on y = 160. The prompt blinks: old
   * timer values 0 to 2 draw it, 3 to 6 hide it, and 6 wraps to 0, giving 3 frames on and 4 off.
   */
  private void drawIntro(Graphics g) {
    g.drawImage(logoImage, 64, 160, 33);
    if (transitionTimer++ < 3) {
      if (stringsB == null) {
        stringsB = resourceNames[48];
      }
      font.drawText(g, stringsB, 64 - (font.measureText(stringsB) >> 1), 135);
    }
    else if (transitionTimer > 6) {
      transitionTimer = 0;
    }
    drawBackdrop(g, 40, 40);
    tickCountdown();
    repaintNeeded = true;
  }
  
  /**
   * Works only in screen states 7 or 8, with selectedSlot not 3 and allowPause set. When
   * autoAdvance is true, it unlocks and plays track 3 at once if keyDelay is at least 10;
   * otherwise it counts keyDelay down, e.g. 2 → 1 → 0 → -1, then resets it to 10 and unlocks. A
   * false autoAdvance is only set back to true.
   */
  private void tickCountdown() {
    if (((screenState == 8) || (screenState == 7)) && 
      (selectedSlot != 3) && (allowPause))
    {
      if (autoAdvance) {
        if (keyDelay >= 10) {
          gameLocked = false;
          autoAdvance = false;
          playMusicTrack(3);
        } else {
          keyDelay -= 1;
          if (keyDelay < 0) {
            keyDelay = 10;
            gameLocked = false;
            autoAdvance = false;
            playMusicTrack(3);
          }
        }
      } else {
        autoAdvance = true;
      }
    }
  }
  
  /**
   * No default case, so a difficulty outside 1 to 8 paints nothing.
   */
  private void drawScreen(Graphics g) {
    switch (difficulty)
    {

    case 8: 
      paintIdle(g);
      break;
    case 6: 
      paintMessageScreen(g);
      break;
    case 7: 
      paintPriceScreen(g);
      break;
    case 2: 
      drawPageA(g);
      break;
    case 3: 
      drawPageB(g);
      break;
    case 4: 
      drawPageC(g);
      break;
    case 1: 
      drawBoard(g);
      break;
    case 5: 
      paintPlayfield(g);
      break; }
  }
  
  /**
   * Pages 4 and 8 have no key handler; page 4 moves forward through its own drawing.
   */
  private void updateScreen() {
    switch (difficulty)
    {

    case 6: 
      handleSoftKey();
      break;
    case 7: 
      resetGame2();
      break;
    case 2: 
      handleMenuKey();
      break;
    case 3: 
      handleOptionKey();
      break;
    case 1: 
      handleBoardKey();
      break;
    case 5: 
      handleKeyPress();
      break;
    }
  }
  
  private void drawPageA(Graphics g) {
    drawBackdropLayer(g);
    drawHeader(g);
    if (stringsA == null) {
      stringsA = font.wrapText(titleStrings[0], 128);
    }
    drawLines(g, stringsA, 7, 2, font, false);
    drawBackdrop(g, 36, 35);
  }
  
  /**
   * Keys 18, 17 and 6 open the board, and 19 leaves through gotoState(8); both clear titleStrings
   * and hitCount.
   */
  private void handleMenuKey() {
    if ((pendingKey == 18) || (pendingKey == 17) || (pendingKey == 6))
    {
      difficulty = 1;
      repaintNeeded = true;
      titleStrings = null;
      hitCount = 0; } else {
      if (pendingKey == 19)
      {
        gotoState(8);
        repaintNeeded = true;
        titleStrings = null;
        hitCount = 0;
      }
      else if ((pendingKey == 9) || (pendingKey == 14))
      {
        // hitCount stops at length - 13, e.g. 20 lines allow at most 7; 13 lines or fewer never
        // scroll.
        if (hitCount + 13 < stringsA.length) {
          hitCount += 1;
        }
        repaintNeeded = true;
      }
      else if ((pendingKey == 3) || (pendingKey == 13))
      {
        if (hitCount > 0) {
          hitCount -= 1;
        }
        repaintNeeded = true;
      } }
  }
  
  private void drawPageB(Graphics g) {
    if (stringsA == null) {
      // totalD is 1-based, so row totalD - 1 is the chosen level's shape list, and its length
      // gives both counts in the message.
      int length = shapeTable[(totalD - 1)].length;
      stringsA = font.wrapText(resourceNames[201] + " " + (length - 1) + " " + resourceNames[202] + " " + length + " " + resourceNames[203], 128);
    }
    drawBackdropLayer(g);
    drawHeader(g);
    drawLines(g, stringsA, 7, 2, font, false);
    drawBackdrop(g, 36, 35);
  }
  
  /**
   * Clearing stringsA lets page 4 build its own text; transitionTimer was reset to 0 when the
   * board opened this page, so page 4 starts from its first step.
   */
  private void handleOptionKey() {
    if ((pendingKey == 18) || (pendingKey == 17) || (pendingKey == 6))
    {
      stringsA = null;
      difficulty = 4;
      repaintNeeded = true;
    }
    else if (pendingKey == 19)
    {
      difficulty = 1;
      repaintNeeded = true;
    }
  }
  
  /**
   * Loads a level over several frames, choosing a step by the old value of transitionTimer. Steps
   * 0 and 1 only draw. Step 2 reads the string table that steps 3 and 4 index into, step 3 loads
   * dialogSprite before step 4 wraps text with it, and step 5 drops resourceData only after step 4
   * is done with it. playTimer rises from 40 to 100 along the way.
   */
  private void drawPageC(Graphics g) {
    drawBackdropLayer(g);
    font.drawAligned(g, resourceNames[214], 0, 126, 128, 0, 7, 3);
    

    repaintNeeded = true;
    // Load the level in steps, one per frame
    switch (transitionTimer++)
    {
    case 2: 
      stringsA = null;
      playTimer = 40;
      clearImages();
      resourceData = readStringTable("/minigame_7.str");
      break;
    case 3: 
      playTimer = 50;
      loadResourceFile("/mf");
      dialogSprite = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$\"");
      
      releaseResourceTable();
      titleText = resourceData[1200];
      subtitleText = resourceData[(1201 + (totalD - 1))];
      break;
    
    case 4: 
      playTimer = 60;
      drawBorder = true;
      drawShadow = false;
      int levelIndex = totalD - 1;
      int length = shapeTable[levelIndex].length;
      indexD = new int[length];
      stepIndex = length;
      pageIndex = 0;subStepIndex = 0;
      scratchIndex = 0;speed = 1;
      textA = new String[stepIndex][];
      textB = new String[stepIndex][4];
      Object scratchSet = null;Object tempSet = null;
      Object releasedSet = null;
      

      // Picks are asked for with the full length in every group, though each group uses only as
      // many as the level has cells of its kind.
      int[] picksA = pickDistinct(length, 80, cellsA, countA);
      int[] picksB = pickDistinct(length, 64, cellsB, countB);
      int[] picksC = pickDistinct(length, 56, cellsC, countC);
      int idxA = 0;int idxB = 0;int idxC = 0;
      
      for (int i = 0; i < length; i++) {
        if (shapeTable[levelIndex][i] == 1) {
          // pick / 10 selects a 150-entry block and pick % 10 a column from 0 to 9: pick 23 gives
          // 300 + 3 = 303. Group 2 uses columns 10 to 17 (pick 13 gives 150 + 5 + 10 = 165), and
          // group 3 uses columns 18 to 24 (pick 9 gives 150 + 2 + 18 = 170).
          indexD[i] = (picksA[idxA] / 10 * 150 + picksA[idxA] % 10);
          // Each group keeps its last 40 picks; once it is full, the oldest pick is shifted out
          // and the new one goes into slot 39, with the count staying at 40.
          if (countA < 40) {
            cellsA[countA] = picksA[idxA];
            countA += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              cellsA[j] = cellsA[(j + 1)];
            }
            cellsA[39] = picksA[idxA];
          }
          idxA++;
        }
        else if (shapeTable[levelIndex][i] == 2) {
          indexD[i] = (picksB[idxB] / 8 * 150 + picksB[idxB] % 8 + 10);
          if (countB < 40) {
            cellsB[countB] = picksB[idxB];
            countB += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              cellsB[j] = cellsB[(j + 1)];
            }
            cellsB[39] = picksB[idxB];
          }
          idxB++;
        }
        else if (shapeTable[levelIndex][i] == 3) {
          indexD[i] = (picksC[idxC] / 7 * 150 + picksC[idxC] % 7 + 10 + 8);
          if (countC < 40) {
            cellsC[countC] = picksC[idxC];
            countC += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              cellsC[j] = cellsC[(j + 1)];
            }
            cellsC[39] = picksC[idxC];
          }
          idxC++;
        }
      }
      
      indexA = new int[length];indexB = new int[length];indexC = new int[length];
      
      for (int i = 0; i < length; i++) {
        indexA[i] = (0 + indexD[i]);
        
        // Each column owns five entries after the block's first 25: four texts, then a number.
        // indexD 303 gives column 3, indexB = 25 + 300 + 15 = 340, and indexC is parsed from entry
        // 344. Column 24 reaches entry 149, the block's last.
        int index = indexD[i] % 150;
        indexB[i] = (25 + indexD[i] - index + index * 5);
        indexC[i] = Integer.parseInt(resourceData[(indexB[i] + 4)].trim());
        
        textA[i] = dialogSprite.wrapText(resourceData[indexA[i]], 124);
        textB[i][0] = resourceData[indexB[i]];
        textB[i][1] = resourceData[(indexB[i] + 1)];
        textB[i][2] = resourceData[(indexB[i] + 2)];
        textB[i][3] = resourceData[(indexB[i] + 3)];
      }
      break;
    
    case 5: 
      playTimer = 70;
      resourceData = null;
      loadResourceFile("/qu");
      backSprite = loadFont(0, 0, null);
      releaseResourceTable();
      break;
    
    case 6: 
      playTimer = 80;
      stringsA = null;
      break;
    
    case 7: 
      playTimer = 100;
      loadResourceFile("/ab");
      spriteK = loadFont(0, 0, null);
      releaseResourceTable();
      break;
    // From the next frame on, page 5 paints; transitionTimer is left where it is.
    case 8: 
      playTimer = 100;
      difficulty = 5;
      waitingFlag = true;
      menuClosing = true;
      blinking = true;
      barX = 0;
    }
    


    drawProgressBar(g);
    drawBackdrop(g, 40, 40);
  }
  
  /**
   * Draws four rows of five 20 px cells at 8,37 with a pitch of 23 by 22. Rows up to totalA show
   * their cells, while higher rows show one bar with string 213. The selected cell at totalB,
   * totalC is then drawn again on top with highlight colours.
   */
  private void drawBoard(Graphics g) {
    int x = 0;int y = 0;int spare = 0;
    if (buttonImage == null) {
      // A failed load leaves buttonImage null, so loading is tried again on the next frame.
      try {
        buttonImage = Image.createImage("/tick.png");
      }
      catch (Exception e) {}
    }
    drawBackdropLayer(g);
    drawHeader(g);
    
    String text = resourceNames[195];
    font.drawText(g, text, 64 - (font.measureText(text) >> 1), 15);
    
    if (historyBuffer[(cellIndex(totalB, totalC) - 1)] != 0) {
      text = resourceNames[196] + " " + formatThousands(new StringBuffer().append(historyBuffer[(cellIndex(totalB, totalC) - 1)]).append("\u00a3").toString());
      font.drawText(g, text, 128 - font.measureText(text) >> 1, 138);
    }
    
    layoutDirty = false;
    
    for (int i = 0; i < 4; i++) {
      if (totalA >= i) {
        for (int j = 0; j < 5; j++) {
          if (historyBuffer[(j + i * 5)] != 0) {
            g.setColor(colorsB[0]);
            g.fillRect(8 + x + 2, 37 + y + 2, 20 - 3, 20 - 3);
            g.drawImage(buttonImage, 8 + x + 20 - 10, 37 + y + 20 - 7, 0);
          } else {
            g.setColor(-13429941);
            g.fillRect(8 + x, 37 + y, 20, 20);
          }
          g.setColor(-7909707);
          g.drawRect(8 + x, 37 + y, 20, 20);
          
          text = "" + cellIndex(i, j);
          font.drawText(g, text, 8 + x + (20 - font.measureText(text) >> 1), 
            37 + y + 6 + 1);
          x += 23;
        }
      } else {
        g.setColor(-13364404);
        g.fillRect(7, 37 + y, 114, 20);
        g.setColor(-7909707);
        g.drawRect(7, 37 + y, 114, 20);
        text = resourceNames[213];
        font.drawText(g, text, 128 - font
          .measureText(text) >> 1, 37 + y + 1 + 6);
      }
      x = 0;
      y += 22;
    }
    
    // The backdrop arguments change with whether the selected level is inside the unlocked range
    // of (totalA + 1) * 5 cells.
    if (cellIndex(totalB, totalC) - 1 <= (totalA + 1) * 5) {
      drawBackdrop(g, 34, 35);
    } else {
      drawBackdrop(g, 40, 35);
    }
    int cellX = totalC * 23;
    int cellY = totalB * 22;
    
    // blinkTimer cycles from 0 to 2; scoreBase indexes the colour arrays minus one, so it must be
    // at least 1.
    blinkTimer = advanceBlink(0, 2, blinkTimer);
    scoreBase = moveSlider(scoreBase);
    
    if (historyBuffer[(cellIndex(totalB, totalC) - 1)] != 0) {
      g.setColor(colorsB[(scoreBase - 1)]);
      g.fillRect(8 + cellX + 2, 37 + cellY + 2, 20 - 3, 20 - 3);
      g.drawImage(buttonImage, 8 + cellX + 20 - 10, 37 + cellY + 20 - 7, 0);
    } else {
      g.setColor(colorsA[(scoreBase - 1)]);
      g.fillRect(8 + cellX + 2, 37 + cellY + 2, 20 - 3, 20 - 3);
    }
    g.setColor(-412398);
    g.drawRect(8 + cellX, 37 + cellY, 20, 20);
    g.setColor(-15040);
    g.drawRect(8 + cellX + 1, 37 + cellY + 1, 20 - 2, 20 - 2);
    

    // Animated marks running along the edges of the selected cell
    g.setColor(-198946);
    // The same sizeTable row gives the offset on the top and right edges from column 0 and on the
    // bottom and left edges from column 1.
    g.fillRect(8 + cellX + sizeTable[blinkTimer][0], 37 + cellY, 6, 2);
    g.setColor(-198946);
    g.fillRect(8 + cellX + sizeTable[blinkTimer][1], 37 + cellY + 20 - 1, 6, 2);
    g.setColor(-198946);
    g.fillRect(8 + cellX + 20 - 1, 37 + cellY + sizeTable[blinkTimer][0], 2, 6);
    g.setColor(-198946);
    g.fillRect(8 + cellX, 37 + cellY + sizeTable[blinkTimer][1], 2, 6);
    
    text = "" + cellIndex(totalB, totalC);
    font.drawText(g, text, 8 + cellX + (20 - font.measureText(text) >> 1), 
      37 + cellY + 6 + 1);
    
    repaintNeeded = true;
  }
  
  /**
   * Counts calls in flashTimer, which all callers share; value goes up on every third call and
   * wraps to 0 when min + value passes max, so 0,2 cycles 0, 1, 2, 0.
   */
  private int advanceBlink(int min, int max, int value) {
    if (flashTimer++ > 1) {
      flashTimer = 0;
      value++;
      if (min + value > max)
        value = 0;
    }
    return value;
  }
  
  /**
   * row * 5 + col + 1 written another way; rows wrap so that moving up from row 0 checks row 3,
   * while columns are not wrapped. Row 2, column 3 gives 14.
   */
  private int cellIndex(int row, int col) {
    if (row > 3) {
      row = 0;
    } else if (row < 0) {
      row = 3;
    }
    return 20 - (4 - row) * 5 + col + 1;
  }
  
  /**
   * Left and right wrap freely, but up, down and select first compare the target's number against
   * (totalA + 1) * 5, so with totalA = 0 only cells 1 to 5 can be reached. totalD keeps the target
   * even when the move is refused. Every navigation key resets both sequence counters.
   */
  private void handleBoardKey() {
    switch (pendingKey) {
    case 5: 
    case 15: 
      totalC -= 1;
      if (totalC < 0) {
        totalC = 4;
      }
      rowIndex = 0;
      colIndex = 0;
      break;
    case 7: 
    case 16: 
      totalC += 1;
      if (totalC > 4) {
        totalC = 0;
      }
      rowIndex = 0;
      colIndex = 0;
      break;
    case 3: 
    case 13: 
      totalD = cellIndex(totalB - 1, totalC);
      if (totalD > (totalA + 1) * 5) {
        break;
      }
      
      totalB -= 1;
      if (totalB < 0) {
        totalB = 3;
      }
      rowIndex = 0;
      colIndex = 0;
      break;
    case 9: 
    case 14: 
      totalD = cellIndex(totalB + 1, totalC);
      if (totalD > (totalA + 1) * 5) {
        break;
      }
      
      totalB += 1;
      if (totalB > 3) {
        totalB = 0;
      }
      rowIndex = 0;
      colIndex = 0;
      break;
    case 6: 
    case 17: 
    case 18: 
      totalD = cellIndex(totalB, totalC);
      if (totalD <= (totalA + 1) * 5) {
        transitionTimer = 0;
        playTimer = 0;
        stringsA = null;
        difficulty = 3;
        rowIndex = 0;
        colIndex = 0;
      }
      break;
    case 19: 
      totalB = 0;
      totalC = 0;
      screenState = 21;
      gotoState(8);
      rowIndex = 0;
      colIndex = 0;
      break;
    case 1: 
    case 2: 
    case 4: 
    case 8: 
    case 10: 
    case 11: 
    case 12: 
      // Track two secret key sequences; the second one unlocks all rows
      if (!exitPrompt) {
        // Each flag latches once set, which stops further matching of its sequence; completing
        // sequenceB raises the limit to (3 + 1) * 5 = 20.
        if (sequenceA[rowIndex] == pendingKey) {
          rowIndex += 1;
          if (rowIndex >= sequenceA.length) {
            exitPrompt = true;
          }
        }
        else {
          rowIndex = 0;
        }
      }
      if (!confirmPrompt) {
        if (sequenceB[colIndex] == pendingKey) {
          colIndex += 1;
          if (colIndex >= sequenceB.length) {
            confirmPrompt = true;
            totalA = 3;
          }
          
        }
        else
        {
          colIndex = 0;
        }
      }
      break;
    }
  }
}
