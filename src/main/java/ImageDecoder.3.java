/*
 * Runs a canvas-based prize game: 26 cell values are shown in two columns of 13, the player opens
 * cells with a cursor, and the game then reveals and offers a computed price that the player
 * accepts or refuses. Key handlers such as checkFull and updateTimers set shared state like
 * gridCase, gameMode and phase. Tick methods such as advanceCountdown and updateState step frame
 * counters and move between phases. Paint methods such as paintPhase and paintScreen2 draw from
 * that same state, and the dirty and clearText flags decide when a region is fully redrawn. Almost
 * all of this state is static and shared by every method.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ImageDecoder extends Canvas implements Runnable, PlayerListener
{
    public static boolean fullRepaint = true;
    public boolean enabled = true;
    public static boolean repaintNeeded = true;
    public static boolean paused = false;
    public static boolean quitRequested = false;
    public static int lastKeyCode = -1;
    public static final int[] startValues = {1, 1, 10};
    /**
     * Parallel to animDelays entry for entry (11 each); phase 5 jumps straight to the last frame.
     */
    public static final int[] animFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] scoreTable;
    private static int textProgress;
    private static boolean clearText;
    public boolean dirty = true;
    /**
     * Per-offer multipliers in thousandths, indexed by dealCount in getPrice.
     */
    private static final int[] offerFactors;
    /**
     * Starts at 1 and rises by one on every getPrice call, so each offer uses the next factor.
     */
    private int dealCount = 1;
    /**
     * Slots 0..4 and 5..9 are the slider shades for the two buttons; slots 1, 7 and 10 are fixed
     * fills.
     */
    public static final int[] colorTable;
    /**
     * Kept in 1..5 by moveSlider, so colorTable[sliderValue - 1] and colorTable[sliderValue + 4]
     * stay in their 0..4 and 5..9 bands.
     */
    public static int sliderValue;
    /**
     * Direction flag for moveSlider: false while the value climbs, true while it falls.
     */
    public boolean unlockedSlider = false;
    public boolean blinkCursor = false;
    public boolean callActive = false;
    public static boolean leftSelected;
    public static int lr;
    private static int stageFlags;
    private static int animFrame;
    private static int lineScroll;
    private static int textOffset;
    private int dealIndex = 0;
    public boolean menuOpen = false;
    public Graphics offscreenGraphics = null;
    public boolean playing = false;
    private static int cardScrollX;
    private static int pageOffset;
    private static int cardW;
    private static int pageHeight;
    private boolean keyHeld = false;
    private boolean keyRepeat = false;
    public Image bufferImage = null;
    private SpriteFont introSprite = null;
    public static final int[] frameOffsets;
    private static int holdCounter;
    public static final int[] rewardValues;
    public int[] values;
    public String[] labels;
    public int statTotal = 0;
    public int statCount = 0;
    public int statBest = 0;
    public int statLast = 0;
    public int statRounds = 0;
    public int selectedIndex = -1;
    private RecordStore recordStore = null;
    private int lastBalance = 0;
    public static int menuIndex;
    public static final int[] posTableX;
    public static final int[] posTableY;
    public static final int[] sizeTable;
    public static int soundSetting;
    public static int vibrationSetting;
    public static int languageSetting;
    public int menuCursor = 0;
    public int menuScroll = 0;
    public static String[] strings;
    public int currentTrack = -1;
    public static String[] wrappedLines;
    public static int frameCounter;
    public static Random random;
    public static int linesPerPage;
    public static int cashIndex;
    public static SpriteFont font;
    private SpriteFont textWrapper = null;
    private SpriteFont labelFont = null;
    private SpriteFont cursorSprites = null;
    private SpriteFont coinSprites = null;
    private SpriteFont animationSprites = null;
    private SpriteFont bottomBar = null;
    private SpriteFont bgImage = null;
    private SpriteFont buttonSprites2 = null;
    private SpriteFont cellSprites = null;
    private static SpriteFont bFont;
    private int screen = 1;
    private static boolean gameOver2;
    private static boolean drawMessage;
    private static boolean gameStarted;
    private static int offerRound;
    private static int gridScore;
    private static int gridCost;
    private static int levelNumber;
    private static int difficulty;
    private static String statusLine;
    private static String messageText;
    private int messageOffset = 0;
    private int statusWidth = 0;
    private int messageY = 0;
    private int messageWidth = 0;
    /**
     * One flag per cell index 0..25; getPrice counts a cell's value only while its flag is false.
     */
    public static final boolean[] unlocked;
    public static final int[] caseValueIndex;
    /**
     * Holds 1-based case numbers by cursor column and row; checkFull subtracts 1 before looking
     * them up in caseValueIndex.
     */
    public static final int[][] matrixCased;
    /**
     * Indices 0..12 fill the left column and 13..25 fill the right column.
     */
    public static final int[] cellValues;
    private static int cursorCol;
    private static int cursorRow;
    private static int lastCol;
    private static int lastRow;
    public static int slideOffset;
    /**
     * Counts blink steps of the opened cell; once it passes 4, advanceCountdown starts its hold
     * timer.
     */
    private static int blinkPhase;
    /**
     * While a cell is being revealed, this holds that cell's y position, set by paintNumberGrid
     * and read by paintDetail.
     */
    private static int animStep;
    /**
     * Index of the cell being revealed, or -1 when none is.
     */
    private static int gridCase;
    /**
     * Sub-step counter inside phase 7, advanced by updateState.
     */
    private static int leftSpace;
    /**
     * Index of the last character of the offer text; 0 means the panel has not been drawn yet.
     */
    private static int endX;
    private static byte gameMode;
    private static byte phase;
    /**
     * Current offer, set from getPrice.
     */
    public static int cards;
    /**
     * Highest offer produced so far.
     */
    public static int bestScore2;
    public static boolean firstRun;
    /**
     * Index of the last offer character drawn in phase 7.
     */
    public int revealedChars = 0;
    private int loadStage = 6;

    public final int getPrice()
    {
        // The divisor is the number of cases counted by getScore plus one. Every term below is
        // divided by it before the terms are summed.
        int cases = getScore() + 1;
        // The chosen cell's own value: cells at index above -1 are scaled by 100. Example: value
        // 10 with 5 cases gives 10*100/5 = 200.
        long prize = gridScore > -1 ? (long) (cellValues[Math.abs(gridScore)] * 100 / cases) : cellValues[Math.abs(gridScore)] / cases;

        // Adds every cell whose unlocked flag is false, each scaled by 100 and divided separately
        // with integer division.
        for (int c = 25; c >= 0; c--)
        {
            int value;
            if (c < 0)
                value = cellValues[c];
            else
                value = 100 * cellValues[c];
            prize += (long) (value * (unlocked[c] ? 0 : 1) / cases);
        }

        // Applies the factor for this offer. Because dealCount then rises, calling getPrice twice
        // uses two different factors.
        prize = prize * offerFactors[dealCount] / 1000L;
        dealCount++;
        // Rounds down to a multiple of 100 once above 100. Example: 6172 becomes 6100. A result of
        // 0 is raised to 1 so an offer is never zero.
        if (prize > 100L)
            prize = prize - prize % 100L;
        if (prize == 0L)
            prize = 1L;
        if (bestScore2 < prize)
            bestScore2 = (int) prize;
        return (int) prize;
    }

    private void checkFull()
    {
        // Navigation keys act only on the grid screens and only when no message or game-over state
        // is showing. The last cursor position is kept for redraw.
        if (!drawMessage && !gameOver2 && screen > 1)
        {
            lastCol = cursorCol;
            lastRow = cursorRow;
            switch (lastKeyCode)
            {
            case 3:
            case 13:
                moveVertical(-1);
                return;

            case 5:
            case 15:
                moveHorizontal(-1);
                return;

            case 6:
            case 17:
                // When gridScore is set, this opens the cell under the cursor. The cursor's case
                // number is turned into a cell index, and screen 3 with gameMode 1 then draws the
                // grid once before switching to the reveal.
                if (gridScore != -1)
                {
                    drawMessage = true;
                    loadStage = 6;
                    frameCounter = 0;
                    screen = 3;
                    gameMode = 1;
                    gridCase = caseValueIndex[matrixCased[cursorCol][cursorRow] - 1];
                    playMusicTrack(10);
                } else
                {
                    // When gridScore is -1 there is no chosen cell yet, so this key selects one
                    // instead of opening it.
                    selectCard();
                    stageFlags |= 0x20;
                    dirty = true;
                    clearText = true;
                    stopMusic();
                }
                lastCol = cursorCol;
                lastRow = cursorRow;
                repaintNeeded = true;
                return;

            case 7:
            case 16:
                moveHorizontal(1);
                return;

            case 9:
            case 14:
                moveVertical(1);
                return;

            case 18:
                showMenu();
                return;

            case 19:
                gridCase = -1;
                frameCounter = 0;
                setScreen(3);
                gameMode = 1;
                gridCase = -1;
                break;

            default:
                break;
            }
        }
    }

    private void paintPhase(Graphics g)
    {
        fullRepaint = true;
        // Mode 1 redraws the whole grid on every frame. Mode 2 redraws it only when dirty, then
        // draws the revealed cell on top.
        if (gameMode == 1)
        {
            drawBase(g);
            paintNumberGrid(g);
        }
        if (gameMode == 2)
        {
            if (dirty)
            {
                drawBase(g);
                paintNumberGrid(g);
                clearText = false;
                dirty = false;
            }
            paintDetail(g);
            // Keeps the reveal animating by asking for another frame.
            repaintNeeded = true;
        }
    }

    private void paintNumberGrid(Graphics g)
    {
        int yPos = 2;
        drawBase(g);
        // Row j draws cell j at x 0..51 and cell j+13 at x 75..126, 11 px apart. For example, row
        // 4 sits at y 2+4*11 = 46.
        for (int j = 0; j < 13; j++)
        {
            try
            {
                String s2;
                // The cell being revealed is skipped here; its y is saved in animStep so
                // paintDetail can draw it sliding.
                if (j != gridCase)
                {
                    if (j < 0)
                        s2 = cellValues[j] + "P";
                    else
                        s2 = cellValues[j] + "£";
                    drawOption(g, j, j, 0, yPos, 51, s2, 0, unlocked[j] && j != gridScore);
                } else
                {
                    animStep = yPos;
                }
                if (j + 13 != gridCase)
                {
                    s2 = cellValues[j + 13] + "£";
                    drawOption(g, j + 13, j + 13, 75, yPos, 126, s2, 1, unlocked[j + 13] && j + 13 != gridScore);
                } else
                {
                    animStep = yPos;
                }
                yPos += 11;
            }
            catch (Exception e) { }
        }

        if (screen != 2 && screen != 1)
        {
            // The first full grid draw on screen 3 hands over to gameMode 2, which starts the
            // reveal.
            if (screen == 3)
            {
                gameMode = 2;
                repaintNeeded = true;
            }
            return;
        }
        drawCornerMarks(g, 40, 35);
    }

    private void paintDetail(Graphics g)
    {
        int index = gridCase;
        int yPos = animStep;

        int scrollX = slideOffset;

        // The slide is capped at 48 px, which is just under the 53 px cell width.
        if (scrollX > 48)
            scrollX = 48;

        String s;
        if (gridCase < 13)
        {
            if (gridCase < 0)
                s = cellValues[gridCase] + "P";
            else
                s = cellValues[gridCase] + "£";
            // Clips to the cell's row and repaints the background to erase the previous slide
            // position, then restores the full 128x160 clip.
            g.setClip(0, yPos, 53, 9);
            drawBase(g);
            drawBase(g);
            g.setClip(0, 0, 128, 160);
            // Left-column cells slide left and are drawn enabled only after blinkPhase passes 2.
            drawOption(g, gridCase, index, -scrollX, yPos, -scrollX + 53 - 2, s, 0, blinkPhase > 2);
            drawHighlight(g, -scrollX, yPos);
            return;
        }
        s = cellValues[gridCase] + "£";
        g.setClip(75, yPos, 53, 9);
        drawBase(g);
        drawBase(g);
        g.setClip(0, 0, 128, 160);
        // Right-column cells slide right by the same amount.
        drawOption(g, gridCase, index, 128 + scrollX - 53, yPos, 128 + scrollX - 2, s, 1, blinkPhase > 2);
        drawHighlight(g, 75 + scrollX, yPos);
    }

    private void drawHighlight(Graphics g, int xPos, int yPos)
    {
        // Draws the outline only at blinkPhase 0 and 2, which makes it flash.
        if (blinkPhase <= 2 && blinkPhase % 2 == 0)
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
            cellSprites.drawFrameRegion(g, 0, enabled ? 0 : 1, posX, posY, 0, 0, 0);
        } else {
            cellSprites.drawFrameRegion(g, 0, enabled ? 0 : 1, posX, posY, 0, 0, 0);
        }
        String sss;
        // The value text is normalized and grouped, and its last character is replaced by the
        // pound sign. The result is right-aligned so it ends at posX2.
        s = formatThousands(normalizePrice(s));
        sss = s.substring(0, s.length() - 1) + "£";
        if (i < 13) {
            posX = posX2 - coinSprites.stringWidth(sss);
        } else {
            posX = posX2 - coinSprites.stringWidth(sss);
        }
        coinSprites.drawString(g, sss, posX, posY + 4 - 3 + 0);
    }

    private void showRemaining()
    {
        // Counts the cells still to open: 26 minus the case count. Example: 3 left picks
        // strings[90], since 3 is not 1 but is under 5.
        int x = 26 - (getScore() + 1);

        String s = replaceAll(strings[88], "%N", x + "");
        String ss = x == 1 ? s + strings[89] + "^" + lucky() : x < 5 ? s + strings[90] + "^" + lucky() : s + strings[91] + "^" + lucky();
        showScrollText(-1, ss, 120, 2);
        // Clears key state so a key held earlier does not act on the new text.
        keyHeld = false;
        keyRepeat = false;
    }

    private void advanceCountdown()
    {
        // Before blinkPhase passes 4, each step takes three calls, because the counter must exceed
        // 1. After that, the hold lasts seven calls before the reveal ends.
        if (gameMode == 2)
            if (blinkPhase > 4)
            {
                if (frameCounter++ > 5)
                {
                    slideOffset = 0;
                    frameCounter = 0;
                    animStep = 0;

                    blinkPhase = 0;
                    // Before the game has started, this only returns to the grid. Otherwise it
                    // shows the remaining count, moves to screen 4 phase 2, and computes the next
                    // offer, which also advances dealCount.
                    if (!gameStarted)
                    {
                        setScreen(2);
                        restartLoading();
                        screen = 1;
                    } else
                    {
                        showRemaining();
                        frameCounter = 0;
                        gridCase = -1;
                        setScreen(4);
                        restartLoading();
                        phase = 2;
                        cards = getPrice();
                    }
                    return;
                }
            } else
            if (frameCounter++ > 1)
            {
                blinkPhase++;
                frameCounter = 0;
            }
    }

    private void restartLoading()
    {
        loadStage = 6;
        pickRandomCell();
    }

    private void updateTimers()
    {
        if (gameMode == 2)
        {
            // During a reveal, the select key jumps blinkPhase to 5, skipping the blink and going
            // straight to the hold.
            if (lastKeyCode != 6 && lastKeyCode != 17)
                return;
            int totalFrames = 5;
            blinkPhase = totalFrames;
        } else
        if (gameMode == 1 && lastKeyCode == 19)
        {
            frameCounter = 0;
            animStep = 0;
            // Key 19 from the grid returns to screen 2 (with screen then set to 1), except in
            // phases 8 and 10, which go back to screen 4.
            if (phase != 8 && phase != 10)
            {
                if (screen == 2 || screen == 1)
                {
                    setScreen(2);
                    screen = 1;
                }
            }
            else
            {
                setScreen(4);
            }
        }
    }

    private void paintScreen2(Graphics g)
    {
        // The background sheet is loaded from "/ab" on first use and kept afterwards.
        if (bgImage == null)
        {
            loadResourceFile("/ab");
            bgImage = loadImageSprite(0, 0, null);
            releaseResourceTable();
        }
        if (dirty)
        {
            paintHeader(g);
            int x = 34 + (gridCost - 1);
            bFont.drawFrame(g, x, 98, 129, 0, 0, 0);
            // Phase 8 leaves dirty set here so its own block below still does its one-time full
            // draw.
            if (phase != 8)
                dirty = false;
            if (phase == 5 || phase == 7)
                animFrame = 0;
            if (phase != 5) {
                animationSprites.drawFrame(g, 0, 64, 96, 0, 0, 0);
                animationSprites.drawFrame(g, 13, 64, 96, 0, 0, 0);
            }
            if (phase == 9)
                drawCornerMarks(g, 38, 37);
        }

        if (phase == 1 || phase == 2)
        {
            callActive = false;
            drawAnimations(g);
            bFont.drawFrame(g, 34 + (gridCost - 1), 98, 129, 0, 0, 0);
            drawCornerMarks(g, 38, 37);
        } else
        if (phase == 3)
        {
            drawAnimations(g);
            clearText = false;
            // When stageFlags is exactly 64, this shows a random prompt, which moves to phase 5.
            if (stageFlags == 64)
                showRandomPrompt();
            repaintNeeded = true;
        } else
        if (phase == 5)
        {
            callActive = true;
            // Runs once on entering phase 5: it shows the last animation frame and repaints the
            // bottom 10 px strip. Setting animFrame to the last index stops this block from
            // repeating.
            if (animFrame != animFrames.length - 1)
            {
                animationSprites.drawFrame(g, animFrames[animFrames.length - 1], 64, 96, 0, 0, 0);
                animFrame = animFrames.length - 1;
                g.setClip(0, 150, 128, 10);
                paintMenu(g);
                animationSprites.drawFrame(g, animFrames[animFrames.length - 1], 64, 96, 0, 0, 0);
                drawCornerMarks(g, 38, 37);
                g.setClip(0, 0, 128, 160);
                clearText = true;
            }
            drawAnimations(g);
        } else
        if (phase == 4)
        {
            clearText = false;
            if (animFrame == 0)
            {
                g.setClip(cardScrollX - 2, 16, cardW + 4, 48);
                paintMenu(g);
                animationSprites.drawFrame(g, 0, 64, 96, 0, 0, 0);
                g.setClip(0, 0, 128, 160);
                g.setClip(0, 150, 128, 10);
                paintMenu(g);
                drawCornerMarks(g, 40, 40);
                g.setClip(0, 0, 128, 160);
            }
            drawAnimations(g);

            // When the stage is done, the first round starts the round prompt. Later rounds show
            // text 123 and move to phase 7 for the offer reveal.
            if (stageFlags == 1)
            {
                dirty = true;
                if (firstRun) startRoundPrompt();
                else
                {
                    showScrollText(123, "^" + strings[124], 120, -1);
                    phase = 7;
                }
                animFrame = 0;
                stageFlags = 1;
            }
            repaintNeeded = true;
        } else
        if (phase == 7)
        {
            blinkCursor = false;
            if (animFrame == 0)
                drawCornerMarks(g, 38, 40);

            drawAnimations(g);

            if (leftSpace >= 1)
            {
                int y = 24;
                // The panel is redrawn only the first time (endX still 0) or when a clear was
                // asked for, so characters added later are drawn over the existing panel.
                if (endX == 0 || clearText)
                {
                    clearText = false;
                    g.setClip(cardScrollX - 2, 12, cardW + 4, 42);
                    paintMenu(g);
                    g.setClip(0, 0, 128, 160);
                    drawPanel(g, 4, y, 120, 30);
                }
                // reveal the offer one character at a time
                String s3 = formatThousands(normalizePrice(formatPrice(cards)));
                int digitsWidth = labelFont.stringWidth(s3);
                int endIndex = s3.length() - 1;
                // Publishes the last character index so updateState can stop once every character
                // has been revealed.
                endX = endIndex;
                // Centers the text on the 128 px screen. Example: text 40 px wide starts at x 44.
                int startX = (128 - digitsWidth) >> 1;
                for (int i = 0; i <= revealedChars; i++)
                {
                    String digit = "" + s3.charAt(i);
                    int digitWidth = labelFont.stringWidth(digit);
                    labelFont.drawString(g, digit, startX, 33);
                    startX += digitWidth;
                }
            }
        } else
        if (phase == 8)
        {
            if (dirty)
            {
                startScreen(3);
                int y2 = 21;
                g.setColor(colorTable[10]);
                g.fillRect(4, y2, 117, 25);
                buttonSprites2.drawFrame(g, 0, 4, y2, 0, 0, 0);
                String s3 = normalizePrice(formatPrice(cards));
                int w = cursorSprites.stringWidth(s3);
                cursorSprites.drawString(g, s3, 64 - (w >> 1), 33);
                buttonSprites2.drawFrame(g, 7, 51, 106, 0, 0, 0);
                drawCornerMarks(g, 38, 39);
                clearText = false;
                dirty = false;
            }
            // Erases the two 16x10 slider spots before redrawing the buttons for this frame.
            clearSliderArea(g);
            sliderValue = moveSlider(sliderValue);
            // The selected button's fill cycles through one of the colorTable shade bands. The
            // other button gets a fixed fill, and lr selects its frame variant.
            if (leftSelected)
            {
                g.setColor(colorTable[1]);
                g.fillRect(4, 89, 49, 12);
                g.setColor(colorTable[sliderValue + 5 - 1]);
                g.fillRect(75, 89, 49, 12);
                drawOfferMarker(g);
                buttonSprites2.drawFrame(g, 3, 0, 88, 0, 0, 0);
                buttonSprites2.drawFrame(g, 5 + lr, 73, 88, 0, 0, 0);
            }
            else
            {
                g.setColor(colorTable[7]);
                g.fillRect(75, 89, 49, 12);
                g.setColor(colorTable[sliderValue - 1]);
                g.fillRect(4, 89, 49, 12);
                buttonSprites2.drawFrame(g, 1 + lr, 0, 88, 0, 0, 0);
                buttonSprites2.drawFrame(g, 4, 73, 88, 0, 0, 0);
            }
            // Starts track 2 unless it is already playing or track 7 is playing.
            if (currentTrack != 2 && !blinkCursor && phase != 10 && currentTrack != 7)
                playMusicTrack(2);
        } else
        if (phase == 10)
        {
            sliderValue = moveSlider(sliderValue);
            drawAnimations(g);
            clearSliderArea(g);
            if (leftSelected)
            {
                g.setColor(colorTable[1]);
                g.fillRect(4, 89, 42, 12);
                g.setColor(colorTable[sliderValue + 5 - 1]);
                g.fillRect(82, 89, 42, 12);
                buttonSprites2.drawFrame(g, 10, 0, 88, 0, 0, 0);
                buttonSprites2.drawFrame(g, 12 + lr, 80, 88, 0, 0, 0);
            }
            else
            {
                g.setColor(colorTable[7]);
                g.fillRect(82, 89, 42, 12);
                g.setColor(colorTable[sliderValue - 1]);
                g.fillRect(4, 89, 42, 12);
                buttonSprites2.drawFrame(g, 8 + lr, 0, 88, 0, 0, 0);
                buttonSprites2.drawFrame(g, 11, 80, 88, 0, 0, 0);
            }
            drawCornerMarks(g, 38, 39);
        } else
        if (phase == 9)
        {
            drawAnimations(g);

            // Once two pages' worth of text progress has passed, it waits eight more frames and
            // then ends the session.
            if (textProgress >= 2 * linesPerPage)
                if (frameCounter++ > 7)
                    finishSession();
            repaintNeeded = true;
        }
        flipCursor(g);
    }

    private void paintHeader(Graphics g)
    {
        drawBase(g);
        bottomBar.drawFrame(g, 0, 64, 100, 0, 0, 0);
        // Uses background frame 1 from phase 3 onward, except in phase 9.
        int imageIndex2 = phase >= 3 && phase != 9 ? 1 : 0;
        bgImage.drawFrame(g, imageIndex2, 64, 80, 0, 0, 0);
    }

    private void clearSliderArea(Graphics g)
    {
        int startX = 93;
        g.setClip(startX, 102, 16, 10);
        paintMenu(g);
        animationSprites.drawFrame(g, 0, 64, 96, 0, 0, 0);
        g.setClip(0, 0, 128, 160);

        startX = 23;

        g.setClip(startX, 102, 16, 10);
        paintMenu(g);
        animationSprites.drawFrame(g, 0, 64, 96, 0, 0, 0);
        g.setClip(0, 0, 128, 160);
    }

    private void startGame2()
    {
        blinkPhase = 0;
        blinkCursor = false;
        // When the case count plus one is 2, this is the first round, which goes straight into
        // play. Any other count shows the results screen.
        int l = getScore() + 1;
        if (l == 2)
        {
            introSprite = null;
            dirty = true;
            firstRun = true;
            beginPlay();
            animFrame = 0;
            stageFlags = 8;
            repaintNeeded = true;
        } else {
            showResults();
        }
    }

    private void beginPlay()
    {
        phase = 3;
        playMusicTrack(6);
    }

    private void startRoundPrompt()
    {
        stageFlags = 1;
        frameCounter = 0;
        lineScroll = 0;
        textProgress = 0;
        textOffset = 0;
        phase = 10;
        dirty = true;
        showScrollText(143, "", 120, -1);
    }

    // bounces the value between 1 and 5
    private int moveSlider(int i) {
        // Starting from 1 while climbing, the values run 1,2,3,4,5,4,3,2,1,1,2,... The value 1
        // repeats once because the turn at the bottom returns 1 again.
        if (!unlockedSlider) {
            if (i++ > 3) {
                i = 5;
                unlockedSlider = true;
            }
        } else {
            if (i-- < 2) {
                i = 1;
                unlockedSlider = false;
            }
        }
        return i;
    }

    private void nextPage()
    {
        frameCounter = 0;
        // Moves to the next page of wrapped lines. After the last page, it shows the results
        // screen.
        if (cashIndex + linesPerPage < wrappedLines.length)
        {
            cashIndex += linesPerPage;
            textProgress = 0;
            clearText = true;
        } else
        {
            dealIndex = 0;
            showResults();
        }
        repaintNeeded = true;
    }

    private void nextPageOrFinish()
    {
        frameCounter = 0;
        if (cashIndex + linesPerPage < wrappedLines.length)
        {
            textProgress = 0;
            cashIndex += linesPerPage;
            // Five-line text is shown three lines per page. The page height becomes 3*8+6 = 30 and
            // the offset becomes 50-30-1-2 = 17.
            if (wrappedLines.length == 5) {
                linesPerPage = 3;
                pageHeight = linesPerPage * 8 + 6;
                pageOffset = 50 - pageHeight - 1 - 2;
            }
            clearText = true;
        } else
        {
            // After the last page, play begins with stageFlags set to 8.
            dirty = true;
            beginPlay();
            stageFlags = 8;
        }
        repaintNeeded = true;
    }

    private void showRandomPrompt()
    {
        frameCounter = 1;
        // Level 2 picks one of strings 114..115; other levels pick one of 116..122.
        if (levelNumber == 2) showScrollText(114 + (Math.abs(random.nextInt()) % 2), "", 120, 1);
        else showScrollText(116 + (Math.abs(random.nextInt()) % 7), "", 120, 1);

        phase = 5;
        stopMusic();
        animFrame = 0;
        repaintNeeded = true;
    }

    private void showResults()
    {
        dealIndex = 0;
        stageFlags = 1;
        animFrame = 0;
        textOffset = 0;
        gameOver2 = true;
        screen = 1;
        setScreen(2);

        if (difficulty == 1)
            messageText = strings[76] + " " + difficulty + strings[77];
        else
        if (difficulty < 5)
            messageText = strings[76] + " " + difficulty + strings[78];
        else
            messageText = strings[76] + " " + difficulty + strings[79];

        messageWidth = font.stringWidth(messageText);
        messageY = 138;
        statusLine = (strings[75]);
        statusLine = replaceAll(statusLine, "%N", levelNumber + "");
        statusLine = replaceAll(statusLine, "%S", "" +
                strings[levelNumber > 1 ? 205 : 204]);
        statusWidth = font.stringWidth(statusLine);
        // Positions the message relative to the status line. Example: widths 80 and 60 give
        // -10-20-30 = -60.
        messageOffset = -10 - (messageWidth - statusWidth) - statusWidth / 2;
        wrappedLines = null;

        lr = 0;
        offerRound = 0;

        leftSelected = true;
        phase = 2;
        SpriteFont.stateFlag = false;
        repaintNeeded = true;
    }

    private void startLevel()
    {
        // Sets the balance from the chosen cell's value, scaled by 100 when gridScore is above -1,
        // as in getPrice.
        if (gridScore > -1) lastBalance = cellValues[gridScore] * 100;
        else lastBalance = cellValues[gridScore];
        firstRun = false;
        gameStarted = false;
        loadStage = 6;
        drawMessage = true;
        lineScroll = 0;
        textProgress = 0;
        frameCounter = 0;
        setScreen(9);
        playing = true;
        // Drops the offer sprites, which are reloaded from "/bo" when phase 8 starts.
        buttonSprites2 = null;
        phase = 1;
        frameCounter = 0;
    }

    private void updateState()
    {
        if (phase == 1)
        {
            // The counter must exceed 8, so the page turns on the tenth call.
            if (frameCounter++ > 8)
                nextPage();
            // Track 0 starts from the second call on; dealIndex is then pinned at 2.
            if (dealIndex++ >= 1 && currentTrack != 0)
            {
                playMusicTrack(0);
                dealIndex = 2;
            }
        } else
        if (phase == 2)
        {
            if (frameCounter++ > 8)
                nextPageOrFinish();
        } else
        if (phase == 5)
            advanceListIndex();
        else
        if (phase == 7) {
            // Phase 7 goes through leftSpace steps in order. Step 0 waits, then wraps strings[125]
            // to 120 px. Step 1 is a single pass. Step 2 reveals one character every tenth call.
            // Any later step then moves to phase 8.
            if (leftSpace < 1)
            {
                if (frameCounter++ > 7)
                {
                    frameCounter = 1;
                    leftSpace++;
                    wrappedLines = null;
                    wrappedLines = textWrapper.wrapText(strings[124 + leftSpace], 120);
                    textProgress = 0;
                    linesPerPage = wrappedLines.length;
                    repaintNeeded = true;
                    return;
                }
            }
            else if (leftSpace == 1)
            {
                frameCounter = 1;
                textProgress = 0;
                leftSpace++;
                repaintNeeded = true;
                return;
            }
            else if (leftSpace == 2)
            {
                // The counter is reset to 1, so the next reveal happens when it reaches 10, ten
                // calls later.
                if (frameCounter++ % 10 == 0) {
                    revealedChars++;
                    frameCounter = 1;
                    // Going past the last index moves to the next step and steps back, so
                    // paintScreen2 never reads beyond the text.
                    if (revealedChars > endX)
                    {
                        leftSpace++;
                        revealedChars--;
                    }
                    repaintNeeded = true;
                    return;
                }
            }
            else
            if (frameCounter++ % 10 == 0)
            {
                // Resets the reveal state for the next offer and loads the offer buttons and a
                // digit font with glyphs "£0123456789,P." from "/bo".
                revealedChars = leftSpace = endX = 0;
                phase = 8;
                dirty = true;
                loadResourceFile("/bo");
                buttonSprites2 = loadImageSprite(0, 0, null);
                cursorSprites = loadImageSprite(1, 0, "£0123456789,P.");
                releaseResourceTable();
                repaintNeeded = true;
                return;
            }
        } else
        if (phase == 8)
            updateOfferChoice();
        else
        if (phase == 10)
            updateRoundChoice();
    }
}
