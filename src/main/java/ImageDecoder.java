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
    public static int musicDelay = 10;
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
    public static final int[] animFramesC = {0};
    public static final int[] animDelaysC = {4};
    public static final int[] animFramesD = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animDelaysD = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};   // parallel to animFramesD
    /**
     * Filled in the static initializer with five frames, matching the five delays in animDelaysE.
     */
    public static final int[] animFramesE;
    public static final int[] animDelaysE;
    public static int previousPlayState;
    /**
     * Starts equal to previousPlayState (0); introStep is set to 62.
     */
    public static int resumePlayState;
    public static int introStep;
    private static int spinCycles;
    private int frameCounter = 0;
    private static boolean textBoxDirty;
    public boolean fullRedraw = true;
    public boolean boardMusicPending = true;
    private static final int[] offerFactors;
    private int offerIndex = 1;
    /**
     * Colour values held as packed int colours, for use with Graphics.setColor.
     */
    public static final int[] backgroundGradient;
    public static final int[] titleGradient;
    public static int pulseShade;
    public boolean pulseFalling = false;
    public boolean choiceConfirmed = false;
    public boolean promptShown = false;
    public static boolean rightChoiceSelected;
    public static int blinkPhase;
    private static int animMask;
    private static int animFrame;
    private static int spinFrame;
    private static int animTimer;
    private int musicTicks = 0;
    public boolean goodOutcome = false;
    public static int promptBlink;
    public int panelOffsetY = 5;
    public static final int[] confettiColors;
    public int slideX = -65;
    public boolean sliding = false;
    private int resultStage = 0;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;
    public boolean resultUnsaved = false;
    public static int panelOffsetX;
    public int optionOffset = 0;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private boolean lowValueOpened = false;
    private boolean highValueOpened = false;
    private int lastRevealRemark = 0;
    private int lastResultRemark = 0;
    private static String[] aboutLines;
    public Image tickImage = null;
    private SpriteFont revealAnimation = null;
    private static int progressOutlineColor;
    private static int progressFillColor;
    private static int loadProgress;
    public static final int[] optionIds;
    public static final int[] helpMenuIds;
    public static final int[] yesNoIds;
    private static int spotlightX;
    private static int spotlightY;
    private static int spotlightHalfWidth;
    private static int spotlightHalfHeight;
    private static final int[] highlightColors;
    private static int highlightIndex;
    public static int bounceOffset;
    public static boolean bounceReturning;
    private static boolean menuRowsPending;
    private static int iconBlinkTimer;
    public int savedMenuSelection = 0;
    public int previousMenuSelection = 0;
    public static final int[] menuOrder;
    public static final int[] altMenuOrder;
    public boolean menuMusicArmed = true;
    /**
     * Holds no array until one is assigned, so reading it before then fails.
     */
    public int[] order;
    public static int aboutTopLine;
    public boolean canPageUp = false;
    public boolean canPageDown = true;
    public String[] helpPageLines;
    public int listScroll = 0;
    public int pageIndex = 0;
    /**
     * Ten score slots, all zero after class initialisation.
     */
    public static int[] balanceHistory;
    public int nameChoice = 0;
    public boolean offeringSavedName = false;
    public boolean nameFull = false;
    public char currentChar = ' ';
    public static String enteredName;
    /**
     * Rows differ in length: rows 7 and 9 hold four letters and rows 0 and 1 hold a single
     * character, so any index into a row must stay below that row's own length rather than a fixed
     * 3.
     */
    public static final char[][] charTable;            // letters reachable from each number key
    public int tapLetterCount = 0;
    public int tapIndex = 0;
    public int lettersTyped = 0;
    public int lastKey = -1;
    private RecordStore recordStore = null;
    private int winnings = 0;
    private boolean dealAccepted = false;
    private boolean nameSaved = false;
    /**
     * Twenty ints for the values kept in the record store.
     */
    private int[] levelBests = new int[20];
    private int bestNoDealResult = 0;
    private int worstNoDealResult = 0;
    private int bestDealResult = 0;
    private int worstDealResult = 0;
    /**
     * Name used until another one is entered or loaded.
     */
    private String playerName = "XXX";
    private static int savedNameLength;
    public static long totalPounds;
    public static int totalPence;
    public SpriteFont moreGamesSprite = null;
    /**
     * Twenty layouts whose rows range from two to four entries, so code reading a layout must use
     * the row's own length.
     */
    public static final int[][] levelLayouts;
    public static final int[] levelTargets;
    public static final int[] emptyColors;
    public static final int[] filledColors;
    public static final int[] itemX;
    public static final int[] itemY;
    public static final int[] rowLeft;
    public static final int[][] edgeMarkOffsets;
    private static int minigamePage;
    public boolean pickHistoryReady = false;
    public String[] minigameIntroTexts = new String[1];
    public static final int[] tier1Picks;
    public static final int[] tier2Picks;
    public static final int[] tier3Picks;
    public int tier1PickCount = 0;
    public int tier2PickCount = 0;
    public int tier3PickCount = 0;
    public static int completedRows;
    public static int levelRow;
    public static int levelCol;
    public static int levelNumber;
    public SpriteFont introFont = null;
    public SpriteFont introSprite = null;
    public boolean quizActive = false;
    public boolean challengeMode = false;
    public boolean bannerShown = false;
    public int completedLevels = 0;
    private int tickCounter = 0;
    private int edgeMarkPhase = 0;
    public boolean cheatEnabled = false;
    public boolean allRowsUnlocked = false;
    public int[] cheatSequence = {2, 2, 10, 8, 4, 12};
    public int[] unlockSequence = {2, 10, 8, 4, 12, 4};
    public int cheatProgress = 0;
    public int unlockProgress = 0;
    public int questionIndex = 0;
    public int questionCount = 0;
    public int rightAnswers = 0;
    public String[][] questionLines;
    public String[][] answerTexts;
    public int[] questionTextIds;
    public int[] answerTextIds;
    public int[] correctRows;
    public int selectedRow = 1;
    public int[] questionIds;
    public boolean awaitingAnswer = true;
    public boolean answerCorrect = false;
    public Image introImage = null;
    public boolean bannerOpening = false;
    public int bannerCenterY = 80;
    public int bannerHalfHeight = 0;
    public int pointerFrame = 0;
    public boolean levelWon = false;
    public int questionScroll = 0;
    public static final int[] rightFlashColors;
    public static final int[] wrongFlashColors;
    private static int[] flashColors;
    private static int wrongAnswers;
    public String winText = null;
    public String loseText = null;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static String[] strings;
    public static String[] quizTexts;
    /**
     * Pack-reading state: pngBytes is allocated once with 3072 bytes and pngWritePos starts at 0.
     */
    public static byte[] pngTemplate;
    public static byte[] pngBytes;
    public static int pixelBytesLeft;
    public static int pngWritePos;
    public static int chunkStart;
    /**
     * 256 entries, one per byte value, as a standard CRC-32 lookup table uses; the static
     * initializer only allocates it and leaves the entries at zero.
     */
    public static int[] crc32Table;
    public static byte[][] paletteChunks;
    public static byte[] paletteAlpha;
    public static boolean paletteHasAlpha;
    public static int paletteChunkLength;
    /**
     * Thirteen entries, all starting at zero.
     */
    public static final int[] trackFormats;
    private Player player = null;
    public int currentSound = -1;
    public static long startMillis;
    /**
     * Decremented once per run() pass, so a value of n ignores keys for about n frames.
     */
    private static int inputDelay;                     // frames during which key presses are ignored
    public static boolean menuMusicEnded;
    private static boolean resumeMusic;
    /**
     * Selects the painting method in paintScreen; values that have no case there (such as 11, 13
     * and 20) draw nothing; paintScreen then only runs tickCountdown.
     */
    public static int screen;
    /**
     * While this is 5, paint() skips updateCurrentScreen(), and hideNotify does not pause the game
     * while it is 5 or 6.
     */
    public static int playState;
    public static boolean soundOn;
    public static String[] wrappedText;
    public static String pressKeyText;
    public static int stepCounter;
    public int menuSelection = 0;
    /**
     * One shared generator for the whole program, created once when the class is initialised.
     */
    public static Random random;
    public static int linesPerPage;
    public static int firstLine;
    public static SpriteFont font;
    /**
     * Read from the application properties during class initialisation, so the MIDlet instance
     * must already be set before this class is first used.
     */
    public static final String versionTag;
    private boolean moreGamesOffered = true;
    private boolean moreGamesVisited = false;
    private boolean gameCompleted = false;
    private SpriteFont backgroundSprite = null;
    private SpriteFont logoSprite = null;
    private Image splashImage = null;
    private SpriteFont titleFont = null;
    private SpriteFont textBoxFont = null;
    private SpriteFont offerRevealFont = null;
    private SpriteFont priceFont = null;
    private SpriteFont iconSprite = null;
    private SpriteFont panelSprite = null;
    private SpriteFont pricePlateSprite = null;
    private SpriteFont backdropSprite = null;
    private SpriteFont boxFrameSprite = null;
    private SpriteFont boxIconSprite = null;
    private SpriteFont figureSprite = null;
    private SpriteFont offerAmountFont = null;
    private SpriteFont phoneSprite = null;
    private SpriteFont resultCashFont = null;
    private static SpriteFont caseBoardSprite;
    private static SpriteFont caseRevealSprite;
    private static SpriteFont labelFont;
    public static SpriteFont offerFont;
    public static SpriteFont prizeFont;
    private int boardPhase = 1;
    private static boolean titleSliding;
    private static boolean shakeActive;
    private static boolean panelShowing;
    private static boolean offerDue;
    private static int shakeFrame;
    private static int playerCaseValue;
    private static int playerCase;
    private static int currentRound;
    /**
     * Ten entries that fall from 6 to 1; casesToOpen starts at the first of them.
     */
    private static final int[] casesPerRound;
    private static int casesToOpen;
    private static String roundLine;
    private static String casesLeftLine;
    private int roundLineX = 0;
    private int roundLineWidth = 0;
    private int casesLeftLineX = 0;
    private int casesLeftLineWidth = 0;
    public static final boolean[] caseOpened;
    public static final boolean[] valueOpened;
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
    public static final int rowCount;
    public static int maxRowCells;
    private static int maxRowPixels;
    private static int cursorRow;
    private static int cursorCol;
    private static int lastRow;
    private static int lastCol;
    private static int pickedCell;
    public static int revealTimer;
    private static int revealStep;
    private static int revealRowY;
    private static int revealValue;
    private static int offerStep;
    private static int offerLastChar;
    private static byte listMode;
    /**
     * keyPressed checks this for the value 7 to swallow certain keys while the game screen is
     * active.
     */
    private static byte promptType;
    /**
     * -1 means no choice has been made yet.
     */
    public static int currentOffer;
    public static int dealTimer;
    public static int bestOffer;
    public static boolean oneCaseLeft;
    public int offerCharIndex = 0;
    /**
     * Starts at 6; offerCharIndex starts at 0.
     */
    private int panelStage = 6;

    static {
        animFramesE = new int[]{9, 8, 7, 6, 5};
        animDelaysE = new int[]{5, 3, 2, 3, 2};
        previousPlayState = 0;
        // Must follow the assignment of previousPlayState, because it copies that value.
        resumePlayState = previousPlayState;
        introStep = 62;
        spinCycles = 0;
        textBoxDirty = true;
        offerFactors = new int[]{75, 150, 250, 400, 500, 550, 600, 700, 750, 1000};
        backgroundGradient = new int[]{-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058,
                -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889,
                -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
        titleGradient = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
                -2351360, -1367806, -3399168};
        pulseShade = 0;
        rightChoiceSelected = true;
        blinkPhase = 0;
        animMask = 128;
        animFrame = 0;
        spinFrame = 0;
        animTimer = 0;
        promptBlink = 0;
        confettiColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
                -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
                -8496514, -3543932};
        panelOffsetX = 11;
        textBoxX = 0;
        textBoxY = 0;
        textBoxWidth = 0;
        textBoxHeight = 0;
        progressOutlineColor = -1;
        progressFillColor = -30929;
        loadProgress = 0;
        optionIds = new int[]{9, 10};
        helpMenuIds = new int[]{13, 14};
        yesNoIds = new int[]{41, 42};
        spotlightX = 128;
        spotlightY = 136;
        spotlightHalfWidth = 0;
        spotlightHalfHeight = 0;
        highlightColors = new int[]{-4027866, -2515402, -676045};
        highlightIndex = 0;
        bounceOffset = 0;
        bounceReturning = false;
        menuRowsPending = false;
        iconBlinkTimer = 0;
        menuOrder = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        altMenuOrder = new int[]{1, 2, 4, 5, 6, 7, 8};
        aboutTopLine = 0;
        balanceHistory = new int[10];
        enteredName = "";
        charTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        savedNameLength = 0;
        totalPounds = 0L;
        totalPence = 0;
        levelLayouts = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        levelTargets = new int[]{50000, 60000, 65000, 70000, 75000, 80000, 100000, 200000, 300000, 350000, 400000,
                450000, 500000, 600000, 700000, 800000, 1000000, 1250000, 1500000, 2000000};
        emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        filledColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        itemX = new int[]{1, 1, 1, 1};
        itemY = new int[]{89, 105, 121, 137};
        rowLeft = new int[]{1, 1, 1, 1};
        edgeMarkOffsets = new int[][]{{13, 2}, {7, 7}, {2, 13}};
        minigamePage = 2;
        tier1Picks = new int[40];
        tier2Picks = new int[40];
        tier3Picks = new int[40];
        completedRows = 0;
        levelRow = 0;
        levelCol = 0;
        levelNumber = 0;
        rightFlashColors = new int[]{-13409237, -12855263};
        wrongFlashColors = new int[]{-65536, -6153959};
        flashColors = new int[2];
        wrongAnswers = 0;
        pngBytes = new byte[3072];
        pngWritePos = 0;
        crc32Table = new int[256];
        trackFormats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        startMillis = 0L;
        menuMusicEnded = false;
        resumeMusic = true;
        screen = 0;
        playState = 0;
        soundOn = false;
        pressKeyText = null;
        stepCounter = 0;
        random = new Random();
        linesPerPage = 2;
        firstLine = 0;
        font = null;
        // Runs during class initialisation and needs the MIDlet instance to be in place already.
        versionTag = GloftDNCZ.instance.getAppProperty("MIDlet-Version");
        caseBoardSprite = null;
        caseRevealSprite = null;
        labelFont = null;
        offerFont = null;
        prizeFont = null;
        titleSliding = false;
        shakeActive = false;
        panelShowing = false;
        offerDue = false;
        shakeFrame = 0;
        // -1 in playerCaseValue and playerCase means no case has been chosen.
        playerCaseValue = -1;
        playerCase = -1;
        currentRound = 1;
        casesPerRound = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        // Set from casesPerRound, which must be assigned first; gives 6.
        casesToOpen = casesPerRound[0];
        roundLine = null;
        casesLeftLine = null;
        caseOpened = new boolean[26];
        valueOpened = new boolean[26];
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
        rowCount = gridMap.length;
        maxRowCells = 0;
        maxRowPixels = 0;
        cursorRow = 0;
        cursorCol = 0;
        // Start the "previous" cursor position equal to the current one, so the first move
        // compares against a real position.
        lastRow = cursorRow;
        lastCol = cursorCol;
        pickedCell = -1;
        revealTimer = 0;
        revealStep = 0;
        revealRowY = 0;
        revealValue = 0;
        offerStep = 0;
        offerLastChar = 0;
        listMode = 1;
        promptType = 1;
        currentOffer = -1;
        dealTimer = 0;
        bestOffer = 0;
        oneCaseLeft = false;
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
        // Resets nameChoice, forces a full redraw, drops any key that was waiting and blocks
        // input for 6 frames, so a key pressed while the interruption ended does not act on the
        // game.
        nameChoice = 0;
        fullRedraw = true;
        wasHidden = false;
        isShown = true;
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
            // resumeMusic becomes the opposite of menuMusicEnded.
            if (currentSound == 3) {
                if (!menuMusicEnded) {
                    resumeMusic = true;
                } else {
                    resumeMusic = false;
                }
            }
            stopMusic();
            // An interruption during play (screen 10) pauses the game. On screen 9 with minigamePage > 4,
            // menuSelection is set to 15 and, unless minigamePage is 8, the game menu screen (22) is
            // shown.
            if (screen == 10) {
                showMenu();
            } else if (screen == 9 && minigamePage > 4) {
                menuSelection = 15;
                if (minigamePage != 8) {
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
        // In playState 5, menuSelection becomes 15 on every screen except 24 and 25.
        if (playState == 5 && screen != 25 && screen != 24) {
            menuSelection = 15;
        }
    }

    // one frame per call; the next frame is queued with callSerially
    public final void run() {
        if (!exitRequested) {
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
        // Input is handled before updateCurrentScreen() so that the same frame reacts to the key.
        if (keyAction != -1 || overlayKeyAction != -1) {
            handleScreenInput();
            // The overlay key is cleared here and keyAction at the end of paint(), so a key press
            // acts in exactly one frame.
            overlayKeyAction = -1;
        }
        if (playState != 5) {
            updateCurrentScreen();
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
                drawLogoScreen(graphics);
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 2:
                drawFirstNotice(graphics);
                break;
            case 3:
                drawSplashA(graphics);
                break;
            case 4:
                drawSplashB(graphics);
                break;
            case 5:
                drawSecondNotice(graphics);
                break;
            case 6:
                drawSoundPrompt(graphics);
                break;
            case 7:
                drawIntro(graphics);
                break;
            case 8:
                paintMainMenu(graphics, font);
                break;
            case 9:
                drawMinigame(graphics);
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
                drawCompletionMessage(graphics);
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
                        wrappedText = null;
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
                paintAbout(graphics);
                break;
            case 17:
                paintExitConfirm(graphics);
                break;
            case 18:
                drawLoadingStep(graphics);
                break;
            case 19:
                paintNameEntry(graphics);
                break;
            case 21:
                paintReloadScreen(graphics);
                break;
            case 22:
                drawGameMenu(graphics);
                break;
            case 23:
                drawQuitConfirm(graphics);
                break;
            case 24:
                paintHelpMenu(graphics);
                break;
            case 25:
                paintHelpPage(graphics);
                break;
            case 26:
                paintNumberPad(graphics);
                break;
            case 27:
                paintOptions(graphics);
                break;
            case 28:
                paintResetProgress(graphics);
                break;
            case 29:
                paintResetConfirm(graphics);
                break;
            default:
                break;
        }
        tickCountdown();
    }

    private void setScreen(int newScreen) {
        // The game loader (18), reload (21) and reset progress (28) screens start stepCounter at -2;
        // every other screen starts it at 0.
        if (newScreen != 18 && newScreen != 21 && newScreen != 28) {
            stepCounter = 0;
        } else {
            stepCounter = -2;
        }
        animTimer = 0;
        // Remembers the screen being left, so the sound rules for entering the main menu can
        // depend on where the player came from.
        int previousScreen = screen;
        screen = newScreen;
        repaintNeeded = true;
        fullRedraw = true;
        // Entering the main menu releases the intro image, fonts and texts by dropping the
        // references, restores menuSelection from savedMenuSelection and sets bounceOffset to 4.
        if (newScreen == 8) {
            loadProgress = 0;
            challengeMode = false;
            quizActive = false;
            minigamePage = 1;
            if (introSprite != null) {
                introImage = null;
                introFont = null;
                quizTexts = null;
                introSprite = null;
            }
            menuSelection = savedMenuSelection;
            bounceOffset = 4;
            bounceReturning = true;
            spotlightX = 128;
            spotlightY = 138;
            // Coming from screen 7 plays nothing; coming from the reload screen (21) defers sound 9 through
            // musicDelay; any other source plays sound 3 at once.
            if (previousScreen != 7) {
                if (previousScreen == 21) {
                    musicDelay = 9;
                } else {
                    playMusicTrack(3);
                }
            }
        }
        // Runs for every screen, including the menu, so the spotlight always ends at (64, 80), the
        // centre of the 128x160 screen, with both half-sizes 0.
        spotlightX = 64;
        spotlightY = 80;
        spotlightHalfWidth = 0;
        spotlightHalfHeight = 0;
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
        // On the overlay screen the key goes through keyToOverlayAction and keyAction is cleared, so
        // only one of the two actions is ever set at a time.
        if (screen == 15) {
            overlayKeyAction = keyToOverlayAction(keyCode);
            keyAction = -1;
            return;
        }
        keyAction = keyToAction(keyCode);
        overlayKeyAction = -1;
    }

    /*
     * Runs a canvas game as a screen state machine around a board of 26 shuffled cards. Two static
     * codes drive it: screen picks the branch in handleScreenInput and updateCurrentScreen, and playState
     * picks the painter in paintGame and the handlers in updateGame and handleInputForScreen.
     * setPlayState is the usual way to change playState; it also clears timers and keyAction,
     * and sets fullRedraw. The board lives in parallel arrays indexed by card number minus one: gridMap
     * gives the card numbers row by row, cellX and cellY give pixel positions, and caseOpened marks
     * cards already taken. The cursor moves only over unused cards, and selectCard turns the card
     * under it into a message and the next screen.
     *
     * Nearly all game state is static, so every handler, painter and the timers read and write the
     * same fields with no locking.
     */
    // key code → item index
    public final int keyToAction(int key) {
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
    public final int keyToOverlayAction(int key) {
        // Digits map as in keyToAction, but star and pound both give 11, -5 and -6 both give 25,
        // and the negative codes give the 21 to 32 range that handleScreenInput copies into overlayInput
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
     * the branches here and below are the values keyToAction returns for KEY_NUM5 and for raw codes
     * -5, -6 and -7.
     */
    public final void handleScreenInput() {
        if (screen == 10) {
            handleInputForScreen();
        } else if (screen == 9) {
            handleMinigameKey();
        } else if (screen == 22) {
            handleGameMenuKey();
        } else if (screen == 23) {
            handleQuitConfirmKey();
        } else if (screen == 8) {
            handleMainMenuKey();
        } else if (screen == 19) {
            handleNameKeys();
        } else if (screen == 16) {
            handleAboutKey();
        } else if (screen == 27) {
            handleOptionsKey();
        } else if (screen == 29) {
            handleResetConfirmKey();
        } else if (screen == 24) {
            handleHelpMenuKey();
        } else if (screen == 25) {
            handleHelpPageKey();
        } else if (screen == 26) {
            handleControlsKey();
        } else if (screen == 12) {
            handleStatsKey();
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
            // menuSelection and the pending key.
            splashImage = null;
            setScreen(8);
            menuSelection = 0;
            keyAction = -1;
        } else if (screen == 6) {
            // Only 18 or 19 leave this screen, turning music on or off; any other key keeps
            // waiting.
            if (keyAction == 18) {
                soundOn = true;
                setScreen(7);
            } else if (keyAction == 19) {
                soundOn = false;
                setScreen(7);
            }
            // These two colours are written on every call, whatever key is pending.
            progressOutlineColor = -65536;
            progressFillColor = -30929;
        } else if (screen == 17) {
            handleExitConfirmKey();
        }
    }

    /**
     * Runs the timed transitions between splash and intro screens; the last three branches time on
     * wall-clock milliseconds since startMillis rather than on frame counts.
     */
    public final void updateCurrentScreen() {
        if (screen == 10) {
            updateGame();
        } else if (screen == 19) {
            expireLetterTimer();
        } else if (screen == 3) {
            // Post-increment means the switch happens once the counter has already passed 75,
            // which is one call later than a plain greater-than test.
            if (stepCounter++ > 75) {
                splashImage = loadImage("/rai.png");
                setScreen(4);
            }
        } else if (screen == 4) {
            if (stepCounter++ > 75) {
                splashImage = loadImage("/logo.png");
                setScreen(2);
            }
        } else if (screen == 5) {
            if (System.currentTimeMillis() - startMillis > 5000L) {
                wrappedText = null;
                setScreen(6);
                // Restarting startMillis makes the next 5000 ms wait begin at this switch rather
                // than at the last key press.
                startMillis = System.currentTimeMillis();
            }
        } else if (screen == 2) {
            if (System.currentTimeMillis() - startMillis > 5000L) {
                wrappedText = null;
                setScreen(5);
                startMillis = System.currentTimeMillis();
            }
        } else if (screen == 0) {
            if (System.currentTimeMillis() - startMillis > 3000L) {
                setScreen(1);
            }
        }
    }

    /**
     * playState 8 has no painter, so nothing is drawn for it here.
     */
    private void paintGame(Graphics graphics) {
        switch (playState) {
            case 0:
                paintGameIntro(graphics);
                break;
            case 1:
                paintIntroEnd(graphics);
                break;
            case 2:
                paintBoard(graphics);
                break;
            case 3:
                paintPriceList(graphics);
                break;
            case 4:
                paintOfferScreen(graphics);
                break;
            case 5:
                drawGameMenu(graphics);
                break;
            case 6:
                drawQuitConfirm(graphics);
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

        // Runs after the screen painter so the scroll box lands on top; clearing textBoxDirty makes the
        // overlay draw once per request.
        if (textBoxDirty && !fullRedraw) {
            if (wrappedText != null) {
                drawScrollBox(graphics, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
            }
            textBoxDirty = false;
        }
    }

    /**
     * State 5 leaves resumePlayState alone, so resumePlayState keeps the last playState that was not 5.
     */
    private void setPlayState(int newState) {
        if (newState != 5) {
            resumePlayState = newState;
        }

        if (newState == 0) {
            musicTicks = 0;
        }

        setInputDelay(3);
        animTimer = 0;
        // Setting fullRedraw forces painters such as paintGameIntro to redraw their full background on the
        // first paint of the new playState.
        fullRedraw = true;
        repaintNeeded = true;
        keyAction = -1;
        previousPlayState = playState;
        playState = newState;

        if (soundOn && playState == 5) {
            stopMusic();
        }
        // Entering the board drops two sprite references, so they can be reclaimed while the board
        // is shown.
        if (playState == 2) {
            phoneSprite = null;
            offerAmountFont = null;
        }
    }

    private void showMenu() {
        // menuSelection is set before setPlayState, which does not touch it.
        menuSelection = 15;
        repaintNeeded = true;
        setPlayState(5);
    }

    /**
     * Called from updateCurrentScreen when screen is 10; it runs the timer step for the current
     * playState.
     */
    private void updateGame() {
        if (playState == 4) {
            updateOfferScreen();
        } else if (playState == 3) {
            advanceCountdown();
        } else if (playState == 0) {
            updateStartTimer();
        } else if (playState == 7) {
            waitForReveal();
        }
    }

    /**
     * Called from handleScreenInput when screen is 10; it routes input to the handler for the
     * current playState.
     */
    private void handleInputForScreen() {
        if (playState == 2) {
            handleCaseBoardKey();
        } else if (playState == 4) {
            handleOfferScreenKey();
        } else if (playState == 3) {
            handlePriceListKey();
        } else if (playState == 5) {
            handleGameMenuKey();
        } else if (playState == 6) {
            handleQuitConfirmKey();
        } else if (playState == 9) {
            // Auto-advance in playState 9 is suppressed while resultUnsaved is set.
            if (!resultUnsaved) {
                advanceResult();
            }
        } else if (playState == 0) {
            handleGameIntroKey();
        } else if (playState == 7) {
            handleRevealKey();
        }
    }

    /**
     * The full backdrop is drawn only on fullRedraw; the animations and blinking cursor are painted
     * on every call after that.
     */
    private void paintGameIntro(Graphics graphics) {
        if (fullRedraw) {
            paintBackdrop(graphics);
            // The last frame of animFramesA is shown when introStep is 63 and spinCycles has
            // reached twice linesPerPage, or when introStep is 64, 65 or 66; otherwise frame 0 is
            // shown.
            if ((introStep == 63 && spinCycles >= linesPerPage * 2)
                    || (introStep > 63 && introStep < 67)) {
                figureSprite.drawGroup(graphics, animFramesA[animFramesA.length - 1], 64, 96, 0, 0, 0);
            } else {
                figureSprite.drawGroup(graphics, 0, 64, 96, 0, 0, 0);
            }
            drawSoftKeys(graphics, 38, 37);
            fullRedraw = false;
        }
        drawAnimations(graphics);
        paintBlink(graphics);
        // musicTicks++ == 1 is true on exactly one paint after setPlayState(0), and the call is
        // skipped when currentSound is already 1.
        if (currentSound != 1 && musicTicks++ == 1) {
            playMusicTrack(1);
        }
    }

    private void paintGameBackdrop(Graphics graphics) {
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
     * Setting repaintNeeded keeps the screen repainting so the count goes on.
     */
    private void paintBlink(Graphics graphics) {
        if (frameCounter++ > 50) {
            frameCounter = 0;
            figureSprite.drawCell(graphics, 12, 1, 64, 96, 0, 0, 0);
        } else if (frameCounter >= 50) {
            figureSprite.drawCell(graphics, 12, 0, 64, 96, 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void advanceIntro() {
        stepCounter = 0;
        // Each call shows the text for the new step: step 65 has fixed index 65, step 66 picks one
        // of 66 to 69 at random, and earlier steps use introStep itself.
        if (introStep < 66) {
            ++introStep;
            wrappedText = null;
            if (introStep == 66) {
                showScrollText(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
            } else if (introStep == 65) {
                showScrollText(65, "", 110, -1);
            } else {
                showScrollText(introStep, "", 110, -1);
            }
        } else {
            // After step 66 the next call closes the intro: playState 1 paints once through
            // paintIntroEnd, which returns to playState 0 with introStep at 67, and updateStartTimer
            // then counts down to startGame.
            introStep = 67;
            nameFull = false;
            setPlayState(1);
            stepCounter = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Resets the round counters and opens the board. casesToOpen starts at casesPerRound[0] and
     * currentRound at 1, which points at the next casesPerRound entry that selectCard reloads from.
     */
    private void startGame() {
        musicTicks = 0;
        promptType = 1;
        bestOffer = 0;
        dealAccepted = false;
        currentRound = 1;
        casesToOpen = casesPerRound[0];
        cursorRow = 0;
        cursorCol = 0;
        stepCounter = 0;
        offerCharIndex = 0;
        revealStep = 0;
        revealRowY = 0;
        offerIndex = 0;
        playerCaseValue = -1;
        // setPlayState runs before pickRandomCell, and pickRandomCell needs caseOpened to still hold
        // at least one unused card.
        setPlayState(2);
        pickRandomCell();
        linesPerPage = 2;
        firstLine = 0;
        wrappedText = null;
        // Splits the text into lines that fit a width of 124, for the text box that paintCards
        // draws while no card has been picked.
        wrappedText = textBoxFont.wrapText(strings[74], 124);
        panelSprite = null;
        boardPhase = 1;
        if (playState == 2) {
            playMusicTrack(2);
        }
        keyAction = -1;
        repaintNeeded = true;
    }

    /**
     * Both branches fire on the twelfth call after stepCounter is reset, because the old value
     * must exceed 10.
     */
    private void updateStartTimer() {
        if (introStep < 67) {
            if (stepCounter++ > 10) {
                advanceIntro();
                stepCounter = 0;
            }
        } else if (stepCounter++ > 10) {
            stepCounter = 0;
            startGame();
        }
    }

    /**
     * During the intro, 18 opens the menu, 17 or 6 steps the intro forward, and 19 skips straight
     * to its end; after the intro, 19, 17 or 6 start the game and 18 opens the menu.
     */
    private void handleGameIntroKey() {
        if (introStep < 67) {
            if (keyAction == 18) {
                showMenu();
            } else if (keyAction == 17 || keyAction == 6) {
                advanceIntro();
            } else if (keyAction == 19) {
                introStep = 67;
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
     * straight back to playState 0. The catch also goes back to playState 0, so a failure cannot leave
     * playState 1 running this code on every paint.
     */
    private void paintIntroEnd(Graphics graphics) {
        try {
            showScrollText(-1, replaceAll(strings[70 + Math.abs(random.nextInt()) % 4], "%S", playerName), 110, -1);
            splashImage = null;
            SpriteFont.animating = false;
            System.gc();
            setPlayState(0);
            stepCounter = 0;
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
            text = text.substring(0, idx)
                    + replacement
                    + text.substring(idx + targetLen);
            startIdx = idx + replLen;
        }
        return text;
    }

    /**
     * maxRowPixels must be set before the cursor moves, because moveRow uses it as the starting
     * best distance; 19 is the pixel pitch between cells that layoutCells also uses.
     */
    private void initGrid() {
        maxRowCells = maxRowLength();
        maxRowPixels = maxRowCells * 19;
        shuffleValues();
        layoutCells();
    }

    /**
     * Only the first rowCount rows of gridMap are scanned.
     */
    public static final int maxRowLength() {
        int len = 0;
        for (int i = rowCount - 1; i >= 0; i--) {
            if (gridMap[i].length > len) {
                len = gridMap[i].length;
            }
        }
        return len;
    }

    // Fills cellValues with a random permutation of 0..25
    private void shuffleValues() {
        // Rejection sampling: taking the remainder before Math.abs keeps values in 0 to 25, and a
        // value already present is drawn again. caseOpened and valueOpened are cleared at each filled
        // index, so all 26 entries are reset. The loop stops when count reaches 26.
        playerCase = -1;
        int count = 0;
        int val;
        val = Math.abs(random.nextInt() % 26);
        cellValues[0] = val;
        caseOpened[0] = false;
        valueOpened[0] = false;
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
                caseOpened[count] = false;
                valueOpened[count] = false;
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
        for (int row = rowCount - 1; row >= 0; row--) {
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
        // boardPhase 1 marks the first paint of a board: drawSoftKeys runs once and the state moves
        // to 2, unless the title is still sliding in.
        if (boardPhase == 1) {
            textBoxDirty = false;
            if (!titleSliding) {
                drawSoftKeys(graphics, 38, 39);
                boardPhase = 2;
            }
            setInputDelay(3);
            paintCards(graphics);
        } else if (boardPhase == 3) {
            paintCards(graphics);
            drawPanel(graphics);
            repaintNeeded = true;
        } else {
            paintCards(graphics);
            if (boardPhase != 3) {
                animateCursorCase(graphics);
            } else {
                drawPanel(graphics);
            }
            // boardMusicPending is cleared here so track 2 is requested only once, and slideTitle sets it
            // again when the title settles.
            if (currentSound != 2 && boardMusicPending) {
                boardMusicPending = false;
                playMusicTrack(2);
            }
        }
        // Shows the priceTable entry for the value of the card under the cursor.
        if (quizActive) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(16777215);
            graphics.drawString("" + priceTable[cellValues[gridMap[cursorRow][cursorCol] - 1]], 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void paintCards(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        // The card under the cursor is skipped here because the code below draws it in its
        // highlighted or plain form.
        for (int i = 0; i < 26; i++) {
            if (!caseOpened[i] && i != gridMap[cursorRow][cursorCol] - 1) {
                caseBoardSprite.drawGroup(graphics, 8 + i, cellX[i], cellY[i], 0, 0, 0);
            }
        }
        if (!titleSliding) {
            drawSoftKeys(graphics, 38, 39);
        }
        if (!titleSliding) {
            if (playerCaseValue != -1) {
                // Both lines are centred as (128 - width) >> 1; a width of 60 gives x = 34.
                font.drawText(graphics, roundLine, (128 - roundLineWidth) >> 1, 131);
                font.drawText(graphics, casesLeftLine, ((128 - casesLeftLineWidth) >> 1) + 1, 140);
            } else {
                // The box is lines*8 + 6 tall and its top is placed so the bottom ends at 150;
                // three lines give a top of 120 and a height of 30.
                drawTextLines(graphics, wrappedText, 2,
                        160 - (wrappedText.length << 3) - 6 - 7 - 2 - 1,
                        124, (wrappedText.length << 3) + 6);
            }
        }
        if (titleSliding) {
            slideTitle(graphics);
            caseBoardSprite.drawGroup(graphics, 8 + (gridMap[cursorRow][cursorCol] - 1),
                    cellX[gridMap[cursorRow][cursorCol] - 1],
                    cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        } else if (!panelShowing) {
            animateCursorCase(graphics);
        } else {
            drawPanel(graphics);
        }
    }

    /**
     * Each paint moves the first line right by 10 and the second line's x, held in casesLeftLineX, left
     * by 8. Once the first line reaches its centred x, both lines snap to centre, titleSliding is
     * cleared and music may start again. The second test also clamps an overshoot past centre.
     */
    private void slideTitle(Graphics graphics) {
        font.drawText(graphics, roundLine, roundLineX, 131);
        font.drawText(graphics, casesLeftLine, casesLeftLineX, 140);
        if (roundLineX < (128 - roundLineWidth) >> 1) {
            roundLineX += 10;
            casesLeftLineX -= 8;
        } else {
            titleSliding = false;
            boardMusicPending = true;
        }
        if (roundLineX > (128 - roundLineWidth) >> 1 || !titleSliding) {
            roundLineX = (128 - roundLineWidth) >> 1;
            casesLeftLineX = (128 - casesLeftLineWidth) >> 1;
            titleSliding = false;
            boardMusicPending = true;
        }
    }

    /**
     * Draws the highlighted frame of the card under the cursor, then an overlay frame 2 +
     * shakeFrame. Overlays 2 to 7 are shown one per paint, then frame 2 holds for four paints while
     * stepCounter counts to 3, and the cycle repeats.
     */
    private void animateCursorCase(Graphics graphics) {
        caseBoardSprite.drawGroup(graphics, 34 + (gridMap[cursorRow][cursorCol] - 1),
                cellX[gridMap[cursorRow][cursorCol] - 1],
                cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        caseBoardSprite.drawGroup(graphics, 2 + shakeFrame,
                cellX[gridMap[cursorRow][cursorCol] - 1],
                cellY[gridMap[cursorRow][cursorCol] - 1], 0, 0, 0);
        if (2 + shakeFrame >= 7 || !shakeActive) {
            shakeActive = false;
            shakeFrame = 0;
            if (stepCounter++ > 2) {
                stepCounter = 0;
                shakeActive = true;
            }
        } else if (stepCounter++ >= 0) {
            stepCounter = 0;
            shakeFrame++;
        }
    }

    /**
     * Sets caseOpened for the card and valueOpened for its value in every case; the rest depends
     * on whether this is the first pick of the round.
     */
    private void selectCard() {
        stepCounter = 0;
        revealTimer = 0;
        caseOpened[gridMap[cursorRow][cursorCol] - 1] = true;
        valueOpened[cellValues[gridMap[cursorRow][cursorCol] - 1]] = true;
        if (playerCaseValue == -1) {
            setPlayState(4);
            // The first pick stores the card's value in playerCaseValue and its 1-based number in
            // playerCase, and its message replaces %N with that number.
            playerCaseValue = cellValues[gridMap[cursorRow][cursorCol] - 1];
            playerCase = gridMap[cursorRow][cursorCol];
            wrappedText = null;
            currentOffer = Math.abs(random.nextInt() % 6);
            showScrollText(-1, replaceAll(strings[80] + " "
                    + strings[81] + "^"
                    + strings[82 + currentOffer], "%N",
                    gridMap[cursorRow][cursorCol] + ""),
                    120, 2);
            stepCounter = 0;
            resetBoardCursor();
        } else {
            linesPerPage = 2;
            spinCycles = 0;
            firstLine = 0;
            // Once currentRound reaches the length of casesPerRound, later picks only mark the card.
            if (currentRound < casesPerRound.length) {
                casesToOpen--;
                int row = cellValues[gridMap[cursorRow][cursorCol] - 1];
                // When the count drops below 1 the next stage's count is loaded and offerDue is
                // set; otherwise the remaining count is spelled out with suffix 77 for 1, 78 for 2
                // to 4 and 79 for 5 or more, so casesToOpen 3 uses strings[78].
                if (casesToOpen < 1) {
                    casesToOpen = casesPerRound[currentRound];
                    currentRound++;
                    offerDue = true;
                } else {
                    offerDue = false;
                    if (casesToOpen == 1) {
                        casesLeftLine = strings[76] + " "
                                + casesToOpen + strings[77];
                    } else if (casesToOpen < 5) {
                        casesLeftLine = strings[76] + " "
                                + casesToOpen + strings[78];
                    } else {
                        casesLeftLine = strings[76] + " "
                                + casesToOpen + strings[79];
                    }
                    casesLeftLineWidth = font.measureText(casesLeftLine);
                }
                // Values 0, 1, 24 and 25 go to playState 7 with a random message from their own
                // range: 178 to 181 for 24 and 25, 182 to 184 for 0, and 185 to 187 for 1. Value
                // 25 also starts the revealAnimation animation. Every other value goes to playState 3.
                if (row != 0 && row != 1 && row != 24 && row != 25) {
                    setPlayState(3);
                } else {
                    if (revealAnimation == null) {
                        loadResourceFile("/s");
                        revealAnimation = loadFont(0, 0, null);
                        releaseResourceTable();
                    }
                    SpriteFont.animating = false;
                    int msgIdx = 0;
                    setPlayState(7);
                    if (row == 25) {
                        revealAnimation.startAnimation(0, 64, 95);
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
        shakeFrame = 0;
        shakeActive = true;
        stepCounter = 0;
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
        if (caseOpened[gridMap[cursorRow][cursorCol] - 1]) {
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
        if (cursorRow + dir > rowCount - 1) {
            cursorRow = 0;
        } else if (cursorRow + dir < 0) {
            cursorRow = rowCount - 1;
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
            // The scan runs right to left with a strict less-than, so on a tie the rightmost card
            // wins; with a target x of 64, cells at 45 and 83 are both 19 away and 83 is kept.
            for (int c = gridMap[cursorRow].length - 1; c >= 0; c--) {
                if (Math.abs(mid - cellX[gridMap[cursorRow][c] - 1]) < dist
                        && !caseOpened[gridMap[cursorRow][c] - 1]) {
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
            if (!caseOpened[gridMap[cursorRow][i] - 1]) {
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
            if (!caseOpened[gridMap[rndRow][rndCol] - 1]) {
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
            if (!caseOpened[i]) {
                pickedCell = i;
                result++;
            }
        }
        return result;
    }

    /*
     * Runs a canvas-based prize game: 26 cell values are shown in two columns of 13, the player opens
     * cells with a cursor, and the game then reveals and offers a computed price that the player
     * accepts or refuses. Key handlers such as handleCaseBoardKey and handlePriceListKey set shared state like
     * revealValue, listMode and promptType. Tick methods such as advanceCountdown and updateOfferScreen
     * step frame counters and move between phases. Paint methods such as paintPriceList and paintOfferScreen
     * draw from that same state, and the fullRedraw and textBoxDirty flags decide when a region is fully
     * redrawn. Almost all of this state is static and shared by every method.
     */

    public final int computeOffer()
    {
        // The divisor is the number of cases counted by countRemaining plus one. Every term below is
        // divided by it before the terms are summed.
        int cases = countRemaining() + 1;
        // The chosen cell's own value: cells at index above -1 are scaled by 100. Example: value
        // 10 with 5 cases gives 10*100/5 = 200.
        long prize = playerCaseValue > -1 ? priceTable[Math.abs(playerCaseValue)] * 100 / cases : priceTable[Math.abs(playerCaseValue)] / cases;

        // Adds every value whose valueOpened flag is false, each scaled by 100 and divided separately
        // with integer division.
        for (int c = 25; c >= 0; c--)
        {
            int value;
            if (c < 0)
                value = priceTable[c];
            else
                value = 100 * priceTable[c];
            prize += value * (valueOpened[c] ? 0 : 1) / cases;
        }

        // Applies the factor for this offer. Because offerIndex then rises, calling computeOffer twice
        // uses two different factors.
        prize = prize * offerFactors[offerIndex] / 1000L;
        offerIndex++;
        // Rounds down to a multiple of 100 once above 100. Example: 6172 becomes 6100. A result of
        // 0 is raised to 1 so an offer is never zero.
        if (prize > 100L)
            prize = prize - prize % 100L;
        if (prize == 0L)
            prize = 1L;
        if (bestOffer < prize)
            bestOffer = (int) prize;
        return (int) prize;
    }

    private void handleCaseBoardKey()
    {
        // Navigation keys act only once boardPhase passes 1 and only while neither panelShowing
        // nor titleSliding is set. The last cursor position is kept for redraw.
        if (!panelShowing && !titleSliding && boardPhase > 1)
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
                // When playerCaseValue is set, this opens the cell under the cursor. The cursor's case
                // number is turned into a cell index, and playState 3 with listMode 1 then draws the
                // grid once before switching to the reveal.
                if (playerCaseValue != -1)
                {
                    panelShowing = true;
                    panelStage = 6;
                    stepCounter = 0;
                    boardPhase = 3;
                    listMode = 1;
                    revealValue = cellValues[gridMap[cursorRow][cursorCol] - 1];
                    playMusicTrack(10);
                } else
                {
                    // When playerCaseValue is -1 there is no chosen cell yet, so this key selects one
                    // instead of opening it.
                    selectCard();
                    animMask |= 0x20;
                    fullRedraw = true;
                    textBoxDirty = true;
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
                revealValue = -1;
                stepCounter = 0;
                setPlayState(3);
                listMode = 1;
                break;

            default:
                break;
            }
        }
    }

    private void paintPriceList(Graphics g)
    {
        softKeysVisible = true;
        // Mode 1 redraws the whole grid on every frame. Mode 2 redraws it only on fullRedraw, then
        // draws the revealed cell on top.
        if (listMode == 1)
        {
            clearScreen(g);
            paintNumberGrid(g);
        }
        if (listMode == 2)
        {
            if (fullRedraw)
            {
                clearScreen(g);
                paintNumberGrid(g);
                textBoxDirty = false;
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
                // The cell being revealed is skipped here; its y is saved in revealRowY so
                // paintDetail can draw it sliding.
                if (j != revealValue)
                {
                    if (j < 0)
                        s2 = priceTable[j] + "P";
                    else
                        s2 = priceTable[j] + "£";
                    drawPriceRow(g, j, j, 0, yPos, 51, s2, 0, valueOpened[j] && j != playerCaseValue);
                } else
                {
                    revealRowY = yPos;
                }
                if (j + 13 != revealValue)
                {
                    s2 = priceTable[j + 13] + "£";
                    drawPriceRow(g, j + 13, j + 13, 75, yPos, 126, s2, 1, valueOpened[j + 13] && j + 13 != playerCaseValue);
                } else
                {
                    revealRowY = yPos;
                }
                yPos += 11;
            }
            catch (Exception e) { }
        }

        if (boardPhase != 2 && boardPhase != 1)
        {
            // The first full grid draw in playState 3 hands over to listMode 2, which starts the
            // reveal.
            if (boardPhase == 3)
            {
                listMode = 2;
                repaintNeeded = true;
            }
            return;
        }
        drawSoftKeys(g, 40, 35);
    }

    private void paintDetail(Graphics g)
    {
        int index = revealValue;
        int yPos = revealRowY;

        int scrollX = revealTimer;

        // The slide is capped at 48 px, which is just under the 53 px cell width.
        if (scrollX > 48)
            scrollX = 48;

        String s;
        if (revealValue < 13)
        {
            if (revealValue < 0)
                s = priceTable[revealValue] + "P";
            else
                s = priceTable[revealValue] + "£";
            // Clips to the cell's row and repaints the background to erase the previous slide
            // position, then restores the full 128x160 clip.
            g.setClip(0, yPos, 53, 9);
            clearScreen(g);
            g.setClip(0, 0, 128, 160);
            // Left-column cells slide left and are drawn eliminated only after revealStep passes 2.
            drawPriceRow(g, revealValue, index, -scrollX, yPos, -scrollX + 53 - 2, s, 0, revealStep > 2);
            drawHighlight(g, -scrollX, yPos);
            return;
        }
        s = priceTable[revealValue] + "£";
        g.setClip(75, yPos, 53, 9);
        clearScreen(g);
        g.setClip(0, 0, 128, 160);
        // Right-column cells slide right by the same amount.
        drawPriceRow(g, revealValue, index, 128 + scrollX - 53, yPos, 128 + scrollX - 2, s, 1, revealStep > 2);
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

    private void drawPriceRow(Graphics g, int valueIndex, int index, int posX, int posY, int rightX, String s, int align, boolean eliminated)
    {
        if (valueIndex < 13) {
            pricePlateSprite.drawCell(g, 0, eliminated ? 0 : 1, posX, posY, 0, 0, 0);
        } else {
            pricePlateSprite.drawCell(g, 0, eliminated ? 0 : 1, posX, posY, 0, 0, 0);
        }
        String label;
        // The value text is normalized and grouped, and its last character is replaced by the
        // pound sign. The result is right-aligned so it ends at rightX.
        s = formatThousands(normalizePrice(s));
        label = s.substring(0, s.length() - 1) + "£";
        if (valueIndex < 13) {
            posX = rightX - priceFont.measureText(label);
        } else {
            posX = rightX - priceFont.measureText(label);
        }
        priceFont.drawText(g, label, posX, posY + 4 - 3 + 0);
    }

    private void showRemaining()
    {
        // Counts the cells still to open: 26 minus the case count. Example: 3 left picks
        // strings[90], since 3 is not 1 but is under 5.
        int x = 26 - (countRemaining() + 1);

        String s = replaceAll(strings[88], "%N", x + "");
        String ss = x == 1 ? s + strings[89] + "^" + pickRevealRemark() : x < 5 ? s + strings[90] + "^" + pickRevealRemark() : s + strings[91] + "^" + pickRevealRemark();
        showScrollText(-1, ss, 120, 2);
        // Clears lowValueOpened and highValueOpened, which pickRevealRemark has just read.
        lowValueOpened = false;
        highValueOpened = false;
    }

    private void advanceCountdown()
    {
        // Before revealStep passes 4, each step takes three calls, because the counter must exceed
        // 1. After that, the hold lasts seven calls before the reveal ends.
        if (listMode == 2)
            if (revealStep > 4)
            {
                if (stepCounter++ > 5)
                {
                    revealTimer = 0;
                    stepCounter = 0;
                    revealRowY = 0;

                    revealStep = 0;
                    // While offerDue is clear, this only returns to the grid. Otherwise it
                    // shows the remaining count, moves to playState 4 with promptType 2, computes the next
                    // offer, which also advances offerIndex.
                    if (!offerDue)
                    {
                        setPlayState(2);
                        resetBoardCursor();
                        boardPhase = 1;
                    } else
                    {
                        showRemaining();
                        stepCounter = 0;
                        revealValue = -1;
                        setPlayState(4);
                        resetBoardCursor();
                        promptType = 2;
                        currentOffer = computeOffer();
                    }
                    return;
                }
            } else
            if (stepCounter++ > 1)
            {
                revealStep++;
                stepCounter = 0;
            }
    }

    private void resetBoardCursor()
    {
        panelStage = 6;
        pickRandomCell();
    }

    private void handlePriceListKey()
    {
        if (listMode == 2)
        {
            // During a reveal, the select key jumps revealStep to 5, skipping the blink and going
            // straight to the hold.
            if (keyAction != 6 && keyAction != 17)
                return;
            revealStep = 5;
        } else
        if (listMode == 1 && keyAction == 19)
        {
            stepCounter = 0;
            revealRowY = 0;
            // Key 19 from the grid returns to playState 2 (with boardPhase then set to 1), except
            // with promptType 8 and 10, which go back to playState 4.
            if (promptType != 8 && promptType != 10)
            {
                if (boardPhase == 2 || boardPhase == 1)
                {
                    setPlayState(2);
                    boardPhase = 1;
                }
            }
            else
            {
                setPlayState(4);
            }
        }
    }

    private void paintOfferScreen(Graphics g)
    {
        // The background sheet is loaded from "/ab" on first use and kept afterwards.
        if (backdropSprite == null)
        {
            loadResourceFile("/ab");
            backdropSprite = loadFont(0, 0, null);
            releaseResourceTable();
        }
        if (fullRedraw)
        {
            paintHeader(g);
            caseBoardSprite.drawGroup(g, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
            // promptType 8 leaves fullRedraw set here so its own block below still does its one-time full
            // draw.
            if (promptType != 8)
                fullRedraw = false;
            if (promptType == 5 || promptType == 7)
                animFrame = 0;
            if (promptType != 5) {
                figureSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
                figureSprite.drawGroup(g, 13, 64, 96, 0, 0, 0);
            }
            if (promptType == 9)
                drawSoftKeys(g, 38, 37);
        }

        if (promptType == 1 || promptType == 2)
        {
            promptShown = false;
            drawAnimations(g);
            caseBoardSprite.drawGroup(g, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
            drawSoftKeys(g, 38, 37);
        } else
        if (promptType == 3)
        {
            drawAnimations(g);
            textBoxDirty = false;
            // When animMask is exactly 64, this shows a random prompt, which moves to promptType 5.
            if (animMask == 64)
                showRandomPrompt();
            repaintNeeded = true;
        } else
        if (promptType == 5)
        {
            promptShown = true;
            // Runs once on entering promptType 5: it shows the last animation frame and repaints the
            // bottom 10 px strip. Setting animFrame to the last index stops this block from
            // repeating.
            if (animFrame != animFramesD.length - 1)
            {
                figureSprite.drawGroup(g, animFramesD[animFramesD.length - 1], 64, 96, 0, 0, 0);
                animFrame = animFramesD.length - 1;
                g.setClip(0, 150, 128, 10);
                paintGameBackdrop(g);
                figureSprite.drawGroup(g, animFramesD[animFramesD.length - 1], 64, 96, 0, 0, 0);
                drawSoftKeys(g, 38, 37);
                g.setClip(0, 0, 128, 160);
                textBoxDirty = true;
            }
            drawAnimations(g);
        } else
        if (promptType == 4)
        {
            textBoxDirty = false;
            if (animFrame == 0)
            {
                g.setClip(textBoxX - 2, 16, textBoxWidth + 4, 48);
                paintGameBackdrop(g);
                figureSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
                g.setClip(0, 150, 128, 10);
                paintGameBackdrop(g);
                drawSoftKeys(g, 40, 40);
                g.setClip(0, 0, 128, 160);
            }
            drawAnimations(g);

            // When the stage is done, oneCaseLeft starts the swap prompt. Otherwise it shows
            // text 123 and moves to promptType 7 for the offer reveal.
            if (animMask == 1)
            {
                fullRedraw = true;
                if (oneCaseLeft) startSwapPrompt();
                else
                {
                    showScrollText(123, "^" + strings[124], 120, -1);
                    promptType = 7;
                }
                animFrame = 0;
                animMask = 1;
            }
            repaintNeeded = true;
        } else
        if (promptType == 7)
        {
            choiceConfirmed = false;
            if (animFrame == 0)
                drawSoftKeys(g, 38, 40);

            drawAnimations(g);

            if (offerStep >= 1)
            {
                int y = 24;
                // The panel is redrawn only the first time (offerLastChar still 0) or when a clear was
                // asked for, so characters added later are drawn over the existing panel.
                if (offerLastChar == 0 || textBoxDirty)
                {
                    textBoxDirty = false;
                    g.setClip(textBoxX - 2, 12, textBoxWidth + 4, 42);
                    paintGameBackdrop(g);
                    g.setClip(0, 0, 128, 160);
                    drawFrame(g, 4, y, 120, 30);
                }
                // reveal the offer one character at a time
                String s3 = formatThousands(normalizePrice(formatPounds(currentOffer)));
                int digitsWidth = offerRevealFont.measureText(s3);
                // Publishes the last character index so updateOfferScreen can stop once every character
                // has been revealed.
                offerLastChar = s3.length() - 1;
                // Centers the text on the 128 px screen. Example: text 40 px wide starts at x 44.
                int startX = (128 - digitsWidth) >> 1;
                for (int i = 0; i <= offerCharIndex; i++)
                {
                    String digit = "" + s3.charAt(i);
                    int digitWidth = offerRevealFont.measureText(digit);
                    offerRevealFont.drawText(g, digit, startX, 33);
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
                String s3 = normalizePrice(formatPounds(currentOffer));
                int w = offerAmountFont.measureText(s3);
                offerAmountFont.drawText(g, s3, 64 - (w >> 1), 33);
                phoneSprite.drawGroup(g, 7, 51, 106, 0, 0, 0);
                drawSoftKeys(g, 38, 39);
                textBoxDirty = false;
                fullRedraw = false;
            }
            // Erases the two 16x10 slider spots before redrawing the buttons for this frame.
            clearSliderArea(g);
            pulseShade = nextPulseShade(pulseShade);
            // The selected button's fill cycles through one of the backgroundGradient shade bands. The
            // other button gets a fixed fill, and blinkPhase selects its frame variant.
            if (rightChoiceSelected)
            {
                g.setColor(backgroundGradient[1]);
                g.fillRect(4, 89, 49, 12);
                g.setColor(backgroundGradient[pulseShade + 5 - 1]);
                g.fillRect(75, 89, 49, 12);
                drawChoiceHighlight(g);
                phoneSprite.drawGroup(g, 3, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 5 + blinkPhase, 73, 88, 0, 0, 0);
            }
            else
            {
                g.setColor(backgroundGradient[7]);
                g.fillRect(75, 89, 49, 12);
                g.setColor(backgroundGradient[pulseShade - 1]);
                g.fillRect(4, 89, 49, 12);
                phoneSprite.drawGroup(g, 1 + blinkPhase, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 4, 73, 88, 0, 0, 0);
            }
            // Starts track 2 unless it is already playing or track 7 is playing.
            if (currentSound != 2 && !choiceConfirmed && promptType != 10 && currentSound != 7)
                playMusicTrack(2);
        } else
        if (promptType == 10)
        {
            pulseShade = nextPulseShade(pulseShade);
            drawAnimations(g);
            clearSliderArea(g);
            if (rightChoiceSelected)
            {
                g.setColor(backgroundGradient[1]);
                g.fillRect(4, 89, 42, 12);
                g.setColor(backgroundGradient[pulseShade + 5 - 1]);
                g.fillRect(82, 89, 42, 12);
                phoneSprite.drawGroup(g, 10, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 12 + blinkPhase, 80, 88, 0, 0, 0);
            }
            else
            {
                g.setColor(backgroundGradient[7]);
                g.fillRect(82, 89, 42, 12);
                g.setColor(backgroundGradient[pulseShade - 1]);
                g.fillRect(4, 89, 42, 12);
                phoneSprite.drawGroup(g, 8 + blinkPhase, 0, 88, 0, 0, 0);
                phoneSprite.drawGroup(g, 11, 80, 88, 0, 0, 0);
            }
            drawSoftKeys(g, 38, 39);
        } else
        if (promptType == 9)
        {
            drawAnimations(g);

            // Once spinCycles reaches 2 * linesPerPage, it waits eight more frames and
            // then ends the session.
            if (spinCycles >= 2 * linesPerPage)
                if (stepCounter++ > 7)
                    finishSession();
            repaintNeeded = true;
        }
        paintBlink(g);
    }

    private void paintHeader(Graphics g)
    {
        clearScreen(g);
        iconSprite.drawGroup(g, 0, 64, 100, 0, 0, 0);
        // Uses background frame 1 from promptType 3 onward, except at promptType 9.
        backdropSprite.drawGroup(g, promptType >= 3 && promptType != 9 ? 1 : 0, 64, 80, 0, 0, 0);
    }

    private void clearSliderArea(Graphics g)
    {
        int startX = 93;
        g.setClip(startX, 102, 16, 10);
        paintGameBackdrop(g);
        figureSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
        g.setClip(0, 0, 128, 160);

        startX = 23;

        g.setClip(startX, 102, 16, 10);
        paintGameBackdrop(g);
        figureSprite.drawGroup(g, 0, 64, 96, 0, 0, 0);
        g.setClip(0, 0, 128, 160);
    }

    private void continueAfterRefusal()
    {
        revealStep = 0;
        choiceConfirmed = false;
        // When the case count plus one is 2, one case is left: oneCaseLeft is set and the
        // prompt animation starts. Any other count calls startBoardRound.
        if (countRemaining() + 1 == 2)
        {
            revealAnimation = null;
            fullRedraw = true;
            oneCaseLeft = true;
            startPromptAnimation();
            animFrame = 0;
            animMask = 8;
            repaintNeeded = true;
        } else {
            startBoardRound();
        }
    }

    private void startPromptAnimation()
    {
        promptType = 3;
        playMusicTrack(6);
    }

    private void startSwapPrompt()
    {
        animMask = 1;
        stepCounter = 0;
        spinFrame = 0;
        spinCycles = 0;
        animTimer = 0;
        promptType = 10;
        fullRedraw = true;
        showScrollText(143, "", 120, -1);
    }

    // bounces the value between 1 and 5
    private int nextPulseShade(int shade) {
        // Starting from 1 while climbing, the values run 1,2,3,4,5,4,3,2,1,1,2,... The value 1
        // repeats once because the turn at the bottom returns 1 again.
        if (!pulseFalling) {
            if (shade++ > 3) {
                shade = 5;
                pulseFalling = true;
            }
        } else {
            if (shade-- < 2) {
                shade = 1;
                pulseFalling = false;
            }
        }
        return shade;
    }

    private void nextPage()
    {
        stepCounter = 0;
        // Moves to the next page of wrapped lines. After the last page, startBoardRound shows the board
        // screen.
        if (firstLine + linesPerPage < wrappedText.length)
        {
            firstLine += linesPerPage;
            spinCycles = 0;
            textBoxDirty = true;
        } else
        {
            musicTicks = 0;
            startBoardRound();
        }
        repaintNeeded = true;
    }

    private void nextPageOrFinish()
    {
        stepCounter = 0;
        if (firstLine + linesPerPage < wrappedText.length)
        {
            spinCycles = 0;
            firstLine += linesPerPage;
            // Five-line text is shown three lines per page. textBoxHeight becomes 3*8+6 = 30 and
            // textBoxY becomes 50-30-1-2 = 17.
            if (wrappedText.length == 5) {
                linesPerPage = 3;
                textBoxHeight = linesPerPage * 8 + 6;
                textBoxY = 50 - textBoxHeight - 1 - 2;
            }
            textBoxDirty = true;
        } else
        {
            // After the last page, play begins with animMask set to 8.
            fullRedraw = true;
            startPromptAnimation();
            animMask = 8;
        }
        repaintNeeded = true;
    }

    private void showRandomPrompt()
    {
        stepCounter = 1;
        // currentRound 2 picks one of strings 114..115; other rounds pick one of 116..122.
        if (currentRound == 2) showScrollText(114 + (Math.abs(random.nextInt()) % 2), "", 120, 1);
        else showScrollText(116 + (Math.abs(random.nextInt()) % 7), "", 120, 1);

        promptType = 5;
        stopMusic();
        animFrame = 0;
        repaintNeeded = true;
    }

    private void startBoardRound()
    {
        musicTicks = 0;
        animMask = 1;
        animFrame = 0;
        animTimer = 0;
        titleSliding = true;
        boardPhase = 1;
        setPlayState(2);

        if (casesToOpen == 1)
            casesLeftLine = strings[76] + " " + casesToOpen + strings[77];
        else
        if (casesToOpen < 5)
            casesLeftLine = strings[76] + " " + casesToOpen + strings[78];
        else
            casesLeftLine = strings[76] + " " + casesToOpen + strings[79];

        casesLeftLineWidth = font.measureText(casesLeftLine);
        casesLeftLineX = 138;
        roundLine = (strings[75]);
        roundLine = replaceAll(roundLine, "%N", currentRound + "");
        roundLine = replaceAll(roundLine, "%S", "" +
                strings[currentRound > 1 ? 205 : 204]);
        roundLineWidth = font.measureText(roundLine);
        // Positions roundLine relative to casesLeftLine. Example: widths 80 and 60 give
        // -10-20-30 = -60.
        roundLineX = -10 - (casesLeftLineWidth - roundLineWidth) - roundLineWidth / 2;
        wrappedText = null;

        blinkPhase = 0;
        shakeFrame = 0;

        rightChoiceSelected = true;
        promptType = 2;
        SpriteFont.animating = false;
        repaintNeeded = true;
    }

    private void openPlayerCase()
    {
        // Sets the balance from the chosen cell's value, scaled by 100 when playerCaseValue is above -1,
        // as in computeOffer.
        if (playerCaseValue > -1) winnings = priceTable[playerCaseValue] * 100;
        else winnings = priceTable[playerCaseValue];
        oneCaseLeft = false;
        offerDue = false;
        panelStage = 6;
        panelShowing = true;
        spinFrame = 0;
        spinCycles = 0;
        stepCounter = 0;
        setPlayState(9);
        resultUnsaved = true;
        // Drops the offer sprites, which are reloaded from "/bo" when promptType 8 starts.
        phoneSprite = null;
        promptType = 1;
        stepCounter = 0;
    }

    private void updateOfferScreen()
    {
        if (promptType == 1)
        {
            // The counter must exceed 8, so the page turns on the tenth call.
            if (stepCounter++ > 8)
                nextPage();
            // Track 0 starts from the second call on; musicTicks is then pinned at 2.
            if (musicTicks++ >= 1 && currentSound != 0)
            {
                playMusicTrack(0);
                musicTicks = 2;
            }
        } else
        if (promptType == 2)
        {
            if (stepCounter++ > 8)
                nextPageOrFinish();
        } else
        if (promptType == 5)
            advanceListIndex();
        else
        if (promptType == 7) {
            // promptType 7 goes through offerStep steps in order. Step 0 waits, then wraps strings[125]
            // to 120 px. Step 1 is a single pass. Step 2 reveals one character every tenth call.
            // Any later step then moves to promptType 8.
            if (offerStep < 1)
            {
                if (stepCounter++ > 7)
                {
                    stepCounter = 1;
                    offerStep++;
                    wrappedText = null;
                    wrappedText = textBoxFont.wrapText(strings[124 + offerStep], 120);
                    spinCycles = 0;
                    linesPerPage = wrappedText.length;
                    repaintNeeded = true;
                    return;
                }
            }
            else if (offerStep == 1)
            {
                stepCounter = 1;
                spinCycles = 0;
                offerStep++;
                repaintNeeded = true;
                return;
            }
            else if (offerStep == 2)
            {
                // The counter is reset to 1, so the next reveal happens when it reaches 10, ten
                // calls later.
                if (stepCounter++ % 10 == 0) {
                    offerCharIndex++;
                    stepCounter = 1;
                    // Going past the last index moves to the next step and steps back, so
                    // paintOfferScreen never reads beyond the text.
                    if (offerCharIndex > offerLastChar)
                    {
                        offerStep++;
                        offerCharIndex--;
                    }
                    repaintNeeded = true;
                    return;
                }
            }
            else
            if (stepCounter++ % 10 == 0)
            {
                // Resets the reveal state for the next offer and loads the offer buttons and a
                // digit font with glyphs "£0123456789,P." from "/bo".
                offerCharIndex = offerStep = offerLastChar = 0;
                promptType = 8;
                fullRedraw = true;
                loadResourceFile("/bo");
                phoneSprite = loadFont(0, 0, null);
                offerAmountFont = loadFont(1, 0, "£0123456789,P.");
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
     * Drives a Canvas-based screen flow in which handleOfferScreenKey reads the key code in keyAction and,
     * according to promptType, changes the mode, screen and animation state. Sprite animations are
     * chosen by bits in animMask and advanced one frame per call through shared counters (animFrame,
     * animTimer, stepCounter, spinFrame, spinCycles). Each step sets repaintNeeded to ask for another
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
    private void handleOfferScreenKey() {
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
                startBoardRound();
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
                // Setting fullRedraw forces a full redraw of the scene before animation D (bit 8) plays
                // over it.
                fullRedraw = true;
                startPromptAnimation();
                animMask = 8;
                repaintNeeded = true;
                return;
            }
        } else if (promptType == 3) {
            if (keyAction == 6) {
                // Clearing SpriteFont.animating makes drawRevealScreen run drawAnimations again
                // instead of painting revealAnimation.
                showRandomPrompt();
                animMask = 64;
                fullRedraw = true;
                SpriteFont.animating = false;
                return;
            }
        } else if (promptType == 4) {
            if (keyAction == 6) {
                if (oneCaseLeft) {
                    startSwapPrompt();
                } else {
                    // Unless oneCaseLeft is set, the text from strings[123] and strings[124] is shown
                    // and the mode moves to 7, where only key 18 is handled.
                    showScrollText(123, "^" + strings[124], 120, -1);
                    promptType = 7;
                }
                // Both paths reset animFrame and select the spin alone, so the next sequence
                // starts from its first frame.
                animFrame = 0;
                animMask = 1;
                fullRedraw = true;
                return;
            }
        } else if (promptType == 5) {
            // In mode 5 keys count only once promptShown is set.
            if (promptShown) {
                if (keyAction == 18) {
                    showMenu();
                    return;
                }
                if (keyAction == 19) {
                    // Pushing firstLine past the end makes advanceListIndex take its final branch at
                    // once, skipping the remaining pages; stepCounter 8 already exceeds its
                    // threshold of 7, so the step happens on this call.
                    firstLine = wrappedText.length + 1;
                    stepCounter = 8;
                    advanceListIndex();
                    return;
                }
                if (keyAction == 6 || keyAction == 17) {
                    stepCounter = 8;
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
            // While choiceConfirmed is set, keys are ignored so drawChoiceHighlight's flash can finish.
            if (!choiceConfirmed) {
                handleOfferChoice();
                return;
            }
        } else {
            if (promptType == 10) {
                handleSwapChoice();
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
     * With dealAccepted set, moves to playState 9 and sets resultUnsaved so that stage 1 of
     * drawResultScreen shifts the history and saves exactly once; otherwise play goes on
     * through continueAfterRefusal.
     */
    private void finishSession() {
        stepCounter = 0;
        if (dealAccepted) {
            revealAnimation = null;
            stepCounter = 0;
            spinCycles = 0;
            spinFrame = 0;
            setPlayState(9);
            resultUnsaved = true;
        } else {
            continueAfterRefusal();
        }
    }

    /**
     * Pages through wrappedText once stepCounter passes 7. Example: 5 lines, linesPerPage 2,
     * firstLine 0: the first step gives firstLine 2 with one line per page, then 3 and 4. At
     * firstLine 4, 4 + 1 is not below 5, so promptType becomes 4 and animation E (bit 16) starts at 0.
     */
    private void advanceListIndex() {
        if (firstLine + linesPerPage < wrappedText.length) {
            if (stepCounter++ > 7) {
                firstLine += linesPerPage;
                stepCounter = 0;
                animMask = 64;
                spinCycles = 0;
                linesPerPage = 1;
                repaintNeeded = true;
                textBoxDirty = true;
            }
        } else if (stepCounter++ > 7) {
            stepCounter = 0;
            repaintNeeded = true;
            promptType = 4;
            animFrame = 0;
            animMask = 16;
        }
    }

    /**
     * Flips blinkPhase between 0 and 1 every eighth call: stepCounter counts 0 to 7, and the
     * test passes when it reads 7.
     */
    private void toggleBlink() {
        if (stepCounter++ > 6) {
            stepCounter = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            repaintNeeded = true;
        }
    }

    private void handleOfferChoice() {
        repaintNeeded = true;
        // Keys 5, 7, 15 and 16 all switch between the two choices.
        if (keyAction == 5 || keyAction == 7 || keyAction == 15 || keyAction == 16) {
            rightChoiceSelected = !rightChoiceSelected;
        } else if (keyAction == 19) {
            stepCounter = 0;
            setPlayState(3);
            boardPhase = 2;
            listMode = 1;
        } else if (keyAction == 18) {
            showMenu();
        } else if (keyAction == 17 || keyAction == 6) {
            // The right choice starts the exit flash drawn by drawChoiceHighlight. wrappedText
            // must be non-null here. spinCycles of twice its line count stops advanceSpinFrame
            // whenever that count is at least linesPerPage.
            if (rightChoiceSelected) {
                choiceConfirmed = true;
                repaintNeeded = true;
                stepCounter = 0;
                spinCycles = 2 * wrappedText.length;
                if (currentSound != 7) {
                    playMusicTrack(7);
                }
            } else {
                revealAnimation = null;
                // The other choice records cash as winnings and sets dealAccepted, which makes the
                // result screen use its saved-balance texts and comparison; the mode ends at 9.
                winnings = currentOffer;
                dealAccepted = true;
                panelStage = 6;
                stepCounter = 0;
                promptType = 1;
                phoneSprite = null;
                panelShowing = true;
                promptType = 9;
                stepCounter = 0;
                fullRedraw = true;
                showScrollText(-1, pickResultRemark(), 120, -1);
                if (currentSound != 8) {
                    playMusicTrack(8);
                }
            }
        }
    }

    /**
     * Same eight-call toggle as toggleBlink, but counted with animTimer so stepCounter is left
     * alone.
     */
    private void toggleBlinkTimer() {
        if (animTimer++ > 6) {
            animTimer = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Toggle and back keys work as in handleOfferChoice. On confirm, the left choice first
     * takes cellValues[pickedCell] as playerCaseValue and pickedCell + 1 as a 1-based
     * playerCase; the right choice calls openPlayerCase with them unchanged.
     */
    private void handleSwapChoice() {
        repaintNeeded = true;
        if (keyAction == 5 || keyAction == 7 || keyAction == 15 || keyAction == 16) {
            rightChoiceSelected = !rightChoiceSelected;
        } else if (keyAction == 19) {
            stepCounter = 0;
            boardPhase = 2;
            setPlayState(3);
            listMode = 1;
            fullRedraw = true;
            textBoxDirty = true;
        } else if (keyAction == 18) {
            showMenu();
        } else if (keyAction == 17 || keyAction == 6) {
            if (!rightChoiceSelected) {
                playerCaseValue = cellValues[pickedCell];
                playerCase = pickedCell + 1;
                openPlayerCase();
            } else {
                openPlayerCase();
            }
        }
    }

    /**
     * Before exiting, fills the choice box with titleGradient[pulseShade + 4]. During exit it
     * flashes the box: revealStep 0 uses backgroundGradient[12] and 1 uses backgroundGradient[23]. revealStep
     * advances every third call, because stepCounter++ > 1 passes on its third count. From revealStep
     * 2 promptType becomes 9 and the result text is shown.
     */
    private void drawChoiceHighlight(Graphics graphics) {
        if (!choiceConfirmed) {
            graphics.setColor(titleGradient[pulseShade + 5 - 1]);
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
            stepCounter = 0;
            fullRedraw = true;
            showScrollText(-1, pickResultRemark(), 120, -1);
        }
        if (stepCounter++ > 1) {
            revealStep++;
            stepCounter = 0;
        }
        blinkPhase = 0;
        repaintNeeded = true;
    }

    // Each bit of animMask selects one animation to draw and advance.
    public final void drawAnimations(Graphics graphics) {
        // Bit 128 collapses the mask before the other bits are tested, so only the spin is drawn
        // on this call.
        if ((animMask & 128) != 0) {
            animMask = 1;
            repaintNeeded = true;
        }
        if ((animMask & 2) != 0) {
            // Each sequence restores the background inside its own clip and draws there, then
            // widens the clip back to the full 128x160 screen so later drawing is not cut off.
            graphics.setClip(32, 85, 60, 62);
            paintGameBackdrop(graphics);
            figureSprite.drawGroup(graphics, animFramesA[animFrame], 64, 96, 0, 0, 0);
            advanceAnimA();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animMask & 4) != 0) {
            graphics.setClip(32, 85, 60, 62);
            paintGameBackdrop(graphics);
            figureSprite.drawGroup(graphics, animFramesB[animFrame], 64, 96, 0, 0, 0);
            advanceAnimB();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animMask & 32) != 0) {
            // The overlay is redrawn only when animTimer is 0, which happens on the first call and
            // on the call after a delay expires; the sequence still advances on every call.
            if (animTimer == 0) {
                graphics.setClip(48, 130, 110, 78);
                paintGameBackdrop(graphics);
                figureSprite.drawGroup(graphics, 13, 64, 96, 0, 0, 0);
                // Frame 34 + (playerCase - 1) is chosen by playerCase, so playerCase 1 draws frame
                // 34.
                caseBoardSprite.drawGroup(graphics, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
                figureSprite.drawGroup(graphics, animFramesC[animFrame], 64, 96, 0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
            }
            advanceAnimC();
        }
        // Bits 1 and 64 draw the same spin, and spinFrame picks which part of frame 14 is shown.
        // With both bits set, advanceSpinFrame runs twice per call and the spin runs twice as
        // fast.
        if ((animMask & 1) != 0) {
            graphics.setClip(57, 72, 17, 15);
            figureSprite.drawCell(graphics, 14, spinFrame, 64, 96, 0, 0, 0);
            advanceSpinFrame();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animMask & 64) != 0) {
            graphics.setClip(57, 72, 17, 15);
            figureSprite.drawCell(graphics, 14, spinFrame, 64, 96, 0, 0, 0);
            advanceSpinFrame();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animMask & 8) != 0) {
            graphics.setClip(14, 62, 78, 90);
            paintGameBackdrop(graphics);
            figureSprite.drawGroup(graphics, animFramesD[animFrame], 64, 96, 0, 0, 0);
            advanceAnimD();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animMask & 16) != 0) {
            graphics.setClip(14, 62, 78, 90);
            paintGameBackdrop(graphics);
            figureSprite.drawGroup(graphics, animFramesE[animFrame], 64, 96, 0, 0, 0);
            advanceAnimE();
            graphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Counts spin cycles in spinCycles and stops after 2 * linesPerPage of them. spinFrame steps
     * through 0 to 2, one step every seventh call, and a cycle ends when it passes 2. Example:
     * linesPerPage 2 gives 4 cycles of 21 calls. On the last cycle spinFrame stays at 3 to hold the
     * final part, and if introStep is 63, animation A (bit 2) is added.
     */
    private void advanceSpinFrame() {
        if (spinCycles < 2 * linesPerPage) {
            if (stepCounter++ > 5) {
                spinFrame++;
                stepCounter = 0;
            }
            if (spinFrame > 2) {
                spinCycles++;
                spinFrame = 0;
                if (introStep == 63 && spinCycles >= 2 * linesPerPage) {
                    animMask |= 2;
                }
                if (spinCycles >= 2 * linesPerPage) {
                    spinFrame = 3;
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
        if (animTimer++ > animDelaysA[animFrame]) {
            animFrame++;
            if (animFrame > animFramesA.length - 1) {
                animMask = 1;
                animFrame = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Loops: after the last frame the index wraps to 0 and bit 4 stays set.
     */
    private void advanceAnimB() {
        if (animTimer++ > animDelaysB[animFrame]) {
            animFrame++;
            if (animFrame > animDelaysB.length - 1) {
                animFrame = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * A single frame held for six calls (delay 4), then only the spin remains.
     */
    private void advanceAnimC() {
        if (animTimer++ > animDelaysC[animFrame]) {
            animFrame++;
            if (animFrame > animDelaysC.length - 1) {
                animMask = 1;
                animFrame = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * On passing the end, the index steps back so the last frame stays valid and keeps being
     * drawn. Control then passes to spin bit 64 with spinFrame and stepCounter reset.
     */
    private void advanceAnimD() {
        if (animTimer++ > animDelaysD[animFrame]) {
            animFrame++;
            if (animFrame > animDelaysD.length - 1) {
                animFrame--;
                animMask = 64;
                spinFrame = 0;
                stepCounter = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Works like advanceAnimD but hands over to bit 1; animFramesE needs at least as many entries
     * as animDelaysE, because drawing indexes it with the same animFrame.
     */
    private void advanceAnimE() {
        if (animTimer++ > animDelaysE[animFrame]) {
            animFrame++;
            if (animFrame > animDelaysE.length - 1) {
                animFrame--;
                animMask = 1;
                spinFrame = 0;
                stepCounter = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Redraws the whole scene only on fullRedraw. While SpriteFont.animating is set, it paints
     * revealAnimation and sets fullRedraw again so the next frame starts from a fresh scene; otherwise it
     * runs drawAnimations. Track 12 starts on the sixth animating frame, because musicTicks only
     * counts while track 12 is not active and the post-increment compares its old value with 5.
     */
    private void drawRevealScreen(Graphics graphics) {
        if (fullRedraw) {
            clearScreen(graphics);
            iconSprite.drawGroup(graphics, 0, 64, 100, 0, 0, 0);
            backdropSprite.drawGroup(graphics, 0, 64, 80, 0, 0, 0);
            figureSprite.drawGroup(graphics, 0, 64, 96, 0, 0, 0);
            figureSprite.drawGroup(graphics, 13, 64, 96, 0, 0, 0);
            caseBoardSprite.drawGroup(graphics, 34 + (playerCase - 1), 98, 129, 0, 0, 0);
            drawSoftKeys(graphics, 38, 37);
            fullRedraw = false;
        }
        if (!SpriteFont.animating) {
            drawAnimations(graphics);
        } else {
            if (currentSound != 12 && musicTicks++ == 5) {
                playMusicTrack(12);
            }
            revealAnimation.render(graphics, 0, 0);
            fullRedraw = true;
        }
        repaintNeeded = true;
    }

    /**
     * Once SpriteFont.animating clears, waits 21 more calls before calling finishReveal. Because
     * of the short-circuit, stepCounter does not count while the animation runs.
     */
    private void waitForReveal() {
        if (!SpriteFont.animating && stepCounter++ > 20) {
            finishReveal();
            spinCycles = 0;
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
     * With offerDue set, scores the round into cash and switches to promptType 2 with revealValue -1 and a
     * two-line page starting at firstLine 0. Setting spinCycles to 0 restarts the spin for 4 cycles.
     */
    private void finishReveal() {
        if (!offerDue) {
            setPlayState(2);
            resetBoardCursor();
            boardPhase = 1;
        } else {
            showRemaining();
            stepCounter = 0;
            revealValue = -1;
            setPlayState(4);
            resetBoardCursor();
            currentOffer = computeOffer();
            promptType = 2;
            linesPerPage = 2;
            spinCycles = 0;
            firstLine = 0;
        }
    }

    // Builds the result screen in stages (resultStage 0..4) on the back buffer, then shows it.
    public final void drawResultScreen(Graphics graphics) {
        repaintNeeded = true;
        textBoxDirty = false;
        // Stage timing: stage 2 lasts 22 calls, and stages 0 and 1 last 12 (stepCounter++ > 10).
        // Stage 3 sets stepCounter to 11 below, so it advances on the next call and is drawn
        // once. Stage 4 is final.
        if (resultStage == 2) {
            if (stepCounter++ > 20) {
                stepCounter = 0;
                resultStage++;
            }
        } else if (stepCounter++ > 10 && resultStage < 4) {
            stepCounter = 0;
            resultStage++;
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
            resultCashFont = loadFont(0, 0, "£0123456789,P.");
            releaseResourceTable();
        }
        try {
            int cashValue;
            // Price and cash are put on one scale before comparing. With playerCaseValue 0 or more,
            // cash is divided by 100, so cash 25000 gives 250, which is affordable against a price
            // of 200 when dealAccepted is set.
            if (playerCaseValue > -1) {
                cashValue = currentOffer / 100;
            } else {
                cashValue = currentOffer;
            }
            if (dealAccepted) {
                if (cashValue >= priceTable[Math.abs(playerCaseValue)]) {
                    goodOutcome = true;
                } else {
                    goodOutcome = false;
                    // When the price is not affordable, clearing fullRedraw skips the slide-in setup,
                    // so the text box appears at once.
                    fullRedraw = false;
                }
            } else if (priceTable[Math.abs(playerCaseValue)] >= cashValue) {
                goodOutcome = true;
            } else {
                goodOutcome = false;
                fullRedraw = false;
            }
            // Stage 0 draws the header: two strings chosen by dealAccepted, then cash. Each is centred
            // at (128 - width) >> 1, since subtraction binds tighter than the shift, so a 40-pixel
            // string starts at x 44.
            if (resultStage == 0) {
                clearScreen(this.offscreenGraphics);
                drawBackground(this.offscreenGraphics);
                String text = strings[dealAccepted ? 148 : 145];
                font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 2);
                String text1 = strings[dealAccepted ? 149 : 146];
                font.drawText(this.offscreenGraphics, text1, 128 - font.measureText(text1) >> 1, 11);
                String text2 = formatThousands(formatPounds(currentOffer));
                resultCashFont.drawText(this.offscreenGraphics, text2, 128 - resultCashFont.measureText(text2) >> 1, 20);
            } else if (resultStage == 1) {
                String text = strings[151];
                font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 80);
                String text1 = strings[152];
                font.drawText(this.offscreenGraphics, text1, 128 - font.measureText(text1) >> 1, 89);
                // Clearing resultUnsaved before the calls makes the history shift and save happen only
                // once.
                if (this.resultUnsaved) {
                    this.resultUnsaved = false;
                    shiftResultHistory();
                    recordRoundResult();
                }
            } else if (resultStage == 2) {
                // Repaints only the band from y 42 to 126, keeping the header drawn in stage 0.
                this.offscreenGraphics.setClip(0, 42, 128, 84);
                clearScreen(this.offscreenGraphics);
                drawBackground(this.offscreenGraphics);
                this.offscreenGraphics.setClip(0, 0, 128, 160);
                if (dealAccepted) {
                    String text = formatPounds(bestOffer);
                    font.drawText(this.offscreenGraphics, formatThousands(text), 128 - font.measureText(text) >> 1, 149);
                    String text1 = strings[153];
                    font.drawText(this.offscreenGraphics, text1, 128 - font.measureText(text1) >> 1, 141);
                }
                // Saving and restoring stepCounter around drawPanel keeps the stage-2 timer
                // from being changed by that call.
                int savedFrames = stepCounter;
                drawPanel(this.offscreenGraphics);
                stepCounter = savedFrames;
                panelShowing = true;
            } else if (resultStage == 3) {
                // Stage 3 repaints from y 42 to the bottom of the screen before drawing the panel
                // again.
                this.offscreenGraphics.setClip(0, 42, 128, 160);
                clearScreen(this.offscreenGraphics);
                drawBackground(this.offscreenGraphics);
                this.offscreenGraphics.setClip(0, 0, 128, 160);
                drawPanel(this.offscreenGraphics);
                stepCounter = 11;
            } else if (resultStage == 4 && panelShowing) {
                drawPanel(this.offscreenGraphics);
            }
            // The buffer is copied, then the live overlays are drawn straight to the screen:
            // offscreenGraphics is switched to the screen Graphics and restored at the end, so the
            // back buffer holds only the staged content.
            if (!panelShowing) {
                graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                Graphics savedGraphics = this.offscreenGraphics;
                this.offscreenGraphics = graphics;
                if (goodOutcome && !panelShowing) {
                    // One hundred 3-pixel dots in the ten confettiColors are drawn at new random
                    // positions each frame, with x from -3 to 124 and y from -3 to 156.
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 10; col++) {
                            this.offscreenGraphics.setColor(confettiColors[col]);
                            this.offscreenGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3, Math.abs(random.nextInt()) % 160 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    drawPanel(this.offscreenGraphics);
                }
                if (!panelShowing) {
                    if (goodOutcome) {
                        // For an affordable price labelFont alternates frames 0 and 1 in step with
                        // the prompt's blink; frame 2 and track 11 are used when the price is not
                        // affordable.
                        if (promptBlink < 3) {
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
                if (!panelShowing && !sliding) {
                    // promptBlink runs a seven-call cycle: the prompt shows while it reads 0, 1 or
                    // 2, and it wraps to 0 after reading 6.
                    if (promptBlink++ < 3) {
                        String text = strings[48];
                        font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 151);
                    } else if (promptBlink > 6) {
                        promptBlink = 0;
                    }
                }
                if (!panelShowing && sliding) {
                    // On the first sliding frame with an affordable price, the slide frame is
                    // placed at x 0 and fullRedraw is cleared, so this setup runs once.
                    if (goodOutcome && fullRedraw) {
                        slideX = 0;
                        fullRedraw = false;
                    }
                    if (goodOutcome) {
                        figureSprite.drawGroup(this.offscreenGraphics, 15, slideX, 80, 0, 0, 0);
                        if (!fullRedraw) {
                            this.offscreenGraphics.setClip(20, 97, 17, 15);
                            figureSprite.drawCell(this.offscreenGraphics, 16, spinFrame, 0, 80, 0, 0, 0);
                            advanceSpinFrame();
                            this.offscreenGraphics.setClip(0, 0, 128, 160);
                        }
                    } else {
                        fullRedraw = false;
                    }
                    if (!fullRedraw) {
                        // The text is wrapped to 120 pixels once and shown whole, with firstLine 0 and
                        // linesPerPage set to the line count.
                        if (wrappedText == null) {
                            if (!dealAccepted) {
                                wrappedText = textBoxFont.wrapText(strings[188], 120);
                            } else {
                                wrappedText = textBoxFont.wrapText(strings[189], 120);
                            }
                            firstLine = 0;
                            linesPerPage = wrappedText.length;
                        }
                        // The box sits above y 80: for 3 lines the height is 28 and the top is 80
                        // - 28 - 12 = 40, with a box 30 high.
                        int height = linesPerPage * 8 + 4;
                        drawTextLines(this.offscreenGraphics, wrappedText, 4, 80 - height - 1 - 2 - 9, 120, height + 2);
                        if (promptBlink++ < 3) {
                            String text = strings[48];
                            font.drawText(this.offscreenGraphics, text, 128 - font.measureText(text) >> 1, 151);
                        } else if (promptBlink > 6) {
                            promptBlink = 0;
                        }
                    }
                }
                this.offscreenGraphics = savedGraphics;
            } else {
                graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
        }
        // Track 1 starts only when currentSound is not already 1, so later frames do not restart it.
        if (!panelShowing && goodOutcome && currentSound != 1) {
            playMusicTrack(1);
        }
    }

    /**
     * Keeps whole pounds only: integer division drops the pence and truncates toward zero, so
     * 12345 gives "123£" and -150 gives "-1£".
     */
    public final String formatPounds(int cents) {
        return cents / 100 + "£";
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
        buffer = new StringBuffer(price);
        // Both separators are placed from the original length; the second lands left of the first
        // dot, so its position is unaffected. "1234567" becomes "1.234.567", a ten-digit value
        // still gets only two, and an empty string or a lone £ makes charAt throw
        // StringIndexOutOfBoundsException.
        if (price.length() >= 4) {
            buffer.insert(price.length() - 3, '.');
            if (price.length() >= 7) {
                buffer.insert(price.length() - 6, '.');
            }
        }
        String result = new String(buffer);
        if (hasLeading != 0) {
            result = '£' + result;
        }
        if (hasTrailing != 0) {
            result = result + '£';
        }
        return result;
    }

    /**
     * Works in two steps. The first call with an affordable result that is not yet sliding clears
     * wrappedText and sets sliding, so drawResultScreen shows the slide-in and text. Later, once
     * panelStage is at least 11 and fullRedraw is clear, the music stops and the screen is left.
     */
    private void advanceResult() {
        if (!panelShowing && fullRedraw && !sliding && goodOutcome) {
            wrappedText = null;
            linesPerPage = 2;
            sliding = true;
        } else if (panelStage >= 11 && !panelShowing && !fullRedraw) {
            stopMusic();
            leaveResult();
        }
    }

    /**
     * menuSelection takes savedMenuSelection before resources go. The System.gc call between releasing and
     * reloading asks the VM to reclaim the dropped images before new ones load, and screen 12 is
     * then shown.
     */
    private void leaveResult() {
        previousPlayState = -1;
        menuSelection = savedMenuSelection;
        releaseResources();
        System.gc();
        loadFonts();
        setScreen(12);
        keyAction = -1;
        repaintNeeded = true;
    }

    /**
     * Clearing labelFont together with offscreenImage makes the next drawResultScreen reload its
     * fonts and build a new buffer. Resetting resultStage, sliding, slideX and panelShowing lets it start
     * again from stage 0.
     */
    private void releaseResources() {
        splashImage = null;
        panelSprite = null;
        offscreenImage = null;
        phoneSprite = null;
        revealAnimation = null;
        resultStage = 0;
        sliding = false;
        slideX = -65;
        stepCounter = 0;
        offerDue = false;
        offerCharIndex = 0;
        oneCaseLeft = false;
        panelShowing = false;
        iconSprite = null;
        panelSprite = null;
        caseBoardSprite = null;
        labelFont = null;
        caseRevealSprite = null;
        offerRevealFont = null;
        phoneSprite = null;
        resultCashFont = null;
        boxIconSprite = null;
        offerAmountFont = null;
        boxFrameSprite = null;
        pricePlateSprite = null;
        priceFont = null;
        figureSprite = null;
        panelOffsetY = 5;
    }

    /*
     * Runs a canvas that loads resources in stages over many repaints, then draws a price-reveal
     * panel, a five-item menu and word-wrapped message boxes. drawLoading and drawLoadingStep each run
     * one loading step per call, chosen by the shared static stepCounter, and raise loadProgress, which
     * drawProgressBar draws as a bar. Every font is built by the same three calls: loadResourceFile,
     * then loadFont for each image index, then releaseResourceTable. Screen flow runs through static
     * state shared by all these methods (playState, screen, keyAction, repaintNeeded), and the
     * valueOpened flags together with random choose which message string is shown.
     */

  /**
   * Draws the reveal panel as a timed sequence: panelStage picks the group drawn, and stepCounter
   * decides when the stage moves on and what happens once it reaches 11.
   */
  private void drawPanel(Graphics g)
  {
    drawSoftKeys(g, 40, 40);

    // Two outlines, each one pixel inside the last, then the inside is filled with 0 (black),
    // giving a 100 by 84 black area with a two-tone border.
    g.setColor(-1188417);
    g.drawRect(12, 40, 103, 87);
    g.setColor(-7178423);
    g.drawRect(13, 41, 101, 85);
    g.setColor(0);
    g.fillRect(14, 42, 100, 84);

    caseRevealSprite.drawGroup(g, this.panelStage, 53 + panelOffsetX, 72 + this.panelOffsetY, 0, 0, 0);
    if (this.panelStage < 8) {
      softKeysVisible = false;

      // Both sources hold 1-based values, so one is subtracted to pick a group counted up from 94.
      if (playState == 9)
      {
        caseRevealSprite.drawGroup(g, 94 + playerCase - 1, 53 + panelOffsetX + 3, 72 + this.panelOffsetY - 12, 0, 0, 0);
      }
      else
        caseRevealSprite.drawGroup(g, 94 + gridMap[cursorRow][cursorCol] - 1, 53 + panelOffsetX + 3, 72 + this.panelOffsetY - 12, 0, 0, 0);
    }
    String text;
    int priceX;
    int priceY;
    // At stage 10 the text is computed but not drawn; only the clip is reset to the full 128 by
    // 160 screen.
    if (this.panelStage == 10)
    {
      text = currentPriceText();

      g.setClip(0, 0, 128, 160);
    }
    else if (this.panelStage > 10)
    {
      text = currentPriceText();

      // Centres the text on x 68, then shifts it by panelOffsetX - 9; text 40 pixels wide with panelOffsetX 9
      // starts at 48.
      priceX = 68 - (priceFont.measureText(text) >> 1) + (panelOffsetX - 9);
      priceY = 31 + this.panelOffsetY + 33;

      priceFont.drawText(g, text, 0 + priceX - 6, 16 + priceY - 3 + 1);
    }

    // Below 11, stepCounter goes 0, then 1, then resets to 0 and raises panelStage, so each stage
    // lasts two calls.
    if (this.panelStage < 11)
    {
      if (stepCounter++ >= 1) {
        stepCounter = 0;
        ++this.panelStage;
      }
    }
    else if (playState == 9) {
      if (stepCounter++ > 1) {
        panelShowing = false;
      }
    } else if (stepCounter++ > 5) {
      if (playState == 2)
      {
        this.panelStage = 6;
        panelShowing = false;
        selectCard();
      }
    }
    else if ((stepCounter++ > 1) && (playState != 9)) {
      softKeysVisible = true;
      // gridMap gives a 1-based index into cellValues. A value under 13 plays track 4 and sets
      // lowValueOpened; otherwise track 5 plays and highValueOpened is set. pickRevealRemark later
      // reads these two flags.
      if (cellValues[(gridMap[lastRow][lastCol] - 1)] < 13) {
        if (this.currentSound != 4)
        {
          playMusicTrack(4);
          this.lowValueOpened = true;
        }
      }
      else if (this.currentSound != 5)
      {
        playMusicTrack(5);
        this.highValueOpened = true;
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
    String text = "" + priceTable[cellValues[(gridMap[row][col] - 1)]];
    if (cellValues[(gridMap[row][col] - 1)] < 0)
      text = text + "P";
    else {
      text = text + "£";
    }
    text = formatThousands(text);
    return text;
  }

  /**
   * Outside playState 9 the price comes from the grid cell under the cursor. In playState 9 it comes
   * from playerCaseValue, whose absolute value indexes priceTable.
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

      if (playerCaseValue > -1)
      {
        // The amount is multiplied by 100 and then shown either as P or divided back for £. A
        // table entry of 5 gives 500, shown as "5£"; entries below 1 stay in P.
        value = 100 * priceTable[Math.abs(playerCaseValue)];

        if (value < 100)
          text = value + "P";
        else
          text = value / 100 + "£";
      }
      else {
        // A negative playerCaseValue uses the same table entry but always shows a P suffix; for
        // example, -3 reads priceTable[3].
        value = priceTable[Math.abs(playerCaseValue)];

        text = value + "P";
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
  }
  /**
   * Draws the menu over the backdrop, loading titleFont on first use. Items are the
   * strings at indices 15 to 19, each centred on x 64.
   */
  private void drawGameMenu(Graphics g) {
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

      // Item 16 gets strings[11] or strings[12] appended, depending on soundOn, so its label
      // shows the current music setting.
      if (item == 16)
      {
        if (soundOn)
          str = str + " " + strings[11];
        else {
          str = str + " " + strings[12];
        }
      }
      int strWidth = font.measureText(str);
      x = 64 - (strWidth >> 1);
      // Rows are 13 pixels apart around a middle row at y 76: row 0 is at 50, row 2 at 76, row 4
      // at 102.
      offsetY = 80 - (2 - row) * 13 - 4;

      font.drawText(g, str, x, offsetY);

      if (this.menuSelection == item)
      {
        // selection arrows on both sides of the highlighted item
        font.drawCell(g, 1, 0, x - 6 - bounceOffset - 3, offsetY, 0, 0, 0);
        // The right arrow uses the same cell with argument 1 instead of 0, and both arrows move
        // outward by bounceOffset, which updateBounce animates.
        font.drawCell(g, 1, 0, x + strWidth + 6 + bounceOffset + 3, offsetY, 1, 0, 0);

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
  private void handleGameMenuKey() {
    switch (keyAction)
    {
    case 3:
    case 13:
      this.menuSelection -= 1;

      if (this.menuSelection < 15)
        this.menuSelection = 19;
      repaintNeeded = true;
      return;
    case 9:
    case 14:
      this.menuSelection += 1;

      if (this.menuSelection > 19)
        this.menuSelection = 15;
      repaintNeeded = true;
      return;
    case 6:
    case 17:
    case 18:
      selectGameMenuItem();
      repaintNeeded = true;
      break;
    default:
      break;
    }
  }

  /**
   * Runs the item in menuSelection. Several choices act differently when quizActive is set, usually going
   * to another screen and playing track 9. Afterwards, track 9 plays whenever playState is above
   * 1.
   */
  private void selectGameMenuItem()
  {
    switch (this.menuSelection)
    {
    case 15:
      this.fullRedraw = true;
      if (this.quizActive) {
        screen = 9;
        playMusicTrack(9);
      }
      else {
        // textBoxDirty is set here unless previousPlayState is 2; setPlayState then returns to the
        // playState saved in resumePlayState.
        if (previousPlayState != 2) textBoxDirty = true;
        setPlayState(resumePlayState);
      }
      break;
    case 16:
      soundOn = (!soundOn);
      // Playback is stopped at once when music is switched off; switching it on starts nothing
      // here.
      if (!soundOn) stopMusic();

      if (this.quizActive)
        playMusicTrack(9);
      break;
    case 17:
      this.fullRedraw = true;
      // menuSelection is reset so screen 24 does not start with a menu index still in
      // it.
      this.menuSelection = 0;
      screen = 24;

      if (this.quizActive)
        playMusicTrack(9);
      break;
    case 18:
      if (this.quizActive) {
        screen = 23;
        playMusicTrack(9);
      }
      else {
        playState = 6;
      }
      break;
    case 19:
      screen = 17;

      if (this.quizActive) {
        playMusicTrack(9);
      }
      break;
    default:
      break;
    }

    if (playState > 1)
      playMusicTrack(9);
  }

  private void drawQuitConfirm(Graphics g) {
    clearScreen(g);

    String text = strings[21];

    font.drawText(g, text, 64 - (font.measureText(text) >> 1), 78);
    drawSoftKeys(g, 41, 42);
  }

  /**
   * Key 18 leaves the menu: it restores the highlight from savedMenuSelection, sets optionOffset to -10,
   * moves to screen 21, clears quizActive and challengeMode, and calls releaseResources. Key 19
   * sets screen 22 if quizActive, otherwise playState 5.
   */
  private void handleQuitConfirmKey()
  {
    if (keyAction == 18)
    {
      previousPlayState = -1;
      playState = 0;
      this.menuSelection = this.savedMenuSelection;

      this.optionOffset = -10;

      setScreen(21);
      this.quizActive = false;

      this.challengeMode = false;
      minigamePage = 1;

      releaseResources();
      repaintNeeded = true;
      return;
    }
    if (keyAction == 19)
    {
      if (this.quizActive) {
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
   * 110, the height is 6 + 3 * 8 = 30, textBoxX is 64 - 55 = 9, and textBoxY is 50 - 30 - 3 = 17.
   */
  private void showScrollText(int headerIndex, String text, int width, int lines)
  {
    wrappedText = null;

    if (headerIndex != -1)
    {
      wrappedText = this.textBoxFont.wrapText(strings[headerIndex] + text, width - 5);
    }
    else
    {
      wrappedText = this.textBoxFont.wrapText(text, width - 5);
    }

    if (lines == -1)
    {
      linesPerPage = wrappedText.length;
    }
    else
    {
      linesPerPage = lines;
    }

    // firstLine is the first visible line, so every new text starts from its top.
    firstLine = 0;
    int height = 6 + linesPerPage * 8;

    textBoxX = 64 - (width >> 1);
    textBoxY = 50 - height - 1 - 2;
    textBoxWidth = width;
    textBoxHeight = height;

    spinCycles = 0;
    textBoxDirty = true;
  }

  private void drawScrollBox(Graphics g, int x, int y, int width, int height)
  {
    // Repaints the game backdrop only inside a strip 48 pixels high starting at y 2, and 2 pixels wider
    // than the box on each side, so the old box is erased before the new one is drawn.
    g.setClip(x - 2, 2, width + 4, 48);

    paintGameBackdrop(g);
    g.setClip(0, 0, 128, 160);
    drawFrame(g, x, y, width, height);
    drawLines(g, wrappedText, x, y, width, height);
  }

  private void drawTextLines(Graphics g, String[] arr, int x, int y, int width, int height)
  {
    drawFrame(g, x, y, width, height);
    drawLines(g, arr, x, y, width, height);
  }

  /**
   * Builds a resizable box from boxFrameSprite pieces: image 0 is the horizontal edge, image 1 the side and
   * cell 2 the corner. Each part is drawn under its own clip so tiles that overrun the box are cut
   * off.
   */
  private void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);

    int pieceHeight = this.boxFrameSprite.getImageHeight(0);
    int pieceWidth = this.boxFrameSprite.getImageWidth(0);
    int sideHeight = this.boxFrameSprite.getImageHeight(1);

    int startY = y + this.boxFrameSprite.getImageHeight(0);
    int startX = x;
    int sideWidth = this.boxFrameSprite.getImageWidth(1);

    g.setClip(0, 0, 128, 160);
    // Edge tiles are clipped 6 pixels in from each end, so they never cover the corners drawn
    // separately.
    g.setClip(x + 6, y, width - 12, height);

    // top edge
    for (startX = x; startX < x + width; startX += pieceWidth)
      this.boxFrameSprite.drawCell(g, 0, 0, startX, y, 0, 0, 0);
    g.setClip(x, y, width, height - 6);

    // side edges with white fill between them
    for (startY = y + pieceHeight; startY < y + pieceHeight + height; startY += sideHeight)
    {
      this.boxFrameSprite.drawCell(g, 0, 1, x, startY, 0, 0, 0);
      g.setColor(-1);
      g.fillRect(x + sideWidth, startY, width - sideWidth, sideHeight);
      this.boxFrameSprite.drawCell(g, 0, 1, x + width, startY, 1, 0, 0);
    }

    g.setClip(x, y, width, height);

    // corners
    this.boxFrameSprite.drawCell(g, 0, 2, x, y, 0, 0, 0);
    this.boxFrameSprite.drawCell(g, 0, 2, x + width, y, 1, 0, 0);

    this.boxFrameSprite.drawCell(g, 0, 2, x, y + height, 2, 0, 0);
    this.boxFrameSprite.drawCell(g, 0, 2, x + width, y + height, 3, 0, 0);

    g.setClip(x + 6, y, width - 12, height);

    // bottom edge
    for (startX = x; startX < x + width; startX += pieceWidth)
      this.boxFrameSprite.drawCell(g, 0, 0, startX, y + height, 2, 0, 0);
    g.setClip(0, 0, 128, 160);

    // An icon is added at x 39 on the bottom edge: argument 0 in playState 0, 4 and 7, argument 1 in
    // playState 9, and none in other states.
    if ((playState == 0) || (playState == 4) || (playState == 7))
    {
      this.boxIconSprite.drawCell(g, 0, 0, 39, y + height - 2, 0, 0, 0);
    }
    else if (playState == 9)
      this.boxIconSprite.drawCell(g, 0, 0, 39, y + height - 2, 1, 0, 0);
  }

  /**
   * Draws the page that starts at firstLine and skips indices past the end of the array, so a short
   * last page leaves blank rows. Lines start 4 pixels below the top and are 8 apart, which matches
   * the 6 + 8 per line height set in showScrollText.
   */
  private void drawLines(Graphics g, String[] wrappedLines, int x, int y, int width, int height)
  {
    int startY = y + 4;

    for (int i = firstLine; i < firstLine + linesPerPage; ++i)
    {
      if (i >= wrappedLines.length) continue;
      this.textBoxFont.drawText(g, wrappedLines[i], 64 - (this.textBoxFont.measureText(wrappedLines[i]) >> 1), startY);

      startY += 8;
    }
  }

  /**
   * Chooses a message from the strings table by state. lowValueOpened alone gives 93 or 94, and
   * highValueOpened alone gives 99 or 100. Otherwise the choice depends on valueOpened[25] and
   * playerCaseValue, then on how many of indices 21 to 25 are unlocked. Math.abs of nextInt() % n
   * gives 0 to n - 1.
   */
  private String pickRevealRemark()
  {
    if ((this.lowValueOpened) && (!this.highValueOpened)) {
      return strings[(93 + Math.abs(random.nextInt() % 2))];
    }
    if ((this.highValueOpened) && (!this.lowValueOpened)) {
      return strings[(99 + Math.abs(random.nextInt() % 2))];
    }
    if (((!valueOpened[25]) && (playerCaseValue != 25)) ||
      ((playerCaseValue == 25) && (valueOpened[25]))) {
      return strings[(101 + Math.abs(random.nextInt() % 4))];
    }
    if (((valueOpened[25]) && (playerCaseValue != 25)) ||
      (valueOpened[24]) || (valueOpened[23]) || (valueOpened[22]) || (valueOpened[21])) {
      // This branch runs while any of indices 21 to 24 is locked, or while 25 is locked and not
      // selected. It rotates through 111 to 113. Once all are unlocked, it picks from 108 to 110.
      if (((!valueOpened[25]) && (playerCaseValue != 25)) ||
        (!valueOpened[24]) || (!valueOpened[23]) || (!valueOpened[22]) || (!valueOpened[21])) {
        // pick a message different from the previous one
        int next;
        do
          next = Math.abs(random.nextInt()) % 3;
        while (next == this.lastRevealRemark);

        // lastRevealRemark stores the last pick, so the loop above never returns the same message twice
        // in a row.
        this.lastRevealRemark = next;
        return strings[(111 + this.lastRevealRemark)];
      }
      return strings[(108 + Math.abs(random.nextInt() % 3))];
    }
    return strings[(105 + Math.abs(random.nextInt() % 3))];
  }

  /**
   * Without dealAccepted, the choice depends on countRemaining() + 1. A total of 2 gives 130 to 132. If
   * 25 is still locked, 136 to 138. A total of 5 with exactly one of 21 to 23 locked gives 133 to
   * 135. Otherwise it rotates through 139 to 142 with no repeats. With dealAccepted, the valueOpened[25]
   * test used in pickRevealRemark chooses between 128 and 129 or 125 to 127.
   */
  private String pickResultRemark()
  {
    if (!this.dealAccepted)
    {
      int totalAvailable = countRemaining() + 1;
      String message;
      if (totalAvailable == 2) {
        message = strings[(130 + Math.abs(random.nextInt() % 3))];
      } else {
        if (!valueOpened[25]) {
          message = strings[(136 + Math.abs(random.nextInt() % 3))];
        } else {
          if ((totalAvailable == 5) && (exactlyOneUnopened()))
            message = strings[(133 + Math.abs(random.nextInt() % 3))];
          else {
            // pick a message different from the previous one
            int next;
            do
              next = Math.abs(random.nextInt()) % 4;
            while (next == this.lastResultRemark);

            this.lastResultRemark = next;
            message = strings[(139 + this.lastResultRemark)];
          }
        }
      }

      return message;
    }
    return ((((!valueOpened[25]) && (playerCaseValue != 25)) ||
      ((playerCaseValue == 25) && (valueOpened[25]))) ? 
      strings[(128 + Math.abs(random.nextInt() % 2))] : 
      strings[(125 + Math.abs(random.nextInt() % 3))]);
  }

  /**
   * Counts locked entries among indices 21, 22 and 23 only, since the loop stops before 24.
   */
  private boolean exactlyOneUnopened()
  {
    int count = 0;

    for (int k = 21; k < 24; ++k)
    {
      if (!valueOpened[k])
        ++count;
    }
    if (count == 1) {
      return true;
    }
    return false;
  }

  /**
   * Each call runs the step whose number equals stepCounter and then raises stepCounter, so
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
      switch (stepCounter++)
      {
      case 1:
        loadProgress = 10;
        Vector v = new Vector();
        strings = readStringTable("/aboutmaster_7.str");

        // Entries 1 to 33 of two tables are added one after the other, giving 66 entries in
        // aboutLines. strings is only used as scratch space here and is loaded for real at the end.
        for (int k = 1; k < 34; ++k) {
          v.addElement(strings[k]);
        }
        strings = readStringTable("/aboutport_7.str");

        for (int k = 1; k < 34; ++k) {
          v.addElement(strings[k]);
        }
        aboutLines = new String[v.size()];
        v.copyInto(aboutLines);

        this.minigameIntroTexts = readStringTable("/introminigame_7.str");

        strings = readStringTable("/strings_7.str");

        OverlayScreen.checkAvailable();
        break;
      case 2:
        loadProgress = 20;

        syncRecords(false);
        syncHistoryRecords(false);

        this.splashImage = loadImage("/endemol.png");
        break;
      case 3:
        loadProgress = 35;

        loadBoardSprite();

        this.moreGamesOffered = OverlayScreen.available;
        break;
      case 4:
        loadProgress = 50;

        loadResourceFile("/f");

        this.textBoxFont = loadFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789©@_*#-[]()ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$");
        font = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00A30123456789©@_*#-[]()ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$");

        releaseResourceTable();
        break;
      case 5:
        loadProgress = 65;

        loadResourceFile("/igms");
        this.titleFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÄÈÉÍÓÖÚÝÇÐÊÑ®Ü¦Û$/");
        releaseResourceTable();
        break;
      case 6:
        loadProgress = 75;

        loadResourceFile("/ab");
        this.backdropSprite = loadFont(0, 0, null);

        releaseResourceTable();
        break;
      case 7:
        loadProgress = 75;

        loadResourceFile("/igp");
        this.moreGamesSprite = loadFont(0, 0, null);

        releaseResourceTable();
        break;
      case 8:
        loadProgress = 100;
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
        loadProgress = 100;
        loadResourceFile("/sf");
        offerFont = loadFont(0, 0, "£0123456789,P.");
        prizeFont = loadFont(1, 0, "£0123456789,P.");

        releaseResourceTable();
        break;
      case 10:
        loadProgress = 100;

        this.logoSprite = null;
        // Loading ends by dropping the loader sprite and moving on to screen 3.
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
   * current stepCounter.
   */
  private void drawLoadingStep(Graphics g)
  {
    clearScreen(g);
    drawProgressBar(g);

    // The amount shown grows with the step: stepCounter 1 reads priceTable[11], and 8 reads
    // priceTable[25].
    if (stepCounter >= 0)
      font.drawAligned(g, formatThousands("£" + priceTable[(stepCounter * 2 + 9)]), 0, 126, 128, 0, 7, Graphics.HCENTER | Graphics.VCENTER);
    else {
      font.drawAligned(g, formatThousands("£" + priceTable[3]), 0, 126, 128, 0, 7, Graphics.HCENTER | Graphics.VCENTER);
    }

    drawProgressBar(g);
    try
    {
      switch (stepCounter++)
      {
      case 1:
        resumeMusic = true;

        this.tickImage = null;

        loadResourceFile("/w");
        this.figureSprite = loadFont(2, 0, null);
        this.panelSprite = loadFont(1, 0, null);
        this.iconSprite = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 2:
        loadProgress = 30;

        loadResourceFile("/b");
        caseBoardSprite = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 3:
        loadProgress = 40;

        loadResourceFile("/cb");
        caseRevealSprite = loadFont(0, 0, null);
        releaseResourceTable();
        break;
      case 4:
        loadProgress = 50;

        loadResourceFile("/pt");
        this.offerRevealFont = loadFont(0, 0, "£0123456789,P.");
        this.pricePlateSprite = loadFont(1, 0, null);
        this.priceFont = loadFont(2, 0, "£0123456789,P.");

        releaseResourceTable();

        // priceFont is the only font with kerningEnabled set after loading.
        this.priceFont.kerningEnabled = true;
        break;
      case 5:
        loadProgress = 70;

        loadResourceFile("/d");
        this.boxFrameSprite = loadFont(0, 0, null);
        this.boxIconSprite = loadFont(1, 0, null);
        releaseResourceTable();
        break;
      case 6:
        loadProgress = 90;
        break;
      case 7:
        loadProgress = 100;

        initGrid();
        break;
      case 8:
        animTimer = 0;
        loadResourceFile("/s");
        this.revealAnimation = loadFont(0, 0, null);
        releaseResourceTable();
        loadProgress = 100;
        playState = -1;
        introStep = 62;
        animFrame = 0;
        // The last step resets the screen state, sets up an empty message box under header string
        // 62 with width 110, and sets stepCounter back to 0 so the next phase starts counting
        // from zero.
        setPlayState(0);
        animMask = 128;
        setScreen(10);
        showScrollText(62, "", 110, -1);
        stepCounter = 0;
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
   * Draws a 61-pixel outline and fills 60 * loadProgress / 100 pixels of it, multiplying first so
   * integer division keeps precision: loadProgress 35 fills 21 pixels and 100 fills 60.
   */
  public static final void drawProgressBar(Graphics g) {
    g.setClip(0, 0, 128, 160);
    g.setColor(progressOutlineColor);

    g.drawRoundRect(33, 134, 60 + 1, 3, 2, 2);
    g.setColor(progressFillColor);

    g.fillRect(34, 135, 60 * loadProgress / 100, 2);
  }

  /**
   * Builds a SpriteFont from the given image of the resource file that is currently open, so
   * it must be called between loadResourceFile and releaseResourceTable. A null charMap is used
   * for image-only sheets. Any exception returns null, and callers keep that null.
   */
  private SpriteFont loadFont(int resource, int dataOffset, String charMap)
  {
    SpriteFont font = null;
    try {
      font = new SpriteFont(charMap);
      font.load(getResourceBytes(resource), dataOffset, 1, false);
    }
    catch (Exception e)
    {
      font = null;
    }

    return font;
  }

  private void drawMenuBackground(Graphics g) {
    clearScreen(g);

    this.backdropSprite.drawGroup(g, 2, 64, 80, 0, 0, 0);
  }

  /**
   * Redraws only a rectangle around (spotlightX, spotlightY): 2 * spotlightHalfWidth + 2 wide and
   * 2 * spotlightHalfHeight + 1 high. For spotlightX 64, spotlightHalfWidth 10, spotlightY 80 and
   * spotlightHalfHeight 5, that is x 53 to 74 and y 75 to 85.
   */
  private void drawSpotlight(Graphics g) {
    g.setClip(spotlightX - spotlightHalfWidth - 1, spotlightY - spotlightHalfHeight, 1 + 2 * spotlightHalfWidth + 1, 2 * spotlightHalfHeight + 1);
    clearScreen(g);

    // The second clip is one pixel larger each way, so the background also covers the edge pixels
    // that the backdrop pass left out.
    g.setClip(spotlightX - spotlightHalfWidth - 1, spotlightY - spotlightHalfHeight, 1 + 2 * spotlightHalfWidth + 1 + 1, 2 * spotlightHalfHeight + 1 + 1);
    drawMenuBackground(g);
    g.setColor(-11640626);

    // Lines along the top and bottom edges run from the left of the rectangle out to the right
    // edge of the screen.
    g.drawLine(spotlightX - spotlightHalfWidth - 1, spotlightY - spotlightHalfHeight, 128, spotlightY - spotlightHalfHeight);
    g.drawLine(spotlightX - spotlightHalfWidth - 1, spotlightY + spotlightHalfHeight, 128, spotlightY + spotlightHalfHeight);

    g.setClip(0, 0, 128, 160);
  }

    /*
     * Draws a set of menu and text screens on a 128x160 canvas and turns key codes into selection
     * changes and screen switches. Paint methods such as paintMainMenu, paintOptions, paintAbout and
     * paintHelpPage draw one frame each and set repaintNeeded so drawing keeps going. Key handlers
     * such as handleMainMenuKey, handleAboutKey and handleHelpPageKey read the static keyAction and
     * change menuSelection, aboutTopLine or listScroll, or call setScreen. The handlers depend on state the
     * paint methods set up: paintMainMenu picks the order array that handleMainMenuKey wraps against, and
     * paintHelpPage fills the helpPageLines that handleHelpPageKey measures. Static counters
     * (spotlightHalfWidth, spotlightHalfHeight, bounceOffset, stepCounter) carry the opening and bounce animations
     * across frames.
     *
     * Every drawing routine here sets a smaller clip for partial redraws and then restores the full
     * 0,0,128,160 clip, so later drawing in the same frame is not cut off.
     */

    /**
     * Renders a vertical menu with icons and handles scrolling selection animation.
     */
    private void paintMainMenu(Graphics graphics, SpriteFont spriteFont) {
        // Setting this to 0 means the text page always opens at its first entry after the menu has
        // been shown.
        aboutTopLine = 0;
        if (moreGamesOffered) {
            this.order = menuOrder;
        } else {
            this.order = altMenuOrder;
        }
        loadAbFont();
        int idx = 0;
        // The full background is drawn only on the first frame after fullRedraw is set; later frames
        // redraw only the areas that change.
        if (this.fullRedraw) {
            drawMenuBackground(graphics);
            menuRowsPending = true;
            this.fullRedraw = false;
            this.menuMusicArmed = false;
        }
        // During the fade only the spotlight is drawn. At 52, menuRowsPending allows exactly one full
        // pass over all rows, and after that the else branch only updates arrow marks.
        if (spotlightHalfHeight != 52) {
            drawSpotlight(graphics);
        } else if (menuRowsPending) {
            drawSpotlight(graphics);
            menuRowsPending = false;

            // The spotlightHalfHeight check stops the loop if the fade level changes during the pass.
            for (; idx < order.length && spotlightHalfHeight == 52; idx++) {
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
                if (menuSelection == idx) {
                    if (!pulseFalling) {
                        highlightIndex++;
                        if (highlightIndex >= highlightColors.length) {
                            highlightIndex = highlightColors.length - 1;
                            pulseFalling = true;
                        }
                    } else {
                        highlightIndex--;
                        if (highlightIndex <= 0) {
                            highlightIndex = 0;
                            pulseFalling = false;
                        }
                    }

                    drawSelectionMarks(graphics, 0, labelX, rowY, labelWidth, 1);
                }

                if (order[idx] != 3) {
                    font.drawText(graphics, label, labelX, rowY);
                } else {
                    if (!moreGamesVisited && this.moreGamesOffered) {
                        drawBlinkingIcon(graphics, rowY);
                    }

                    this.moreGamesSprite.drawCell(graphics, 0, 0, 64, rowY, 0, 0, 0);
                }
            }
        } else {
            // Incremental path: redraw the arrows on the current row and, if the selection moved,
            // erase the marks on the old row with mode 0.
            int labelWidth;
            if (order[menuSelection] != 3) {
                String label = menuLabel(order[menuSelection]);
                labelWidth = font.measureText(label);
            } else {
                labelWidth = 46;
            }

            drawSelectionMarks(graphics, 0, 128 - labelWidth >> 1, menuItemY(menuSelection), labelWidth, 1);
            if (previousMenuSelection != menuSelection) {
                int prevWidth;
                if (order[previousMenuSelection] != 3) {
                    String label = menuLabel(order[previousMenuSelection]);
                    prevWidth = font.measureText(label);
                } else {
                    prevWidth = 46;
                }

                drawSelectionMarks(graphics, 0, 128 - prevWidth >> 1, menuItemY(previousMenuSelection), prevWidth, 0);
                // Recording the row here makes the next frame skip the erase until the selection
                // moves again.
                previousMenuSelection = menuSelection;
            }

            if (!moreGamesVisited && moreGamesOffered) {
                drawBlinkingIcon(graphics, menuItemY(2));
            }
        }

        graphics.setClip(0, 0, 128, 160);
        // Three phases: drawSoftKeys(40, 40) runs while spotlightHalfWidth climbs to 64 (7 frames
        // from 0: 10, 20 … 60, then capped at 64), then spotlightHalfHeight climbs to 52 (from 0: 6 … 48,
        // then 54 capped at 52, 9 frames), then drawSoftKeys(34, 40) runs.
        if (spotlightHalfHeight == 52) {
            drawSoftKeys(graphics, 34, 40);
        } else if (spotlightHalfWidth == 64) {
            spotlightHalfHeight += 6;
            if (spotlightHalfHeight >= 52) {
                spotlightHalfHeight = 52;
                menuRowsPending = true;
            }
        } else {
            drawSoftKeys(graphics, 40, 40);
            spotlightHalfWidth += 10;
            if (spotlightHalfWidth >= 64) {
                spotlightHalfWidth = 64;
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
        // Id 9 gets strings[11] or strings[12] appended, depending on soundOn, so the label
        // shows the current music setting.
        if (idx == 9) {
            if (soundOn) {
                label = label + " " + strings[11];
            } else {
                label = label + " " + strings[12];
            }
        }

        return label;
    }

    private void drawBlinkingIcon(Graphics graphics, int rowY) {
        // Moved up one pixel so the redraw area covers the row's top edge.
        --rowY;
        graphics.setClip(0, rowY, 23, 11);
        clearScreen(graphics);
        graphics.setClip(0, rowY, 24, 12);
        drawMenuBackground(graphics);
        // The comparison uses the value before the increment, so the icon is drawn while the
        // counter is 0–4 and hidden while it is 5–10. An old value of 10 becomes 11, and the
        // counter resets to 0.
        if (iconBlinkTimer++ < 5) {
            moreGamesSprite.drawCell(graphics, 0, 1, 64, rowY, 0, 0, 0);
        } else if (iconBlinkTimer > 10) {
            iconBlinkTimer = 0;
        }

        graphics.setClip(0, 0, 128, 160);
    }

    private void drawSelectionMarks(Graphics graphics, int imgIdx, int x, int y, int width, int mode) {
        // Two extra pixels so the right arrow does not touch the last glyph.
        width += 2;
        // stepCounter is shared with updateBounce and paintResetProgress. Here it makes the offset
        // move on every second call with mode 1; mode 0 only erases.
        if (mode == 1 && stepCounter++ > 0) {
            stepCounter = 0;
            if (bounceReturning) {
                bounceOffset -= 2;
                if (bounceOffset <= 0) {
                    bounceReturning = false;
                }
            } else {
                bounceOffset += 2;
                if (bounceOffset >= 4) {
                    bounceReturning = true;
                }
            }
        }

        // The strip cleared on each side widens with the offset: 8 + 4 * bounceOffset, so 8 pixels
        // at offset 0 and 24 at offset 4. This covers the arrow's previous position.
        int sideWidth = 6 + bounceOffset * 4 + 2;
        graphics.setClip(x - sideWidth - 2, y, sideWidth, 9);
        this.redrawMenuBackground(graphics);
        if (mode == 1) {
            // Left arrow, moved further left as bounceOffset grows; the right arrow below uses
            // orientation argument 1 so it faces the other way.
            font.drawCell(graphics, 1, imgIdx, x - 6 - bounceOffset - 2, y, 0, 0, 0);
        }

        graphics.setClip(x + width, y, sideWidth, 9);
        this.redrawMenuBackground(graphics);
        if (mode == 1) {
            font.drawCell(graphics, 1, imgIdx, x + width + 6 + bounceOffset, y, 1, 0, 0);
        }

        graphics.setClip(0, 0, 128, 160);
    }

    public final void redrawMenuBackground(Graphics graphics) {
        // On screen 15 the side strips are not repainted.
        if (screen != 15) {
            drawMenuBackground(graphics);
        }

    }

    private void handleMainMenuKey() {
        // Keys are ignored until the opening fade has finished.
        if (spotlightHalfHeight != 52) {
            return;
        }

        switch (keyAction) {
            case 3:
            case 13:
                // previousMenuSelection is saved before the move so paintMainMenu knows which row to erase. Moving
                // up from row 0 of a 5-row menu wraps to row 4.
                previousMenuSelection = menuSelection;
                --menuSelection;
                if (menuSelection < 0) {
                    menuSelection = order.length - 1;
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
                this.selectMainMenuItem();
                repaintNeeded = true;
                break;
            case 9:
            case 14:
                previousMenuSelection = menuSelection;
                ++menuSelection;
                if (menuSelection > order.length - 1) {
                    menuSelection = 0;
                }

                repaintNeeded = true;
        }

    }

    private void startNameEntry() {
        // Records are synced before the screen switch and before the fields below are reset.
        syncRecords(false);
        // offeringSavedName takes the current nameSaved value.
        this.offeringSavedName = nameSaved;
        this.nameChoice = 0;
        setScreen(19);
        loadProgress = 5;
        // stepCounter is shared with the bounce animations, so setting it here also shifts their
        // timing.
        stepCounter = -1;
        this.tapLetterCount = 0;
        this.tapIndex = 0;
        this.lettersTyped = 0;
        enteredName = "";
        this.lastKey = -1;
        this.nameFull = false;
    }

    private void selectMainMenuItem() {
        menuMusicEnded = false;
        resumeMusic = true;
        this.menuMusicArmed = true;
        // Remembers the chosen row so back keys on the sub-screens can restore menuSelection.
        this.savedMenuSelection = this.menuSelection;
        switch (order[this.menuSelection]) {
            case 1:
                this.startNameEntry();
                this.challengeMode = false;
                playMusicTrack(9);
                break;
            case 2:
                this.challengeMode = true;
                this.startNameEntry();

                // Finds the first empty grid cell in row-major order and stores its row, column
                // and index. If every cell is filled, the loop never breaks early, and levelRow,
                // levelCol and levelNumber keep their old values.
                for (int row = 0; row < 4; ++row) {
                    int found = 1;

                    int col;
                    for (col = 0; col < 5; ++col) {
                        if (this.levelBests[col + row * 5] == 0) {
                            levelNumber = col + row * 5;
                            levelRow = row;
                            levelCol = col;
                            found = 0;
                            break;
                        }
                    }

                    if (found == 0) {
                        break;
                    }
                }

                if (this.moreGamesOffered) {
                    this.completedLevels = 0;

                    // With moreGamesOffered, completedLevels becomes the count of filled cells, 0 to 20.
                    for (int cell = 0; cell < 20; ++cell) {
                        if (this.levelBests[cell] != 0) {
                            ++this.completedLevels;
                        }
                    }
                }

                this.countCompletedRows();
                playMusicTrack(9);
                break;
            case 3:
                menuMusicEnded = false;
                resumeMusic = true;
                this.menuMusicArmed = true;
                // The first time this item is chosen, syncRecords(true) runs once before the
                // dialog is shown.
                if (!this.moreGamesVisited) {
                    this.moreGamesVisited = true;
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
                // Sets menuSelection to 9, the first row id used by paintOptions and handleOptionsKey.
                this.menuSelection = 9;
                playMusicTrack(9);
                break;
            case 6:
                // Sets menuSelection to 0 so the next screen starts at its first entry.
                this.menuSelection = 0;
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
        completedRows = 0;

        int row;
        int full;
        int col;
        for (row = 0; row < 4; ++row) {
            full = 1;

            for (col = 0; col < 5; ++col) {
                if (this.levelBests[col + row * 5] == 0) {
                    full = 0;
                    break;
                }
            }

            if (full == 0) {
                break;
            }

            ++completedRows;
        }

        // In cheatEnabled the count is forced to 3, and empty cells at indices 0–18 are set to
        // 250000. Index 19 is left unchanged.
        if (this.cheatEnabled) {
            completedRows = 3;

            for (row = 0; row < 19; ++row) {
                if (this.levelBests[row] == 0) {
                    this.levelBests[row] = 250000;
                }
            }
        }

    }

    /**
     * Renders the scrollable text page.
     */
    public final void paintAbout(Graphics graphics) {
        clearScreen(graphics);
        drawCentered(graphics, strings[7], 5);
        int lineY = 31;

        // Shows up to 11 entries starting at aboutTopLine, 9 pixels apart from y = 31. The loop stops
        // after the last aboutLines entry, so a short final page stays short.
        for (int entry = aboutTopLine; entry < this.aboutTopLine + 11; ++entry) {
            String text;
            // Entry 1 has versionTag appended.
            if (entry == 1) {
                text = aboutLines[entry] + " " + versionTag;
            } else {
                text = aboutLines[entry];
            }

            // An entry of "^" draws nothing but still uses one line of space.
            if (!text.equals("^")) {
                font.drawAligned(graphics, text, 0, lineY, 128, 160, 7, Graphics.TOP | Graphics.HCENTER);
            }

            lineY += 9;
            if (entry + 1 >= aboutLines.length) {
                break;
            }
        }

        this.canPageUp = true;
        this.canPageDown = true;
        // For example, with 30 entries the pages start at 0, 11 and 22. At 22, 22 + 11 >= 30, so
        // scrolling down is turned off; at 0, scrolling up is turned off.
        if (aboutTopLine <= 0) {
            this.canPageUp = false;
        }

        if (aboutTopLine + 11 >= aboutLines.length) {
            this.canPageDown = false;
        }

        graphics.setColor(-1);
        this.drawBrackets(graphics, 69, 148, 69, 148, 10, this.canPageDown, this.canPageUp, 4);
        if (this.gameCompleted) {
            drawSoftKeys(graphics, 36, 40);
        } else {
            drawSoftKeys(graphics, 40, 35);
        }

    }

    private void handleAboutKey() {
        // Moves a whole page of 11 entries. The flags computed in paintAbout keep aboutTopLine inside
        // the list.
        switch (keyAction) {
            case 5:
            case 15:
                if (this.canPageUp) {
                    if (aboutTopLine >= 0) {
                        aboutTopLine -= 11;
                    }

                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (this.canPageDown) {
                    aboutTopLine += 11;
                    repaintNeeded = true;
                }
                break;
            case 18:
                // Select leaves this screen only while gameCompleted is set. With moreGamesOffered it
                // goes to screen 14 and also records startMillis.
                if (this.moreGamesOffered) {
                    if (this.gameCompleted) {
                        this.gameCompleted = false;
                        setScreen(14);
                        startMillis = System.currentTimeMillis();
                    }
                } else if (this.gameCompleted) {
                    this.gameCompleted = false;
                    setScreen(8);
                }
                break;
            case 19:
                if (!this.gameCompleted) {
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
        graphics.setClip(-16, rowY, 160, 22);
        clearScreen(graphics);
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 160);

        // Row ids 9 and 10 follow the menuSelection values; idx - 9 maps them to optionIds[0] and
        // optionIds[1].
        for (int idx = 9; idx < 11; ++idx) {
            String text;
            int labelWidth;
            if (idx != 9) {
                text = strings[optionIds[idx - 9]];
                labelWidth = font.measureText(strings[optionIds[idx - 9]]);
            } else {
                // The width is always measured with strings[12], so the centring and the box stay
                // in the same place whatever the current music setting.
                labelWidth = font.measureText(strings[optionIds[idx - 9]] + " " + strings[12]);
                text = strings[optionIds[idx - 9]] + " " + (soundOn ? strings[11] : strings[12]);
            }

            font.drawText(graphics, text, 64 - (labelWidth >> 1), rowY);
            if (menuSelection == idx) {
                // The arrows sit 12 pixels outside the text on each side and move further out by
                // bounceOffset.
                drawSideMarkers(graphics, 0, (128 - labelWidth >> 1) - 12, rowY, (128 + labelWidth >> 1) + 12);
            }

            rowY = getRowY(idx + 1 - 9, 2);
        }

        // With a limit of 5, the arrows move once every 7 frames.
        updateBounce(5);
        repaintNeeded = true;
    }

    private void handleOptionsKey() {
        // Select on row 9 switches the music setting and starts or stops playback to match; select
        // on row 10 goes to screen 29.
        if (keyAction != 6 && keyAction != 18 && keyAction != 17) {
            if (keyAction == 19) {
                setScreen(8);
                this.menuSelection = this.savedMenuSelection;
                return;
            }

            // Both directions just switch between the two rows, because there are only two.
            if (keyAction == 3 || keyAction == 9 || keyAction == 14 || keyAction == 13) {
                if (this.menuSelection == 9) {
                    this.menuSelection = 10;
                    return;
                }

                if (this.menuSelection == 10) {
                    this.menuSelection = 9;
                    return;
                }
            }
        } else {
            if (this.menuSelection == 9) {
                soundOn = !soundOn;
                if (soundOn) {
                    playMusicTrack(9);
                } else {
                    stopMusic();
                }

                return;
            }

            if (this.menuSelection == 10) {
                setScreen(29);
                return;
            }
        }

    }

    private void paintResetProgress(Graphics graphics) {
        clearScreen(graphics);
        drawSoftKeys(graphics, 40, 40);
        font.drawAligned(graphics, strings[49], 0, 126, 128, 0, 7, Graphics.HCENTER | Graphics.VCENTER);
        // stepCounter counts the calls to this method. Calls 1 and 2 only draw. Calls 3 and 4
        // reset the game state and save it. From call 5 on, the screen changes to 27 with row 10
        // selected.
        ++stepCounter;
        if (stepCounter <= 2) {
            repaintNeeded = true;
            return;
        }

        if (stepCounter > 4) {
            setScreen(27);
            this.menuSelection = 10;
        } else if (stepCounter > 2) {
            this.playerName = "XXX";
            enteredName = "";
            this.nameSaved = false;
            this.bestNoDealResult = 0;
            this.worstNoDealResult = 0;
            this.bestDealResult = 0;
            this.worstDealResult = 0;
            totalPounds = 0L;
            totalPence = 0;

            // Records are synced and stored only after the name, totals, balanceHistory, the grid and
            // unlockProgress have been cleared, so the cleared state is what gets saved.
            for (int idx = 0; idx < 10; ++idx) {
                balanceHistory[idx] = 0;
            }

            for (int cell = 0; cell < 20; ++cell) {
                this.levelBests[cell] = 0;
            }

            this.cheatEnabled = false;
            this.unlockProgress = 0;
            syncRecords(true);
            syncHistoryRecords(true);
        }

        repaintNeeded = true;
    }

    private void handleResetConfirmKey() {
        // Select goes to screen 28. Back goes to screen 27 with menuSelection set to 10, the same place
        // as the automatic exit from paintResetProgress.
        if (keyAction == 18) {
            setScreen(28);
            repaintNeeded = true;
        } else if (keyAction == 19) {
            setScreen(27);
            this.menuSelection = 10;
            repaintNeeded = true;
        }

    }

    private void paintResetConfirm(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        String text = strings[21];
        // The text is centred as (128 - width) >> 1 on the line at y = 76.
        font.drawText(graphics, text, 128 - font.measureText(text) >> 1, 76);
        drawSoftKeys(graphics, 41, 42);
    }

    private void paintHelpMenu(Graphics graphics) {
        if (this.fullRedraw) {
            this.fullRedraw = false;
            clearScreen(graphics);
            drawBackground(graphics);
            drawCentered(graphics, strings[6], 5);
            drawSoftKeys(graphics, 34, 35);
        }

        int rowY = getRowY(0, 2);
        graphics.setClip(-16, rowY, 160, 22);
        clearScreen(graphics);
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 160);

        // Two rows taken from helpMenuIds; menuSelection 0 or 1 marks the selected one.
        for (int idx = 0; idx < 2; ++idx) {
            int labelWidth = font.measureText(strings[helpMenuIds[idx]]);
            font.drawText(graphics, strings[helpMenuIds[idx]], 64 - (labelWidth >> 1), rowY);
            if (this.menuSelection == idx) {
                drawSideMarkers(graphics, 0, (128 - labelWidth >> 1) - 12, rowY, (128 + labelWidth >> 1) + 12);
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

    private void drawSideMarkers(Graphics graphics, int mode, int leftX, int y, int rightX) {
        // The left frame is at leftX - bounceOffset and the right frame at rightX + bounceOffset, so the
        // pair moves apart as the offset grows. Mode 1 swaps the orientation argument on the two
        // sides.
        font.drawCell(graphics, 1, mode, leftX - bounceOffset, y, mode == 1 ? 1 : 0, 0, 0);
        font.drawCell(graphics, 1, mode, rightX + bounceOffset, y, mode == 1 ? 0 : 1, 0, 0);
    }

    private void updateBounce(int limit) {
        // The value before the increment is compared, so the offset changes once every limit + 2
        // calls. A limit of 5 gives every 7 calls, and a limit of 1 gives every 3.
        if (stepCounter++ > limit) {
            stepCounter = 0;
            if (bounceReturning) {
                bounceOffset -= 2;
                if (bounceOffset <= 0) {
                    bounceReturning = false;
                    return;
                }
            } else {
                bounceOffset += 2;
                if (bounceOffset >= 4) {
                    bounceReturning = true;
                }
            }
        }

    }

    private void handleHelpMenuKey() {
        // A two-row screen: any up or down key switches menuSelection between 0 and 1.
        if (keyAction != 3 && keyAction != 9 && keyAction != 13 && keyAction != 14) {
            if (keyAction != 6 && keyAction != 17 && keyAction != 18) {
                if (keyAction == 19) {
                    // Back depends on where the screen was entered from: screen 10 when playState
                    // is 5, screen 22 when quizActive is set, otherwise the menu at savedMenuSelection.
                    if (playState == 5) {
                        setScreen(10);
                        this.menuSelection = 17;
                        playState = 5;
                    } else if (this.quizActive) {
                        this.menuSelection = 17;
                        setScreen(22);
                    } else {
                        setScreen(8);
                        this.menuSelection = this.savedMenuSelection;
                    }

                    return;
                }
            } else {
                // Select sets screen directly instead of calling setScreen. Row 0 also
                // clears helpPageLines so its text is wrapped again.
                if (this.menuSelection == 0) {
                    screen = 25;
                    this.helpPageLines = null;
                    return;
                }

                screen = 26;
                return;
            }
        } else {
            if (this.menuSelection == 0) {
                this.menuSelection = 1;
                return;
            }

            if (this.menuSelection == 1) {
                this.menuSelection = 0;
                return;
            }
        }

    }

    private void paintHelpPage(Graphics graphics) {
        clearScreen(graphics);
        drawBackground(graphics);
        // The title shows the page as menuSelection + 1 out of a fixed 5, matching the 0–4 range that
        // turnHelpPage keeps.
        String header = (this.menuSelection + 1) + "/" + 5;
        drawCentered(graphics, strings[13] + " " + header, 5);
        this.drawSideMarkers(graphics, 1, 20, 5, 108);
        this.updateBounce(1);
        // Wrapping is done only when helpPageLines is null, and the result is reused on later
        // frames. Code that changes the page must set helpPageLines back to null.
        if (this.helpPageLines == null) {
            this.helpPageLines = font.wrapText(strings[190 + this.menuSelection], 128);
        }

        int[] bounds = new int[]{0, 18, 128, 132};
        // The text box starts at y = 18 and is 132 pixels high, with 13 lines visible at 9 pixels
        // per line plus a 2-pixel gap.
        this.drawWrappedList(graphics, this.helpPageLines, bounds, 9, 2, 13, font, true);
        drawSoftKeys(graphics, 36, 35);
        repaintNeeded = true;
    }

    private void handleHelpPageKey() {
        // Select and the page-down keys go to the next page, and 5/15 go to the previous one. Keys
        // 9/14 and 3/13 scroll within the page instead.
        if (keyAction != 18 && keyAction != 7 && keyAction != 16 && keyAction != 17 && keyAction != 6) {
            if (keyAction != 5 && keyAction != 15) {
                if (keyAction == 19) {
                    setScreen(24);
                    this.helpPageLines = null;
                    this.menuSelection = 0;
                    this.listScroll = 0;
                    return;
                }

                if (keyAction != 9 && keyAction != 14) {
                    if ((keyAction == 3 || keyAction == 13) && this.listScroll > 0) {
                        --this.listScroll;
                    }
                } else if (this.listScroll + 13 < this.helpPageLines.length) {
                    ++this.listScroll;
                }
                return;
            }
            turnHelpPage(-1);
            return;
        }
        turnHelpPage(1);
    }

    /**
     * Pages wrap from 4 to 0 and from 0 to 4. Changing page clears the cached wrap and the scroll
     * position.
     */
    private void turnHelpPage(int delta) {
        this.helpPageLines = null;
        this.menuSelection += delta;
        if (this.menuSelection > 4) {
            this.menuSelection = 0;
        } else if (this.menuSelection < 0) {
            this.menuSelection = 4;
        }

        this.listScroll = 0;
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

        // Reads lines[listScroll] through lines[listScroll + shown - 1]; callers must keep that
        // range inside the array.
        for (int line = this.listScroll; line < this.listScroll + shown; ++line) {
            if (centered) {
                spriteFont.drawAligned(graphics, lines[line].trim(), x, y, bounds[2], bounds[3], lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
                spriteFont.drawAligned(graphics, lines[line].trim(), x, y, bounds[2], bounds[3], lineHeight, Graphics.TOP | Graphics.LEFT);
            }

            if (line + 1 > lines.length) {
                break;
            }

            y += lineHeight + lineGap;
        }

        // The frame at y = 150 shows that more lines are below. The flipped frame at y = 149 shows
        // that the list has been scrolled down.
        if (this.listScroll + maxLines < lines.length) {
            font.drawCell(graphics, 1, 4, 61, 150, 0, 0, 0);
        }

        if (this.listScroll > 0) {
            font.drawCell(graphics, 1, 4, 61, 149, 2, 0, 0);
        }

    }

    /**
     * Draws the key layout screen.
     *
     * @param graphics graphics context
     */
    public final void paintNumberPad(Graphics graphics) {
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
        int captionX = (115 - (widthA > widthB ? widthA : widthB) >> 1) - 2 + 10;
        this.drawNumberBox(graphics, "5", captionX - 10, y8, null);
        captionX += 9;
        // The first caption line is drawn 2 pixels above the box top; the second one is 9 pixels
        // lower.
        int captionY = y8 + 6 - 7 - 1;
        font.drawText(graphics, strings[60], captionX, captionY);
        captionY += 9;
        font.drawText(graphics, strings[61], captionX, captionY);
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
     * winnings into the grid, the running total and the high and low stats, then saves them all.
     */

    private void handleControlsKey() {
        // Key 19 leaves through state 24 and sets menuSelection to 1.
        if (keyAction == 19) {
            setScreen(24);
            this.menuSelection = 1;
        }
    }

    private void paintResults(Graphics graphics) {
        this.clearScreen(graphics);
        this.drawBackground(graphics);
        this.drawSideMarkers(graphics, 1, 22, 2, 106);
        this.updateBounce(1);
        this.drawCentered(graphics, strings[4], 2);
        String text = strings[24] + " " + strings[25];
        int width = font.measureText(text);
        // Because - binds tighter than >>, this is (128 - width) / 2, which centres the text on
        // the 128-pixel screen; a width of 40 gives x = 44.
        font.drawText(graphics, text, 128 - width >> 1, 14);
        text = this.formatThousands("\u00a3" + totalPounds);
        width = offerFont.measureText(text);
        offerFont.drawText(graphics, text, 128 - width >> 1, 25);
        String label = replaceAll(strings[26], "%N", strings[33]);
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 38);
        text = this.formatThousands(this.formatPounds(this.bestNoDealResult));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 49);
        label = replaceAll(strings[27], "%N", strings[33]);
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 62);
        text = this.formatThousands(this.formatPounds(this.worstNoDealResult));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 73);
        label = strings[31];
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 86);
        text = this.formatThousands(this.formatPounds(this.bestDealResult));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 96);
        label = strings[30];
        width = font.measureText(label);
        font.drawText(graphics, label, 128 - width >> 1, 109);
        text = this.formatThousands(this.formatPounds(this.worstDealResult));
        width = prizeFont.measureText(text);
        prizeFont.drawText(graphics, text, 128 - width >> 1, 119);
        if (playState == 0) {
            drawSoftKeys(graphics, 40, 35);
        } else if (promptBlink++ < 3) {
            String prompt = strings[163];
            font.drawText(graphics, prompt, 128 - font.measureText(prompt) >> 1, 152);
        } else if (promptBlink > 6) {
            promptBlink = 0;
        }
        // Always set, so the blink keeps running while this screen is shown.
        repaintNeeded = true;
    }

    private void handleStatsKey() {
        // In playState 0, key 19 returns to screen 8; in either state keys 5, 15, 7 and 16 flip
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
            stepCounter = 0;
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
        // oldest of the filled history entries at the end of the list
        int first = 10;
        // Walks back from index 9 while entries are non-zero, so first ends at the start of the
        // trailing run; with entries 6 to 9 filled and 5 empty, first is 6, and with index 9 empty
        // it stays 10, so no bar is drawn.
        for (int i = 9; i >= 0 && balanceHistory[i] != 0; --i) {
            --first;
        }
        // bar starts at 0 for the entry at first, so the oldest drawn entry is always in the
        // leftmost column.
        int bar = 0;
        for (int i = first; i < 10; ++i) {
            if (balanceHistory[i] != 0) {
                // The newest entry at index 9 gets its own pair of colours.
                int color = i != 9 ? 13400576 : 13374464;
                graphics.setColor(color);
                // Each bar is three one-pixel lines at a 7-pixel pitch from x = 40, rising from y
                // = 128 by value / 58823 pixels; a value of 1000000 gives 17 pixels, so the top is
                // at y = 111.
                graphics.drawLine(39 + (bar * 7 + 1), 128 - balanceHistory[i] / 58823, 39 + (bar * 7 + 1), 128);
                graphics.drawLine(39 + (bar * 7 + 2), 128 - balanceHistory[i] / 58823, 39 + (bar * 7 + 2), 128);
                color = i != 9 ? 16759895 : 16738135;
                graphics.setColor(color);
                graphics.drawLine(39 + (bar * 7 + 3), 128 - balanceHistory[i] / 58823, 39 + (bar * 7 + 3), 128);
            }
            ++bar;
        }
        if (balanceHistory[9] != 0) {
            // The marker goes over the newest bar, and half of bounceOffset moves it up and down.
            this.drawMarker(graphics, 128 - balanceHistory[9] / 58823 + bounceOffset / 2, first);
        }
        // Labels 0 to 5000 sit 17 pixels apart, going up from y = 125; step 6 draws the axis
        // heading with a £ sign instead of a number.
        for (int step = 0; step <= 6; ++step) {
            if (step == 0) {
                font.drawAligned(graphics, "" + 1000 * step, 28, 128 - step * 17 - 3, 35, 0, 7, Graphics.TOP | Graphics.RIGHT);
            } else if (step != 6) {
                font.drawAligned(graphics, this.formatThousands("" + 1000 * step), 28, 128 - step * 17 - 3, 35, 0, 7, Graphics.TOP | Graphics.RIGHT);
            } else {
                font.drawAligned(graphics, strings[215] + " \u00a3", 28 - font.measureText("0"), 25, 35, 0, 7, Graphics.TOP | Graphics.LEFT);
            }
        }
        String text = strings[175];
        int width = titleFont.measureText(text);
        this.drawSideMarkers(graphics, 1, 20, 2, 107);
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
        } else if (promptBlink++ < 3) {
            text = strings[163];
            font.drawText(graphics, text, 128 - font.measureText(text) >> 1, 151);
        } else if (promptBlink > 6) {
            promptBlink = 0;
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

    private void shiftResultHistory() {
        // Copies into a new array so the one-place left shift does not overwrite entries before
        // they are read; index 0 drops out.
        int[] shifted = new int[balanceHistory.length];
        System.arraycopy(balanceHistory, 1, shifted, 0, shifted.length - 1);
        // A balance of 100 or more is stored divided by 100 (12345 becomes 123), and a smaller one
        // is stored as it is (50 stays 50).
        if (this.winnings >= 100) {
            shifted[shifted.length - 1] = this.winnings / 100;
        } else {
            shifted[shifted.length - 1] = this.winnings;
        }
        System.arraycopy(shifted, 0, balanceHistory, 0, balanceHistory.length);
        // Persists the shifted history straight away.
        this.syncHistoryRecords(true);
    }

    public final void paintExitConfirm(Graphics graphics) {
        this.clearScreen(graphics);
        // Wraps strings[20] to the 128-pixel screen width before drawing it.
        this.drawLines(graphics, font.wrapText(strings[20], 128), 7, 2, font, false);
        drawSoftKeys(graphics, 41, 42);
    }

    private void handleExitConfirmKey() {
        // Key 18 exits; key 19 picks one exit in priority order: quitting, then quizActive, then
        // playState 5, then screen 8.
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
            } else if (this.quizActive) {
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
        // While fullRedraw is set the whole screen and both prompt lines are drawn; later frames redraw only
        // the clipped strips that change.
        if (this.fullRedraw) {
            this.clearScreen(graphics);
            this.drawBackground(graphics);
            String string = strings[this.offeringSavedName ? 46 : 43];
            font.drawText(graphics, string, 64 - (font.measureText(string) >> 1), 64);
            string = strings[this.offeringSavedName ? 47 : 44];
            int width = font.measureText(string);
            font.drawText(graphics, string, 64 - (width >> 1), 74);
        }
        if (!this.offeringSavedName) {
            int width = font.measureText(enteredName);
            int left = 64 - (width >> 1);
            if (!this.fullRedraw) {
                // Repaints just the name row (y 86, 12 high), then the bottom strip (y 150, 10
                // high) holding the soft keys; the clip is reset to the full 128 by 160 screen
                // after each.
                graphics.setClip(0, 86, 160, 12);
                this.clearScreen(graphics);
                this.drawBackground(graphics);
                graphics.setClip(0, 150, 128, 10);
                this.clearScreen(graphics);
                this.drawBackground(graphics);
                // The soft key label changes once lettersTyped passes 2, which matches the three-letter
                // minimum that key 18 needs in handleNameKeys.
                drawSoftKeys(graphics, this.lettersTyped > 2 ? 34 : 40, 35);
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.setColor(255, 255, 255);
            if (enteredName.length() > 0) {
                font.drawText(graphics, enteredName, left, 86);
            }
            if (!this.nameFull) {
                // The uncommitted multi-tap letter is drawn after the committed name and
                // underlined with a line as wide as that letter.
                font.drawText(graphics, "" + this.currentChar, left + width, 86);
                graphics.drawLine(left + width, 95, left + width + font.measureText("" + this.currentChar), 95);
            }
        } else {
            int y = 104;
            graphics.setClip(4, 104, 120, 22);
            this.clearScreen(graphics);
            this.drawBackground(graphics);
            graphics.setClip(0, 0, 128, 160);
            // Draws the two choices named through yesNoIds, one under the other 11 pixels apart,
            // and boxes the one at nameChoice, 12 pixels wider on each side than its text.
            for (int option = 0; option < 2; ++option) {
                int width = font.measureText(strings[yesNoIds[option]]);
                font.drawText(graphics, strings[yesNoIds[option]], 64 - (width >> 1), y);
                if (this.nameChoice == option) {
                    this.drawSideMarkers(graphics, 0, (128 - width >> 1) - 12, y, (128 + width >> 1) + 12);
                }
                y += 11;
            }
            this.updateBounce(5);
        }
        if (this.fullRedraw) {
            if (!this.offeringSavedName) {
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
                drawSoftKeys(graphics, this.lettersTyped > 2 ? 34 : 40, 35);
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
            // fullRedraw again.
            this.fullRedraw = false;
        }
        repaintNeeded = true;
    }

    private void expireLetterTimer() {
        // A pending letter is committed once more than a second has passed since the last press,
        // unless the name already has nine characters.
        if (this.lastKey > -1 && System.currentTimeMillis() - startMillis > 1000L && enteredName.length() != 9) {
            this.tapIndex = 0;
            this.tapLetterCount = 0;
            enteredName = enteredName + this.currentChar;
            this.currentChar = ' ';
            ++this.lettersTyped;
            this.lastKey = -1;
            // lettersTyped 9 means nine committed letters, the most typeLetter allows, so further
            // typing is blocked.
            if (this.lettersTyped > 8) {
                this.nameFull = true;
            }
            startMillis = -1L;
            repaintNeeded = true;
        }
    }

    private void handleNameKeys() {
        repaintNeeded = true;
        if (!this.offeringSavedName) {
            // Key 12 deletes: with a letter still waiting, only that letter is dropped; otherwise
            // the last committed character is removed and lettersTyped goes back one.
            if (keyAction == 12) {
                if (enteredName.length() > 0) {
                    this.nameFull = false;
                    if (this.lastKey == -1) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                        --this.lettersTyped;
                    }
                    this.lastKey = -1;
                    this.currentChar = ' ';
                    this.tapIndex = 0;
                    this.tapLetterCount = 0;
                }
            } else if (keyAction == 18) {
                // Key 18 accepts only when at least three characters are committed; a waiting
                // letter is appended first.
                if (enteredName.length() > 2) {
                    if (this.lastKey != -1) {
                        this.tapIndex = 0;
                        this.tapLetterCount = 0;
                        enteredName = enteredName + this.currentChar;
                    }
                    this.currentChar = ' ';
                    // nameSaved is set before the save so that the flag is written into the record.
                    this.nameSaved = true;
                    this.syncRecords(true);
                    // With challengeMode, the flow goes on to enterMinigame; otherwise the in-game fonts and
                    // images are released and the state moves to 18.
                    if (this.challengeMode) {
                        this.enterMinigame();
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
                this.tapIndex = 0;
                this.tapLetterCount = 0;
                this.currentChar = ' ';
                this.lettersTyped = 0;
                this.lastKey = -1;
                this.nameFull = false;
                if (this.nameSaved) {
                    this.offeringSavedName = true;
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
            if (this.nameChoice == 0) {
                this.nameSaved = true;
                enteredName = this.playerName;
                this.syncRecords(true);
                if (this.challengeMode) {
                    this.enterMinigame();
                } else {
                    this.clearImages();
                    setScreen(18);
                }
            } else {
                setInputDelay(3);
                enteredName = "";
                this.offeringSavedName = false;
                this.nameFull = false;
                this.fullRedraw = true;
            }
        } else if (keyAction == 19) {
            setScreen(8);
        } else if (keyAction == 13 || keyAction == 14 || keyAction == 3 || keyAction == 9) {
            this.nameChoice = this.nameChoice != 0 ? 0 : 1;
        }
    }

    // Multi-tap text entry: keys 1 to 10 cycle through the letters of their charTable row.
    public final void typeLetter(int key) {
        if (this.nameFull) {
            return;
        }
        // Pressing a different letter key while a letter is waiting commits that letter first, as
        // the timeout in expireLetterTimer would.
        if (this.lastKey != key && this.lastKey > -1 && key >= 1 && key <= 10) {
            this.tapLetterCount = 0;
            enteredName = enteredName + this.currentChar;
            ++this.lettersTyped;
            this.tapIndex = 0;
            startMillis = -1L;
        }
        // Nine characters is the name limit; reaching it stops input without taking the new key.
        if (enteredName.length() >= 9) {
            this.lastKey = -1;
            this.nameFull = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            this.lastKey = key;
            startMillis = System.currentTimeMillis();
            // tapLetterCount holds the length of the key's charTable row; it is set only on the first
            // press, since every commit resets it to 0.
            if (this.tapLetterCount == 0) {
                this.tapLetterCount = charTable[key - 1].length;
                stepCounter = 0;
            }
            try {
                this.currentChar = charTable[key - 1][this.tapIndex];
            }
            catch (Exception ex) {
                // Any failure in the lookup falls back to the first letter of the row.
                this.currentChar = charTable[key - 1][0];
            }
            ++this.tapIndex;
            if (this.tapIndex >= this.tapLetterCount) {
                this.tapIndex = 0;
            }
        }
    }

    private void clearImages() {
        // Drops references to the in-game images and fonts; loadFonts builds the money fonts again
        // while offerFont is null.
        this.splashImage = null;
        offerFont = null;
        prizeFont = null;
        this.backdropSprite = null;
    }

    private void enterMinigame() {
        // Only the first call resets the first 40 entries of the three tables to -1 and sets
        // minigamePage to 2; later calls set minigamePage to 1.
        if (this.pickHistoryReady) {
            minigamePage = 1;
        } else {
            minigamePage = 2;
            for (int i = 0; i < 40; ++i) {
                tier1Picks[i] = -1;
                tier2Picks[i] = -1;
                tier3Picks[i] = -1;
            }
            this.pickHistoryReady = true;
            wrappedText = null;
        }
        setScreen(9);
    }

    private void paintReloadScreen(Graphics graphics) {
        this.clearScreen(graphics);
        font.drawAligned(graphics, strings[49], 0, 126, 128, 0, 7, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(graphics, 40, 40);
        // A negative optionOffset counts up to zero as a start delay, and only then does
        // stepCounter start advancing.
        if (this.optionOffset++ < 0) {
            repaintNeeded = true;
            return;
        }
        ++stepCounter;
        if (stepCounter < 2) {
            repaintNeeded = true;
            return;
        }
        // Loading is spread over later frames, so the cleared screen and the message from strings[49]
        // are drawn before any resource is loaded.
        if (stepCounter == 2) {
            this.loadFonts();
        } else if (stepCounter == 4) {
            try {
                // A failed image load is ignored and tickImage stays null.
                this.tickImage = Image.createImage("/tick.png");
            }
            catch (Exception ex) {}
            if (this.challengeMode) {
                int filled = 0;
                // Counts the non-zero grid cells; all 20 filled for the first time, which
                // completedLevels tracks, sets minigamePage 8 and gameCompleted.
                for (int i = 0; i < 20; ++i) {
                    if (this.levelBests[i] == 0) continue;
                    ++filled;
                }
                if (filled == 20 && this.completedLevels != 20) {
                    this.completedLevels = filled;
                    startMillis = System.currentTimeMillis();
                    minigamePage = 8;
                    this.gameCompleted = true;
                } else {
                    minigamePage = 1;
                }
                setScreen(9);
                this.countCompletedRows();
            } else {
                setScreen(8);
            }
        }
        menuMusicEnded = false;
        resumeMusic = true;
        this.menuMusicArmed = true;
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
            this.moreGamesSprite = this.loadFont(0, 0, null);
            releaseResourceTable();
        }
        // The board sprite is checked on its own, so it is loaded even when the fonts are already
        // present.
        if (this.backgroundSprite == null) {
            this.loadBoardSprite();
        }
    }

    private void loadAbFont() {
        if (this.backdropSprite == null) {
            // Makes sure the base fonts exist before the extra font is loaded.
            this.loadFonts();
            loadResourceFile("/ab");
            this.backdropSprite = this.loadFont(0, 0, null);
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
                int moneyLength = ("" + totalPounds).length();
                // Saving also makes the current name the default offered on the next name entry.
                this.playerName = enteredName;
                savedNameLength = this.playerName.length();
                byte[] data = new byte[209 + moneyLength];
                int offset = 0;
                data[offset++] = this.nameSaved ? (byte)1 : (byte)0;
                data[offset++] = this.moreGamesVisited ? (byte)1 : (byte)0;
                for (int i = 0; i < 20; ++i) {
                    offset = this.writeLong(data, offset, this.levelBests[i]);
                }
                offset = this.writeLong(data, offset, this.bestNoDealResult);
                offset = this.writeLong(data, offset, this.worstNoDealResult);
                offset = this.writeLong(data, offset, this.bestDealResult);
                offset = this.writeLong(data, offset, this.worstDealResult);
                offset = this.writeShort(data, offset, totalPence);
                offset = this.writeShort(data, offset, savedNameLength);
                offset = this.writeShort(data, offset, moneyLength);
                offset = this.writeString(data, offset, this.playerName);
                // Skips the unused name bytes so the money text always starts at byte 209.
                if (savedNameLength != 9) {
                    offset += 9 - savedNameLength;
                }
                this.writeString(data, offset, "" + totalPounds);
                // Overwrites the first existing record, or adds one, so the store holds only this
                // single record.
                if (enumeration.hasNextElement()) {
                    int existingId = enumeration.nextRecordId();
                    this.recordStore.setRecord(existingId, data, 0, data.length);
                } else {
                    this.recordStore.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                int offset = 0;
                int existingId = enumeration.nextRecordId();
                byte[] data = this.recordStore.getRecord(existingId);
                this.nameSaved = data[offset++] != 0;
                this.moreGamesVisited = data[offset++] != 0;
                for (int i = 0; i < 20; ++i) {
                    this.levelBests[i] = this.readLong(data, offset);
                    offset += 8;
                }
                this.bestNoDealResult = this.readLong(data, offset);
                offset += 8;
                this.worstNoDealResult = this.readLong(data, offset);
                offset += 8;
                this.bestDealResult = this.readLong(data, offset);
                offset += 8;
                this.worstDealResult = this.readLong(data, offset);
                offset += 8;
                totalPence = this.readShort(data, offset);
                offset += 2;
                savedNameLength = this.readShort(data, offset);
                offset += 2;
                int moneyLength = this.readShort(data, offset);
                offset += 2;
                enteredName = this.playerName = bytesToString(data, offset, savedNameLength);
                // Always skips nine bytes, matching the padding written on save.
                offset += 9;
                totalPounds = Long.parseLong(bytesToString(data, offset, moneyLength));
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
        // The cell number row * 5 + col is used only to check whether col is the last column (4),
        // in which case the search wraps to column 0.
        int cell = col + row * 5;
        int next;
        if (cell + 1 > row * 5 + 4) {
            next = 0;
        } else {
            next = col + 1;
        }
        // The first empty cell found becomes the current slot, with a one-based levelNumber.
        if (this.levelBests[next + row * 5] == 0) {
            levelNumber = row * 5 + next + 1;
            levelCol = next;
            levelRow = row;
            return;
        }
        // Arriving back at the current slot means every cell in the row was filled, so the slot
        // moves to the start of the next row, or parks at cell 20 after row 3.
        if (levelRow == row && levelCol == next) {
            if (row == 3) {
                levelNumber = 20;
                levelCol = 4;
                levelRow = 3;
                return;
            }
            levelNumber = (row + 1) * 5 + 1;
            levelCol = 0;
            levelRow = row + 1;
            return;
        }
        // Tries the next column; from row 1, col 2 with cells 8 and 9 filled and cell 5 empty,
        // this recurses twice and ends at col 0 with levelNumber 6.
        this.findNextSlot(row, next);
    }

    public final void recordRoundResult() {
        if (this.challengeMode) {
            // The current cell takes winnings / 100 only when that value reaches the cell's
            // levelTargets entry and is not below the value already stored.
            if (this.winnings / 100 >= levelTargets[levelNumber - 1] && this.winnings / 100 >= this.levelBests[levelNumber - 1]) {
                this.levelBests[levelNumber - 1] = this.winnings / 100;
            }
            // The slot moves on only when the current cell holds a value and the grid has not yet
            // been recorded as full.
            if (this.levelBests[levelNumber - 1] != 0 && this.completedLevels != 20) {
                this.findNextSlot(levelRow, levelCol);
            }
        }
        // At 100 or more, only whole hundreds are added, so 12345 adds 123 and the 45 is not
        // carried; smaller amounts add up in totalPence.
        if (this.winnings >= 100) {
            totalPounds += this.winnings / 100;
        } else {
            totalPence += this.winnings;
            // Carries one unit per 100; totalPence 70 plus 50 becomes 20 and totalPounds goes up
            // by 1.
            if (totalPence >= 100) {
                totalPence -= 100;
                totalPounds += 1L;
            }
        }
        // dealAccepted decides which stat pair is updated; a pair still at zero is seeded with
        // this balance as both high and low.
        if (this.dealAccepted) {
            if (this.bestDealResult == 0 && this.worstDealResult == 0) {
                this.bestDealResult = this.winnings;
                this.worstDealResult = this.winnings;
            } else if (this.winnings > this.bestDealResult) {
                this.bestDealResult = this.winnings;
            } else if (this.winnings < this.worstDealResult) {
                this.worstDealResult = this.winnings;
            }
        } else if (this.bestNoDealResult == 0 && this.bestNoDealResult == 0) {
            this.bestNoDealResult = this.winnings;
            this.worstNoDealResult = this.winnings;
        } else if (this.winnings > this.bestNoDealResult) {
            this.bestNoDealResult = this.winnings;
        } else if (this.winnings < this.worstNoDealResult) {
            this.worstNoDealResult = this.winnings;
        }
        // Saves after every round so that the grid, total and stats persist.
        this.syncRecords(true);
    }

    /*
     * Implements a game canvas that steps through a loader, splash, text pages, a level-select board
     * and a level loader that runs one step per frame. The page is chosen by minigamePage, which
     * drawMinigame and handleMinigameKey switch on, while screen picks wider states. Key handlers read
     * the shared keyAction and set repaintNeeded to ask for a redraw. Wrapped text is cached in
     * wrappedText, so any code that changes page must null it to force a re-wrap. balanceHistory is kept as
     * ten 8-byte entries in record 1 of the "AMT" record store, written and read through the byte
     * helpers.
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
  private void syncHistoryRecords(boolean save)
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
   * Packs balanceHistory into one 80-byte record, entry i at offset 8*i; any exception is swallowed
   * and the save then does nothing.
   */
  private void saveRecords()
  {
    try
    {
      byte[] record = new byte[10 * 8];
      int pos = 0;
      for (int i = 0; i < 10; i++) {
        pos = writeLong(record, pos, balanceHistory[i]);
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
   * Leaves balanceHistory untouched when the store is empty, e.g. on a first run; if a record is too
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
        balanceHistory[i] = readLong(record, pos);
        pos += 8;
      }
    } catch (Exception ex) {}
  }
  
  /**
   * The logoSprite null check makes the setup run only on the first frame. Each loadResourceFile is
   * paired with releaseResourceTable, so data must be fetched between the two calls.
   */
  private void drawLogoScreen(Graphics g)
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
      pngTemplate = getResourceBytes(0);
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
      g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  private void drawSplashB(Graphics g) {
    clearScreen(g);
    if (splashImage != null)
      g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  /**
   * Wraps resource string 51 once into the shared wrappedText cache and stamps startMillis when it does.
   */
  private void drawFirstNotice(Graphics g) {
    clearScreen(g);
    if (wrappedText == null) {
      wrappedText = font
        .wrapText(strings[51], 128);
      startMillis = System.currentTimeMillis();
    }
    drawLines(g, wrappedText, 7, 2, font, false);
  }
  
  /**
   * Stacks the lines as a block centred on y = 80; on screen 15 all lines are skipped, and they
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
        // On screen state 9 at page 6 with levelWon set, the first line is swapped for labelFont
        // frame 0 while promptBlink is below 3 and frame 1 after that, drawn 2 px higher.
        if ((screen == 9) && (minigamePage == 6) && (levelWon) && (i == 0))
        {
          if (promptBlink < 3) {
            labelFont.drawGroup(g, 0, 64, absY - 2, 0, 0, 0);
          }
          else {
            labelFont.drawGroup(g, 1, 64, absY - 2, 0, 0, 0);
          }
        } else {
          // Anchor 20 is TOP|LEFT with a 4 px inset; anchor 17 is TOP|HCENTER.
          textFont.drawAligned(g, text, leftAligned ? 4 : 0, absY, 128, 160, lineHeight, leftAligned ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER);
        }
      }
      // The step uses a fixed 7 rather than lineHeight; every caller shown passes 7, so the
      // spacing agrees with the centring above.
      absY += (7 + space);
    }
  }
  
  /**
   * Same flow as drawFirstNotice but with resource string 50.
   */
  private void drawSecondNotice(Graphics g) {
    clearScreen(g);
    if (wrappedText == null) {
      wrappedText = font
        .wrapText(strings[50], 128);
      startMillis = System.currentTimeMillis();
    }
    drawLines(g, wrappedText, 7, 2, font, false);
  }
  

  private void drawSoundPrompt(Graphics g)
  {
    clearScreen(g);
    
    font.drawAligned(g, strings[22], 0, 0, 128, 160, 7, Graphics.HCENTER | Graphics.VCENTER);
    drawSoftKeys(g, 41, 42);
  }
  
  /**
   * Anchor 33 is BOTTOM|HCENTER, so the logo's bottom sits on y = 160. The prompt blinks: old
   * timer values 0 to 2 draw it, 3 to 6 hide it, and 6 wraps to 0, giving 3 frames on and 4 off.
   */
  private void drawIntro(Graphics g) {
    g.drawImage(splashImage, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
    if (stepCounter++ < 3) {
      if (pressKeyText == null) {
        pressKeyText = strings[48];
      }
      font.drawText(g, pressKeyText, 64 - (font.measureText(pressKeyText) >> 1), 135);
    }
    else if (stepCounter > 6) {
      stepCounter = 0;
    }
    drawSoftKeys(g, 40, 40);
    tickCountdown();
    repaintNeeded = true;
  }
  
  /**
   * Works only in screen states 7 or 8, with currentSound not 3 and resumeMusic set. When
   * menuMusicArmed is true, it unlocks and plays track 3 at once if musicDelay is at least 10;
   * otherwise it counts musicDelay down, e.g. 2 → 1 → 0 → -1, then resets it to 10 and unlocks. A
   * false menuMusicArmed is only set back to true.
   */
  private void tickCountdown() {
    if (((screen == 8) || (screen == 7)) && 
      (currentSound != 3) && (resumeMusic))
    {
      if (menuMusicArmed) {
        if (musicDelay >= 10) {
          menuMusicEnded = false;
          menuMusicArmed = false;
          playMusicTrack(3);
        } else {
          musicDelay -= 1;
          if (musicDelay < 0) {
            musicDelay = 10;
            menuMusicEnded = false;
            menuMusicArmed = false;
            playMusicTrack(3);
          }
        }
      } else {
        menuMusicArmed = true;
      }
    }
  }
  
  /**
   * No default case, so a minigamePage outside 1 to 8 paints nothing.
   */
  private void drawMinigame(Graphics g) {
    switch (minigamePage)
    {

    case 8: 
      openAboutScreen(g);
      break;
    case 6: 
      paintMessageScreen(g);
      break;
    case 7: 
      paintPriceScreen(g);
      break;
    case 2: 
      drawMinigameIntro(g);
      break;
    case 3: 
      drawQuizGoal(g);
      break;
    case 4: 
      drawQuizLoading(g);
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
  private void handleMinigameKey() {
    switch (minigamePage)
    {

    case 6: 
      handleSoftKey();
      break;
    case 7: 
      handlePriceScreenKey();
      break;
    case 2: 
      handleMinigameIntroKey();
      break;
    case 3: 
      handleQuizGoalKey();
      break;
    case 1: 
      handleBoardKey();
      break;
    case 5: 
      handleQuestionKey();
      break;
    }
  }
  
  private void drawMinigameIntro(Graphics g) {
    clearScreen(g);
    drawBackground(g);
    if (wrappedText == null) {
      wrappedText = font.wrapText(minigameIntroTexts[0], 128);
    }
    drawWrappedList(g, wrappedText, new int[] {0, 0, 128, 160}, 7, 2, 13, font, true);
    drawSoftKeys(g, 36, 35);
  }
  
  /**
   * Keys 18, 17 and 6 open the board, and 19 leaves through setScreen(8); both clear minigameIntroTexts
   * and listScroll.
   */
  private void handleMinigameIntroKey() {
    if ((keyAction == 18) || (keyAction == 17) || (keyAction == 6))
    {
      minigamePage = 1;
      repaintNeeded = true;
      minigameIntroTexts = null;
      listScroll = 0; } else {
      if (keyAction == 19)
      {
        setScreen(8);
        repaintNeeded = true;
        minigameIntroTexts = null;
        listScroll = 0;
      }
      else if ((keyAction == 9) || (keyAction == 14))
      {
        // listScroll stops at length - 13, e.g. 20 lines allow at most 7; 13 lines or fewer never
        // scroll.
        if (listScroll + 13 < wrappedText.length) {
          listScroll += 1;
        }
        repaintNeeded = true;
      }
      else if ((keyAction == 3) || (keyAction == 13))
      {
        if (listScroll > 0) {
          listScroll -= 1;
        }
        repaintNeeded = true;
      } }
  }
  
  private void drawQuizGoal(Graphics g) {
    if (wrappedText == null) {
      // levelNumber is 1-based, so row levelNumber - 1 is the chosen level's shape list, and its length
      // gives both counts in the message.
      int length = levelLayouts[(levelNumber - 1)].length;
      wrappedText = font.wrapText(strings[201] + " " + (length - 1) + " " + strings[202] + " " + length + " " + strings[203], 128);
    }
    clearScreen(g);
    drawBackground(g);
    drawLines(g, wrappedText, 7, 2, font, false);
    drawSoftKeys(g, 36, 35);
  }
  
  /**
   * Clearing wrappedText lets page 4 build its own text; stepCounter was reset to 0 when the
   * board opened this page, so page 4 starts from its first step.
   */
  private void handleQuizGoalKey() {
    if ((keyAction == 18) || (keyAction == 17) || (keyAction == 6))
    {
      wrappedText = null;
      minigamePage = 4;
      repaintNeeded = true;
    }
    else if (keyAction == 19)
    {
      minigamePage = 1;
      repaintNeeded = true;
    }
  }
  
  /**
   * Loads a level over several frames, choosing a step by the old value of stepCounter. Steps
   * 0 and 1 only draw. Step 2 reads the string table that steps 3 and 4 index into, step 3 loads
   * introSprite before step 4 wraps text with it, and step 5 drops quizTexts only after step 4
   * is done with it. loadProgress rises from 40 to 100 along the way.
   */
  private void drawQuizLoading(Graphics g) {
    clearScreen(g);
    font.drawAligned(g, strings[214], 0, 126, 128, 0, 7, Graphics.HCENTER | Graphics.VCENTER);
    

    repaintNeeded = true;
    // Load the level in steps, one per frame
    switch (stepCounter++)
    {
    case 2: 
      wrappedText = null;
      loadProgress = 40;
      clearImages();
      quizTexts = readStringTable("/minigame_7.str");
      break;
    case 3: 
      loadProgress = 50;
      loadResourceFile("/mf");
      introSprite = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$\"");
      
      releaseResourceTable();
      winText = quizTexts[1200];
      loseText = quizTexts[(1201 + (levelNumber - 1))];
      break;
    
    case 4: 
      loadProgress = 60;
      awaitingAnswer = true;
      answerCorrect = false;
      int levelIndex = levelNumber - 1;
      int length = levelLayouts[levelIndex].length;
      questionIds = new int[length];
      questionCount = length;
      questionIndex = 0;rightAnswers = 0;
      wrongAnswers = 0;selectedRow = 1;
      questionLines = new String[questionCount][];
      answerTexts = new String[questionCount][4];
      

      // Picks are asked for with the full length in every group, though each group uses only as
      // many as the level has cells of its kind.
      int[] picksA = pickDistinct(length, 80, tier1Picks, tier1PickCount);
      int[] picksB = pickDistinct(length, 64, tier2Picks, tier2PickCount);
      int[] picksC = pickDistinct(length, 56, tier3Picks, tier3PickCount);
      int idxA = 0;int idxB = 0;int idxC = 0;
      
      for (int i = 0; i < length; i++) {
        if (levelLayouts[levelIndex][i] == 1) {
          // pick / 10 selects a 150-entry block and pick % 10 a column from 0 to 9: pick 23 gives
          // 300 + 3 = 303. Group 2 uses columns 10 to 17 (pick 13 gives 150 + 5 + 10 = 165), and
          // group 3 uses columns 18 to 24 (pick 9 gives 150 + 2 + 18 = 170).
          questionIds[i] = (picksA[idxA] / 10 * 150 + picksA[idxA] % 10);
          // Each group keeps its last 40 picks; once it is full, the oldest pick is shifted out
          // and the new one goes into slot 39, with the count staying at 40.
          if (tier1PickCount < 40) {
            tier1Picks[tier1PickCount] = picksA[idxA];
            tier1PickCount += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              tier1Picks[j] = tier1Picks[(j + 1)];
            }
            tier1Picks[39] = picksA[idxA];
          }
          idxA++;
        }
        else if (levelLayouts[levelIndex][i] == 2) {
          questionIds[i] = (picksB[idxB] / 8 * 150 + picksB[idxB] % 8 + 10);
          if (tier2PickCount < 40) {
            tier2Picks[tier2PickCount] = picksB[idxB];
            tier2PickCount += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              tier2Picks[j] = tier2Picks[(j + 1)];
            }
            tier2Picks[39] = picksB[idxB];
          }
          idxB++;
        }
        else if (levelLayouts[levelIndex][i] == 3) {
          questionIds[i] = (picksC[idxC] / 7 * 150 + picksC[idxC] % 7 + 10 + 8);
          if (tier3PickCount < 40) {
            tier3Picks[tier3PickCount] = picksC[idxC];
            tier3PickCount += 1;
          } else {
            for (int j = 0; j < 39; j++) {
              tier3Picks[j] = tier3Picks[(j + 1)];
            }
            tier3Picks[39] = picksC[idxC];
          }
          idxC++;
        }
      }
      
      questionTextIds = new int[length];answerTextIds = new int[length];correctRows = new int[length];
      
      for (int i = 0; i < length; i++) {
        questionTextIds[i] = (0 + questionIds[i]);
        
        // Each column owns five entries after the block's first 25: four texts, then a number.
        // questionIds 303 gives column 3, answerTextIds = 25 + 300 + 15 = 340, and correctRows is parsed from entry
        // 344. Column 24 reaches entry 149, the block's last.
        int index = questionIds[i] % 150;
        answerTextIds[i] = (25 + questionIds[i] - index + index * 5);
        correctRows[i] = Integer.parseInt(quizTexts[(answerTextIds[i] + 4)].trim());
        
        questionLines[i] = introSprite.wrapText(quizTexts[questionTextIds[i]], 124);
        answerTexts[i][0] = quizTexts[answerTextIds[i]];
        answerTexts[i][1] = quizTexts[(answerTextIds[i] + 1)];
        answerTexts[i][2] = quizTexts[(answerTextIds[i] + 2)];
        answerTexts[i][3] = quizTexts[(answerTextIds[i] + 3)];
      }
      break;
    
    case 5: 
      loadProgress = 70;
      quizTexts = null;
      loadResourceFile("/qu");
      introFont = loadFont(0, 0, null);
      releaseResourceTable();
      break;
    
    case 6: 
      loadProgress = 80;
      wrappedText = null;
      break;
    
    case 7: 
      loadProgress = 100;
      loadResourceFile("/ab");
      backdropSprite = loadFont(0, 0, null);
      releaseResourceTable();
      break;
    // From the next frame on, page 5 paints; stepCounter is left where it is.
    case 8: 
      loadProgress = 100;
      minigamePage = 5;
      quizActive = true;
      bannerShown = true;
      bannerOpening = true;
      bannerHalfHeight = 0;
    }
    

    drawProgressBar(g);
    drawSoftKeys(g, 40, 40);
  }
  
  /**
   * Draws four rows of five 20 px cells at 8,37 with a pitch of 23 by 22. Rows up to completedRows show
   * their cells, while higher rows show one bar with string 213. The selected cell at levelRow,
   * levelCol is then drawn again on top with highlight colours.
   */
  private void drawBoard(Graphics g) {
    int x = 0;int y = 0;
    if (tickImage == null) {
      // A failed load leaves tickImage null, so loading is tried again on the next frame.
      try {
        tickImage = Image.createImage("/tick.png");
      }
      catch (Exception e) {}
    }
    clearScreen(g);
    drawBackground(g);
    
    String text = strings[195];
    font.drawText(g, text, 64 - (font.measureText(text) >> 1), 15);
    
    if (levelBests[(cellIndex(levelRow, levelCol) - 1)] != 0) {
      text = strings[196] + " " + formatThousands(levelBests[(cellIndex(levelRow, levelCol) - 1)] + "\u00a3");
      font.drawText(g, text, 128 - font.measureText(text) >> 1, 138);
    }
    
    fullRedraw = false;
    
    for (int i = 0; i < 4; i++) {
      if (completedRows >= i) {
        for (int j = 0; j < 5; j++) {
          if (levelBests[(j + i * 5)] != 0) {
            g.setColor(filledColors[0]);
            g.fillRect(8 + x + 2, 37 + y + 2, 20 - 3, 20 - 3);
            g.drawImage(tickImage, 8 + x + 20 - 10, 37 + y + 20 - 7, 0);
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
    
    // The soft key labels change with whether the selected level is inside the unlocked range
    // of (completedRows + 1) * 5 cells.
    if (cellIndex(levelRow, levelCol) <= (completedRows + 1) * 5) {
      drawSoftKeys(g, 34, 35);
    } else {
      drawSoftKeys(g, 40, 35);
    }
    int cellX = levelCol * 23;
    int cellY = levelRow * 22;
    
    // edgeMarkPhase cycles from 0 to 2; pulseShade indexes the colour arrays minus one, so it must be
    // at least 1.
    edgeMarkPhase = advanceBlink(0, 2, edgeMarkPhase);
    pulseShade = nextPulseShade(pulseShade);
    
    if (levelBests[(cellIndex(levelRow, levelCol) - 1)] != 0) {
      g.setColor(filledColors[(pulseShade - 1)]);
      g.fillRect(8 + cellX + 2, 37 + cellY + 2, 20 - 3, 20 - 3);
      g.drawImage(tickImage, 8 + cellX + 20 - 10, 37 + cellY + 20 - 7, 0);
    } else {
      g.setColor(emptyColors[(pulseShade - 1)]);
      g.fillRect(8 + cellX + 2, 37 + cellY + 2, 20 - 3, 20 - 3);
    }
    g.setColor(-412398);
    g.drawRect(8 + cellX, 37 + cellY, 20, 20);
    g.setColor(-15040);
    g.drawRect(8 + cellX + 1, 37 + cellY + 1, 20 - 2, 20 - 2);
    

    // Animated marks running along the edges of the selected cell
    g.setColor(-198946);
    // The same edgeMarkOffsets row gives the offset on the top and right edges from column 0 and on the
    // bottom and left edges from column 1.
    g.fillRect(8 + cellX + edgeMarkOffsets[edgeMarkPhase][0], 37 + cellY, 6, 2);
    g.setColor(-198946);
    g.fillRect(8 + cellX + edgeMarkOffsets[edgeMarkPhase][1], 37 + cellY + 20 - 1, 6, 2);
    g.setColor(-198946);
    g.fillRect(8 + cellX + 20 - 1, 37 + cellY + edgeMarkOffsets[edgeMarkPhase][0], 2, 6);
    g.setColor(-198946);
    g.fillRect(8 + cellX, 37 + cellY + edgeMarkOffsets[edgeMarkPhase][1], 2, 6);
    
    text = "" + cellIndex(levelRow, levelCol);
    font.drawText(g, text, 8 + cellX + (20 - font.measureText(text) >> 1), 
      37 + cellY + 6 + 1);
    
    repaintNeeded = true;
  }
  
  /**
   * Counts calls in tickCounter, which all callers share; value goes up on every third call and
   * wraps to 0 when min + value passes max, so 0,2 cycles 0, 1, 2, 0.
   */
  private int advanceBlink(int min, int max, int value) {
    if (tickCounter++ > 1) {
      tickCounter = 0;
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
   * (completedRows + 1) * 5, so with completedRows = 0 only cells 1 to 5 can be reached. levelNumber keeps the target
   * even when the move is refused. Every navigation key resets both sequence counters.
   */
  private void handleBoardKey() {
    switch (keyAction) {
    case 5: 
    case 15: 
      levelCol -= 1;
      if (levelCol < 0) {
        levelCol = 4;
      }
      cheatProgress = 0;
      unlockProgress = 0;
      break;
    case 7: 
    case 16: 
      levelCol += 1;
      if (levelCol > 4) {
        levelCol = 0;
      }
      cheatProgress = 0;
      unlockProgress = 0;
      break;
    case 3: 
    case 13: 
      levelNumber = cellIndex(levelRow - 1, levelCol);
      if (levelNumber > (completedRows + 1) * 5) {
        break;
      }
      
      levelRow -= 1;
      if (levelRow < 0) {
        levelRow = 3;
      }
      cheatProgress = 0;
      unlockProgress = 0;
      break;
    case 9: 
    case 14: 
      levelNumber = cellIndex(levelRow + 1, levelCol);
      if (levelNumber > (completedRows + 1) * 5) {
        break;
      }
      
      levelRow += 1;
      if (levelRow > 3) {
        levelRow = 0;
      }
      cheatProgress = 0;
      unlockProgress = 0;
      break;
    case 6: 
    case 17: 
    case 18: 
      levelNumber = cellIndex(levelRow, levelCol);
      if (levelNumber <= (completedRows + 1) * 5) {
        stepCounter = 0;
        loadProgress = 0;
        wrappedText = null;
        minigamePage = 3;
        cheatProgress = 0;
        unlockProgress = 0;
      }
      break;
    case 19: 
      levelRow = 0;
      levelCol = 0;
      screen = 21;
      setScreen(8);
      cheatProgress = 0;
      unlockProgress = 0;
      break;
    case 1: 
    case 2: 
    case 4: 
    case 8: 
    case 10: 
    case 11: 
    case 12: 
      // Track two secret key sequences; the second one unlocks all rows
      if (!cheatEnabled) {
        // Each flag latches once set, which stops further matching of its sequence; completing
        // unlockSequence raises the limit to (3 + 1) * 5 = 20.
        if (cheatSequence[cheatProgress] == keyAction) {
          cheatProgress += 1;
          if (cheatProgress >= cheatSequence.length) {
            cheatEnabled = true;
          }
        }
        else {
          cheatProgress = 0;
        }
      }
      if (!allRowsUnlocked) {
        if (unlockSequence[unlockProgress] == keyAction) {
          unlockProgress += 1;
          if (unlockProgress >= unlockSequence.length) {
            allRowsUnlocked = true;
            completedRows = 3;
          }
          
        }
        else
        {
          unlockProgress = 0;
        }
      }
      break;
    }
  }

    /*
     * Runs a game screen on a Canvas with four selectable answer rows, loads packed resource files,
     * builds PNG images in memory from raw pixel bytes, and plays MIDI tracks. Key handlers such as
     * handleQuestionKey change shared fields like selectedRow, awaitingAnswer, bannerShown, questionIndex and
     * wrappedText, and the paint methods read them on the next frame and set repaintNeeded to ask for another.
     * Confirming a row starts a colour flash in animateSelection, which then moves to the next page,
     * ends the round with levelWon set, or sets minigamePage. Image building writes into the shared
     * pngBytes buffer through pngWritePos and chunkStart, so its helpers must be called in order and
     * never overlap.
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
    * Draws one of two views. With bannerShown false it draws the page's label text and the four
    * rows; with it true it draws a black banner growing from bannerCenterY that shows the page number.
    * Example: bannerHalfHeight goes 0, 2, ..., 14 and then stops, giving a 28-pixel band from y 66 to 94.
    */
   private void paintPlayfield(Graphics graphics)
   {
      clearScreen(graphics);
      // Anchor 20 is Graphics.TOP | LEFT, so the image is placed at the screen's top-left corner.
      if ( introImage != null )
         graphics.drawImage( introImage, 0, 0, Graphics.TOP | Graphics.LEFT );
      else
         drawMenuBackground( graphics );
      if ( !bannerShown ) {
         graphics.setColor( 196, 33, 0 );
         graphics.fillRect( 0, 2, 128, 52 );
         introFont.drawGroup( graphics, 0, 0, 2, 0, 0, 0 );
         drawLabelBlock( graphics, questionLines[questionIndex], 3, 3 );
         if ( cheatEnabled ) {
            graphics.setColor( -1 );
            graphics.drawString( correctRows[questionIndex] + "", 1, 1, Graphics.TOP | Graphics.LEFT );
         }

         int selected = selectedRow;
         int page = questionIndex;
         // nextPulseShade's result indexes titleGradient with pulseShade - 1, so it must be at least 1.
         if ( awaitingAnswer ) {
            pulseShade = nextPulseShade( pulseShade );
            graphics.setColor( titleGradient[pulseShade - 1] );
            graphics.fillRect( rowLeft[selected - 1], itemY[selected - 1], 126, 12 );
         } else {
            graphics.setColor( 0, 68, 196 );
            graphics.fillRect( rowLeft[selected - 1], itemY[selected - 1], 126, 12 );
            animateSelection( graphics );
         }

         // Only unselected rows get the plain fill here, but every row gets its outline and its
         // trimmed text from answerTexts for the page.
         for(int row = 0; row < 4; row++ ) {
            if ( selected - 1 != row ) {
               graphics.setColor( 0, 68, 196 );
               graphics.fillRect( rowLeft[row], itemY[row], 126, 12 );
            }

            graphics.setColor( -6062011 );
            graphics.drawRect( rowLeft[row], itemY[row], 126, 12 );
            introSprite.drawText( graphics, answerTexts[page][row].trim(), 4, itemY[row] + 3 );
         }

         // The pointer frame moves every third paint; pointerFrame cycles 0 to 3, giving sprite groups 2
         // to 5.
         if ( tickCounter++ > 1 ) {
            tickCounter = 0;
            pointerFrame++;
            if ( 2 + pointerFrame > 5 )
               pointerFrame = 0;
         }

         introFont.drawGroup( graphics, 2 + pointerFrame, itemX[selected - 1], itemY[selected - 1], 0, 0, 0 );
         drawSoftKeys( graphics, 34, 38 );
         toggleBlinkTimer();
      } else {
         graphics.setColor( 0 );
         graphics.fillRect( 0, bannerCenterY - bannerHalfHeight, 128, bannerHalfHeight * 2 );
         graphics.setColor( -867764 );
         graphics.drawLine( 0, bannerCenterY - bannerHalfHeight, 128, bannerCenterY - bannerHalfHeight );
         graphics.drawLine( 0, bannerCenterY + bannerHalfHeight, 128, bannerCenterY + bannerHalfHeight );
         if ( !bannerOpening ) {
            // Subtraction binds tighter than >>, so x is (128 - width) / 2; a width of 40 centres
            // at 44.
            font.drawText( graphics, strings[212] + " " + (questionIndex + 1), 128 - font.measureText( strings[212] + " " + (questionIndex + 1) ) >> 1, 76 );
            drawSoftKeys( graphics, 36, 38 );
         } else if ( bannerHalfHeight < 13 ) {
            bannerHalfHeight += 2;
         } else {
            bannerOpening = false;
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
    * 19 sets screen 22 with menuSelection 15.
    */
   private void handleQuestionKey()
   {
      if ( !awaitingAnswer || bannerOpening )
         return;

      if ( bannerShown && !bannerOpening ) {
         if ( keyAction == 6 || keyAction == 17 || keyAction == 18 ) {
            bannerShown = false;
         } else if ( keyAction == 19 ) {
            menuSelection = 15;
            screen = 22;
         }

         return;

      }

      switch(keyAction)
      {
         case 3:
         case 13:
            moveSelection( -1 );
            break;

         case 9:
         case 14:
            moveSelection( 1 );
            break;

         case 4:
            if ( questionScroll > 0 )
               questionScroll--;
            break;

         case 10:
            // Scrolling down stops once the three-line window shows the last line; with 5 lines,
            // questionScroll tops out at 2.
            if ( questionScroll + 3 < questionLines[questionIndex].length )
               questionScroll++;
            break;

         case 6:
         case 17:
         case 18:
            // Compares the confirmed row with the page's row from correctRows, then picks the flash
            // colours and track 4 or 5 to match.
            int index = correctRows[questionIndex];
            awaitingAnswer = false;
            stepCounter = 0;
            if ( index == selectedRow ) {
               answerCorrect = true;
               flashColors = rightFlashColors;
               playMusicTrack( 4 );
            } else {
               flashColors = wrongFlashColors;
               playMusicTrack( 5 );
               answerCorrect = false;
            }
            break;

         case 19:
            menuSelection = 15;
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
      selectedRow += delta;
      if ( selectedRow > 4 )
         selectedRow = 1;
      else if ( selectedRow < 1 )
         selectedRow = 4;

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

      // Reads lines[questionScroll] onward; shorter lists work because handleQuestionKey never raises
      // questionScroll above 0 when there are three lines or fewer.
      for(int line = questionScroll; line < questionScroll + count; line++) {
         // In screen 15 the text is skipped but the cursor still advances, so the arrows
         // below keep their place.
         if ( screen != 15 )
            sprite.drawAligned( graphics, lines[line], x, cursorY, rect[2], rect[3], txtH, Graphics.TOP | Graphics.HCENTER );

         cursorY += txtH + lineSpace;

      }

      // The down arrow shows when lines remain below the window, and the up arrow when it is
      // scrolled.
      if ( questionScroll + 3 < lines.length )
         introSprite.drawCell( graphics, 1, 0, 57, 41, 0, 0, 0 );

      if ( questionScroll > 0 )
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
         graphics.fillRect( rowLeft[selectedRow - 1], itemY[selectedRow - 1], 126, 12 );
      } else {
         selectedRow = 1;
         revealStep = 0;
         awaitingAnswer = true;
         questionScroll = 0;
         // After a correct answer, the round ends with levelWon set once rightAnswers reaches
         // questionCount - 1; it also ends on the last page, and otherwise it opens the next page's
         // banner.
         if ( answerCorrect ) {
            rightAnswers++;
            if ( rightAnswers >= questionCount - 1 ) {
               levelWon = true;
               minigamePage = 6;
            } else if ( questionIndex >= questionCount - 1 ) {
               levelWon = false;
               minigamePage = 6;
            } else {
               questionIndex++;
               bannerShown = true;
               bannerOpening = true;
               bannerHalfHeight = 0;
            }
         } else {
            // A first miss still moves on to the next page; the second (wrongAnswers 2) or a miss
            // on the last page ends the round with levelWon false.
            wrongAnswers++;
            if ( questionIndex < questionCount - 1 && wrongAnswers < 2 ) {
               questionIndex++;
               bannerShown = true;
               bannerOpening = true;
               bannerHalfHeight = 0;
            } else {
               levelWon = false;
               minigamePage = 6;
            }
         }
         answerCorrect = false;
      }

      if ( stepCounter++ > 1 ) {
         revealStep++;
         stepCounter = 0;
      }
      blinkPhase = 0;

   }

   /**
    * Builds wrappedText once from winText when levelWon is set, or from loseText, wrapped to 128
    * pixels. On the levelWon path the renderers are dropped, resource file /c is loaded,
    * labelFont is built while the table is present, and the table is then released.
    */
   private void paintMessageScreen(Graphics graphics)
   {
      if ( wrappedText == null ) {
         String text = null;
         if ( levelWon ) {
            text = winText;
            releaseRenderers();
            loadResourceFile( "/c" );
            labelFont = loadFont( 0, 0, null );
            releaseResourceTable();
         } else {
            text = loseText;
         }
         wrappedText = font.wrapText( text, 128 );
      }
      clearScreen( graphics );
      drawBackground( graphics );
      if ( levelWon ) {
         // Each frame scatters 100 random 3-pixel dots coloured from confettiColors[0..9]; the -3 lets
         // dots overlap the left and top edges.
         for(int i = 0; i < 10; i++ )
            for(int j = 0; j < 10; j++ ) {
               graphics.setColor( confettiColors[j] );
               graphics.fillArc( ( Math.abs( random.nextInt() ) % 128 ) - 3, ( Math.abs( random.nextInt() ) % 160 ) - 3, 3, 3, 0, 360 );
            }

         if ( promptBlink++ > 6 )
            promptBlink = 0;
      }
      drawLines( graphics, wrappedText, 7, 2, font, false );
      drawSoftKeys( graphics, 36, 38 );
      repaintNeeded = true;

   }

   /**
    * On a confirm key, clears wrappedText so the next message is rewrapped and drops the renderers.
    * It sets minigamePage 7 after a won level, or otherwise minigamePage 1 with fullRedraw, also
    * dropping backdropSprite.
    */
   private void handleSoftKey()
   {

      switch(keyAction)
      {
         case 17:
         case 6:
         case 18:
            wrappedText = null;
            if ( levelWon ) {
               minigamePage = 7;
               labelFont = null;
               releaseRenderers();
            } else {
               minigamePage = 1;
               fullRedraw = true;
               labelFont = null;
               backdropSprite = null;
               releaseRenderers();
            }
            break;

         case 19:
            menuSelection = 15;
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
      quizTexts = null;
      introSprite = null;
   }

   private void paintPriceScreen(Graphics graphics)
   {
      if ( wrappedText == null ) {
         // The message is strings[210], then the amount from levelTargets[levelNumber - 1] behind
         // the Latin-1 pound sign (octal 243), passed through formatThousands and normalizePrice,
         // then strings[211]; levelNumber must be at least 1.
         String text = strings[210] + " " + normalizePrice( formatThousands( "\243" + levelTargets[levelNumber - 1] ) ) + strings[211];
         wrappedText = font.wrapText( text, 128 );
      }
      clearScreen( graphics );
      drawBackground( graphics );
      drawLines( graphics, wrappedText, 7, 2, font, false );
      drawSoftKeys( graphics, 36, 38 );

   }

   /**
    * On confirm, drops the renderers and calls setScreen(18) with loadProgress zeroed before the call
    * and set to 10 after it.
    */
   private void handlePriceScreenKey()
   {
      switch(keyAction)
      {
         case 17:
         case 6:
         case 18:
            loadProgress = 0;
            introImage = null;
            introFont = null;
            quizTexts = null;
            introSprite = null;
            setScreen( 18 );
            loadProgress = 10;
            quizActive = false;
            break;

         case 19:
            menuSelection = 15;
            screen = 22;
            break;
      }
      repaintNeeded = true;
   }

   private void openAboutScreen(Graphics graphics)
   {
      // Passes straight on to state 16 the first time it paints.
      setScreen( 16 );
      repaintNeeded = true;
   }

   private void drawCompletionMessage(Graphics graphics)
   {
      clearScreen( graphics );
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
      // moreGamesVisited makes syncRecords(true) run only the first time.
      if ( System.currentTimeMillis() - startMillis > 5000L ) {
         if ( !moreGamesVisited ) {
            moreGamesVisited = true;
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
         resourceCount = resourceStream.read() & 0xff;
         resourceCount += ( resourceStream.read() & 0xff ) << 8;
         resourceOffsets = new int[resourceCount];
         for(int i = 0; i < resourceCount; i++ ) {
            resourceOffsets[i] = resourceStream.read() & 0xff;
            resourceOffsets[i] += ( resourceStream.read() & 0xff ) << 8;
            resourceOffsets[i] += ( resourceStream.read() & 0xff ) << 16;
            resourceOffsets[i] += ( resourceStream.read() & 0xff ) << 24;
         }

         resourceData = new byte[resourceCount][];
         // Block i spans from offset i to offset i + 1, so the last offset marks the end and the
         // last entry is never filled; a size of zero or less leaves the entry null.
         for(int i = 0; i < resourceCount - 1; i++ ) {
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
      resourceData = null;
      resourceCount = 0;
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
      pngBytes[pngWritePos++] = (byte) ( ( value >> 24 ) & 0xff );
      pngBytes[pngWritePos++] = (byte) ( ( value >> 16 ) & 0xff );
      pngBytes[pngWritePos++] = (byte) ( ( value >> 8 ) & 0xff );
      pngBytes[pngWritePos++] = (byte) ( value & 0xff );
   }

   /**
    * chunkStart points at the four type bytes because the PNG CRC covers the type and data but not
    * the length.
    */
   public static final void writeChunkHeader(int srcOffset, int length)
   {
      writeBigEndianInt( length );
      chunkStart = pngWritePos;
      System.arraycopy( pngTemplate, srcOffset, pngBytes, pngWritePos, 4 );
      pngWritePos += 4;
   }

   public static final void writeHeaderChunk(int width, int height)
   {
      // The header chunk goes right after the 8-byte signature: 4 bytes length, 4 type, 13 data
      // and 4 CRC, ending at 33.
      pngWritePos = 8;
      writeChunkHeader( 0, 13 );
      writeBigEndianInt( width );
      writeBigEndianInt( height );
      // The remaining 5 header bytes are copied unchanged from pngTemplate[20..24].
      System.arraycopy( pngTemplate, 20, pngBytes, pngWritePos, 5 );
      pngWritePos += 5;
      writeBigEndianInt( computeCrc32( pngBytes, chunkStart, pngWritePos - chunkStart, 0 ) );
   }

   // zlib header followed by one stored (uncompressed) deflate block
   public static final void writeZlibStart(int width, int height)
   {
      // One filter byte per row plus one byte per pixel; a 16 x 16 image gives 272.
      pixelBytesLeft = width * height + height;
      // The data is 2 zlib header bytes, 5 stored-block header bytes, the payload and a 4-byte
      // Adler-32, hence the + 11.
      writeChunkHeader( 12, pixelBytesLeft + 11 );
      pngBytes[pngWritePos++] = 120;
      pngBytes[pngWritePos++] = -38;
      pngBytes[pngWritePos++] = 1;
      // LEN is little-endian and NLEN is its complement: 272 gives 10 01 then EF FE. A stored
      // block holds at most 65535 bytes, which limits image size.
      pngBytes[pngWritePos++] = (byte) pixelBytesLeft;
      pngBytes[pngWritePos++] = (byte) ( pixelBytesLeft >>> 8 );
      pngBytes[pngWritePos++] = (byte) ~pixelBytesLeft;
      pngBytes[pngWritePos++] = (byte) ( ~pixelBytesLeft >>> 8 );
   }

   public static final Image buildPngImage(int paletteIndex, boolean direct, byte[] pixels, int width, int height, int transform)
   {
      if ( width == 0 || height == 0 )
         return null;

      // Frame bytes are placed at 33, right after the header chunk. The direct path returns with
      // the length pngWritePos already holds.
      System.arraycopy( paletteChunks[paletteIndex], 0, pngBytes, 33, paletteChunkLength );
      if ( direct )
         return Image.createImage( pngBytes, 0, pngWritePos );

      pngWritePos = 33 + paletteChunkLength;
      int start = pngWritePos;
      // The signature and header chunk are written after the frame copy; they fill bytes 0 to 32,
      // so they don't overlap it, and pngWritePos is restored afterward.
      System.arraycopy( pngTemplate, 25, pngBytes, 0, 8 );
      writeHeaderChunk( width, height );
      pngWritePos = start;
      writeZlibStart( width, height );
      int dataStart = pngWritePos;
      // Each row starts with filter byte 0. Transform 0 copies rows as they are, 1 reverses each
      // row (width 4: pixels 3, 2, 1, 0), 2 reverses row order, and 3 does both.
      switch(transform & 3)
      {
         case 0:
            for(int row = 0; row < height; row++ ) {
               pngBytes[pngWritePos++] = 0;
               System.arraycopy( pixels, row * width, pngBytes, pngWritePos, width );
               pngWritePos += width;
            }

            break;

         case 1:
            for(int row = 0; row < height; row++ ) {
               int pos = ( row + 1 ) * width;
               pngBytes[pngWritePos++] = 0;
               for(int col = 0; col < width; col++ ) {
                  pngBytes[pngWritePos++] = pixels[--pos];
               }

            }

            break;

         case 2:
            for(int row = 0; row < height; row++ ) {
               pngBytes[pngWritePos++] = 0;
               System.arraycopy( pixels, ( height - row - 1 ) * width, pngBytes, pngWritePos, width );
               pngWritePos += width;
            }

            break;

         case 3:
            for(int row = 0; row < height; row++ ) {
               int pos = ( height - row ) * width;
               pngBytes[pngWritePos++] = 0;
               for(int col = 0; col < width; col++ ) {
                  pngBytes[pngWritePos++] = pixels[--pos];
               }

            }

            break;
      }
      // Adler-32 over the raw scanlines
      long adler1 = 1L;
      long adler2 = 0L;
      while (pixelBytesLeft > 0)
      {
         // The sums are reduced modulo 65521 at least every 5552 bytes, the zlib bound that keeps
         // them within 32 bits; pixelBytesLeft ends at zero.
         int chunk = pixelBytesLeft < 5552 ? pixelBytesLeft : 5552;

         pixelBytesLeft -= chunk;
         while(chunk-- > 0) {
            adler1 += pngBytes[dataStart++] & 0xff;

            adler2 += adler1;
         }
         adler1 %= 65521L;
         adler2 %= 65521L;
      }
      writeBigEndianInt( (int) ( ( adler2 << 16 ) | adler1 ) );
      // chunkStart still marks the data chunk's type set in writeZlibStart, so the CRC covers the
      // type, zlib header, rows and Adler value.
      writeBigEndianInt( computeCrc32( pngBytes, chunkStart, pngWritePos - chunkStart, 0 ) );
      // Appends a fixed 12-byte closing chunk from pngTemplate[33..44].
      System.arraycopy( pngTemplate, 33, pngBytes, pngWritePos, 12 );
      pngWritePos += 12;
      return Image.createImage( pngBytes, 0, pngWritePos );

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
      if ( !soundOn )
         return;

      stopMusic();
      try {
         InputStream stream;
         if ( ( stream = "a".getClass().getResourceAsStream( "/" + track ) ) != null ) {
            if ( trackFormats[track] == 0 )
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
      if ( player != null && player.getState() != Player.CLOSED )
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
      // Only the end of track 3 sets menuMusicEnded.
      if ( event == PlayerListener.END_OF_MEDIA && currentSound == 3 )
         menuMusicEnded = true;

   }
}
