/*
 * Runs a canvas game as a screen state machine around a board of 26 shuffled cards. Two static
 * codes drive it: nextScreen picks the branch in updateByState and updateSplash, and lastScreen
 * picks the painter in paintScreen and the handlers in updateScreen2 and handleInputForScreen.
 * setScreen is the single place that changes lastScreen; it also clears timers, the pending key
 * and the dirty flag. The board lives in parallel arrays indexed by card number minus one: gridMap
 * gives the card numbers row by row, cellX and cellY give pixel positions, and cellsUsed marks
 * cards already taken. The cursor moves only over unused cards, and selectCard turns the card
 * under it into a message and the next screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static, so every handler, painter and the timers read and write the
 * same fields with no locking.
 */
public final class ImageDecoder extends Canvas implements Runnable, PlayerListener {

    public static boolean drawEnabled = true;
    public boolean running = true;
    public static boolean repaintNeeded = true;
    public static boolean paused = false;
    public static boolean gameOver3 = false;
    public static int countdown = 10;
    /**
     * Holds the action code of the latest key for the handlers, or -1 when there is none;
     * setScreen clears it so a key that switched screens is not handled again.
     */
    public static int pendingKey = -1;
    public static int lastKey = -1;
    public static int animTick = 0;
    public static final int[] animFramesA = {0, 10, 11};
    public static final int[] animDelaysA = {1, 1, 10};
    public static final int[] animFramesD = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animDelaysD = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] animFramesE;
    public static final int[] animDelaysE;
    public static int menuState2;
    public static int menuIndex;
    /**
     * Counts the intro steps; advanceIntro moves it up to 66 and then sets 67, and 67 marks the
     * intro as finished for the screen 0 handlers.
     */
    public static int centerY2;
    private static int frameTicks;
    private int idleFrames = 0;
    private static boolean loaded;
    public boolean dirty = true;
    public boolean canAdvance = true;
    private static final int[] lookupTable;
    private int blinkPhase = 1;
    public static final int[] animFramesF;
    public static final int[] animDelaysF;
    private static int stepCount;
    private static int stepLimit;
    private static int animTimer;
    /**
     * setScreen(0) resets this and paintTitle2 counts paints with it, so music track 1 starts on
     * the second paint of the title.
     */
    private int dealIndex = 0;
    public boolean menuOpen = false;
    public boolean exitRequested = false;
    public Image bufferImage = null;
    public boolean cancelled = false;
    private static int clipX;
    private static int animStep;
    private static int clipWidth;
    private static int clipHeight;
    private int tickCount = 0;
    private SpriteFont pageFont = null;
    private static int accentColor;
    private static int barFillColor;
    public static final int[] numberTable;
    private static final int[] offsetTable;
    private static int musicState;
    public int score = 0;
    public static final int[] indexTable;
    public int[] slotValues;
    public int textScroll = 0;
    public int textLength = 0;
    public boolean inputFull = false;
    public int viewX = 0;
    public int viewY = 0;
    public int viewWidth = 0;
    public int selectedOption = -1;
    private RecordStore recordStore = null;
    private boolean hasSave = false;
    private String defaultName = "XXX";
    public static final int[] cardOrder;
    public static final int[] cardScores;
    public static int menuTop;
    public static int menuLeft;
    public static int menuWidth;
    public static int menuHeight;
    public boolean debugMode = false;
    private static int[] scratchTable;
    public static String[] strings;
    public int activePage = -1;
    public static long lastKeyTime;
    public static int nextScreen;
    /**
     * Holds the screen that paintScreen draws; setScreen copies its old value into menuState2
     * before overwriting it.
     */
    public static int lastScreen;
    public static boolean musicEnabled;
    public static String[] wrappedLines;
    /**
     * One tick counter shared by the splash timers, the intro timer, the selection shake and
     * selectCard, so each of them resets it before using it as a timer.
     */
    public static int frameCounter;
    public int counter2 = 0;
    public static Random random;
    public static int linesPerPage;
    public static int bonus;
    public static SpriteFont font;
    private SpriteFont scoreFont = null;
    private Image backgroundImage = null;
    private SpriteFont highScoreTable = null;
    private SpriteFont textWrapper = null;
    private SpriteFont cursorSprites = null;
    private SpriteFont animationSprites = null;
    private SpriteFont backgroundSprites = null;
    private SpriteFont background2 = null;
    private SpriteFont buttonSprites2 = null;
    private static SpriteFont bFont;
    private int menuState = 1;
    private static boolean gameOver2;
    private static boolean shakeForward;
    private static boolean drawMessage;
    private static boolean gameStarted;
    private static int flagValue;
    /**
     * Holds the value of the first card picked in a round, or -1 until a card has been picked;
     * paintCards and selectCard branch on it.
     */
    private static int selectedItem;
    private static int selectedCost;
    private static int difficulty;
    private static final int[] stageTimes;
    /**
     * Counts down the picks left in the current stage and is reloaded from stageTimes[difficulty]
     * when it drops below 1.
     */
    private static int levelNumber;
    private static String statusLine;
    private static String messageText2;
    private int messageOffset = 0;
    private int statusWidth = 0;
    private int messageY = 0;
    private int messageWidth = 0;
    public static final boolean[] cellsUsed;
    public static final boolean[] unlocked;
    public static final int[] cellValues;
    public static final int[] cellX;
    public static final int[] cellY;
    public static final int[] rowStyles;
    /**
     * Rows of 1-based card numbers; every lookup into the 26-entry card arrays subtracts one from
     * an entry.
     */
    public static final int[][] gridMap;
    public static final int[] priceTable;
    public static final int maxItems;
    public static int maxRowLength;
    private static int maxRowPixels;
    private static int cursorRow;
    private static int cursorCol;
    private static int lastRow;
    private static int lastCol;
    private static int remainingCards;
    public static int bestScore;
    private static int cardBonus;
    private static int cardIndex;
    private static byte lastBranchB;
    public static int flavorIndex;
    public static int hintIndex;
    public static int animIndex2;
    public int clickCount = 0;

    // key code → item index
    public final int keyToIndex(int key) {
        // Digits 0 to 9 map to 1 to 10, star to 11, pound to 12, and the raw negative codes -1 to
        // -7 to 13 to 19, so KEY_NUM5 gives 6 and -6 gives 18. Any other key gives -1.
        switch (key) {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 3;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 5;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM8:
                return 9;
            case KEY_NUM9:
                return 10;
            case KEY_STAR:
                return 11;
            case KEY_POUND:
                return 12;
            case -1:
                return 13;
            case -2:
                return 14;
            case -3:
                return 15;
            case -4:
                return 16;
            case -5:
                return 17;
            case -6:
                return 18;
            case -7:
                return 19;
            default:
                return -1;
        }
    }

    // key code → menu action code
    public final int keyToMenuIndex(int key) {
        // Digits map as in keyToIndex, but star and pound both give 11, -5 and -6 both give 25,
        // and the negative codes give the 21 to 32 range that updateByState copies into animTick
        // on screen 15.
        switch (key) {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 3;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 5;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM8:
                return 9;
            case KEY_NUM9:
                return 10;
            case KEY_STAR:
            case KEY_POUND:
                return 11;
            case -1:
                return 21;
            case -3:
                return 23;
            case -4:
                return 24;
            case -5:
                return 25;
            case -6:
                return 25;
            case -7:
                return 26;
            case -2:
                return 32;
            default:
                return -1;
        }
    }

    /**
     * Dispatches per-frame input handling on nextScreen. The key codes 6, 17, 18 and 19 tested in
     * the branches here and below are the values keyToIndex returns for KEY_NUM5 and for raw codes
     * -5, -6 and -7.
     */
    public final void updateByState() {
        if (nextScreen == 10) {
            handleInputForScreen();
        } else if (nextScreen == 9) {
            updateScreen();
        } else if (nextScreen == 22) {
            handleKeyInput();
        } else if (nextScreen == 23) {
            handleAction();
        } else if (nextScreen == 8) {
            handleMenuKey2();
        } else if (nextScreen == 19) {
            handleNameKeys();
        } else if (nextScreen == 16) {
            handleScrollKey();
        } else if (nextScreen == 27) {
            handleOptionKey2();
        } else if (nextScreen == 29) {
            handleGameOverKey();
        } else if (nextScreen == 24) {
            handleLeftRightKey();
        } else if (nextScreen == 25) {
            handleVerticalKey();
        } else if (nextScreen == 26) {
            handleExitKey();
        } else if (nextScreen == 12) {
            handleMenuKeys();
        } else if (nextScreen == 15) {
            // animTick ends up equal to lastKey for codes 1 to 11, 21, 23 to 26 and 32, and stays
            // 0 otherwise; for example lastKey 7 gives 7 and lastKey 12 gives 0.
            animTick = 0;
            switch (lastKey) {
                case 21:
                    animTick = 21;
                    break;
                case 23:
                    animTick = 23;
                    break;
                case 24:
                    animTick = 24;
                    break;
                case 25:
                    animTick = 25;
                    break;
                case 26:
                    animTick = 26;
                    break;
                case 32:
                    animTick = 32;
                    break;
                default:
                    if (lastKey == 11) { animTick = 11; break; }
                    if (lastKey < 1 || lastKey > 10) break;
                    animTick = 1 + (lastKey - 1);
                    break;
            }
        } else if (nextScreen == 7) {
            // Drops the splash image before entering state 8 so it can be reclaimed, and clears
            // counter2 and the pending key.
            backgroundImage = null;
            setState(8);
            counter2 = 0;
            pendingKey = -1;
        } else if (nextScreen == 6) {
            // Only 18 or 19 leave this screen, turning music on or off; any other key keeps
            // waiting.
            if (pendingKey == 18) {
                musicEnabled = true;
                setState(7);
            } else if (pendingKey == 19) {
                musicEnabled = false;
                setState(7);
            }
            // These two colours are written on every call, whatever key is pending.
            accentColor = -65536;
            barFillColor = -30929;
        } else if (nextScreen == 17) {
            handleGameKeys();
        }
    }

    /**
     * Runs the timed transitions between splash and intro screens; the last three branches time on
     * wall-clock milliseconds since lastKeyTime rather than on frame counts.
     */
    public final void updateSplash() {
        if (nextScreen == 10) {
            updateScreen2();
        } else if (nextScreen == 19) {
            expireLetterTimer();
        } else if (nextScreen == 3) {
            // Post-increment means the switch happens once the counter has already passed 75,
            // which is one call later than a plain greater-than test.
            if (frameCounter++ > 75) {
                backgroundImage = loadImage("/rai.png");
                setState(4);
            }
        } else if (nextScreen == 4) {
            if (frameCounter++ > 75) {
                backgroundImage = loadImage("/logo.png");
                setState(2);
            }
        } else if (nextScreen == 5) {
            if (System.currentTimeMillis() - lastKeyTime > 5000L) {
                wrappedLines = null;
                setState(6);
                // Restarting lastKeyTime makes the next 5000 ms wait begin at this switch rather
                // than at the last key press.
                lastKeyTime = System.currentTimeMillis();
            }
        } else if (nextScreen == 2) {
            if (System.currentTimeMillis() - lastKeyTime > 5000L) {
                wrappedLines = null;
                setState(5);
                lastKeyTime = System.currentTimeMillis();
            }
        } else if (nextScreen == 0) {
            long timeDelta = System.currentTimeMillis() - lastKeyTime;
            if (timeDelta > 3000L) {
                setState(1);
            }
        }
    }

    /**
     * Screen 8 has no painter, so nothing is drawn for it here.
     */
    private void paintScreen(Graphics graphics) {
        switch (lastScreen) {
            case 0:
                paintTitle2(graphics);
                break;
            case 1:
                paintGameOver2(graphics);
                break;
            case 2:
                paintBoard(graphics);
                break;
            case 3:
                paintPhase(graphics);
                break;
            case 4:
                paintScreen2(graphics);
                break;
            case 5:
                drawMenu(graphics);
                break;
            case 6:
                drawAbout(graphics);
                break;
            case 7:
                drawTitleScreen(graphics);
                break;
            case 9:
                drawEnabled = true;
                paintFrame(graphics);
                break;
            default:
                break;
        }

        // Runs after the screen painter so the scroll box lands on top; clearing loaded makes the
        // overlay draw once per request.
        if (loaded && !dirty) {
            if (wrappedLines != null) {
                drawScrollBox(graphics, clipX, animStep, clipWidth, clipHeight);
            }
            loaded = false;
        }
    }

    /**
     * Screen 5 leaves menuIndex alone, so menuIndex keeps the last screen that was not 5.
     */
    private void setScreen(int screen) {
        if (screen != 5) {
            menuIndex = screen;
        }

        if (screen == 0) {
            dealIndex = 0;
        }

        resetTimers(3);
        animTimer = 0;
        // Setting dirty forces painters such as paintTitle2 to redraw their full background on the
        // first paint of the new screen.
        dirty = true;
        repaintNeeded = true;
        pendingKey = -1;
        menuState2 = lastScreen;
        lastScreen = screen;

        if (musicEnabled && lastScreen == 5) {
            stopMusic();
        }
        // Entering the board drops two sprite references, so they can be reclaimed while the board
        // is shown.
        if (lastScreen == 2) {
            buttonSprites2 = null;
            cursorSprites = null;
        }
    }

    private void showMenu() {
        // counter2 is set before setScreen, which does not touch it.
        counter2 = 15;
        repaintNeeded = true;
        setScreen(5);
    }

    /**
     * Called from updateSplash when nextScreen is 10; it runs the timer step for the current
     * lastScreen.
     */
    private void updateScreen2() {
        if (lastScreen == 4) {
            updateState();
        } else if (lastScreen == 3) {
            advanceCountdown();
        } else if (lastScreen == 0) {
            updateStartTimer();
        } else if (lastScreen == 7) {
            updateIdleTimer();
        }
    }

    /**
     * Called from updateByState when nextScreen is 10; it routes input to the handler for the
     * current lastScreen.
     */
    private void handleInputForScreen() {
        if (lastScreen == 2) {
            handleInput();
        } else if (lastScreen == 4) {
            handleState();
        } else if (lastScreen == 3) {
            updateTimers();
        } else if (lastScreen == 5) {
            handleKeyInput();
        } else if (lastScreen == 6) {
            handleAction();
        } else if (lastScreen == 9) {
            // Auto-advance on screen 9 is suppressed while cancelled is set.
            if (!cancelled) {
                checkAutoAdvance();
            }
        } else if (lastScreen == 0) {
            handleMenuKey3();
        } else if (lastScreen == 7) {
            handleKeyAction();
        }
    }

    /**
     * The full backdrop is drawn only when dirty; the animations and blinking cursor are painted
     * on every call after that.
     */
    private void paintTitle2(Graphics graphics) {
        if (dirty) {
            paintBackdrop(graphics);
            // The last frame of animFramesA is shown when centerY2 is 63 and frameTicks has
            // reached twice linesPerPage, or when centerY2 is 64, 65 or 66; otherwise frame 0 is
            // shown.
            if ((centerY2 == 63 && frameTicks >= linesPerPage * 2)
                    || (centerY2 > 63 && centerY2 < 67)) {
                animationSprites.drawFrame(graphics, animFramesA[animFramesA.length - 1], 64, 96, 0, 0, 0);
            } else {
                animationSprites.drawFrame(graphics, 0, 64, 96, 0, 0, 0);
            }
            drawTile(graphics, 38, 37);
            dirty = false;
        }
        drawAnimations(graphics);
        paintBlinkCursor(graphics);
        // dealIndex++ == 1 is true on exactly one paint after setScreen(0), and the call is
        // skipped when activePage is already 1.
        if (activePage != 1 && dealIndex++ == 1) {
            playMusicTrack(1);
        }
    }

    private void paintMenu(Graphics graphics) {
        if (lastScreen == 0) {
            paintBackdrop(graphics);
        } else {
            paintHeader(graphics);
        }
    }

    private void paintBackdrop(Graphics graphics) {
        drawCommon(graphics);
        background2.drawFrame(graphics, 0, 64, 100, 0, 0, 0);
        backgroundSprites.drawFrame(graphics, 0, 64, 80, 0, 0, 0);
    }

    /**
     * With idleFrames counting up from 0, sub-frame 0 is drawn on the paints that bring it to 50
     * and 51, and sub-frame 1 on the next paint, which resets it; the other paints add nothing.
     * Setting repaintNeeded keeps the title repainting so the count goes on.
     */
    private void paintBlinkCursor(Graphics graphics) {
        if (idleFrames++ > 50) {
            idleFrames = 0;
            animationSprites.drawSubFrame(graphics, 12, 1, 64, 96, 0, 0, 0);
        } else if (idleFrames >= 50) {
            animationSprites.drawSubFrame(graphics, 12, 0, 64, 96, 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void advanceIntro() {
        frameCounter = 0;
        // Each call shows the text for the new step: step 65 has fixed index 65, step 66 picks one
        // of 66 to 69 at random, and earlier steps use centerY2 itself.
        if (centerY2 < 66) {
            ++centerY2;
            wrappedLines = null;
            if (centerY2 == 66) {
                showScrollText(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
            } else if (centerY2 == 65) {
                showScrollText(65, "", 110, -1);
            } else {
                showScrollText(centerY2, "", 110, -1);
            }
        } else {
            highScoreTable.stringWidth(defaultName);
            // After step 66 the next call closes the intro: screen 1 paints once through
            // paintGameOver2, which returns to screen 0 with centerY2 at 67, and updateStartTimer
            // then counts down to startGame.
            centerY2 = 67;
            inputFull = false;
            setScreen(1);
            frameCounter = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Resets the round counters and opens the board. levelNumber starts at stageTimes[0] and
     * difficulty at 1, which points at the next stageTimes entry that selectCard reloads from.
     */
    private void startGame() {
        dealIndex = 0;
        lastBranchB = 1;
        animIndex2 = 0;
        hasSave = false;
        difficulty = 1;
        levelNumber = stageTimes[0];
        cursorRow = 0;
        cursorCol = 0;
        frameCounter = 0;
        clickCount = 0;
        cardBonus = 0;
        cardIndex = 0;
        blinkPhase = 0;
        selectedItem = -1;
        // setScreen runs before pickRandomCell, and pickRandomCell needs cellsUsed to still hold
        // at least one unused card.
        setScreen(2);
        pickRandomCell();
        linesPerPage = 2;
        bonus = 0;
        wrappedLines = null;
        // Splits the text into lines that fit a width of 124, for the text box that paintCards
        // draws while no card has been picked.
        wrappedLines = textWrapper.wrapText(strings[74], 124);
        backgroundSprites = null;
        menuState = 1;
        if (lastScreen == 2) {
            playMusicTrack(2);
        }
        pendingKey = -1;
        repaintNeeded = true;
    }

    /**
     * Both branches fire on the twelfth call after frameCounter is reset, because the old value
     * must exceed 10.
     */
    private void updateStartTimer() {
        if (centerY2 < 67) {
            if (frameCounter++ > 10) {
                advanceIntro();
                frameCounter = 0;
            }
        } else if (frameCounter++ > 10) {
            frameCounter = 0;
            startGame();
        }
    }

    /**
     * During the intro, 18 opens the menu, 17 or 6 steps the intro forward, and 19 skips straight
     * to its end; after the intro, 19, 17 or 6 start the game and 18 opens the menu.
     */
    private void handleMenuKey3() {
        if (centerY2 < 67) {
            if (pendingKey == 18) {
                showMenu();
            } else if (pendingKey == 17 || pendingKey == 6) {
                advanceIntro();
            } else if (pendingKey == 19) {
                centerY2 = 67;
                highScoreTable.stringWidth(defaultName);
                setScreen(1);
            }
        } else {
            if (pendingKey == 19 || pendingKey == 17 || pendingKey == 6) {
                startGame();
                return;
            }
            if (pendingKey == 18) {
                showMenu();
            }
        }
    }

    /**
     * Painted once: it queues one of strings 70 to 73 with %S replaced by defaultName and moves
     * straight back to screen 0. The catch also goes back to screen 0, so a failure cannot leave
     * screen 1 running this code on every paint.
     */
    private void paintGameOver2(Graphics graphics) {
        try {
            String msg;
            msg = strings[70 + Math.abs(random.nextInt()) % 4];
            showScrollText(-1, replaceAll(msg, "%S", defaultName), 110, -1);
            backgroundImage = null;
            SpriteFont.animating = false;
            System.gc();
            setScreen(0);
            frameCounter = 0;
        } catch (Exception e) {
            backgroundImage = null;
            System.gc();
            setScreen(0);
        }
        repaintNeeded = true;
    }

    /**
     * Each match is rebuilt into a new string, and the search resumes after the inserted text, so
     * a replacement that contains the target is not expanded again. For example, "Hi %S!" with
     * "%S" and "Bob" finds index 3, becomes "Hi Bob!", and the search resumes at 6, where nothing
     * is found.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        int startIdx = 0;
        int targetLen = target.length();
        int replLen = replacement.length();
        int idx;
        while ((idx = text.indexOf(target, startIdx)) >= 0) {
            text = new StringBuffer()
                    .append(text.substring(0, idx))
                    .append(replacement)
                    .append(text.substring(idx + targetLen))
                    .toString();
            startIdx = idx + replLen;
        }
        return text;
    }

    /**
     * maxRowPixels must be set before the cursor moves, because moveRow uses it as the starting
     * best distance; 19 is the pixel pitch between cells that layoutCells also uses.
     */
    private void initGrid() {
        maxRowLength = maxRowLength();
        maxRowPixels = maxRowLength * 19;
        shuffleValues();
        layoutCells();
    }

    /**
     * Only the first maxItems rows of gridMap are scanned.
     */
    public static final int maxRowLength() {
        int len = 0;
        for (int i = maxItems - 1; i >= 0; i--) {
            if (gridMap[i].length > len) {
                len = gridMap[i].length;
            }
        }
        return len;
    }

    // Fills cellValues with a random permutation of 0..25
    private void shuffleValues() {
        // Rejection sampling: taking the remainder before Math.abs keeps values in 0 to 25, and a
        // value already present is drawn again. cellsUsed and unlocked are cleared at each filled
        // index, so all 26 entries are reset. The loop stops when count reaches 26.
        selectedCost = -1;
        int count = 0;
        int val;
        val = Math.abs(random.nextInt() % 26);
        cellValues[0] = val;
        cellsUsed[0] = false;
        unlocked[0] = false;
        count++;
        boolean found = false;
        while (!found) {
            boolean unique;
            val = Math.abs(random.nextInt() % 26);
            unique = true;
            for (int i = 0; i < count; i++) {
                if (cellValues[i] == val) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                cellValues[count] = val;
                cellsUsed[count] = false;
                unlocked[count] = false;
                count++;
                if (count > 25) {
                    found = true;
                }
            }
        }
    }

    /**
     * Style 0 gives no offset, an even style s gives s/2 whole cells of 19 pixels, and an odd
     * style gives s*11, so style 2 gives 19 and style 3 gives 33. Card n is then placed at x = 7 +
     * offset + col*19 and y = 30 + row*19; for example row 1, column 2, style 0 gives (45, 49).
     */
    private void layoutCells() {
        int offsetX = 0;
        for (int row = maxItems - 1; row >= 0; row--) {
            if (rowStyles[row] == 0) {
                offsetX = 0;
            } else if (rowStyles[row] % 2 == 0) {
                offsetX = (rowStyles[row] >> 1) * 19;
            } else {
                offsetX = rowStyles[row] * 11;
            }
            for (int col = gridMap[row].length - 1; col >= 0; col--) {
                cellX[gridMap[row][col] - 1] = 7 + offsetX + col * 19;
                cellY[gridMap[row][col] - 1] = 30 + row * 19;
            }
        }
    }

    /**
     * Loaded lazily from paintBoard on the first paint; loadFont is called between loading the
     * resource file and releasing its table.
     */
    private void loadBoardSprite() {
        loadResourceFile("/sb");
        scoreFont = loadFont(0, 0, null);
        releaseResourceTable();
    }

    private void paintBoard(Graphics graphics) {
        if (scoreFont == null) {
            loadBoardSprite();
        }
        // menuState 1 marks the first paint of a board: the tile is drawn once and the state moves
        // to 2, unless the title is still sliding in.
        if (menuState == 1) {
            loaded = false;
            if (!gameOver2) {
                drawTile(graphics, 38, 39);
                menuState = 2;
            }
            resetTimers(3);
            paintCards(graphics);
        } else if (menuState == 3) {
            paintCards(graphics);
            drawPanel(graphics);
            repaintNeeded = true;
        } else {
            paintCards(graphics);
            if (menuState != 3) {
                animateSelection2(graphics);
            } else {
                drawPanel(graphics);
            }
            // canAdvance is cleared here so track 2 is requested only once, and slideTitle sets it
            // again when the title settles.
            if (activePage != 2 && canAdvance) {
                canAdvance = false;
                playMusicTrack(2);
            }
        }
        // Shows the priceTable entry for the value of the card under the cursor.
        if (debugMode) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer()
                    .append("")
                    .append(priceTable[cellValues[gridMap[cursorRow][cursorCol] - 1]])
                    .toString(), 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void paintCards(Graphics graphics) {
        drawCommon(graphics);
        paintGrid(graphics);
        // The card under the cursor is skipped here because the code below draws it in its
        // highlighted or plain form.
        for (int i = 0; i < 26; i++) {
            if (!cellsUsed[i] && i != gridMap[cursorRow][cursorCol] - 1) {
                bFont.drawFrame(graphics, 8 + i, cellX[i], cellY[i], 0, 0, 0);
            }
        }
        if (!gameOver2) {
            drawTile(graphics, 38, 39);
        }
        if (!gameOver2) {
            if (selectedItem != -1) {
                // Both lines are centred as (128 - width) >> 1; a width of 60 gives x = 34.
                font.drawString(graphics, statusLine, (128 - statusWidth) >> 1, 131);
                font.drawString(graphics, messageText2, ((128 - messageWidth) >> 1) + 1, 140);
            } else {
                // The box is lines*8 + 6 tall and its top is placed so the bottom ends at 150;
                // three lines give a top of 120 and a height of 30.
                drawTextLines(graphics, wrappedLines, 2,
                        160 - (wrappedLines.length << 3) - 6 - 7 - 2 - 1,
                        124, (wrappedLines.length << 3) + 6);
            }
        }
        if (gameOver2) {
            slideTitle(graphics);
            bFont.drawFrame(graphics, 8 + (gridMap[cursorRow][cursorCol] - 1),
                    cellX[gridMap[cursorRow][cursorCol] - 1],
                    cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        } else if (!drawMessage) {
            animateSelection2(graphics);
        } else {
            drawPanel(graphics);
        }
    }

    /**
     * Each paint moves the first line right by 10 and the second line's x, held in messageY, left
     * by 8. Once the first line reaches its centred x, both lines snap to centre, gameOver2 is
     * cleared and music may start again. The second test also clamps an overshoot past centre.
     */
    private void slideTitle(Graphics graphics) {
        font.drawString(graphics, statusLine, messageOffset, 131);
        font.drawString(graphics, messageText2, messageY, 140);
        if (messageOffset < (128 - statusWidth) >> 1) {
            messageOffset += 10;
            messageY -= 8;
        } else {
            gameOver2 = false;
            canAdvance = true;
        }
        if (messageOffset > (128 - statusWidth) >> 1 || !gameOver2) {
            messageOffset = (128 - statusWidth) >> 1;
            messageY = (128 - messageWidth) >> 1;
            gameOver2 = false;
            canAdvance = true;
        }
    }

    /**
     * Draws the highlighted frame of the card under the cursor, then an overlay frame 2 +
     * flagValue. Overlays 2 to 7 are shown one per paint, then frame 2 holds for four paints while
     * frameCounter counts to 3, and the cycle repeats.
     */
    private void animateSelection2(Graphics graphics) {
        bFont.drawFrame(graphics, 34 + (gridMap[cursorRow][cursorCol] - 1),
                cellX[gridMap[cursorRow][cursorCol] - 1],
                cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        bFont.drawFrame(graphics, 2 + flagValue,
                cellX[gridMap[cursorRow][cursorCol] - 1],
                cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        if (2 + flagValue >= 7 || !shakeForward) {
            shakeForward = false;
            flagValue = 0;
            if (frameCounter++ > 2) {
                frameCounter = 0;
                shakeForward = true;
            }
        } else if (frameCounter++ >= 0) {
            frameCounter = 0;
            flagValue++;
        }
    }

    /**
     * Marks the card as used and its value as unlocked in every case; the rest depends on whether
     * this is the first pick of the round.
     */
    private void selectCard() {
        frameCounter = 0;
        bestScore = 0;
        cellsUsed[gridMap[cursorRow][cursorCol] - 1] = true;
        unlocked[cellValues[gridMap[cursorRow][cursorCol] - 1]] = true;
        if (selectedItem == -1) {
            setScreen(4);
            // The first pick stores the card's value in selectedItem and its 1-based number in
            // selectedCost, and its message replaces %N with that number.
            selectedItem = cellValues[gridMap[cursorRow][cursorCol] - 1];
            selectedCost = gridMap[cursorRow][cursorCol];
            wrappedLines = null;
            int pick = 0;
            flavorIndex = Math.abs(random.nextInt() % 6);
            showScrollText(-1, replaceAll(new StringBuffer()
                    .append(strings[80]).append(" ")
                    .append(strings[81]).append("^")
                    .append(strings[82 + flavorIndex])
                    .toString(), "%N",
                    new StringBuffer().append(gridMap[cursorRow][cursorCol]).append("").toString()),
                    120, 2);
            frameCounter = 0;
            resetMenu();
        } else {
            linesPerPage = 2;
            frameTicks = 0;
            bonus = 0;
            // Once difficulty reaches the length of stageTimes, later picks only mark the card.
            if (difficulty < stageTimes.length) {
                levelNumber--;
                int row = cellValues[gridMap[cursorRow][cursorCol] - 1];
                // When the count drops below 1 the next stage's count is loaded and gameStarted is
                // set; otherwise the remaining count is spelled out with suffix 77 for 1, 78 for 2
                // to 4 and 79 for 5 or more, so levelNumber 3 uses strings[78].
                if (levelNumber < 1) {
                    levelNumber = stageTimes[difficulty];
                    difficulty++;
                    gameStarted = true;
                } else {
                    gameStarted = false;
                    if (levelNumber == 1) {
                        messageText2 = new StringBuffer()
                                .append(strings[76]).append(" ")
                                .append(levelNumber).append(strings[77]).toString();
                    } else if (levelNumber < 5) {
                        messageText2 = new StringBuffer()
                                .append(strings[76]).append(" ")
                                .append(levelNumber).append(strings[78]).toString();
                    } else {
                        messageText2 = new StringBuffer()
                                .append(strings[76]).append(" ")
                                .append(levelNumber).append(strings[79]).toString();
                    }
                    messageWidth = font.stringWidth(messageText2);
                }
                // Values 0, 1, 24 and 25 go to screen 7 with a random message from their own
                // range: 178 to 181 for 24 and 25, 182 to 184 for 0, and 185 to 187 for 1. Value
                // 25 also starts the pageFont animation. Every other value goes to screen 3.
                if (row != 0 && row != 1 && row != 24 && row != 25) {
                    setScreen(3);
                } else {
                    if (pageFont == null) {
                        loadResourceFile("/s");
                        pageFont = loadFont(0, 0, null);
                        releaseResourceTable();
                    }
                    SpriteFont.animating = false;
                    int msgIdx = 0;
                    setScreen(7);
                    if (row == 25) {
                        pageFont.startAnimation(0, 64, 95);
                    }
                    if (row >= 24) {
                        msgIdx = 178 + Math.abs(random.nextInt() % 4);
                    } else if (row == 0) {
                        msgIdx = 182 + Math.abs(random.nextInt() % 3);
                    } else if (row == 1) {
                        msgIdx = 185 + Math.abs(random.nextInt() % 3);
                    }
                    showScrollText(msgIdx, "", 120, -1);
                }
            }
        }
    }

    /**
     * Restarts the selection shake from overlay frame 2 on the next paint.
     */
    private void resetShake() {
        flagValue = 0;
        shakeForward = true;
        frameCounter = 0;
        repaintNeeded = true;
    }

    /**
     * Wraps at both ends, so with a row of 4 cards, column 3 plus 1 gives 0. Used cards are
     * skipped by recursing in the same direction, so the row must hold an unused card. Landing on
     * lastRow and lastCol moves on to another row.
     */
    private void moveColumn(int dir) {
        resetShake();
        if (cursorCol + dir > gridMap[cursorRow].length - 1) {
            cursorCol = 0;
        } else if (cursorCol + dir < 0) {
            cursorCol = gridMap[cursorRow].length - 1;
        } else {
            cursorCol += dir;
        }
        if (cellsUsed[gridMap[cursorRow][cursorCol] - 1]) {
            moveColumn(dir);
        } else if (lastRow == cursorRow && lastCol == cursorCol) {
            moveRow(dir);
        }
    }

    /**
     * The target x is that of the cell at lastRow and lastCol, not the current cursor. Rows wrap
     * like columns; a row with no free card clamps cursorCol to lastCol and keeps moving, so some
     * row must hold an unused card.
     */
    private void moveRow(int dir) {
        resetShake();
        int mid = cellX[gridMap[lastRow][lastCol] - 1];
        if (cursorRow + dir > maxItems - 1) {
            cursorRow = 0;
        } else if (cursorRow + dir < 0) {
            cursorRow = maxItems - 1;
        } else {
            cursorRow += dir;
        }
        if (!hasUnusedInRow()) {
            cursorCol = gridMap[cursorRow].length - 1;
            if (lastCol < cursorCol) {
                cursorCol = lastCol;
            }
            moveRow(dir);
        } else {
            // Pick the free cell in the new row closest horizontally to the previous one
            int dist = maxRowPixels;
            int best = 0;
            // The scan runs right to left with a strict less-than, so on a tie the rightmost card
            // wins; with a target x of 64, cells at 45 and 83 are both 19 away and 83 is kept.
            for (int c = gridMap[cursorRow].length - 1; c >= 0; c--) {
                if (Math.abs(mid - cellX[gridMap[cursorRow][c] - 1]) < dist
                        && !cellsUsed[gridMap[cursorRow][c] - 1]) {
                    dist = Math.abs(mid - cellX[gridMap[cursorRow][c] - 1]);
                    cursorCol = c;
                }
            }
        }
    }

    /**
     * Tests the row at cursorRow, which moveRow has already advanced.
     */
    private boolean hasUnusedInRow() {
        for (int i = 0; i < gridMap[cursorRow].length; i++) {
            if (!cellsUsed[gridMap[cursorRow][i] - 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row is drawn first and then a column, so a card in a short row is more likely to be picked
     * than one in a long row. The loop ends only if some card is unused.
     */
    private void pickRandomCell() {
        boolean found;
        int rndRow = 0;
        int rndCol = 0;
        found = false;
        while (!found) {
            rndRow = Math.abs(random.nextInt() % gridMap.length);
            rndCol = Math.abs(random.nextInt() % gridMap[rndRow].length);
            if (!cellsUsed[gridMap[rndRow][rndCol] - 1]) {
                found = true;
            }
        }
        cursorRow = rndRow;
        cursorCol = rndCol;
    }

    /**
     * Scanning down from 25 leaves remainingCards at the lowest unused index; when every card is
     * used it returns 0 and leaves remainingCards unchanged.
     */
    public final int countRemaining() {
        int result = 0;
        for (int i = 25; i >= 0; i--) {
            if (!cellsUsed[i]) {
                remainingCards = i;
                result++;
            }
        }
        return result;
    }
}
