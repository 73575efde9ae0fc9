/*
 * Runs a canvas for a game built on a grid of twenty levels in four rows of five. It paints and
 * updates the sub-screen chosen by the static difficulty field. It loads a round's resources one
 * step per frame, and it records each round's result. finishRound updates levelBest, moves the
 * grid cursor through moveCursor, banks points into bankTotal and bankRemainder, tracks best and
 * worst scores, and then calls persistRecords. Scores are kept as twenty 8-byte slots in one
 * record, written by saveScores and read by loadScores through accessRecords, which opens and
 * closes the store around each call. Painting and key handling share many static fields, and
 * setting dirtyA requests another repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
  /** Whether sound is enabled */
  public static boolean soundOn = true;

  /** Whether game is paused */
  public static boolean paused = false;

  /** Dirty flag for screen rendering */
  public static boolean dirtyA = true;

  /** Pending key action (-1 = none) */
  public static int pendingKey = -1;

  public static final int[] spanTable = {
    14, 29, 13, 29, 13, 29, 14
  };
  public static final int[] orderTable = {
    12, 11, 10, 9, 7, 8
  };
  public static final int[] countTable = {
    5, 3, 2, 3, 2, 2
  };

  /** True while the logo intro animation is running */
  public boolean logoIntro = true;
  private static final int[] extraTable;
  public static int highlightPhase;
  private static int savedState;
  private int tickCount = 0;
  public static int blinkCounter;
  private int repeatTicks = 0;
  public int selection = 0;
  private static int menuIndex;
  private static int menuTop;
  private static int menuCount;
  private static int menuOffset;
  private int cursorX = 0;
  private int cursorY = 0;
  public BitmapFont bodyFont = null;
  private static int loadStage;
  private static int loadPercent;
  private static final int[] colorTable;
  public boolean pauseFlag = true;

  /** First visible line of the scrolling message */
  public int bonusX = 0;
  /**
   * Twenty entries that saveScores and loadScores move as 8 bytes each; the array must be
   * allocated before either runs.
   */
  public static int[] score;
  public static String playerName;
  public static final char[][] charTable;
  private RecordStore recordStore = null;
  /**
   * Points from the round just finished; finishRound divides them by 100 to compare against
   * levelTargets and to bank whole hundreds.
   */
  private int justScored = 0;
  private boolean altScores = false;

  /** Best result per level, 0 = not completed */
  private int[] levelBest = new int[20];
  /**
   * A zero best means no round has been recorded yet, so the next result sets both best and worst.
   */
  private int bestScore = 0;
  private int worstScore = 0;
  private int altBestScore = 0;
  private int altWorstScore = 0;
  /**
   * Whole hundreds of points banked by finishRound; bankRemainder gathers rounds under 100 points
   * until they add up to another hundred.
   */
  public static long bankTotal;
  public static int bankRemainder;
  public static final int[][] levelQuestionTypes;
  public static final int[] levelTargets;
  public static final int[] emptyCellColors;
  public static final int[] doneCellColors;
  /**
   * Sub-screen selector read by paintState and updateState; the key handlers change it to move
   * between the grid, message, level info, loading and later screens.
   */
  private static int difficulty;
  public String[] messageText = new String[1];

  /** Recently used questions of each type, so they are not repeated */
  public static final int[] recentType1;
  public static final int[] recentType2;
  public static final int[] recentType3;
  /**
   * Filled length of each recent list, capped at 40; once a list is full, drawLoadStep shifts it
   * left and writes the newest pick in the last slot.
   */
  public int recentCount1 = 0;
  public int recentCount2 = 0;
  public int recentCount3 = 0;
  /**
   * drawGrid shows rows 0 up to and including this value as cells, and draws a single bar for each
   * higher row.
   */
  public static int unlockedRows;
  /**
   * Grid cursor: row 0 to 3, column 0 to 4.
   */
  public static int gridRow;
  public static int gridCol;
  /**
   * 1-based level number; minus one, it indexes levelBest, levelTargets and levelQuestionTypes.
   */
  public static int selectedLevel;
  public BitmapFont creditsSprite = null;
  public BitmapFont textFont = null;
  public boolean buyEnabled = false;
  public boolean confirmPending2 = false;
  public boolean exitRequested = false;
  /**
   * finishRound leaves the cursor where it is while this equals 20.
   */
  public int gridWord = 0;
  private int animTick = 0;
  private int cursorFrame = 0;
  public int questionIndex = 0;
  public int questionCount = 0;
  public int correctCount = 0;
  public int fontSize = 12;

  // Data arrays for holding question info
  public String[][] dialogTexts;
  /**
   * For each question, the four consecutive cond strings that start at gridData[i].
   */
  public String[][] breathing;
  /**
   * For each question, the cond index of its text, which equals its entry in gridPositions.
   */
  public int[] state;
  /**
   * For each question, the cond index of its block of five entries: four strings and a number that
   * is parsed into buttons.
   */
  public int[] gridData;
  public int[] buttons;
  public int gridLevel = 1;
  /**
   * Encoded question id built by drawLoadStep from a random pick and the question type.
   */
  public int[] gridPositions;
  public boolean xmas_a = true;
  public boolean xmas_b = false;
  public boolean imageLoaded = false;
  public int gridCenterX = 160;
  public int gridSelRow = 0;
  public int gridSelCol = 0;
  public boolean finished = false;
  private static int[] frameOffsets;
  private static int elapsedTicks;
  public String clueText = null;
  public String answerText = null;
  /**
   * String table read at fixed indexes, such as 22, 48, 50, 51 and 195 to 203.
   */
  public static String[] labels;
  /**
   * Strings from /minigame_7.str, loaded at load step 2 and released at step 5 after the questions
   * have copied what they need.
   */
  public static String[] cond;
  public int activePanel = -1;
  public static long textShownTime;
  public static boolean soundActive;

  /** Flag: allows pause action */
  private static boolean pauseAllowed;

  /** Current screen */
  public static int screenState;
  public static int previousScreen;

  /** Array to hold text lines for display */
  public static String[] textLines;

  /** Text to display above the busy bar */
  public static String promptText;
  /**
   * Shared counter that drives the logo intro and prompt blink in drawProgress and picks the step
   * in drawLoadStep.
   */
  public static int frameCounter;
  public static int textScroll;
  public static int textScrollMax;

  /** Small font for standard UI text */
  public static BitmapFont smallFont;
  /**
   * Loaded lazily by drawFooter; drawProgress draws it without a null check, so drawFooter must
   * run first.
   */
  private BitmapFont footerFont = null;
  private Image splashImage = null;
  private BitmapFont backgroundSprite = null;
  private static BitmapFont animSprite;
  public static final int configValue;

  /**
   * Moves the grid cursor to the next level that has no result yet,
   * going on to the next row when the current one is done.
   */
  private void moveCursor(int row, int col)
  {
    int index;
    int nextCol;
    // Wraps to column 0 after the row's last cell; e.g. row 1, col 4 gives index 9, and 10 > 9, so
    // nextCol is 0.
    if ((index = col + row * 5) + 1 > row * 5 + 4)
    {
      nextCol = 0;
    }
    else
    {
      nextCol = col + 1;
    }
    // An unfinished cell in this row becomes the new cursor.
    if (levelBest[nextCol + row * 5] == 0)
    {
      selectedLevel = row * 5 + nextCol + 1;
      gridCol = nextCol;
      gridRow = row;
      return;
    }
    // The walk has come back to the cursor's own cell, so every cell in the row is done; it moves
    // to the first cell of the next row, or to the last level when already on row 3.
    if (gridRow == row && gridCol == nextCol)
    {
      if (row == 3)
      {
        selectedLevel = 20;
        gridCol = 4;
        gridRow = 3;
        return;
      }
      // Matches cellIndex(row + 1, 0); e.g. row 1 moves to level 11.
      selectedLevel = (row + 1) * 5 + 1;
      gridCol = 0;
      gridRow = row + 1;
      return;
    }
    // This cell is finished, so the search tries the next column; recursion stops at an unfinished
    // cell or at the starting cell.
    moveCursor(row, nextCol);
  }

  /**
   * Records the result of a finished round: updates the level's best result,
   * moves the cursor on, banks the score, tracks best and worst, then saves.
   */
  public final void finishRound()
  {
    // The level's best and the cursor only change when confirmPending2 is set; banking and score
    // tracking happen for every round.
    if (confirmPending2)
    {
      // Compared in hundreds; e.g. 2350 points gives 23, which is stored only if it reaches both
      // the level target and the previous best.
      if ((justScored / 100 >= levelTargets[selectedLevel - 1]) && (justScored / 100 >= levelBest[selectedLevel - 1]))
      {
        levelBest[selectedLevel - 1] = justScored / 100;
      }

      // Moves on only once the level holds a result, so a failed first attempt keeps the cursor in
      // place.
      if ((levelBest[selectedLevel - 1] != 0) && (gridWord != 20))
      {
        moveCursor(gridRow, gridCol);
      }
    }

    // Every 100 points add one to the banked total
    if (justScored >= 100)
    {
      // E.g. 2350 adds 23; the leftover 50 is not carried into bankRemainder.
      bankTotal += (long) (justScored / 100);
    }
    else
    {
      // E.g. a remainder of 80 plus 45 makes 125, which banks one and leaves 25. Each added score
      // is under 100 here, so a single subtraction keeps the remainder below 100.
      bankRemainder += justScored;
      if (bankRemainder >= 100)
      {
        bankRemainder -= 100;
        bankTotal += 1L;
      }
    }

    // Track the best and worst scores
    if (altScores)
    {
      // altScores chooses which pair of extremes this round updates; zero stands for no score yet,
      // so the first result seeds both ends.
      if ((altBestScore == 0) && (altWorstScore == 0))
      {
        altBestScore = justScored;
        altWorstScore = justScored;
      }
      else if (justScored > altBestScore)
      {
        altBestScore = justScored;
      }
      else if (justScored < altWorstScore)
      {
        altWorstScore = justScored;
      }
    }
    else if ((bestScore == 0) && (bestScore == 0))
    {
      bestScore = justScored;
      worstScore = justScored;
    }
    else if (justScored > bestScore)
    {
      bestScore = justScored;
    }
    else if (justScored < worstScore)
    {
      worstScore = justScored;
    }

    // Saves after every round, whichever branches ran.
    persistRecords(true);
  }

  /**
   * Writes an int into 8 bytes in little-endian order. Shifts of 32 and more
   * wrap around on an int, so the upper four bytes repeat the lower four.
   *
   * @param dst target byte array
   * @param offset starting offset
   * @param val value
   * @return next write offset
   */
  public static final int writeLong(byte[] dst, int offset, int val)
  {
    // Each byte keeps only the low eight bits of its shift; e.g. 0x01020304 is written as 04 03 02
    // 01 04 03 02 01.
    dst[offset++] = (byte)(val & 0xFF);
    dst[offset++] = (byte)(val >>> 8 & 0xFF);
    dst[offset++] = (byte)(val >>> 16 & 0xFF);
    dst[offset++] = (byte)(val >>> 24 & 0xFF);
    dst[offset++] = (byte)(val >>> 32 & 0xFF);
    dst[offset++] = (byte)(val >>> 40 & 0xFF);
    dst[offset++] = (byte)(val >>> 48 & 0xFF);
    dst[offset++] = (byte)(val >>> 56 & 0xFF);
    // Always eight bytes past the start, so calls can be chained.
    return offset;
  }

  /**
   * Writes a 16-bit short into 2 bytes in little-endian order (LSB first).
   *
   * @param dst target byte array
   * @param offset starting offset
   * @param val 16-bit value
   * @return next write offset
   */
  public static final int writeShort(byte[] dst, int offset, int val)
  {
    // Bits above 15 are dropped; e.g. 0x12345 is stored as 45 23.
    dst[offset++] = (byte)(val & 0xFF);
    dst[offset++] = (byte)(val >>> 8 & 0xFF);
    return offset;
  }

  /**
   * Reads 8 bytes in little-endian order into an int, the counterpart of writeLong.
   *
   * @param src source byte array
   * @param offset starting offset
   * @return value
   */
  public static final int readLong(byte[] src, int offset)
  {
    // Shifts of 32 and up wrap here as well, so bytes 4 to 7 are ORed onto bytes 0 to 3. Data
    // written by writeLong reads back unchanged because both halves are equal. The array must have
    // eight bytes from offset.
    return src[offset++] & 0xFF | (src[offset++] & 0xFF) << 8
     | (src[offset++] & 0xFF) << 16 | (src[offset++] & 0xFF) << 24
     | (src[offset++] & 0xFF) << 32 | (src[offset++] & 0xFF) << 40
     | (src[offset++] & 0xFF) << 48 | (src[offset] & 0xFF) << 56;
  }

  /**
   * Reads 16 bits (2 bytes) from array in little-endian order.
   *
   * @param src source byte array
   * @param offset starting offset
   * @return 16-bit value
   */
  public static final int readShort(byte[] src, int offset)
  {
    // Unsigned result from 0 to 65535; no sign extension.
    return src[offset++] & 0xFF | (src[offset] & 0xFF) << 8;
  }

  /**
   * Writes a string to the byte array by copying character bytes.
   *
   * @param dst target byte array
   * @param offset starting offset
   * @param str string to write
   * @return next write offset
   */
  public static final int writeString(byte[] dst, int offset, String str)
  {
    // Encodes with the platform default charset, then copies as many bytes as str has characters,
    // starting at raw[0]; dst needs that much room.
    byte[] raw = str.getBytes();
    for (int k = 0; k < str.length(); k++)
    {
      dst[offset++] = raw[k];
    }
    return offset;
  }

  /**
   * Constructs a string from a byte array at given offset and length.
   *
   * @param src source byte array
   * @param offset starting offset
   * @param len length in bytes
   * @return constructed string
   */
  public static final String bytesToString(byte[] src, int offset, int len)
  {
    // Decodes with the platform default charset.
    return new String(src, offset, len);
  }

  /**
   * Opens or creates record store and delegates to save/load methods.
   *
   * @param save if true, saves data; if false, loads data
   */
  private void accessRecords(boolean save)
  {
    try
    {
      // Creates the store if it is absent. Any failure is swallowed and recordStore stays null, so
      // the save or load below throws inside its own try block and does nothing.
      recordStore = RecordStore.openRecordStore("AMT", true);
    }
    catch (Exception e) {}

    if (save)
    {
      saveScores();
    }
    else
    {
      loadScores();
    }

    // Closes after every access and clears the field, so each call opens the store afresh.
    try
    {
      if (recordStore != null)
      {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    }
    catch (Exception e) {}
  }

  /**
   * Saves the 20 score entries to the record store.
   */
  private void saveScores()
  {
    try
    {
      // Twenty entries of 8 bytes make 160 bytes.
      byte[] buf = new byte[160];
      int o = 0;

      for (int k = 0; k < 20; k++)
      {
        o = writeLong(buf, o, score[k]);
      }

      // The first save adds the record, which is id 1 in a new store; later saves overwrite id 1.
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(buf, 0, buf.length);
      }
      else
      {
        recordStore.setRecord(1, buf, 0, buf.length);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Loads the 20 score entries from the record store.
   */
  private void loadScores()
  {
    try
    {
      // With no record yet, score keeps its current values.
      if (recordStore.getNumRecords() == 0) return;

      byte[] buf = recordStore.getRecord(1);
      int o = 0;

      for (int k = 0; k < 20; k++)
      {
        // A record shorter than 160 bytes throws partway; entries already read stay loaded and the
        // rest keep their old values.
        score[k] = readLong(buf, o);
        o += 8;
      }
    }
    catch (Exception e) {}
  }

  /**
   * Draws the logo sprite on a cleared screen, loading it on first use.
   */
  private void drawFooter(Graphics g)
  {
    clearScreen(g);

    // Loaded once and kept; every loadFont call sits between loadResources and releaseResources.
    if (footerFont == null)
    {
      loadResources("/gl");
      footerFont = loadFont(0, 0, null);
      releaseResources();
    }
    footerFont.drawFrame(g, 0, 120, 160, 0, 0, 0);
  }

  /**
   * Draws the splash image, if loaded.
   */
  private void drawLogo(Graphics g)
  {
    clearScreen(g);
    // Until splashImage is assigned, only the cleared screen shows.
    if (splashImage != null)
    {
      // Centered on (120, 160): HCENTER | VCENTER
      g.drawImage(splashImage, 120, 160, 3);
    }
  }

  /**
   * Draws the splash image, if loaded.
   */
  private void drawTitleImage(Graphics g)
  {
    clearScreen(g);
    if (splashImage != null)
    {
      // Centered on (120, 160): HCENTER | VCENTER
      g.drawImage(splashImage, 120, 160, 3);
    }
  }

  /**
   * Draws label 51 as centred text lines.
   */
  private void drawCredits(Graphics g)
  {
    clearScreen(g);

    // textLines caches the wrapped text, and textShownTime records when it was first shown;
    // whoever leaves the screen must reset textLines to null for other text to be wrapped.
    if (textLines == null)
    {
      textLines = smallFont.wrapText(labels[51], 240);
      textShownTime = System.currentTimeMillis();
    }

    drawTextLines(g, textLines, 14, 3, smallFont, false);
  }

  /**
   * Draws text lines centered vertically.
   */
  private void drawTextLines(Graphics g, String[] lines, int lineHeight, int lineSpacing, BitmapFont font, boolean alignRight)
  {
    int offsetX = 0;
    int offsetY = 0;

    int y_;
    // Centres the block on y 160. With 3 lines of height 14 and spacing 3, the odd case starts at
    // 160 - 17 - 7 = 136; with 2 lines, the even case starts at 160 - 17 = 143.
    if (lines.length % 2 == 1)
    {
      y_ = 160 - ((lines.length - 1) * (lineHeight + lineSpacing) >> 1) - (lineHeight >> 1);
    }
    else
    {
      y_ = 160 - (lines.length * (lineHeight + lineSpacing) >> 1);
    }

    for (int i_ = 0; i_ < lines.length; i_++)
    {
      String str = "";

      // Drops one trailing space left by wrapping; empty lines draw as empty strings.
      if (lines[i_].length() > 0)
      {
        if (lines[i_].charAt(lines[i_].length() - 1) == ' ')
        {
          str = lines[i_].substring(0, lines[i_].length() - 1);
        }
        else
        {
          str = lines[i_];
        }
      }

      // Screen 15 draws nothing, but y still advances.
      if (screenState != 15)
      {
        // On screen 9 with difficulty 6 and a finished round, an animSprite frame replaces the
        // first line: frame 0 while blinkCounter is under 5, frame 1 after that.
        if ((screenState == 9) && (difficulty == 6)
            && (finished) && (i_ == 0))
        {
          if (blinkCounter < 5)
          {
            animSprite.drawFrame(g, 0, 120, y_ - 5, 0, 0, 0);
          }
          else
          {
            animSprite.drawFrame(g, 1, 120, y_ - 5, 0, 0, 0);
          }
        }
        else
        {
          // alignRight switches the x position from 0 to 4 and the last argument from 17 to 20.
          font.drawTextBox(g, str, alignRight ? 4 : 0, y_, 240, 320, lineHeight, alignRight ? 20 : 17);
        }
      }
      // Steps by 14 plus lineSpacing whatever lineHeight is; every call shown passes 14.
      y_ += 14 + lineSpacing;
    }
  }

  /**
   * Draws label 50 as centred text lines.
   */
  private void drawHelp(Graphics g)
  {
    clearScreen(g);

    // Same caching as drawCredits, but with labels[50].
    if (textLines == null)
    {
      textLines = smallFont.wrapText(labels[50], 240);
      textShownTime = System.currentTimeMillis();
    }

    drawTextLines(g, textLines, 14, 3, smallFont, false);
  }

  /**
   * Draws label 22 with the soft key labels.
   */
  private void drawMenuTitle(Graphics g)
  {
    clearScreen(g);
    smallFont.drawTextBox(g, labels[22], 0, 0, 240, 320, 14, 3);
    drawNameLabels(g, 41, 42);
  }

  /**
   * Draws the logo animation, then the logo with a blinking prompt.
   */
  private void drawProgress(Graphics g)
  {
    // Clears only a strip below the logo on each frame, not the whole screen.
    g.setColor(0);
    g.fillRect(2, 132, 235, 8);

    // Intro plays footerFont frames 1 to 5, one per call, then ends logoIntro and restarts the
    // counter.
    if (logoIntro)
    {
      if (frameCounter++ < 5)
      {
        footerFont.drawFrame(g, frameCounter, 120, 160, 0, 0, 0);
      }
      else
      {
        logoIntro = false;
        frameCounter = 0;
      }
    }
    else
    {
      footerFont.drawFrame(g, 0, 120, 160, 0, 0, 0);

      // The prompt shows while the counter is 0 to 4 and hides for 5 to 10; after 10 the counter
      // resets, giving a cycle of 11 calls.
      if (frameCounter++ < 5)
      {
        if (promptText == null) {
          promptText = labels[48];
        }
        smallFont.drawString(g, promptText, 120 - (smallFont.stringWidth(promptText) >> 1), 250);
      }
      else if (frameCounter > 10)
      {
        frameCounter = 0;
      }
    }

    drawNameLabels(g, 40, 40);
    // Always asks for another repaint so the animation keeps running.
    dirtyA = true;
  }

  /**
   * Pauses or resumes the game.
   */
  private void togglePause()
  {
    // Acts only on screens 7 and 8, when activePanel is not 3 and pauseAllowed is set.
    if (((screenState == 8) || (screenState == 7)) && (activePanel != 3) && (pauseAllowed))
    {
      // A press with pauseFlag set clears it, clears soundActive and plays track 3; a press with
      // it clear only sets it again.
      if (pauseFlag)
      {
        soundActive = false;
        pauseFlag = false;
        playTrack(3);
        return;
      }
      pauseFlag = true;
    }
  }

  /**
   * Paints the sub-screen chosen by difficulty; values outside 1 to 8 paint nothing.
   */
  private void paintState(Graphics g)
  {
    switch (difficulty)
    {
    case 1:
      drawGrid(g);
      return;
    case 2:
      drawMessage2(g);
      return;
    case 3:
      drawLevelInfo(g);
      return;
    case 4:
      drawLoadStep(g);
      return;
    case 5:
      paintLevelSelect(g);
      return;
    case 6:
      paintWinScreen(g);
      return;
    case 7:
      paintFailScreen(g);
      return;
    case 8:
      paintTransition(g);
      break;
    default:
      break;
    }
  }

  /**
   * Sends pendingKey to the handler for the current sub-screen; difficulty 4 (loading) and 8 have
   * no handler, so keys are ignored there.
   */
  private void updateState()
  {
    switch (difficulty)
    {
    case 1:
      handleKey3();
      return;
    case 2:
      handleKeyNav();
      return;
    case 3:
      handleMenuKey();
      return;
    case 5:
      handleSelect();
      return;
    case 6:
      handleCancel();
      return;
    case 7:
      handleReset();
      break;
    default:
      break;
    }
  }

  /**
   * Draws the current message text.
   */
  private void drawMessage2(Graphics g)
  {
    clearScreen(g);

    drawHeader2(g);

    if (textLines == null)
    {
      // Wraps messageText[0] once; handleKeyNav scrolls through the result with bonusX.
      textLines = smallFont.wrapText(messageText[0], 240);
    }

    drawWrappedText(g, textLines, new int[] {0, 0, 240, 320}, 14, 3, 16, smallFont, true);
    drawNameLabels(g, 36, 35);
  }

  private void handleKeyNav()
  {
    // Keys 18, 17 and 6 return to the grid, and key 19 goes to screen 8; both paths reset
    // messageText and the scroll position.
    if ((pendingKey == 18) || (pendingKey == 17) ||
      (pendingKey == 6))
    {
      difficulty = 1;
      dirtyA = true;
      messageText = null;
      bonusX = 0;
      return;
    }
    if (pendingKey == 19)
    {
      changeScreen(8);
      dirtyA = true;
      messageText = null;
      bonusX = 0;
      return;
    }

    if ((pendingKey == 9) || (pendingKey == 14)) {
      // Stops when 16 lines remain from bonusX onward; e.g. 20 lines let bonusX reach 4. Needs
      // textLines built by drawMessage2.
      if (bonusX + 16 < textLines.length) {
        bonusX += 1;
      }
      dirtyA = true;
      return;
    }

    if ((pendingKey == 3) || (pendingKey == 13)) {
      if (bonusX > 0) {
        bonusX -= 1;
      }
      dirtyA = true;
    }
  }

  private void drawLevelInfo(Graphics g)
  {
    if (textLines == null)
    {
      // The text places puzzle - 1 and puzzle between labels 201 to 203; e.g. a level with 5
      // questions shows 4 and 5.
      int puzzle = levelQuestionTypes[selectedLevel - 1].length;

      textLines = smallFont.wrapText(new StringBuffer().append(labels[201]).append(" ").append(puzzle - 1).append(" ").append(labels[202])
          .append(" ").append(puzzle).append(" ").append(labels[203]).toString(), 240);
    }

    clearScreen(g);

    drawHeader2(g);

    drawTextLines(g, textLines, 14, 3, smallFont, false);
    drawNameLabels(g, 36, 35);
  }

  private void handleMenuKey()
  {
    // Confirm keys clear textLines and switch to loading (difficulty 4); key 19 returns to the
    // grid.
    if ((pendingKey == 18) || (pendingKey == 17) ||
      (pendingKey == 6))
    {
      textLines = null;
      difficulty = 4;
      dirtyA = true;
      return;
    }
    if (pendingKey == 19)
    {
      difficulty = 1;
      dirtyA = true;
    }
  }

  /**
   * Loads the round's resources one step per frame and builds its questions.
   */
  private void drawLoadStep(Graphics g)
  {
    clearScreen(g);
    smallFont.drawTextBox(g, labels[214], 0, 279, 240, 0, 14, 3);
    dirtyA = true;
    // One case runs per call, picked by frameCounter before the increment; counts 0 and 1, and
    // those above 8, only redraw. dirtyA keeps the frames coming.
    switch (frameCounter++)
    {
    case 2:
      textLines = null;
      loadPercent = 40;
      clearFonts();
      // Every later step reads cond until step 5 releases it.
      cond = loadStrings("/minigame_7.str");
      break;

    case 3:
      loadPercent = 50;
      loadResources("/mf");
      textFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$\"");
      releaseResources();
      clueText = cond[1200];
      // Each level gets its own answer string at 1201 + level - 1.
      answerText = cond[1201 + (selectedLevel - 1)];
      break;

    case 4:
    {
      loadPercent = 60;
      xmas_a = true;
      xmas_b = false;
      int level = selectedLevel - 1;
      int count = levelQuestionTypes[level].length;
      gridPositions = new int[count];
      questionCount = count;
      questionIndex = 0;
      correctCount = 0;
      elapsedTicks = 0;
      gridLevel = 1;
      dialogTexts = new String[questionCount][];
      breathing = new String[questionCount][4];
      // Picks count values per type from ranges of 80, 64 and 56, passing in each type's recent
      // list and its fill count.
      int[] tens = randomDistinct(count, 80, recentType1, recentCount1);
      int[] eighties = randomDistinct(count, 64, recentType2, recentCount2);
      int[] fifties = randomDistinct(count, 56, recentType3, recentCount3);
      int startX_ = 0;
      int startY_ = 0;
      int startZ_ = 0;
      // Each question takes the next pick of its own type; the three pick counters advance
      // independently.
      for (int i_ = 0; i_ < count; i_++)
      {
        if (levelQuestionTypes[level][i_] == 1)
        {
          // Type 1 uses blocks of 10 at slot 0; e.g. pick 37 gives 3 * 150 + 7 = 457.
          gridPositions[i_] = tens[startX_] / 10 * 150 + tens[startX_] % 10;
          // Keeps the newest 40 picks; when full, the oldest is shifted out.
          if (recentCount1 < 40)
          {
            recentType1[recentCount1] = tens[startX_];
            recentCount1++;
          }
          else
          {
            for (int p_ = 0; p_ < 39; p_++)
            {
              recentType1[p_] = recentType1[p_ + 1];
            }
            recentType1[39] = tens[startX_];
          }
          startX_++;
        }
        else if (levelQuestionTypes[level][i_] == 2)
        {
          // Type 2 uses blocks of 8 from slot 10; e.g. pick 21 gives 2 * 150 + 5 + 10 = 315.
          gridPositions[i_] = eighties[startY_] / 8 * 150 + eighties[startY_] % 8 + 10;
          if (recentCount2 < 40)
          {
            recentType2[recentCount2] = eighties[startY_];
            recentCount2++;
          }
          else
          {
            for (int p_ = 0; p_ < 39; p_++)
            {
              recentType2[p_] = recentType2[p_ + 1];
            }
            recentType2[39] = eighties[startY_];
          }
          startY_++;
        }
        else if (levelQuestionTypes[level][i_] == 3)
        {
          // Type 3 uses blocks of 7 from slot 18; e.g. pick 15 gives 2 * 150 + 1 + 18 = 319. Slots
          // 0 to 24 of each 150-entry block are therefore the question texts.
          gridPositions[i_] = fifties[startZ_] / 7 * 150 + fifties[startZ_] % 7 + 10 + 8;
          if (recentCount3 < 40)
          {
            recentType3[recentCount3] = fifties[startZ_];
            recentCount3++;
          }
          else
          {
            for (int p_ = 0; p_ < 39; p_++)
            {
              recentType3[p_] = recentType3[p_ + 1];
            }
            recentType3[39] = fifties[startZ_];
          }
          startZ_++;
        }
      }

      state = new int[count];
      gridData = new int[count];
      buttons = new int[count];
      for (int i_ = 0; i_ < count; i_++)
      {
        state[i_] = 0 + gridPositions[i_];

        // c_ is the slot within its 150-entry block, and its five-entry block starts at 25 + 5 *
        // slot; e.g. position 457 has c_ 7 and gives 25 + 450 + 35 = 510.
        int c_ = gridPositions[i_] % 150;
        gridData[i_] = 25 + gridPositions[i_] - c_ + c_ * 5;

        // The fifth entry must be numeric after trimming, or parseInt throws.
        buttons[i_] = Integer.parseInt(cond[gridData[i_] + 4].trim());

        dialogTexts[i_] = textFont.wrapText(cond[state[i_]], 210);
        breathing[i_][0] = cond[gridData[i_]];
        breathing[i_][1] = cond[gridData[i_] + 1];
        breathing[i_][2] = cond[gridData[i_] + 2];
        breathing[i_][3] = cond[gridData[i_] + 3];
      }
      break;
    }

    case 5:
      loadPercent = 70;

      // Releases the string table; the questions keep only the strings they copied out.
      cond = null;
      loadResources("/qu");
      creditsSprite = loadFont(0, 0, null);
      releaseResources();
      break;

    case 6:
      loadPercent = 80;

      loadResources("/igmus");
      loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.");
      releaseResources();

      textLines = null;
      break;

    case 7:
      loadPercent = 100;

      loadResources("/ab");
      backgroundSprite = loadFont(0, 0, null);
      releaseResources();
      break;

    case 8:
      // Last step: builds the board and moves on to difficulty 5.
      loadBoard();
      loadPercent = 100;
      difficulty = 5;
      buyEnabled = true;
      exitRequested = true;
      imageLoaded = true;
      gridSelRow = 0;
      break;

    default:
      break;
    }

    // Drawn on every step, including steps that load nothing.
    drawProgressBar(g);
    drawNameLabels(g, 40, 40);
  }

  /**
   * Draws the level selection grid with the highlighted cursor cell.
   */
  private void drawGrid(Graphics g)
  {
    // Loaded on first use and kept.
    if (bodyFont == null)
    {
      loadResources("/ep");
      bodyFont = loadFont(0, 0, null);
      releaseResources();
    }

    int i_ = 0;
    int p_ = 0;
    int c_ = 0;
    clearScreen(g);
    drawHeader2(g);

    String title = labels[195];
    smallFont.drawString(g, title, 120 - (smallFont.stringWidth(title) >> 1), 37);
    // Shows the best result for the cursor's level, in hundreds, passed through formatMoney.
    if (levelBest[cellIndex(gridRow, gridCol) - 1] != 0)
    {
      String best = new StringBuffer().append(labels[196]).append(" ")
          .append(formatMoney(new StringBuffer().append(levelBest[cellIndex(gridRow, gridCol) - 1]).append("\u00a3").toString())).toString();

      smallFont.drawString(g, best, 240 - smallFont.stringWidth(best) >> 1, 269);
    }

    logoIntro = false;

    for (int y_ = 0; y_ < 4; y_++)
    {
      // Open rows draw five 30-pixel cells, 32 pixels apart from x 41; locked rows draw one bar.
      // Rows sit 38 pixels apart from y 88.
      if (unlockedRows >= y_)
      {
        for (int x_ = 0; x_ < 5; x_++)
        {
          if (levelBest[x_ + y_ * 5] != 0)
          {
            g.setColor(doneCellColors[0]);
            g.fillRect(41 + i_ + 2, 88 + p_ + 2, 26, 26);
            bodyFont.drawFrame(g, 2, 41 + i_, 88 + p_, 0, 0, 0);
          }
          else
          {
            g.setColor(-13429941);
            g.fillRect(41 + i_, 88 + p_, 30, 30);
          }
          bodyFont.drawFrame(g, 1, 41 + i_, 88 + p_, 0, 0, 0);
          bodyFont.drawFrame(g, 10 + cellIndex(y_, x_) - 1, 41 + i_, 88 + p_, 0, 0, 0);

          i_ += 32;
        }
      }
      else
      {
        g.setColor(-13364404);
        g.fillRect(43, 88 + p_, 154, 30);
        bodyFont.drawFrame(g, 0, 120, 88 + p_, 0, 0, 0);
      }
      i_ = 0;
      p_ += 38;
    }

    // Picks the soft key labels by whether the cursor's level falls inside the open rows.
    if (cellIndex(gridRow, gridCol) <= (unlockedRows + 1) * 5)
    {
      drawNameLabels(g, 34, 35);
    }
    else
    {
      drawNameLabels(g, 40, 35);
    }

    int x_ = gridCol * 32;
    int y_ = gridRow * 38;

    // cycle(6, 9, ...) keeps cursorFrame between 0 and 3, so cursor frames 6 to 9 are drawn.
    cursorFrame = cycle(6, 9, cursorFrame);

    // Colour arrays are indexed by highlightPhase - 1, so the phase must be at least 1.
    highlightPhase = nextAnimStep(highlightPhase);
    if (levelBest[cellIndex(gridRow, gridCol) - 1] != 0)
    {
      g.setColor(doneCellColors[highlightPhase - 1]);
      g.fillRect(41 + x_ + 2, 88 + y_ + 2, 26, 26);
      bodyFont.drawFrame(g, 2, 41 + x_, 88 + y_, 0, 0, 0);
    }
    else
    {
      g.setColor(emptyCellColors[highlightPhase - 1]);
      g.fillRect(41 + x_ + 2, 88 + y_ + 2, 26, 26);
    }

    bodyFont.drawFrame(g, 6 + cursorFrame, 41 + x_, 88 + y_, 0, 0, 0);
    bodyFont.drawFrame(g, 10 + cellIndex(gridRow, gridCol) - 1, 41 + x_, 88 + y_, 0, 0, 0);

    // Requests repaints continuously so the cursor keeps animating.
    dirtyA = true;
  }

  /**
   * Advances an animation frame every third call, wrapping to 0 once
   * base + frame passes the limit.
   */
  private int cycle(int frames, int maxCount, int startCount)
  {
    // animTick is shared by every caller; the frame advances when the tick was already 2, so once
    // every third call.
    if (animTick++ > 1)
    {
      animTick = 0;
      startCount++;

      // E.g. frames 6 and max 9: counts 0 to 3, then 4 wraps back to 0.
      if (frames + startCount > maxCount)
      {
        startCount = 0;
      }
    }
    return startCount;
  }

  /**
   * Returns the 1-based level number of a grid cell; rows wrap around.
   */
  private int cellIndex(int row, int col)
  {
    // Rows outside 0 to 3 wrap to the opposite end; the column is used as given.
    if (row > 3)
    {
      row = 0;
    }
    else if (row < 0)
    {
      row = 3;
    }
    // Equals row * 5 + col + 1; e.g. row 2, col 3 gives 20 - 10 + 3 + 1 = 14.
    return 20 - (4 - row) * 5 + col + 1;
  }
}
