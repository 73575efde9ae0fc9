/*
 * Draws several screens of a portrait game canvas (a control-help page, a results page, a bar
 * chart of the last twenty stored values, a name-entry page with multi-tap typing, and a staged
 * splash/loading page), reacts to the key code held in pendingKey, and saves its progress to a
 * single record. Screen switches go through changeScreen, and painters set needsRedraw to keep the
 * display refreshing for blinking or animated arrows. State such as pendingKey, menuState, labels
 * and the fonts is held in static fields, so every instance shares it. Fonts are always read
 * between a loadResources call and a matching releaseResources call, and clearFonts drops them
 * again so that loadFonts can reload them later.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds screen, input and saved-game state in fields; painters read this state and key handlers
 * change it, with no locking between them.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static boolean soundOn = true;
  public static boolean paused = false;
  public static boolean needsRedraw = true;
  public static boolean actionRequested = false;
  public static boolean inGame = false;
  public static int pendingKey = -1;
  public static final int[] stateOrder = {22, 21, 2};
  public static final int[] stepCounts = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
  public static final int[] tileWidths = {14, 29, 13, 29, 13, 29, 14};
  public static final int[] keyOrder = {12, 11, 10, 9, 7, 8};
  private static int tickCount = 0;
  private int frameIndex = 0;
  public boolean busy = true;
  private int levelIndex = 1;
  private static int animFrame;
  private static int animDelay;
  private static int animTimer;
  private static int animLimit;
  public static int blinkCounter;
  public Graphics bufferGraphics = null;
  public int progress = 0;
  public BitmapFont bodyFont = null;
  public static final int[] entryOptions;
  public static int arrowOffset;
  private static boolean started;
  public boolean pauseFlag = true;
  public int menuCursor = 0;
  /**
   * Read as twenty slots (indices 0 to 19) by paintChart, with the newest value last;
   * shiftVolumeHistory keeps that order.
   */
  public static int[] recentScores;
  public int bonusZ = 0;
  public boolean confirmed = false;
  public boolean cancelled = false;
  public char pendingChar = ' ';
  public static String playerName;
  public int cellX = 0;
  public int bonusCount = 0;
  public int bonusCount2 = 0;
  public int cellIndex = -1;
  private RecordStore recordStore = null;
  private int latestSample = 0;
  private boolean storeOpened = false;
  private boolean hasSave = false;
  /**
   * Twenty values that persistRecords saves and loads; paintSplash counts how many of them are
   * non-zero.
   */
  private int[] history = new int[20];
  private int bonusA = 0;
  private int bonusB = 0;
  private int bonusC = 0;
  private int bonusD = 0;
  /**
   * Replaced by playerName each time a record is written, and loaded back into playerName when a
   * record is read.
   */
  private String defaultName = "XXX";
  private static int gameTimer;
  public static long playTime;
  public static int coinCount;
  public BitmapFont cursorSprite = null;
  private static int difficulty;
  public boolean gridReady = false;
  public static final int[] gridRows;
  public static final int[] gridCols;
  public static final int[] gridCells;
  public boolean buyEnabled = false;
  public boolean confirmPending2 = false;
  public int buyCount = 0;
  public int pageIndex = 0;
  public static String[] labels;
  public static long introStart;
  public static boolean loadingPending;
  private static boolean canPause;
  public static int menuState;
  public static String[] wrappedLines;
  public static int animStep2;
  public int pauseChoice = 0;
  public static int roundIndex;
  public static BitmapFont smallFont;
  private BitmapFont bgSprite = null;
  private Image screenGraphics = null;
  private BitmapFont codeFont = null;
  private BitmapFont backgroundSprite = null;
  public static BitmapFont priceFont;
  public static BitmapFont amountFont;
  public static BitmapFont bigFont;
  public static int markerX;
  public static int markerY;
  public int waitTicks = 0;

  /**
   * Lays out the keypad as a cross, using the y value that drawButton returns to place each row:
   * the top key at y 63 returns 91, plus 22 gives row 113 for keys 4 and 6, which return 141, plus
   * 22 gives 163 for key 8, and plus 38 gives 229 for the second heading.
   */
  public final void paintControls(Graphics g) {
    String q;
    int a, b, c, d, e, f;
    clearScreen(g);
    if (menuState != 5)
      drawHeader2(g);
    g.setColor(0xcc, 0xcc, 0xcc);
    drawCenteredText(g, labels[14], 5);
    q = labels[58];
    a = smallFont.width(q);
    // Shift binds looser than minus, so this is (240 - a) / 2, which centres the text on the
    // 240-pixel width.
    b = (240 - a >> 1);
    smallFont.drawText(g, q, b, 35);
    g.drawLine(b, 35 + 17, b + a, 35 + 17);
    b = drawButton(g, "2", 109, 63, labels[53]);
    b += 22;

    drawButton(g, "4", 51, b, labels[54]);
    b = drawButton(g, "6", 167, b, labels[55]);
    b += 22;

    b = drawButton(g, "8", 109, b, labels[56]);
    b += 38;
    q = labels[59];
    a = smallFont.width(q);
    c = (240 - a >> 1);
    smallFont.drawText(g, q, c, b);
    b += 16;
    g.drawLine(c, b + 1, c + a, b + 1);
    b += 2 + 13;

    c = smallFont.width(labels[60]);
    d = smallFont.width(labels[61]);
    e = c > d ? c : d;
    // Centres the key-5 box and its two captions as one block, using the wider of the two
    // captions, e.g. a widest caption of 100 gives c = 59 - 3 = 56.
    c = (218 - e >> 1) - 3;
    drawButton(g, "5", c - 10, b, null);
    c += 30 - 5;
    f = b + 11 - 16 - 1;
    q = labels[60];
    smallFont.drawText(g, q, c, f);
    f += 19;
    q = labels[61];
    smallFont.drawText(g, q, c, f);

    drawNameLabels(g, 40, 35);
  }

  /**
   * Draws a 22 px square with a grey 24 px frame and centres s1 in it. With a caption it returns j
   * + 28, the caption's row; with none it returns j unchanged, so callers can stack rows from the
   * return value.
   */
  private int drawButton(Graphics g, String s1, int i, int j, String s3) {
    g.setColor(0x88, 0x88, 0x88);
    g.drawRect(i - 1, j - 1, 22 + 2, 22 + 2);
    g.setColor(0xcc, 0xcc, 0xcc);
    g.drawRect(i, j, 22, 22);
    smallFont.drawText(g, s1, i + 11 - (smallFont.width(s1) >> 1), j + 11 - 8 + 2);
    if (s3 != null) {
      j += 28;
      smallFont.drawText(g, s3, i + 11 - (smallFont.width(s3) >> 1), j + 3);
    }
    return j;
  }

  /**
   * Only key code 19 has an effect here; every other key is ignored.
   */
  private void handlePause() {
    if (pendingKey == 19) {
      changeScreen(24);
      pauseChoice = 1;
    }
  }

  /**
   * Each figure is centred with the same (240 - width) >> 1 rule, drawn in the font that suits its
   * size, and the rows are spaced about 22 to 25 px apart from y 35 to y 245.
   */
  private void paintResults(Graphics g) {
    int k;
    clearScreen(g);
    int bonusAmounts[] = {bonusA, bonusB, bonusC, bonusD};
    drawHeader2(g);
    String title = labels[4];
    String subtitle;
    drawArrowPair(g, 1, 64, 6, 176);
    animateArrows(5);
    drawCenteredText(g, title, 5);
    subtitle = labels[24] + " " + labels[25];
    k = smallFont.width(subtitle);
    smallFont.drawText(g, subtitle, 240 - k >> 1, 35);
    subtitle = formatMoney(new StringBuffer().append("\u00a3").append(playTime).toString());
    k = priceFont.width(subtitle);
    priceFont.drawText(g, subtitle, 240 - k >> 1, 57);
    subtitle = replaceToken(labels[26], "%N", labels[33]);
    k = smallFont.width(subtitle);
    smallFont.drawText(g, subtitle, 240 - k >> 1, 82);
    subtitle = formatMoney(formatAmount(bonusA));
    k = amountFont.width(subtitle);
    amountFont.drawText(g, subtitle, 240 - k >> 1, 104);
    subtitle = replaceToken(labels[27], "%N", labels[33]);
    k = smallFont.width(subtitle);
    smallFont.drawText(g, subtitle, 240 - k >> 1, 129);
    subtitle = formatMoney(formatAmount(bonusB));
    k = amountFont.width(subtitle);
    amountFont.drawText(g, subtitle, 240 - k >> 1, 151);
    subtitle = labels[31];
    k = smallFont.width(subtitle);
    smallFont.drawText(g, subtitle, 240 - k >> 1, 176);
    subtitle = formatMoney(formatAmount(bonusC));
    k = bigFont.width(subtitle);
    bigFont.drawText(g, subtitle, 240 - k >> 1, 198);
    subtitle = labels[30];
    k = smallFont.width(subtitle);
    smallFont.drawText(g, subtitle, 240 - k >> 1, 223);
    subtitle = formatMoney(formatAmount(bonusD));
    k = bigFont.width(subtitle);
    bigFont.drawText(g, subtitle, 240 - k >> 1, 245);
    if (menuState == 0) {
      drawNameLabels(g, 40, 35);
    } else {
      // The prompt shows while the old counter is 0 to 4 and hides for 5 to 10; when the counter
      // reaches 11 it resets to 0, so one cycle takes 11 paints.
      if (blinkCounter++ < 5) {
        subtitle = labels[163];
        smallFont.drawText(g, subtitle, 240 - smallFont.width(subtitle) >> 1, 304);
      } else if (blinkCounter > 10) {
        blinkCounter = 0;
      }
    }
    // Requesting another paint keeps the blinking prompt and the arrows moving.
    needsRedraw = true;
  }

  /**
   * Keys 5, 15, 7 and 16 flip menuCursor between 0 and 1 in both branches. In state 0, key 19
   * leaves to screen 8; in other states, keys 6 and 17 return to state 0 on screen 21.
   */
  private void toggleOption() {
    if (menuState == 0) {
      if (pendingKey == 19) {
        changeScreen(8);
        menuCursor = 0;
        return;
      }
      if (pendingKey == 5 || pendingKey == 15 || pendingKey == 7 || pendingKey == 16) {
        if (menuCursor == 0) {
          menuCursor = 1;
        } else {
          menuCursor = 0;
        }
        needsRedraw = true;
        return;
      }
    } else {
      if (pendingKey == 5 || pendingKey == 15 || pendingKey == 7 || pendingKey == 16) {
        if (menuCursor == 0) {
          menuCursor = 1;
        } else {
          menuCursor = 0;
        }
        needsRedraw = true;
        return;
      }
      if (pendingKey == 6 || pendingKey == 17) {
        animStep2 = 0;
        menuState = 0;
        changeScreen(21);
        menuCursor = 0;
        needsRedraw = true;
      }
    }
  }

  /**
   * Bars are 3 px wide in 8 px slots starting at x 70, rising from a baseline at y 265. A value's
   * height is value / 28571 pixels, so about 1,000,000 units fill one 35 px label step.
   */
  private void paintChart(Graphics g) {
    int i;
    String label;
    g.setColor(0x000000);
    g.fillRect(0, 0, 240, 320);
    drawHeader2(g);
    g.setColor(0xEDDEBF);
    g.drawRect(63, 81, 169, 186);
    g.setColor(0x8F7749);
    g.drawRect(64, 82, 167, 184);
    i = 0;
    // index of the oldest entry in the trailing run of non-zero values
    int time = 20;
    // Stops at the first zero when scanning back from the end. If every entry is non-zero, time
    // ends at 0; if the last entry is zero, it stays at 20 and no bars are drawn.
    for (int k = 19; k >= 0 && recentScores[k] != 0; k--) {
      time--;
    }
    // i counts slots from 0, so the trailing run is drawn from the left edge. For example, entries
    // 15 to 19 fill slots 0 to 4.
    for (int k = time; k < 20; k++) {
      if (recentScores[k] != 0) {
        int h = recentScores[k] / 28571;
        // The newest entry (index 19) is drawn in red tones and the older ones in orange tones.
        g.setColor(k == 19 ? 0xCC1400 : 0xCC7A00);
        g.drawLine(70 + (i * 8 + 1), 265 - h, 70 + (i * 8 + 1), 265);
        g.drawLine(70 + (i * 8 + 2), 265 - h, 70 + (i * 8 + 2), 265);
        g.setColor(k == 19 ? 0xFF6757 : 0xFFBC57);
        g.drawLine(70 + (i * 8 + 3), 265 - h, 70 + (i * 8 + 3), 265);
      }
      i++;
    }
    if (recentScores[19] != 0) {
      // The marker floats above the newest bar, and arrowOffset / 2 moves it up and down as the
      // arrows animate.
      drawTick(g, 265 - recentScores[19] / 28571 + arrowOffset / 2, time);
    }
    // Labels 0 to 5000 step every 35 px up the axis; the seventh position shows a unit caption
    // instead of a number.
    for (i = 0; i <= 6; i++) {
      if (i == 0) {
        smallFont.drawText(g, new StringBuffer().append("").append(1000 * i).toString(), 58, 265 - (i * 35) - 7, 65, 0, 14, 24);
      } else if (i != 6) {
        smallFont.drawText(g, formatMoney(new StringBuffer().append("").append(1000 * i).toString()), 58, 265 - (i * 35) - 7, 65, 0, 14, 24);
      } else {
        smallFont.drawText(g, new StringBuffer().append(labels[215]).append(" \u00a3").toString(), 58 - smallFont.width("0"), 58, 65, 0, 14, 20);
      }
    }
    label = labels[175];
    i = codeFont.width(label);
    drawArrowPair(g, 1, 21, 5, 219);
    animateArrows(5);
    codeFont.drawText(g, label, (240 - i) >> 1, 5);
    label = labels[174];
    i = codeFont.width(label);
    codeFont.drawText(g, label, (240 - i) >> 1, 32);
    label = new StringBuffer().append("20").append(" ").append(labels[176]).append(" ").append(labels[177]).toString();
    i = smallFont.width(label);
    smallFont.drawText(g, label, ((165 - i) >> 1) + 65, 277);
    if (menuState == 0) {
      drawNameLabels(g, 40, 35);
    } else {
      if (blinkCounter++ < 5) {
        label = labels[163];
        smallFont.drawText(g, label, 240 - smallFont.width(label) >> 1, 304);
      } else if (blinkCounter > 10) {
        blinkCounter = 0;
      }
    }
    needsRedraw = true;
  }

  /**
   * Turns a starting index back into the slot of entry 19: x = 19 - time, so time 15 gives slot 4.
   * Then it draws a downward triangle 5, 3 and 1 px wide whose tip at y - 4 lines up with the
   * middle column of that bar.
   */
  private void drawTick(Graphics g, int y, int x) {
    x = 19 - x;
    g.drawLine(65 + 5 + x * 8, y - 5 - 1, 65 + 5 + x * 8 + 4, y - 5 - 1);
    g.drawLine(65 + 5 + x * 8 + 1, y - 5 + 0, 65 + 5 + x * 8 + 3, y - 5 + 0);
    g.drawLine(65 + 5 + x * 8 + 2, y - 5 + 1, 65 + 5 + x * 8 + 2, y - 5 + 1);
  }

  /**
   * Drops the oldest value at index 0, moves the rest down one place, and puts the newest sample
   * last. Samples of 100 or more are divided by 100 (12345 becomes 123); smaller ones are stored
   * as they are. The result is then saved.
   */
  private void shiftVolumeHistory() {
    int[] shift = new int[recentScores.length];
    System.arraycopy(recentScores, 1, shift, 0, shift.length - 1);

    if (latestSample >= 100)
      shift[shift.length - 1] = latestSample / 100;
    else
      shift[shift.length - 1] = latestSample;

    System.arraycopy(shift, 0, recentScores, 0, recentScores.length);
    saveScores(true);
  }

  public final void paintTitle2(Graphics g) {
    clearScreen(g);
    drawTextLines(g, smallFont.wrap(labels[20], 240), 14, 3, smallFont, false);
    drawNameLabels(g, 25 + 16, 35 + 7);
  }

  /**
   * Key code 18 only raises actionRequested. Key code 19 leaves an active game for screen 15;
   * outside a game it goes to screen 22 if buying is enabled, otherwise to screen 10 (keeping
   * menuState 5) or to screen 8.
   */
  private void handleAction() {
    if (pendingKey == 18) {
      actionRequested = true;
      needsRedraw = true;
      return;
    }
    if (pendingKey == 19) {
      if (inGame) {
        changeScreen(15);
        Notifier.sprite = null;
        inGame = false;
        needsRedraw = true;
        return;
      } else {
        if (buyEnabled) {
          changeScreen(22);
          return;
        }
        if (menuState == 5) {
          changeScreen(10);
          menuState = 5;
          needsRedraw = true;
        } else {
          changeScreen(8);
          needsRedraw = true;
        }
      }
    }
  }

  /**
   * The whole page is drawn only while busy is true, and busy is cleared at the end. Later paints
   * overwrite only clipped strips: the name row at y 169 and the bottom labels at y 301.
   */
  private void paintEntry(Graphics g) {
    int i, y;
    String label;
    String label2;
    if (busy) {
      clearScreen(g);
      drawHeader2(g);
      label = labels[confirmed ? 46 : 43];
      smallFont.drawText(g, label, 120 - (smallFont.width(label) >> 1), 125);
      label = labels[confirmed ? 47 : 44];
      i = smallFont.width(label);
      smallFont.drawText(g, label, 120 - (i >> 1), 149);
    }

    if (confirmed == false) {
      i = smallFont.width(playerName);
      y = 120 - (i >> 1);
      if (busy == false) {
        g.setClip(0, 169, 320, 21);
        clearScreen(g);
        drawHeader2(g);
        g.setClip(0, 0, 240, 320);
        g.setClip(0, 301, 240, 19);
        clearScreen(g);
        drawHeader2(g);
        drawNameLabels(g, bonusCount2 > 2 ? 34 : 40, 34 + 1);
        g.setClip(0, 0, 240, 320);
      }
      g.setColor(0xff, 0xff, 0xff);
      if (playerName.length() > 0)
        smallFont.drawText(g, playerName, y, 169);
      // Unless input has stopped because the name is full, the character still being cycled is
      // drawn underlined just after the committed name.
      if (cancelled == false) {
        smallFont.drawText(g, new StringBuffer().append("").append(pendingChar).toString(), (y + i), 169);
        g.drawLine((y + i), 187, ((y + i) + smallFont.width(new StringBuffer().append("").append(pendingChar).toString())), 187);
      }
    } else {
      // In confirm mode, two options are drawn 22 px apart from y 207, and arrows bracket the one
      // picked by bonusZ.
      int spacing = 22;
      y = 207;

      g.setClip(60, 207, 120, 44);
      clearScreen(g);
      drawHeader2(g);
      g.setClip(0, 0, 240, 320);
      for (i = 0; i < 2; i++) {
        label = labels[entryOptions[i]];
        int w = smallFont.width(label);
        int offset = 120 - (w >> 1);
        smallFont.drawText(g, label, offset, y);
        if (bonusZ == i) {
          offset = (240 - w >> 1) - 16;
          drawArrowPair(g, 0, offset, y, (240 + w >> 1) + 16);
        }
        y += spacing;
      }
      animateArrows(5);
    }

    if (busy) {
      if (confirmed == false) {
        label = new StringBuffer().append("3 - 9 ").append(labels[45]).toString();
        i = smallFont.width(label);
        g.drawLine(120 - (i >> 1), 239, 120 + (i >> 1), 239);
        // Splits the hint into two lines at its last comma. The second line starts two characters
        // after the comma, so it assumes the text uses ", " as the separator.
        int k = label.lastIndexOf(',');
        label2 = label.substring(0, k + 1);
        i = smallFont.width(label2);
        y = (120 - (i >> 1));
        smallFont.drawText(g, label2, y, 247);
        label2 = label.substring(k + 2, label.length());
        i = smallFont.width(label2);
        y = (120 - (i >> 1));
        smallFont.drawText(g, label2, y, 266);
        drawNameLabels(g, bonusCount2 > 2 ? 34 : 40, 34 + 1);
      } else {
        // A stored name shorter than 3 characters is shown as a fixed three-letter placeholder.
        if (defaultName.length() < 3) {
          defaultName = "XZY";
        }
        label2 = new StringBuffer().append("''").append(defaultName).append("''").toString();
        i = smallFont.width(label2);
        y = (120 - (i >> 1));
        smallFont.drawText(g, label2, y, 169);
        drawNameLabels(g, 34, 34 + 1);
      }
      busy = false;
    }
    needsRedraw = true;
  }

  /**
   * Multi-tap timeout: after more than 1000 ms since the last key press, the pending character is
   * committed and a new cycle can start. Names already 9 characters long are left alone, and input
   * is blocked once more than 8 characters have been committed.
   */
  private void commitPendingKey() {
    if (cellIndex > -1 && System.currentTimeMillis() - introStart > 1000 && playerName.length() != 9) {
      bonusCount = 0;
      cellX = 0;
      playerName = new StringBuffer().append(playerName).append(pendingChar).toString();
      pendingChar = ' ';
      bonusCount2 = bonusCount2 + 1;
      cellIndex = -1;
      if (bonusCount2 > 8)
        cancelled = true;
      introStart = -1;
      needsRedraw = true;
    }
  }

  /**
   * Handles two modes. While typing (confirmed is false), 12 deletes, 18 accepts, 19 falls back to
   * the stored name, and other keys go to pressKey. While confirming, 18, 17 and 6 act on the
   * option chosen by bonusZ, 19 exits, and 13, 14, 3 and 9 flip the choice.
   */
  private void handleSelect3() {
    needsRedraw = true;
    if (confirmed == false) {
      if (pendingKey == 12) {
        if (playerName.length() > 0) {
          cancelled = false;
          // If a character is still pending, only it is discarded; otherwise the last committed
          // character is removed.
          if (cellIndex == -1) {
            playerName = playerName.substring(0, playerName.length() - 1);
            bonusCount2 = bonusCount2 - 1;
          }
          cellIndex = -1;
          pendingChar = ' ';
          bonusCount = 0;
          cellX = 0;
        }
      } else if (pendingKey == 18) {
        // Accepting needs at least 3 characters; any pending character is appended before the
        // record is written.
        if (playerName.length() > 2) {
          if (cellIndex != -1) {
            bonusCount = 0;
            cellX = 0;
            playerName = new StringBuffer().append(playerName).append(pendingChar).toString();
          }
          pendingChar = ' ';
          hasSave = true;
          persistRecords(true);
          if (confirmPending2)
            resetGrid();
          else {
            clearFonts();
            changeScreen(18);
          }
        }
      } else if (pendingKey == 19) {
        setInputLock(3);
        playerName = defaultName;
        bonusCount = 0;
        cellX = 0;
        pendingChar = ' ';
        bonusCount2 = 0;
        cellIndex = -1;
        cancelled = false;
        // With a saved record, the page switches to confirm mode and a full repaint is forced,
        // showing the stored name as the choice.
        if (hasSave) {
          confirmed = true;
          busy = true;
        } else {
          changeScreen(8);
        }
      } else {
        pressKey(pendingKey);
      }
    } else {
      if (pendingKey == 18 || pendingKey == 17 || pendingKey == 6) {
        // Option 0 keeps the stored name and saves it; option 1 clears the name and goes back to
        // typing.
        if (bonusZ == 0) {
          hasSave = true;
          playerName = defaultName;
          persistRecords(true);
          if (confirmPending2)
            resetGrid();
          else {
            clearFonts();
            changeScreen(18);
          }
        } else {
          setInputLock(3);
          playerName = "";
          confirmed = false;
          cancelled = false;
          busy = true;
        }
      } else if (pendingKey == 19) {
        changeScreen(8);
      } else if (pendingKey == 13 || pendingKey == 14 || pendingKey == 3 || pendingKey == 9) {
        if (bonusZ == 0)
          bonusZ = 1;
        else
          bonusZ = 0;
      }
    }
  }

  /**
   * Multi-tap typing for keys 1 to 10, which use rows 0 to 9 of fontChars. Pressing a different
   * key commits the pending character first. Pressing the same key again steps through that key's
   * characters: with 4 characters the presses give indices 0, 1, 2, 3, then 0 again.
   */
  public final void pressKey(int key) {
    if (cancelled)
      return;
    if (cellIndex != key && cellIndex > -1 && key >= 1 && key <= 10) {
      cellX = 0;
      playerName = new StringBuffer().append(playerName).append(pendingChar).toString();
      bonusCount2 = bonusCount2 + 1;
      bonusCount = 0;
      introStart = -1;
    }
    // Once 9 characters are held, input stops until a delete clears cancelled.
    if (playerName.length() >= 9) {
      cellIndex = -1;
      cancelled = true;
      return;
    }
    if (key >= 1 && key <= 10) {
      cellIndex = key;
      introStart = System.currentTimeMillis();
      // cellX holds the length of the current key's cycle and is set only when a cycle starts,
      // that is, when it was reset to 0.
      if (cellX == 0) {
        cellX = (fontChars[key - 1]).length;
        animStep2 = 0;
      }
      try {
        pendingChar = fontChars[key - 1][bonusCount];
      } catch (Exception e) {
        pendingChar = fontChars[key - 1][0];
      }
      bonusCount = bonusCount + 1;
      if (bonusCount >= cellX)
        bonusCount = 0;
    }
  }

  /**
   * Dropping these references lets the images be reclaimed; loadFonts reloads them, since it
   * checks priceFont and bgSprite for null.
   */
  private void clearFonts() {
    screenGraphics = null;
    cursorSprite = null;
    priceFont = null;
    amountFont = null;
    bigFont = null;
    backgroundSprite = null;
    bgSprite = null;
  }

  /**
   * The first call fills 40 entries of each grid array with -1 and sets difficulty 2; later calls
   * only set difficulty 1. Every call ends on screen 9.
   */
  private void resetGrid() {
    if (gridReady) {
      difficulty = 1;
    } else {
      difficulty = 2;
      for (int i = 0; i < 5 * 8; i++) {
        gridRows[i] = -1;
        gridCols[i] = -1;
        gridCells[i] = -1;
      }
      gridReady = true;
      wrappedLines = null;
    }
    changeScreen(9);
  }

  /**
   * Loads in stages, one stage per paint, so the splash appears before the slow work starts.
   * Paints wait while progress is negative, step 2 loads the fonts, step 4 loads the body font and
   * picks the next screen, and other steps do nothing. From step 2 on, each paint clears
   * loadingPending and enables pausing.
   */
  private void paintSplash(Graphics g) {
    clearScreen(g);
    smallFont.drawText(g, labels[49], 0, 279, 240, 0, 14, 3);
    drawNameLabels(g, 25 + 15, 35 + 5);
    if (progress++ < 0) {
      needsRedraw = true;
      return;
    }
    animStep2++;
    if (animStep2 < 2) {
      needsRedraw = true;
      return;
    }
    if (animStep2 == 2) {
      loadFonts();
    } else if (animStep2 == 4) {
      loadResources("/ep");
      bodyFont = loadFont(0, 0, null);
      releaseResources();
      if (confirmPending2) {
        int i = 0;
        for (int j = 0; j < 20; j++) {
          if (history[j] != 0) {
            i++;
          }
        }
        // When all 20 history entries are non-zero and buyCount is not yet 20, buyCount records
        // this, a timestamp is taken, and difficulty 8 with a pending confirmation is used;
        // otherwise difficulty is 1.
        if (i == 20 && buyCount != 20) {
          buyCount = i;
          introStart = System.currentTimeMillis();
          difficulty = 7 + 1;
          confirmPending = true;
        } else {
          difficulty = 1;
        }
        changeScreen(9);
        startRound();
      } else {
        changeScreen(8);
      }
    }
    loadingPending = false;
    canPause = true;
    pauseFlag = true;
    needsRedraw = true;
  }

  /**
   * Each glyph set is read between its own loadResources and releaseResources pair; the first
   * argument to loadFont picks a set within the open resource, and the string lists the characters
   * it covers. Because of the null checks, repeated calls only reload what clearFonts dropped.
   */
  private void loadFonts() {
    if (priceFont == null) {
      loadResources("/sf");
      priceFont = loadFont(0, 0, "\u00a30123456789,P.M");
      amountFont = loadFont(1, 0, "\u00a30123456789,P.M");
      bigFont = loadFont(2, 0, "\u00a30123456789,P.M");
      releaseResources();
      loadResources("/igms");
      codeFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.");
      releaseResources();
      loadResources("/igp");
      cursorSprite = loadFont(0, 0, null);
      releaseResources();
    }
    if (bgSprite == null)
      loadBoard();
  }

  /**
   * Loads the fonts first, so the background is loaded only after they are in place.
   */
  private void loadAbout() {
    if (backgroundSprite == null) {
      loadFonts();
      loadResources("/ab");
      backgroundSprite = loadFont(0, 0, null);
      releaseResources();
    }
  }

  /**
   * One row of characters for each of the keys 1 to 10, indexed as key - 1 by pressKey.
   */
  public static final char[][] fontChars;
  private boolean introDone = false;
  private boolean confirmPending = false;

  // Record layout: 2 flag bytes, 20 history values and 4 bonus values (8 bytes each),
  // 3 shorts (coins, name length, money length), 9 bytes of name, then the money digits.
  private void persistRecords(boolean write) {
    byte[] rec;
    int i, j;
    int length;
    try {
      // Only the first record is used: writing overwrites it if it exists or adds it otherwise,
      // and reading returns nothing when the store is empty.
      recordStore = RecordStore.openRecordStore("DOND", true);
      RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
      if (write) {
        // The number of decimal digits of playTime; for example, 1500 gives 4, and with the fixed
        // part the record is then 209 + 4 = 213 bytes.
        length = new StringBuffer().append("").append(playTime).toString().length();
        defaultName = playerName;
        gameTimer = defaultName.length();
        rec = new byte[(1 + 1) + (20 * 8) + (4 * 8) + (2 * 3) + 9 + length];
        i = 0;
        rec[i++] = (byte) (hasSave ? 1 : 0);
        rec[i++] = (byte) (introDone ? 1 : 0);
        for (j = 0; j < 20; j++) {
          i = writeLong(rec, i, history[j]);
        }
        i = writeLong(rec, i, bonusA);
        i = writeLong(rec, i, bonusB);
        i = writeLong(rec, i, bonusC);
        i = writeLong(rec, i, bonusD);
        i = writeShort(rec, i, coinCount);
        i = writeShort(rec, i, gameTimer);
        i = writeShort(rec, i, length);
        i = writeString(rec, i, defaultName);
        // Skips the unused part of the 9-byte name slot, leaving zero bytes, so the money digits
        // always start at the same offset.
        if (gameTimer != 9)
          i += 9 - gameTimer;
        writeString(rec, i, new StringBuffer().append("").append(playTime).toString());
        if (en.hasNextElement()) {
          int id = en.nextRecordId();
          recordStore.setRecord(id, rec, 0, rec.length);
        } else {
          recordStore.addRecord(rec, 0, rec.length);
        }
      } else if (en.hasNextElement()) {
        i = 0;
        int id = en.nextRecordId();
        rec = recordStore.getRecord(id);
        hasSave = rec[i++] != 0;
        introDone = rec[i++] != 0;
        for (j = 0; j < 20; j++) {
          history[j] = readLong(rec, i);
          i += 8;
        }
        bonusA = readLong(rec, i);
        i += 8;
        bonusB = readLong(rec, i);
        i += 8;
        bonusC = readLong(rec, i);
        i += 8;
        bonusD = readLong(rec, i);
        i += 8;
        coinCount = readShort(rec, i);
        i += 2;
        gameTimer = readShort(rec, i);
        i += 2;
        length = readShort(rec, i);
        i += 2;
        // The name is read with its stored length but the slot is always 9 bytes, so i moves past
        // the whole slot.
        playerName = defaultName = bytesToString(rec, i, gameTimer);
        i += 9;
        // If this parse throws, the exception is swallowed after the earlier fields have already
        // been set.
        playTime = Long.parseLong(bytesToString(rec, i, length));
      }
      en.destroy();
    } catch (Exception e) {
    }
    // Closing is in its own try block, so it runs even when reading or writing failed above.
    try {
      if (recordStore != null) {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    } catch (Exception e) {
    }
  }

}
