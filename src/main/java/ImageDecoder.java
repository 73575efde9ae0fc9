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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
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
        versionTag = GloftDNCZ.midlet.getAppProperty("MIDlet-Version");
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
        font.drawString(graphics, strings[leftLabel], 2, 154);
        // Right-aligns the label with a 2-pixel margin: a label 30 pixels wide starts at 128 - 30
        // - 2 = 96.
        int labelX = 128 - font.stringWidth(strings[rightLabel]) - 2;
        font.drawString(graphics, strings[rightLabel], labelX, 154);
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
            playSound(3);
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
            stopSound();
            // An interruption during play (screen 10) pauses the game. On screen 9 past phase 4,
            // subState is set to 15 and, unless gamePhase is 8, the banker offer screen (22) is
            // shown.
            if (screen == 10) {
                pauseGame();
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
            Display.getDisplay(GloftDNCZ.midlet).callSerially(this);
            if (Runtime.getRuntime().freeMemory() < 20480L) {
                return;
            }
        } else {
            // Leaving the loop: run() is not queued again and the application is destroyed.
            GloftDNCZ.midlet.destroyApp(true);
        }
    }

    public final void paint(Graphics graphics) {
        // Input is handled before update() so that the same frame reacts to the key.
        if (keyAction != -1 || overlayKeyAction != -1) {
            processInput();
            // The overlay key is cleared here and keyAction at the end of paint(), so a key press
            // acts in exactly one frame.
            overlayKeyAction = -1;
        }
        if (playState != 5) {
            update();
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
     * Selects the painting method for the current screen, then always draws the overlay layer on
     * top.
     */
    public final void paintScreen(Graphics graphics) {
        switch (screen) {
            case 0:
                paintCompanyLogo(graphics);
                break;
            case 1:
                paintSplash(graphics);
                break;
            case 2:
                paintSoundPrompt(graphics);
                break;
            case 3:
                paintLoading(graphics);
                break;
            case 4:
                paintTitle(graphics);
                break;
            case 5:
                paintIntro(graphics);
                break;
            case 6:
                paintInstructions(graphics);
                break;
            case 7:
                paintPressKey(graphics);
                break;
            case 8:
                paintMainMenu(graphics, font);
                break;
            case 9:
                paintCaseSelect(graphics);
                break;
            case 10:
                paintGame(graphics);
                break;
            case 12:
                // Help page 0 is painted by its own method; every other page is painted as text.
                if (pageIndex == 0) {
                    paintHelpPage(graphics);
                    break;
                }
                paintHelpText(graphics);
                break;
            case 14:
                paintAbout(graphics);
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
                paintOptions(graphics);
                break;
            case 17:
                paintHighScores(graphics);
                break;
            case 18:
                paintNameEntry(graphics);
                break;
            case 19:
                paintConfirmExit(graphics);
                break;
            case 21:
                paintPause(graphics);
                break;
            case 22:
                paintBankerOffer(graphics);
                break;
            case 23:
                paintDealResult(graphics);
                break;
            case 24:
                paintGameOver(graphics);
                break;
            case 25:
                paintFinalReveal(graphics);
                break;
            case 26:
                paintStatistics(graphics);
                break;
            case 27:
                paintLanguageMenu(graphics);
                break;
            case 28:
                paintResetConfirm(graphics);
                break;
            case 29:
                paintMoreGames(graphics);
                break;
            default:
                break;
        }
        drawOverlay();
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
                    playSound(3);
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
        int width = titleFont.stringWidth(text);
        // The shift binds more loosely than the subtraction, so x = (128 - width) / 2; a 40-pixel
        // text starts at 44.
        titleFont.drawString(graphics, text, 128 - width >> 1, y);
    }

    private void drawBackground(Graphics graphics) {
        // Draws frame 0 of the background sprite at (64, 80), the screen centre.
        backgroundSprite.paintFrame(graphics, 0, 64, 80, 0, 0, 0);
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
        // On the overlay screen the key goes through mapOverlayKey and keyAction is cleared, so
        // only one of the two actions is ever set at a time.
        if (screen == 15) {
            overlayKeyAction = mapOverlayKey(keyCode);
            keyAction = -1;
            return;
        }
        keyAction = mapKey(keyCode);
        overlayKeyAction = -1;
    }
}
