/*
 * Full-screen MIDP canvas that runs the game's frame loop, input dispatch, drawing helpers and
 * shared game tables. The constructor records the intro start time and starts a thread on run(),
 * which calls repaint() and serviceRepaints() about every 50 ms until exitRequested is set, then
 * shuts the MIDlet down. Each paint() first hands any pending key or menu action to update(), then
 * advances logic with tick() unless menuState is 5, and redraws through drawScreen() only when
 * needsRedraw is set or the screen is 15. showNotify() and hideNotify() switch the hidden, visible
 * and paused flags, set an input lock and stop or restart music. Most state is static and set once
 * in the static initialiser, so every instance shares it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the drawing surface and as the Runnable behind its own game thread; implementing
 * PlayerListener lets it be registered with a media Player.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Frame length in milliseconds. run() waits until this much time has passed since
     * frameStartTime, so there are at most 20 frames per second (1000 / 50).
     */
    public static final int THREAD_SLEEP = 50;
    /**
     * drawSoftkeys() returns at once while this is false.
     */
    public static boolean showSoftkeys = true;
    /**
     * Starts true so that the first showNotify() passes its guard; hideNotify() sets it true
     * again.
     */
    public boolean hidden = true;
    public boolean visible = false;
    /**
     * While true, run() skips the whole frame body: no repaint and no lock countdown.
     */
    public static boolean paused = false;
    /**
     * paint() clears this before it calls drawScreen(), so a flag raised while drawing causes one
     * more redraw on the next frame.
     */
    public static boolean needsRedraw = true;
    /**
     * Once set, run() leaves its loop and destroys the application.
     */
    public static boolean exitRequested = false;
    public long frameStartTime = 0L; // frame timing
    public static boolean debugMode2 = false;
    /**
     * -1 means no key. paint() resets it to -1 at the end of every frame, so a key that update()
     * does not consume in that frame is dropped.
     */
    public static int pendingKey = -1;
    /**
     * -1 means no action; paint() resets it right after update() has run.
     */
    public static int menuAction = -1;
    public static int clickState = 0;
    public static final int[] bonusCodes = {2, 21, 22};
    public static final int[] levelCounts = {1, 1, 10};
    public static final int[] menuSlotsC = {22, 21, 2};
    public static final int[] itemSpacing = {2, 2, 2};
    public static final int[] flashFrames = {2, 21, 22, 21, 2};
    public static final int[] flashDelays = {4, 1, 40, 2, 10};
    public static final int[] barFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] barDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] charHeightsA = {14, 29, 13, 29, 13, 29, 14};
    public static final int[] charHeightsB = {12, 11, 10, 9, 7, 8};
    public static final int[] charGapsA = {5, 3, 2, 3, 2, 2};
    public static final int[] frameIndices = {0, 1, 2, 2, 3, 4};
    public static final int[] frameRepeats = {1, 1, 2, 2, 1, 1};
    public static int initialMode = 0;
    /**
     * initialMode is declared above, so its value 0 is already assigned when this initialiser
     * copies it.
     */
    public static int currentMode = GameCanvas.initialMode;
    public static int charSetSize = 62;
    private static int animTick = 0;
    private int animCounter = 0;
    private static boolean firstRun = true;
    public boolean busy = true;
    public boolean animDone = true;
    public int lastRow = -1;
    public int lastColumn = -1;
    private static final int[] stepValues;
    private int stepCount = 1;
    public static final int[] palette;
    public static int paletteIndex;
    public boolean showHint = false;
    public boolean showArrows = false;
    public boolean showFrame = false;
    public static boolean firstDraw;
    public static int drawCounter;
    public int scrollX = 0;
    public int scrollY = 0;
    public int cursorX = 0;
    /**
     * Matches the 11 entries of palette.
     */
    public int paletteSize = 11;
    private static int alphaLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeProgress;
    private int fadeTimer = 0;
    public boolean bonusRound = false;
    public static int menuTop;
    public static int menuLineHeight;
    public static int menuPadding;
    public static final int[] highlightColors;
    public int slideY = -65;
    public boolean slideDone = false;
    private int animPhaseA = 0;
    public Graphics bufferGraphics = null;
    public boolean needsReload = false;
    public boolean wasHidden = false;
    public int selection = 0;
    private static int textHighlightX;
    private static int textHighlightY;
    private static int textHighlightPhase;
    private static int textHighlightTimer;
    private boolean boughtLeft = false;
    private boolean boughtRight = false;
    private int hoverRow = 0;
    private int hoverCol = 0;
    private static String[] aboutText;
    public BitmapFont bodyFont = null;
    private BitmapFont headerFont = null;
    private static int textColor;
    private static int accentColor;
    private static int shadowColor;
    public static final int[] leftArrowFrames;
    public static final int[] rightArrowFrames;
    public static final int[] selectorFrames;
    private static int viewWidth;
    private static int viewHeight;
    private static int animHalfWidth;
    private static int animHalfHeight;
    private static final int[] barColors;
    private static int animStep;
    public static int arrowOffset;
    public static boolean boardReady;
    private static boolean aboutLoaded;
    private static int aboutScroll;
    public int menuCursor = 0;
    public int menuScroll = 0;
    public static final int[] fullMenuItems;
    public static final int[] liteMenuItems;
    public boolean pauseFlag = true;
    public int[] currentMenu;
    public static int menuCount;
    public boolean canScrollUp = false;
    public boolean canScrollDown = true;
    public String[] menuItems;
    public int menuX = 0;
    public int menuY = 0;
    public static int[] recentScores;
    public int idleTimer = 0;
    public boolean nameEntryActive = false;
    public boolean caretVisible = false;
    public char currentChar = ' ';
    public static String playerName;
    public static final char[][] keyChars;
    public int keyIndex = 0;
    public int lastKeyCode = 0;
    public int keyTimer = 0;
    public int lastKey = -1;
    private RecordStore recordStore = null;
    private int recordId = 0;
    private boolean recordsLoaded = false;
    private boolean recordsDirty = false;
    /**
     * Same length (20) as recentScores.
     */
    private int[] scoreBuffer = new int[20];
    private int rankIndex = 0;
    private int rankScore = 0;
    private int rankCount = 0;
    private int rankOffset = 0;
    private String defaultInitials = "XXX";
    private static int blinkTimer;
    public static long lastInputTime;
    public static int scoreRank;
    public BitmapFont numberFont = null;
    public static final int[][] levelMaps;
    public static final int[] levelThresholds;
    public static final int[] dimColors;
    public static final int[] brightColors;
    public static final int[] buttonOffsetsX;
    public static final int[] buttonYs;
    public static final int[] buttonOffsetsY;
    private static int roundPhase;
    public boolean statsShown = false;
    public String[] wrapBuffer = new String[1];
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] particleSpeed;
    public int shakeOffset = 0;
    public int shakeTimer = 0;
    public int shakeStrength = 0;
    public static int offerValue;
    public static int offerRound;
    public static int offerIndex;
    public static int offerCount;
    public BitmapFont titleFont = null;
    public BitmapFont smallFont = null;
    public boolean offerPending = false;
    public boolean offerAccepted = false;
    public boolean offerDeclined = false;
    public int offerTimer = 0;
    private int fadeInStep = 0;
    private int fadeOutStep = 0;
    public boolean dealMade = false;
    public boolean gameFinished = false;
    /**
     * Each step runs from transitionFrom[i] to transitionTo[i], and every transitionTo[i] equals
     * transitionFrom[i + 1] (2→2, 2→10, 10→8, 8→4, 4→12, 12→4), so the steps form one continuous
     * chain.
     */
    public int[] transitionFrom = {2, 2, 10, 8, 4, 12};
    public int[] transitionTo = {2, 10, 8, 4, 12, 4};
    public int textScroll = 0;
    public int textLine = 0;
    public int textPage = 0;
    public int textTimer = 0;
    public int textSpeed = 0;
    public int textLinesPerPage = 12;
    public String[][] dialogTexts;
    public String[][] hintTexts;
    public int[] caseValues;
    public int[] caseOrder;
    public int[] caseState;
    public int roundNumber = 1;
    public int[] openedCases;
    public boolean showIntro = true;
    public boolean introSkipped = false;
    public Image backgroundImage = null;
    public boolean imageLoaded = false;
    public int centerX = 160;
    public int centerY = 0;
    public int panelOffset = 0;
    public boolean panelVisible = false;
    public int panelY = 0;
    public static final int[] normalColors;
    public static final int[] alertColors;
    /**
     * Holds an x and a y value.
     */
    private static int[] pointerPos;
    private static int pointerState;
    public String messageTitle = null;
    public String messageText = null;
    public static int textCount;
    public static int[] textOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static String[] strings;
    public static String[] menuStrings;
    public static final int[] statCounters;
    private Player musicPlayer = null;
    public int currentSound = -1;
    public int nextSound = -1;
    public static long introStart;
    /**
     * run() lowers this by one at the start of each unpaused frame and never takes it below zero,
     * so a lock of n lasts n frames.
     */
    private static int inputLock;
    public static boolean soundFinished;
    private static boolean resumeMusic;
    public static int currentScreen;
    public static int menuState;
    public static boolean loadingDone;
    public static String[] wrappedLines;
    public static String statusText;
    public static int loadStep;
    public int resumeTimer = 0;
    public static Random random;
    public static int speedFactor;
    public static int speedBase;
    public static BitmapFont defaultFont;
    public static final String appVersion;
    private boolean hasMusic = true;
    private boolean introDone = false;
    private boolean introPlayed = false;
    private BitmapFont logoFont = null;
    private BitmapFont menuFont = null;
    private Image splashImage = null;
    private BitmapFont caseFont = null;
    private BitmapFont valueFont = null;
    private BitmapFont priceFont = null;
    private BitmapFont bankerFont = null;
    private BitmapFont offerFont = null;
    private BitmapFont labelFont = null;
    private BitmapFont digitFont = null;
    private BitmapFont bigDigitFont = null;
    private BitmapFont goldFont = null;
    private BitmapFont redFont = null;
    private BitmapFont blackFont = null;
    private BitmapFont whiteFont = null;
    private BitmapFont grayFont = null;
    private static BitmapFont hintFont;
    private static BitmapFont infoFont;
    private static BitmapFont statusFont;
    public static BitmapFont nameFont;
    public static BitmapFont scoreFont;
    public static BitmapFont rankFont;
    private int fadeDirection = 1;
    private static boolean vibrationEnabled;
    private static boolean pulse;
    private static boolean pendingInit;
    private static int lastTrack;
    private static int pendingTrack;
    private static int loopCount;
    private static final int[] bonusDelays;
    private static int bonusCountdown;
    private static String savedName;
    private static String savedScore;
    private int pendingExit = 0;
    private int animPhase = 0;
    private int animTimer = 0;
    private int animFrame = 0;
    /**
     * These arrays all have 26 slots, one for each entry of amounts.
     */
    public static final boolean[] caseOpened;
    public static final boolean[] valueRemoved;
    public static final int[] caseContents;
    public static final int[] boardX;
    public static final int[] boardY;
    public static final int[] columnSides;
    /**
     * Five rows of 6, 5, 6, 5 and 4 entries that hold the numbers 1 to 26 once each; boardRows is
     * taken from its length.
     */
    public static final int[][] boardLayout;
    public static final int[] amounts;
    public static final int[] amountFlags;
    public static final int[] hitMask;
    public static final int[] bonusMask;
    public static final int boardRows;
    public static int selectedCase;
    private static int caseCursor;
    private static int cursorRow;
    private static int cursorCol;
    private static int prevRow;
    private static int prevCol;
    private static int lastCase;
    public static int casesOpened;
    private static int bankOffer;
    private static int bestOffer;
    private static int offerSum;
    private static int offerAverage;
    private static int offerRoundCount;
    private static byte keyState;
    private static byte keyRepeat;
    public static int playerCase;
    public static int casesLeft;
    public static int roundCasesLeft;
    public static boolean finalRound;
    public int bonusCount = 0;
    private int phase = 2;

    static {
        // Fifteen placeholder names in the form PLAYER01 to PLAYER15.
        String[] defaultNames = {"PLAYER01", "PLAYER02", "PLAYER03", "PLAYER04", "PLAYER05", "PLAYER06", "PLAYER07",
                "PLAYER08", "PLAYER09", "PLAYER10", "PLAYER11", "PLAYER12", "PLAYER13", "PLAYER14", "PLAYER15"};
        // Ten values in ascending order, from 75 to 1000.
        stepValues = new int[]{75, 150, 250, 400, 500, 550, 600, 700, 750, 1000};
        int[] gradientColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954,
                -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782,
                -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
        // Eleven colours, as many as paletteSize.
        palette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
                -2351360, -1367806, -3399168};
        paletteIndex = 0;
        firstDraw = true;
        drawCounter = 0;
        alphaLevel = 128;
        fadeStep = 0;
        fadeTarget = 0;
        fadeProgress = 0;
        menuTop = 0;
        menuLineHeight = 18;
        menuPadding = 4;
        highlightColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
                -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
                -8496514, -3543932};
        textHighlightX = 0;
        textHighlightY = 0;
        textHighlightPhase = 0;
        textHighlightTimer = 0;
        // Glyph widths are stored as decimal strings, one per character position.
        String[] glyphWidthsA = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7",
                "6", "6", "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5",
                "6", "6", "7", "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        String[] glyphWidthsB = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7",
                "6", "6", "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6",
                "6", "6", "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        textColor = -1;
        accentColor = -30929;
        shadowColor = 0;
        leftArrowFrames = new int[]{9, 10};
        rightArrowFrames = new int[]{13, 14};
        selectorFrames = new int[]{41, 42};
        int[] slotOrder = {0, 1, 2, 3};
        viewWidth = 240;
        viewHeight = 273;
        animHalfWidth = 0;
        animHalfHeight = 0;
        barColors = new int[]{-4027866, -2515402, -676045};
        animStep = 0;
        arrowOffset = 0;
        boardReady = false;
        aboutLoaded = false;
        aboutScroll = 0;
        fullMenuItems = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        liteMenuItems = new int[]{1, 2, 4, 5, 6, 7, 8};
        menuCount = 0;
        recentScores = new int[20];
        playerName = "";
        // One row per keypad digit 0 to 9. Row 0 holds a space and row 1 an underscore. From key 2
        // onward each row lists the letters printed on that key, e.g. key 7 gives P, Q, R, S and
        // key 9 gives W, X, Y, Z, so repeated presses can step through a row.
        keyChars = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        blinkTimer = 0;
        lastInputTime = 0L;
        scoreRank = 0;
        // Twenty rows, the same count as levelThresholds, so one index can address both; rows hold
        // two to four entries.
        levelMaps = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // Strictly ascending, from 50000 to 2000000.
        levelThresholds = new int[]{50000, 60000, 65000, 70000, 75000, 80000, 100000, 200000, 300000, 350000, 400000,
                450000, 500000, 600000, 700000, 800000, 1000000, 1250000, 1500000, 2000000};
        dimColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        brightColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        buttonOffsetsX = new int[]{5, 5, 5, 5};
        // The rows are 37 pixels apart (141, 178, 215, 252).
        buttonYs = new int[]{141, 178, 215, 252};
        buttonOffsetsY = new int[]{5, 5, 5, 5};
        int[] buttonHeights = {10, 10, 10, 10};
        // Each bottom is the matching buttonYs value plus 5, the same offset held in
        // buttonOffsetsY (141 + 5 = 146).
        int[] buttonBottoms = {146, 183, 220, 257};
        roundPhase = 2;
        particleX = new int[40];
        particleY = new int[40];
        particleSpeed = new int[40];
        offerValue = 0;
        offerRound = 0;
        offerIndex = 0;
        offerCount = 0;
        normalColors = new int[]{-13409237, -12855263};
        alertColors = new int[]{-65536, -6153959};
        pointerPos = new int[2];
        pointerState = 0;
        statCounters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        introStart = 0L;
        soundFinished = false;
        resumeMusic = true;
        currentScreen = 0;
        menuState = 0;
        loadingDone = false;
        statusText = null;
        loadStep = 0;
        random = new Random();
        speedFactor = 2;
        speedBase = 0;
        defaultFont = null;
        // Read during class initialisation through GloftDNCZ.instance. That reference must already
        // be set before GameCanvas is first used, because calling getAppProperty on a null
        // reference throws a NullPointerException.
        appVersion = ((MIDlet) GloftDNCZ.instance).getAppProperty("MIDlet-Version");
        hintFont = null;
        infoFont = null;
        statusFont = null;
        nameFont = null;
        scoreFont = null;
        rankFont = null;
        vibrationEnabled = false;
        pulse = false;
        pendingInit = false;
        lastTrack = -1;
        pendingTrack = -1;
        loopCount = 1;
        // Delays shrink from 6 to 1 and then stay at 1; the countdown starts at the first and
        // longest one.
        bonusDelays = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        bonusCountdown = bonusDelays[0];
        savedName = null;
        savedScore = null;
        // The per-case flags and contents are parallel to the 26 entries of amounts.
        caseOpened = new boolean[26];
        valueRemoved = new boolean[26];
        caseContents = new int[26];
        boardX = new int[26];
        boardY = new int[26];
        // Five entries, one for each row of boardLayout.
        columnSides = new int[]{0, 1, 0, 1, 2};
        boardLayout = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15},
                {5, 6, 7, 8, 9}, {1, 2, 3, 4}};
        amounts = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 7500, 10000, 20000, 30000, 40000,
                50000, 100000, 250000, 500000, 750000, 1000000, 1500000, 2500000, 5000000};
        amountFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Seven of the 26 positions are set (indices 1, 4, 8, 11, 16, 19, 22).
        hitMask = new int[]{0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0};
        // Ten positions are set, in two runs: indices 4 to 8 and 15 to 19.
        bonusMask = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
        boardRows = boardLayout.length;
        selectedCase = 0;
        caseCursor = 0;
        cursorRow = 0;
        cursorCol = 0;
        // The previous cursor position starts equal to the current one.
        prevRow = cursorRow;
        prevCol = cursorCol;
        lastCase = -1;
        casesOpened = 0;
        bankOffer = 0;
        bestOffer = 0;
        offerSum = 0;
        offerAverage = 0;
        offerRoundCount = 0;
        keyState = 1;
        keyRepeat = 1;
        playerCase = -1;
        casesLeft = 0;
        roundCasesLeft = 0;
        finalRound = false;
    }

    /**
     * The game thread starts here, so frames begin as soon as the canvas is built, and introStart
     * is already set when the first one runs.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        currentScreen = 0;
        introStart = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Checks whether the point (x, y) lies inside the given rectangle, edges included
    public static final boolean inRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        // Both edges count as inside. For example, with rectX 0 and rectWidth 10, every x from 0
        // to 10 passes, which is 11 columns.
        if (x >= rectX && x <= rectX + rectWidth
                && y >= rectY && y <= rectY + rectHeight)
            return true;
        else
            return false;
    }

    // Tests whether two rectangles overlap
    public static final boolean intersects(int rect1X, int rect1Y, int rect1Width, int rect1Height, int rect2X, int rect2Y, int rect2Width, int rect2Height) {
        // They overlap when their ranges overlap on both axes; as in inRect, touching edges count.
        if (rect1X <= rect2X + rect2Width && rect2X <= rect1X + rect1Width
                && rect1Y <= rect2Y + rect2Height && rect2Y <= rect1Y + rect1Height)
            return true;
        else
            return false;
    }

    // Draws a bevelled button with a shadow edge, a light edge and a centred label
    public static final void drawButton(Graphics graphics, String label, int x, int y, int width, int height, int fillColor, int lightColor, int shadowColor) {
        // The shadow colour draws two-pixel-thick bottom and right edges.
        graphics.setColor(shadowColor);
        graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 2, y, x + width - 2, y + height - 2);
        // The light edges are drawn after the shadow, so where they meet at the top-right and
        // bottom-left corners the light colour wins.
        graphics.setColor(lightColor);
        graphics.drawLine(x, y, x + width - 1, y);
        graphics.drawLine(x, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x, y, x, y + height - 1);
        graphics.drawLine(x + 1, y, x + 1, y + height - 2);
        graphics.setColor(fillColor);
        // The fill is inset by 2 on every side, leaving the two-pixel bevel visible.
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        // '>>' binds looser than '-', so the label's x is x + (width - textWidth) / 2 and its y
        // assumes 14-pixel glyphs. For example, width 96, text width 40 and height 22 give an
        // offset of 28 across and 4 down.
        defaultFont.drawString(graphics, label, x + (width - defaultFont.stringWidth(label) >> 1), y + (height - 14 >> 1));
    }

    // Bottom bar: left button, centred text, right button
    public static final void drawSoftkeyBar(Graphics graphics, String leftLabel, String centerLabel, String rightLabel, int leftId, int rightId) {
        int i2 = 0;
        int i3 = 0;
        // Both buttons are 96 × 22 at y 296. The right one starts at 142 and so ends at 238,
        // leaving a 2-pixel margin on each side of the 240-pixel width.
        drawButton(graphics, leftLabel, 2, 296, 96, 22, 344725, 4491519, 255);
        // Evaluates as (240 - textWidth) >> 1, which centres the text; a width of 60 gives x 90.
        int centerX = 240 - defaultFont.stringWidth(centerLabel) >> 1;
        defaultFont.drawString(graphics, centerLabel, centerX, 296);
        drawButton(graphics, rightLabel, 142, 296, 96, 22, 12853504, 16744767, 10097152);
    }

    public static final void drawSoftkeys(Graphics graphics, int leftTextId, int rightTextId) {
        if (!showSoftkeys) {
            return;
        }
        int i2 = 0;
        int i3 = 0;
        // Both labels come from the strings table, so each id must be a valid index into it.
        defaultFont.drawString(graphics, strings[leftTextId], 2, 305);
        // Right-aligned with a 2-pixel margin: a text width of 50 gives x 188.
        int rightX = 240 - defaultFont.stringWidth(strings[rightTextId]) - 2;
        defaultFont.drawString(graphics, strings[rightTextId], rightX, 305);
    }

    // Draws a band of parallel lines on the left and/or right side
    public final void drawStripes(Graphics graphics, int x1, int y1, int x2, int y2, int offset, boolean left, boolean right, int count) {
        // Line n moves n pixels left, starts n pixels higher and ends n pixels lower, so the band
        // fans out; a count of 0 draws nothing.
        if (left) {
            for (int n = 0; n < count; n++) {
                graphics.drawLine(x1 - n, y1 - n, x2 - n, y2 + n);
            }
        }
        if (right) {
            int startX;
            // On the right side both ends of each line use x1 - offset, so x2 is not read there
            // and the lines are vertical, moving n pixels right each time.
            int endX = startX = x1 - offset;
            for (int n = 0; n < count; n++) {
                graphics.drawLine(startX + n, y1 - n, endX + n, y2 + n);
            }
        }
    }

    public final void showNotify() {
        // Returns unless the canvas was hidden, so a second showNotify() without a hideNotify()
        // between them changes nothing.
        if (!hidden) return;
        idleTimer = 0;
        busy = true;
        hidden = false;
        visible = true;
        paused = false;
        busy = true;
        needsRedraw = true;
        pendingKey = -1;
        // Input stays locked for the next frames; run() counts the lock down once per frame.
        setInputLock(6);
        // On screens 7 and 8, track 3 is started again when the canvas reappears.
        if (currentScreen == 8 || currentScreen == 7) {
            playTrack(3);
        }
    }

    public final void hideNotify() {
        // Set on every call, even when the rest of the method is skipped.
        wasHidden = true;
        // Only a visible canvas that is not in menuState 5 or 6 is actually hidden and paused.
        if (visible && menuState != 5 && menuState != 6) {
            hidden = true;
            visible = false;
            // Records whether track 3 was still playing when the canvas was hidden, before
            // stopSound() ends it.
            if (currentSound == 3) {
                if (!soundFinished) {
                    resumeMusic = true;
                } else {
                    resumeMusic = false;
                }
            }
            stopSound();
            paused = true;
            // Screen 10 goes to the pause state. On screen 9 with roundPhase above 4, a 15-step
            // resume timer is set and the game switches to screen 22, except when roundPhase is 8.
            if (currentScreen == 10) {
                enterPause();
            } else if (currentScreen == 9 && roundPhase > 4) {
                resumeTimer = 15;
                if (roundPhase != 8) {
                    currentScreen = 22;
                }
            }
            needsRedraw = true;
            setInputLock(6);
            return;
        }
        // Otherwise the next frame is simply redrawn, and in menuState 5 the resume timer is armed
        // unless the screen is 24 or 25.
        needsRedraw = true;
        busy = true;
        if (menuState == 5 && currentScreen != 25 && currentScreen != 24) {
            resumeTimer = 15;
        }
    }

    public final void run() {
        int i = 0;
        while (!exitRequested) {
            Thread.yield();
            // While paused, the loop only yields and checks exitRequested again.
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                try {
                    if (inputLock > 0) inputLock--;
                    repaint();
                    // serviceRepaints() blocks until paint() has finished, so the frame time below
                    // includes the time spent drawing.
                    serviceRepaints();
                    long drawTime;
                    // wait until the frame time has elapsed
                    do {
                        drawTime = System.currentTimeMillis() - frameStartTime;
                        Thread.yield();
                    }
                    while ((drawTime >= 0) && (drawTime < THREAD_SLEEP));
                    long freeMem = Runtime.getRuntime().freeMemory();
                    // Collects garbage when less than 20480 bytes (20 KB) are free.
                    if (freeMem < 20480) {
                        System.gc();
                    }
                } catch (Exception e) {
                }
            }
        }
        ((Canvas) GloftDNCZ.canvas).setFullScreenMode(false);
        Display.getDisplay(GloftDNCZ.instance).setCurrent(null);
        GloftDNCZ.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        // Input is handled before tick(), so that frame's logic already sees the key or menu
        // action.
        if (pendingKey != -1 || menuAction != -1) {
            update();
            menuAction = -1;
        }
        // Game logic does not advance while menuState is 5, but the screen can still be drawn.
        if (menuState != 5) {
            tick();
        }
        // Screen 15 is redrawn on every frame whatever the state of needsRedraw.
        if (needsRedraw || currentScreen == 15) {
            needsRedraw = false;
            drawScreen(g);
        }
        pendingKey = -1;
        // A garbage collection is requested at the end of every paint, not only when memory is
        // low.
        System.gc();
    }
}
