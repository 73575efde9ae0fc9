/*
 * Runs a MIDP game canvas as a state machine. currentScreen picks the top-level screen, and inside
 * the game screen (10) menuState picks the round phase. handleKey turns raw key codes into
 * pendingKey or menuAction codes, handleAction sends them to a per-screen handler, update advances
 * timed transitions, and paintCurrentScreen draws the current screen. Almost all state is static
 * and shared between these paths. changeScreen and changeMenuState reset animation counters, arm a
 * three-frame input lock and request a redraw on every transition. The board code shuffles 26 card
 * values, places pieces in rows of PIECE_SIZE-pixel cells and draws the overlapping pieces around
 * the cursor.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Width of one board cell in pixels. layoutPieces spaces columns by it and drawStack sizes its
     * clip from it.
     */
    private static final int PIECE_SIZE = 40;

    public static boolean soundOn = true;
    public static boolean paused = false;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public long frameStartTime = 0L;
    public static boolean debugMode2 = false;
    public static int pendingKey = -1;
    public static int menuAction = -1;
    public static int clickState = 0;
    /**
     * Only the last entry is read here: paintIntro uses it as the icon frame during the later
     * intro pages.
     */
    public static final int[] bonusCodes = {2, 21, 22};
    public static final int[] flashDelays = {4, 1, 40, 2, 10};
    public static final int[] barDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] glyphHeights = {14, 29, 13, 29, 13, 29, 14};
    public static final int[] barHeights = {12, 11, 10, 9, 7, 8};
    public static final int[] gapSizes = {5, 3, 2, 3, 2, 2};
    public static final int[] coinFrames = {0, 1, 2, 2, 3, 4};
    public static final int[] coinDelays = {1, 1, 2, 2, 1, 1};
    public static int prevScreen = 0;
    /**
     * Static initialisers run in order, so this starts as prevScreen's initial value of 0.
     * changeMenuState later overwrites it with every non-overlay mode.
     */
    public static int initialMode = prevScreen;
    /**
     * Intro page counter. advanceIntroPage raises it one page at a time, and 67 marks the end of
     * the intro, after which the next tick or key starts the round.
     */
    public static int defaultY = 62;
    private static int progress = 0;
    private int animTick = 0;
    private static boolean firstRun = true;
    public boolean busy = true;
    public boolean animDone = true;
    private static final int[] indexTable;
    private int phase2 = 1;
    public static final int[] palette;
    private static int aboutState;
    private int actionTicks = 0;
    public static int blinkCounter;
    public static int cursorY;
    public static int bonusPoints;
    public int flashY = -65;
    public boolean menuLocked = false;
    public int menuCursor = 0;
    private static int animPhaseA;
    private static int animPhaseB;
    private static int animPhaseC;
    private static int animPhaseD;
    private boolean boughtLeft = false;
    private boolean boughtRight = false;
    private static int barBorderColor;
    private static int barFillColor;
    private static int highlightPhase;
    private static int viewWidth;
    private static int viewHeight;
    private static int animHalfWidth;
    private static int animHalfHeight;
    private static final int[] valueTable;
    public static int menuAnimStep;
    public static boolean boardReady;
    private static boolean aboutLoaded;
    public int bannerX = 0;
    public static int bestScore2;
    public int bonusX = 0;
    public int bonusY = 0;
    public boolean cancelled = false;
    public int cellX = 0;
    public int bonusCount = 0;
    public int bonusCount2 = 0;
    public int cellIndex = -1;
    private RecordStore recordStore = null;
    private boolean hasFinishedRound = false;
    private boolean hasSave = false;
    /**
     * Fixed capacity of 20 entries.
     */
    private int[] history = new int[20];
    /**
     * Substituted for every "%S" in the greeting text chosen by paintGreeting.
     */
    private String defaultName = "XXX";
    public static int coinCount;
    public BitmapFont cursorSprite = null;
    private static int difficulty;
    public int countA = 0;
    public int countB = 0;
    public static int highScore;
    public static int bestScore;
    public BitmapFont creditsSprite = null;
    public BitmapFont textFont = null;
    public boolean buyEnabled = false;
    public boolean confirmPending2 = false;
    public boolean firstPhaseDone = false;
    public int bonusCount3 = 0;
    public int bonusRow = 0;
    public int fontSize = 12;
    public int currentPage = 1;
    public Image backgroundImage = null;
    public int centerX = 160;
    public int centerY = 0;
    public int hoverIndex = 0;
    public static String[] labels;
    public static String[] dataLines;
    public int activePanel = -1;
    public static long introStart;
    /**
     * While this is positive, handleKey drops every key. setInputLock arms it with a frame count,
     * and each transition arms it with 3.
     */
    private static int inputLock;
    public static int currentScreen;
    public static int menuState;
    public static boolean networkBusy;
    public static String[] wrappedLines;
    public static int animStep2;
    public int gameOverFlag = 0;
    public static Random random;
    public static int pageSize;
    public static int pageStart;
    public static BitmapFont smallFont;
    private BitmapFont bgSprite = null;
    private BitmapFont footerFont = null;
    private Image splashImage = null;
    private BitmapFont codeFont = null;
    private BitmapFont labelFont = null;
    private BitmapFont buttonFont = null;
    private BitmapFont iconSprites = null;
    private BitmapFont backdropSprite = null;
    private BitmapFont bannerSprite = null;
    private static BitmapFont bFont;
    private int phase = 1;
    private static boolean introSeen;
    private static int lastTrack;
    private static int chosenAmount;
    private static int bonusIndex;
    private static final int[] bonusDelays;
    private static int bonusCountdown;
    public static final boolean[] claimedTiles;
    public static final boolean[] lettersFound;
    public static final int[] cardValues;
    public static final int[] letterCounts;
    public static final int[] letterBonuses;
    public static final int[] pieceRows;
    public static final int[][] boardLayout;
    public static final int[] amounts;
    public static final int[] tileBase;
    public static final int[] hitMask;
    public static final int[] bonusMask;
    public static final int boardRows;
    public static int bestTime;
    private static int boardWidth;
    private static int cursorSection;
    private static int cursorCell;
    private static int dealRow;
    private static int dealCol;
    public static int highScore2;
    private static int accumD;
    private static int accumE;
    private static byte keyState;
    public static int bonusScore;
    public static int bonusTimer;
    public static int extraB;
    public int charIndex = 0;
    private int boardHeight = 2;

    /**
     * Dispatches on currentScreen. Screen numbers with no case (11, 13, 20 and anything out of
     * range) draw nothing. Case 21 ends with break rather than return, which has the same effect
     * because nothing follows the switch.
     */
    public final void paintCurrentScreen(Graphics g) {
        switch (currentScreen) {
            case 0:
                paintStartupScreen(g);
                return;
            case 1:
                paintLoadingScreen(g);
                return;
            case 2:
                paintTitleScreen(g);
                return;
            case 3:
                paintFirstLogo(g);
                return;
            case 4:
                paintSecondLogo(g);
                return;
            case 5:
                paintNoticeScreen(g);
                return;
            case 6:
                paintSoundPrompt(g);
                return;
            case 7:
                paintPressKeyScreen(g);
                return;
            case 8:
                paintMainMenu(g, codeFont);
                return;
            case 9:
                paintOptionsScreen(g);
                return;
            case 10:
                paintGameScreen(g);
                return;
            case 12:
                // Screen 12 has two views, chosen by bonusY: zero shows the results and any other
                // value shows the chart.
                if (bonusY == 0) {
                    paintResults(g);
                    return;
                }
                paintChart(g);
                return;
            case 14:
                paintInfoScreen(g);
                return;
            case 15:
                try {
                    // handleCommand gets the pending click code. A true result sends the user back
                    // to the main menu further down, after the final paint of this screen.
                    boolean done = Notifier.handleCommand(clickState);
                    if (Notifier.mode != 0 && (clickState == 25 || clickState == 6) && Notifier.activeItem != null) {
                        debugMode2 = true;
                        debugMode = true;
                        needsRedraw = true;
                    }
                    Notifier.paint(g);
                    if (done) {
                        wrappedLines = null;
                        changeScreen(8);
                    }
                    // Consumes the click after one paint, so a single soft-key or digit press is
                    // acted on exactly once.
                    clickState = 0;
                    if (Notifier.activeItem != null && Notifier.finished) {
                        debugMode = true;
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 16:
                paintHelpScreen(g);
                return;
            case 17:
                paintAboutScreen(g);
                return;
            case 18:
                paintLoadingStage(g);
                return;
            case 19:
                paintNameEntry(g);
                return;
            case 21:
                paintIntroReveal(g);
                break;
            case 22:
                paintMenuOverlay(g);
                return;
            case 23:
                paintConfirmOverlay(g);
                return;
            case 24:
                paintStatsScreen(g);
                return;
            case 25:
                paintRecordsScreen(g);
                return;
            case 26:
                paintSettingsScreen(g);
                return;
            case 27:
                paintInstructionsScreen(g);
                return;
            case 28:
                paintCreditsScreen(g);
                return;
            case 29:
                paintControlsScreen(g);
                return;
            default:
                break;
        }
    }

    /**
     * Central transition for top-level screens. It stores the new screen, requests a full redraw
     * (busy and needsRedraw), resets per-screen counters and arms a three-frame input lock, so a
     * key held during the switch does not act on the new screen.
     */
    private void changeScreen(int screen) {
        // These three screens start their step counter at -2, so their timing runs two ticks
        // longer than screens that start at 0.
        if (screen == 18 || screen == 21 || screen == 28) {
            animStep2 = -2;
        } else {
            animStep2 = 0;
        }
        aboutState = 0;
        int oldScreen = currentScreen;
        currentScreen = screen;
        needsRedraw = true;
        busy = true;
        // Entering the main menu resets menu selection state. It also releases text-screen
        // resources when textFont shows they were loaded.
        if (screen == 8) {
            highlightPhase = 0;
            confirmPending2 = false;
            buyEnabled = false;
            difficulty = 1;
            if (textFont != null) {
                backgroundImage = null;
                creditsSprite = null;
                dataLines = null;
                textFont = null;
            }
            gameOverFlag = bannerX;
            menuAnimStep = 4;
            boardReady = true;
            viewWidth = 240;
            viewHeight = 320 - 44;
            // Track 3 starts on the menu except when arriving from screen 7. That is the only
            // route handleAction uses from the press-key screen.
            if (oldScreen != 7) {
                playTrack(3);
            }
        }
        // These view values are applied after the main-menu block, so every screen change,
        // including to screen 8, leaves them at 120 by 160.
        viewWidth = 120;
        viewHeight = 160;
        animHalfWidth = 0;
        animHalfHeight = 0;
        setInputLock(3);
    }

    /**
     * Every paint here assumes a fixed 240x320 drawing area. Wiping it to black is the first step
     * of a full redraw.
     */
    private void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Returns null on any failure, missing resource included. Callers keep the null and must check
     * before drawing.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Centres horizontally in the 240-pixel width. For example, a string 100 pixels wide gets x =
     * (240 - 100) >> 1 = 70. smallFont is used while the game overlay (menuState 5) is shown, and
     * codeFont otherwise.
     */
    private void drawCenteredText(Graphics g, String s, int y) {
        int x;
        if (menuState == 5) {
            x = (240 - smallFont.stringWidth(s)) >> 1;
            smallFont.drawString(g, s, x, y);
        } else {
            x = (240 - codeFont.stringWidth(s)) >> 1;
            codeFont.drawString(g, s, x, y);
        }
    }

    private void drawHeader2(Graphics g) {
        bgSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    public static final void setInputLock(int frames) {
        inputLock = frames;
    }

    /**
     * During game mode 4 with keyState 7, fire (-5), right (-4) and the codes 3, 5 and 6 only
     * re-arm the input lock instead of being handled. Every other key goes through handleKey.
     */
    public final void keyPressed(int k) {
        if (keyState == 7 && currentScreen == 10 && menuState == 4
                && (k == -5 || k == 6 || k == -4 || k == 3 || k == 5)) {
            setInputLock(3);
        } else {
            handleKey(k);
        }
    }

    /**
     * Only one of the two code channels is valid at a time. Screen 15 receives menuAction and
     * every other screen receives pendingKey, and the unused channel is set to -1 so a stale code
     * from the other mapping cannot be acted on.
     */
    public final void handleKey(int k) {
        if (inputLock > 0) {
            return;
        }
        if (currentScreen == 15) {
            menuAction = mapMenuKey(k);
            pendingKey = -1;
        } else {
            pendingKey = mapKeyToCode(k);
            menuAction = -1;
        }
    }

    /**
     * Matches on the absolute value, so a key code and its negation map alike. The digit key codes
     * 48 to 57 ('0' to '9') become 1 to 10, '#' (35) becomes 12 and '*' (42) becomes 11.
     * Magnitudes 1 to 7 become 13 to 19, and anything else gives -1, which no handler here acts
     * on.
     */
    public final int mapKeyToCode(int k) {
        switch (Math.abs(k)) {
            case 1:
                return 13;
            case 2:
                return 14;
            case 3:
                return 15;
            case 4:
                return 16;
            case 5:
                return 17;
            case 6:
                return 18;
            case 7:
                return 19;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Same digit mapping as mapKeyToCode, but magnitudes 1 to 7 give the menu codes 21, 32, 23,
     * 24, 25, 25 and 26, and '#' and '*' both give 11. For example, a key of magnitude 6 yields
     * 25, the same as magnitude 5.
     */
    public final int mapMenuKey(int k) {
        switch (Math.abs(k)) {
            case 1:
                return 21;
            case 2:
                return 32;
            case 3:
                return 23;
            case 4:
                return 24;
            case 5:
                return 25;
            case 6:
                return 25;
            case 7:
                return 26;
            case 35:
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Sends the pending input to the handler for the current screen. Screens with no branch, such
     * as 3, 4 and 5, ignore input until update moves them on.
     */
    public final void handleAction() {
        if (currentScreen == 10) {
            handleGameAction();
            return;
        }
        if (currentScreen == 9) {
            handleOptionsAction();
            return;
        }
        if (currentScreen == 22) {
            handleMenuOverlayAction();
            return;
        }
        if (currentScreen == 23) {
            handleConfirmOverlayAction();
            return;
        }
        if (currentScreen == 8) {
            handleMainMenuAction();
            return;
        }
        if (currentScreen == 19) {
            handleNameEntryAction();
            return;
        }
        if (currentScreen == 16) {
            handleHelpAction();
            return;
        }
        if (currentScreen == 27) {
            handleInstructionsAction();
            return;
        }
        if (currentScreen == 29) {
            handleControlsAction();
            return;
        }
        if (currentScreen == 24) {
            handleStatsAction();
            return;
        }
        if (currentScreen == 25) {
            handleRecordsAction();
            return;
        }
        if (currentScreen == 26) {
            handleSettingsAction();
            return;
        }
        if (currentScreen == 12) {
            handleResultsAction();
            return;
        }
        if (currentScreen == 15) {
            // Soft keys and digits are passed on to the form as click codes
            clickState = 0;
            switch (menuAction) {
                case 21:
                    clickState = 21;
                    return;
                case 23:
                    clickState = 23;
                    return;
                case 24:
                    clickState = 24;
                    return;
                case 25:
                    clickState = 25;
                    return;
                case 26:
                    clickState = 26;
                    return;
                case 32:
                    clickState = 32;
                    return;
                default:
                    if (menuAction == 11) {
                        clickState = 11;
                        return;
                    }
                    if (menuAction >= 1 && menuAction <= 10) {
                        // This equals menuAction itself, so digit codes 1 to 10 pass through
                        // unchanged as click codes.
                        clickState = 1 + (menuAction - 1);
                        return;
                    }
                    break;
            }
        } else {
            // Any key that reaches the action handler leaves the press-key screen. Its images are
            // released, and pendingKey is cleared so the same key does not also act on the menu.
            if (currentScreen == 7) {
                splashImage = null;
                footerFont = null;
                changeScreen(8);
                gameOverFlag = 0;
                pendingKey = -1;
                return;
            }
            if (currentScreen == 6) {
                // Code 18 (key magnitude 6) accepts the prompt and code 19 (magnitude 7) declines
                // it. Both go on to screen 7, and only acceptance sets networkBusy and calls
                // onPromptAccepted.
                if (pendingKey == 18) {
                    networkBusy = true;
                    changeScreen(7);
                    onPromptAccepted();
                } else if (pendingKey == 19) {
                    networkBusy = false;
                    changeScreen(7);
                }
                // The bar colours are set after every key on this screen, including keys that
                // leave it where it is.
                barBorderColor = -65536;
                barFillColor = -30929;
                return;
            }
            if (currentScreen == 17) {
                handleAboutAction();
            }
        }
    }

    /**
     * Advances time-based transitions. Screens 3 and 4 wait for the step counter, which moves once
     * per call. Screens 2, 5 and 0 wait on the wall clock from introStart: 2 goes to 5, 5 goes to
     * 6, and 0 goes to 1 after three seconds.
     */
    public final void update() {
        if (currentScreen == 10) {
            updateGame();
            return;
        }
        if (currentScreen == 19) {
            updateNameEntry();
            return;
        }
        if (currentScreen == 3) {
            // The counter is compared before it is incremented. Starting from 0, the 52nd call
            // sees 51 > 50 and switches. The image for screen 4 is loaded just before the change
            // so it is ready for the next paint.
            if (animStep2++ > 50) {
                splashImage = loadImage("/rai.png");
                changeScreen(4);
                return;
            }
        } else if (currentScreen == 4) {
            if (animStep2++ > 50) {
                changeScreen(2);
                return;
            }
        } else if (currentScreen == 5) {
            if (System.currentTimeMillis() - introStart > 5000L) {
                wrappedLines = null;
                changeScreen(6);
                // The clock restarts at each timed switch, so each text screen gets its own full
                // five seconds.
                introStart = System.currentTimeMillis();
                return;
            }
        } else if (currentScreen == 2) {
            if (System.currentTimeMillis() - introStart > 5000L) {
                wrappedLines = null;
                changeScreen(5);
                introStart = System.currentTimeMillis();
                return;
            }
        } else if (currentScreen == 0 && System.currentTimeMillis() - introStart > 3000L) {
            changeScreen(1);
        }
    }

    private void paintGameScreen(Graphics g) {
        switch (menuState) {
            case 0:
                paintIntro(g);
                break;
            case 1:
                paintGreeting(g);
                break;
            case 2:
                drawBoard(g);
                break;
            case 3:
                paintScoring(g);
                break;
            case 4:
                paintOffer(g);
                break;
            case 5:
                paintMenuOverlay(g);
                break;
            case 6:
                paintConfirmOverlay(g);
                break;
            case 7:
                paintFinalRound(g);
                break;
            case 9:
                soundOn = true;
                paintGameOver(g);
                break;
            default:
                break;
        }
        // Draws the wrapped text once, on the first paint after the full redraw, and never again
        // until firstRun is set back.
        if (firstRun && !busy) {
            if (wrappedLines != null) {
                drawWrappedLines(g, animPhaseA, animPhaseB, animPhaseC, animPhaseD);
            }
            firstRun = false;
        }
    }

    /**
     * Switches the round phase inside the game screen. Like changeScreen, it requests a full
     * redraw, clears the pending key and arms the input lock. prevScreen receives the old
     * menuState.
     */
    private void changeMenuState(int mode) {
        // Mode 5 is an overlay and does not replace the mode to return to
        if (mode != 5) {
            initialMode = mode;
        }
        // Entering the intro mode restarts actionTicks, which paintIntro uses to start its music
        // on the second frame.
        if (mode == 0) {
            actionTicks = 0;
        }
        setInputLock(3);
        aboutState = 0;
        busy = true;
        needsRedraw = true;
        pendingKey = -1;
        prevScreen = menuState;
        menuState = mode;
        if (networkBusy && menuState == 5) {
            refreshOverlay();
        }
        // The board mode no longer needs these two sprites, so they are released on entry.
        if (menuState == 2) {
            bannerSprite = null;
            buttonFont = null;
        }
    }

    /**
     * gameOverFlag is set to 15 before the overlay opens. Because mode 5 does not overwrite
     * initialMode, the mode to return to survives.
     */
    private void openOverlayMenu() {
        gameOverFlag = 15;
        needsRedraw = true;
        changeMenuState(5);
    }

    private void updateGame() {
        if (menuState == 4) {
            updateOffer();
            return;
        }
        if (menuState == 3) {
            updateScoring();
            return;
        }
        if (menuState == 0) {
            tickIntro();
            return;
        }
        if (menuState == 7) {
            updateFinalRound();
        }
    }

    private void handleGameAction() {
        if (menuState == 2) {
            handleBoardAction();
            return;
        }
        if (menuState == 4) {
            handleOfferAction();
            return;
        }
        if (menuState == 3) {
            handleScoringAction();
            return;
        }
        if (menuState == 5) {
            handleMenuOverlayAction();
            return;
        }
        if (menuState == 6) {
            handleConfirmOverlayAction();
            return;
        }
        // In the game-over mode, input is ignored while menuLocked is true.
        if (menuState == 9) {
            if (!menuLocked) {
                handleGameOverAction();
                return;
            }
        } else {
            if (menuState == 0) {
                handleIntroKey();
                return;
            }
            if (menuState == 7) {
                handleFinalRoundAction();
            }
        }
    }

    private void paintIntro(Graphics g) {
        // The static backdrop, icon and name labels are drawn only on a full redraw. After that,
        // only the text and the blinking icon are refreshed.
        if (busy) {
            paintBackdrop(g);
            // The last bonus icon is shown on page 63 once progress reaches twice pageSize, and on
            // pages 64 to 66 unconditionally. Every other case shows frame 0.
            if (defaultY == 63 && progress >= 2 * pageSize || defaultY > 63 && defaultY < 67) {
                iconSprites.drawFrame(g, bonusCodes[bonusCodes.length - 1], 108, 160, 0, 0, 0);
            } else {
                iconSprites.drawFrame(g, 0, 108, 160, 0, 0, 0);
            }
            drawNameLabels(g, 38, 37);
            busy = false;
        }
        paintIntroText(g);
        paintBlinkingIcon(g);
        // Tested before incrementing, so after changeMenuState(0) resets the counter, the first
        // frame sees 0 and the second sees 1 and starts track 1. It does not restart later, and
        // activePanel 1 suppresses it.
        if (activePanel != 1 && actionTicks++ == 1) {
            playTrack(1);
        }
    }

    private void paintModeBackground(Graphics g) {
        if (menuState == 0) {
            paintBackdrop(g);
            return;
        }
        paintGameBackground(g);
    }

    private void paintBackdrop(Graphics g) {
        clearScreen(g);
        backdropSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
    }

    private void paintBlinkingIcon(Graphics g) {
        // The old value is tested, then the new one. Old 49 and old 50 both draw part 0, and old
        // 51 resets the counter and draws part 1, so the cycle is 52 frames with part 1 shown
        // once. needsRedraw keeps repaints coming so the counter keeps moving.
        if (animTick++ > 50) {
            animTick = 0;
            iconSprites.drawPart(g, 15, 1, 108, 160, 0, 0, 0);
        } else if (animTick >= 50) {
            iconSprites.drawPart(g, 15, 0, 108, 160, 0, 0, 0);
        }
        needsRedraw = true;
    }

    private void advanceIntroPage() {
        animStep2 = 0;
        // Below 66 the page number is incremented and its message shown. Page 66 uses one of
        // messages 66 to 69 chosen at random, because abs(nextInt()) % 4 is 0 to 3. Once the page
        // is already 66 or more, it jumps to 67 and switches to the greeting mode.
        if (defaultY < 66) {
            defaultY++;
            wrappedLines = null;
            if (defaultY == 66) {
                showMessage(66 + Math.abs(random.nextInt()) % 4, "", 206, -1);
            } else if (defaultY == 65) {
                showMessage(65, "", 206, -1);
            } else {
                showMessage(defaultY, "", 206, -1);
            }
        } else {
            codeFont.stringWidth(defaultName);
            defaultY = 67;
            cancelled = false;
            changeMenuState(1);
            animStep2 = 0;
        }
        needsRedraw = true;
    }

    /**
     * Resets all per-round counters and enters board mode before resetRound runs. bonusCountdown
     * takes the first delay and bonusIndex points at the next one.
     */
    private void startGame() {
        actionTicks = 0;
        keyState = 1;
        extraB = 0;
        hasFinishedRound = false;
        bonusIndex = 1;
        bonusCountdown = bonusDelays[0];
        cursorSection = 0;
        cursorCell = 0;
        animStep2 = 0;
        charIndex = 0;
        accumD = 0;
        accumE = 0;
        phase2 = 0;
        lastTrack = -1;
        changeMenuState(2);
        resetRound();
        pageSize = 2;
        pageStart = 0;
        wrappedLines = null;
        // The hint text is wrapped to 214 pixels, which leaves a margin inside the 240-pixel
        // width. paintGameScreen draws it after the next full redraw.
        wrappedLines = labelFont.wrapText(labels[74], 214);
        backdropSprite = null;
        phase = 1;
        // Track 2 is only started if the mode is still 2 after resetRound.
        if (menuState == 2) {
            playTrack(2);
        }
        pendingKey = -1;
        needsRedraw = true;
    }

    /**
     * While pages remain, every 44th call turns the page: the test sees 43 > 42 after 43 false
     * calls. Once the intro is over, the same interval starts the game on its own if no key does.
     */
    private void tickIntro() {
        if (defaultY < 67) {
            if (animStep2++ > 42) {
                advanceIntroPage();
                animStep2 = 0;
                return;
            }
        } else if (animStep2++ > 42) {
            animStep2 = 0;
            startGame();
        }
    }

    private void handleIntroKey() {
        if (defaultY < 67) {
            // Codes from mapKeyToCode: 18 (key magnitude 6) opens the overlay, 17 (magnitude 5) or
            // 6 (the '5' key) turns the page, and 19 (magnitude 7) skips to the end of the intro.
            if (pendingKey == 18) {
                openOverlayMenu();
                return;
            }
            if (pendingKey == 17 || pendingKey == 6) {
                advanceIntroPage();
                return;
            }
            if (pendingKey == 19) {
                defaultY = 67;
                codeFont.stringWidth(defaultName);
                changeMenuState(1);
                return;
            }
        } else {
            if (pendingKey == 19 || pendingKey == 17 || pendingKey == 6) {
                startGame();
                return;
            }
            if (pendingKey == 18) {
                openOverlayMenu();
            }
        }
    }

    /**
     * Runs only once: it shows a random greeting (labels 70 to 73) with "%S" replaced by the
     * player name, releases intro graphics, and returns to mode 0. Mode 0 now sees page 67, so
     * tickIntro or a key starts the game.
     */
    private void paintGreeting(Graphics g) {
        try {
            String text = labels[70 + Math.abs(random.nextInt()) % 4];
            showMessage(-1, replaceAll(text, "%S", defaultName), 206, -1);
            footerFont = null;
            splashImage = null;
            iconSprites.enabled = false;
            codeFont = null;
            System.gc();
            changeMenuState(0);
            animStep2 = 0;
        } catch (Exception ex) {
            splashImage = null;
            codeFont = null;
            System.gc();
            changeMenuState(0);
        }
        needsRedraw = true;
    }

    /**
     * Replaces every occurrence of target, scanning left to right. The search resumes after the
     * inserted text, so a replacement that contains the target is not replaced again. Example:
     * ("Hi %S!", "%S", "Bob") finds index 3, builds "Hi Bob!" and resumes at index 6, where
     * nothing more matches.
     */
    public static final String replaceAll(String s, String target, String replacement) {
        int targetLength = target.length();
        int replacementLength = replacement.length();
        int from = 0;
        int index;
        while ((index = s.indexOf(target, from)) >= 0) {
            s = new StringBuffer().append(s.substring(0, index)).append(replacement)
                    .append(s.substring(index + targetLength)).toString();
            from = index + replacementLength;
        }
        return s;
    }

    /**
     * Pieces must be shuffled before layoutPieces places them. bestTime ends up as the column
     * count of the widest row, and boardWidth as that count times PIECE_SIZE.
     */
    private void initBoard() {
        bestTime = maxRowLength();
        boardWidth = bestTime * PIECE_SIZE;
        shufflePieces();
        layoutPieces();
        boardHeight = 0;
    }

    /**
     * Returns the length of the longest row in boardLayout, or 0 when there are no rows.
     */
    public static final int maxRowLength() {
        int max = 0;
        for (int i = boardRows - 1; i >= 0; i--) {
            if (boardLayout[i].length > max) {
                max = boardLayout[i].length;
            }
        }
        return max;
    }

    /**
     * Fills cardValues[0..25] with a random ordering of 0 to 25 by rejection. abs(nextInt() % 26)
     * is always 0 to 25, and a candidate already present is drawn again. The loop stops when the
     * 26th distinct value is stored. claimedTiles and lettersFound are cleared for each slot as it
     * is filled.
     */
    private void shufflePieces() {
        chosenAmount = -1;
        int filled = 0;
        int v = Math.abs(random.nextInt() % 26);
        cardValues[filled] = v;
        claimedTiles[filled] = false;
        lettersFound[filled] = false;
        filled++;
        boolean done = false;
        while (!done) {
            boolean ok = true;
            v = Math.abs(random.nextInt() % 26);
            for (int i = 0; i < filled; i++) {
                if (cardValues[i] == v) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                cardValues[filled] = v;
                claimedTiles[filled] = false;
                lettersFound[filled] = false;
                filled++;
                if (filled > 25) {
                    done = true;
                }
            }
        }
    }

    /**
     * Computes each piece's screen position, indexed by its 1-based id from boardLayout. x goes
     * into letterCounts and y into letterBonuses. A row offset of n shifts the row by n/2 cells
     * when n is even and by n*19 pixels when n is odd. Example: offset 2 in row 1, column 2 gives
     * x = 1 + 40 + 80 = 121 and y = 10 + 42 = 52.
     */
    private void layoutPieces() {
        int s;
        int t;
        for (t = boardRows - 1; t >= 0; t--) {
            if (pieceRows[t] == 0) {
                s = 0;
            } else if ((pieceRows[t] % 2) == 0) {
                s = (pieceRows[t] >> 1) * PIECE_SIZE;
            } else {
                s = pieceRows[t] * (PIECE_SIZE / 2 - 1);
            }
            for (int i = boardLayout[t].length - 1; i >= 0; i--) {
                letterCounts[boardLayout[t][i] - 1] = 1 + s + i * PIECE_SIZE;
                letterBonuses[boardLayout[t][i] - 1] = 10 + t * 42;
            }
        }
    }

    /**
     * The resource set is opened before the sprite is read from it and released right after.
     */
    private void loadBoard() {
        loadResources("/sb");
        bgSprite = loadFont(0, 0, null);
        releaseResources();
    }

    private void drawBoard(Graphics g) {
        // The board sprite is loaded on first use, so the first paint of this mode can take
        // longer.
        if (bgSprite == null) {
            loadBoard();
        }
        if (phase == 1) {
            firstRun = false;
            // Phase 1 shows the name labels on the first pass and moves to phase 2. Every phase-1
            // paint re-arms the input lock and requests another frame.
            if (!introSeen) {
                drawNameLabels(g, 38, 39);
                phase = 2;
            }
            setInputLock(3);
            needsRedraw = true;
            drawBoard2(g);
            return;
        }
        if (phase == 3) {
            if (!busy) {
                drawResult(g);
            } else {
                drawBoard2(g);
                busy = false;
            }
            needsRedraw = true;
            return;
        }
        if (busy) {
            drawBoard2(g);
            busy = false;
        }
        if (phase != 3) {
            drawHud(g);
        } else {
            drawResult(g);
        }
        if (activePanel != 2 && animDone) {
            animDone = false;
            playTrack(2);
        }
        // Shows the card value under the cursor in a black box at the top left. Values 0 to 2 get
        // a "0," prefix in front of their amount.
        if (firstPhaseDone) {
            g.setColor(0);
            g.fillRect(0, 0, 100, 30);
            g.setColor(0xffffff);
            if (cardValues[boardLayout[cursorSection][cursorCell] - 1] < 3) {
                g.drawString("0," + amounts[cardValues[boardLayout[cursorSection][cursorCell] - 1]], 0, 5, 0);
            } else {
                g.drawString("" + amounts[cardValues[boardLayout[cursorSection][cursorCell] - 1]], 0, 5, 0);
            }
        }
        needsRedraw = true;
    }

    /**
     * Redraws the cell at the cursor, or at the deal position when ghostAtCursor is set, inside a
     * clip one cell wide and two cells plus 6 pixels tall. Rows from one above to two below are
     * scanned, and unclaimed pieces whose x lies within 26 pixels of the target's x are redrawn,
     * so overlapping neighbours stay on top.
     */
    private void drawStack(Graphics g, boolean ghostAtCursor) {
        int row = ghostAtCursor ? dealRow : cursorSection;
        int col = ghostAtCursor ? dealCol : cursorCell;
        g.setClip(letterCounts[boardLayout[row][col] - 1] - 2, letterBonuses[boardLayout[row][col] - 1] - 2, PIECE_SIZE + 1, PIECE_SIZE * 2 + 6);
        final int REACH_PAD = 3;
        final int REACH_X_PAD = 5;
        int rightB = letterCounts[boardLayout[row][col] - 1] + 18 + REACH_PAD + REACH_X_PAD;
        int leftB = letterCounts[boardLayout[row][col] - 1] - 18 - REACH_PAD - REACH_X_PAD;
        for (int r = row - 1; r <= row + 2; r++) {
            if (r < boardRows && r >= 0) {
                int i = boardLayout[r].length - 1;
                while (i >= 0) {
                    if (leftB <= letterCounts[boardLayout[r][i] - 1]
                            && letterCounts[boardLayout[r][i] - 1] <= rightB) {
                        if (!claimedTiles[boardLayout[r][i] - 1]
                                && (r != row || r == row && i == col)) {
                            if (hitMask[boardLayout[r][i] - 1] % 2 == 0) {
                                // Frame = 150 + tileBase + 10 * bonusMask, plus 2 when hitMask is
                                // odd, plus 1 for the piece under the real cursor. Example:
                                // tileBase 0, bonusMask 1, even hitMask, at the cursor: 150 + 10 +
                                // 1 = 161.
                                bFont.drawFrame(g, 150 + tileBase[boardLayout[r][i] - 1] + 10 * bonusMask[boardLayout[r][i] - 1] + (r == row && i == col && !ghostAtCursor ? 1 : 0), letterCounts[boardLayout[r][i] - 1], letterBonuses[boardLayout[r][i] - 1], 0, 0, 0);
                            } else {
                                bFont.drawFrame(g, 150 + 2 + tileBase[boardLayout[r][i] - 1] + 10 * bonusMask[boardLayout[r][i] - 1] + (r == row && i == col && !ghostAtCursor ? 1 : 0), letterCounts[boardLayout[r][i] - 1], letterBonuses[boardLayout[r][i] - 1], 0, 0, 0);
                            }
                            // The second frame is chosen by piece id, starting at frame 124, and
                            // is shifted right 13 pixels per bonusMask step.
                            bFont.drawFrame(g, 124 + boardLayout[r][i] - 1, letterCounts[boardLayout[r][i] - 1] + 13 * bonusMask[boardLayout[r][i] - 1], letterBonuses[boardLayout[r][i] - 1], 0, 0, 0);
                        }
                    }
                    i--;
                }
            }
        }
        // The clip is restored to the whole 240x320 area so later drawing is not confined to this
        // cell.
        g.setClip(0, 0, 240, 320);
    }
}
