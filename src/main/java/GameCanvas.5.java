/*
 * Drives a set of menu screens on a fixed 240x320 canvas. Each draw method repaints one screen,
 * and each key handler reads the static pendingKey, then either moves the selection index
 * gameOverFlag or switches screens through changeScreen. Shared statics such as needsRedraw,
 * animStep2, arrowOffset and boardReady tie drawing and input together: draw methods set
 * needsRedraw to keep frames coming, and the arrow bounce advances once every few draws. The main
 * menu opens a panel by growing animHalfWidth to 120 and then animHalfHeight to 115, and its keys
 * are ignored until that finishes. A 20-slot history array, read as four rows of five, is scanned
 * when a game starts and cleared on the reset screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas: draws the menu screens and handles their keys.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {

    public static boolean       soundOn       = true;
    public static boolean       paused        = false;
    /** Set when the screen has to be redrawn. */
    public static boolean       needsRedraw   = true;
    public static boolean       debugMode     = false;
    /** Key action waiting to be handled, -1 for none. */
    public static int           pendingKey    = -1;
    public static final int[]   itemSpacing   = {2, 2, 2};
    public static final int[]   barDelays     = {4,4,4,4,2,2,2,3,2,2,2};
    public static final int[]   glyphHeights  = {14,29,13,29,13,29,14};
    public static final int[]   barHeights    = {12,11,10, 9, 7, 8};
    public static final int[]   gapSizes      = { 5, 3, 2, 3, 2, 2};

    private static boolean firstRun = true;
    /** True until the menu background has been drawn once. */
    public  boolean         busy     = true;
    /** Direction of the highlight animation. */
    public  boolean         highlightReversed = false;

    private static int aboutState;

    public int menuCursor = 0;

    private boolean boughtLeft  = false;
    private boolean boughtRight = false;

    /** Lines of the about text. */
    private static String[] aboutText;
    /** Progress-bar border color. */
    private static int      barBorderColor;
    /** Progress-bar fill color. */
    private static int      barFillColor;
    /** Progress-bar value (0–100). */
    private static int      highlightPhase;

    /**
     * Label indices for the two options rows; drawOptionsScreen reads elements 0 and 1 for its row
     * indices 9 and 10.
     */
    public static final int[] rightMenuIds;
    /**
     * Label indices of the two entries drawn by drawMainMenu, selected by gameOverFlag 0 and 1.
     */
    public static final int[] mainMenuIds;

    /** Center of the sliding panel. */
    private static int  viewWidth;
    /**
     * Vertical center of the sliding panel; its top and bottom edges are viewHeight minus and plus
     * animHalfHeight.
     */
    private static int  viewHeight;
    /** Half-width and half-height of the sliding panel. */
    private static int  animHalfWidth;
    /**
     * Grows by 6 per main-menu frame once animHalfWidth reaches 120 and is clamped at 115; the
     * value 115 marks the menu as fully open and enables handleMenuKeys.
     */
    private static int  animHalfHeight;
    /**
     * Only its length is used here, as the upper bound of animStep in the main-menu highlight
     * ping-pong.
     */
    private static final int[] barColors;
    /** Highlight animation step. */
    private static int animStep;
    /** Offset of the bouncing arrows. */
    public  static int                   arrowOffset;
    /** Direction of the arrow bounce. */
    public  static boolean                   boardReady;

    /** Set when the whole menu list has to be drawn. */
    private static boolean aboutLoaded;
    /** Blink counter of the selection frame. */
    private static int pulseFrame;

    /** Menu index saved when an entry is selected. */
    public  int bannerX=0;
    /** Previously selected menu index. */
    public  int bannerY     =   0;

    /**
     * Entry ids for the main menu; drawMenuScreen picks fullMenuItems when hasMusic is true. Id 3
     * has no label and is drawn as a sprite frame treated as 98 pixels wide.
     */
    public static final int[]   fullMenuItems;
    public static final int[]   liteMenuItems;

    public  boolean pauseFlag = true;
    /** Menu entries currently shown. */
    public  int[]   currentMenu;

    /** First shown line of the about text. */
    public static int bestScore2;

    /** About screen scroll-up allowed. */
    public  boolean canScrollUp   =   false;
    /** About screen scroll-down allowed. */
    public  boolean canScrollDown =   true;

    /** Wrapped lines of the current help page. */
    public  String[] menuItems;

    /** First shown line of the help page. */
    public  int bonusX=0;

    /**
     * Holds at least 20 entries, since the reset screen zeroes indices 0 to 19 together with
     * history.
     */
    public static int[] recentScores;

    public  int bonusZ   =0;
    public  boolean confirmed   =   false;
    public  boolean cancelled =   false;
    public  char pendingChar           =   ' ';

    public static String playerName;

    public int cellX        =   0;
    public  int   bonusCount    =   0;
    public  int   bonusCount2      =   0;
    public int cellIndex    =   -1;
    private boolean hasSave         = false;
    /**
     * Twenty progress slots read as four rows of five, with flat index column + row*5; a value of
     * 0 marks an empty slot for both the slot search and countFilledRows.
     */
    private int[] history         = new int[20];
    private int bonusA          = 0;
    private int bonusB        = 0;
    private int bonusC        = 0;
    private int bonusD    = 0;
    private String defaultName      = "XXX";

    /**
     * Both are zeroed when the reset screen clears progress.
     */
    public static long playTime;
    public static int  coinCount;

    /**
     * Used for entry id 3 and its blinking cursor; drawMenuScreen dereferences it whenever id 3
     * appears in the current menu.
     */
    public BitmapFont cursorSprite=null;

    public static final int[][] levelMaps;

    public  String[] introTexts=new String[1];

    public int countB = 0;
    public int countC = 0;

    public static int highScore;
    public static int bestScore;

    public static int currentCol;

    /**
     * Flat index of the first empty history slot found when entry 2 is chosen; bestScore and
     * currentCol receive its row and column.
     */
    public static int   cost;
    public int buyCount     =   0;
    public boolean buyEnabled      =   false;
    public boolean confirmPending2 =   false;
    /**
     * When true, countFilledRows reports 3 regardless of the scan and fills empty slots 0 to 18
     * with 250000.
     */
    public boolean fullBoardMode  =   false;
    public int attempts    =   0;

    /** Text table. */
    public static String[] labels;
    /**
     * Stamped with the current time when select leaves the about screen for screen 14.
     */
    public static long  introStart;
    public static boolean inGame;
    private static boolean  canPause;

    /** Active screen ID. */
    public static int currentScreen;

    /**
     * Value 5 suppresses drawHeader2 on the options, two-entry and help screens, and sends the
     * two-entry back key to screen 10.
     */
    public static int       menuState;
    /**
     * Toggled by options row 9; when true the track is played and the row label gets labels[11]
     * appended, otherwise labels[12].
     */
    public static boolean   networkBusy;

    /**
     * Shared frame counter: updateBounce and drawSelectionBox advance the arrow bounce when it
     * passes their limit, and drawResetScreen times its steps with it, so each resets or advances
     * the others' count.
     */
    public static int animStep2;

    /** Selected menu index. */
    public int       gameOverFlag =   0;

    public static int   pageSize;
    public static int   pageStart;
    public static BitmapFont  smallFont;
    public static final String appVersion;

    /**
     * Selects the full main-menu list, enables the blinking frame on entry 3, and decides where
     * select leaves the about screen.
     */
    private boolean hasMusic            = true;
    /**
     * Set the first time entry 3 is chosen; until then the main menu draws the blinking frame on
     * entry 3.
     */
    private boolean introDone    =   false;
    /**
     * While true, select leaves the about screen and back does not.
     */
    private boolean confirmPending    =   false;
    /**
     * drawOverlay dereferences it, so it has to be assigned before any menu screen is painted.
     */
    private BitmapFont  backgroundSprite   =   null;

    public static final int     boardRows;
    public static int          bestTime;
    public static int highScore2;
    public static int     bonusScore;

    /**
     * Draws the loading progress bar.
     */
    public static final void drawProgressBar(Graphics g) {
        // Fixed bar at (89,294), 61 by 3; the fill scales the inner 60 pixels by highlightPhase as
        // a percentage, so 50 gives 30 pixels and 5 gives 3.
        int x = 89, y = 294, w = 61, h = 3;
        // Resets the clip to the whole screen so a clip left by an earlier draw cannot cut the
        // bar.
        g.setClip(0, 0, 240, 320);
        g.setColor(barBorderColor);
        g.drawRoundRect(x, y, w, h, 2, 2);
        g.setColor(barFillColor);
        g.fillRect(x + 1, y + 1, (w - 1) * highlightPhase / 100, h - 1);
    }

    /**
     * Loads a bitmap font; returns null on failure.
     */
    private BitmapFont loadFont(int resourceId, int height, String imageName) {
        // Any exception during construction or loading yields null, so callers must check the
        // result before drawing with it.
        try {
            BitmapFont bf = new BitmapFont(imageName);
            bf.load(getResourceData(resourceId), height);
            return bf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the menu background.
     */
    private void drawOverlay(Graphics g) {
        // Clears and redraws the background centered at (120,160); only the area inside the
        // current clip is affected, which lets callers repaint small regions.
        clearScreen(g);
        backgroundSprite.drawMode = 1;
        backgroundSprite.draw(g, 2, 120, 160, 0, 0, 0);
    }

    /**
     * Draws the sliding panel behind the menu.
     */
    private void drawSlidePanel(Graphics g) {
        // The panel spans 2*animHalfWidth+2 pixels across and 2*animHalfHeight+1 rows centered on
        // viewHeight; with half sizes 120 and 115 and a center of (120,160), this gives x -1, y
        // 45, 242 by 231.
        int gx = viewWidth - animHalfWidth - 1, gy = viewHeight - animHalfHeight;
        int gw = 1 + 2 * animHalfWidth + 1, gh = 2 * animHalfHeight + 1;
        // Clears only the panel area first, then widens the clip by one pixel each way before
        // redrawing the background, so the panel's right and bottom edges are repainted too.
        g.setClip(gx, gy, gw, gh);
        clearScreen(g);
        g.setClip(gx, gy, gw+1, gh+1);
        drawOverlay(g);
        // Two horizontal border lines at the panel's top and bottom, running to the right screen
        // edge.
        g.setColor(0xFF4E60CE);
        g.drawLine(viewWidth - animHalfWidth - 1, viewHeight - animHalfHeight,
                   240, viewHeight - animHalfHeight);
        g.drawLine(viewWidth - animHalfWidth - 1, viewHeight + animHalfHeight,
                   240, viewHeight + animHalfHeight);
        g.setClip(0, 0, 240, 320);
        // Darkens the full-width band with alpha 128; fillAlphaRect draws h+1 rows, so the band
        // also covers the bottom border row at viewHeight+animHalfHeight.
        fillAlphaRect(g, 0, viewHeight - animHalfHeight, 240, animHalfHeight << 1, 128);
    }

    /**
     * Fills a semi-transparent black rectangle line by line.
     */
    private void fillAlphaRect(Graphics g, int x, int y, int w, int h, int alpha) {
        // One row of w pixels is reused for every line; it is black with the given alpha in the
        // top byte, so alpha 128 gives 0x80000000.
        int[] px = new int[w];
        int a = alpha << 24 & 0xFF000000;
        for (int i = 0; i < w; i++) px[i] = a;
        // The loop includes y+h, so h+1 rows are drawn; drawRGB with processAlpha true blends the
        // pixels over what is already there.
        for (int ly = y; ly <= y + h; ly++)
            g.drawRGB(px, 0, w, x, ly, w, 1, true);
    }

    /**
     * Draws the main menu with its opening animation.
     */
    private void drawMenuScreen(Graphics g, BitmapFont bf) {
        // Resetting bestScore2 makes the about screen start at its first line the next time it is
        // shown.
        bestScore2 = 0;
        if (hasMusic) {
            currentMenu = fullMenuItems;
        } else {
            currentMenu = liteMenuItems;
        }
        loadAbout();
        int SH = 0, SJ = 0;
        // busy is true only until the first main-menu frame, which paints the background and
        // forces a full list redraw.
        if (busy) {
            drawOverlay(g);
            aboutLoaded = true;
            busy      = false;
            pauseFlag    = false;
        }
        // Three cases: while the panel is opening only the panel is drawn; once it is open and
        // aboutLoaded requests it, every row is drawn; otherwise only the old and new highlights
        // are repainted.
        if (animHalfHeight != 115) {
            drawSlidePanel(g);
        } else if (aboutLoaded) {
            drawSlidePanel(g);
            aboutLoaded = false;
            // The animHalfHeight condition keeps rows from being drawn unless the panel is fully
            // open.
            for (SJ = 0; SJ < currentMenu.length && animHalfHeight == 115; SJ++) {
                String sStr = "";
                if (currentMenu[SJ] != 3) {
                    sStr = getMenuLabel(currentMenu[SJ]);
                    SH   = smallFont.stringWidth(sStr);
                } else {
                    // Id 3 has no text label, so a fixed 98-pixel width is used to center it and
                    // size its highlight boxes.
                    SH = 98;
                }
                // Centers on the 240-pixel screen; a width of 98 gives x 71.
                int sx = (240 - SH) >> 1;
                int sy = menuItemY(SJ);
                if (gameOverFlag == SJ) {
                    // animStep ping-pongs between 0 and barColors.length-1, reversing at each end,
                    // with one step per full redraw of the selected row.
                    if (!highlightReversed) {
                        animStep++;
                        if (animStep >= barColors.length) {
                            animStep = barColors.length - 1;
                            highlightReversed = true;
                        }
                    } else {
                        animStep--;
                        if (animStep <= 0) {
                            animStep = 0;
                            highlightReversed = false;
                        }
                    }
                    drawSelectionBox(g, 0, sx, sy, SH, 1);
                }
                if (currentMenu[SJ] != 3) {
                    smallFont.drawString(g, sStr, sx, sy);
                } else {
                    if (!introDone && hasMusic) {
                        drawSelectionFrame(g, sy);
                    }
                    cursorSprite.drawFrame(g, 0, 1, 120, sy, 0, 0, 0);
                }
            }
        } else {
            // only the selection changed: redraw the new and the old highlight
            if (currentMenu[gameOverFlag] != 3) {
                String s = getMenuLabel(currentMenu[gameOverFlag]);
                SH = smallFont.stringWidth(s);
            } else {
                SH = 98;
            }
            drawSelectionBox(g, 0, (240 - SH) >> 1, menuItemY(gameOverFlag), SH, 1);

            // bannerY holds the previously selected row; its boxes are repainted with side 0,
            // which draws no arrows, and then it catches up to the current row, so the old
            // highlight is cleared only once.
            if (bannerY != gameOverFlag) {
                if (currentMenu[bannerY] != 3) {
                    String s2 = getMenuLabel(currentMenu[bannerY]);
                    SJ = smallFont.stringWidth(s2);
                } else {
                    SJ = 98;
                }
                drawSelectionBox(g, 0, (240 - SJ) >> 1, menuItemY(bannerY), SJ, 0);
                bannerY = gameOverFlag;
            }
            if (!introDone && hasMusic) {
                drawSelectionFrame(g, menuItemY(2));
            }
        }
        g.setClip(0, 0, 240, 320);

        // Growth happens in order: width first, by 10 per frame up to 120, then height, by 6 up to
        // 115, at which point a full list redraw is requested. A height of 110, for example,
        // becomes 116 and is clamped to 115.
        if (animHalfHeight == 115) {
            drawNameLabels(g, 34, 40);
        } else if (animHalfWidth == 120) {
            animHalfHeight += 6;
            if (animHalfHeight >= 115) {
                animHalfHeight = 115;
                aboutLoaded    = true;
            }
        } else {
            drawNameLabels(g, 40, 40);
            animHalfWidth += 10;
            if (animHalfWidth >= 120) {
                animHalfWidth = 120;
            }
        }
        // Always requests another frame, so the opening animation, highlight and blinking keep
        // running.
        needsRedraw = true;
    }

    /**
     * Returns the Y coordinate of the given menu row.
     */
    private int menuItemY(int row) {
        // Rows are 22 pixels apart around y 160. With 5 rows, row 0 is at 160-2*22-8 = 108 and the
        // middle row at 152; with 4 rows, row 0 is at 119.
        int n = currentMenu.length;
        if (n % 2 == 1)
            return 160 - ((n >> 1) - row) * 22 - 8;
        return 160 - ((n >> 1) - row) * 22 + 3;
    }

    /**
     * Returns the label of a menu entry; entry 9 also shows its on/off state.
     */
    private String getMenuLabel(int id) {
        // Concatenation builds a new string, so the shared labels entry is never modified by the
        // suffix added for id 9.
        String s = labels[id];
        if (id == 9) {
            if (networkBusy) s += " " + labels[11];
            else             s += " " + labels[12];
        }
        return s;
    }

    /**
     * Draws the frame around a menu row with a blinking cursor.
     */
    private void drawSelectionFrame(Graphics g, int y) {
        // The frame box starts one pixel above the row. It is cleared, redrawn from the background
        // with a clip one pixel larger, then darkened.
        y -= 1;
        g.setClip(10, y, 27, 17);
        clearScreen(g);
        
        g.setClip(10, y, 28, 18);
        drawOverlay(g);
        
        fillAlphaRect(g, 10, y, 27, 17, 128);
        
        // pulseFrame counts every call: the cursor frame is drawn for 8 calls and hidden for the
        // next 9, until the counter passes 16 and resets, giving a 17-call cycle.
        if (pulseFrame++ < 8) cursorSprite.drawFrame(g, 0, 0, 120, y, 0, 0, 0);
        else if (pulseFrame > 16) pulseFrame = 0;
        
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the shaded boxes left and right of a menu row, with arrows when selected.
     */
    private void drawSelectionBox(Graphics g, int frameIndex, int centerX, int y, int textWidth, int side) {
        // Adds two pixels of margin between the text and the right-hand box.
        textWidth += 2;
        // Only the selected row (side 1) advances the bounce, and only when animStep2 passes 4,
        // which happens every sixth call; arrowOffset then steps by 2 between 0 and 4, reversing
        // at each end.
        if (side == 1 && animStep2++ > 4) {
            animStep2 = 0;
            if (boardReady) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) boardReady = false;
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) boardReady = true;
            }
        }
        // Box width grows with the arrow offset: offset 0 gives 10 pixels and offset 4 gives 26.
        int rowH = 8 + arrowOffset * 4 + 2;
        
        // The left box ends 2 pixels before centerX; its area is repainted through drawHeader and
        // then darkened with alpha 128.
        g.setClip(centerX - rowH - 2, y, rowH, 14);
        drawHeader(g);
        fillAlphaRect(g, centerX - rowH - 2, y, rowH, 14, 128);
        if (side == 1) {
            smallFont.drawFrame(g, 1, frameIndex, centerX - 8 - arrowOffset - 2, y, 0, 0, 0);
        }
        
        g.setClip(0, 0, 240, 320);
        
        // The right box starts right after the widened text width.
        g.setClip(centerX + textWidth, y, rowH, 14);
        drawHeader(g);
        fillAlphaRect(g, centerX + textWidth, y, rowH, 14, 128);
        if (side == 1) smallFont.drawFrame(g, 1, frameIndex, centerX + textWidth + 8 + arrowOffset, y, 1, 0, 0);
        
        g.setClip(0, 0, 240, 320);
    }
    
    public final void drawHeader(Graphics g){
        // On screen 15 nothing is drawn, so the selection boxes are darkened over whatever pixels
        // are already there.
        if (currentScreen != 15)
            drawOverlay(g);
    }

    /**
     * Handles up/down and select on the main menu.
     */
    private void handleMenuKeys() {
        // Keys are ignored until the panel is fully open at animHalfHeight 115; this handler does
        // not clear pendingKey.
        if (animHalfHeight != 115) return;
        switch (pendingKey) {
            // Codes 3 and 13 move up and wrap from the first row to the last; bannerY records the
            // old row so drawMenuScreen can clear its highlight.
            case 3:  case 13:
                bannerY = gameOverFlag;
                gameOverFlag--;
                if (gameOverFlag < 0) gameOverFlag = currentMenu.length - 1;
                needsRedraw = true;
                return;
            case 6: case 17: case 18:
                handleSelection();
                needsRedraw = true;
                return;
            // Codes 9 and 14 move down and wrap from the last row back to row 0.
            case 9:  case 14:
                bannerY = gameOverFlag;
                gameOverFlag++;
                if (gameOverFlag > currentMenu.length - 1) gameOverFlag = 0;
                needsRedraw = true;
                return;
            default:
                return;
        }
    }

    /**
     * Resets the state used when a game is started.
     */
    private void resetGame2() {
        persistRecords(false);
        // confirmed mirrors whether saved progress exists.
        confirmed = hasSave;
        bonusZ  = 0;
        changeScreen(19);
        // The progress bar restarts at 5 percent.
        highlightPhase = 5;
        animStep2 = -1;
        cellX     = 0;
        bonusCount = 0;
        bonusCount2   = 0;
        playerName = "";
        cellIndex  = -1;
        cancelled  = false;
    }

    /**
     * Handles the selected main-menu entry.
     */
    private void handleSelection() {
        // Every selection clears inGame and sets canPause and pauseFlag; bannerX remembers the
        // chosen row so the back keys of the options and two-entry screens can restore it.
        inGame      = false;
        canPause    = true;
        pauseFlag    = true;
        bannerX    = gameOverFlag;
        
        switch (currentMenu[gameOverFlag]) {
            case 1:
                resetGame2();
                confirmPending2     = false;
                playTrack(9);
                return;

            // Entry 2 scans rows 0 to 3 for the first slot equal to 0 and stores its flat index,
            // row and column. If slots 0 to 6 are filled, this gives cost 7, row 1 and column 2.
            // If no slot is empty, these keep their earlier values.
            case 2:
                confirmPending2 = true;
                resetGame2();
                // find the first empty slot
                for (int dm = 0; dm < 4; dm++) {
                    boolean ok = true;
                    for (int dn = 0; dn < 5; dn++) {
                        if (history[dn + dm * 5] == 0) {
                            cost        = dn + dm * 5;
                            bestScore   = dm;
                            currentCol = dn;
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) break;
                }
                
                // With hasMusic, buyCount counts every non-zero slot, not only those in full
                // leading rows.
                if (hasMusic) {
                    buyCount = 0;
                    for (int dp = 0; dp < 20; dp++) {
                        if (history[dp] != 0) buyCount++;
                    }
                }
                
                countFilledRows();
                playTrack(9);
                return;

            case 3:
                inGame    = false;
                canPause  = true;
                pauseFlag  = true;
                // The first choice of entry 3 sets introDone and persists it; this also stops the
                // blinking frame on the main menu.
                if (!introDone) {
                    introDone = true;
                    persistRecords(true);
                }
                changeScreen(15);
                Notifier.show(labels[214], 8);
                playTrack(9);
                return;

            case 4:
                persistRecords(false);
                changeScreen(12);
                playTrack(9);
                return;

            case 5:
                changeScreen(27);
                // 9 is the first of the two row indices, 9 and 10, that drawOptionsScreen and
                // handleOptionPress use.
                gameOverFlag = 9;
                playTrack(9);
                return;

            case 6:
                // Entry 6 resets the selection to row 0 before switching screens.
                gameOverFlag = 0;
                changeScreen(24);
                playTrack(9);
                return;

            case 7:
                changeScreen(16);
                playTrack(9);
                return;

            case 8:
                changeScreen(17);
                playTrack(9);
                return;

            default:
                return;
        }
    }

    /**
     * Counts the leading rows whose five slots are all filled.
     */
    private void countFilledRows() {
        // Counts rows from the top until the first one with an empty slot. If rows 0 and 1 are
        // full and row 2 has a gap, the result is 2, even when row 3 is full.
        highScore = 0;
        for (int dm = 0; dm < 4; dm++) {
            boolean full = true;
            for (int iA = 0; iA < 5; iA++) {
                if (history[iA + dm * 5] == 0) { 
                    full = false; 
                    break; 
                }
            }
            if (!full) break;
            highScore++;
        }
        // The override runs after the scan, so 3 is reported regardless of the actual fill; slot
        // 19 is not touched by the fill loop.
        if (fullBoardMode) {
            highScore = 3;
            for (int i = 0; i < 19; i++) {
                if (history[i] == 0) history[i] = 250000;
            }
        }
    }

    /**
     * Draws the scrollable about screen.
     */
    public final void drawItemList(Graphics g) {
        clearScreen(g);
        drawCenteredText(g, labels[7], 5);
        int sW3 = 67;
        for (int sW1 = bestScore2; sW1 < bestScore2 + 11; sW1++) {
            String s1 = null;
            if (sW1 == 1) s1 = aboutText[sW1] + " " + appVersion;
            else          s1 = aboutText[sW1];
            if (!s1.equals("^"))
                smallFont.drawTextBox(g, s1, 0, sW3, 240, 320, 14, 17);
            sW3 += 17;
            // Stops after the last line, so a partial last page draws fewer than 11 rows;
            // bestScore2 must be below aboutText.length.
            if (sW1 + 1 >= aboutText.length) break;
        }
        
        // The scroll flags are recomputed on every draw and read by handleScrollKeys. With 25
        // lines, start 11 allows both directions and start 22 allows only up.
        canScrollUp   = true;
        canScrollDown = true;
        if (bestScore2 <= 0)                      canScrollUp   = false;
        if (bestScore2 + 11 >= aboutText.length)  canScrollDown = false;
        
        g.setColor(0xffffffff);
        drawSpeedLines(g, 125, 288, 125, 288, 10, canScrollDown, canScrollUp, 4);
        
        if (confirmPending) drawNameLabels(g, 36, 40);
        else                drawNameLabels(g, 40, 35);
    }

    /**
     * Handles the keys of the about screen.
     */
    private void handleScrollKeys() {
        // Scrolling moves a whole page of 11 lines and only happens when the flags set by the last
        // draw allow it.
        switch (pendingKey) {
            case 5:
            case 15:
                if (canScrollUp) {
                    if (bestScore2 >= 0) bestScore2 -= 11;
                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown) {
                    bestScore2 += 11;
                    needsRedraw = true;
                }
                break;
            // Select leaves only while confirmPending. With hasMusic it goes to screen 14 and
            // stamps introStart; otherwise it goes to screen 8.
            case 18:
                if (hasMusic) {
                    if (confirmPending) {
                        confirmPending = false;
                        changeScreen(14);
                        introStart = System.currentTimeMillis();
                    }
                } else {
                    if (confirmPending) {
                        confirmPending = false;
                        changeScreen(8);
                    }
                }
                break;
            // Back returns to screen 8 only when no confirmation is pending.
            case 19:
                if (!confirmPending) changeScreen(8);
                needsRedraw = true;
                break;
        }
        // The key is consumed here, unlike the other handlers in this class, which leave
        // pendingKey as it is.
        pendingKey = -1;
    }

    /**
     * Draws the options screen.
     */
    private void drawOptionsScreen(Graphics g) {
        busy = false;
        clearScreen(g);
        if (menuState != 5) {
            drawHeader2(g);
        }
        drawCenteredText(g, labels[5], 5);
        drawNameLabels(g, 34, 35);
        
        // Two rows laid out as a centered two-item list, at y 141 and 163.
        int mo1 = computeRowY(0, 2);
        int mo2;
        // The loop indices 9 and 10 equal the gameOverFlag values for these rows; rightMenuIds is
        // indexed with mo3-9.
        for (int mo3 = 9; mo3 < 11; mo3++) {
            String s = null;
            if (mo3 == 9) {
                // Row 9 is measured with labels[12] appended regardless of networkBusy, so its x
                // position and arrows stay fixed when the state toggles.
                mo2 = smallFont.stringWidth(labels[rightMenuIds[mo3 - 9]] + " " + labels[12]);
                s  = labels[rightMenuIds[mo3 - 9]] + " " + (networkBusy ? labels[11] : labels[12]);
            } else {
                s  = labels[rightMenuIds[mo3 - 9]];
                mo2 = smallFont.stringWidth(labels[rightMenuIds[mo3 - 9]]);
            }
            smallFont.drawString(g, s, 120 - (mo2 >> 1), mo1);
            if (gameOverFlag == mo3) {
                // Arrows sit 16 pixels outside each text edge and then move outward by
                // arrowOffset.
                drawArrowPair(g, 0, ((240 - mo2) >> 1) - 16, mo1, ((240 + mo2) >> 1) + 16);
            }
            mo1 = computeRowY(mo3 + 1 - 9, 2);
        }
        // With a threshold of 5, the arrow bounce advances on every seventh draw.
        updateBounce(5);
        needsRedraw = true;
    }

    /**
     * Handles the keys of the options screen.
     */
    private void handleOptionPress() {
        // On row 9, select toggles networkBusy and starts or stops playback; on row 10 it opens
        // screen 29.
        if (pendingKey == 6 || pendingKey == 18 || pendingKey == 17) {
            if (gameOverFlag == 9) {
                networkBusy = !networkBusy;
                if (networkBusy) playTrack(9);
                else             stopPlayer();
                return;
            }
            if (gameOverFlag == 10) {
                changeScreen(29);
                return;
            }
        } else if (pendingKey == 19) {
            // Back restores the main-menu row saved by handleSelection.
            changeScreen(8);
            gameOverFlag = bannerX;
            return;
        } else if (pendingKey == 3 || pendingKey == 9 || pendingKey == 14 || pendingKey == 13) {
            if (gameOverFlag == 9) {
                gameOverFlag = 10;
                return;
            }
            if (gameOverFlag == 10) {
                gameOverFlag = 9;
                return;
            }
        }
    }

    /**
     * Shows the reset message, then clears all saved progress.
     */
    private void drawResetScreen(Graphics g) {
        // A timed sequence driven by animStep2, one step per draw: early counts only redraw,
        // counts 3 and 4 both clear and persist all progress, and after 4 it switches to screen 27
        // with row 10 selected. How many redraws come first depends on animStep2's value on entry.
        clearScreen(g);
        drawNameLabels(g, 40, 40);
        smallFont.drawTextBox(g, labels[49], 0, 279, 240, 0, 14, 3);
        animStep2++;
        if (animStep2 <= 2) { needsRedraw = true; return; }
        if (animStep2 > 4) {
            changeScreen(27);
            gameOverFlag = 10;
        } else if (animStep2 > 2) {
            defaultName = "XXX";
            playerName  = "";
            hasSave     = false;
            bonusA       = 0;
            bonusB     = 0;
            bonusC     = 0;
            bonusD = 0;
            playTime    = 0L;
            coinCount       = 0;
            // Both loops assume arrays of at least 20 entries.
            for (int i = 0; i < 20; i++) recentScores[i] = 0;
            for (int i = 0; i < 20; i++) history[i]       = 0;
            fullBoardMode   = false;
            attempts     = 0;
            persistRecords(true);
            accessRecords(true);
        }
        needsRedraw = true;
    }

    /**
     * Draws a centered message with the soft-key labels.
     */
    private void drawMessageScreen(Graphics g) {
        clearScreen(g);
        drawHeader2(g);
        String ms = labels[21];
        // Centers the message horizontally at y 153.
        int body = (240 - smallFont.stringWidth(ms)) >> 1;
        smallFont.drawString(g, ms, body, 153);
        drawNameLabels(g, 41, 42);
    }

    /**
     * Select moves to screen 28, and back returns to screen 27 with row 10 selected; all other
     * keys are ignored.
     */
    private void handleAlertKeys() {
        if (pendingKey == 18) {
            changeScreen(28);
            needsRedraw = true;
            return;
        }
        if (pendingKey == 19) {
            changeScreen(27);
            gameOverFlag = 10;
            needsRedraw = true;
        }
    }

    /**
     * Draws the two-entry menu screen.
     */
    private void drawMainMenu(Graphics g) {
        busy = false;
        clearScreen(g);
        if (menuState != 5) {
            drawHeader2(g);
        }
        drawCenteredText(g, labels[6], 5);
        drawNameLabels(g, 34, 35);
        // Same two-row layout as the options screen, with rows at y 141 and 163 selected by
        // gameOverFlag 0 and 1.
        int mm1 = computeRowY(0, 2); 
        for (int mm3 = 0; mm3 < 2; mm3++) {
            int mm4 = smallFont.stringWidth(labels[mainMenuIds[mm3]]);
            smallFont.drawString(g, labels[mainMenuIds[mm3]], 120 - (mm4 >> 1), mm1);
            if (gameOverFlag == mm3) {
                drawArrowPair(g, 0,
                               ((240 - mm4) >> 1) - 16, mm1,
                               ((240 + mm4) >> 1) + 16);
            }
            mm1 = computeRowY(mm3 + 1, 2);
        }
        updateBounce(5);
        needsRedraw = true;
    }

    /**
     * Computes the y position of a row in a centered list of the given length.
     */
    private int computeRowY(int rv1, int rv2) {
        // Same spacing as menuItemY, but for an explicit count rv2; row 1 of 3 gives 160-(0*22+8)
        // = 152.
        int rv = 160;
        if (rv2 % 2 == 1) {
            rv -= ((rv2 >> 1) - rv1) * 22 + 8; 
        } else {
            rv -= ((rv2 >> 1) - rv1) * 22 - 3;
        }
        return rv;
    }

    /**
     * Draws the left and right bouncing arrows around a menu item.
     */
    private void drawArrowPair(Graphics g, int frame, int leftX, int y, int rightX) {
        // The sixth argument is 0 for the left arrow and 1 for the right when frame is 0, and the
        // reverse when frame is 1.
        smallFont.drawFrame(g, 1, frame, leftX - arrowOffset, y, frame == 1 ? 1 : 0, 0, 0);
        smallFont.drawFrame(g, 1, frame, rightX + arrowOffset, y, frame == 1 ? 0 : 1, 0, 0);
    }

    /**
     * Advances the arrow bounce every few calls.
     */
    private void updateBounce(int uA1) {
        // Same bounce as drawSelectionBox, but with a caller-chosen threshold; a threshold of 5
        // changes arrowOffset every seventh call.
        if (animStep2++ > uA1) {
            animStep2 = 0;
            if (boardReady) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) { boardReady = false; return; }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) { boardReady = true; return; }
            }
        }
    }

    /**
     * Handles the keys of the two-entry menu screen.
     */
    private void handleBackKeys() {
        // Any up or down key toggles between the two rows.
        if (pendingKey == 3 || pendingKey == 9 || pendingKey == 13 || pendingKey == 14) {
            if (gameOverFlag == 0) {
                gameOverFlag = 1;
            } else if (gameOverFlag == 1) {
                gameOverFlag = 0;
            }
        } else if (pendingKey == 6 || pendingKey == 17 || pendingKey == 18) {
            // Select sets currentScreen directly rather than through changeScreen; row 0 also
            // clears menuItems, so the help text is wrapped again on entry.
            if (gameOverFlag == 0) {
                currentScreen = 25;
                menuItems      = null;
            } else {
                currentScreen = 26;
            }
        } else if (pendingKey == 19) {
            if (menuState == 5) {
                changeScreen(10);
                gameOverFlag          = 17;
                menuState             = 5;
            } else if (buyEnabled) {
                gameOverFlag = 17;
                changeScreen(22);
            } else {
                changeScreen(8);
                gameOverFlag = bannerX;
            }
        }
    }

    /**
     * Draws a help page with wrapped text.
     */
    private void drawHelpPage(Graphics g) {
        clearScreen(g);
        if (menuState != 5) {
            drawHeader2(g);
        }
        drawCenteredText(g, labels[13], 5);
        // Page counter such as [2/5], where gameOverFlag is the zero-based page among five.
        String hIdx = "[" + (gameOverFlag + 1) + "/" + 5 + "]";
        smallFont.drawString(g, hIdx, 120 - (smallFont.stringWidth(hIdx) >> 1), 29);
        drawArrowPair(g, 1, 49, 5, 191);
        updateBounce(5);

        // The wrapped lines are cached in menuItems and rebuilt only after a page change or exit
        // sets it to null; the page text comes from labels[190 + page].
        if (menuItems == null) {
            menuItems = smallFont.wrapText(labels[190 + gameOverFlag], 240);
        }
        
        // Text area at x 0, y 31, 240 wide and 264 high; lines are 14 pixels with 3-pixel gaps,
        // and at most 12 are visible.
        int[] hB = {0, 31, 240, 264};
        drawWrappedText(g, menuItems, hB, 14, 3, 12, smallFont, true);

        drawNameLabels(g, 36, 35);
        needsRedraw = true;
    }

    /**
     * Handles page change and line scrolling on the help pages.
     */
    private void handleTextScroll() {
        // Select and codes 7, 16, 17 and 6 go to the next page, and codes 5 and 15 go to the
        // previous one.
        if (pendingKey == 18 || pendingKey == 7 || pendingKey == 16 || pendingKey == 17 || pendingKey == 6) {
            moveSelection(1);
        } else if (pendingKey == 5 || pendingKey == 15) {
            moveSelection(-1);
        } else if (pendingKey == 19) {
            // Back leaves the help pages and resets page, line offset and the cached text.
            changeScreen(24);
            menuItems = null;
            gameOverFlag          = 0;
            bonusX            = 0;
        } else if (pendingKey == 9 || pendingKey == 14) {
            // Line scrolling: down is allowed while bonusX+12 is below the line count, so 15 lines
            // allow starts 0 to 3.
            if (bonusX + 12 < menuItems.length) bonusX++;
        } else if (pendingKey == 3 || pendingKey == 13) {
            if (bonusX > 0) bonusX--;
        }
    }
    
    /**
     * Wraps pages 0 to 4 in both directions and clears the cached wrap and line offset, because
     * the new page has different text.
     */
    private void moveSelection(int lbs){
        menuItems   = null;
        gameOverFlag += lbs;
        if (gameOverFlag > 4) gameOverFlag = 0;
        else if (gameOverFlag < 0) gameOverFlag = 4;
        bonusX = 0;
    }

    /**
     * Draws wrapped text lines vertically centered in the given area
     * ({x, y, width, height}), with scroll indicators.
     */
    private void drawWrappedText(Graphics g, String[] lines, int[] params, int glyphHeight, int padding, int maxLines, BitmapFont font, boolean highlight) {
        int gX = params[0];      
        int gY = params[1];      

        // At most maxLines lines are shown, so short pages use their own line count for centering.
        int visible = (lines.length > maxLines) ? maxLines : lines.length;
        
        // Centers the block within params[3]: with an odd count, the middle line sits at the
        // area's middle. Three lines of 14+3 in 264 give gY = 31 + 132 - 17 - 7 = 139.
        if (visible % 2 == 1) {
            gY += (params[3] >> 1) - ((visible - 1) * (glyphHeight + padding) >> 1) - (glyphHeight >> 1);
        } else {
            gY += (params[3] >> 1) - (visible * (glyphHeight + padding) >> 1) + (padding >> 1);
        }

        // Lines are read from bonusX onward, so bonusX plus visible must not exceed lines.length;
        // handleTextScroll keeps bonusX within that bound.
        for (int ix = bonusX; ix < bonusX + visible; ix++) {
            if (highlight) {
                font.drawTextBox(g, lines[ix].trim(), gX, gY, params[2], params[3], glyphHeight, 17);
            } else {
                font.drawTextBox(g, lines[ix].trim(), gX, gY, params[2], params[3], glyphHeight, 20);
            }

            if (ix + 1 > lines.length) break;
            gY += glyphHeight + padding;
        }

        // Indicators at x 116: one at y 305 when lines remain below the window, and one at y 304
        // with a different flag once the text has scrolled down.
        if (bonusX + maxLines < lines.length) smallFont.drawFrame(g, 1, 4, 116, 305, 0, 0, 0);
        if (bonusX > 0)                        smallFont.drawFrame(g, 1, 4, 116, 304, 2, 0, 0);
    }
}
