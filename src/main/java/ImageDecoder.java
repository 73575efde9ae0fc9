/*
 * Drives the game's single full-screen canvas: the constructor starts a thread whose run() sleeps
 * briefly, asks for a repaint and queues itself again with callSerially, so each pass through
 * paint() is one frame. Each frame first turns any pending mapped key into game actions, then
 * advances the game state unless playState is 5, and redraws the current screen only when
 * repaintNeeded is set or the overlay screen is showing. Key events never act directly: keyPressed
 * and handleKey only store a mapped action in keyAction or overlayKeyAction, which paint()
 * consumes and clears. Much of the state is static and shared by every method: screen, playState,
 * repaintNeeded and the input delay counter. Screen changes go through setScreen, which resets
 * cursors, timers and the input delay.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Besides being the canvas, the class serves as the Runnable that paces the frame loop and as a
 * PlayerListener for sound playback.
 */
public final class ImageDecoder extends Canvas implements Runnable, PlayerListener {
    /**
     * When false, drawSoftKeys returns without drawing either label.
     */
    public static boolean softKeysVisible = true;
    /**
     * showNotify acts only while this is true and hideNotify only while isShown is true, so each
     * of them runs its body once per hide and show cycle.
     */
    public boolean wasHidden = true;
    public boolean isShown = false;
    /**
     * paint() redraws only while this is set, or on screen 15, and clears it just before drawing,
     * so any code that changes what is visible must set it.
     */
    public static boolean repaintNeeded = true;
    /**
     * Once set, run() stops queueing itself and destroys the MIDlet instead.
     */
    public static boolean exitRequested = false;
    public static boolean quitting = false;
    /**
     * setScreen stores 9 here, instead of playing a sound at once, when the main menu is reached
     * from screen 21.
     */
    public static int pendingSound = 10;
    public static int keyAction = -1;                  // mapped key of the current frame (-1 = none)
    public static int overlayKeyAction = -1;           // mapped key while the overlay screen is active (-1 = none)
    /**
     * Passed to OverlayScreen.update while screen 15 is painted and reset to 0 afterwards, so each
     * value is used for exactly one frame.
     */
    public static int overlayInput = 0;
    /**
     * Each frame array is read together with the delay array whose name ends in the same letter,
     * and both are the same length (3 for A and B), so a frame index picks both a frame and its
     * delay.
     */
    public static final int[] animFramesA = {0, 10, 11};
    public static final int[] animDelaysA = {1, 1, 10};
    public static final int[] animFramesB = {11, 10, 0};
    public static final int[] animDelaysB = {2, 2, 2};
    public static final int[] pattern2 = {0};
    public static final int[] animDelaysC = {4};
    public static final int[] animFramesD = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animDelaysD = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};   // parallel to animFramesD
    /**
     * Filled in the static initializer with five frames, matching the five delays in animDelaysE.
     */
    public static final int[] animFramesE;
    public static final int[] animDelaysE;
    public static int baseOffset;
    /**
     * Starts equal to baseOffset (0); offsetLimit is set to 62.
     */
    public static int currentOffset;
    public static int offsetLimit;
    private static int blinkTimer;
    private int frameCounter = 0;
    private static boolean firstFrame;
    public boolean fullRedraw = true;
    public boolean backgroundDirty = true;
    private static final int[] bonusThresholds;
    private int stepSize = 1;
    /**
     * Colour values held as packed int colours, for use with Graphics.setColor.
     */
    public static final int[] backgroundGradient;
    public static final int[] titleGradient;
    public static int titleFrame;
    public boolean menuOpen = false;
    public boolean confirmShown = false;
    public boolean helpShown = false;
    public static boolean soundEnabled;
    public static int menuIndex;
    private static int marqueeX;
    private static int marqueeY;
    private static int marqueeSpeed;
    private static int screenTimer;
    private int animStep = 0;
    public boolean paused = false;
    public static int selectedOption;
    public int lineSpacing = 5;
    public static final int[] caseColors;
    public int slideX = -65;
    public boolean sliding = false;
    private int slideTimer = 0;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;
    public boolean offscreenReady = false;
    public static int optionCount;
    public int optionOffset = 0;
    private static int waveX;
    private static int waveY;
    private static int wavePhase;
    private static int waveSpeed;
    private boolean waveActive = false;
    private boolean waveDone = false;
    private int fadeStep = 0;
    private int fadeTarget = 0;
    private static String[] helpLines;
    public Image logoImage = null;
    private SpriteFont smallFont = null;
    private static int highlightColor;
    private static int accentColor;
    private static int highlightTimer;
    public static final int[] optionIds;
    public static final int[] mainMenuIds;
    public static final int[] frameTable;
    private static int anchorX;
    private static int anchorY;
    private static int anchorVelX;
    private static int anchorVelY;
    private static final int[] highlightColors;
    private static int highlightIndex;
    public static int transitionMode;
    public static boolean transitionActive;
    private static boolean dialogOpen;
    private static int dialogTimer;
    public int savedSubState = 0;
    public int subTimer = 0;
    public static final int[] menuOrder;
    public static final int[] altMenuOrder;
    public boolean showHints = true;
    /**
     * Holds no array until one is assigned, so reading it before then fails.
     */
    public int[] order;
    public static int orderIndex;
    public boolean editing = false;
    public boolean cursorVisible = true;
    public String[] menuItems;
    public int menuCount = 0;
    public int pageIndex = 0;
    /**
     * Ten score slots, all zero after class initialisation.
     */
    public static int[] highScores;
    public int idleTime = 0;
    public boolean nameEntryActive = false;
    public boolean nameConfirmed = false;
    public char currentChar = ' ';
    public static String enteredName;
    /**
     * Rows differ in length: rows 7 and 9 hold four letters and rows 0 and 1 hold a single
     * character, so any index into a row must stay below that row's own length rather than a fixed
     * 3.
     */
    public static final char[][] charTable;            // letters reachable from each number key
    public int charIndex = 0;
    public int namePos = 0;
    public int keyTimer = 0;
    public int lastKey = -1;
    private RecordStore recordStore = null;
    private int recordId = 0;
    private boolean saveNeeded = false;
    private boolean loadFailed = false;
    /**
     * Twenty ints for the values kept in the record store.
     */
    private int[] saveData = new int[20];
    private int savedScore = 0;
    private int savedLevel = 0;
    private int savedRound = 0;
    private int savedCase = 0;
    /**
     * Name used until another one is entered or loaded.
     */
    private String playerName = "XXX";
    private static int gamesPlayed;
    public static long startTime;
    public static int elapsedSeconds;
    public SpriteFont bigFont = null;
    /**
     * Twenty layouts whose rows range from two to four entries, so code reading a layout must use
     * the row's own length.
     */
    public static final int[][] levelLayouts;
    public static final int[] priceTable2;
    public static final int[] emptyColors;
    public static final int[] filledColors;
    public static final int[] itemX;
    public static final int[] itemY;
    public static final int[] rowLeft;
    public static final int[][] gameState;
    private static int gamePhase;
    public boolean offerPending = false;
    public String[] offerText = new String[1];
    public static final int[] historyA;
    public static final int[] bonusTiers;
    public static final int[] bonusTable;
    public int offerAmount = 0;
    public int offerRound = 0;
    public int offerTimer = 0;
    public static int casesOpened;
    public static int casesLeft;
    public static int roundCases;
    public static int roundIndex;
    public SpriteFont introFont = null;
    public SpriteFont introSprite = null;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean fireHeld = false;
    public int holdTime = 0;
    private int scrollPos = 0;
    private int scrollMax = 0;
    public boolean canScrollUp = false;
    public boolean canScrollDown = false;
    public int[] arrowFramesA = {2, 2, 10, 8, 4, 12};
    public int[] arrowFramesB = {2, 10, 8, 4, 12, 4};
    public int textX = 0;
    public int textY = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int textLines = 0;
    public String[][] pages;
    public String[][] pageTitles;
    public int[] lineStarts;
    public int[] lineEnds;
    public int[] lineWidths;
    public int pageCount = 1;
    public int[] pageStarts;
    public boolean textDirty = true;
    public boolean textScrolling = false;
    public Image introImage = null;
    public boolean imageLoaded = false;
    public int barWidth = 80;
    public int barValue = 0;
    public int barTarget = 0;
    public boolean barFull = false;
    public int barTimer = 0;
    public static final int[] phaseA;
    public static final int[] phaseB;
    private static int[] flashColors;
    private static int flashIndex;
    public String titleText = null;
    public String messageText = null;
    public static int resourceIndex;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static String[] strings;
    public static String[] introTexts;
    /**
     * Pack-reading state: readBuffer is allocated once with 3072 bytes and packPos starts at 0.
     */
    public static byte[] packData;
    public static byte[] readBuffer;
    public static int packOffset;
    public static int packPos;
    public static int packSize;
    /**
     * 256 entries, one per byte value, as a standard CRC-32 lookup table uses; the static
     * initializer only allocates it and leaves the entries at zero.
     */
    public static int[] crc32Table;
    public static byte[][] frameData;
    public static byte[] pngBuffer;
    public static boolean pngLoaded;
    public static int pngPos;
    /**
     * Thirteen entries, all starting at zero.
     */
    public static final int[] soundStates;
    private Player player = null;
    public int currentSound = -1;
    public static long startMillis;
    /**
     * Decremented once per run() pass, so a value of n ignores keys for about n frames.
     */
    private static int inputDelay;                     // frames during which key presses are ignored
    public static boolean musicStarted;
    private static boolean resumeMusic;
    /**
     * Selects the painting method in paintScreen; values that have no case there (such as 11, 13
     * and 20) draw nothing but the overlay.
     */
    public static int screen;
    /**
     * While this is 5, paint() skips update(), and hideNotify does not pause the game while it is
     * 5 or 6.
     */
    public static int playState;
    public static boolean loading;
    public static String[] overlayTexts;
    public static String overlayTitle;
    public static int menuCursor;
    public int subState = 0;
    /**
     * One shared generator for the whole program, created once when the class is initialised.
     */
    public static Random random;
    public static int difficulty;
    public static int language;
    public static SpriteFont font;
    /**
     * Read from the application properties during class initialisation, so the MIDlet instance
     * must already be set before this class is first used.
     */
    public static final String versionTag;
    private boolean firstShow = true;
    private boolean introSkipped = false;
    private boolean introDone = false;
    private SpriteFont backgroundSprite = null;
    private SpriteFont logoSprite = null;
    private Image splashImage = null;
    private SpriteFont titleFont = null;
    private SpriteFont caseSprite = null;
    private SpriteFont bankerSprite = null;
    private SpriteFont arrowSprite = null;
    private SpriteFont iconSprite = null;
    private SpriteFont panelSprite = null;
    private SpriteFont digitFont = null;
    private SpriteFont valueFont = null;
    private SpriteFont moneyFont = null;
    private SpriteFont boardSprite = null;
    private SpriteFont cursorSprite = null;
    private SpriteFont hostSprite = null;
    private SpriteFont phoneSprite = null;
    private SpriteFont menuFont = null;
    private static SpriteFont smallDigitFont;
    private static SpriteFont largeDigitFont;
    private static SpriteFont labelFont;
    public static SpriteFont offerFont;
    public static SpriteFont prizeFont;
    private int animDirection = 1;
    private static boolean caseSelected;
    private static boolean caseOpening;
    private static boolean roundOver;
    private static boolean gameOver;
    private static int openedCount;
    private static int selectedCase;
    private static int playerCase;
    private static int currentRound;
    /**
     * Ten entries that fall from 6 to 1; casesToOpen starts at the first of them.
     */
    private static final int[] stageTimes;
    private static int casesToOpen;
    private static String offerLine;
    private static String prizeLine;
    private int zoomX = 0;
    private int zoomY = 0;
    private int zoomWidth = 0;
    private int zoomHeight = 0;
    public static final boolean[] unlocked;
    public static final boolean[] cellsUsed;
    public static final int[] cellValues;
    public static final int[] cellX;
    public static final int[] cellY;
    public static final int[] rowStyles;
    /**
     * The five rows have 6, 5, 6, 5 and 4 entries and together list the numbers 1 to 26 once each,
     * matching the 26-element cell arrays and the 26 ascending prices in priceTable.
     */
    public static final int[][] gridMap;               // row -> cell numbers
    public static final int[] priceTable;
    /**
     * Equal to the number of rows in gridMap (5), not to the number of cells.
     */
    public static final int maxItems;
    public static int cursorIndex;
    private static int cursorMove;
    private static int cursorRow;
    private static int cursorCol;
    private static int lastRow;
    private static int lastCol;
    private static int pickedCell;
    public static int revealTimer;
    private static int revealStep;
    private static int revealX;
    private static int revealY;
    private static int revealFrame;
    private static int revealDelay;
    private static byte lastPromptType;
    /**
     * keyPressed checks this for the value 7 to swallow certain keys while the game screen is
     * active.
     */
    private static byte promptType;
    /**
     * -1 means no choice has been made yet.
     */
    public static int dealChoice;
    public static int dealTimer;
    public static int dealFrame;
    public static boolean dealMade;
    public int blinkFrame = 0;
    /**
     * Starts at 6; blinkFrame starts at 0.
     */
    private int blinkPeriod = 6;

    static {
        int[] caseFrames = {12, 13, 14, 12};
        animFramesE = new int[]{9, 8, 7, 6, 5};
        animDelaysE = new int[]{5, 3, 2, 3, 2};
        baseOffset = 0;
        // Must follow the assignment of baseOffset, because it copies that value.
        currentOffset = baseOffset;
        offsetLimit = 62;
        blinkTimer = 0;
        firstFrame = true;
        String[] defaultNames = {"PLAYER01", "PLAYER02", "PLAYER03", "PLAYER04", "PLAYER05", "PLAYER06", "PLAYER07",
                "PLAYER08", "PLAYER09", "PLAYER10", "PLAYER11", "PLAYER12", "PLAYER13", "PLAYER14", "PLAYER15"};
        bonusThresholds = new int[]{75, 150, 250, 400, 500, 550, 600, 700, 750, 1000};
        backgroundGradient = new int[]{-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058,
                -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889,
                -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
        titleGradient = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
                -2351360, -1367806, -3399168};
        titleFrame = 0;
        soundEnabled = true;
        menuIndex = 0;
        marqueeX = 128;
        marqueeY = 0;
        marqueeSpeed = 0;
        screenTimer = 0;
        selectedOption = 0;
        caseColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
                -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
                -8496514, -3543932};
        optionCount = 11;
        waveX = 0;
        waveY = 0;
        wavePhase = 0;
        waveSpeed = 0;
        String[] glyphWidths = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6",
                "6", "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6",
                "7", "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        String[] smallGlyphWidths = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7",
                "6", "6", "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6", "6",
                "6", "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        highlightColor = -1;
        accentColor = -30929;
        highlightTimer = 0;
        optionIds = new int[]{9, 10};
        mainMenuIds = new int[]{13, 14};
        frameTable = new int[]{41, 42};
        int[] menuFrames = {0, 1, 2, 3};
        anchorX = 128;
        anchorY = 136;
        anchorVelX = 0;
        anchorVelY = 0;
        highlightColors = new int[]{-4027866, -2515402, -676045};
        highlightIndex = 0;
        transitionMode = 0;
        transitionActive = false;
        dialogOpen = false;
        dialogTimer = 0;
        menuOrder = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        altMenuOrder = new int[]{1, 2, 4, 5, 6, 7, 8};
        orderIndex = 0;
        highScores = new int[10];
        enteredName = "";
        charTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        gamesPlayed = 0;
        startTime = 0L;
        elapsedSeconds = 0;
        levelLayouts = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        priceTable2 = new int[]{50000, 60000, 65000, 70000, 75000, 80000, 100000, 200000, 300000, 350000, 400000,
                450000, 500000, 600000, 700000, 800000, 1000000, 1250000, 1500000, 2000000};
        emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        filledColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        itemX = new int[]{1, 1, 1, 1};
        itemY = new int[]{89, 105, 121, 137};
        rowLeft = new int[]{1, 1, 1, 1};
        int[] rowY = {4, 3, 4, 3};
        int[] colX = {91, 107, 123, 139};
        gameState = new int[][]{{13, 2}, {7, 7}, {2, 13}};
        gamePhase = 2;
        historyA = new int[40];
        bonusTiers = new int[40];
        bonusTable = new int[40];
        casesOpened = 0;
        casesLeft = 0;
        roundCases = 0;
        roundIndex = 0;
        phaseA = new int[]{-13409237, -12855263};
        phaseB = new int[]{-65536, -6153959};
        flashColors = new int[2];
        flashIndex = 0;
        readBuffer = new byte[3072];
        packPos = 0;
        crc32Table = new int[256];
        soundStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        startMillis = 0L;
        musicStarted = false;
        resumeMusic = true;
        screen = 0;
        playState = 0;
        loading = false;
        overlayTitle = null;
        menuCursor = 0;
        random = new Random();
        difficulty = 2;
        language = 0;
        font = null;
        // Runs during class initialisation and needs the MIDlet instance to be in place already.
        versionTag = GloftDNCZ.instance.getAppProperty("MIDlet-Version");
        smallDigitFont = null;
        largeDigitFont = null;
        labelFont = null;
        offerFont = null;
        prizeFont = null;
        caseSelected = false;
        caseOpening = false;
        roundOver = false;
        gameOver = false;
        openedCount = 0;
        // -1 in selectedCase and playerCase means no case has been chosen.
        selectedCase = -1;
        playerCase = -1;
        currentRound = 1;
        stageTimes = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        // Set from stageTimes, which must be assigned first; gives 6.
        casesToOpen = stageTimes[0];
        offerLine = null;
        prizeLine = null;
        unlocked = new boolean[26];
        cellsUsed = new boolean[26];
        cellValues = new int[26];
        cellX = new int[26];
        cellY = new int[26];
        // One style per gridMap row, five in all.
        rowStyles = new int[]{0, 1, 0, 1, 2};
        gridMap = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15},
                {5, 6, 7, 8, 9}, {1, 2, 3, 4}};
        priceTable = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 7500, 10000, 20000, 30000, 40000,
                50000, 100000, 250000, 500000, 750000, 1000000, 1500000, 2500000, 5000000};
        // Depends on gridMap being assigned above it; static initialisers run from top to bottom.
        maxItems = gridMap.length;
        cursorIndex = 0;
        cursorMove = 0;
        cursorRow = 0;
        cursorCol = 0;
        // Start the "previous" cursor position equal to the current one, so the first move
        // compares against a real position.
        lastRow = cursorRow;
        lastCol = cursorCol;
        pickedCell = -1;
        revealTimer = 0;
        revealStep = 0;
        revealX = 0;
        revealY = 0;
        revealFrame = 0;
        revealDelay = 0;
        lastPromptType = 1;
        promptType = 1;
        dealChoice = -1;
        dealTimer = 0;
        dealFrame = 0;
        dealMade = false;
    }

    public ImageDecoder() {
        // Full-screen mode comes first because the drawing code assumes the whole 128x160 area is
        // available.
        setFullScreenMode(true);
        screen = 0;
        // Reference time taken when the canvas is built.
        startMillis = System.currentTimeMillis();
        // Starts run() once; from then on run() keeps the loop going by queueing itself on the
        // display.
        new Thread(this).start();
    }

    // soft key labels in the bottom corners of the 128x160 screen
    public static final void drawSoftKeys(Graphics graphics, int leftLabel, int rightLabel) {
        if (!softKeysVisible) {
            return;
        }
        int leftX = 0;
        int rightX = 0;
        // Left label sits 2 pixels from the left edge, at y 154 near the bottom of the 160-pixel
        // screen.
        font.drawText(graphics, strings[leftLabel], 2, 154);
        // Right-aligns the label with a 2-pixel margin: a label 30 pixels wide starts at 128 - 30
        // - 2 = 96.
        int labelX = 128 - font.measureText(strings[rightLabel]) - 2;
        font.drawText(graphics, strings[rightLabel], labelX, 154);
    }

    /**
     * Draws up to two slanted edges built from thickness lines, each line one pixel further out
     * than the last.
     */
    public final void drawBrackets(Graphics graphics, int x1, int y1, int x2, int y2, int width, boolean drawLeft,
            boolean drawRight, int thickness) {
        if (drawLeft) {
            // On step s the left edge line runs from (x1 - s, y1 - s) to (x2 - s, y2 + s), so a
            // thickness of 3 gives three lines that spread outward at both ends.
            for (int step = 0; step < thickness; step++) {
                graphics.drawLine(x1 - step, y1 - step, x2 - step, y2 + step);
            }
        }
        if (drawRight) {
            int startX;
            // The right edge uses x1 - width for both ends and moves one pixel right per step.
            int endX = startX = x1 - width;
            for (int step = 0; step < thickness; step++) {
                graphics.drawLine(startX + step, y1 - step, endX + step, y2 + step);
            }
        }
    }

    /**
     * Runs after the canvas becomes visible again following a hide; it is skipped on other calls,
     * such as repeated shows.
     */
    public final void showNotify() {
        if (!wasHidden) {
            return;
        }
        // Resets the idle count, forces a full redraw, drops any key that was waiting and blocks
        // input for 6 frames, so a key pressed while the interruption ended does not act on the
        // game.
        idleTime = 0;
        fullRedraw = true;
        wasHidden = false;
        isShown = true;
        fullRedraw = true;
        repaintNeeded = true;
        keyAction = -1;
        setInputDelay(6);
        // The press-key screen (7) and main menu (8) start sound 3 again, since hideNotify stopped
        // playback.
        if (screen == 8 || screen == 7) {
            playMusicTrack(3);
        }
    }

    public final void hideNotify() {
        // The full hide handling is skipped while playState is 5 or 6; those states fall through
        // to the plain redraw below.
        if (isShown && playState != 5 && playState != 6) {
            wasHidden = true;
            isShown = false;
            // Whether music resumes depends on the sound that was playing: if sound 3 was active,
            // resumeMusic becomes the opposite of musicStarted.
            if (currentSound == 3) {
                if (!musicStarted) {
                    resumeMusic = true;
                } else {
                    resumeMusic = false;
                }
            }
            stopMusic();
            // An interruption during play (screen 10) pauses the game. On screen 9 past phase 4,
            // subState is set to 15 and, unless gamePhase is 8, the banker offer screen (22) is
            // shown.
            if (screen == 10) {
                showMenu();
            } else if (screen == 9 && gamePhase > 4) {
                subState = 15;
                if (gamePhase != 8) {
                    screen = 22;
                }
            }
            repaintNeeded = true;
            // Blocks keys for 6 frames so presses around the interruption are ignored.
            setInputDelay(6);
            return;
        }
        repaintNeeded = true;
        fullRedraw = true;
        // In playState 5, subState becomes 15 on every screen except 24 and 25.
        if (playState == 5 && screen != 25 && screen != 24) {
            subState = 15;
        }
    }

    // one frame per call; the next frame is queued with callSerially
    public final void run() {
        if (!exitRequested) {
            System.currentTimeMillis();
            // The input delay counts down here, once per frame.
            if (inputDelay > 0) {
                inputDelay--;
            }
            try {
                // The short sleep caps the frame rate; any exception from the sleep or the repaint
                // request is ignored, so the loop keeps going.
                Thread.sleep(5L);
                repaint();
            } catch (Exception ex) {}
            // callSerially runs this method again on the event thread after pending repaints are
            // serviced, so each paint() finishes before the next frame starts.
            Display.getDisplay(GloftDNCZ.instance).callSerially(this);
            if (Runtime.getRuntime().freeMemory() < 20480L) {
                return;
            }
        } else {
            // Leaving the loop: run() is not queued again and the application is destroyed.
            GloftDNCZ.instance.destroyApp(true);
        }
    }

    public final void paint(Graphics graphics) {
        // Input is handled before updateSplash() so that the same frame reacts to the key.
        if (keyAction != -1 || overlayKeyAction != -1) {
            updateByState();
            // The overlay key is cleared here and keyAction at the end of paint(), so a key press
            // acts in exactly one frame.
            overlayKeyAction = -1;
        }
        if (playState != 5) {
            updateSplash();
        }
        // Screen 15 is redrawn every frame, because the overlay's own update runs inside
        // paintScreen.
        if (repaintNeeded || screen == 15) {
            repaintNeeded = false;
            paintScreen(graphics);
        }
        keyAction = -1;
    }

    /**
     * Selects the painting method for the current screen, then runs the menu music countdown
     * (tickCountdown).
     */
    public final void paintScreen(Graphics graphics) {
        switch (screen) {
            case 0:
                drawLoader(graphics);
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 2:
                drawInfo(graphics);
                break;
            case 3:
                drawSplashA(graphics);
                break;
            case 4:
                drawSplashB(graphics);
                break;
            case 5:
                drawHelp(graphics);
                break;
            case 6:
                drawTitle(graphics);
                break;
            case 7:
                drawIntro(graphics);
                break;
            case 8:
                paintMenu(graphics, font);
                break;
            case 9:
                drawScreen(graphics);
                break;
            case 10:
                paintGame(graphics);
                break;
            case 12:
                // Statistics page 0 shows the numbers; the other page shows the chart of the last results.
                if (pageIndex == 0) {
                    paintResults(graphics);
                    break;
                }
                paintChart(graphics);
                break;
            case 14:
                paintIntro(graphics);
                break;
            case 15:
                try {
                    // update returns true when the overlay has closed. Exiting is requested when
                    // the overlay mode is non-zero, the input is 25 or 6 and a request is pending.
                    boolean closed = OverlayScreen.update(overlayInput);
                    if (OverlayScreen.mode != 0 && (overlayInput == 25 || overlayInput == 6)
                            && OverlayScreen.pendingRequest != null) {
                        quitting = true;
                        exitRequested = true;
                        repaintNeeded = true;
                    }
                    OverlayScreen.paint(graphics);
                    // Closing the overlay drops its texts and returns to the main menu (screen 8).
                    if (closed) {
                        overlayTexts = null;
                        setScreen(8);
                    }
                    overlayInput = 0;
                    // A pending request with exitOnClose set also ends the application after this
                    // frame.
                    if (OverlayScreen.pendingRequest != null && OverlayScreen.exitOnClose) {
                        exitRequested = true;
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 16:
                paintHelp(graphics);
                break;
            case 17:
                paintTitle(graphics);
                break;
            case 18:
                drawLoadingStep(graphics);
                break;
            case 19:
                paintNameEntry(graphics);
                break;
            case 21:
                paintCountdown(graphics);
                break;
            case 22:
                drawMenu(graphics);
                break;
            case 23:
                drawAbout(graphics);
                break;
            case 24:
                paintMainMenu(graphics);
                break;
            case 25:
                paintStoryPage(graphics);
                break;
            case 26:
                paintNumberPad(graphics);
                break;
            case 27:
                paintOptions(graphics);
                break;
            case 28:
                paintGameOver(graphics);
                break;
            case 29:
                paintSplash(graphics);
                break;
            default:
                break;
        }
        tickCountdown();
    }

    private void setScreen(int newScreen) {
        int step = 0;
        // The name entry (18), pause (21) and reset confirm (28) screens start the cursor at -2;
        // every other screen starts it at 0.
        if (newScreen != 18 && newScreen != 21 && newScreen != 28) {
            menuCursor = 0;
        } else {
            menuCursor = -2;
        }
        screenTimer = 0;
        // Remembers the screen being left, so the sound rules for entering the main menu can
        // depend on where the player came from.
        int previousScreen = screen;
        screen = newScreen;
        repaintNeeded = true;
        fullRedraw = true;
        // Entering the main menu releases the intro image, fonts and texts by dropping the
        // references, restores subState from savedSubState and starts transition mode 4.
        if (newScreen == 8) {
            highlightTimer = 0;
            rightHeld = false;
            leftHeld = false;
            gamePhase = 1;
            if (introSprite != null) {
                introImage = null;
                introFont = null;
                introTexts = null;
                introSprite = null;
            }
            subState = savedSubState;
            transitionMode = 4;
            transitionActive = true;
            anchorX = 128;
            anchorY = 138;
            // Coming from screen 7 plays nothing; coming from pause (21) defers sound 9 through
            // pendingSound; any other source plays sound 3 at once.
            if (previousScreen != 7) {
                if (previousScreen == 21) {
                    pendingSound = 9;
                } else {
                    playMusicTrack(3);
                }
            }
        }
        // Runs for every screen, including the menu, so the anchor always ends at (64, 80), the
        // centre of the 128x160 screen, with no velocity.
        anchorX = 64;
        anchorY = 80;
        anchorVelX = 0;
        anchorVelY = 0;
        // Blocks keys for 3 frames, so the key that caused the change does not also act on the new
        // screen.
        setInputDelay(3);
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        // Fills the whole 128x160 screen with black.
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Returns null on any failure, such as a missing resource, so callers must check the result.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }

    private void drawCentered(Graphics graphics, String text, int y) {
        int width = titleFont.measureText(text);
        // The shift binds more loosely than the subtraction, so x = (128 - width) / 2; a 40-pixel
        // text starts at 44.
        titleFont.drawText(graphics, text, 128 - width >> 1, y);
    }

    private void drawBackground(Graphics graphics) {
        // Draws frame 0 of the background sprite at (64, 80), the screen centre.
        backgroundSprite.drawGroup(graphics, 0, 64, 80, 0, 0, 0);
    }

    /**
     * Replaces the current count instead of adding to it, so a shorter delay can cut a longer one
     * short.
     */
    public static final void setInputDelay(int frames) {
        inputDelay = frames;
    }

    public final void keyPressed(int keyCode) {
        // On the game screen in playState 4, while promptType is 7, these five key codes are
        // swallowed and input is blocked for 3 frames; all other keys go to handleKey.
        if (promptType == 7 && screen == 10 && playState == 4
                && (keyCode == -5 || keyCode == 6 || keyCode == -4 || keyCode == 3 || keyCode == 5)) {
            setInputDelay(3);
            return;
        }
        handleKey(keyCode);
    }

    public final void handleKey(int keyCode) {
        // Keys are dropped, not queued, while the input delay is running.
        if (inputDelay > 0) {
            return;
        }
        // On the overlay screen the key goes through keyToMenuIndex and keyAction is cleared, so
        // only one of the two actions is ever set at a time.
        if (screen == 15) {
            overlayKeyAction = keyToMenuIndex(keyCode);
            keyAction = -1;
            return;
        }
        keyAction = keyToIndex(keyCode);
        overlayKeyAction = -1;
    }

    /*
     * Runs a canvas game as a screen state machine around a board of 26 shuffled cards. Two static
     * codes drive it: screen picks the branch in updateByState and updateSplash, and playState
     * picks the painter in paintGame and the handlers in updateScreen2 and handleInputForScreen.
     * setPlayState is the single place that changes playState; it also clears timers, the pending key
     * and the dirty flag. The board lives in parallel arrays indexed by card number minus one: gridMap
     * gives the card numbers row by row, cellX and cellY give pixel positions, and unlocked marks
     * cards already taken. The cursor moves only over unused cards, and selectCard turns the card
     * under it into a message and the next screen.
     *
     * Nearly all game state is static, so every handler, painter and the timers read and write the
     * same fields with no locking.
     */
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
        // and the negative codes give the 21 to 32 range that updateByState copies into overlayInput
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
     * Dispatches per-frame input handling on screen. The key codes 6, 17, 18 and 19 tested in
     * the branches here and below are the values keyToIndex returns for KEY_NUM5 and for raw codes
     * -5, -6 and -7.
     */
    public final void updateByState() {
        if (screen == 10) {
            handleInputForScreen();
        } else if (screen == 9) {
            updateScreen();
        } else if (screen == 22) {
            handleKeyInput();
        } else if (screen == 23) {
            handleAction();
        } else if (screen == 8) {
            handleMenuKey2();
        } else if (screen == 19) {
            handleNameKeys();
        } else if (screen == 16) {
            handleScrollKey();
        } else if (screen == 27) {
            handleOptionKey2();
        } else if (screen == 29) {
            handleGameOverKey();
        } else if (screen == 24) {
            handleLeftRightKey();
        } else if (screen == 25) {
            handleVerticalKey();
        } else if (screen == 26) {
            handleExitKey();
        } else if (screen == 12) {
            handleMenuKeys();
        } else if (screen == 15) {
            // overlayInput ends up equal to overlayKeyAction for codes 1 to 11, 21, 23 to 26 and 32, and stays
            // 0 otherwise; for example overlayKeyAction 7 gives 7 and overlayKeyAction 12 gives 0.
            overlayInput = 0;
            switch (overlayKeyAction) {
                case 21:
                    overlayInput = 21;
                    break;
                case 23:
                    overlayInput = 23;
                    break;
                case 24:
                    overlayInput = 24;
                    break;
                case 25:
                    overlayInput = 25;
                    break;
                case 26:
                    overlayInput = 26;
                    break;
                case 32:
                    overlayInput = 32;
                    break;
                default:
                    if (overlayKeyAction == 11) { overlayInput = 11; break; }
                    if (overlayKeyAction < 1 || overlayKeyAction > 10) break;
                    overlayInput = 1 + (overlayKeyAction - 1);
                    break;
            }
        } else if (screen == 7) {
            // Drops the splash image before entering state 8 so it can be reclaimed, and clears
            // subState and the pending key.
            splashImage = null;
            setScreen(8);
            subState = 0;
            keyAction = -1;
        } else if (screen == 6) {
            // Only 18 or 19 leave this screen, turning music on or off; any other key keeps
            // waiting.
            if (keyAction == 18) {
                loading = true;
                setScreen(7);
            } else if (keyAction == 19) {
                loading = false;
                setScreen(7);
            }
            // These two colours are written on every call, whatever key is pending.
            highlightColor = -65536;
            accentColor = -30929;
        } else if (screen == 17) {
            handleGameKeys();
        }
    }

    /**
     * Runs the timed transitions between splash and intro screens; the last three branches time on
     * wall-clock milliseconds since startMillis rather than on frame counts.
     */
    public final void updateSplash() {
        if (screen == 10) {
            updateScreen2();
        } else if (screen == 19) {
            expireLetterTimer();
        } else if (screen == 3) {
            // Post-increment means the switch happens once the counter has already passed 75,
            // which is one call later than a plain greater-than test.
            if (menuCursor++ > 75) {
                splashImage = loadImage("/rai.png");
                setScreen(4);
            }
        } else if (screen == 4) {
            if (menuCursor++ > 75) {
                splashImage = loadImage("/logo.png");
                setScreen(2);
            }
        } else if (screen == 5) {
            if (System.currentTimeMillis() - startMillis > 5000L) {
                overlayTexts = null;
                setScreen(6);
                // Restarting startMillis makes the next 5000 ms wait begin at this switch rather
                // than at the last key press.
                startMillis = System.currentTimeMillis();
            }
        } else if (screen == 2) {
            if (System.currentTimeMillis() - startMillis > 5000L) {
                overlayTexts = null;
                setScreen(5);
                startMillis = System.currentTimeMillis();
            }
        } else if (screen == 0) {
            long timeDelta = System.currentTimeMillis() - startMillis;
            if (timeDelta > 3000L) {
                setScreen(1);
            }
        }
    }

    /**
     * Screen 8 has no painter, so nothing is drawn for it here.
     */
    private void paintGame(Graphics graphics) {
        switch (playState) {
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
                drawRevealScreen(graphics);
                break;
            case 9:
                softKeysVisible = true;
                drawResultScreen(graphics);
                break;
            default:
                break;
        }

        // Runs after the screen painter so the scroll box lands on top; clearing loaded makes the
        // overlay draw once per request.
        if (firstFrame && !fullRedraw) {
            if (overlayTexts != null) {
                drawScrollBox(graphics, waveX, waveY, wavePhase, waveSpeed);
            }
            firstFrame = false;
        }
    }

    /**
     * Screen 5 leaves currentOffset alone, so currentOffset keeps the last screen that was not 5.
     */
    private void setPlayState(int screen) {
        if (screen != 5) {
            currentOffset = screen;
        }

        if (screen == 0) {
            animStep = 0;
        }

        setInputDelay(3);
        screenTimer = 0;
        // Setting dirty forces painters such as paintTitle2 to redraw their full background on the
        // first paint of the new screen.
        fullRedraw = true;
        repaintNeeded = true;
        keyAction = -1;
        baseOffset = playState;
        playState = screen;

        if (loading && playState == 5) {
            stopMusic();
        }
        // Entering the board drops two sprite references, so they can be reclaimed while the board
        // is shown.
        if (playState == 2) {
            phoneSprite = null;
            hostSprite = null;
        }
    }

    private void showMenu() {
        // subState is set before setPlayState, which does not touch it.
        subState = 15;
        repaintNeeded = true;
        setPlayState(5);
    }

    /**
     * Called from updateSplash when screen is 10; it runs the timer step for the current
     * playState.
     */
    private void updateScreen2() {
        if (playState == 4) {
            updateState();
        } else if (playState == 3) {
            advanceCountdown();
        } else if (playState == 0) {
            updateStartTimer();
        } else if (playState == 7) {
            waitForReveal();
        }
    }

    /**
     * Called from updateByState when screen is 10; it routes input to the handler for the
     * current playState.
     */
    private void handleInputForScreen() {
        if (playState == 2) {
            checkFull();
        } else if (playState == 4) {
            handleState();
        } else if (playState == 3) {
            updateTimers();
        } else if (playState == 5) {
            handleKeyInput();
        } else if (playState == 6) {
            handleAction();
        } else if (playState == 9) {
            // Auto-advance on screen 9 is suppressed while cancelled is set.
            if (!offscreenReady) {
                advanceResult();
            }
        } else if (playState == 0) {
            handleMenuKey3();
        } else if (playState == 7) {
            handleRevealKey();
        }
    }

    /**
     * The full backdrop is drawn only when dirty; the animations and blinking cursor are painted
     * on every call after that.
     */
    private void paintTitle2(Graphics graphics) {
        if (fullRedraw) {
            paintBackdrop(graphics);
            // The last frame of animFramesA is shown when offsetLimit is 63 and blinkTimer has
            // reached twice difficulty, or when offsetLimit is 64, 65 or 66; otherwise frame 0 is
            // shown.
            if ((offsetLimit == 63 && blinkTimer >= difficulty * 2)
                    || (offsetLimit > 63 && offsetLimit < 67)) {
                cursorSprite.drawGroup(graphics, animFramesA[animFramesA.length - 1], 64, 96, 0, 0, 0);
            } else {
                cursorSprite.drawGroup(graphics, 0, 64, 96, 0, 0, 0);
            }
            drawSoftKeys(graphics, 38, 37);
            fullRedraw = false;
        }
        drawAnimations(graphics);
        paintBlinkCursor(graphics);
        // animStep++ == 1 is true on exactly one paint after setPlayState(0), and the call is
        // skipped when currentSound is already 1.
        if (currentSound != 1 && animStep++ == 1) {
            playMusicTrack(1);
        }
    }

    private void paintMenu(Graphics graphics) {
        if (playState == 0) {
            paintBackdrop(graphics);
        } else {
            paintHeader(graphics);
        }
    }

    private void paintBackdrop(Graphics graphics) {
        clearScreen(graphics);
        iconSprite.drawGroup(graphics, 0, 64, 100, 0, 0, 0);
        panelSprite.drawGroup(graphics, 0, 64, 80, 0, 0, 0);
    }

    /**
     * With frameCounter counting up from 0, sub-frame 0 is drawn on the paints that bring it to 50
     * and 51, and sub-frame 1 on the next paint, which resets it; the other paints add nothing.
     * Setting repaintNeeded keeps the title repainting so the count goes on.
     */
    private void paintBlinkCursor(Graphics graphics) {
        if (frameCounter++ > 50) {
            frameCounter = 0;
            cursorSprite.drawCell(graphics, 12, 1, 64, 96, 0, 0, 0);
        } else if (frameCounter >= 50) {
            cursorSprite.drawCell(graphics, 12, 0, 64, 96, 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void advanceIntro() {
        menuCursor = 0;
        // Each call shows the text for the new step: step 65 has fixed index 65, step 66 picks one
        // of 66 to 69 at random, and earlier steps use offsetLimit itself.
        if (offsetLimit < 66) {
            ++offsetLimit;
            overlayTexts = null;
            if (offsetLimit == 66) {
                showScrollText(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
            } else if (offsetLimit == 65) {
                showScrollText(65, "", 110, -1);
            } else {
                showScrollText(offsetLimit, "", 110, -1);
            }
        } else {
            titleFont.measureText(playerName);
            // After step 66 the next call closes the intro: screen 1 paints once through
            // paintGameOver2, which returns to screen 0 with offsetLimit at 67, and updateStartTimer
            // then counts down to startGame.
            offsetLimit = 67;
            nameConfirmed = false;
            setPlayState(1);
            menuCursor = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Resets the round counters and opens the board. casesToOpen starts at stageTimes[0] and
     * difficulty at 1, which points at the next stageTimes entry that selectCard reloads from.
     */
    private void startGame() {
        animStep = 0;
        promptType = 1;
        dealFrame = 0;
        saveNeeded = false;
        currentRound = 1;
        casesToOpen = stageTimes[0];
        cursorRow = 0;
        cursorCol = 0;
        menuCursor = 0;
        blinkFrame = 0;
        revealStep = 0;
        revealX = 0;
        stepSize = 0;
        selectedCase = -1;
        // setPlayState runs before pickRandomCell, and pickRandomCell needs unlocked to still hold
        // at least one unused card.
        setPlayState(2);
        pickRandomCell();
        difficulty = 2;
        language = 0;
        overlayTexts = null;
        // Splits the text into lines that fit a width of 124, for the text box that paintCards
        // draws while no card has been picked.
        overlayTexts = caseSprite.wrapText(strings[74], 124);
        panelSprite = null;
        animDirection = 1;
        if (playState == 2) {
            playMusicTrack(2);
        }
        keyAction = -1;
        repaintNeeded = true;
    }

    /**
     * Both branches fire on the twelfth call after menuCursor is reset, because the old value
     * must exceed 10.
     */
    private void updateStartTimer() {
        if (offsetLimit < 67) {
            if (menuCursor++ > 10) {
                advanceIntro();
                menuCursor = 0;
            }
        } else if (menuCursor++ > 10) {
            menuCursor = 0;
            startGame();
        }
    }

    /**
     * During the intro, 18 opens the menu, 17 or 6 steps the intro forward, and 19 skips straight
     * to its end; after the intro, 19, 17 or 6 start the game and 18 opens the menu.
     */
    private void handleMenuKey3() {
        if (offsetLimit < 67) {
            if (keyAction == 18) {
                showMenu();
            } else if (keyAction == 17 || keyAction == 6) {
                advanceIntro();
            } else if (keyAction == 19) {
                offsetLimit = 67;
                titleFont.measureText(playerName);
                setPlayState(1);
            }
        } else {
            if (keyAction == 19 || keyAction == 17 || keyAction == 6) {
                startGame();
                return;
            }
            if (keyAction == 18) {
                showMenu();
            }
        }
    }

    /**
     * Painted once: it queues one of strings 70 to 73 with %S replaced by playerName and moves
     * straight back to screen 0. The catch also goes back to screen 0, so a failure cannot leave
     * screen 1 running this code on every paint.
     */
    private void paintGameOver2(Graphics graphics) {
        try {
            String msg;
            msg = strings[70 + Math.abs(random.nextInt()) % 4];
            showScrollText(-1, replaceAll(msg, "%S", playerName), 110, -1);
            splashImage = null;
            SpriteFont.animating = false;
            System.gc();
            setPlayState(0);
            menuCursor = 0;
        } catch (Exception e) {
            splashImage = null;
            System.gc();
            setPlayState(0);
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
     * cursorMove must be set before the cursor moves, because moveRow uses it as the starting
     * best distance; 19 is the pixel pitch between cells that layoutCells also uses.
     */
    private void initGrid() {
        cursorIndex = maxRowLength();
        cursorMove = cursorIndex * 19;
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
        // value already present is drawn again. unlocked and cellsUsed are cleared at each filled
        // index, so all 26 entries are reset. The loop stops when count reaches 26.
        playerCase = -1;
        int count = 0;
        int val;
        val = Math.abs(random.nextInt() % 26);
        cellValues[0] = val;
        unlocked[0] = false;
        cellsUsed[0] = false;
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
                unlocked[count] = false;
                cellsUsed[count] = false;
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
        backgroundSprite = loadFont(0, 0, null);
        releaseResourceTable();
    }

    private void paintBoard(Graphics graphics) {
        if (backgroundSprite == null) {
            loadBoardSprite();
        }
        // animDirection 1 marks the first paint of a board: the tile is drawn once and the state moves
        // to 2, unless the title is still sliding in.
        if (animDirection == 1) {
            firstFrame = false;
            if (!caseSelected) {
                drawSoftKeys(graphics, 38, 39);
                animDirection = 2;
            }
            setInputDelay(3);
            paintCards(graphics);
        } else if (animDirection == 3) {
            paintCards(graphics);
            drawPanel(graphics);
            repaintNeeded = true;
        } else {
            paintCards(graphics);
            if (animDirection != 3) {
                animateSelection2(graphics);
            } else {
                drawPanel(graphics);
            }
            // backgroundDirty is cleared here so track 2 is requested only once, and slideTitle sets it
            // again when the title settles.
            if (currentSound != 2 && backgroundDirty) {
                backgroundDirty = false;
                playMusicTrack(2);
            }
        }
        // Shows the priceTable entry for the value of the card under the cursor.
        if (leftHeld) {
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
        clearScreen(graphics);
        drawBackground(graphics);
        // The card under the cursor is skipped here because the code below draws it in its
        // highlighted or plain form.
        for (int i = 0; i < 26; i++) {
            if (!unlocked[i] && i != gridMap[cursorRow][cursorCol] - 1) {
                smallDigitFont.drawGroup(graphics, 8 + i, cellX[i], cellY[i], 0, 0, 0);
            }
        }
        if (!caseSelected) {
            drawSoftKeys(graphics, 38, 39);
        }
        if (!caseSelected) {
            if (selectedCase != -1) {
                // Both lines are centred as (128 - width) >> 1; a width of 60 gives x = 34.
                font.drawText(graphics, offerLine, (128 - zoomY) >> 1, 131);
                font.drawText(graphics, prizeLine, ((128 - zoomHeight) >> 1) + 1, 140);
            } else {
                // The box is lines*8 + 6 tall and its top is placed so the bottom ends at 150;
                // three lines give a top of 120 and a height of 30.
                drawTextLines(graphics, overlayTexts, 2,
                        160 - (overlayTexts.length << 3) - 6 - 7 - 2 - 1,
                        124, (overlayTexts.length << 3) + 6);
            }
        }
        if (caseSelected) {
            slideTitle(graphics);
            smallDigitFont.drawGroup(graphics, 8 + (gridMap[cursorRow][cursorCol] - 1),
                    cellX[gridMap[cursorRow][cursorCol] - 1],
                    cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        } else if (!roundOver) {
            animateSelection2(graphics);
        } else {
            drawPanel(graphics);
        }
    }

    /**
     * Each paint moves the first line right by 10 and the second line's x, held in zoomWidth, left
     * by 8. Once the first line reaches its centred x, both lines snap to centre, caseSelected is
     * cleared and music may start again. The second test also clamps an overshoot past centre.
     */
    private void slideTitle(Graphics graphics) {
        font.drawText(graphics, offerLine, zoomX, 131);
        font.drawText(graphics, prizeLine, zoomWidth, 140);
        if (zoomX < (128 - zoomY) >> 1) {
            zoomX += 10;
            zoomWidth -= 8;
        } else {
            caseSelected = false;
            backgroundDirty = true;
        }
        if (zoomX > (128 - zoomY) >> 1 || !caseSelected) {
            zoomX = (128 - zoomY) >> 1;
            zoomWidth = (128 - zoomHeight) >> 1;
            caseSelected = false;
            backgroundDirty = true;
        }
    }

    /**
     * Draws the highlighted frame of the card under the cursor, then an overlay frame 2 +
     * openedCount. Overlays 2 to 7 are shown one per paint, then frame 2 holds for four paints while
     * menuCursor counts to 3, and the cycle repeats.
     */
    private void animateSelection2(Graphics graphics) {
        smallDigitFont.drawGroup(graphics, 34 + (gridMap[cursorRow][cursorCol] - 1),
                cellX[gridMap[cursorRow][cursorCol] - 1],
                cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        smallDigitFont.drawGroup(graphics, 2 + openedCount,
                cellX[gridMap[cursorRow][cursorCol] - 1],
                cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        if (2 + openedCount >= 7 || !caseOpening) {
            caseOpening = false;
            openedCount = 0;
            if (menuCursor++ > 2) {
                menuCursor = 0;
                caseOpening = true;
            }
        } else if (menuCursor++ >= 0) {
            menuCursor = 0;
            openedCount++;
        }
    }

    /**
     * Marks the card as used and its value as unlocked in every case; the rest depends on whether
     * this is the first pick of the round.
     */
    private void selectCard() {
        menuCursor = 0;
        revealTimer = 0;
        unlocked[gridMap[cursorRow][cursorCol] - 1] = true;
        cellsUsed[cellValues[gridMap[cursorRow][cursorCol] - 1]] = true;
        if (selectedCase == -1) {
            setPlayState(4);
            // The first pick stores the card's value in selectedCase and its 1-based number in
            // playerCase, and its message replaces %N with that number.
            selectedCase = cellValues[gridMap[cursorRow][cursorCol] - 1];
            playerCase = gridMap[cursorRow][cursorCol];
            overlayTexts = null;
            int pick = 0;
            dealChoice = Math.abs(random.nextInt() % 6);
            showScrollText(-1, replaceAll(new StringBuffer()
                    .append(strings[80]).append(" ")
                    .append(strings[81]).append("^")
                    .append(strings[82 + dealChoice])
                    .toString(), "%N",
                    new StringBuffer().append(gridMap[cursorRow][cursorCol]).append("").toString()),
                    120, 2);
            menuCursor = 0;
            restartLoading();
        } else {
            difficulty = 2;
            blinkTimer = 0;
            language = 0;
            // Once difficulty reaches the length of stageTimes, later picks only mark the card.
            if (currentRound < stageTimes.length) {
                casesToOpen--;
                int row = cellValues[gridMap[cursorRow][cursorCol] - 1];
                // When the count drops below 1 the next stage's count is loaded and gameOver is
                // set; otherwise the remaining count is spelled out with suffix 77 for 1, 78 for 2
                // to 4 and 79 for 5 or more, so casesToOpen 3 uses strings[78].
                if (casesToOpen < 1) {
                    casesToOpen = stageTimes[currentRound];
                    currentRound++;
                    gameOver = true;
                } else {
                    gameOver = false;
                    if (casesToOpen == 1) {
                        prizeLine = new StringBuffer()
                                .append(strings[76]).append(" ")
                                .append(casesToOpen).append(strings[77]).toString();
                    } else if (casesToOpen < 5) {
                        prizeLine = new StringBuffer()
                                .append(strings[76]).append(" ")
                                .append(casesToOpen).append(strings[78]).toString();
                    } else {
                        prizeLine = new StringBuffer()
                                .append(strings[76]).append(" ")
                                .append(casesToOpen).append(strings[79]).toString();
                    }
                    zoomHeight = font.measureText(prizeLine);
                }
                // Values 0, 1, 24 and 25 go to screen 7 with a random message from their own
                // range: 178 to 181 for 24 and 25, 182 to 184 for 0, and 185 to 187 for 1. Value
                // 25 also starts the smallFont animation. Every other value goes to screen 3.
                if (row != 0 && row != 1 && row != 24 && row != 25) {
                    setPlayState(3);
                } else {
                    if (smallFont == null) {
                        loadResourceFile("/s");
                        smallFont = loadFont(0, 0, null);
                        releaseResourceTable();
                    }
                    SpriteFont.animating = false;
                    int msgIdx = 0;
                    setPlayState(7);
                    if (row == 25) {
                        smallFont.startAnimation(0, 64, 95);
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
        openedCount = 0;
        caseOpening = true;
        menuCursor = 0;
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
        if (unlocked[gridMap[cursorRow][cursorCol] - 1]) {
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
            int dist = cursorMove;
            int best = 0;
            // The scan runs right to left with a strict less-than, so on a tie the rightmost card
            // wins; with a target x of 64, cells at 45 and 83 are both 19 away and 83 is kept.
            for (int c = gridMap[cursorRow].length - 1; c >= 0; c--) {
                if (Math.abs(mid - cellX[gridMap[cursorRow][c] - 1]) < dist
                        && !unlocked[gridMap[cursorRow][c] - 1]) {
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
            if (!unlocked[gridMap[cursorRow][i] - 1]) {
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
            if (!unlocked[gridMap[rndRow][rndCol] - 1]) {
                found = true;
            }
        }
        cursorRow = rndRow;
        cursorCol = rndCol;
    }

    /**
     * Scanning down from 25 leaves pickedCell at the lowest unused index; when every card is
     * used it returns 0 and leaves pickedCell unchanged.
     */
    public final int countRemaining() {
        int result = 0;
        for (int i = 25; i >= 0; i--) {
            if (!unlocked[i]) {
                pickedCell = i;
                result++;
            }
        }
        return result;
    }

    /*
     * Runs a canvas-based prize game: 26 cell values are shown in two columns of 13, the player opens
     * cells with a cursor, and the game then reveals and offers a computed price that the player
     * accepts or refuses. Key handlers such as checkFull and updateTimers set shared state like
     * revealY, lastPromptType and phase. Tick methods such as advanceCountdown and updateState step frame
     * counters and move between phases. Paint methods such as paintPhase and paintScreen2 draw from
     * that same state, and the dirty and firstFrame flags decide when a region is fully redrawn. Almost
     * all of this state is static and shared by every method.
     */

    public final int getPrice()
    {
        // The divisor is the number of cases counted by countRemaining plus one. Every term below is
        // divided by it before the terms are summed.
        int cases = countRemaining() + 1;
        // The chosen cell's own value: cells at index above -1 are scaled by 100. Example: value
        // 10 with 5 cases gives 10*100/5 = 200.
        long prize = selectedCase > -1 ? (long) (priceTable[Math.abs(selectedCase)] * 100 / cases) : priceTable[Math.abs(selectedCase)] / cases;

        // Adds every value whose cellsUsed flag is false, each scaled by 100 and divided separately
        // with integer division.
        for (int c = 25; c >= 0; c--)
        {
            int value;
            if (c < 0)
                value = priceTable[c];
            else
                value = 100 * priceTable[c];
            prize += (long) (value * (cellsUsed[c] ? 0 : 1) / cases);
        }

        // Applies the factor for this offer. Because stepSize then rises, calling getPrice twice
        // uses two different factors.
        prize = prize * bonusThresholds[stepSize] / 1000L;
        stepSize++;
        // Rounds down to a multiple of 100 once above 100. Example: 6172 becomes 6100. A result of
        // 0 is raised to 1 so an offer is never zero.
        if (prize > 100L)
            prize = prize - prize % 100L;
        if (prize == 0L)
            prize = 1L;
        if (dealFrame < prize)
            dealFrame = (int) prize;
        return (int) prize;
    }

    private void checkFull()
    {
        // Navigation keys act only on the grid screens and only when no message or game-over state
        // is showing. The last cursor position is kept for redraw.
        if (!roundOver && !caseSelected && animDirection > 1)
        {
            lastRow = cursorRow;
            lastCol = cursorCol;
            switch (keyAction)
            {
            case 3:
            case 13:
                moveRow(-1);
                return;

            case 5:
            case 15:
                moveColumn(-1);
                return;

            case 6:
            case 17:
                // When selectedCase is set, this opens the cell under the cursor. The cursor's case
                // number is turned into a cell index, and screen 3 with lastPromptType 1 then draws the
                // grid once before switching to the reveal.
                if (selectedCase != -1)
                {
                    roundOver = true;
                    blinkPeriod = 6;
                    menuCursor = 0;
                    animDirection = 3;
                    lastPromptType = 1;
                    revealY = cellValues[gridMap[cursorRow][cursorCol] - 1];
                    playMusicTrack(10);
                } else
                {
                    // When selectedCase is -1 there is no chosen cell yet, so this key selects one
                    // instead of opening it.
                    selectCard();
                    marqueeX |= 0x20;
                    fullRedraw = true;
                    firstFrame = true;
                    stopMusic();
                }
                lastRow = cursorRow;
                lastCol = cursorCol;
                repaintNeeded = true;
                return;

            case 7:
            case 16:
                moveColumn(1);
                return;

            case 9:
            case 14:
                moveRow(1);
                return;

            case 18:
                showMenu();
                return;

            case 19:
                revealY = -1;
                menuCursor = 0;
                setPlayState(3);
                lastPromptType = 1;
                revealY = -1;
                break;

            default:
                break;
            }
        }
    }

    private void paintPhase(Graphics g)
    {
        softKeysVisible = true;
        // Mode 1 redraws the whole grid on every frame. Mode 2 redraws it only when dirty, then
        // draws the revealed cell on top.
        if (lastPromptType == 1)
        {
            clearScreen(g);
            paintNumberGrid(g);
        }
        if (lastPromptType == 2)
        {
            if (fullRedraw)
            {
                clearScreen(g);
                paintNumberGrid(g);
                firstFrame = false;
                fullRedraw = false;
            }
            paintDetail(g);
            // Keeps the reveal animating by asking for another frame.
            repaintNeeded = true;
        }
    }

    private void paintNumberGrid(Graphics g)
    {
        int yPos = 2;
        clearScreen(g);
        // Row j draws cell j at x 0..51 and cell j+13 at x 75..126, 11 px apart. For example, row
        // 4 sits at y 2+4*11 = 46.
        for (int j = 0; j < 13; j++)
        {
            try
            {
                String s2;
                // The cell being revealed is skipped here; its y is saved in revealX so
                // paintDetail can draw it sliding.
                if (j != revealY)
                {
                    if (j < 0)
                        s2 = priceTable[j] + "P";
                    else
                        s2 = priceTable[j] + "£";
                    drawOption(g, j, j, 0, yPos, 51, s2, 0, cellsUsed[j] && j != selectedCase);
                } else
                {
                    revealX = yPos;
                }
                if (j + 13 != revealY)
                {
                    s2 = priceTable[j + 13] + "£";
                    drawOption(g, j + 13, j + 13, 75, yPos, 126, s2, 1, cellsUsed[j + 13] && j + 13 != selectedCase);
                } else
                {
                    revealX = yPos;
                }
                yPos += 11;
            }
            catch (Exception e) { }
        }

        if (animDirection != 2 && animDirection != 1)
        {
            // The first full grid draw on screen 3 hands over to lastPromptType 2, which starts the
            // reveal.
            if (animDirection == 3)
            {
                lastPromptType = 2;
                repaintNeeded = true;
            }
            return;
        }
        drawSoftKeys(g, 40, 35);
    }

    private void paintDetail(Graphics g)
    {
        int index = revealY;
        int yPos = revealX;

        int scrollX = revealTimer;

        // The slide is capped at 48 px, which is just under the 53 px cell width.
        if (scrollX > 48)
            scrollX = 48;

        String s;
        if (revealY < 13)
        {
            if (revealY < 0)
                s = priceTable[revealY] + "P";
            else
                s = priceTable[revealY] + "£";
            // Clips to the cell's row and repaints the background to erase the previous slide
            // position, then restores the full 128x160 clip.
            g.setClip(0, yPos, 53, 9);
            clearScreen(g);
            clearScreen(g);
            g.setClip(0, 0, 128, 160);
            // Left-column cells slide left and are drawn enabled only after revealStep passes 2.
            drawOption(g, revealY, index, -scrollX, yPos, -scrollX + 53 - 2, s, 0, revealStep > 2);
            drawHighlight(g, -scrollX, yPos);
            return;
        }
        s = priceTable[revealY] + "£";
        g.setClip(75, yPos, 53, 9);
        clearScreen(g);
        clearScreen(g);
        g.setClip(0, 0, 128, 160);
        // Right-column cells slide right by the same amount.
        drawOption(g, revealY, index, 128 + scrollX - 53, yPos, 128 + scrollX - 2, s, 1, revealStep > 2);
        drawHighlight(g, 75 + scrollX, yPos);
    }

    private void drawHighlight(Graphics g, int xPos, int yPos)
    {
        // Draws the outline only at revealStep 0 and 2, which makes it flash.
        if (revealStep <= 2 && revealStep % 2 == 0)
            drawOutlineBox(g, xPos, yPos, 52, 8, 1);
    }

    private void drawOutlineBox(Graphics g, int xPos, int yPos, int w, int h, int thickness)
    {
        g.setColor(0xffffff);
        // Each pass draws a rectangle 1 px further in, giving a border that is thickness px wide.
        for (int i = 0; i < thickness; i++) {
            g.drawRect(xPos + i, yPos + i, w - 2 * i, h - 2 * i);
        }
    }

    private void drawOption(Graphics g, int i, int index, int posX, int posY, int posX2, String s, int align, boolean enabled)
    {
        if (i < 13) {
            digitFont.drawCell(g, 0, enabled ? 0 : 1, posX, posY, 0, 0, 0);
        } else {
            digitFont.drawCell(g, 0, enabled ? 0 : 1, posX, posY, 0, 0, 0);
        }
        String sss;
        // The value text is normalized and grouped, and its last character is replaced by the
        // pound sign. The result is right-aligned so it ends at posX2.
        s = formatThousands(normalizePrice(s));
        sss = s.substring(0, s.length() - 1) + "£";
        if (i < 13) {
            posX = posX2 - arrowSprite.measureText(sss);
        } else {
            posX = posX2 - arrowSprite.measureText(sss);
        }
        arrowSprite.drawText(g, sss, posX, posY + 4 - 3 + 0);
    }

    private void showRemaining()
    {
        // Counts the cells still to open: 26 minus the case count. Example: 3 left picks
        // strings[90], since 3 is not 1 but is under 5.
        int x = 26 - (countRemaining() + 1);

        String s = replaceAll(strings[88], "%N", x + "");
        String ss = x == 1 ? s + strings[89] + "^" + pickMessageA() : x < 5 ? s + strings[90] + "^" + pickMessageA() : s + strings[91] + "^" + pickMessageA();
        showScrollText(-1, ss, 120, 2);
        // Clears key state so a key held earlier does not act on the new text.
        waveActive = false;
        waveDone = false;
    }

    private void advanceCountdown()
    {
        // Before revealStep passes 4, each step takes three calls, because the counter must exceed
        // 1. After that, the hold lasts seven calls before the reveal ends.
        if (lastPromptType == 2)
            if (revealStep > 4)
            {
                if (menuCursor++ > 5)
                {
                    revealTimer = 0;
                    menuCursor = 0;
                    revealX = 0;

                    revealStep = 0;
                    // Before the game has started, this only returns to the grid. Otherwise it
                    // shows the remaining count, moves to screen 4 phase 2, and computes the next
                    // offer, which also advances stepSize.
                    if (!gameOver)
                    {
                        setPlayState(2);
                        restartLoading();
                        animDirection = 1;
                    } else
                    {
                        showRemaining();
                        menuCursor = 0;
                        revealY = -1;
                        setPlayState(4);
                        restartLoading();
                        promptType = 2;
                        dealChoice = getPrice();
                    }
                    return;
                }
            } else
            if (menuCursor++ > 1)
            {
                revealStep++;
                menuCursor = 0;
            }
    }

    private void restartLoading()
    {
        blinkPeriod = 6;
        pickRandomCell();
    }

    private void updateTimers()
    {
        if (lastPromptType == 2)
        {
            // During a reveal, the select key jumps revealStep to 5, skipping the blink and going
            // straight to the hold.
            if (keyAction != 6 && keyAction != 17)
                return;
            int totalFrames = 5;
            revealStep = totalFrames;
        } else
        if (lastPromptType == 1 && keyAction == 19)
        {
            menuCursor = 0;
            revealX = 0;
            // Key 19 from the grid returns to screen 2 (with screen then set to 1), except in
            // phases 8 and 10, which go back to screen 4.
            if (promptType != 8 && promptType != 10)
            {
                if (animDirection == 2 || animDirection == 1)
                {
                    setPlayState(2);
                    animDirection = 1;
                }
            }
            else
            {
                setPlayState(4);
            }
        }
    }

    private void paintScreen2(Graphics g)
    {
        // The background sheet is loaded from "/ab" on first use and kept afterwards.
        if (valueFont == null)
        {
            loadResourceFile("/ab");
            valueFont = loadFont(0, 0, null);
            releaseResourceTable();
        }
        if (fullRedraw)
        {
            paintHeader(g);
            int x = 34 + (playerCase - 1);
            smallDigitFont.drawGroup(g, x, 98, 129, 0, 0, 0);
            // Phase 8 leaves dirty set here so its own block below still does its one-time full
            // draw.
            if (promptType != 8)
                fullRedraw = false;
            if (promptType == 5 || promptType == 7)
                marqueeY = 0;
            if (promptType != 5) {
                cursorSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
                cursorSprite.drawGroup(g, 13, 64, 96, 0, 0, 0);
            }
            if (promptType == 9)
                drawSoftKeys(g, 38, 37);
        }

        if (promptType == 1 || promptType == 2)
        {
            helpShown = false;
            drawAnimations(g);
            smallDigitFont.drawGroup(g, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
            drawSoftKeys(g, 38, 37);
        } else
        if (promptType == 3)
        {
            drawAnimations(g);
            firstFrame = false;
            // When marqueeX is exactly 64, this shows a random prompt, which moves to phase 5.
            if (marqueeX == 64)
                showRandomPrompt();
            repaintNeeded = true;
        } else
        if (promptType == 5)
        {
            helpShown = true;
            // Runs once on entering phase 5: it shows the last animation frame and repaints the
            // bottom 10 px strip. Setting marqueeY to the last index stops this block from
            // repeating.
            if (marqueeY != animFramesD.length - 1)
            {
                cursorSprite.drawGroup(g, animFramesD[animFramesD.length - 1], 64, 96, 0, 0, 0);
                marqueeY = animFramesD.length - 1;
                g.setClip(0, 150, 128, 10);
                paintMenu(g);
                cursorSprite.drawGroup(g, animFramesD[animFramesD.length - 1], 64, 96, 0, 0, 0);
                drawSoftKeys(g, 38, 37);
                g.setClip(0, 0, 128, 160);
                firstFrame = true;
            }
            drawAnimations(g);
        } else
        if (promptType == 4)
        {
            firstFrame = false;
            if (marqueeY == 0)
            {
                g.setClip(waveX - 2, 16, wavePhase + 4, 48);
                paintMenu(g);
                cursorSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
                g.setClip(0, 0, 128, 160);
                g.setClip(0, 150, 128, 10);
                paintMenu(g);
                drawSoftKeys(g, 40, 40);
                g.setClip(0, 0, 128, 160);
            }
            drawAnimations(g);

            // When the stage is done, the first round starts the round prompt. Later rounds show
            // text 123 and move to phase 7 for the offer reveal.
            if (marqueeX == 1)
            {
                fullRedraw = true;
                if (dealMade) startRoundPrompt();
                else
                {
                    showScrollText(123, "^" + strings[124], 120, -1);
                    promptType = 7;
                }
                marqueeY = 0;
                marqueeX = 1;
            }
            repaintNeeded = true;
        } else
        if (promptType == 7)
        {
            confirmShown = false;
            if (marqueeY == 0)
                drawSoftKeys(g, 38, 40);

            drawAnimations(g);

            if (revealFrame >= 1)
            {
                int y = 24;
                // The panel is redrawn only the first time (revealDelay still 0) or when a clear was
                // asked for, so characters added later are drawn over the existing panel.
                if (revealDelay == 0 || firstFrame)
                {
                    firstFrame = false;
                    g.setClip(waveX - 2, 12, wavePhase + 4, 42);
                    paintMenu(g);
                    g.setClip(0, 0, 128, 160);
                    drawFrame(g, 4, y, 120, 30);
                }
                // reveal the offer one character at a time
                String s3 = formatThousands(normalizePrice(formatPounds(dealChoice)));
                int digitsWidth = bankerSprite.measureText(s3);
                int endIndex = s3.length() - 1;
                // Publishes the last character index so updateState can stop once every character
                // has been revealed.
                revealDelay = endIndex;
                // Centers the text on the 128 px screen. Example: text 40 px wide starts at x 44.
                int startX = (128 - digitsWidth) >> 1;
                for (int i = 0; i <= blinkFrame; i++)
                {
                    String digit = "" + s3.charAt(i);
                    int digitWidth = bankerSprite.measureText(digit);
                    bankerSprite.drawText(g, digit, startX, 33);
                    startX += digitWidth;
                }
            }
        } else
        if (promptType == 8)
        {
            if (fullRedraw)
            {
                setInputDelay(3);
                int y2 = 21;
                g.setColor(backgroundGradient[10]);
                g.fillRect(4, y2, 117, 25);
                phoneSprite.drawGroup(g, 0, 4, y2, 0, 0, 0);
                String s3 = normalizePrice(formatPounds(dealChoice));
                int w = hostSprite.measureText(s3);
                hostSprite.drawText(g, s3, 64 - (w >> 1), 33);
                phoneSprite.drawGroup(g, 7, 51, 106, 0, 0, 0);
                drawSoftKeys(g, 38, 39);
                firstFrame = false;
                fullRedraw = false;
            }
            // Erases the two 16x10 slider spots before redrawing the buttons for this frame.
            clearSliderArea(g);
            titleFrame = moveSlider(titleFrame);
            // The selected button's fill cycles through one of the backgroundGradient shade bands. The
            // other button gets a fixed fill, and lr selects its frame variant.
            if (soundEnabled)
            {
                g.setColor(backgroundGradient[1]);
                g.fillRect(4, 89, 49, 12);
                g.setColor(backgroundGradient[titleFrame + 5 - 1]);
                g.fillRect(75, 89, 49, 12);
                drawChoiceHighlight(g);
                phoneSprite.drawGroup(g, 3, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 5 + menuIndex, 73, 88, 0, 0, 0);
            }
            else
            {
                g.setColor(backgroundGradient[7]);
                g.fillRect(75, 89, 49, 12);
                g.setColor(backgroundGradient[titleFrame - 1]);
                g.fillRect(4, 89, 49, 12);
                phoneSprite.drawGroup(g, 1 + menuIndex, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 4, 73, 88, 0, 0, 0);
            }
            // Starts track 2 unless it is already playing or track 7 is playing.
            if (currentSound != 2 && !confirmShown && promptType != 10 && currentSound != 7)
                playMusicTrack(2);
        } else
        if (promptType == 10)
        {
            titleFrame = moveSlider(titleFrame);
            drawAnimations(g);
            clearSliderArea(g);
            if (soundEnabled)
            {
                g.setColor(backgroundGradient[1]);
                g.fillRect(4, 89, 42, 12);
                g.setColor(backgroundGradient[titleFrame + 5 - 1]);
                g.fillRect(82, 89, 42, 12);
                phoneSprite.drawGroup(g, 10, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 12 + menuIndex, 80, 88, 0, 0, 0);
            }
            else
            {
                g.setColor(backgroundGradient[7]);
                g.fillRect(82, 89, 42, 12);
                g.setColor(backgroundGradient[titleFrame - 1]);
                g.fillRect(4, 89, 42, 12);
                phoneSprite.drawGroup(g, 8 + menuIndex, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 11, 80, 88, 0, 0, 0);
            }
            drawSoftKeys(g, 38, 39);
        } else
        if (promptType == 9)
        {
            drawAnimations(g);

            // Once two pages' worth of text progress has passed, it waits eight more frames and
            // then ends the session.
            if (blinkTimer >= 2 * difficulty)
                if (menuCursor++ > 7)
                    finishSession();
            repaintNeeded = true;
        }
        paintBlinkCursor(g);
    }

    private void paintHeader(Graphics g)
    {
        clearScreen(g);
        iconSprite.drawGroup(g, 0, 64, 100, 0, 0, 0);
        // Uses background frame 1 from phase 3 onward, except in phase 9.
        int imageIndex2 = promptType >= 3 && promptType != 9 ? 1 : 0;
        valueFont.drawGroup(g, imageIndex2, 64, 80, 0, 0, 0);
    }

    private void clearSliderArea(Graphics g)
    {
        int startX = 93;
        g.setClip(startX, 102, 16, 10);
        paintMenu(g);
        cursorSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
        g.setClip(0, 0, 128, 160);

        startX = 23;

        g.setClip(startX, 102, 16, 10);
        paintMenu(g);
        cursorSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
        g.setClip(0, 0, 128, 160);
    }

    private void startGame2()
    {
        revealStep = 0;
        confirmShown = false;
        // When the case count plus one is 2, this is the first round, which goes straight into
        // play. Any other count shows the results screen.
        int l = countRemaining() + 1;
        if (l == 2)
        {
            smallFont = null;
            fullRedraw = true;
            dealMade = true;
            beginPlay();
            marqueeY = 0;
            marqueeX = 8;
            repaintNeeded = true;
        } else {
            showResults();
        }
    }

    private void beginPlay()
    {
        promptType = 3;
        playMusicTrack(6);
    }

    private void startRoundPrompt()
    {
        marqueeX = 1;
        menuCursor = 0;
        marqueeSpeed = 0;
        blinkTimer = 0;
        screenTimer = 0;
        promptType = 10;
        fullRedraw = true;
        showScrollText(143, "", 120, -1);
    }

    // bounces the value between 1 and 5
    private int moveSlider(int i) {
        // Starting from 1 while climbing, the values run 1,2,3,4,5,4,3,2,1,1,2,... The value 1
        // repeats once because the turn at the bottom returns 1 again.
        if (!menuOpen) {
            if (i++ > 3) {
                i = 5;
                menuOpen = true;
            }
        } else {
            if (i-- < 2) {
                i = 1;
                menuOpen = false;
            }
        }
        return i;
    }

    private void nextPage()
    {
        menuCursor = 0;
        // Moves to the next page of wrapped lines. After the last page, it shows the results
        // screen.
        if (language + difficulty < overlayTexts.length)
        {
            language += difficulty;
            blinkTimer = 0;
            firstFrame = true;
        } else
        {
            animStep = 0;
            showResults();
        }
        repaintNeeded = true;
    }

    private void nextPageOrFinish()
    {
        menuCursor = 0;
        if (language + difficulty < overlayTexts.length)
        {
            blinkTimer = 0;
            language += difficulty;
            // Five-line text is shown three lines per page. The page height becomes 3*8+6 = 30 and
            // the offset becomes 50-30-1-2 = 17.
            if (overlayTexts.length == 5) {
                difficulty = 3;
                waveSpeed = difficulty * 8 + 6;
                waveY = 50 - waveSpeed - 1 - 2;
            }
            firstFrame = true;
        } else
        {
            // After the last page, play begins with marqueeX set to 8.
            fullRedraw = true;
            beginPlay();
            marqueeX = 8;
        }
        repaintNeeded = true;
    }

    private void showRandomPrompt()
    {
        menuCursor = 1;
        // Level 2 picks one of strings 114..115; other levels pick one of 116..122.
        if (currentRound == 2) showScrollText(114 + (Math.abs(random.nextInt()) % 2), "", 120, 1);
        else showScrollText(116 + (Math.abs(random.nextInt()) % 7), "", 120, 1);

        promptType = 5;
        stopMusic();
        marqueeY = 0;
        repaintNeeded = true;
    }

    private void showResults()
    {
        animStep = 0;
        marqueeX = 1;
        marqueeY = 0;
        screenTimer = 0;
        caseSelected = true;
        animDirection = 1;
        setPlayState(2);

        if (casesToOpen == 1)
            prizeLine = strings[76] + " " + casesToOpen + strings[77];
        else
        if (casesToOpen < 5)
            prizeLine = strings[76] + " " + casesToOpen + strings[78];
        else
            prizeLine = strings[76] + " " + casesToOpen + strings[79];

        zoomHeight = font.measureText(prizeLine);
        zoomWidth = 138;
        offerLine = (strings[75]);
        offerLine = replaceAll(offerLine, "%N", currentRound + "");
        offerLine = replaceAll(offerLine, "%S", "" +
                strings[currentRound > 1 ? 205 : 204]);
        zoomY = font.measureText(offerLine);
        // Positions the message relative to the status line. Example: widths 80 and 60 give
        // -10-20-30 = -60.
        zoomX = -10 - (zoomHeight - zoomY) - zoomY / 2;
        overlayTexts = null;

        menuIndex = 0;
        openedCount = 0;

        soundEnabled = true;
        promptType = 2;
        SpriteFont.animating = false;
        repaintNeeded = true;
    }

    private void startLevel()
    {
        // Sets the balance from the chosen cell's value, scaled by 100 when selectedCase is above -1,
        // as in getPrice.
        if (selectedCase > -1) recordId = priceTable[selectedCase] * 100;
        else recordId = priceTable[selectedCase];
        dealMade = false;
        gameOver = false;
        blinkPeriod = 6;
        roundOver = true;
        marqueeSpeed = 0;
        blinkTimer = 0;
        menuCursor = 0;
        setPlayState(9);
        offscreenReady = true;
        // Drops the offer sprites, which are reloaded from "/bo" when phase 8 starts.
        phoneSprite = null;
        promptType = 1;
        menuCursor = 0;
    }

    private void updateState()
    {
        if (promptType == 1)
        {
            // The counter must exceed 8, so the page turns on the tenth call.
            if (menuCursor++ > 8)
                nextPage();
            // Track 0 starts from the second call on; animStep is then pinned at 2.
            if (animStep++ >= 1 && currentSound != 0)
            {
                playMusicTrack(0);
                animStep = 2;
            }
        } else
        if (promptType == 2)
        {
            if (menuCursor++ > 8)
                nextPageOrFinish();
        } else
        if (promptType == 5)
            advanceListIndex();
        else
        if (promptType == 7) {
            // Phase 7 goes through revealFrame steps in order. Step 0 waits, then wraps strings[125]
            // to 120 px. Step 1 is a single pass. Step 2 reveals one character every tenth call.
            // Any later step then moves to phase 8.
            if (revealFrame < 1)
            {
                if (menuCursor++ > 7)
                {
                    menuCursor = 1;
                    revealFrame++;
                    overlayTexts = null;
                    overlayTexts = caseSprite.wrapText(strings[124 + revealFrame], 120);
                    blinkTimer = 0;
                    difficulty = overlayTexts.length;
                    repaintNeeded = true;
                    return;
                }
            }
            else if (revealFrame == 1)
            {
                menuCursor = 1;
                blinkTimer = 0;
                revealFrame++;
                repaintNeeded = true;
                return;
            }
            else if (revealFrame == 2)
            {
                // The counter is reset to 1, so the next reveal happens when it reaches 10, ten
                // calls later.
                if (menuCursor++ % 10 == 0) {
                    blinkFrame++;
                    menuCursor = 1;
                    // Going past the last index moves to the next step and steps back, so
                    // paintScreen2 never reads beyond the text.
                    if (blinkFrame > revealDelay)
                    {
                        revealFrame++;
                        blinkFrame--;
                    }
                    repaintNeeded = true;
                    return;
                }
            }
            else
            if (menuCursor++ % 10 == 0)
            {
                // Resets the reveal state for the next offer and loads the offer buttons and a
                // digit font with glyphs "£0123456789,P." from "/bo".
                blinkFrame = revealFrame = revealDelay = 0;
                promptType = 8;
                fullRedraw = true;
                loadResourceFile("/bo");
                phoneSprite = loadFont(0, 0, null);
                hostSprite = loadFont(1, 0, "£0123456789,P.");
                releaseResourceTable();
                repaintNeeded = true;
                return;
            }
        } else
        if (promptType == 8)
            toggleBlink();
        else
        if (promptType == 10)
            toggleBlinkTimer();
    }

    /*
     * Drives a Canvas-based screen flow in which handleState reads the key code in keyAction and,
     * according to promptType, changes the mode, screen and animation state. Sprite animations are
     * chosen by bits in marqueeX and advanced one frame per call through shared counters (marqueeY,
     * screenTimer, menuCursor, marqueeSpeed, blinkTimer). Each step sets repaintNeeded to ask for another
     * paint. A result screen is built in timed stages on an off-screen 128x160 back buffer, then
     * copied to the display with live overlays such as sparkles, a blinking prompt and a text box.
     * Helpers format integer amounts as pound strings with '.' thousands separators, and
     * releaseResources drops loaded sprites and resets result-screen state before another screen is
     * shown.
     */

    /**
     * Dispatches keyAction by promptType. Each branch returns after acting, and keys that do not
     * match the current mode are ignored. Key 18 calls showMenu in most modes, and keys 6 and 17
     * share one action.
     */
    private void handleState() {
        if (promptType == 1) {
            if (keyAction == 18) {
                showMenu();
                return;
            }
            if (keyAction == 17 || keyAction == 6) {
                nextPage();
                return;
            }
            if (keyAction == 19) {
                showResults();
                return;
            }
        } else if (promptType == 2) {
            if (keyAction == 18) {
                showMenu();
                return;
            }
            if (keyAction == 17 || keyAction == 6) {
                nextPageOrFinish();
                return;
            }
            if (keyAction == 19) {
                // Setting dirty forces a full redraw of the scene before animation D (bit 8) plays
                // over it.
                fullRedraw = true;
                beginPlay();
                marqueeX = 8;
                repaintNeeded = true;
                return;
            }
        } else if (promptType == 3) {
            if (keyAction == 6) {
                // Clearing SpriteFont.animating makes drawRevealScreen run drawAnimations again
                // instead of painting smallFont.
                showRandomPrompt();
                marqueeX = 64;
                fullRedraw = true;
                SpriteFont.animating = false;
                return;
            }
        } else if (promptType == 4) {
            if (keyAction == 6) {
                if (dealMade) {
                    startRoundPrompt();
                } else {
                    // Except on a first run, the text from strings[123] and strings[124] is shown
                    // and the mode moves to 7, where only key 18 is handled.
                    showScrollText(123, "^" + strings[124], 120, -1);
                    promptType = 7;
                }
                // Both paths reset marqueeY and select the spin alone, so the next sequence
                // starts from its first frame.
                marqueeY = 0;
                marqueeX = 1;
                fullRedraw = true;
                return;
            }
        } else if (promptType == 5) {
            // In mode 5 keys count only once helpShown is set.
            if (helpShown) {
                if (keyAction == 18) {
                    showMenu();
                    return;
                }
                if (keyAction == 19) {
                    // Pushing bonus past the end makes advanceListIndex take its final branch at
                    // once, skipping the remaining pages; menuCursor 8 already exceeds its
                    // threshold of 7, so the step happens on this call.
                    language = overlayTexts.length + 1;
                    menuCursor = 8;
                    advanceListIndex();
                    return;
                }
                if (keyAction == 6 || keyAction == 17) {
                    menuCursor = 8;
                    advanceListIndex();
                    return;
                }
            }
        } else if (promptType == 7) {
            if (keyAction == 18) {
                showMenu();
                return;
            }
        } else if (promptType == 8) {
            // While exiting, keys are ignored so the flash run by drawChoiceHighlight can finish.
            if (!confirmShown) {
                handleMenuSelect();
                return;
            }
        } else {
            if (promptType == 10) {
                handleConfirmSelect();
                return;
            }
            if (promptType == 9) {
                if (keyAction == 18) {
                    showMenu();
                    return;
                }
                if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
                    finishSession();
                }
            }
        }
    }

    /**
     * With a saved balance, moves to screen 9 and sets cancelled so that stage 1 of
     * drawResultScreen clears the session and saves exactly once; otherwise a new game starts
     * through startGame2.
     */
    private void finishSession() {
        menuCursor = 0;
        if (saveNeeded) {
            smallFont = null;
            menuCursor = 0;
            blinkTimer = 0;
            marqueeSpeed = 0;
            setPlayState(9);
            offscreenReady = true;
        } else {
            startGame2();
        }
    }

    /**
     * Pages through overlayTexts once menuCursor passes 7. Example: 5 lines, difficulty 2,
     * bonus 0: the first step gives bonus 2 with one line per page, then 3 and 4. At bonus 4, 4 +
     * 1 is not below 5, so the mode becomes 4 and animation E (bit 16) starts from index 0.
     */
    private void advanceListIndex() {
        if (language + difficulty < overlayTexts.length) {
            if (menuCursor++ > 7) {
                language += difficulty;
                menuCursor = 0;
                marqueeX = 64;
                blinkTimer = 0;
                difficulty = 1;
                repaintNeeded = true;
                firstFrame = true;
            }
        } else if (menuCursor++ > 7) {
            menuCursor = 0;
            repaintNeeded = true;
            promptType = 4;
            marqueeY = 0;
            marqueeX = 16;
        }
    }

    /**
     * Flips menuIndex between 0 and 1 every eighth call: menuCursor counts 0 to 7, and the
     * test passes when it reads 7.
     */
    private void toggleBlink() {
        if (menuCursor++ > 6) {
            menuCursor = 0;
            if (menuIndex == 0) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            repaintNeeded = true;
        }
    }

    private void handleMenuSelect() {
        repaintNeeded = true;
        // Keys 5, 7, 15 and 16 all switch between the two choices.
        if (keyAction == 5 || keyAction == 7 || keyAction == 15 || keyAction == 16) {
            soundEnabled = !soundEnabled;
        } else if (keyAction == 19) {
            menuCursor = 0;
            setPlayState(3);
            animDirection = 2;
            lastPromptType = 1;
        } else if (keyAction == 18) {
            showMenu();
        } else if (keyAction == 17 || keyAction == 6) {
            // The left choice starts the exit flash drawn by drawChoiceHighlight. overlayTexts
            // must be non-null here. blinkTimer of twice its line count stops advanceSpinFrame
            // whenever that count is at least difficulty.
            if (soundEnabled) {
                confirmShown = true;
                repaintNeeded = true;
                menuCursor = 0;
                blinkTimer = 2 * overlayTexts.length;
                if (currentSound != 7) {
                    playMusicTrack(7);
                }
            } else {
                smallFont = null;
                // The other choice records cash as recordId and sets saveNeeded, which makes the
                // result screen use its saved-balance texts and comparison; the mode ends at 9.
                recordId = dealChoice;
                saveNeeded = true;
                blinkPeriod = 6;
                menuCursor = 0;
                promptType = 1;
                phoneSprite = null;
                roundOver = true;
                promptType = 9;
                menuCursor = 0;
                fullRedraw = true;
                showScrollText(-1, pickMessageB(), 120, -1);
                if (currentSound != 8) {
                    playMusicTrack(8);
                }
            }
        }
    }

    /**
     * Same eight-call toggle as toggleBlink, but counted with screenTimer so menuCursor is left
     * alone.
     */
    private void toggleBlinkTimer() {
        if (screenTimer++ > 6) {
            screenTimer = 0;
            if (menuIndex == 0) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Toggle and back keys work as in handleMenuSelect. On confirm, the non-left choice first
     * takes cellValues[pickedCell] as selectedCase and pickedCell + 1 as a 1-based
     * playerCase; the left choice calls startLevel with them unchanged.
     */
    private void handleConfirmSelect() {
        repaintNeeded = true;
        if (keyAction == 5 || keyAction == 7 || keyAction == 15 || keyAction == 16) {
            soundEnabled = !soundEnabled;
        } else if (keyAction == 19) {
            menuCursor = 0;
            animDirection = 2;
            setPlayState(3);
            lastPromptType = 1;
            fullRedraw = true;
            firstFrame = true;
        } else if (keyAction == 18) {
            showMenu();
        } else if (keyAction == 17 || keyAction == 6) {
            if (!soundEnabled) {
                selectedCase = cellValues[pickedCell];
                playerCase = pickedCell + 1;
                startLevel();
            } else {
                startLevel();
            }
        }
    }

    /**
     * Before exiting, fills the choice box with titleGradient[titleFrame + 4]. During exit it
     * flashes the box: revealStep 0 uses backgroundGradient[12] and 1 uses backgroundGradient[23]. The phase
     * advances every third call, because menuCursor++ > 1 passes on its third count. From phase
     * 2 the mode becomes 9 and the result text is shown.
     */
    private void drawChoiceHighlight(Graphics graphics) {
        if (!confirmShown) {
            graphics.setColor(titleGradient[titleFrame + 5 - 1]);
            graphics.fillRect(75, 89, 49, 12);
            return;
        }
        if (revealStep <= 1) {
            int colorIndex = 23;
            if (revealStep % 2 == 0) {
                colorIndex = 12;
            }
            graphics.setColor(backgroundGradient[colorIndex]);
            graphics.fillRect(75, 89, 49, 12);
        } else {
            promptType = 9;
            menuCursor = 0;
            fullRedraw = true;
            showScrollText(-1, pickMessageB(), 120, -1);
        }
        if (menuCursor++ > 1) {
            revealStep++;
            menuCursor = 0;
        }
        menuIndex = 0;
        repaintNeeded = true;
    }

    // Each bit of marqueeX selects one animation to draw and advance.
    public final void drawAnimations(Graphics graphics) {
        // Bit 128 collapses the mask before the other bits are tested, so only the spin is drawn
        // on this call.
        if ((marqueeX & 128) != 0) {
            marqueeX = 1;
            repaintNeeded = true;
        }
        if ((marqueeX & 2) != 0) {
            // Each sequence restores the background inside its own clip and draws there, then
            // widens the clip back to the full 128x160 screen so later drawing is not cut off.
            graphics.setClip(32, 85, 60, 62);
            paintMenu(graphics);
            cursorSprite.drawGroup(graphics, animFramesA[marqueeY], 64, 96, 0, 0, 0);
            advanceAnimA();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((marqueeX & 4) != 0) {
            graphics.setClip(32, 85, 60, 62);
            paintMenu(graphics);
            cursorSprite.drawGroup(graphics, animFramesB[marqueeY], 64, 96, 0, 0, 0);
            advanceAnimB();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((marqueeX & 32) != 0) {
            // The overlay is redrawn only when screenTimer is 0, which happens on the first call and
            // on the call after a delay expires; the sequence still advances on every call.
            if (screenTimer == 0) {
                graphics.setClip(48, 130, 110, 78);
                paintMenu(graphics);
                cursorSprite.drawGroup(graphics, 13, 64, 96, 0, 0, 0);
                // Frame 34 + (playerCase - 1) is chosen by cost, so playerCase 1 draws frame
                // 34.
                smallDigitFont.drawGroup(graphics, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
                cursorSprite.drawGroup(graphics, pattern2[marqueeY], 64, 96, 0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
            }
            advanceAnimC();
        }
        // Bits 1 and 64 draw the same spin, and marqueeSpeed picks which part of frame 14 is shown.
        // With both bits set, advanceSpinFrame runs twice per call and the spin runs twice as
        // fast.
        if ((marqueeX & 1) != 0) {
            graphics.setClip(57, 72, 17, 15);
            cursorSprite.drawCell(graphics, 14, marqueeSpeed, 64, 96, 0, 0, 0);
            advanceSpinFrame();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((marqueeX & 64) != 0) {
            graphics.setClip(57, 72, 17, 15);
            cursorSprite.drawCell(graphics, 14, marqueeSpeed, 64, 96, 0, 0, 0);
            advanceSpinFrame();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((marqueeX & 8) != 0) {
            graphics.setClip(14, 62, 78, 90);
            paintMenu(graphics);
            cursorSprite.drawGroup(graphics, animFramesD[marqueeY], 64, 96, 0, 0, 0);
            advanceAnimD();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((marqueeX & 16) != 0) {
            graphics.setClip(14, 62, 78, 90);
            paintMenu(graphics);
            cursorSprite.drawGroup(graphics, animFramesE[marqueeY], 64, 96, 0, 0, 0);
            advanceAnimE();
            graphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Counts spin cycles in blinkTimer and stops after 2 * difficulty of them. marqueeSpeed steps
     * through 0 to 2, one step every seventh call, and a cycle ends when it passes 2. Example:
     * difficulty 2 gives 4 cycles of 21 calls. On the last cycle marqueeSpeed stays at 3 to hold the
     * final part, and if offsetLimit is 63, animation A (bit 2) is added.
     */
    private void advanceSpinFrame() {
        if (blinkTimer < 2 * difficulty) {
            if (menuCursor++ > 5) {
                marqueeSpeed++;
                menuCursor = 0;
            }
            if (marqueeSpeed > 2) {
                blinkTimer++;
                marqueeSpeed = 0;
                if (offsetLimit == 63 && blinkTimer >= 2 * difficulty) {
                    marqueeX |= 2;
                }
                if (blinkTimer >= 2 * difficulty) {
                    marqueeSpeed = 3;
                }
            }
        }
        // Set even after the spin stops, so the caller keeps being asked to paint.
        repaintNeeded = true;
    }

    /**
     * After its three frames the mask drops to the spin alone (1) and the index returns to 0.
     */
    private void advanceAnimA() {
        if (screenTimer++ > animDelaysA[marqueeY]) {
            marqueeY++;
            if (marqueeY > animFramesA.length - 1) {
                marqueeX = 1;
                marqueeY = 0;
            }
            screenTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Loops: after the last frame the index wraps to 0 and bit 4 stays set.
     */
    private void advanceAnimB() {
        if (screenTimer++ > animDelaysB[marqueeY]) {
            marqueeY++;
            if (marqueeY > animDelaysB.length - 1) {
                marqueeY = 0;
            }
            screenTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * A single frame held for six calls (delay 4), then only the spin remains.
     */
    private void advanceAnimC() {
        if (screenTimer++ > animDelaysC[marqueeY]) {
            marqueeY++;
            if (marqueeY > animDelaysC.length - 1) {
                marqueeX = 1;
                marqueeY = 0;
            }
            screenTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * On passing the end, the index steps back so the last frame stays valid and keeps being
     * drawn. Control then passes to spin bit 64 with marqueeSpeed and menuCursor reset.
     */
    private void advanceAnimD() {
        if (screenTimer++ > animDelaysD[marqueeY]) {
            marqueeY++;
            if (marqueeY > animDelaysD.length - 1) {
                marqueeY--;
                marqueeX = 64;
                marqueeSpeed = 0;
                menuCursor = 0;
            }
            screenTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Works like advanceAnimD but hands over to bit 1; animFramesE needs at least as many entries
     * as animDelaysE, because drawing indexes it with the same marqueeY.
     */
    private void advanceAnimE() {
        if (screenTimer++ > animDelaysE[marqueeY]) {
            marqueeY++;
            if (marqueeY > animDelaysE.length - 1) {
                marqueeY--;
                marqueeX = 1;
                marqueeSpeed = 0;
                menuCursor = 0;
            }
            screenTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Redraws the whole scene only when dirty. While SpriteFont.animating is set, it paints
     * smallFont and sets dirty again so the next frame starts from a fresh scene; otherwise it
     * runs drawAnimations. Track 12 starts on the sixth animating frame, because animStep only
     * counts while track 12 is not active and the post-increment compares its old value with 5.
     */
    private void drawRevealScreen(Graphics graphics) {
        if (fullRedraw) {
            clearScreen(graphics);
            iconSprite.drawGroup(graphics, 0, 64, 100, 0, 0, 0);
            valueFont.drawGroup(graphics, 0, 64, 80, 0, 0, 0);
            cursorSprite.drawGroup(graphics, 0, 64, 96, 0, 0, 0);
            cursorSprite.drawGroup(graphics, 13, 64, 96, 0, 0, 0);
            smallDigitFont.drawGroup(graphics, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
            drawSoftKeys(graphics, 38, 37);
            fullRedraw = false;
        }
        if (!SpriteFont.animating) {
            drawAnimations(graphics);
        } else {
            if (currentSound != 12 && animStep++ == 5) {
                playMusicTrack(12);
            }
            smallFont.render(graphics, 0, 0);
            fullRedraw = true;
        }
        repaintNeeded = true;
    }

    /**
     * Once SpriteFont.animating clears, waits 21 more calls before calling finishReveal. Because
     * of the short-circuit, menuCursor does not count while the animation runs.
     */
    private void waitForReveal() {
        if (!SpriteFont.animating && menuCursor++ > 20) {
            finishReveal();
            blinkTimer = 0;
            SpriteFont.animating = false;
        }
    }

    /**
     * Keys 19, 6 and 17 skip the wait and finish the reveal at once.
     */
    private void handleRevealKey() {
        if (keyAction == 18) {
            showMenu();
        } else if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
            finishReveal();
            SpriteFont.animating = false;
        }
    }

    /**
     * With gameOver set, scores the round into cash and switches to mode 2 with revealY -1 and a
     * two-line page starting at bonus 0. Setting blinkTimer to 0 restarts the spin for 4 cycles.
     */
    private void finishReveal() {
        if (!gameOver) {
            setPlayState(2);
            restartLoading();
            animDirection = 1;
        } else {
            showRemaining();
            menuCursor = 0;
            revealY = -1;
            setPlayState(4);
            restartLoading();
            dealChoice = getPrice();
            promptType = 2;
            difficulty = 2;
            blinkTimer = 0;
            language = 0;
        }
    }

    // Builds the result screen in stages (slideTimer 0..4) on the back buffer, then shows it.
    public final void drawResultScreen(Graphics graphics) {
        repaintNeeded = true;
        firstFrame = false;
        // Stage timing: stage 2 lasts 22 calls, and stages 0 and 1 last 12 (menuCursor++ > 10).
        // Stage 3 sets menuCursor to 11 below, so it advances on the next call and is drawn
        // once. Stage 4 is final.
        if (slideTimer == 2) {
            if (menuCursor++ > 20) {
                menuCursor = 0;
                slideTimer++;
            }
        } else if (menuCursor++ > 10 && slideTimer < 4) {
            menuCursor = 0;
            slideTimer++;
        }
        // Resources load on the first call after releaseResources cleared labelFont; all staged
        // drawing goes to the new back buffer.
        if (labelFont == null) {
            offscreenImage = Image.createImage(128, 160);
            this.offscreenGraphics = offscreenImage.getGraphics();
            loadResourceFile("/c");
            labelFont = loadFont(0, 0, null);
            releaseResourceTable();
            loadResourceFile("/cf");
            menuFont = loadFont(0, 0, "£0123456789,P.");
            releaseResourceTable();
            System.currentTimeMillis();
        }
        try {
            int unusedX = 0;
            int unusedY = 0;
            int priceValue;
            int cashValue;
            // Price and cash are put on one scale before comparing. With selectedCase 0 or more,
            // cash is divided by 100, so cash 25000 gives 250, which is affordable against a price
            // of 200 when saveNeeded is set.
            if (selectedCase > -1) {
                priceValue = priceTable[Math.abs(selectedCase)] * 100;
                cashValue = dealChoice / 100;
            } else {
                priceValue = priceTable[Math.abs(selectedCase)];
                cashValue = dealChoice;
            }
            int[] pair = {priceValue, dealChoice};
            Object placeholder = null;
            Object placeholder2 = null;
            if (saveNeeded) {
                if (cashValue >= priceTable[Math.abs(selectedCase)]) {
                    paused = true;
                } else {
                    paused = false;
                    // When the price is not affordable, clearing dirty skips the slide-in setup,
                    // so the text box appears at once.
                    fullRedraw = false;
                }
            } else if (priceTable[Math.abs(selectedCase)] >= cashValue) {
                paused = true;
            } else {
                paused = false;
                fullRedraw = false;
            }
            int unusedCount = 0;
            // Stage 0 draws the header: two strings chosen by saveNeeded, then cash. Each is centred
            // at (128 - width) >> 1, since subtraction binds tighter than the shift, so a 40-pixel
            // string starts at x 44.
            if (slideTimer == 0) {
                clearScreen(this.offscreenGraphics);
                drawBackground(this.offscreenGraphics);
                String text = strings[saveNeeded ? 148 : 145];
                font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 2);
                String text1 = strings[saveNeeded ? 149 : 146];
                font.drawText(this.offscreenGraphics, text1, 128 - font.measureText(text1) >> 1, 11);
                String text2 = formatThousands(formatPounds(dealChoice));
                menuFont.drawText(this.offscreenGraphics, text2, 128 - menuFont.measureText(text2) >> 1, 20);
            } else if (slideTimer == 1) {
                String text = strings[151];
                font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 80);
                String text1 = strings[152];
                font.drawText(this.offscreenGraphics, text1, 128 - font.measureText(text1) >> 1, 89);
                // Clearing cancelled before the calls makes the session clear and save happen only
                // once.
                if (this.offscreenReady) {
                    this.offscreenReady = false;
                    shiftBetHistory();
                    recordRoundResult();
                }
            } else if (slideTimer == 2) {
                // Repaints only the band from y 42 to 126, keeping the header drawn in stage 0.
                this.offscreenGraphics.setClip(0, 42, 128, 84);
                clearScreen(this.offscreenGraphics);
                drawBackground(this.offscreenGraphics);
                this.offscreenGraphics.setClip(0, 0, 128, 160);
                if (saveNeeded) {
                    String text = formatPounds(dealFrame);
                    font.drawText(this.offscreenGraphics, formatThousands(text), 128 - font.measureText(text) >> 1, 149);
                    String text1 = strings[153];
                    font.drawText(this.offscreenGraphics, text1, 128 - font.measureText(text1) >> 1, 141);
                }
                // Saving and restoring menuCursor around drawPanel keeps the stage-2 timer
                // from being changed by that call.
                int savedFrames = menuCursor;
                drawPanel(this.offscreenGraphics);
                menuCursor = savedFrames;
                roundOver = true;
            } else if (slideTimer == 3) {
                // Stage 3 repaints from y 42 to the bottom of the screen before drawing the panel
                // again.
                this.offscreenGraphics.setClip(0, 42, 128, 160);
                clearScreen(this.offscreenGraphics);
                drawBackground(this.offscreenGraphics);
                this.offscreenGraphics.setClip(0, 0, 128, 160);
                drawPanel(this.offscreenGraphics);
                menuCursor = 11;
            } else if (slideTimer == 4 && roundOver) {
                drawPanel(this.offscreenGraphics);
            }
            // The buffer is copied, then the live overlays are drawn straight to the screen:
            // offscreenGraphics is switched to the screen Graphics and restored at the end, so the
            // back buffer holds only the staged content.
            if (!roundOver) {
                graphics.drawImage(offscreenImage, 0, 0, 20);
                Graphics savedGraphics = this.offscreenGraphics;
                this.offscreenGraphics = graphics;
                if (paused && !roundOver) {
                    // One hundred 3-pixel dots in the ten caseColors are drawn at new random
                    // positions each frame, with x from -3 to 124 and y from -3 to 156.
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 10; col++) {
                            this.offscreenGraphics.setColor(caseColors[col]);
                            this.offscreenGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3, Math.abs(random.nextInt()) % 160 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    drawPanel(this.offscreenGraphics);
                }
                if (!roundOver) {
                    if (paused) {
                        // For an affordable price the arrow alternates frames 0 and 1 in step with
                        // the prompt's blink; frame 2 and track 11 are used when the price is not
                        // affordable.
                        if (selectedOption < 3) {
                            labelFont.drawGroup(this.offscreenGraphics, 0, 64, 114, 0, 0, 0);
                        } else {
                            labelFont.drawGroup(this.offscreenGraphics, 1, 64, 114, 0, 0, 0);
                        }
                    } else {
                        if (currentSound != 11) {
                            playMusicTrack(11);
                        }
                        labelFont.drawGroup(this.offscreenGraphics, 2, 64, 114, 0, 0, 0);
                    }
                }
                if (!roundOver && !sliding) {
                    // selectedOption runs a seven-call cycle: the prompt shows while it reads 0, 1 or
                    // 2, and it wraps to 0 after reading 6.
                    if (selectedOption++ < 3) {
                        String text = strings[48];
                        font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 151);
                    } else if (selectedOption > 6) {
                        selectedOption = 0;
                    }
                }
                if (!roundOver && sliding) {
                    // On the first paused frame with an affordable price, the slide frame is
                    // placed at x 0 and dirty is cleared, so this setup runs once.
                    if (paused && fullRedraw) {
                        slideX = 0;
                        fullRedraw = false;
                    }
                    if (paused) {
                        cursorSprite.drawGroup(this.offscreenGraphics, 15, slideX, 80, 0, 0, 0);
                        if (!fullRedraw) {
                            this.offscreenGraphics.setClip(20, 97, 17, 15);
                            cursorSprite.drawCell(this.offscreenGraphics, 16, marqueeSpeed, 0, 80, 0, 0, 0);
                            advanceSpinFrame();
                            this.offscreenGraphics.setClip(0, 0, 128, 160);
                        }
                    } else {
                        fullRedraw = false;
                    }
                    if (!fullRedraw) {
                        // The text is wrapped to 120 pixels once and shown whole, with bonus 0 and
                        // difficulty set to the line count.
                        if (overlayTexts == null) {
                            if (!saveNeeded) {
                                overlayTexts = caseSprite.wrapText(strings[188], 120);
                            } else {
                                normalizePrice(formatThousands(formatPounds(dealChoice)));
                                overlayTexts = caseSprite.wrapText(strings[189], 120);
                            }
                            language = 0;
                            difficulty = overlayTexts.length;
                        }
                        // The box sits above y 80: for 3 lines the height is 28 and the top is 80
                        // - 28 - 12 = 40, with a box 30 high.
                        int height = difficulty * 8 + 4;
                        drawTextLines(this.offscreenGraphics, overlayTexts, 4, 80 - height - 1 - 2 - 9, 120, height + 2);
                        if (selectedOption++ < 3) {
                            String text = strings[48];
                            font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 151);
                        } else if (selectedOption > 6) {
                            selectedOption = 0;
                        }
                    }
                }
                this.offscreenGraphics = savedGraphics;
            } else {
                graphics.drawImage(offscreenImage, 0, 0, 20);
            }
        } catch (Exception ex) {
        }
        // Track 1 starts only when currentSound is not already 1, so later frames do not restart it.
        if (!roundOver && paused && currentSound != 1) {
            playMusicTrack(1);
        }
    }

    /**
     * Keeps whole pounds only: integer division drops the pence and truncates toward zero, so
     * 12345 gives "123£" and -150 gives "-1£".
     */
    public final String formatPounds(int cents) {
        int units = cents / 100;
        int unusedIndex = 0;
        Object placeholder = null;
        return "" + units + "£";
    }

    // Turns a pence value like "50P" into "0,50£" and moves a leading £ to the end.
    public static final String normalizePrice(String price) {
        int length;
        if ((length = price.length()) > 1) {
            if (price.charAt(length - 1) == 'P' && price.charAt(length - 2) >= '0' && price.charAt(length - 2) <= '9') {
                // The P must follow a digit. A single digit is padded, so "5P" becomes "0,05£".
                // Strings of one character or less come back unchanged.
                if (length <= 2) {
                    price = "" + "0" + "," + "0" + price.substring(0, length - 1) + "£";
                } else {
                    price = "" + "0" + "," + price.substring(0, length - 1) + "£";
                }
            } else if (price.charAt(0) == '£') {
                price = "" + price.substring(1) + "£";
            }
        }
        return price;
    }

    // Inserts '.' as thousands separators, keeping a leading or trailing £.
    public final String formatThousands(String price) {
        int hasLeading = 0;
        StringBuffer buffer;
        int hasTrailing = 0;
        if (price.charAt(0) == '£') {
            price = price.substring(1);
            hasLeading = 1;
        }
        if (price.charAt(price.length() - 1) == '£') {
            price = price.substring(0, price.length() - 1);
            hasTrailing = 1;
        }
        StringBuffer stringBuffer = buffer = new StringBuffer(price);
        // Both separators are placed from the original length; the second lands left of the first
        // dot, so its position is unaffected. "1234567" becomes "1.234.567", a ten-digit value
        // still gets only two, and an empty string or a lone £ makes charAt throw
        // StringIndexOutOfBoundsException.
        if (price.length() >= 4) {
            buffer.insert(price.length() - 3, '.');
            if (price.length() >= 7) {
                stringBuffer.insert(price.length() - 6, '.');
            }
        }
        String result = new String(stringBuffer);
        if (hasLeading != 0) {
            result = '£' + result;
        }
        if (hasTrailing != 0) {
            result = result + '£';
        }
        return result;
    }

    /**
     * Works in two steps. The first call with an affordable result that is not yet paused clears
     * overlayTexts and sets sliding, so drawResultScreen shows the slide-in and text. Later, once
     * blinkPeriod is at least 11 and dirty is clear, the music stops and the screen is left.
     */
    private void advanceResult() {
        if (!roundOver && fullRedraw && !sliding && paused) {
            overlayTexts = null;
            difficulty = 2;
            sliding = true;
        } else if (blinkPeriod >= 11 && !roundOver && !fullRedraw) {
            stopMusic();
            leaveResult();
        }
    }

    /**
     * subState takes savedSubState before resources go. The System.gc call between releasing and
     * reloading asks the VM to reclaim the dropped images before new ones load, and screen 12 is
     * then shown.
     */
    private void leaveResult() {
        baseOffset = -1;
        subState = savedSubState;
        releaseResources();
        System.gc();
        loadFonts();
        setScreen(12);
        keyAction = -1;
        repaintNeeded = true;
    }

    /**
     * Clearing labelFont together with offscreenImage makes the next drawResultScreen reload its
     * fonts and build a new buffer. Resetting slideTimer, sliding, slideX and roundOver lets it start
     * again from stage 0.
     */
    private void releaseResources() {
        splashImage = null;
        panelSprite = null;
        offscreenImage = null;
        phoneSprite = null;
        smallFont = null;
        slideTimer = 0;
        sliding = false;
        slideX = -65;
        menuCursor = 0;
        gameOver = false;
        blinkFrame = 0;
        dealMade = false;
        roundOver = false;
        iconSprite = null;
        panelSprite = null;
        smallDigitFont = null;
        labelFont = null;
        largeDigitFont = null;
        bankerSprite = null;
        phoneSprite = null;
        menuFont = null;
        boardSprite = null;
        hostSprite = null;
        moneyFont = null;
        digitFont = null;
        arrowSprite = null;
        cursorSprite = null;
        lineSpacing = 5;
    }

    /*
     * Runs a canvas that loads resources in stages over many repaints, then draws a price-reveal
     * panel, a five-item menu and word-wrapped message boxes. drawLoading and drawLoadingStep each run
     * one loading step per call, chosen by the shared static menuCursor, and raise progress, which
     * drawProgressBar draws as a bar. Every font is built by the same three calls: loadResourceFile,
     * then loadFont for each image index, then releaseResourceTable. Screen flow runs through static
     * state shared by all these methods (playState, screen, keyAction, repaintNeeded), and the
     * unlocked flags together with random choose which message string is shown.
     */
  /**
   * Holds the code of the key to act on; handleKeyInput and handleAction only react to specific
   * codes, so -1 does nothing.
   */

  /**
   * Draws the reveal panel as a timed sequence: blinkPeriod picks the group drawn, and menuCursor
   * decides when the stage moves on and what happens once it reaches 11.
   */
  private void drawPanel(Graphics g)
  {
    drawSoftKeys(g, 40, 40);
    int offsetX = 0; int offsetY = 0;

    // Two outlines, each one pixel inside the last, then the inside is filled with 0 (black),
    // giving a 100 by 84 black area with a two-tone border.
    g.setColor(-1188417);
    g.drawRect(12, 40, 103, 87);
    g.setColor(-7178423);
    g.drawRect(13, 41, 101, 85);
    g.setColor(0);
    g.fillRect(14, 42, 100, 84);

    largeDigitFont.drawGroup(g, this.blinkPeriod, 53 + optionCount, 72 + this.lineSpacing, 0, 0, 0);
    if (this.blinkPeriod < 8) {
      softKeysVisible = false;

      // Both sources hold 1-based values, so one is subtracted to pick a group counted up from 94.
      if (playState == 9)
      {
        largeDigitFont.drawGroup(g, 94 + playerCase - 1, 53 + optionCount + 3, 72 + this.lineSpacing - 12, 0, 0, 0);
      }
      else
        largeDigitFont.drawGroup(g, 94 + gridMap[cursorRow][cursorCol] - 1, 53 + optionCount + 3, 72 + this.lineSpacing - 12, 0, 0, 0);
    }
    String text;
    int textX;
    int textY;
    // At stage 10 the text is computed but not drawn; only the clip is reset to the full 128 by
    // 160 screen.
    if (this.blinkPeriod == 10)
    {
      text = currentPriceText();
      offsetY = 0; offsetX = 0;

      g.setClip(0, 0, 128, 160);
    }
    else if (this.blinkPeriod > 10)
    {
      text = currentPriceText();
      offsetY = 0; offsetX = 0;

      // Centres the text on x 68, then shifts it by optionCount - 9; text 40 pixels wide with optionCount 9
      // starts at 48.
      textX = 68 - (arrowSprite.measureText(text) >> 1) + (optionCount - 9);
      textY = 31 + this.lineSpacing + 33;

      arrowSprite.drawText(g, text, 0 + textX - 6, 16 + textY - 3 + 1);
    }

    // Below 11, menuCursor goes 0, then 1, then resets to 0 and raises blinkPeriod, so each stage
    // lasts two calls.
    if (this.blinkPeriod < 11)
    {
      if (menuCursor++ >= 1) {
        menuCursor = 0;
        ++this.blinkPeriod;
      }
    }
    else if (playState == 9) {
      if (menuCursor++ > 1) {
        roundOver = false;
      }
    } else if (menuCursor++ > 5) {
      if (playState == 2)
      {
        this.blinkPeriod = 6;
        roundOver = false;
        selectCard();
      }
    }
    else if ((menuCursor++ > 1) && (playState != 9)) {
      softKeysVisible = true;
      // gridMap gives a 1-based index into cellValues. A value under 13 plays track 4 and sets
      // waveActive; otherwise track 5 plays and initialized is set. pickMessageA later reads these
      // two flags.
      if (cellValues[(gridMap[lastRow][lastCol] - 1)] < 13) {
        if (this.currentSound != 4)
        {
          playMusicTrack(4);
          this.waveActive = true;
        }
      }
      else if (this.currentSound != 5)
      {
        playMusicTrack(5);
        this.waveDone = true;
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
   * from selectedCase, whose absolute value indexes priceTable.
   */
  private String currentPriceText()
  {
    String text = null;

    if (playState != 9)
    {
      text = formatPrice(cursorRow, cursorCol);
    }
    else
    {
      int value = 0;

      if (selectedCase > -1)
      {
        // The amount is multiplied by 100 and then shown either as P or divided back for £. A
        // table entry of 5 gives 500, shown as "5£"; entries below 1 stay in P.
        value = 100 * priceTable[Math.abs(selectedCase)];

        if (value < 100)
          text = new StringBuffer().append(value).append("P").toString();
        else
          text = new StringBuffer().append(value / 100).append("£").toString();
      }
      else {
        // A negative selectedCase uses the same table entry but always shows a P suffix; for
        // example, -3 reads priceTable[3].
        value = priceTable[Math.abs(selectedCase)];

        text = new StringBuffer().append(value).append("P").toString();
      }
      text = formatThousands(text);
    }

    return text;
  }

  /**
   * Builds titleFont from image 0 of the opened resource, mapping the glyphs in order to the
   * characters of the given string; the table is released straight after.
   */
  private void loadIgmsFont()
  {
    loadResourceFile("/igms");
    this.titleFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$/");
    releaseResourceTable();
    System.currentTimeMillis();
  }
  /**
   * Draws the menu over the backdrop, loading the high score font on first use. Items are the
   * strings at indices 15 to 19, each centred on x 64.
   */
  private void drawMenu(Graphics g) {
    g.setClip(0, 0, 128, 160);

    if (this.titleFont == null)
      loadIgmsFont();
    int item;
    String str;
    int offsetY;
    clearScreen(g);
    drawBackground(g);

    int x = 0; offsetY = 0;
    int row = 0;

    for (item = 15; item <= 19; ++item)
    {
      str = strings[item];

      // Item 16 gets strings[11] or strings[12] appended, depending on loading, so its label
      // shows the current music setting.
      if (item == 16)
      {
        if (loading)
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

      if (this.subState == item)
      {
        // selection arrows on both sides of the highlighted item
        font.drawCell(g, 1, 0, x - 6 - transitionMode - 3, offsetY, 0, 0, 0);
        // The right arrow uses the same cell with argument 1 instead of 0, and both arrows move
        // outward by transitionMode, which updateBounce animates.
        font.drawCell(g, 1, 0, x + strWidth + 6 + transitionMode + 3, offsetY, 1, 0, 0);

        updateBounce(1);
      }

      ++row;
    }

    drawSoftKeys(g, 34, 40);

    // Set on every draw so the arrow animation keeps repainting.
    repaintNeeded = true;
  }
  /**
   * Moves the highlight through 15 to 19 and wraps at both ends: up from 15 goes to 19, down from
   * 19 goes to 15. Keys 6, 17 and 18 run the highlighted item.
   */
  private void handleKeyInput() {
    switch (keyAction)
    {
    case 3:
    case 13:
      this.subState -= 1;

      if (this.subState < 15)
        this.subState = 19;
      repaintNeeded = true;
      return;
    case 9:
    case 14:
      this.subState += 1;

      if (this.subState > 19)
        this.subState = 15;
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
   * Runs the item in subState. Several choices act differently when cleared is set, usually going
   * to another screen and playing track 9. Afterwards, track 9 plays whenever playState is above
   * 1.
   */
  private void selectMenuItem()
  {
    switch (this.subState)
    {
    case 15:
      this.fullRedraw = true;
      if (this.leftHeld) {
        screen = 9;
        playMusicTrack(9);
      }
      else {
        // loaded is set here unless baseOffset is 2; setPlayState then returns to the screen saved in
        // currentOffset.
        if (baseOffset != 2) firstFrame = true;
        setPlayState(currentOffset);
      }
      System.currentTimeMillis();
      break;
    case 16:
      loading = (!loading);
      // Playback is stopped at once when music is switched off; switching it on starts nothing
      // here.
      if (!loading) stopMusic();

      if (this.leftHeld)
        playMusicTrack(9);
      break;
    case 17:
      this.fullRedraw = true;
      // subState is reset so the screen in screen does not start with a menu index still in
      // it.
      this.subState = 0;
      screen = 24;

      if (this.leftHeld)
        playMusicTrack(9);
      break;
    case 18:
      if (this.leftHeld) {
        screen = 23;
        playMusicTrack(9);
      }
      else {
        playState = 6;
      }
      break;
    case 19:
      screen = 17;

      if (this.leftHeld) {
        playMusicTrack(9);
      }
      break;
    default:
      break;
    }

    if (playState > 1)
      playMusicTrack(9);
  }

  private void drawAbout(Graphics g) {
    clearScreen(g);

    String text = strings[21];

    font.drawText(g, text, 64 - (font.measureText(text) >> 1), 78);
    drawSoftKeys(g, 41, 42);
  }

  /**
   * Key 18 leaves the menu: it restores the highlight from savedSubState, sets optionOffset to -10,
   * moves to phase 21, clears cleared and declined, and calls releaseResources. Key 19 sets screen
   * 22 if cleared, otherwise playState 5.
   */
  private void handleAction()
  {
    if (keyAction == 18)
    {
      baseOffset = -1;
      playState = 0;
      this.subState = this.savedSubState;

      this.optionOffset = -10;

      setScreen(21);
      this.leftHeld = false;

      this.rightHeld = false;
      gamePhase = 1;

      releaseResources();
      repaintNeeded = true;
      return;
    }
    if (keyAction == 19)
    {
      if (this.leftHeld) {
        screen = 22;
      }
      else
      {
        playState = 5;
      }

      repaintNeeded = true;
    }
  }

  /**
   * Wraps the text, optionally after a header string, to width - 5, then sets the box geometry
   * that drawScrollBox uses. A lines value of -1 shows every wrapped line. For 3 lines and width
   * 110, the height is 6 + 3 * 8 = 30, waveX is 64 - 55 = 9, and waveY is 50 - 30 - 3 = 17.
   */
  private void showScrollText(int headerIndex, String text, int width, int lines)
  {
    overlayTexts = null;

    if (headerIndex != -1)
    {
      overlayTexts = this.caseSprite.wrapText(new StringBuffer().append(strings[headerIndex]).append(text).toString(), width - 5);
    }
    else
    {
      overlayTexts = this.caseSprite.wrapText(text, width - 5);
    }

    if (lines == -1)
    {
      difficulty = overlayTexts.length;
    }
    else
    {
      difficulty = lines;
    }

    // bonus is the first visible line, so every new text starts from its top.
    language = 0;
    int height = 6 + difficulty * 8;

    waveX = 64 - (width >> 1);
    waveY = 50 - height - 1 - 2;
    wavePhase = width;
    waveSpeed = height;

    blinkTimer = 0;
    firstFrame = true;
  }

  private void drawScrollBox(Graphics g, int x, int y, int width, int height)
  {
    // Repaints the menu only inside a strip 48 pixels high starting at y 2, and 2 pixels wider
    // than the box on each side, so the old box is erased before the new one is drawn.
    g.setClip(x - 2, 2, width + 4, 48);

    paintMenu(g);
    g.setClip(0, 0, 128, 160);
    drawFrame(g, x, y, width, height);
    drawLines(g, overlayTexts, x, y, width, height);
  }

  private void drawTextLines(Graphics g, String[] arr, int x, int y, int width, int height)
  {
    drawFrame(g, x, y, width, height);
    drawLines(g, arr, x, y, width, height);
  }

  /**
   * Builds a resizable box from moneyFont pieces: image 0 is the horizontal edge, image 1 the side and
   * cell 2 the corner. Each part is drawn under its own clip so tiles that overrun the box are cut
   * off.
   */
  private void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);

    int pieceHeight = this.moneyFont.getImageHeight(0);
    int pieceWidth = this.moneyFont.getImageWidth(0);
    int sideHeight = this.moneyFont.getImageHeight(1);

    int startY = y + this.moneyFont.getImageHeight(0);
    int startX = x;
    int sideWidth = this.moneyFont.getImageWidth(1);

    g.setClip(0, 0, 128, 160);
    // Edge tiles are clipped 6 pixels in from each end, so they never cover the corners drawn
    // separately.
    g.setClip(x + 6, y, width - 12, height);

    // top edge
    for (startX = x; startX < x + width; startX += pieceWidth)
      this.moneyFont.drawCell(g, 0, 0, startX, y, 0, 0, 0);
    g.setClip(0, 0, 128, 160);
    g.setClip(x, y, width, height - 6);

    // side edges with white fill between them
    for (startY = y + pieceHeight; startY < y + pieceHeight + height; startY += sideHeight)
    {
      this.moneyFont.drawCell(g, 0, 1, x, startY, 0, 0, 0);
      g.setColor(-1);
      g.fillRect(x + sideWidth, startY, width - sideWidth, sideHeight);
      this.moneyFont.drawCell(g, 0, 1, x + width, startY, 1, 0, 0);
    }

    g.setClip(0, 0, 128, 160);
    g.setClip(x, y, width, height);

    // corners
    this.moneyFont.drawCell(g, 0, 2, x, y, 0, 0, 0);
    this.moneyFont.drawCell(g, 0, 2, x + width, y, 1, 0, 0);

    this.moneyFont.drawCell(g, 0, 2, x, y + height, 2, 0, 0);
    this.moneyFont.drawCell(g, 0, 2, x + width, y + height, 3, 0, 0);

    g.setClip(0, 0, 128, 160);
    g.setClip(x + 6, y, width - 12, height);

    // bottom edge
    for (startX = x; startX < x + width; startX += pieceWidth)
      this.moneyFont.drawCell(g, 0, 0, startX, y + height, 2, 0, 0);
    g.setClip(0, 0, 128, 160);

    // An icon is added at x 39 on the bottom edge: argument 0 on screens 0, 4 and 7, argument 1 on
    // screen 9, and none on other screens.
    if ((playState == 0) || (playState == 4) || (playState == 7))
    {
      this.boardSprite.drawCell(g, 0, 0, 39, y + height - 2, 0, 0, 0);
    }
    else if (playState == 9)
      this.boardSprite.drawCell(g, 0, 0, 39, y + height - 2, 1, 0, 0);
  }

  /**
   * Draws the page that starts at bonus and skips indices past the end of the array, so a short
   * last page leaves blank rows. Lines start 4 pixels below the top and are 8 apart, which matches
   * the 6 + 8 per line height set in showScrollText.
   */
  private void drawLines(Graphics g, String[] wrappedLines, int x, int y, int width, int height)
  {
    int startY = y + 4;

    for (int i = language; i < language + difficulty; ++i)
    {
      if (i >= wrappedLines.length) continue;
      this.caseSprite.drawText(g, wrappedLines[i], 64 - (this.caseSprite.measureText(wrappedLines[i]) >> 1), startY);

      startY += 8;
    }
  }

  /**
   * Chooses a message from the strings table by state. waveActive alone gives 93 or 94, and
   * initialized alone gives 99 or 100. Otherwise the choice depends on cellsUsed[25] and
   * selectedCase, then on how many of indices 21 to 25 are unlocked. Math.abs of nextInt() % n
   * gives 0 to n - 1.
   */
  private String pickMessageA()
  {
    if ((this.waveActive) && (!this.waveDone)) {
      return strings[(93 + Math.abs(random.nextInt() % 2))];
    }
    if ((this.waveDone) && (!this.waveActive)) {
      return strings[(99 + Math.abs(random.nextInt() % 2))];
    }
    if (((!cellsUsed[25]) && (selectedCase != 25)) ||
      ((selectedCase == 25) && (cellsUsed[25]))) {
      return strings[(101 + Math.abs(random.nextInt() % 4))];
    }
    if (((cellsUsed[25]) && (selectedCase != 25)) ||
      (cellsUsed[24]) || (cellsUsed[23]) || (cellsUsed[22]) || (cellsUsed[21])) {
      // This branch runs while any of indices 21 to 24 is locked, or while 25 is locked and not
      // selected. It rotates through 111 to 113. Once all are unlocked, it picks from 108 to 110.
      if (((!cellsUsed[25]) && (selectedCase != 25)) ||
        (!cellsUsed[24]) || (!cellsUsed[23]) || (!cellsUsed[22]) || (!cellsUsed[21])) {
        // pick a message different from the previous one
        int next;
        do
          next = Math.abs(random.nextInt()) % 3;
        while (next == this.fadeStep);

        // fadeStep stores the last pick, so the loop above never returns the same message twice
        // in a row.
        this.fadeStep = next;
        return strings[(111 + this.fadeStep)];
      }
      return strings[(108 + Math.abs(random.nextInt() % 3))];
    }
    return strings[(105 + Math.abs(random.nextInt() % 3))];
  }

  /**
   * Without a save, the choice depends on countRemaining() + 1. A total of 2 gives 130 to 132. If
   * 25 is still locked, 136 to 138. A total of 5 with exactly one of 21 to 23 locked gives 133 to
   * 135. Otherwise it rotates through 139 to 142 with no repeats. With a save, the cellsUsed[25]
   * test used in pickMessageA chooses between 128 and 129 or 125 to 127.
   */
  private String pickMessageB()
  {
    if (!this.saveNeeded)
    {
      int totalAvailable = countRemaining() + 1;
      String x;
      if (totalAvailable == 2) {
        x = strings[(130 + Math.abs(random.nextInt() % 3))];
      } else {
        String x2;
        if (!cellsUsed[25]) {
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
            while (next == this.fadeTarget);

            this.fadeTarget = next;
            x3 = strings[(139 + this.fadeTarget)];
          }

          x2 = x3;
        }

        x = x2;
      }

      return x;
    }
    return ((((!cellsUsed[25]) && (selectedCase != 25)) ||
      ((selectedCase == 25) && (cellsUsed[25]))) ? 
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
      if (!cellsUsed[k])
        ++count;
    }
    if (count == 1) {
      return true;
    }
    return false;
  }

  /**
   * Each call runs the step whose number equals menuCursor and then raises menuCursor, so
   * starting from 0 the first call loads nothing and later calls do steps 1 to 10 in order.
   */
  private void drawLoading(Graphics g) {
    if (this.fullRedraw)
    {
      clearScreen(g);
      drawProgressBar(g);

      this.logoSprite.drawGroup(g, 0, 64, 80, 0, 0, 0);
    }

    try
    {
      switch (menuCursor++)
      {
      case 1:
        highlightTimer = 10;
        Vector v = new Vector();
        strings = readStringTable("/aboutmaster_7.str");

        // Entries 1 to 33 of two tables are added one after the other, giving 66 entries in
        // helpLines. strings is only used as scratch space here and is loaded for real at the end.
        for (int k = 1; k < 34; ++k) {
          v.addElement(strings[k]);
        }
        strings = readStringTable("/aboutport_7.str");

        for (int k = 1; k < 34; ++k) {
          v.addElement(strings[k]);
        }
        helpLines = new String[v.size()];
        v.copyInto(helpLines);

        this.offerText = readStringTable("/introminigame_7.str");

        strings = readStringTable("/strings_7.str");

        OverlayScreen.runFrame();
        break;
      case 2:
        highlightTimer = 20;

        syncRecords(false);
        storeRecords(false);

        this.splashImage = loadImage("/endemol.png");
        break;
      case 3:
        highlightTimer = 35;

        loadBoardSprite();

        this.firstShow = OverlayScreen.zeroIndex;
        break;
      case 4:
        highlightTimer = 50;

        loadResourceFile("/f");

        this.caseSprite = loadFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789©@_*#-[]()ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$");
        font = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789©@_*#-[]()ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$");

        releaseResourceTable();
        break;
      case 5:
        highlightTimer = 65;

        loadResourceFile("/igms");
        this.titleFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$/");
        releaseResourceTable();
        break;
      case 6:
        highlightTimer = 75;

        loadResourceFile("/ab");
        this.valueFont = loadFont(0, 0, null);

        releaseResourceTable();
        break;
      case 7:
        highlightTimer = 75;

        loadResourceFile("/igp");
        this.bigFont = loadFont(0, 0, null);

        releaseResourceTable();
        break;
      case 8:
        highlightTimer = 100;
        // A missing tick image is ignored, and logoImage stays null.
        try
        {
          this.logoImage = Image.createImage("/tick.png");
          break;
        }
        catch (Exception e)
        {
          break;
        }
      case 9:
        highlightTimer = 100;
        loadResourceFile("/sf");
        offerFont = loadFont(0, 0, "£0123456789,P.");
        prizeFont = loadFont(1, 0, "£0123456789,P.");

        releaseResourceTable();
        break;
      case 10:
        highlightTimer = 100;

        this.logoSprite = null;
        // Loading ends by dropping the loader sprite and moving on to phase 3.
        setScreen(3);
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
   * current menuCursor.
   */
  private void drawLoadingStep(Graphics g)
  {
    clearScreen(g);
    drawProgressBar(g);

    // The amount shown grows with the step: menuCursor 1 reads priceTable[11], and 8 reads
    // priceTable[25].
    if (menuCursor >= 0)
      font.drawAligned(g, formatThousands(new StringBuffer().append("£").append(priceTable[(menuCursor * 2 + 9)]).toString()), 0, 126, 128, 0, 7, 3);
    else {
      font.drawAligned(g, formatThousands(new StringBuffer().append("£").append(priceTable[3]).toString()), 0, 126, 128, 0, 7, 3);
    }

    drawProgressBar(g);
    try
    {
      switch (menuCursor++)
      {
      case 1:
        resumeMusic = true;

        this.logoImage = null;

        loadResourceFile("/w");
        this.cursorSprite = loadFont(2, 0, null);
        this.panelSprite = loadFont(1, 0, null);
        this.iconSprite = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 2:
        highlightTimer = 30;

        loadResourceFile("/b");
        smallDigitFont = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 3:
        highlightTimer = 40;

        loadResourceFile("/cb");
        largeDigitFont = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 4:
        highlightTimer = 50;

        loadResourceFile("/pt");
        this.bankerSprite = loadFont(0, 0, "£0123456789,P.");
        this.digitFont = loadFont(1, 0, null);
        this.arrowSprite = loadFont(2, 0, "£0123456789,P.");

        releaseResourceTable();

        // arrowSprite is the only font with tightKerning set after loading.
        this.arrowSprite.kerningEnabled = true;
        break;
      case 5:
        highlightTimer = 70;

        loadResourceFile("/d");
        this.moneyFont = loadFont(0, 0, null);
        this.boardSprite = loadFont(1, 0, null);
        releaseResourceTable();
        break;
      case 6:
        highlightTimer = 90;
        break;
      case 7:
        highlightTimer = 100;

        initGrid();
        break;
      case 8:
        screenTimer = 0;
        loadResourceFile("/s");
        this.smallFont = loadFont(0, 0, null);
        releaseResourceTable();
        highlightTimer = 100;
        playState = -1;
        offsetLimit = 62;
        marqueeY = 0;
        // The last step resets the screen state, sets up an empty message box under header string
        // 62 with width 110, and sets menuCursor back to 0 so the next phase starts counting
        // from zero.
        setPlayState(0);
        marqueeX = 128;
        setScreen(10);
        showScrollText(62, "", 110, -1);
        menuCursor = 0;
        break;
      default:
        break;
      }

    }
    catch (Exception exception)
    {
    }

    drawSoftKeys(g, 40, 40);
    repaintNeeded = true;
  }

  /**
   * Draws a 61-pixel outline and fills 60 * progress / 100 pixels of it, multiplying first so
   * integer division keeps precision: progress 35 fills 21 pixels and 100 fills 60.
   */
  public static final void drawProgressBar(Graphics g) {
    g.setClip(0, 0, 128, 160);
    g.setColor(highlightColor);

    g.drawRoundRect(33, 134, 60 + 1, 3, 2, 2);
    g.setColor(accentColor);

    g.fillRect(34, 135, 60 * highlightTimer / 100, 2);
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

  private void drawMenuBackground(Graphics g) {
    clearScreen(g);

    this.valueFont.drawGroup(g, 2, 64, 80, 0, 0, 0);
  }

  /**
   * Redraws only a rectangle around (anchorX, delay): 2 * anchorVelX + 2 wide and 2 * anchorVelY + 1
   * high. For anchorX 64, anchorVelX 10, delay 80 and anchorVelY 5, that is x 53 to 74 and y 75 to
   * 85.
   */
  private void drawSpotlight(Graphics g) {
    g.setClip(anchorX - anchorVelX - 1, anchorY - anchorVelY, 1 + 2 * anchorVelX + 1, 2 * anchorVelY + 1);
    clearScreen(g);

    // The second clip is one pixel larger each way, so the background also covers the edge pixels
    // that the backdrop pass left out.
    g.setClip(anchorX - anchorVelX - 1, anchorY - anchorVelY, 1 + 2 * anchorVelX + 1 + 1, 2 * anchorVelY + 1 + 1);
    drawMenuBackground(g);
    g.setColor(-11640626);

    // Lines along the top and bottom edges run from the left of the rectangle out to the right
    // edge of the screen.
    g.drawLine(anchorX - anchorVelX - 1, anchorY - anchorVelY, 128, anchorY - anchorVelY);
    g.drawLine(anchorX - anchorVelX - 1, anchorY + anchorVelY, 128, anchorY + anchorVelY);

    g.setClip(0, 0, 128, 160);
  }

    /*
     * Draws a set of menu and text screens on a 128x160 canvas and turns key codes into selection
     * changes and screen switches. Paint methods such as paintMenu, paintOptions, paintHelp and
     * paintStoryPage draw one frame each and set repaintNeeded so drawing keeps going. Key handlers
     * such as handleMenuKey2, handleScrollKey and handleVerticalKey read the static keyAction and
     * change subState, orderIndex or menuCount, or call setScreen. The handlers depend on state the
     * paint methods set up: paintMenu picks the scores array that handleMenuKey2 wraps against, and
     * paintStoryPage fills the menuItems that handleVerticalKey measures. Static counters
     * (anchorVelX, anchorVelY, transitionMode, menuCursor) carry the opening and bounce animations
     * across frames.
     *
     * Every drawing routine here sets a smaller clip for partial redraws and then restores the full
     * 0,0,128,160 clip, so later drawing in the same frame is not cut off.
     */

    /**
     * Renders a vertical menu with icons and handles scrolling selection animation.
     */
    private void paintMenu(Graphics graphics, SpriteFont spriteFont) {
        // Setting this to 0 means the text page always opens at its first entry after the menu has
        // been shown.
        orderIndex = 0;
        if (firstShow) {
            this.order = menuOrder;
        } else {
            this.order = altMenuOrder;
        }
        loadAbFont();
        int idx = 0;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        // The full background is drawn only on the first frame after dirty is set; later frames
        // redraw only the areas that change.
        if (this.fullRedraw) {
            drawMenuBackground(graphics);
            dialogOpen = true;
            this.fullRedraw = false;
            this.showHints = false;
        }
        // During the fade only the spotlight is drawn. At 52, dialogOpen allows exactly one full
        // pass over all rows, and after that the else branch only updates arrow marks.
        if (anchorVelY != 52) {
            drawSpotlight(graphics);
        } else if (dialogOpen) {
            drawSpotlight(graphics);
            dialogOpen = false;

            // The anchorVelY check stops the loop if the fade level changes during the pass.
            for (; idx < order.length && anchorVelY == 52; idx++) {
                String label = "";
                int labelWidth;
                // Id 3 has no text label, so a fixed width of 46 is used to centre it and to place
                // its arrows.
                if (order[idx] != 3) {
                    label = menuLabel(order[idx]);
                    labelWidth = font.measureText(label);
                } else {
                    labelWidth = 46;
                }

                // Subtraction binds tighter than shift, so this is (128 - width) / 2; for example,
                // a width of 40 puts the label at x = 44.
                int labelX = 128 - labelWidth >> 1;
                int rowY = menuItemY(idx);
                // Only the selected row moves highlightIndex, bouncing it between 0 and the last index
                // of highlightColors.
                if (subState == idx) {
                    if (!menuOpen) {
                        highlightIndex++;
                        if (highlightIndex >= highlightColors.length) {
                            highlightIndex = highlightColors.length - 1;
                            menuOpen = true;
                        }
                    } else {
                        highlightIndex--;
                        if (highlightIndex <= 0) {
                            highlightIndex = 0;
                            menuOpen = false;
                        }
                    }

                    drawSelectionMarks(graphics, 0, labelX, rowY, labelWidth, 1);
                }

                if (order[idx] != 3) {
                    font.drawText(graphics, label, labelX, rowY);
                } else {
                    if (!introSkipped && this.firstShow) {
                        drawSelectionBar(graphics, rowY);
                    }

                    this.bigFont.drawCell(graphics, 0, 0, 64, rowY, 0, 0, 0);
                }
            }
        } else {
            // Incremental path: redraw the arrows on the current row and, if the selection moved,
            // erase the marks on the old row with mode 0.
            int labelX = 0;
            Object placeholder = null;
            int labelWidth;
            if (order[subState] != 3) {
                String label = menuLabel(order[subState]);
                labelWidth = font.measureText(label);
            } else {
                labelWidth = 46;
            }

            drawSelectionMarks(graphics, 0, 128 - labelWidth >> 1, menuItemY(subState), labelWidth, 1);
            if (subTimer != subState) {
                int prevWidth;
                if (order[subTimer] != 3) {
                    String label = menuLabel(order[subTimer]);
                    prevWidth = font.measureText(label);
                } else {
                    prevWidth = 46;
                }

                drawSelectionMarks(graphics, 0, 128 - prevWidth >> 1, menuItemY(subTimer), prevWidth, 0);
                // Recording the row here makes the next frame skip the erase until the selection
                // moves again.
                subTimer = subState;
            }

            if (!introSkipped && firstShow) {
                drawSelectionBar(graphics, menuItemY(2));
            }
        }

        graphics.setClip(0, 0, 128, 160);
        // Three phases: the banner is drawn at 40,40 while anchorVelX climbs to 64 (7 frames
        // from 0: 10, 20 … 60, then capped at 64), then anchorVelY climbs to 52 (from 0: 6 … 48,
        // then 54 capped at 52, 9 frames), then the banner is drawn at 34,40.
        if (anchorVelY == 52) {
            drawSoftKeys(graphics, 34, 40);
        } else if (anchorVelX == 64) {
            anchorVelY += 6;
            if (anchorVelY >= 52) {
                anchorVelY = 52;
                dialogOpen = true;
            }
        } else {
            drawSoftKeys(graphics, 40, 40);
            anchorVelX += 10;
            if (anchorVelX >= 64) {
                anchorVelX = 64;
            }
        }

        repaintNeeded = true;
    }

    /**
     * Centres the rows around y = 80 with an 11-pixel pitch. For 5 rows, row 0 is at 80 - 2*11 - 3
     * = 55 and the middle row is at 77. For 4 rows, row 0 is at 80 - 22 + 2 = 60 and row 2 is at
     * 82.
     */
    private int menuItemY(int idx) {
        if (order.length % 2 == 1) {
            return 80 - ((order.length >> 1) - idx) * 11 - 3;
        } else {
            return 80 - ((order.length >> 1) - idx) * 11 + 2;
        }
    }

    private String menuLabel(int idx) {
        String label = strings[idx];
        // Id 9 gets strings[11] or strings[12] appended, depending on loading, so the label
        // shows the current music setting.
        if (idx == 9) {
            if (loading) {
                label = label + " " + strings[11];
            } else {
                label = label + " " + strings[12];
            }
        }

        return label;
    }

    private void drawSelectionBar(Graphics graphics, int rowY) {
        // Moved up one pixel so the redraw area covers the row's top edge.
        --rowY;
        int unused = 0;
        graphics.setClip(0, rowY, 23, 11);
        clearScreen(graphics);
        graphics.setClip(0, rowY, 24, 12);
        drawMenuBackground(graphics);
        // The comparison uses the value before the increment, so the icon is drawn while the
        // counter is 0–4 and hidden while it is 5–10. An old value of 10 becomes 11, and the
        // counter resets to 0.
        if (dialogTimer++ < 5) {
            bigFont.drawCell(graphics, 0, 1, 64, rowY, 0, 0, 0);
        } else if (dialogTimer > 10) {
            dialogTimer = 0;
        }

        graphics.setClip(0, 0, 128, 160);
    }

    private void drawSelectionMarks(Graphics graphics, int imgIdx, int x, int y, int width, int mode) {
        // Two extra pixels so the right arrow does not touch the last glyph.
        width += 2;
        // menuCursor is shared with updateBounce and paintGameOver. Here it makes the offset
        // move on every second call with mode 1; mode 0 only erases.
        if (mode == 1 && menuCursor++ > 0) {
            menuCursor = 0;
            if (transitionActive) {
                transitionMode -= 2;
                if (transitionMode <= 0) {
                    transitionActive = false;
                }
            } else {
                transitionMode += 2;
                if (transitionMode >= 4) {
                    transitionActive = true;
                }
            }
        }

        // The strip cleared on each side widens with the offset: 8 + 4 * transitionMode, so 8 pixels
        // at offset 0 and 24 at offset 4. This covers the arrow's previous position.
        int sideWidth = 6 + transitionMode * 4 + 2;
        graphics.setClip(x - sideWidth - 2, y, sideWidth, 9);
        this.drawBackground2(graphics);
        if (mode == 1) {
            // Left arrow, moved further left as transitionMode grows; the right arrow below uses
            // orientation argument 1 so it faces the other way.
            font.drawCell(graphics, 1, imgIdx, x - 6 - transitionMode - 2, y, 0, 0, 0);
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setClip(x + width, y, sideWidth, 9);
        this.drawBackground2(graphics);
        if (mode == 1) {
            font.drawCell(graphics, 1, imgIdx, x + width + 6 + transitionMode, y, 1, 0, 0);
        }

        graphics.setClip(0, 0, 128, 160);
    }

    public final void drawBackground2(Graphics graphics) {
        // On screen 15 the side strips are not repainted.
        if (screen != 15) {
            drawMenuBackground(graphics);
        }

    }

    private void handleMenuKey2() {
        // Keys are ignored until the opening fade has finished.
        if (anchorVelY != 52) {
            return;
        }

        switch (keyAction) {
            case 3:
            case 13:
                // subTimer is saved before the move so paintMenu knows which row to erase. Moving
                // up from row 0 of a 5-row menu wraps to row 4.
                subTimer = subState;
                --subState;
                if (subState < 0) {
                    subState = order.length - 1;
                }

                repaintNeeded = true;
                return;
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            default:
                break;
            case 6:
            case 17:
            case 18:
                this.selectMenuItem2();
                repaintNeeded = true;
                break;
            case 9:
            case 14:
                subTimer = subState;
                ++subState;
                if (subState > order.length - 1) {
                    subState = 0;
                }

                repaintNeeded = true;
        }

    }

    private void resetGame3() {
        // Records are synced before the screen switch and before the fields below are reset.
        syncRecords(false);
        // nameEntryActive takes the current loadFailed value.
        this.nameEntryActive = loadFailed;
        this.idleTime = 0;
        setScreen(19);
        highlightTimer = 5;
        // menuCursor is shared with the bounce animations, so setting it here also shifts their
        // timing.
        menuCursor = -1;
        this.charIndex = 0;
        this.namePos = 0;
        this.keyTimer = 0;
        enteredName = "";
        this.lastKey = -1;
        this.nameConfirmed = false;
    }

    private void selectMenuItem2() {
        musicStarted = false;
        resumeMusic = true;
        this.showHints = true;
        // Remembers the chosen row so back keys on the sub-screens can restore subState.
        this.savedSubState = this.subState;
        switch (order[this.subState]) {
            case 1:
                this.resetGame3();
                this.rightHeld = false;
                playMusicTrack(9);
                break;
            case 2:
                this.rightHeld = true;
                this.resetGame3();

                // Finds the first empty grid cell in row-major order and stores its row, column
                // and index. If every cell is filled, the loop never breaks early, and casesLeft,
                // roundCases and roundIndex keep their old values.
                for (int row = 0; row < 4; ++row) {
                    int found = 1;

                    int col;
                    for (col = 0; col < 5; ++col) {
                        if (this.saveData[col + row * 5] == 0) {
                            roundIndex = col + row * 5;
                            casesLeft = row;
                            roundCases = col;
                            found = 0;
                            break;
                        }
                    }

                    if (found == 0) {
                        break;
                    }
                }

                if (this.firstShow) {
                    this.holdTime = 0;

                    // On the main menu, holdTime becomes the number of filled cells, from 0 to 20.
                    for (int cell = 0; cell < 20; ++cell) {
                        if (this.saveData[cell] != 0) {
                            ++this.holdTime;
                        }
                    }
                }

                this.countCompletedRows();
                playMusicTrack(9);
                break;
            case 3:
                musicStarted = false;
                resumeMusic = true;
                this.showHints = true;
                // The first time this item is chosen, syncRecords(true) runs once before the
                // dialog is shown.
                if (!this.introSkipped) {
                    this.introSkipped = true;
                    syncRecords(true);
                }

                setScreen(15);
                OverlayScreen.show(strings[214], 8);
                playMusicTrack(9);
                break;
            case 4:
                syncRecords(false);
                setScreen(12);
                playMusicTrack(9);
                break;
            case 5:
                setScreen(27);
                // Sets subState to 9, the first row id used by paintOptions and handleOptionKey2.
                this.subState = 9;
                playMusicTrack(9);
                break;
            case 6:
                // Sets subState to 0 so the next screen starts at its first entry.
                this.subState = 0;
                setScreen(24);
                playMusicTrack(9);
                break;
            case 7:
                setScreen(16);
                playMusicTrack(9);
                break;
            case 8:
                setScreen(17);
                playMusicTrack(9);
        }

    }

    /**
     * Counts full rows from the top and stops at the first row that has an empty cell. If rows 0
     * and 1 are full and row 2 has a zero, the result is 2, even when row 3 is full.
     */
    private void countCompletedRows() {
        casesOpened = 0;

        int row;
        int full;
        int col;
        for (row = 0; row < 4; ++row) {
            full = 1;

            for (col = 0; col < 5; ++col) {
                if (this.saveData[col + row * 5] == 0) {
                    full = 0;
                    break;
                }
            }

            if (full == 0) {
                break;
            }

            ++casesOpened;
        }

        // In canScrollUp the count is forced to 3, and empty cells at indices 0–18 are set to
        // 250000. Index 19 is left unchanged.
        if (this.canScrollUp) {
            casesOpened = 3;

            for (row = 0; row < 19; ++row) {
                if (this.saveData[row] == 0) {
                    this.saveData[row] = 250000;
                }
            }
        }

    }

    /**
     * Renders the scrollable text page.
     */
    public final void paintHelp(Graphics graphics) {
        clearScreen(graphics);
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        drawCentered(graphics, strings[7], 5);
        int textY = 31;
        int spare4 = 0;

        // Shows up to 11 entries starting at orderIndex, 9 pixels apart from y = 31. The loop stops
        // after the last helpLines entry, so a short final page stays short.
        for (int entry = orderIndex; entry < this.orderIndex + 11; ++entry) {
            Object placeholder = null;
            String text;
            // Entry 1 has versionTag appended.
            if (entry == 1) {
                text = helpLines[entry] + " " + versionTag;
            } else {
                text = helpLines[entry];
            }

            // An entry of "^" draws nothing but still uses one line of space.
            if (!text.equals("^")) {
                font.drawAligned(graphics, text, 0, textY, 128, 160, 7, 17);
            }

            textY += 9;
            if (entry + 1 >= helpLines.length) {
                break;
            }
        }

        this.editing = true;
        this.cursorVisible = true;
        // For example, with 30 entries the pages start at 0, 11 and 22. At 22, 22 + 11 >= 30, so
        // scrolling down is turned off; at 0, scrolling up is turned off.
        if (orderIndex <= 0) {
            this.editing = false;
        }

        if (orderIndex + 11 >= helpLines.length) {
            this.cursorVisible = false;
        }

        graphics.setColor(-1);
        this.drawBrackets(graphics, 69, 148, 69, 148, 10, this.cursorVisible, this.editing, 4);
        if (this.introDone) {
            drawSoftKeys(graphics, 36, 40);
        } else {
            drawSoftKeys(graphics, 40, 35);
        }

    }

    private void handleScrollKey() {
        // Moves a whole page of 11 entries. The flags computed in paintHelp keep orderIndex inside
        // the list.
        switch (keyAction) {
            case 5:
            case 15:
                if (this.editing) {
                    if (orderIndex >= 0) {
                        orderIndex -= 11;
                    }

                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (this.cursorVisible) {
                    orderIndex += 11;
                    repaintNeeded = true;
                }
                break;
            case 18:
                // Select leaves this screen only while introDone is set. From the main menu it
                // goes to screen 14 and also records startMillis.
                if (this.firstShow) {
                    if (this.introDone) {
                        this.introDone = false;
                        setScreen(14);
                        startMillis = System.currentTimeMillis();
                    }
                } else if (this.introDone) {
                    this.introDone = false;
                    setScreen(8);
                }
                break;
            case 19:
                if (!this.introDone) {
                    setScreen(8);
                }

                repaintNeeded = true;
        }

        // The key is always used up here, even when it changed nothing.
        keyAction = -1;
    }

    private void paintOptions(Graphics graphics) {
        if (this.fullRedraw) {
            this.fullRedraw = false;
            clearScreen(graphics);
            drawBackground(graphics);
            drawCentered(graphics, strings[5], 5);
            drawSoftKeys(graphics, 34, 35);
        }

        // The band from y = 71 is 22 pixels high (two 11-pixel rows), so it erases both option
        // rows before they are redrawn.
        int rowY = getRowY(0, 2);
        int spare = 0;
        graphics.setClip(-16, rowY, 160, 22);
        clearScreen(graphics);
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 160);

        // Row ids 9 and 10 follow the subState values; idx - 9 maps them to optionIds[0] and
        // optionIds[1].
        for (int idx = 9; idx < 11; ++idx) {
            int unusedA = 0;
            Object placeholder = null;
            String text;
            int textWidth;
            if (idx != 9) {
                text = strings[optionIds[idx - 9]];
                textWidth = font.measureText(strings[optionIds[idx - 9]]);
            } else {
                // The width is always measured with strings[12], so the centring and the box stay
                // in the same place whatever the current music setting.
                textWidth = font.measureText(strings[optionIds[idx - 9]] + " " + strings[12]);
                text = strings[optionIds[idx - 9]] + " " + (loading ? strings[11] : strings[12]);
            }

            font.drawText(graphics, text, 64 - (textWidth >> 1), rowY);
            if (subState == idx) {
                // The arrows sit 12 pixels outside the text on each side and move further out by
                // transitionMode.
                drawSelectionBox(graphics, 0, (128 - textWidth >> 1) - 12, rowY, (128 + textWidth >> 1) + 12);
            }

            rowY = getRowY(idx + 1 - 9, 2);
        }

        // With a limit of 5, the arrows move once every 7 frames.
        updateBounce(5);
        repaintNeeded = true;
    }

    private void handleOptionKey2() {
        // Select on row 9 switches the music setting and starts or stops playback to match; select
        // on row 10 goes to screen 29.
        if (keyAction != 6 && keyAction != 18 && keyAction != 17) {
            if (keyAction == 19) {
                setScreen(8);
                this.subState = this.savedSubState;
                return;
            }

            // Both directions just switch between the two rows, because there are only two.
            if (keyAction == 3 || keyAction == 9 || keyAction == 14 || keyAction == 13) {
                if (this.subState == 9) {
                    this.subState = 10;
                    return;
                }

                if (this.subState == 10) {
                    this.subState = 9;
                    return;
                }
            }
        } else {
            if (this.subState == 9) {
                loading = !loading;
                if (loading) {
                    playMusicTrack(9);
                } else {
                    stopMusic();
                }

                return;
            }

            if (this.subState == 10) {
                setScreen(29);
                return;
            }
        }

    }

    private void paintGameOver(Graphics graphics) {
        clearScreen(graphics);
        drawSoftKeys(graphics, 40, 40);
        font.drawAligned(graphics, strings[49], 0, 126, 128, 0, 7, 3);
        // menuCursor counts the calls to this method. Calls 1 and 2 only draw. Calls 3 and 4
        // reset the game state and save it. From call 5 on, the screen changes to 27 with row 10
        // selected.
        ++menuCursor;
        if (menuCursor <= 2) {
            repaintNeeded = true;
            return;
        }

        if (menuCursor > 4) {
            setScreen(27);
            this.subState = 10;
        } else if (menuCursor > 2) {
            this.playerName = "XXX";
            enteredName = "";
            this.loadFailed = false;
            this.savedScore = 0;
            this.savedLevel = 0;
            this.savedRound = 0;
            this.savedCase = 0;
            startTime = 0L;
            elapsedSeconds = 0;

            // Records are synced and stored only after the name, timers, highScores, the grid and
            // the hint count have been cleared, so the cleared state is what gets saved.
            for (int idx = 0; idx < 10; ++idx) {
                highScores[idx] = 0;
            }

            for (int cell = 0; cell < 20; ++cell) {
                this.saveData[cell] = 0;
            }

            this.canScrollUp = false;
            this.textY = 0;
            syncRecords(true);
            storeRecords(true);
        }

        repaintNeeded = true;
    }

    private void handleGameOverKey() {
        // Select goes to screen 28. Back goes to screen 27 with subState set to 10, the same place
        // as the automatic exit from paintGameOver.
        if (keyAction == 18) {
            setScreen(28);
            repaintNeeded = true;
        } else if (keyAction == 19) {
            setScreen(27);
            this.subState = 10;
            repaintNeeded = true;
        }

    }

    private void paintSplash(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        String text = strings[21];
        // The text is centred as (128 - width) >> 1 on the line at y = 76.
        font.drawText(graphics, text, 128 - font.measureText(text) >> 1, 76);
        drawSoftKeys(graphics, 41, 42);
    }

    private void paintMainMenu(Graphics graphics) {
        if (this.fullRedraw) {
            this.fullRedraw = false;
            clearScreen(graphics);
            drawBackground(graphics);
            drawCentered(graphics, strings[6], 5);
            drawSoftKeys(graphics, 34, 35);
        }

        int rowY = getRowY(0, 2);
        int spare = 0;
        graphics.setClip(-16, rowY, 160, 22);
        clearScreen(graphics);
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 160);

        // Two rows taken from mainMenuIds; subState 0 or 1 marks the selected one.
        for (int idx = 0; idx < 2; ++idx) {
            int textWidth = font.measureText(strings[mainMenuIds[idx]]);
            font.drawText(graphics, strings[mainMenuIds[idx]], 64 - (textWidth >> 1), rowY);
            if (this.subState == idx) {
                drawSelectionBox(graphics, 0, (128 - textWidth >> 1) - 12, rowY, (128 + textWidth >> 1) + 12);
            }

            rowY = getRowY(idx + 1, 2);
        }

        updateBounce(5);
        repaintNeeded = true;
    }

    /**
     * Same centring as menuItemY, but with the row count passed in. With count 2, row 0 is at 71
     * and row 1 is at 82.
     */
    private int getRowY(int idx, int count) {
        if (count % 2 == 1) {
            return 80 - ((count >> 1) - idx) * 11 - 3;
        } else {
            return 80 - ((count >> 1) - idx) * 11 + 2;
        }
    }

    private void drawSelectionBox(Graphics graphics, int mode, int x1, int y1, int y2) {
        // The left frame is at x1 - transitionMode and the right frame at y2 + transitionMode, so the
        // pair moves apart as the offset grows. Mode 1 swaps the orientation argument on the two
        // sides.
        font.drawCell(graphics, 1, mode, x1 - transitionMode, y1, mode == 1 ? 1 : 0, 0, 0);
        font.drawCell(graphics, 1, mode, y2 + transitionMode, y1, mode == 1 ? 0 : 1, 0, 0);
    }

    private void updateBounce(int limit) {
        // The value before the increment is compared, so the offset changes once every limit + 2
        // calls. A limit of 5 gives every 7 calls, and a limit of 1 gives every 3.
        if (menuCursor++ > limit) {
            menuCursor = 0;
            if (transitionActive) {
                transitionMode -= 2;
                if (transitionMode <= 0) {
                    transitionActive = false;
                    return;
                }
            } else {
                transitionMode += 2;
                if (transitionMode >= 4) {
                    transitionActive = true;
                }
            }
        }

    }

    private void handleLeftRightKey() {
        // A two-row screen: any up or down key switches subState between 0 and 1.
        if (keyAction != 3 && keyAction != 9 && keyAction != 13 && keyAction != 14) {
            if (keyAction != 6 && keyAction != 17 && keyAction != 18) {
                if (keyAction == 19) {
                    // Back depends on where the screen was entered from: screen 10 when playState
                    // is 5, screen 22 when cleared is set, otherwise the menu at savedSubState.
                    if (playState == 5) {
                        setScreen(10);
                        this.subState = 17;
                        playState = 5;
                    } else if (this.leftHeld) {
                        this.subState = 17;
                        setScreen(22);
                    } else {
                        setScreen(8);
                        this.subState = this.savedSubState;
                    }

                    return;
                }
            } else {
                // Select sets screen directly instead of calling setScreen. Row 0 also
                // clears menuItems so its text is wrapped again.
                if (this.subState == 0) {
                    screen = 25;
                    this.menuItems = null;
                    return;
                }

                screen = 26;
                return;
            }
        } else {
            if (this.subState == 0) {
                this.subState = 1;
                return;
            }

            if (this.subState == 1) {
                this.subState = 0;
                return;
            }
        }

    }

    private void paintStoryPage(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        // The title shows the page as subState + 1 out of a fixed 5, matching the 0–4 range that
        // moveMenuSelection keeps.
        String header = (this.subState + 1) + "/" + 5;
        drawCentered(graphics, strings[13] + " " + header, 5);
        this.drawSelectionBox(graphics, 1, 20, 5, 108);
        this.updateBounce(1);
        // Wrapping is done only when menuItems is null, and the result is reused on later
        // frames. Code that changes the page must set menuItems back to null.
        if (this.menuItems == null) {
            this.menuItems = font.wrapText(strings[190 + this.subState], 128);
        }

        int[] bounds = new int[]{0, 18, 128, 132};
        // The text box starts at y = 18 and is 132 pixels high, with 13 lines visible at 9 pixels
        // per line plus a 2-pixel gap.
        this.drawWrappedList(graphics, this.menuItems, bounds, 9, 2, 13, font, true);
        drawSoftKeys(graphics, 36, 35);
        repaintNeeded = true;
    }

    private void handleVerticalKey() {
        // Select and the page-down keys go to the next page, and 5/15 go to the previous one. Keys
        // 9/14 and 3/13 scroll within the page instead.
        if (keyAction != 18 && keyAction != 7 && keyAction != 16 && keyAction != 17 && keyAction != 6) {
            if (keyAction != 5 && keyAction != 15) {
                if (keyAction == 19) {
                    setScreen(24);
                    this.menuItems = null;
                    this.subState = 0;
                    this.menuCount = 0;
                    return;
                }

                if (keyAction != 9 && keyAction != 14) {
                    if ((keyAction == 3 || keyAction == 13) && this.menuCount > 0) {
                        --this.menuCount;
                    }
                } else if (this.menuCount + 13 < this.menuItems.length) {
                    ++this.menuCount;
                }
                return;
            }
            moveMenuSelection(-1);
            return;
        }
        moveMenuSelection(1);
    }

    /**
     * Pages wrap from 4 to 0 and from 0 to 4. Changing page clears the cached wrap and the scroll
     * position.
     */
    private void moveMenuSelection(int delta) {
        this.menuItems = null;
        this.subState += delta;
        if (this.subState > 4) {
            this.subState = 0;
        } else if (this.subState < 0) {
            this.subState = 4;
        }

        this.menuCount = 0;
    }

    private void drawWrappedList(Graphics graphics, String[] lines, int[] bounds, int lineHeight, int lineGap, int maxLines, SpriteFont spriteFont, boolean centered) {
        int x = bounds[0];
        int y0 = bounds[1];
        int length;
        int shown;
        int y;
        // shown is the smaller of the line count and maxLines. The block of lines is centred
        // vertically in bounds[3]. For 13 lines of height 9 with a gap of 2: 66 - 66 - 4 = -4, so
        // the first line starts at y = 18 - 4 = 14.
        if ((shown = (length = lines.length) > maxLines ? maxLines : length) % 2 == 1) {
            y = y0 + ((bounds[3] >> 1) - ((shown - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = y0 + ((bounds[3] >> 1) - (shown * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }

        // Reads lines[menuCount] through lines[menuCount + shown - 1]; callers must keep that
        // range inside the array.
        for (int line = this.menuCount; line < this.menuCount + shown; ++line) {
            if (centered) {
                spriteFont.drawAligned(graphics, lines[line].trim(), x, y, bounds[2], bounds[3], lineHeight, 17);
            } else {
                spriteFont.drawAligned(graphics, lines[line].trim(), x, y, bounds[2], bounds[3], lineHeight, 20);
            }

            if (line + 1 > lines.length) {
                break;
            }

            y += lineHeight + lineGap;
        }

        // The frame at y = 150 shows that more lines are below. The flipped frame at y = 149 shows
        // that the list has been scrolled down.
        if (this.menuCount + maxLines < lines.length) {
            font.drawCell(graphics, 1, 4, 61, 150, 0, 0, 0);
        }

        if (this.menuCount > 0) {
            font.drawCell(graphics, 1, 4, 61, 149, 2, 0, 0);
        }

    }

    /**
     * Draws the key layout screen.
     *
     * @param graphics graphics context
     */
    public final void paintNumberPad(Graphics graphics) {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        clearScreen(graphics);
        drawBackground(graphics);
        graphics.setColor(204, 204, 204);
        drawCentered(graphics, strings[14], 2);
        String title = strings[58];
        int titleWidth = font.measureText(title);
        int titleX = 128 - titleWidth >> 1;
        font.drawText(graphics, title, titleX, 15);
        graphics.drawLine(titleX, 23, titleX + titleWidth, 23);
        // drawNumberBox returns the y of the caption under the box, which each next row is placed
        // below. 28 gives 46, plus 9 is 55 for keys 4 and 6. 55 gives 73, plus 9 is 82 for key 8,
        // and that leaves 100 for the next step.
        int y2 = this.drawNumberBox(graphics, "2", 57, 28, strings[53]);
        y2 += 9;
        this.drawNumberBox(graphics, "4", 17, y2, strings[54]);
        int y6 = this.drawNumberBox(graphics, "6", 97, y2, strings[55]);
        y6 += 9;
        int y8 = this.drawNumberBox(graphics, "8", 57, y6, strings[56]);
        // The subtitle goes at 116, its underline at 124, and the box for key 5 at 131.
        y8 += 16;
        String subtitle = strings[59];
        int subtitleWidth = font.measureText(subtitle);
        int subtitleX = 128 - subtitleWidth >> 1;
        font.drawText(graphics, subtitle, subtitleX, y8);
        y8 += 7;
        graphics.drawLine(subtitleX, y8 + 1, subtitleX + subtitleWidth, y8 + 1);
        y8 += 8;
        int widthA = font.measureText(strings[60]);
        int widthB = font.measureText(strings[61]);
        // Centres the wider of the two captions within 115 pixels. The box for key 5 sits 10
        // pixels to the left of that start, and the text is moved 9 pixels right of it.
        int textX = (115 - (widthA > widthB ? widthA : widthB) >> 1) - 2 + 10;
        this.drawNumberBox(graphics, "5", textX - 10, y8, null);
        textX += 9;
        // The first caption line is drawn 2 pixels above the box top; the second one is 9 pixels
        // lower.
        int textY = y8 + 6 - 7 - 1;
        font.drawText(graphics, strings[60], textX, textY);
        textY += 9;
        font.drawText(graphics, strings[61], textX, textY);
        drawSoftKeys(graphics, 40, 35);
    }

    private int drawNumberBox(Graphics graphics, String digit, int x, int y, String caption) {
        graphics.setColor(136, 136, 136);
        // Draws a 15-pixel grey frame one pixel outside a lighter 13-pixel frame, then centres the
        // digit around x + 7.
        graphics.drawRect(x - 1, y - 1, 15, 15);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 8 + 5, 8 + 5);
        font.drawText(graphics, digit, x + 1 + 6 - (font.measureText(digit) >> 1), y - 2 + 6 - 3 + 2);
        // With a caption, y moves 18 pixels below the box and the caption is centred on x + 6;
        // without one, y comes back unchanged.
        if (caption != null) {
            y += 18;
            font.drawText(graphics, caption, x + 6 - (font.measureText(caption) >> 1), y + 3);
        }

        return y;
    }

    /*
     * A Canvas game screen that paints results, a bar chart of past balances, a name entry screen and
     * a loading countdown, and keeps player stats in a record store. Key handlers read the static
     * keyAction, call setScreen with a state number and set repaintNeeded so the screen is drawn
     * again. Name entry builds enteredName one multi-tap letter at a time through typeLetter and
     * expireLetterTimer, then handleNameKeys saves it through syncRecords. recordRoundResult folds
     * recordId into the grid, the running total and the high and low stats, then saves them all.
     */

    private void handleExitKey() {
        // Key 19 leaves through state 24 and sets subState to 1.
        if (keyAction == 19) {
            setScreen(24);
            this.subState = 1;
        }
    }

    private void paintResults(Graphics graphics) {
        this.clearScreen(graphics);
        int index = 0;
        int row = 0;
        int column = 0;
        int offsetX = 0;
        int offsetY = 0;
        // Holds the four stats in the same order in which they are drawn below.
        int[] stats = new int[]{this.savedScore, this.savedLevel, this.savedRound, this.savedCase};
        Object object = null;
        this.drawBackground(graphics);
        String title = strings[4];
        int spacing = 0;
        this.drawSelectionBox(graphics, 1, 22, 2, 106);
        this.updateBounce(1);
        this.drawCentered(graphics, title, 2);
        String text = strings[24] + " " + strings[25];
        int width = font.measureText(text);
        // Because - binds tighter than >>, this is (128 - width) / 2, which centres the text on
        // the 128-pixel screen; a width of 40 gives x = 44.
        font.drawText(graphics, text, 128 - width >> 1, 14);
        text = this.formatThousands("\u00a3" + startTime);
        width = offerFont.measureText(text);
        offerFont.drawText(graphics, text, 128 - width >> 1, 25);
        String label = replaceAll(strings[26], "%N", strings[33]);
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 38);
        text = this.formatThousands(this.formatPounds(this.savedScore));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 49);
        label = replaceAll(strings[27], "%N", strings[33]);
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 62);
        text = this.formatThousands(this.formatPounds(this.savedLevel));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 73);
        label = strings[31];
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 86);
        text = this.formatThousands(this.formatPounds(this.savedRound));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 96);
        label = strings[30];
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 109);
        text = this.formatThousands(this.formatPounds(this.savedCase));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 119);
        if (playState == 0) {
            drawSoftKeys(graphics, 40, 35);
        } else if (selectedOption++ < 3) {
            String prompt = strings[163];
            font.drawText(graphics, prompt, 128 - font.measureText(prompt) >> 1, 152);
        } else if (selectedOption > 6) {
            selectedOption = 0;
        }
        // Always set, so the blink keeps running while this screen is shown.
        repaintNeeded = true;
    }

    private void handleMenuKeys() {
        // On screen 0, key 19 returns to state 8; on either screen keys 5, 15, 7 and 16 flip
        // pageIndex between 0 and 1.
        if (playState == 0) {
            if (keyAction == 19) {
                setScreen(8);
                this.pageIndex = 0;
            } else if (keyAction == 5 || keyAction == 15 || keyAction == 7 || keyAction == 16) {
                this.pageIndex = this.pageIndex != 0 ? 0 : 1;
                repaintNeeded = true;
            }
        } else if (keyAction == 5 || keyAction == 15 || keyAction == 7 || keyAction == 16) {
            this.pageIndex = this.pageIndex != 0 ? 0 : 1;
            repaintNeeded = true;
        } else if (keyAction == 6 || keyAction == 17) {
            menuCursor = 0;
            playState = 0;
            setScreen(21);
            this.pageIndex = 0;
            repaintNeeded = true;
        }
    }

    private void paintChart(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        this.drawBackground(graphics);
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
        for (int i = 9; i >= 0 && highScores[i] != 0; --i) {
            --first;
        }
        // bar starts at 0 for the entry at first, so the oldest drawn entry is always in the
        // leftmost column.
        int bar = 0;
        for (int i = first; i < 10; ++i) {
            if (highScores[i] != 0) {
                // The newest entry at index 9 gets its own pair of colours.
                int color = i != 9 ? 13400576 : 13374464;
                graphics.setColor(color);
                // Each bar is three one-pixel lines at a 7-pixel pitch from x = 40, rising from y
                // = 128 by value / 58823 pixels; a value of 1000000 gives 17 pixels, so the top is
                // at y = 111.
                graphics.drawLine(39 + (bar * 7 + 1), 128 - highScores[i] / 58823, 39 + (bar * 7 + 1), 128);
                graphics.drawLine(39 + (bar * 7 + 2), 128 - highScores[i] / 58823, 39 + (bar * 7 + 2), 128);
                color = i != 9 ? 16759895 : 16738135;
                graphics.setColor(color);
                graphics.drawLine(39 + (bar * 7 + 3), 128 - highScores[i] / 58823, 39 + (bar * 7 + 3), 128);
            }
            ++bar;
        }
        if (highScores[9] != 0) {
            // The marker goes over the newest bar, and half of transitionMode moves it up and down.
            this.drawMarker(graphics, 128 - highScores[9] / 58823 + transitionMode / 2, first);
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
        int width = titleFont.measureText(text);
        this.drawSelectionBox(graphics, 1, 20, 2, 107);
        this.updateBounce(1);
        titleFont.drawText(graphics, text, 128 - width >> 1, 2);
        text = strings[174];
        width = titleFont.measureText(text);
        titleFont.drawText(graphics, text, 128 - width >> 1, 13);
        text = "10 " + strings[176] + " " + strings[177];
        width = font.measureText(text);
        // Centres the caption inside the 74-pixel chart area that starts at x = 35.
        font.drawText(graphics, text, (74 - width >> 1) + 35, 134);
        if (playState == 0) {
            drawSoftKeys(graphics, 40, 35);
        } else if (selectedOption++ < 3) {
            text = strings[163];
            font.drawText(graphics, text, 128 - font.measureText(text) >> 1, 151);
        } else if (selectedOption > 6) {
            selectedOption = 0;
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
        int[] shifted = new int[highScores.length];
        System.arraycopy(highScores, 1, shifted, 0, shifted.length - 1);
        // A balance of 100 or more is stored divided by 100 (12345 becomes 123), and a smaller one
        // is stored as it is (50 stays 50).
        if (this.recordId >= 100) {
            shifted[shifted.length - 1] = this.recordId / 100;
        } else {
            shifted[shifted.length - 1] = this.recordId;
        }
        System.arraycopy(shifted, 0, highScores, 0, highScores.length);
        // Persists the shifted history straight away.
        this.storeRecords(true);
    }

    public final void paintTitle(Graphics graphics) {
        this.clearScreen(graphics);
        // Wraps strings[20] to the 128-pixel screen width before drawing it.
        this.drawLines(graphics, font.wrapText(strings[20], 128), 7, 2, font, false);
        drawSoftKeys(graphics, 41, 42);
    }

    private void handleGameKeys() {
        // Key 18 pauses; key 19 picks one exit in priority order: quitting, then cleared, then
        // screen 5, then state 8.
        if (keyAction == 18) {
            exitRequested = true;
            repaintNeeded = true;
        } else if (keyAction == 19) {
            if (quitting) {
                setScreen(15);
                // Also clears OverlayScreen.activeLayer and the quitting flag, so the next key 19 takes
                // one of the other exits.
                OverlayScreen.activeLayer = null;
                quitting = false;
                repaintNeeded = true;
            } else if (this.leftHeld) {
                setScreen(22);
            } else if (playState == 5) {
                setScreen(10);
                // Set again after setScreen so that playState is 5 afterwards, whatever
                // setScreen did to it.
                playState = 5;
                repaintNeeded = true;
            } else {
                setScreen(8);
                repaintNeeded = true;
            }
        }
    }

    private void paintNameEntry(Graphics graphics) {
        int index = 0;
        Object object = null;
        // While dirty the whole screen and both prompt lines are drawn; later frames redraw only
        // the clipped strips that change.
        if (this.fullRedraw) {
            this.clearScreen(graphics);
            this.drawBackground(graphics);
            String string = strings[this.nameEntryActive ? 46 : 43];
            font.drawText(graphics, string, 64 - (font.measureText(string) >> 1), 64);
            string = strings[this.nameEntryActive ? 47 : 44];
            int width = font.measureText(string);
            font.drawText(graphics, string, 64 - (width >> 1), 74);
        }
        int row = 0;
        if (!this.nameEntryActive) {
            int width = font.measureText(enteredName);
            int left = 64 - (width >> 1);
            if (!this.fullRedraw) {
                // Repaints just the name row (y 86, 12 high), then the bottom strip (y 150, 10
                // high) holding the status box; the clip is reset to the full 128 by 160 screen
                // after each.
                graphics.setClip(0, 86, 160, 12);
                this.clearScreen(graphics);
                this.drawBackground(graphics);
                graphics.setClip(0, 0, 128, 160);
                graphics.setClip(0, 150, 128, 10);
                this.clearScreen(graphics);
                this.drawBackground(graphics);
                // The box variant changes once keyTimer passes 2, which matches the three-letter
                // minimum that key 18 needs in handleNameKeys.
                drawSoftKeys(graphics, this.keyTimer > 2 ? 34 : 40, 35);
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.setColor(255, 255, 255);
            if (enteredName.length() > 0) {
                font.drawText(graphics, enteredName, left, 86);
            }
            if (!this.nameConfirmed) {
                // The uncommitted multi-tap letter is drawn after the committed name and
                // underlined with a line as wide as that letter.
                font.drawText(graphics, "" + this.currentChar, left + width, 86);
                graphics.drawLine(left + width, 95, left + width + font.measureText("" + this.currentChar), 95);
            }
        } else {
            int y = 104;
            int column = 0;
            graphics.setClip(4, 104, 120, 22);
            this.clearScreen(graphics);
            this.drawBackground(graphics);
            graphics.setClip(0, 0, 128, 160);
            // Draws the two choices named through frameTable, one under the other 11 pixels apart,
            // and boxes the one at idleTime, 12 pixels wider on each side than its text.
            for (int option = 0; option < 2; ++option) {
                int width = font.measureText(strings[frameTable[option]]);
                font.drawText(graphics, strings[frameTable[option]], 64 - (width >> 1), y);
                if (this.idleTime == option) {
                    this.drawSelectionBox(graphics, 0, (128 - width >> 1) - 12, y, (128 + width >> 1) + 12);
                }
                y += 11;
            }
            this.updateBounce(5);
        }
        if (this.fullRedraw) {
            if (!this.nameEntryActive) {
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
                drawSoftKeys(graphics, this.keyTimer > 2 ? 34 : 40, 35);
            } else {
                // A default name shorter than three characters is replaced with a fixed
                // three-letter placeholder before it is shown.
                if (this.playerName.length() < 3) {
                    this.playerName = "XZY";
                }
                font.drawText(graphics, "''" + this.playerName + "''", 64 - (font.measureText("''" + this.playerName + "''") >> 1), 86);
                drawSoftKeys(graphics, 34, 35);
            }
            // Cleared so the following frames take the partial-redraw path until a handler sets
            // dirty again.
            this.fullRedraw = false;
        }
        repaintNeeded = true;
    }

    private void expireLetterTimer() {
        // A pending letter is committed once more than a second has passed since the last press,
        // unless the name already has nine characters.
        if (this.lastKey > -1 && System.currentTimeMillis() - startMillis > 1000L && enteredName.length() != 9) {
            this.namePos = 0;
            this.charIndex = 0;
            enteredName = enteredName + this.currentChar;
            this.currentChar = ' ';
            ++this.keyTimer;
            this.lastKey = -1;
            // keyTimer 9 means nine committed letters, the most typeLetter allows, so further
            // typing is blocked.
            if (this.keyTimer > 8) {
                this.nameConfirmed = true;
            }
            startMillis = -1L;
            repaintNeeded = true;
        }
    }

    private void handleNameKeys() {
        repaintNeeded = true;
        if (!this.nameEntryActive) {
            // Key 12 deletes: with a letter still waiting, only that letter is dropped; otherwise
            // the last committed character is removed and keyTimer goes back one.
            if (keyAction == 12) {
                if (enteredName.length() > 0) {
                    this.nameConfirmed = false;
                    if (this.lastKey == -1) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                        --this.keyTimer;
                    }
                    this.lastKey = -1;
                    this.currentChar = ' ';
                    this.namePos = 0;
                    this.charIndex = 0;
                }
            } else if (keyAction == 18) {
                // Key 18 accepts only when at least three characters are committed; a waiting
                // letter is appended first.
                if (enteredName.length() > 2) {
                    if (this.lastKey != -1) {
                        this.namePos = 0;
                        this.charIndex = 0;
                        enteredName = enteredName + this.currentChar;
                    }
                    this.currentChar = ' ';
                    // loadFailed is set before the save so that the flag is written into the record.
                    this.loadFailed = true;
                    this.syncRecords(true);
                    // When declined, the flow goes on to ranking; otherwise the in-game fonts and
                    // images are released and the state moves to 18.
                    if (this.rightHeld) {
                        this.startRanking();
                    } else {
                        this.clearImages();
                        setScreen(18);
                    }
                }
            } else if (keyAction == 19) {
                // Key 19 restores the saved default name; with an earlier save the screen switches
                // to offering that name, otherwise it returns to state 8.
                setInputDelay(3);
                enteredName = this.playerName;
                this.namePos = 0;
                this.charIndex = 0;
                this.currentChar = ' ';
                this.keyTimer = 0;
                this.lastKey = -1;
                this.nameConfirmed = false;
                if (this.loadFailed) {
                    this.nameEntryActive = true;
                    this.fullRedraw = true;
                } else {
                    setScreen(8);
                }
            } else {
                this.typeLetter(keyAction);
            }
        } else if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
            // Keys 18, 17 and 6 confirm: option 0 reuses playerName and saves, option 1 empties
            // the name and goes back to typing with a full redraw.
            if (this.idleTime == 0) {
                this.loadFailed = true;
                enteredName = this.playerName;
                this.syncRecords(true);
                if (this.rightHeld) {
                    this.startRanking();
                } else {
                    this.clearImages();
                    setScreen(18);
                }
            } else {
                setInputDelay(3);
                enteredName = "";
                this.nameEntryActive = false;
                this.nameConfirmed = false;
                this.fullRedraw = true;
            }
        } else if (keyAction == 19) {
            setScreen(8);
        } else if (keyAction == 13 || keyAction == 14 || keyAction == 3 || keyAction == 9) {
            this.idleTime = this.idleTime != 0 ? 0 : 1;
        }
    }

    // Multi-tap text entry: keys 1 to 10 cycle through the letters of their charTable row.
    public final void typeLetter(int key) {
        if (this.nameConfirmed) {
            return;
        }
        // Pressing a different letter key while a letter is waiting commits that letter first, as
        // the timeout in expireLetterTimer would.
        if (this.lastKey != key && this.lastKey > -1 && key >= 1 && key <= 10) {
            this.charIndex = 0;
            enteredName = enteredName + this.currentChar;
            ++this.keyTimer;
            this.namePos = 0;
            startMillis = -1L;
        }
        // Nine characters is the name limit; reaching it stops input without taking the new key.
        if (enteredName.length() >= 9) {
            this.lastKey = -1;
            this.nameConfirmed = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            this.lastKey = key;
            startMillis = System.currentTimeMillis();
            // charIndex holds the length of the key's charTable row; it is set only on the first
            // press, since every commit resets it to 0.
            if (this.charIndex == 0) {
                this.charIndex = charTable[key - 1].length;
                menuCursor = 0;
            }
            try {
                this.currentChar = charTable[key - 1][this.namePos];
            }
            catch (Exception ex) {
                // Any failure in the lookup falls back to the first letter of the row.
                this.currentChar = charTable[key - 1][0];
            }
            ++this.namePos;
            if (this.namePos >= this.charIndex) {
                this.namePos = 0;
            }
        }
    }

    private void clearImages() {
        // Drops references to the in-game images and fonts; loadFonts builds the money fonts again
        // while offerFont is null.
        this.splashImage = null;
        offerFont = null;
        prizeFont = null;
        this.valueFont = null;
    }

    private void startRanking() {
        // Only the first call resets the first 40 entries of the three tables to -1 and sets
        // gamePhase to 2; later calls set gamePhase to 1.
        if (this.offerPending) {
            gamePhase = 1;
        } else {
            gamePhase = 2;
            for (int i = 0; i < 40; ++i) {
                historyA[i] = -1;
                bonusTiers[i] = -1;
                bonusTable[i] = -1;
            }
            this.offerPending = true;
            overlayTexts = null;
        }
        setScreen(9);
    }

    private void paintCountdown(Graphics graphics) {
        this.clearScreen(graphics);
        font.drawAligned(graphics, strings[49], 0, 126, 128, 0, 7, 3);
        drawSoftKeys(graphics, 40, 40);
        // A negative optionOffset counts up to zero as a start delay, and only then does
        // menuCursor start advancing.
        if (this.optionOffset++ < 0) {
            repaintNeeded = true;
            return;
        }
        ++menuCursor;
        if (menuCursor < 2) {
            repaintNeeded = true;
            return;
        }
        // Loading is spread over later frames, so the backdrop and the message from strings[49]
        // are drawn before any resource is loaded.
        if (menuCursor == 2) {
            this.loadFonts();
        } else if (menuCursor == 4) {
            try {
                // A failed image load is ignored and logoImage stays null.
                this.logoImage = Image.createImage("/tick.png");
            }
            catch (Exception ex) {}
            if (this.rightHeld) {
                int filled = 0;
                // Counts the non-zero grid cells; all 20 filled for the first time, which
                // holdTime tracks, sets gamePhase 8 and flags the bonus.
                for (int i = 0; i < 20; ++i) {
                    if (this.saveData[i] == 0) continue;
                    ++filled;
                }
                if (filled == 20 && this.holdTime != 20) {
                    this.holdTime = filled;
                    startMillis = System.currentTimeMillis();
                    gamePhase = 8;
                    this.introDone = true;
                } else {
                    gamePhase = 1;
                }
                setScreen(9);
                this.countCompletedRows();
            } else {
                setScreen(8);
            }
        }
        musicStarted = false;
        resumeMusic = true;
        this.showHints = true;
        repaintNeeded = true;
    }

    private void loadFonts() {
        // A single null check on offerFont guards all four fonts, so they are loaded together and
        // only once until clearImages runs.
        if (offerFont == null) {
            // Each font is built between loading its resource file and releaseResourceTable, one
            // file at a time.
            loadResourceFile("/sf");
            offerFont = this.loadFont(0, 0, "\u00a30123456789,P.");
            prizeFont = this.loadFont(1, 0, "\u00a30123456789,P.");
            releaseResourceTable();
            loadResourceFile("/igms");
            this.titleFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$/");
            releaseResourceTable();
            loadResourceFile("/igp");
            this.bigFont = this.loadFont(0, 0, null);
            releaseResourceTable();
        }
        // The board sprite is checked on its own, so it is loaded even when the fonts are already
        // present.
        if (this.backgroundSprite == null) {
            this.loadBoardSprite();
        }
    }

    private void loadAbFont() {
        if (this.valueFont == null) {
            // Makes sure the base fonts exist before the extra font is loaded.
            this.loadFonts();
            loadResourceFile("/ab");
            this.valueFont = this.loadFont(0, 0, null);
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
                int moneyLength = ("" + startTime).length();
                // Saving also makes the current name the default offered on the next name entry.
                this.playerName = enteredName;
                gamesPlayed = this.playerName.length();
                byte[] data = new byte[209 + moneyLength];
                int offset = 0;
                data[offset++] = this.loadFailed ? (byte)1 : (byte)0;
                data[offset++] = this.introSkipped ? (byte)1 : (byte)0;
                for (int i = 0; i < 20; ++i) {
                    offset = this.writeLong(data, offset, this.saveData[i]);
                }
                offset = this.writeLong(data, offset, this.savedScore);
                offset = this.writeLong(data, offset, this.savedLevel);
                offset = this.writeLong(data, offset, this.savedRound);
                offset = this.writeLong(data, offset, this.savedCase);
                offset = this.writeShort(data, offset, elapsedSeconds);
                offset = this.writeShort(data, offset, gamesPlayed);
                offset = this.writeShort(data, offset, moneyLength);
                offset = this.writeString(data, offset, this.playerName);
                // Skips the unused name bytes so the money text always starts at byte 209.
                if (gamesPlayed != 9) {
                    offset += 9 - gamesPlayed;
                }
                this.writeString(data, offset, "" + startTime);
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
                this.loadFailed = data[offset++] != 0;
                this.introSkipped = data[offset++] != 0;
                for (int i = 0; i < 20; ++i) {
                    this.saveData[i] = this.readLong(data, offset);
                    offset += 8;
                }
                this.savedScore = this.readLong(data, offset);
                offset += 8;
                this.savedLevel = this.readLong(data, offset);
                offset += 8;
                this.savedRound = this.readLong(data, offset);
                offset += 8;
                this.savedCase = this.readLong(data, offset);
                offset += 8;
                elapsedSeconds = this.readShort(data, offset);
                offset += 2;
                gamesPlayed = this.readShort(data, offset);
                offset += 2;
                int moneyLength = this.readShort(data, offset);
                offset += 2;
                enteredName = this.playerName = bytesToString(data, offset, gamesPlayed);
                // Always skips nine bytes, matching the padding written on save.
                offset += 9;
                startTime = Long.parseLong(bytesToString(data, offset, moneyLength));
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
        // The first empty cell found becomes the current slot, with a one-based roundIndex.
        if (this.saveData[next + row * 5] == 0) {
            roundIndex = row * 5 + next + 1;
            roundCases = next;
            casesLeft = row;
            return;
        }
        // Arriving back at the current slot means every cell in the row was filled, so the slot
        // moves to the start of the next row, or parks at cell 20 after row 3.
        if (casesLeft == row && roundCases == next) {
            if (row == 3) {
                roundIndex = 20;
                roundCases = 4;
                casesLeft = 3;
                return;
            }
            roundIndex = (row + 1) * 5 + 1;
            roundCases = 0;
            casesLeft = row + 1;
            return;
        }
        // Tries the next column; from row 1, col 2 with cells 8 and 9 filled and cell 5 empty,
        // this recurses twice and ends at col 0 with roundIndex 6.
        this.findNextSlot(row, next);
    }

    public final void recordRoundResult() {
        if (this.rightHeld) {
            // The current cell takes recordId / 100 only when that value reaches the cell's
            // priceTable2 entry and is not below the value already stored.
            if (this.recordId / 100 >= priceTable2[roundIndex - 1] && this.recordId / 100 >= this.saveData[roundIndex - 1]) {
                this.saveData[roundIndex - 1] = this.recordId / 100;
            }
            // The slot moves on only when the current cell holds a value and the grid has not yet
            // been recorded as full.
            if (this.saveData[roundIndex - 1] != 0 && this.holdTime != 20) {
                this.findNextSlot(casesLeft, roundCases);
            }
        }
        // At 100 or more, only whole hundreds are added, so 12345 adds 123 and the 45 is not
        // carried; smaller amounts add up in elapsedSeconds.
        if (this.recordId >= 100) {
            startTime += (long)(this.recordId / 100);
        } else {
            elapsedSeconds += this.recordId;
            // Carries one unit per 100; elapsedSeconds 70 plus 50 becomes 20 and startTime goes up
            // by 1.
            if (elapsedSeconds >= 100) {
                elapsedSeconds -= 100;
                startTime += 1L;
            }
        }
        // saveNeeded decides which stat pair is updated; a pair still at zero is seeded with
        // this balance as both high and low.
        if (this.saveNeeded) {
            if (this.savedRound == 0 && this.savedCase == 0) {
                this.savedRound = this.recordId;
                this.savedCase = this.recordId;
            } else if (this.recordId > this.savedRound) {
                this.savedRound = this.recordId;
            } else if (this.recordId < this.savedCase) {
                this.savedCase = this.recordId;
            }
        } else if (this.savedScore == 0 && this.savedScore == 0) {
            this.savedScore = this.recordId;
            this.savedLevel = this.recordId;
        } else if (this.recordId > this.savedScore) {
            this.savedScore = this.recordId;
        } else if (this.recordId < this.savedLevel) {
            this.savedLevel = this.recordId;
        }
        // Saves after every round so that the grid, total and stats persist.
        this.syncRecords(true);
    }

    /*
     * Implements a game canvas that steps through a loader, splash, text pages, a level-select board
     * and a level loader that runs one step per frame. The page is chosen by difficulty, which
     * drawScreen and updateScreen switch on, while screen picks wider states. Key handlers read
     * the shared keyAction and set repaintNeeded to ask for a redraw. Wrapped text is cached in
     * overlayTexts, so any code that changes page must null it to force a re-wrap. High scores are kept as
     * ten 8-byte entries in record 1 of the "AMT" record store, written and read through the byte
     * helpers.
     */
  /**
   * Set by drawing and key code whenever the next frame must be painted; animated pages set it on
   * every frame to keep running.
   */
  

  
  
  
  
  
  
  
  
  
  

  

  

  
  
  
  
  
  

  

  
  

  
  
  
  
  

  
  
  
  
  
  
  

  

  

  

  

  

  
  
  
  
  
  
  
  
  
  
  
  
  
  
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
   * The logoSprite null check makes the setup run only on the first frame. Each loadResourceFile is
   * paired with releaseResourceTable, so data must be fetched between the two calls.
   */
  private void drawLoader(Graphics g)
  {
    clearScreen(g);
    
    if (logoSprite == null)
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
      packData = getResourceBytes(0);
      releaseResourceTable();
      
      loadResourceFile("/gl");
      logoSprite = loadFont(0, 0, null);
      releaseResourceTable();
    }
    

    logoSprite.drawGroup(g, 0, 64, 80, 0, 0, 0);
  }
  
  /**
   * Draws the logo only once splashImage is set; anchor 3 is HCENTER|VCENTER, so it is centred on
   * 64,80.
   */
  private void drawSplashA(Graphics g) {
    clearScreen(g);
    if (splashImage != null)
      g.drawImage(splashImage, 64, 80, 3);
  }
  
  private void drawSplashB(Graphics g) {
    clearScreen(g);
    if (splashImage != null)
      g.drawImage(splashImage, 64, 80, 3);
  }
  
  /**
   * Wraps resource string 51 once into the shared overlayTexts cache and stamps startMillis when it does.
   */
  private void drawInfo(Graphics g) {
    clearScreen(g);
    if (overlayTexts == null) {
      overlayTexts = font
        .wrapText(strings[51], 128);
      startMillis = System.currentTimeMillis();
    }
    drawLines(g, overlayTexts, 7, 2, font, false);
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
      if (screen != 15)
      {
        // On screen state 9 at page 6 with pulse set, the first line is swapped for labelFont
        // frame 0 while selectedOption is below 3 and frame 1 after that, drawn 2 px higher.
        if ((screen == 9) && (gamePhase == 6) && (barFull) && (i == 0))
        {
          if (selectedOption < 3) {
            labelFont.drawGroup(g, 0, 64, absY - 2, 0, 0, 0);
          }
          else {
            labelFont.drawGroup(g, 1, 64, absY - 2, 0, 0, 0);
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
    clearScreen(g);
    if (overlayTexts == null) {
      overlayTexts = font
        .wrapText(strings[50], 128);
      startMillis = System.currentTimeMillis();
    }
    drawLines(g, overlayTexts, 7, 2, font, false);
  }
  

  private void drawTitle(Graphics g)
  {
    clearScreen(g);
    
    font.drawAligned(g, strings[22], 0, 0, 128, 160, 7, 3);
    drawSoftKeys(g, 41, 42);
  }
  
  /**
   * Anchor 33 is BOTTOM|HCENTER, so the logo's bottom sits on y = 160. The prompt blinks: old
   * timer values 0 to 2 draw it, 3 to 6 hide it, and 6 wraps to 0, giving 3 frames on and 4 off.
   */
  private void drawIntro(Graphics g) {
    g.drawImage(splashImage, 64, 160, 33);
    if (menuCursor++ < 3) {
      if (overlayTitle == null) {
        overlayTitle = strings[48];
      }
      font.drawText(g, overlayTitle, 64 - (font.measureText(overlayTitle) >> 1), 135);
    }
    else if (menuCursor > 6) {
      menuCursor = 0;
    }
    drawSoftKeys(g, 40, 40);
    tickCountdown();
    repaintNeeded = true;
  }
  
  /**
   * Works only in screen states 7 or 8, with currentSound not 3 and resumeMusic set. When
   * showHints is true, it unlocks and plays track 3 at once if pendingSound is at least 10;
   * otherwise it counts pendingSound down, e.g. 2 → 1 → 0 → -1, then resets it to 10 and unlocks. A
   * false showHints is only set back to true.
   */
  private void tickCountdown() {
    if (((screen == 8) || (screen == 7)) && 
      (currentSound != 3) && (resumeMusic))
    {
      if (showHints) {
        if (pendingSound >= 10) {
          musicStarted = false;
          showHints = false;
          playMusicTrack(3);
        } else {
          pendingSound -= 1;
          if (pendingSound < 0) {
            pendingSound = 10;
            musicStarted = false;
            showHints = false;
            playMusicTrack(3);
          }
        }
      } else {
        showHints = true;
      }
    }
  }
  
  /**
   * No default case, so a difficulty outside 1 to 8 paints nothing.
   */
  private void drawScreen(Graphics g) {
    switch (gamePhase)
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
    switch (gamePhase)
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
    clearScreen(g);
    drawBackground(g);
    if (overlayTexts == null) {
      overlayTexts = font.wrapText(offerText[0], 128);
    }
    drawWrappedList(g, overlayTexts, new int[] {0, 0, 128, 160}, 7, 2, 13, font, true);
    drawSoftKeys(g, 36, 35);
  }
  
  /**
   * Keys 18, 17 and 6 open the board, and 19 leaves through setScreen(8); both clear offerText
   * and menuCount.
   */
  private void handleMenuKey() {
    if ((keyAction == 18) || (keyAction == 17) || (keyAction == 6))
    {
      gamePhase = 1;
      repaintNeeded = true;
      offerText = null;
      menuCount = 0; } else {
      if (keyAction == 19)
      {
        setScreen(8);
        repaintNeeded = true;
        offerText = null;
        menuCount = 0;
      }
      else if ((keyAction == 9) || (keyAction == 14))
      {
        // menuCount stops at length - 13, e.g. 20 lines allow at most 7; 13 lines or fewer never
        // scroll.
        if (menuCount + 13 < overlayTexts.length) {
          menuCount += 1;
        }
        repaintNeeded = true;
      }
      else if ((keyAction == 3) || (keyAction == 13))
      {
        if (menuCount > 0) {
          menuCount -= 1;
        }
        repaintNeeded = true;
      } }
  }
  
  private void drawPageB(Graphics g) {
    if (overlayTexts == null) {
      // roundIndex is 1-based, so row roundIndex - 1 is the chosen level's shape list, and its length
      // gives both counts in the message.
      int length = levelLayouts[(roundIndex - 1)].length;
      overlayTexts = font.wrapText(strings[201] + " " + (length - 1) + " " + strings[202] + " " + length + " " + strings[203], 128);
    }
    clearScreen(g);
    drawBackground(g);
    drawLines(g, overlayTexts, 7, 2, font, false);
    drawSoftKeys(g, 36, 35);
  }
  
  /**
   * Clearing overlayTexts lets page 4 build its own text; menuCursor was reset to 0 when the
   * board opened this page, so page 4 starts from its first step.
   */
  private void handleOptionKey() {
    if ((keyAction == 18) || (keyAction == 17) || (keyAction == 6))
    {
      overlayTexts = null;
      gamePhase = 4;
      repaintNeeded = true;
    }
    else if (keyAction == 19)
    {
      gamePhase = 1;
      repaintNeeded = true;
    }
  }
  
  /**
   * Loads a level over several frames, choosing a step by the old value of menuCursor. Steps
   * 0 and 1 only draw. Step 2 reads the string table that steps 3 and 4 index into, step 3 loads
   * introSprite before step 4 wraps text with it, and step 5 drops introTexts only after step 4
   * is done with it. highlightTimer rises from 40 to 100 along the way.
   */
  private void drawPageC(Graphics g) {
    clearScreen(g);
    font.drawAligned(g, strings[214], 0, 126, 128, 0, 7, 3);
    

    repaintNeeded = true;
    // Load the level in steps, one per frame
    switch (menuCursor++)
    {
    case 2: 
      overlayTexts = null;
      highlightTimer = 40;
      clearImages();
      introTexts = readStringTable("/minigame_7.str");
      break;
    case 3: 
      highlightTimer = 50;
      loadResourceFile("/mf");
      introSprite = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$\"");
      
      releaseResourceTable();
      titleText = introTexts[1200];
      messageText = introTexts[(1201 + (roundIndex - 1))];
      break;
    
    case 4: 
      highlightTimer = 60;
      textDirty = true;
      textScrolling = false;
      int levelIndex = roundIndex - 1;
      int length = levelLayouts[levelIndex].length;
      pageStarts = new int[length];
      textHeight = length;
      textWidth = 0;textLines = 0;
      flashIndex = 0;pageCount = 1;
      pages = new String[textHeight][];
      pageTitles = new String[textHeight][4];
      Object scratchSet = null;Object tempSet = null;
      Object releasedSet = null;
      

      // Picks are asked for with the full length in every group, though each group uses only as
      // many as the level has cells of its kind.
      int[] picksA = pickDistinct(length, 80, historyA, offerAmount);
      int[] picksB = pickDistinct(length, 64, bonusTiers, offerRound);
      int[] picksC = pickDistinct(length, 56, bonusTable, offerTimer);
      int idxA = 0;int idxB = 0;int idxC = 0;
      
      for (int i = 0; i < length; i++) {
        if (levelLayouts[levelIndex][i] == 1) {
          // pick / 10 selects a 150-entry block and pick % 10 a column from 0 to 9: pick 23 gives
          // 300 + 3 = 303. Group 2 uses columns 10 to 17 (pick 13 gives 150 + 5 + 10 = 165), and
          // group 3 uses columns 18 to 24 (pick 9 gives 150 + 2 + 18 = 170).
          pageStarts[i] = (picksA[idxA] / 10 * 150 + picksA[idxA] % 10);
          // Each group keeps its last 40 picks; once it is full, the oldest pick is shifted out
          // and the new one goes into slot 39, with the count staying at 40.
          if (offerAmount < 40) {
            historyA[offerAmount] = picksA[idxA];
            offerAmount += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              historyA[j] = historyA[(j + 1)];
            }
            historyA[39] = picksA[idxA];
          }
          idxA++;
        }
        else if (levelLayouts[levelIndex][i] == 2) {
          pageStarts[i] = (picksB[idxB] / 8 * 150 + picksB[idxB] % 8 + 10);
          if (offerRound < 40) {
            bonusTiers[offerRound] = picksB[idxB];
            offerRound += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              bonusTiers[j] = bonusTiers[(j + 1)];
            }
            bonusTiers[39] = picksB[idxB];
          }
          idxB++;
        }
        else if (levelLayouts[levelIndex][i] == 3) {
          pageStarts[i] = (picksC[idxC] / 7 * 150 + picksC[idxC] % 7 + 10 + 8);
          if (offerTimer < 40) {
            bonusTable[offerTimer] = picksC[idxC];
            offerTimer += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              bonusTable[j] = bonusTable[(j + 1)];
            }
            bonusTable[39] = picksC[idxC];
          }
          idxC++;
        }
      }
      
      lineStarts = new int[length];lineEnds = new int[length];lineWidths = new int[length];
      
      for (int i = 0; i < length; i++) {
        lineStarts[i] = (0 + pageStarts[i]);
        
        // Each column owns five entries after the block's first 25: four texts, then a number.
        // pageStarts 303 gives column 3, lineEnds = 25 + 300 + 15 = 340, and lineWidths is parsed from entry
        // 344. Column 24 reaches entry 149, the block's last.
        int index = pageStarts[i] % 150;
        lineEnds[i] = (25 + pageStarts[i] - index + index * 5);
        lineWidths[i] = Integer.parseInt(introTexts[(lineEnds[i] + 4)].trim());
        
        pages[i] = introSprite.wrapText(introTexts[lineStarts[i]], 124);
        pageTitles[i][0] = introTexts[lineEnds[i]];
        pageTitles[i][1] = introTexts[(lineEnds[i] + 1)];
        pageTitles[i][2] = introTexts[(lineEnds[i] + 2)];
        pageTitles[i][3] = introTexts[(lineEnds[i] + 3)];
      }
      break;
    
    case 5: 
      highlightTimer = 70;
      introTexts = null;
      loadResourceFile("/qu");
      introFont = loadFont(0, 0, null);
      releaseResourceTable();
      break;
    
    case 6: 
      highlightTimer = 80;
      overlayTexts = null;
      break;
    
    case 7: 
      highlightTimer = 100;
      loadResourceFile("/ab");
      valueFont = loadFont(0, 0, null);
      releaseResourceTable();
      break;
    // From the next frame on, page 5 paints; menuCursor is left where it is.
    case 8: 
      highlightTimer = 100;
      gamePhase = 5;
      leftHeld = true;
      fireHeld = true;
      imageLoaded = true;
      barValue = 0;
    }
    

    drawProgressBar(g);
    drawSoftKeys(g, 40, 40);
  }
  
  /**
   * Draws four rows of five 20 px cells at 8,37 with a pitch of 23 by 22. Rows up to casesOpened show
   * their cells, while higher rows show one bar with string 213. The selected cell at casesLeft,
   * roundCases is then drawn again on top with highlight colours.
   */
  private void drawBoard(Graphics g) {
    int x = 0;int y = 0;int spare = 0;
    if (logoImage == null) {
      // A failed load leaves logoImage null, so loading is tried again on the next frame.
      try {
        logoImage = Image.createImage("/tick.png");
      }
      catch (Exception e) {}
    }
    clearScreen(g);
    drawBackground(g);
    
    String text = strings[195];
    font.drawText(g, text, 64 - (font.measureText(text) >> 1), 15);
    
    if (saveData[(cellIndex(casesLeft, roundCases) - 1)] != 0) {
      text = strings[196] + " " + formatThousands(new StringBuffer().append(saveData[(cellIndex(casesLeft, roundCases) - 1)]).append("\u00a3").toString());
      font.drawText(g, text, 128 - font.measureText(text) >> 1, 138);
    }
    
    fullRedraw = false;
    
    for (int i = 0; i < 4; i++) {
      if (casesOpened >= i) {
        for (int j = 0; j < 5; j++) {
          if (saveData[(j + i * 5)] != 0) {
            g.setColor(filledColors[0]);
            g.fillRect(8 + x + 2, 37 + y + 2, 20 - 3, 20 - 3);
            g.drawImage(logoImage, 8 + x + 20 - 10, 37 + y + 20 - 7, 0);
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
        text = strings[213];
        font.drawText(g, text, 128 - font
          .measureText(text) >> 1, 37 + y + 1 + 6);
      }
      x = 0;
      y += 22;
    }
    
    // The backdrop arguments change with whether the selected level is inside the unlocked range
    // of (casesOpened + 1) * 5 cells.
    if (cellIndex(casesLeft, roundCases) <= (casesOpened + 1) * 5) {
      drawSoftKeys(g, 34, 35);
    } else {
      drawSoftKeys(g, 40, 35);
    }
    int cellX = roundCases * 23;
    int cellY = casesLeft * 22;
    
    // scrollMax cycles from 0 to 2; titleFrame indexes the colour arrays minus one, so it must be
    // at least 1.
    scrollMax = advanceBlink(0, 2, scrollMax);
    titleFrame = moveSlider(titleFrame);
    
    if (saveData[(cellIndex(casesLeft, roundCases) - 1)] != 0) {
      g.setColor(filledColors[(titleFrame - 1)]);
      g.fillRect(8 + cellX + 2, 37 + cellY + 2, 20 - 3, 20 - 3);
      g.drawImage(logoImage, 8 + cellX + 20 - 10, 37 + cellY + 20 - 7, 0);
    } else {
      g.setColor(emptyColors[(titleFrame - 1)]);
      g.fillRect(8 + cellX + 2, 37 + cellY + 2, 20 - 3, 20 - 3);
    }
    g.setColor(-412398);
    g.drawRect(8 + cellX, 37 + cellY, 20, 20);
    g.setColor(-15040);
    g.drawRect(8 + cellX + 1, 37 + cellY + 1, 20 - 2, 20 - 2);
    

    // Animated marks running along the edges of the selected cell
    g.setColor(-198946);
    // The same gameState row gives the offset on the top and right edges from column 0 and on the
    // bottom and left edges from column 1.
    g.fillRect(8 + cellX + gameState[scrollMax][0], 37 + cellY, 6, 2);
    g.setColor(-198946);
    g.fillRect(8 + cellX + gameState[scrollMax][1], 37 + cellY + 20 - 1, 6, 2);
    g.setColor(-198946);
    g.fillRect(8 + cellX + 20 - 1, 37 + cellY + gameState[scrollMax][0], 2, 6);
    g.setColor(-198946);
    g.fillRect(8 + cellX, 37 + cellY + gameState[scrollMax][1], 2, 6);
    
    text = "" + cellIndex(casesLeft, roundCases);
    font.drawText(g, text, 8 + cellX + (20 - font.measureText(text) >> 1), 
      37 + cellY + 6 + 1);
    
    repaintNeeded = true;
  }
  
  /**
   * Counts calls in scrollPos, which all callers share; value goes up on every third call and
   * wraps to 0 when min + value passes max, so 0,2 cycles 0, 1, 2, 0.
   */
  private int advanceBlink(int min, int max, int value) {
    if (scrollPos++ > 1) {
      scrollPos = 0;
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
   * (casesOpened + 1) * 5, so with casesOpened = 0 only cells 1 to 5 can be reached. roundIndex keeps the target
   * even when the move is refused. Every navigation key resets both sequence counters.
   */
  private void handleBoardKey() {
    switch (keyAction) {
    case 5: 
    case 15: 
      roundCases -= 1;
      if (roundCases < 0) {
        roundCases = 4;
      }
      textX = 0;
      textY = 0;
      break;
    case 7: 
    case 16: 
      roundCases += 1;
      if (roundCases > 4) {
        roundCases = 0;
      }
      textX = 0;
      textY = 0;
      break;
    case 3: 
    case 13: 
      roundIndex = cellIndex(casesLeft - 1, roundCases);
      if (roundIndex > (casesOpened + 1) * 5) {
        break;
      }
      
      casesLeft -= 1;
      if (casesLeft < 0) {
        casesLeft = 3;
      }
      textX = 0;
      textY = 0;
      break;
    case 9: 
    case 14: 
      roundIndex = cellIndex(casesLeft + 1, roundCases);
      if (roundIndex > (casesOpened + 1) * 5) {
        break;
      }
      
      casesLeft += 1;
      if (casesLeft > 3) {
        casesLeft = 0;
      }
      textX = 0;
      textY = 0;
      break;
    case 6: 
    case 17: 
    case 18: 
      roundIndex = cellIndex(casesLeft, roundCases);
      if (roundIndex <= (casesOpened + 1) * 5) {
        menuCursor = 0;
        highlightTimer = 0;
        overlayTexts = null;
        gamePhase = 3;
        textX = 0;
        textY = 0;
      }
      break;
    case 19: 
      casesLeft = 0;
      roundCases = 0;
      screen = 21;
      setScreen(8);
      textX = 0;
      textY = 0;
      break;
    case 1: 
    case 2: 
    case 4: 
    case 8: 
    case 10: 
    case 11: 
    case 12: 
      // Track two secret key sequences; the second one unlocks all rows
      if (!canScrollUp) {
        // Each flag latches once set, which stops further matching of its sequence; completing
        // arrowFramesB raises the limit to (3 + 1) * 5 = 20.
        if (arrowFramesA[textX] == keyAction) {
          textX += 1;
          if (textX >= arrowFramesA.length) {
            canScrollUp = true;
          }
        }
        else {
          textX = 0;
        }
      }
      if (!canScrollDown) {
        if (arrowFramesB[textY] == keyAction) {
          textY += 1;
          if (textY >= arrowFramesB.length) {
            canScrollDown = true;
            casesOpened = 3;
          }
          
        }
        else
        {
          textY = 0;
        }
      }
      break;
    }
  }

    /*
     * Runs a game screen on a Canvas with four selectable answer rows, loads packed resource files,
     * builds PNG images in memory from raw pixel bytes, and plays MIDI tracks. Key handlers such as
     * handleKeyPress change shared fields like speed, textDirty, fireHeld, textWidth and overlayTexts,
     * and the paint methods read them on the next frame and set repaintNeeded to ask for another.
     * Confirming a row starts a colour flash in animateSelection, which then moves to the next page,
     * ends the round with pulse set, or sets difficulty. Image building writes into the shared
     * readBuffer buffer through packPos and packSize, so its helpers must be called in order and
     * never overlap.
     */
   /**
    * Current page; it indexes pages, pageTitles and lineWidths.
    */

   /**
    * Fills count slots with distinct random values in [0, range) that are not among the first
    * excludedCount entries of excluded, retrying until enough are found. range must be above zero,
    * and at least count acceptable values must exist, or the loop never ends.
    */
   private int[] pickDistinct(int count, int range, int[] excluded, int excludedCount)
   {
      int[] picked = new int[count];

      int found = 0;

      int spare = 0;

      int done = 0;

      while(done == 0) {
         int ok = 1;

         // The remainder lies in (-range, range) and abs moves it into [0, range); for example, -7
         // % 5 is -2, which becomes 2.
         int value = Math.abs( random.nextInt() % range );

         // The exclusion test sits inside the duplicate loop, so it is repeated for each earlier
         // pick; the outcome is the same as testing it once.
         if ( found != 0 ) {
            for(int p = 0; p < found; p++ ) {
               if ( picked[p] == value ) {
                  ok = 0;

                  break;
               }

               for (int q = 0; q < excludedCount ; q++ ) {
                  if ( excluded[q] != value )
                     continue;

                  ok = 0;

                  break;

               }

            }

         } else {
            for (int p = 0; p < excludedCount ; p++ ) {
               if ( excluded[p] != value )
                  continue;

               ok = 0;

               break;

            }

         }

         if ( ok != 0 ) {

            picked[found] = value;

            found++;

            // found > count - 1 is found == count, so the loop stops as soon as the last slot is
            // filled.
            if ( found > count - 1 )
               done = 1;
         }
      }

      return picked;

   }

   /**
    * Draws one of two views. With fireHeld false it draws the page's label text and the four
    * rows; with it true it draws a black banner growing from barWidth that shows the page number.
    * Example: barValue goes 0, 2, ..., 14 and then stops, giving a 28-pixel band from y 66 to 94.
    */
   private void paintPlayfield(Graphics graphics)
   {
      clearScreen(graphics);
      // Anchor 20 is Graphics.TOP | LEFT, so the image is placed at the screen's top-left corner.
      if ( introImage != null )
         graphics.drawImage( introImage, 0, 0, 20 );
      else
         drawMenuBackground( graphics );
      if ( !fireHeld ) {
         graphics.setColor( 196, 33, 0 );
         graphics.fillRect( 0, 2, 128, 52 );
         introFont.drawGroup( graphics, 0, 0, 2, 0, 0, 0 );
         drawLabelBlock( graphics, pages[textWidth], 3, 3 );
         if ( canScrollUp ) {
            graphics.setColor( -1 );
            graphics.drawString( new StringBuffer().append( lineWidths[textWidth] ).append( "" ).toString(), 1, 1, 20 );
         }

         int selected = pageCount;
         int page = textWidth;
         // moveSlider's result indexes titleGradient with titleFrame - 1, so it must be at least 1.
         if ( textDirty ) {
            titleFrame = moveSlider( titleFrame );
            graphics.setColor( titleGradient[titleFrame - 1] );
            graphics.fillRect( rowLeft[selected - 1], itemY[selected - 1], 126, 12 );
         } else {
            graphics.setColor( 0, 68, 196 );
            graphics.fillRect( rowLeft[selected - 1], itemY[selected - 1], 126, 12 );
            animateSelection( graphics );
         }

         // Only unselected rows get the plain fill here, but every row gets its outline and its
         // trimmed text from pageTitles for the page.
         for(int row = 0; row < 4; row++ ) {
            if ( selected - 1 != row ) {
               graphics.setColor( 0, 68, 196 );
               graphics.fillRect( rowLeft[row], itemY[row], 126, 12 );
            }

            graphics.setColor( -6062011 );
            graphics.drawRect( rowLeft[row], itemY[row], 126, 12 );
            introSprite.drawText( graphics, pageTitles[page][row].trim(), 4, itemY[row] + 3 );
         }

         // The pointer frame moves every third paint; barTarget cycles 0 to 3, giving sprite groups 2
         // to 5.
         if ( scrollPos++ > 1 ) {
            scrollPos = 0;
            barTarget++;
            if ( 2 + barTarget > 5 )
               barTarget = 0;
         }

         introFont.drawGroup( graphics, 2 + barTarget, itemX[selected - 1], itemY[selected - 1], 0, 0, 0 );
         drawSoftKeys( graphics, 34, 38 );
         toggleBlinkTimer();
      } else {
         graphics.setColor( 0 );
         graphics.fillRect( 0, barWidth - barValue, 128, barValue * 2 );
         graphics.setColor( -867764 );
         graphics.drawLine( 0, barWidth - barValue, 128, barWidth - barValue );
         graphics.drawLine( 0, barWidth + barValue, 128, barWidth + barValue );
         if ( !imageLoaded ) {
            // Subtraction binds tighter than >>, so x is (128 - width) / 2; a width of 40 centres
            // at 44.
            font.drawText( graphics, new StringBuffer().append( strings[212] ).append( " " ).append( textWidth + 1 ).toString(), 128 - font.measureText( new StringBuffer().append( strings[212] ).append( " " ).append( textWidth + 1 ).toString() ) >> 1, 76 );
            drawSoftKeys( graphics, 36, 38 );
         } else if ( barValue < 13 ) {
            barValue += 2;
         } else {
            imageLoaded = false;
         }

      }

      repaintNeeded = true;

   }

   /**
    * Shows lines through drawWrappedText in a 124 x 50 box with 6-pixel text and 3-pixel spacing.
    */
   private void drawLabelBlock(Graphics graphics, String[] lines, int x, int y)
   {
      drawWrappedText( graphics, lines, new int[] { x, y, 124, 50 }, 6, 3, introSprite );
   }

   /**
    * Ignores keys while a flash runs or the banner is still growing. While the banner is shown,
    * the confirm keys (6, 17, 18) only close it; keys 3/13 and 9/14 move the row, 4/10 scroll, and
    * 19 sets screen 22 with subState 15.
    */
   private void handleKeyPress()
   {
      if ( !textDirty || imageLoaded )
         return;

      if ( fireHeld && !imageLoaded ) {
         if ( keyAction == 6 || keyAction == 17 || keyAction == 18 ) {
            fireHeld = false;
         } else if ( keyAction == 19 ) {
            subState = 15;
            screen = 22;
         }

         return;

      }

      switch(keyAction)
      {
         case 3: // '\003'
         case 13: // '\r'
            moveSelection( -1 );
            break;

         case 9: // '\t'
         case 14: // '\016'
            moveSelection( 1 );
            break;

         case 4: // '\004'
            if ( barTimer > 0 )
               barTimer--;
            break;

         case 10: // '\n'
            // Scrolling down stops once the three-line window shows the last line; with 5 lines,
            // barTimer tops out at 2.
            if ( barTimer + 3 < pages[textWidth].length )
               barTimer++;
            break;

         case 6: // '\006'
         case 17: // '\021'
         case 18: // '\022'
            // Compares the confirmed row with the page's row from lineWidths, then picks the flash
            // colours and track 4 or 5 to match.
            int index = lineWidths[textWidth];
            textDirty = false;
            menuCursor = 0;
            if ( index == pageCount ) {
               textScrolling = true;
               flashColors = phaseA;
               playMusicTrack( 4 );
            } else {
               flashColors = phaseB;
               playMusicTrack( 5 );
               textScrolling = false;
            }
            break;

         case 19: // '\023'
            subState = 15;
            screen = 22;
            break;
      }
      repaintNeeded = true;
   }

   /**
    * Wraps within 1 to 4: moving up from 1 gives 4 and moving down from 4 gives 1.
    */
   private void moveSelection(int delta)
   {
      pageCount += delta;
      if ( pageCount > 4 )
         pageCount = 1;
      else if ( pageCount < 1 )
         pageCount = 4;

   }

   private void drawWrappedText(Graphics graphics, String lines[], int rect[], int txtH, int lineSpace, SpriteFont sprite)
   {
      int x = rect[0];
      int y = rect[1];

      int len, count, cursorY;
      // At most three lines are shown. Odd count, centring the middle line: count 3, txtH 6,
      // lineSpace 3, height 50 gives 25 - 9 - 3 = 13, so lines start at y + 13, 22 and 31. Even
      // count 2 gives 25 - 9 + 1 = 17.
      if( ( count = ( ( len = lines.length ) > 3 ? 3 : len ) ) % 2 == 1 )
      {
         /* odd */
         cursorY = y + ( ( rect[3] >> 1 ) - ( ( ( count - 1 )  * ( txtH + lineSpace ) ) >> 1 ) - ( txtH >> 1 ) );
      }
      else
      {
         /* even */
         cursorY =  y + ( ( rect[3] >> 1 ) - ( ( count * ( txtH + lineSpace ) ) >> 1 ) + ( lineSpace >> 1 ) );

      }

      // Reads lines[barTimer] onward; shorter lists work because handleKeyPress never raises
      // barTimer above 0 when there are three lines or fewer.
      for(int line = barTimer; line < barTimer + count; line++) {
         // In screen 15 the text is skipped but the cursor still advances, so the arrows
         // below keep their place.
         if ( screen != 15 )
            sprite.drawAligned( graphics, lines[line], x, cursorY, rect[2], rect[3], txtH, 17 );

         cursorY += txtH + lineSpace;

      }

      // The down arrow shows when lines remain below the window, and the up arrow when it is
      // scrolled.
      if ( barTimer + 3 < lines.length )
         introSprite.drawCell( graphics, 1, 0, 57, 41, 0, 0, 0 );

      if ( barTimer > 0 )
         introSprite.drawCell( graphics, 1, 1, 57, 2, 0, 0, 0 );

   }

   /**
    * Fills the chosen row with flashColors[1] while revealStep is 0 and flashColors[0] while it
    * is 1, each for three calls. At revealStep 2 it resets the row state and decides what follows.
    */
   private void animateSelection(Graphics graphics)
   {
      if( revealStep <= 1 ) {
         int color = flashColors[0];
         if ( revealStep % 2 == 0 )
            color = flashColors[1];

         graphics.setColor( color );
         graphics.fillRect( rowLeft[pageCount - 1], itemY[pageCount - 1], 126, 12 );
      } else {
         pageCount = 1;
         revealStep = 0;
         textDirty = true;
         barTimer = 0;
         // After a correct answer, the round ends with pulse set once textLines reaches
         // textHeight - 1; it also ends on the last page, and otherwise it opens the next page's
         // banner.
         if ( textScrolling ) {
            textLines++;
            if ( textLines >= textHeight - 1 ) {
               barFull = true;
               gamePhase = 6;
            } else if ( textWidth >= textHeight - 1 ) {
               barFull = false;
               gamePhase = 6;
            } else {
               textWidth++;
               fireHeld = true;
               imageLoaded = true;
               barValue = 0;
            }
         } else {
            // A first miss still moves on to the next page; the second (flashIndex 2) or a miss
            // on the last page ends the round with pulse false.
            flashIndex++;
            if ( textWidth < textHeight - 1 && flashIndex < 2 ) {
               textWidth++;
               fireHeld = true;
               imageLoaded = true;
               barValue = 0;
            } else {
               barFull = false;
               gamePhase = 6;
            }
         }
         textScrolling = false;
      }

      if ( menuCursor++ > 1 ) {
         revealStep++;
         menuCursor = 0;
      }
      menuIndex = 0;

   }

   /**
    * Builds overlayTexts once from titleText when pulse is set, or from messageText, wrapped to 128
    * pixels. On the pulse path the renderers are dropped, resource file /c is loaded,
    * labelFont is built while the table is present, and the table is then released.
    */
   private void paintMessageScreen(Graphics graphics)
   {
      if ( overlayTexts == null ) {
         String text = null;
         if ( barFull ) {
            text = titleText;
            releaseRenderers();
            loadResourceFile( "/c" );
            labelFont = loadFont( 0, 0, null );
            releaseResourceTable();
         } else {
            text = messageText;
         }
         overlayTexts = font.wrapText( text, 128 );
      }
      clearScreen( graphics );
      drawBackground( graphics );
      if ( barFull ) {
         // Each frame scatters 100 random 3-pixel dots coloured from caseColors[0..9]; the -3 lets
         // dots overlap the left and top edges.
         for(int i = 0; i < 10; i++ )
            for(int j = 0; j < 10; j++ ) {
               graphics.setColor( caseColors[j] );
               graphics.fillArc( ( Math.abs( random.nextInt() ) % 128 ) - 3, ( Math.abs( random.nextInt() ) % 160 ) - 3, 3, 3, 0, 360 );
            }

         if ( selectedOption++ > 6 )
            selectedOption = 0;
      }
      drawLines( graphics, overlayTexts, 7, 2, font, false );
      drawSoftKeys( graphics, 36, 38 );
      repaintNeeded = true;

   }

   /**
    * On a confirm key, clears overlayTexts so the next message is rewrapped and drops the renderers.
    * It sets difficulty 7 after a pulse round, or otherwise difficulty 1 with fullRedraw, also
    * dropping valueFont.
    */
   private void handleSoftKey()
   {

      switch(keyAction)
      {
         case 17: // '\021'
         case 6: // '\006'
         case 18: // '\022'
            overlayTexts = null;
            if ( barFull ) {
               gamePhase = 7;
               labelFont = null;
               releaseRenderers();
            } else {
               gamePhase = 1;
               fullRedraw = true;
               labelFont = null;
               valueFont = null;
               releaseRenderers();
            }
            break;

         case 19: // '\023'
            subState = 15;
            screen = 22;
            break;
      }
      repaintNeeded = true;

   }

   /**
    * paintPlayfield dereferences introFont and introSprite, so they must be set again before it
    * next runs.
    */
   private void releaseRenderers()
   {
      introImage = null;
      introFont = null;
      introTexts = null;
      introSprite = null;
   }

   private void paintPriceScreen(Graphics graphics)
   {
      if ( overlayTexts == null ) {
         // The message is strings[210], then the amount from priceTable2[roundIndex - 1] behind
         // the Latin-1 pound sign (octal 243), passed through formatThousands and normalizePrice,
         // then strings[211]; roundIndex must be at least 1.
         String text = new StringBuffer().append( strings[210] ).append( " " ).append( normalizePrice( formatThousands( new StringBuffer().append( "\243" ).append( priceTable2[roundIndex - 1] ).toString() ) ) ).append( strings[211] ).toString();
         overlayTexts = font.wrapText( text, 128 );
      }
      clearScreen( graphics );
      drawBackground( graphics );
      drawLines( graphics, overlayTexts, 7, 2, font, false );
      drawSoftKeys( graphics, 36, 38 );

   }

   /**
    * On confirm, drops the renderers and calls setScreen(18) with highlightTimer zeroed before the call
    * and set to 10 after it.
    */
   private void resetGame2()
   {
      switch(keyAction)
      {
         case 17: // '\021'
         case 6: // '\006'
         case 18: // '\022'
            highlightTimer = 0;
            introImage = null;
            introFont = null;
            introTexts = null;
            introSprite = null;
            setScreen( 18 );
            highlightTimer = 10;
            leftHeld = false;
            break;

         case 19: // '\023'
            subState = 15;
            screen = 22;
            break;
      }
      repaintNeeded = true;
   }

   private void paintIdle(Graphics graphics)
   {
      // Passes straight on to state 16 the first time it paints.
      setScreen( 16 );
      repaintNeeded = true;
   }

   private void paintIntro(Graphics graphics)
   {
      clearScreen( graphics );
      int zero = 0;
      String text;

      int separator;

      // A '^' in strings[197] splits it at its last occurrence into two centred lines at y
      // 54 and 65; without one, the whole text goes at y 65.
      if ( ( separator = ( text = strings[197] ).lastIndexOf( '^' ) ) >= 0 ) {
         String first = text.substring( 0, separator );

         String second = text.substring( separator + 1 );

         font.drawText( graphics, first, 128 - font.measureText( first ) >> 1, 54 );
         font.drawText( graphics, second, 128 - font.measureText( second ) >> 1, 65 );
      } else {
         font.drawText( graphics, strings[197], 128 - font.measureText( strings[197] ) >> 1, 65 );
      }

      font.drawText( graphics, strings[198], 128 - font.measureText( strings[198] ) >> 1, 76 );
      font.drawText( graphics, strings[199], 128 - font.measureText( strings[199] ) >> 1, 87 );
      font.drawText( graphics, strings[200], 128 - font.measureText( strings[200] ) >> 1, 98 );
      // After five seconds from startMillis it moves to state 15 and shows a dialog on every paint;
      // introSkipped makes syncRecords(true) run only the first time.
      if ( System.currentTimeMillis() - startMillis > 5000L ) {
         if ( !introSkipped ) {
            introSkipped = true;
            syncRecords( true );
         }
         setScreen( 15 );
         OverlayScreen.show( strings[214], 8 );
      }
      repaintNeeded = true;

   }

   // Reads an offset table followed by the data blocks it indexes.
   public static final void loadResourceFile(String name)
   {
      try {
         resourceStream = "".getClass().getResourceAsStream( name );
         // A 16-bit little-endian block count comes first; bytes 0x03, 0x01 give 259. Each offset
         // that follows is a 32-bit little-endian value.
         resourceIndex = resourceStream.read() & 0xff;
         resourceIndex += ( resourceStream.read() & 0xff ) << 8;
         resourceOffsets = new int[resourceIndex];
         for(int i = 0; i < resourceIndex; i++ ) {
            resourceOffsets[i] = resourceStream.read() & 0xff;
            resourceOffsets[i] += ( resourceStream.read() & 0xff ) << 8;
            resourceOffsets[i] += ( resourceStream.read() & 0xff ) << 16;
            resourceOffsets[i] += ( resourceStream.read() & 0xff ) << 24;
         }

         resourceData = new byte[resourceIndex][];
         // Block i spans from offset i to offset i + 1, so the last offset marks the end and the
         // last entry is never filled; a size of zero or less leaves the entry null.
         for(int i = 0; i < resourceIndex - 1; i++ ) {
            int size;
            if ( ( size = resourceOffsets[i + 1] - resourceOffsets[i] ) > 0 ) {
               resourceData[i] = new byte[size];
               resourceStream.read( resourceData[i] );
            }
         }
         resourceStream.close();
         resourceStream = null;
      } catch (Exception e) {
      }

   }

   /**
    * Drops the loaded blocks and offsets so getResourceBytes has nothing left to read until the
    * next load.
    */
   public static final void releaseResourceTable()
   {
      resourceOffsets = null;
      resourceData = (byte[][]) null;
      resourceIndex = 0;
   }

   /**
    * Returns null for empty blocks and for the last index.
    */
   public static final byte[] getResourceBytes(int index)
   {
      return resourceData[index];
   }

   /**
    * Reads a 16-bit little-endian string count, then for each string a 16-bit length and that many
    * bytes, mapping each byte to a char from 0 to 255. On any exception it returns what it has,
    * which is null or an array with trailing null entries.
    */
   public static final String[] readStringTable(String name)
   {
      String[] strings = null;
      int zeroA = 0;
      int zeroB = 0;
      try {
         InputStream resourceAsStream = name.getClass().getResourceAsStream( name );
         byte[] header = new byte[2];
         resourceAsStream.read( header );
         int count;
         strings = new String[count = readUnsignedShort( header )];
         for(int i = 0; i < count; i++ ) {
            byte[] lengthBytes = new byte[2];
            resourceAsStream.read( lengthBytes );
            int length;
            byte[] data = new byte[length = readShortAt( lengthBytes, 0 )];
            resourceAsStream.read( data );
            StringBuffer buffer;
            ( buffer = new StringBuffer() ).setLength( length );
            for(int j = 0; j < length; j++ )
               buffer.setCharAt( j, (char) ( data[j] & 0xff ) );

            strings[i] = buffer.toString();
         }

         resourceAsStream.close();
      } catch (Exception e) {
      }
      return strings;
   }

   public static final int readUnsignedShort(byte[] bytes)
   {
      // Little-endian: {0x34, 0x12} gives 0x1234 (4660).
      return ( bytes[0] & 0xff ) | ( ( bytes[1] & 0xff ) << 8 );
   }

   public static final int readShortAt(byte[] bytes, int offset)
   {
      return ( bytes[offset] & 0xff ) | ( ( bytes[offset + 1] & 0xff ) << 8 );
   }

   /**
    * PNG stores integers big-endian; 13 is written as 00 00 00 0D.
    */
   public static final void writeBigEndianInt(int value)
   {
      readBuffer[packPos++] = (byte) ( ( value >> 24 ) & 0xff );
      readBuffer[packPos++] = (byte) ( ( value >> 16 ) & 0xff );
      readBuffer[packPos++] = (byte) ( ( value >> 8 ) & 0xff );
      readBuffer[packPos++] = (byte) ( value & 0xff );
   }

   /**
    * packSize points at the four type bytes because the PNG CRC covers the type and data but not
    * the length.
    */
   public static final void writeChunkHeader(int srcOffset, int length)
   {
      writeBigEndianInt( length );
      packSize = packPos;
      System.arraycopy( packData, srcOffset, readBuffer, packPos, 4 );
      packPos += 4;
   }

   public static final void writeHeaderChunk(int width, int height)
   {
      // The header chunk goes right after the 8-byte signature: 4 bytes length, 4 type, 13 data
      // and 4 CRC, ending at 33.
      packPos = 8;
      writeChunkHeader( 0, 13 );
      writeBigEndianInt( width );
      writeBigEndianInt( height );
      // The remaining 5 header bytes are copied unchanged from packData[20..24].
      System.arraycopy( packData, 20, readBuffer, packPos, 5 );
      packPos += 5;
      writeBigEndianInt( computeCrc32( readBuffer, packSize, packPos - packSize, 0 ) );
   }

   // zlib header followed by one stored (uncompressed) deflate block
   public static final void writeZlibStart(int width, int height)
   {
      // One filter byte per row plus one byte per pixel; a 16 x 16 image gives 272.
      packOffset = width * height + height;
      // The data is 2 zlib header bytes, 5 stored-block header bytes, the payload and a 4-byte
      // Adler-32, hence the + 11.
      writeChunkHeader( 12, packOffset + 11 );
      readBuffer[packPos++] = 120;
      readBuffer[packPos++] = -38;
      readBuffer[packPos++] = 1;
      // LEN is little-endian and NLEN is its complement: 272 gives 10 01 then EF FE. A stored
      // block holds at most 65535 bytes, which limits image size.
      readBuffer[packPos++] = (byte) packOffset;
      readBuffer[packPos++] = (byte) ( packOffset >>> 8 );
      readBuffer[packPos++] = (byte) ~packOffset;
      readBuffer[packPos++] = (byte) ( ~packOffset >>> 8 );
   }

   public static final Image buildPngImage(int frameIndex, boolean direct, byte[] pixels, int width, int height, int transform)
   {
      long unusedLong = 0L;
      if ( width == 0 || height == 0 )
         return null;

      // Frame bytes are placed at 33, right after the header chunk. The direct path returns with
      // the length packPos already holds.
      System.arraycopy( frameData[frameIndex], 0, readBuffer, 33, pngPos );
      if ( direct )
         return Image.createImage( readBuffer, 0, packPos );

      packPos = 33 + pngPos;
      int start = packPos;
      // The signature and header chunk are written after the frame copy; they fill bytes 0 to 32,
      // so they don't overlap it, and packPos is restored afterward.
      System.arraycopy( packData, 25, readBuffer, 0, 8 );
      writeHeaderChunk( width, height );
      packPos = start;
      writeZlibStart( width, height );
      int dataStart = packPos;
      // Each row starts with filter byte 0. Transform 0 copies rows as they are, 1 reverses each
      // row (width 4: pixels 3, 2, 1, 0), 2 reverses row order, and 3 does both.
      switch(transform & 3)
      {
         case 0: // '\0'
            for(int row = 0; row < height; row++ ) {
               readBuffer[packPos++] = 0;
               System.arraycopy( pixels, row * width, readBuffer, packPos, width );
               packPos += width;
            }

            break;

         case 1: // '\001'
            for(int row = 0; row < height; row++ ) {
               int pos = ( row + 1 ) * width;
               readBuffer[packPos++] = 0;
               for(int col = 0; col < width; col++ ) {
                  byte[] target = readBuffer;
                  int idx = packPos++;
                  pos--;
                  target[idx] = pixels[pos];
               }

            }

            break;

         case 2: // '\002'
            for(int row = 0; row < height; row++ ) {
               readBuffer[packPos++] = 0;
               System.arraycopy( pixels, ( height - row - 1 ) * width, readBuffer, packPos, width );
               packPos += width;
            }

            break;

         case 3: // '\003'
            for(int row = 0; row < height; row++ ) {
               int pos = ( height - row ) * width;
               readBuffer[packPos++] = 0;
               for(int col = 0; col < width; col++ ) {
                  byte[] target = readBuffer;
                  int idx = packPos++;
                  pos--;
                  target[idx] = pixels[pos];
               }

            }

            break;
      }
      // Adler-32 over the raw scanlines
      long adler1 = 1L;
      long adler2 = 0L;
      while (packOffset > 0)
      {
         // The sums are reduced modulo 65521 at least every 5552 bytes, the zlib bound that keeps
         // them within 32 bits; packOffset ends at zero.
         int chunk = packOffset < 5552 ? packOffset : 5552;

         packOffset -= chunk;
         while(chunk-- > 0) {
            adler1 += readBuffer[dataStart++] & 0xff;

            adler2 += adler1;
         }
         adler1 %= 65521L;
         adler2 %= 65521L;
      }
      long adler;
      writeBigEndianInt( (int) ( adler = ( adler2 << 16 ) | adler1 ) );
      // packSize still marks the data chunk's type set in writeZlibStart, so the CRC covers the
      // type, zlib header, rows and Adler value.
      writeBigEndianInt( computeCrc32( readBuffer, packSize, packPos - packSize, 0 ) );
      // Appends a fixed 12-byte closing chunk from packData[33..44].
      System.arraycopy( packData, 33, readBuffer, packPos, 12 );
      packPos += 12;
      return Image.createImage( readBuffer, 0, packPos );

   }

   // Table-driven CRC-32
   public static final int computeCrc32(byte[] bytes, int offset, int length, int crc)
   {
      // The value is inverted on entry and exit, so 0 starts a new CRC and a previous result
      // continues it; & 0xff undoes the sign extension of each byte.
      int inverted = ~crc;
      while(length-- != 0)
         inverted = crc32Table[( inverted ^ bytes[offset++] ) & 0xff] ^ ( inverted >>> 8 );

      return ~inverted;

   }

   /**
    * Stops any current track, then loads resource "/" + track. currentSound is recorded only after
    * start succeeds, and any exception stops playback.
    */
   private void playMusicTrack(int track)
   {
      if ( !loading )
         return;

      stopMusic();
      try {
         InputStream stream;
         if ( ( stream = "a".getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( track ).toString() ) ) != null ) {
            if ( soundStates[track] == 0 )
               player = Manager.createPlayer( stream, "audio/midi" );

            player.addPlayerListener( this );
            if ( player != null ) {
               player.realize();
               player.prefetch();
            }

         }
         if ( player != null ) {
            player.start();
            currentSound = track;
         }

      } catch (Exception e) {
         stopMusic();
      }

   }

   private void stopMusic()
   {
      // State 0 is Player.CLOSED, so only players that are still open are stopped and released;
      // the field is cleared in every case.
      if ( player != null && player.getState() != 0 )
         try {
            player.stop();
            player.deallocate();
            player.close();
            currentSound = -1;
            player = null;
         } catch (Exception e) {
         }

      player = null;

   }

   public final void playerUpdate(Player player, String event, Object data)
   {
      // Only the end of track 3 sets musicStarted.
      if ( event == "endOfMedia" && currentSound == 3 )
         musicStarted = true;

   }
}
