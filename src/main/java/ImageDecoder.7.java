/*
 * A Canvas game screen that paints results, a bar chart of past balances, a name entry screen and
 * a loading countdown, and keeps player stats in a record store. Key handlers read the static
 * pendingKey, call changeState with a state number and set repaintNeeded so the screen is drawn
 * again. Name entry builds playerName one multi-tap letter at a time through typeLetter and
 * expireLetterTimer, then handleNameKeys saves it through syncRecords. recordRoundResult folds
 * lastBalance into the grid, the running total and the high and low stats, then saves them all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ImageDecoder
extends Canvas
implements Runnable, PlayerListener
{
    public boolean running = true;
    /**
     * Set true by the painting and key methods whenever another frame must be drawn; the painters
     * with a blinking prompt set it on every call.
     */
    public static boolean repaintNeeded = true;
    public static boolean paused = false;
    public static boolean gameOver3 = false;
    /**
     * Key code that the handle methods compare against fixed numbers such as 18 and 19; -1 means
     * no key.
     */
    public static int pendingKey = -1;
    public static final int[] animFramesB = new int[]{11, 10, 0};
    public static final int[] animDelaysD = new int[]{4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] animFramesE;
    public static final int[] animDelaysE;
    private int idleFrames = 0;
    public boolean dirty = true;
    private int blinkPhase = 1;
    private static int animFlags;
    private static int animIndex2;
    private static int counterA;
    private static int animTimer;
    private int dealIndex = 0;
    public static int animFrame;
    private int drawOffset = 0;
    public Graphics activeGraphics = null;
    public boolean cancelled = false;
    public int scrollDelta = 0;
    private static int clipX;
    private static int animStep;
    public Image tickImage = null;
    public static final int[] frameTable;
    public static int arrowOffset;
    public boolean animating = true;
    public int[] scores;
    public int cursorFlip = 0;
    /**
     * Only indexes 0 to 9 are read or written here; zero marks an empty slot, and the newest value
     * sits at index 9.
     */
    public static int[] betHistory;
    public int selectedOption = 0;
    public boolean optionMode = false;
    public boolean inputFull = false;
    public char currentChar = ' ';
    public static String playerName;
    public static final char[][] charTable;
    public int hintCount2 = 0;
    public int hits = 0;
    public int anchorX = 0;
    public int activeKey = -1;
    private RecordStore recordStore = null;
    private int lastBalance = 0;
    private boolean alternateMode = false;
    private boolean hasSave = false;
    /**
     * Four rows of five cells as laid out by findNextSlot, cell row * 5 + col; zero marks an empty
     * cell, and all 20 are saved by syncRecords.
     */
    private int[] grid = new int[20];
    /**
     * maxA and minA are the highest and lowest balances in the normal mode, maxB and minB those in
     * alternateMode; zero means no result yet.
     */
    private int maxA = 0;
    private int minA = 0;
    private int maxB = 0;
    private int minB = 0;
    private String defaultName = "XXX";
    private static int savedNameLen;
    /**
     * Running whole-unit total, shown after a £ sign in paintResults and saved as decimal text;
     * values below 100 are kept in centsRemainder.
     */
    public static long gameTime;
    public static int centsRemainder;
    public SpriteFont iconFont = null;
    public static final int[] priceTable2;
    private static int lastState;
    public boolean rankingReady = false;
    public static final int[] historyA;
    public static final int[] bonusTiers;
    public static final int[] bonusTable;
    public static int currentRow;
    public static int currentCol;
    /**
     * One-based index of the current grid cell, row * 5 + col + 1, so grid[cellIndex - 1] is that
     * cell.
     */
    public static int cellIndex;
    public SpriteFont bigFont = null;
    public boolean cleared = false;
    public boolean declined = false;
    public int filledSlots = 0;
    public int levelA = 0;
    public int levelB = 0;
    public int levelC = 0;
    public static String[] strings;
    /**
     * Time of the last multi-tap press, or -1 when no letter is waiting to be committed.
     */
    public static long lastKeyTime;
    public static boolean screenDirty;
    private static boolean countdownActive;
    public static int lastScreen;
    public static String[] wrappedLines;
    public static int frameCounter;
    public int counter2 = 0;
    public static SpriteFont font;
    private boolean introShown = false;
    private boolean bonusShown = false;
    private SpriteFont scoreFont = null;
    private Image backgroundImage = null;
    private SpriteFont highScoreTable = null;
    private SpriteFont abFont = null;
    public static SpriteFont moneyFont;
    public static SpriteFont numberFont;
    public static int completedLines;

    private void handleExitKey() {
        // Key 19 leaves through state 24 and sets counter2 to 1.
        if (pendingKey == 19) {
            changeState(24);
            this.counter2 = 1;
        }
    }

    private void paintResults(Graphics graphics) {
        this.paintBackdrop(graphics);
        int index = 0;
        int row = 0;
        int column = 0;
        int offsetX = 0;
        int offsetY = 0;
        // Holds the four stats in the same order in which they are drawn below.
        int[] stats = new int[]{this.maxA, this.minA, this.maxB, this.minB};
        Object object = null;
        this.paintBorder(graphics);
        String title = strings[4];
        int spacing = 0;
        this.drawSelectionBox(graphics, 1, 22, 2, 106);
        this.updateBounce(1);
        this.drawHeading(graphics, title, 2);
        String text = strings[24] + " " + strings[25];
        int width = font.measureText(text);
        // Because - binds tighter than >>, this is (128 - width) / 2, which centres the text on
        // the 128-pixel screen; a width of 40 gives x = 44.
        font.drawText(graphics, text, 128 - width >> 1, 14);
        text = this.formatThousands("\u00a3" + gameTime);
        width = moneyFont.measureText(text);
        moneyFont.drawText(graphics, text, 128 - width >> 1, 25);
        String label = replaceAll(strings[26], "%N", strings[33]);
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 38);
        text = this.formatPrice(this.maxA);
        width = numberFont.measureText(text);
        numberFont.drawText(graphics, this.formatThousands(text), 128 - width >> 1, 49);
        label = replaceAll(strings[27], "%N", strings[33]);
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 62);
        text = this.formatPrice(this.minA);
        width = numberFont.measureText(text);
        numberFont.drawText(graphics, this.formatThousands(text), 128 - width >> 1, 73);
        label = strings[31];
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 86);
        text = this.formatPrice(this.maxB);
        width = numberFont.measureText(text);
        numberFont.drawText(graphics, this.formatThousands(text), 128 - width >> 1, 96);
        label = strings[30];
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 109);
        text = this.formatPrice(this.minB);
        width = numberFont.measureText(text);
        numberFont.drawText(graphics, this.formatThousands(text), 128 - width >> 1, 119);
        if (lastScreen == 0) {
            drawStatusBox(graphics, 40, 35);
        } else if (animFrame++ < 3) {
            String prompt = strings[163];
            font.drawText(graphics, prompt, 128 - font.measureText(prompt) >> 1, 152);
        } else if (animFrame > 6) {
            animFrame = 0;
        }
        // Always set, so the blink keeps running while this screen is shown.
        repaintNeeded = true;
    }

    private void handleMenuKeys() {
        // On screen 0, key 19 returns to state 8; on either screen keys 5, 15, 7 and 16 flip
        // cursorFlip between 0 and 1.
        if (lastScreen == 0) {
            if (pendingKey == 19) {
                changeState(8);
                this.cursorFlip = 0;
            } else if (pendingKey == 5 || pendingKey == 15 || pendingKey == 7 || pendingKey == 16) {
                this.cursorFlip = this.cursorFlip != 0 ? 0 : 1;
                repaintNeeded = true;
            }
        } else if (pendingKey == 5 || pendingKey == 15 || pendingKey == 7 || pendingKey == 16) {
            this.cursorFlip = this.cursorFlip != 0 ? 0 : 1;
            repaintNeeded = true;
        } else if (pendingKey == 6 || pendingKey == 17) {
            frameCounter = 0;
            lastScreen = 0;
            changeState(21);
            this.cursorFlip = 0;
            repaintNeeded = true;
        }
    }

    private void paintChart(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        this.paintBorder(graphics);
        graphics.setColor(15589055);
        graphics.drawRect(33, 34, 78, 96);
        graphics.setColor(9402185);
        graphics.drawRect(34, 35, 76, 94);
        int index = 0;
        // oldest of the filled history entries at the end of the list
        int first = 10;
        // Walks back from index 9 while entries are non-zero, so first ends at the start of the
        // trailing run; with entries 6 to 9 filled and 5 empty, first is 6, and with index 9 empty
        // it stays 10, so no bar is drawn.
        for (int i = 9; i >= 0 && betHistory[i] != 0; --i) {
            --first;
        }
        // bar starts at 0 for the entry at first, so the oldest drawn entry is always in the
        // leftmost column.
        int bar = 0;
        for (int i = first; i < 10; ++i) {
            if (betHistory[i] != 0) {
                // The newest entry at index 9 gets its own pair of colours.
                int color = i != 9 ? 13400576 : 13374464;
                graphics.setColor(color);
                // Each bar is three one-pixel lines at a 7-pixel pitch from x = 40, rising from y
                // = 128 by value / 58823 pixels; a value of 1000000 gives 17 pixels, so the top is
                // at y = 111.
                graphics.drawLine(39 + (bar * 7 + 1), 128 - betHistory[i] / 58823, 39 + (bar * 7 + 1), 128);
                graphics.drawLine(39 + (bar * 7 + 2), 128 - betHistory[i] / 58823, 39 + (bar * 7 + 2), 128);
                color = i != 9 ? 16759895 : 16738135;
                graphics.setColor(color);
                graphics.drawLine(39 + (bar * 7 + 3), 128 - betHistory[i] / 58823, 39 + (bar * 7 + 3), 128);
            }
            ++bar;
        }
        if (betHistory[9] != 0) {
            // The marker goes over the newest bar, and half of arrowOffset moves it up and down.
            this.drawMarker(graphics, 128 - betHistory[9] / 58823 + arrowOffset / 2, first);
        }
        // Labels 0 to 5000 sit 17 pixels apart, going up from y = 125; step 6 draws the axis
        // heading with a £ sign instead of a number.
        for (int step = 0; step <= 6; ++step) {
            if (step == 0) {
                font.drawAligned(graphics, "" + 1000 * step, 28, 128 - step * 17 - 3, 35, 0, 7, 24);
            } else if (step != 6) {
                font.drawAligned(graphics, this.formatThousands("" + 1000 * step), 28, 128 - step * 17 - 3, 35, 0, 7, 24);
            } else {
                font.drawAligned(graphics, strings[215] + " \u00a3", 28 - font.measureText("0"), 25, 35, 0, 7, 20);
            }
        }
        String text = strings[175];
        int width = highScoreTable.measureText(text);
        this.drawSelectionBox(graphics, 1, 20, 2, 107);
        this.updateBounce(1);
        highScoreTable.drawText(graphics, text, 128 - width >> 1, 2);
        text = strings[174];
        width = highScoreTable.measureText(text);
        highScoreTable.drawText(graphics, text, 128 - width >> 1, 13);
        text = "10 " + strings[176] + " " + strings[177];
        width = font.measureText(text);
        // Centres the caption inside the 74-pixel chart area that starts at x = 35.
        font.drawText(graphics, text, (74 - width >> 1) + 35, 134);
        if (lastScreen == 0) {
            drawStatusBox(graphics, 40, 35);
        } else if (animFrame++ < 3) {
            text = strings[163];
            font.drawText(graphics, text, 128 - font.measureText(text) >> 1, 151);
        } else if (animFrame > 6) {
            animFrame = 0;
        }
        repaintNeeded = true;
    }

    private void drawMarker(Graphics graphics, int barTop, int firstIndex) {
        // Column 9 - firstIndex is the bar counter value of index 9 in paintChart, so the marker
        // lines up with the newest bar.
        int column = 9 - firstIndex;
        int y = barTop - 6;
        // Lines of 5, 3 and 1 pixels starting 6 pixels above the bar top form a triangle that
        // points down at the bar, spanning the bar's three pixels and one more on each side.
        graphics.drawLine(39 + column * 7, y, 39 + column * 7 + 4, y);
        graphics.drawLine(39 + column * 7 + 1, y + 1, 39 + column * 7 + 3, y + 1);
        graphics.drawLine(39 + column * 7 + 2, y + 2, 39 + column * 7 + 2, y + 2);
    }

    private void shiftBetHistory() {
        // Copies into a new array so the one-place left shift does not overwrite entries before
        // they are read; index 0 drops out.
        int[] shifted = new int[betHistory.length];
        System.arraycopy(betHistory, 1, shifted, 0, shifted.length - 1);
        // A balance of 100 or more is stored divided by 100 (12345 becomes 123), and a smaller one
        // is stored as it is (50 stays 50).
        if (this.lastBalance >= 100) {
            shifted[shifted.length - 1] = this.lastBalance / 100;
        } else {
            shifted[shifted.length - 1] = this.lastBalance;
        }
        System.arraycopy(shifted, 0, betHistory, 0, betHistory.length);
        // Persists the shifted history straight away.
        this.storeRecords(true);
    }

    public final void paintTitle(Graphics graphics) {
        this.paintBackdrop(graphics);
        // Wraps strings[20] to the 128-pixel screen width before drawing it.
        this.drawLines(graphics, font.wrapText(strings[20], 128), 7, 2, font, false);
        drawStatusBox(graphics, 41, 42);
    }

    private void handleGameKeys() {
        // Key 18 pauses; key 19 picks one exit in priority order: gameOver3, then cleared, then
        // screen 5, then state 8.
        if (pendingKey == 18) {
            paused = true;
            repaintNeeded = true;
        } else if (pendingKey == 19) {
            if (gameOver3) {
                changeState(15);
                // Also clears Dialog.activeLayer and the gameOver3 flag, so the next key 19 takes
                // one of the other exits.
                Dialog.activeLayer = null;
                gameOver3 = false;
                repaintNeeded = true;
            } else if (this.cleared) {
                changeState(22);
            } else if (lastScreen == 5) {
                changeState(10);
                // Set again after changeState so that lastScreen is 5 afterwards, whatever
                // changeState did to it.
                lastScreen = 5;
                repaintNeeded = true;
            } else {
                changeState(8);
                repaintNeeded = true;
            }
        }
    }

    private void paintNameEntry(Graphics graphics) {
        int index = 0;
        Object object = null;
        // While dirty the whole screen and both prompt lines are drawn; later frames redraw only
        // the clipped strips that change.
        if (this.dirty) {
            this.paintBackdrop(graphics);
            this.paintBorder(graphics);
            String string = strings[this.optionMode ? 46 : 43];
            font.drawText(graphics, string, 64 - (font.measureText(string) >> 1), 64);
            string = strings[this.optionMode ? 47 : 44];
            int width = font.measureText(string);
            font.drawText(graphics, string, 64 - (width >> 1), 74);
        }
        int row = 0;
        if (!this.optionMode) {
            int width = font.measureText(playerName);
            int left = 64 - (width >> 1);
            if (!this.dirty) {
                // Repaints just the name row (y 86, 12 high), then the bottom strip (y 150, 10
                // high) holding the status box; the clip is reset to the full 128 by 160 screen
                // after each.
                graphics.setClip(0, 86, 160, 12);
                this.paintBackdrop(graphics);
                this.paintBorder(graphics);
                graphics.setClip(0, 0, 128, 160);
                graphics.setClip(0, 150, 128, 10);
                this.paintBackdrop(graphics);
                this.paintBorder(graphics);
                // The box variant changes once anchorX passes 2, which matches the three-letter
                // minimum that key 18 needs in handleNameKeys.
                drawStatusBox(graphics, this.anchorX > 2 ? 34 : 40, 35);
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.setColor(255, 255, 255);
            if (playerName.length() > 0) {
                font.drawText(graphics, playerName, left, 86);
            }
            if (!this.inputFull) {
                // The uncommitted multi-tap letter is drawn after the committed name and
                // underlined with a line as wide as that letter.
                font.drawText(graphics, "" + this.currentChar, left + width, 86);
                graphics.drawLine(left + width, 95, left + width + font.measureText("" + this.currentChar), 95);
            }
        } else {
            int y = 104;
            int column = 0;
            graphics.setClip(4, 104, 120, 22);
            this.paintBackdrop(graphics);
            this.paintBorder(graphics);
            graphics.setClip(0, 0, 128, 160);
            // Draws the two choices named through frameTable, one under the other 11 pixels apart,
            // and boxes the one at selectedOption, 12 pixels wider on each side than its text.
            for (int option = 0; option < 2; ++option) {
                int width = font.measureText(strings[frameTable[option]]);
                font.drawText(graphics, strings[frameTable[option]], 64 - (width >> 1), y);
                if (this.selectedOption == option) {
                    this.drawSelectionBox(graphics, 0, (128 - width >> 1) - 12, y, (128 + width >> 1) + 12);
                }
                y += 11;
            }
            this.updateBounce(5);
        }
        if (this.dirty) {
            if (!this.optionMode) {
                String hint = "3-9 " + strings[45];
                int width = font.measureText(hint);
                graphics.drawLine(64 - (width >> 1), 119, 64 + (width >> 1), 119);
                // the hint is split into two lines at its last comma
                int commaIndex = hint.lastIndexOf(44);
                // Keeps the comma at the end of the first line; the second line starts two
                // characters after it, skipping the comma and the character that follows it.
                String line = hint.substring(0, commaIndex + 1);
                font.drawText(graphics, line, 64 - (font.measureText(line) >> 1), 126);
                line = hint.substring(commaIndex + 2, hint.length());
                font.drawText(graphics, line, 64 - (font.measureText(line) >> 1), 135);
                drawStatusBox(graphics, this.anchorX > 2 ? 34 : 40, 35);
            } else {
                // A default name shorter than three characters is replaced with a fixed
                // three-letter placeholder before it is shown.
                if (this.defaultName.length() < 3) {
                    this.defaultName = "XZY";
                }
                font.drawText(graphics, "''" + this.defaultName + "''", 64 - (font.measureText("''" + this.defaultName + "''") >> 1), 86);
                drawStatusBox(graphics, 34, 35);
            }
            // Cleared so the following frames take the partial-redraw path until a handler sets
            // dirty again.
            this.dirty = false;
        }
        repaintNeeded = true;
    }

    private void expireLetterTimer() {
        // A pending letter is committed once more than a second has passed since the last press,
        // unless the name already has nine characters.
        if (this.activeKey > -1 && System.currentTimeMillis() - lastKeyTime > 1000L && playerName.length() != 9) {
            this.hits = 0;
            this.hintCount2 = 0;
            playerName = playerName + this.currentChar;
            this.currentChar = ' ';
            ++this.anchorX;
            this.activeKey = -1;
            // anchorX 9 means nine committed letters, the most typeLetter allows, so further
            // typing is blocked.
            if (this.anchorX > 8) {
                this.inputFull = true;
            }
            lastKeyTime = -1L;
            repaintNeeded = true;
        }
    }

    private void handleNameKeys() {
        repaintNeeded = true;
        if (!this.optionMode) {
            // Key 12 deletes: with a letter still waiting, only that letter is dropped; otherwise
            // the last committed character is removed and anchorX goes back one.
            if (pendingKey == 12) {
                if (playerName.length() > 0) {
                    this.inputFull = false;
                    if (this.activeKey == -1) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                        --this.anchorX;
                    }
                    this.activeKey = -1;
                    this.currentChar = ' ';
                    this.hits = 0;
                }
            } else if (pendingKey == 18) {
                // Key 18 accepts only when at least three characters are committed; a waiting
                // letter is appended first.
                if (playerName.length() > 2) {
                    if (this.activeKey != -1) {
                        this.hits = 0;
                        this.hintCount2 = 0;
                        playerName = playerName + this.currentChar;
                    }
                    this.currentChar = ' ';
                    // hasSave is set before the save so that the flag is written into the record.
                    this.hasSave = true;
                    this.syncRecords(true);
                    // When declined, the flow goes on to ranking; otherwise the in-game fonts and
                    // images are released and the state moves to 18.
                    if (this.declined) {
                        this.startRanking();
                    } else {
                        this.clearImages();
                        changeState(18);
                    }
                }
            } else if (pendingKey == 19) {
                // Key 19 restores the saved default name; with an earlier save the screen switches
                // to offering that name, otherwise it returns to state 8.
                setPhase(3);
                playerName = this.defaultName;
                this.hits = 0;
                this.hintCount2 = 0;
                this.currentChar = ' ';
                this.anchorX = 0;
                this.activeKey = -1;
                this.inputFull = false;
                if (this.hasSave) {
                    this.optionMode = true;
                    this.dirty = true;
                } else {
                    changeState(8);
                }
            } else {
                this.typeLetter(pendingKey);
            }
        } else if (pendingKey == 18 || pendingKey == 17 || pendingKey == 6) {
            // Keys 18, 17 and 6 confirm: option 0 reuses defaultName and saves, option 1 empties
            // the name and goes back to typing with a full redraw.
            if (this.selectedOption == 0) {
                this.hasSave = true;
                playerName = this.defaultName;
                this.syncRecords(true);
                if (this.declined) {
                    this.startRanking();
                } else {
                    this.clearImages();
                    changeState(18);
                }
            } else {
                setPhase(3);
                playerName = "";
                this.optionMode = false;
                this.inputFull = false;
                this.dirty = true;
            }
        } else if (pendingKey == 19) {
            changeState(8);
        } else if (pendingKey == 13 || pendingKey == 14 || pendingKey == 3 || pendingKey == 9) {
            this.selectedOption = this.selectedOption != 0 ? 0 : 1;
        }
    }

    // Multi-tap text entry: keys 1 to 10 cycle through the letters of their charTable row.
    public final void typeLetter(int key) {
        if (this.inputFull) {
            return;
        }
        // Pressing a different letter key while a letter is waiting commits that letter first, as
        // the timeout in expireLetterTimer would.
        if (this.activeKey != key && this.activeKey > -1 && key >= 1 && key <= 10) {
            this.hintCount2 = 0;
            playerName = playerName + this.currentChar;
            ++this.anchorX;
            this.hits = 0;
            lastKeyTime = -1L;
        }
        // Nine characters is the name limit; reaching it stops input without taking the new key.
        if (playerName.length() >= 9) {
            this.activeKey = -1;
            this.inputFull = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            this.activeKey = key;
            lastKeyTime = System.currentTimeMillis();
            // hintCount2 holds the length of the key's charTable row; it is set only on the first
            // press, since every commit resets it to 0.
            if (this.hintCount2 == 0) {
                this.hintCount2 = charTable[key - 1].length;
                frameCounter = 0;
            }
            try {
                this.currentChar = charTable[key - 1][this.hits];
            }
            catch (Exception ex) {
                // Any failure in the lookup falls back to the first letter of the row.
                this.currentChar = charTable[key - 1][0];
            }
            ++this.hits;
            if (this.hits >= this.hintCount2) {
                this.hits = 0;
            }
        }
    }

    private void clearImages() {
        // Drops references to the in-game images and fonts; loadFonts builds the money fonts again
        // while moneyFont is null.
        this.backgroundImage = null;
        moneyFont = null;
        numberFont = null;
        this.abFont = null;
    }

    private void startRanking() {
        // Only the first call resets the first 40 entries of the three tables to -1 and sets
        // lastState to 2; later calls set lastState to 1.
        if (this.rankingReady) {
            lastState = 1;
        } else {
            lastState = 2;
            for (int i = 0; i < 40; ++i) {
                historyA[i] = -1;
                bonusTiers[i] = -1;
                bonusTable[i] = -1;
            }
            this.rankingReady = true;
            wrappedLines = null;
        }
        changeState(9);
    }

    private void paintCountdown(Graphics graphics) {
        this.paintBackdrop(graphics);
        font.drawAligned(graphics, strings[49], 0, 126, 128, 0, 7, 3);
        drawStatusBox(graphics, 40, 40);
        // A negative scrollDelta counts up to zero as a start delay, and only then does
        // frameCounter start advancing.
        if (this.scrollDelta++ < 0) {
            repaintNeeded = true;
            return;
        }
        ++frameCounter;
        if (frameCounter < 2) {
            repaintNeeded = true;
            return;
        }
        // Loading is spread over later frames, so the backdrop and the message from strings[49]
        // are drawn before any resource is loaded.
        if (frameCounter == 2) {
            this.loadFonts();
        } else if (frameCounter == 4) {
            try {
                // A failed image load is ignored and tickImage stays null.
                this.tickImage = Image.createImage("/tick.png");
            }
            catch (Exception ex) {}
            if (this.declined) {
                int filled = 0;
                // Counts the non-zero grid cells; all 20 filled for the first time, which
                // filledSlots tracks, sets lastState 8 and flags the bonus.
                for (int i = 0; i < 20; ++i) {
                    if (this.grid[i] == 0) continue;
                    ++filled;
                }
                if (filled == 20 && this.filledSlots != 20) {
                    this.filledSlots = filled;
                    lastKeyTime = System.currentTimeMillis();
                    lastState = 8;
                    this.bonusShown = true;
                } else {
                    lastState = 1;
                }
                changeState(9);
                this.countCompletedRows();
            } else {
                changeState(8);
            }
        }
        screenDirty = false;
        countdownActive = true;
        this.animating = true;
        repaintNeeded = true;
    }

    private void loadFonts() {
        // A single null check on moneyFont guards all four fonts, so they are loaded together and
        // only once until clearImages runs.
        if (moneyFont == null) {
            // Each font is built between loading its resource file and releaseResourceTable, one
            // file at a time.
            loadResourceFile("/sf");
            moneyFont = this.loadFont(0, 0, "\u00a30123456789,P.");
            numberFont = this.loadFont(1, 0, "\u00a30123456789,P.");
            releaseResourceTable();
            loadResourceFile("/igms");
            this.highScoreTable = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$/");
            releaseResourceTable();
            loadResourceFile("/igp");
            this.iconFont = this.loadFont(0, 0, null);
            releaseResourceTable();
        }
        // The board sprite is checked on its own, so it is loaded even when the fonts are already
        // present.
        if (this.scoreFont == null) {
            this.loadBoardSprite();
        }
    }

    private void loadAbFont() {
        if (this.abFont == null) {
            // Makes sure the base fonts exist before the extra font is loaded.
            this.loadFonts();
            loadResourceFile("/ab");
            this.abFont = this.loadFont(0, 0, null);
            releaseResourceTable();
        }
    }

    // Saves (save == true) or loads the single "DOND" record: two flags, 20 grid values,
    // four stats, cents, name length, money text length, a name padded to 9 bytes, money text.
    private void syncRecords(boolean save) {
        try {
            this.recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            if (save) {
                // The record size is 209 plus the money text: 2 flag bytes, 20 × 8 grid bytes, 4 ×
                // 8 stat bytes, 3 × 2 short bytes and 9 name bytes add up to 209.
                int moneyLength = ("" + gameTime).length();
                // Saving also makes the current name the default offered on the next name entry.
                this.defaultName = playerName;
                savedNameLen = this.defaultName.length();
                byte[] data = new byte[209 + moneyLength];
                int offset = 0;
                data[offset++] = this.hasSave ? (byte)1 : (byte)0;
                data[offset++] = this.introShown ? (byte)1 : (byte)0;
                for (int i = 0; i < 20; ++i) {
                    offset = this.writeLong(data, offset, this.grid[i]);
                }
                offset = this.writeLong(data, offset, this.maxA);
                offset = this.writeLong(data, offset, this.minA);
                offset = this.writeLong(data, offset, this.maxB);
                offset = this.writeLong(data, offset, this.minB);
                offset = this.writeShort(data, offset, centsRemainder);
                offset = this.writeShort(data, offset, savedNameLen);
                offset = this.writeShort(data, offset, moneyLength);
                offset = this.writeString(data, offset, this.defaultName);
                // Skips the unused name bytes so the money text always starts at byte 209.
                if (savedNameLen != 9) {
                    offset += 9 - savedNameLen;
                }
                this.writeString(data, offset, "" + gameTime);
                // Overwrites the first existing record, or adds one, so the store holds only this
                // single record.
                if (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    this.recordStore.setRecord(recordId, data, 0, data.length);
                } else {
                    this.recordStore.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                int offset = 0;
                int recordId = enumeration.nextRecordId();
                byte[] data = this.recordStore.getRecord(recordId);
                this.hasSave = data[offset++] != 0;
                this.introShown = data[offset++] != 0;
                for (int i = 0; i < 20; ++i) {
                    this.grid[i] = this.readLong(data, offset);
                    offset += 8;
                }
                this.maxA = this.readLong(data, offset);
                offset += 8;
                this.minA = this.readLong(data, offset);
                offset += 8;
                this.maxB = this.readLong(data, offset);
                offset += 8;
                this.minB = this.readLong(data, offset);
                offset += 8;
                centsRemainder = this.readShort(data, offset);
                offset += 2;
                savedNameLen = this.readShort(data, offset);
                offset += 2;
                int moneyLength = this.readShort(data, offset);
                offset += 2;
                playerName = this.defaultName = bytesToString(data, offset, savedNameLen);
                // Always skips nine bytes, matching the padding written on save.
                offset += 9;
                gameTime = Long.parseLong(bytesToString(data, offset, moneyLength));
            }
            enumeration.destroy();
        }
        catch (Exception ex) {}
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        }
        catch (Exception ex) {}
    }

    // Moves the current grid slot to the next empty cell of the row, or on to the next row.
    private void findNextSlot(int row, int col) {
        int steps = 0;
        // The cell number row * 5 + col is used only to check whether col is the last column (4),
        // in which case the search wraps to column 0.
        int cell = col + row * 5;
        int next;
        if (cell + 1 > row * 5 + 4) {
            next = 0;
        } else {
            next = col + 1;
        }
        // The first empty cell found becomes the current slot, with a one-based cellIndex.
        if (this.grid[next + row * 5] == 0) {
            cellIndex = row * 5 + next + 1;
            currentCol = next;
            currentRow = row;
            return;
        }
        // Arriving back at the current slot means every cell in the row was filled, so the slot
        // moves to the start of the next row, or parks at cell 20 after row 3.
        if (currentRow == row && currentCol == next) {
            if (row == 3) {
                cellIndex = 20;
                currentCol = 4;
                currentRow = 3;
                return;
            }
            cellIndex = (row + 1) * 5 + 1;
            currentCol = 0;
            currentRow = row + 1;
            return;
        }
        // Tries the next column; from row 1, col 2 with cells 8 and 9 filled and cell 5 empty,
        // this recurses twice and ends at col 0 with cellIndex 6.
        this.findNextSlot(row, next);
    }

    public final void recordRoundResult() {
        if (this.declined) {
            // The current cell takes lastBalance / 100 only when that value reaches the cell's
            // priceTable2 entry and is not below the value already stored.
            if (this.lastBalance / 100 >= priceTable2[cellIndex - 1] && this.lastBalance / 100 >= this.grid[cellIndex - 1]) {
                this.grid[cellIndex - 1] = this.lastBalance / 100;
            }
            // The slot moves on only when the current cell holds a value and the grid has not yet
            // been recorded as full.
            if (this.grid[cellIndex - 1] != 0 && this.filledSlots != 20) {
                this.findNextSlot(currentRow, currentCol);
            }
        }
        // At 100 or more, only whole hundreds are added, so 12345 adds 123 and the 45 is not
        // carried; smaller amounts add up in centsRemainder.
        if (this.lastBalance >= 100) {
            gameTime += (long)(this.lastBalance / 100);
        } else {
            centsRemainder += this.lastBalance;
            // Carries one unit per 100; centsRemainder 70 plus 50 becomes 20 and gameTime goes up
            // by 1.
            if (centsRemainder >= 100) {
                centsRemainder -= 100;
                gameTime += 1L;
            }
        }
        // alternateMode decides which stat pair is updated; a pair still at zero is seeded with
        // this balance as both high and low.
        if (this.alternateMode) {
            if (this.minB == 0 && this.minB == 0) {
                this.maxB = this.lastBalance;
                this.minB = this.lastBalance;
            } else if (this.lastBalance > this.maxB) {
                this.maxB = this.lastBalance;
            } else if (this.lastBalance < this.minB) {
                this.minB = this.lastBalance;
            }
        } else if (this.maxA == 0 && this.maxA == 0) {
            this.maxA = this.lastBalance;
            this.minA = this.lastBalance;
        } else if (this.lastBalance > this.maxA) {
            this.maxA = this.lastBalance;
        } else if (this.lastBalance < this.minA) {
            this.minA = this.lastBalance;
        }
        // Saves after every round so that the grid, total and stats persist.
        this.syncRecords(true);
    }
}
