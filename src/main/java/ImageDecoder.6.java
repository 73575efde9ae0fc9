/*
 * Draws a set of menu and text screens on a 128x160 canvas and turns key codes into selection
 * changes and screen switches. Paint methods such as paintMenu, paintOptions, paintHelp and
 * paintStoryPage draw one frame each and set repaintNeeded so drawing keeps going. Key handlers
 * such as handleMenuKey2, handleScrollKey and handleVerticalKey read the static pendingKey and
 * change counter2, scrollTop or scrollIndex, or call enterScreen. The handlers depend on state the
 * paint methods set up: paintMenu picks the scores array that handleMenuKey2 wraps against, and
 * paintStoryPage fills the entryLabels that handleVerticalKey measures. Static counters
 * (openProgress, fadeLevel, arrowOffset, frameCounter) carry the opening and bounce animations
 * across frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every drawing routine here sets a smaller clip for partial redraws and then restores the full
 * 0,0,128,160 clip, so later drawing in the same frame is not cut off.
 */
public final class ImageDecoder extends Canvas implements Runnable, PlayerListener {
    public boolean running = true;
    /**
     * Paint methods set this to true at the end of a frame to ask for another one, which keeps the
     * bounce, blink and fade animations running.
     */
    public static boolean repaintNeeded = true;
    public static boolean paused = false;
    public static boolean gameOver3 = false;
    /**
     * A value of -1 means no key is waiting. The handlers treat 3/13 and 9/14 as moves between
     * rows, 6/17/18 as select and 19 as back; 5/15 and 7/16 page through lists.
     */
    public static int pendingKey = -1;
    public static final int[] animFramesD = new int[]{3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animFramesE;
    public static final int[] animDelaysE;
    private static int stateCounter;
    private static boolean stateFlag;
    public boolean dirty = true;
    public static final int[] colorTable;
    /**
     * Direction flag for the animIndex ping-pong in paintMenu: false counts up to the last
     * animFrames index, true counts back down to 0.
     */
    public boolean bobDown = false;
    private static int stepCounter;
    private boolean menuDirty = false;
    private boolean initialized = false;
    private static String[] aboutText;
    private static int progress;
    public static final int[] optionIds;
    public static final int[] mainMenuIds;
    /**
     * Grows by 10 per frame up to 64 in paintMenu's first opening phase; fadeLevel only starts to
     * grow once this reaches 64.
     */
    private static int openProgress;
    /**
     * Grows by 6 per frame once openProgress is 64 and is capped at 52; menu rows are drawn and
     * menu keys are accepted only at exactly 52.
     */
    private static int fadeLevel;
    private static final int[] animFrames;
    private static int animIndex;
    /**
     * Bounce offset for the selection arrows, moved in steps of 2 and turned around at 0 and 4, so
     * from 0 it goes 0, 2, 4, 2, 0.
     */
    public static int arrowOffset;
    public static boolean arrowRising;
    /**
     * When true, the next paintMenu frame redraws every row once and then clears it; it is set
     * when the background is redrawn and when the fade finishes.
     */
    private static boolean panelReady;
    /**
     * Counter for the blink in drawSelectionBar; one full blink cycle takes 11 calls.
     */
    private static int blinkCount;
    /**
     * Menu row that was active when an item was chosen, put back into counter2 when a sub-screen
     * is left with the back key.
     */
    public int returnIndex = 0;
    /**
     * Row whose arrows were drawn last, so paintMenu can erase them after counter2 moves.
     */
    public int prevIndex = 0;
    public static final int[] menuOrder;
    public static final int[] altMenuOrder;
    public boolean autoAdvance = true;
    /**
     * Holds menuOrder or altMenuOrder, whichever paintMenu chose; its entries are the ids passed
     * to menuLabel and switched on in selectMenuItem2, and id 3 is drawn as an icon instead of
     * text.
     */
    public int[] scores;
    /**
     * Index of the first aboutText entry shown by paintHelp; moved in steps of 11 and set back to
     * 0 whenever paintMenu runs.
     */
    public static int scrollTop;
    public boolean canScrollUp = false;
    public boolean canScrollDown = true;
    public String[] entryLabels;
    public int scrollIndex = 0;
    /**
     * paintGameOver clears its first 10 entries.
     */
    public static int betHistory[];
    public int level = 0;
    public boolean optionMode = false;
    public boolean inputFull = false;
    public static String playerName;
    public int hintCount2 = 0;
    public int hits = 0;
    public int anchorX = 0;
    public int activeKey = -1;
    private boolean hasSave = false;
    private boolean gameOver = false;
    /**
     * 4 rows of 5 cells stored row by row at col + row * 5; a zero cell counts as empty in
     * selectMenuItem2 and countCompletedRows.
     */
    private int[] grid = new int[20];
    private int maxA = 0;
    private int minA = 0;
    private int maxB = 0;
    private int minB = 0;
    private String defaultName = "XXX";
    public static long gameTime;
    public static int centsRemainder;
    public SpriteFont iconFont = null;
    public String[] introLines = new String[1];
    public static int completedRows;
    public static int currentRow;
    public static int currentCol;
    public static int cellIndex;
    public boolean cleared = false;
    public boolean declined = false;
    public int cursorX = 0;
    public boolean cheatMode = false;
    public int cursorY = 0;
    public int hintCount = 0;
    public static String[] strings;
    public static long lastKeyTime;
    public static boolean screenDirty;
    private static boolean countdownActive;
    public static int nextScreen;
    public static int lastScreen;
    public static boolean musicEnabled;
    public static int frameCounter;
    public int counter2 = 0;
    public static int bonus;
    public static SpriteFont font;
    public static final String versionTag;
    private boolean isMainMenu = true;
    private boolean introShown = false;
    private boolean bonusShown = false;
    public static final int maxItems;
    public static int maxRowLength;
    public static int bestScore;
    public static int flavorIndex;
    public static int cash;
    public static int bestScore2;
    public int clickCount = 0;

    /**
     * Renders a vertical menu with icons and handles scrolling selection animation.
     */
    private void paintMenu(Graphics graphics, SpriteFont spriteFont) {
        // Setting this to 0 means the text page always opens at its first entry after the menu has
        // been shown.
        scrollTop = 0;
        if (isMainMenu) {
            this.scores = menuOrder;
        } else {
            this.scores = altMenuOrder;
        }
        loadAbFont();
        int idx = 0;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        // The full background is drawn only on the first frame after dirty is set; later frames
        // redraw only the areas that change.
        if (this.dirty) {
            drawBackground(graphics);
            panelReady = true;
            this.dirty = false;
            this.autoAdvance = false;
        }
        // During the fade only the spotlight is drawn. At 52, panelReady allows exactly one full
        // pass over all rows, and after that the else branch only updates arrow marks.
        if (fadeLevel != 52) {
            drawSpotlight(graphics);
        } else if (panelReady) {
            drawSpotlight(graphics);
            panelReady = false;

            // The fadeLevel check stops the loop if the fade level changes during the pass.
            for (; idx < scores.length && fadeLevel == 52; idx++) {
                String label = "";
                int labelWidth;
                // Id 3 has no text label, so a fixed width of 46 is used to centre it and to place
                // its arrows.
                if (scores[idx] != 3) {
                    label = menuLabel(scores[idx]);
                    labelWidth = font.stringWidth(label);
                } else {
                    labelWidth = 46;
                }

                // Subtraction binds tighter than shift, so this is (128 - width) / 2; for example,
                // a width of 40 puts the label at x = 44.
                int labelX = 128 - labelWidth >> 1;
                int rowY = menuItemY(idx);
                // Only the selected row moves animIndex, bouncing it between 0 and the last index
                // of animFrames.
                if (counter2 == idx) {
                    if (!bobDown) {
                        animIndex++;
                        if (animIndex >= animFrames.length) {
                            animIndex = animFrames.length - 1;
                            bobDown = true;
                        }
                    } else {
                        animIndex--;
                        if (animIndex <= 0) {
                            animIndex = 0;
                            bobDown = false;
                        }
                    }

                    drawSelectionMarks(graphics, 0, labelX, rowY, labelWidth, 1);
                }

                if (scores[idx] != 3) {
                    font.drawString(graphics, label, labelX, rowY);
                } else {
                    if (!introShown && this.isMainMenu) {
                        drawSelectionBar(graphics, rowY);
                    }

                    this.iconFont.drawFrame(graphics, 0, 0, 64, rowY, 0, 0, 0);
                }
            }
        } else {
            // Incremental path: redraw the arrows on the current row and, if the selection moved,
            // erase the marks on the old row with mode 0.
            int labelX = 0;
            Object placeholder = null;
            int labelWidth;
            if (scores[counter2] != 3) {
                String label = menuLabel(scores[counter2]);
                labelWidth = font.stringWidth(label);
            } else {
                labelWidth = 46;
            }

            drawSelectionMarks(graphics, 0, 128 - labelWidth >> 1, menuItemY(counter2), labelWidth, 1);
            if (prevIndex != counter2) {
                int prevWidth;
                if (scores[prevIndex] != 3) {
                    String label = menuLabel(scores[prevIndex]);
                    prevWidth = font.stringWidth(label);
                } else {
                    prevWidth = 46;
                }

                drawSelectionMarks(graphics, 0, 128 - prevWidth >> 1, menuItemY(prevIndex), prevWidth, 0);
                // Recording the row here makes the next frame skip the erase until the selection
                // moves again.
                prevIndex = counter2;
            }

            if (!introShown && isMainMenu) {
                drawSelectionBar(graphics, menuItemY(2));
            }
        }

        graphics.setClip(0, 0, 128, 160);
        // Three phases: the banner is drawn at 40,40 while openProgress climbs to 64 (7 frames
        // from 0: 10, 20 … 60, then capped at 64), then fadeLevel climbs to 52 (from 0: 6 … 48,
        // then 54 capped at 52, 9 frames), then the banner is drawn at 34,40.
        if (fadeLevel == 52) {
            drawBannerAt(graphics, 34, 40);
        } else if (openProgress == 64) {
            fadeLevel += 6;
            if (fadeLevel >= 52) {
                fadeLevel = 52;
                panelReady = true;
            }
        } else {
            drawBannerAt(graphics, 40, 40);
            openProgress += 10;
            if (openProgress >= 64) {
                openProgress = 64;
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
        if (scores.length % 2 == 1) {
            return 80 - ((scores.length >> 1) - idx) * 11 - 3;
        } else {
            return 80 - ((scores.length >> 1) - idx) * 11 + 2;
        }
    }

    private String menuLabel(int idx) {
        String label = strings[idx];
        // Id 9 gets strings[11] or strings[12] appended, depending on musicEnabled, so the label
        // shows the current music setting.
        if (idx == 9) {
            if (musicEnabled) {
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
        fillBackdrop(graphics);
        graphics.setClip(0, rowY, 24, 12);
        drawBackground(graphics);
        // The comparison uses the value before the increment, so the icon is drawn while the
        // counter is 0–4 and hidden while it is 5–10. An old value of 10 becomes 11, and the
        // counter resets to 0.
        if (blinkCount++ < 5) {
            iconFont.drawFrame(graphics, 0, 1, 64, rowY, 0, 0, 0);
        } else if (blinkCount > 10) {
            blinkCount = 0;
        }

        graphics.setClip(0, 0, 128, 160);
    }

    private void drawSelectionMarks(Graphics graphics, int imgIdx, int x, int y, int width, int mode) {
        // Two extra pixels so the right arrow does not touch the last glyph.
        width += 2;
        // frameCounter is shared with updateBounce and paintGameOver. Here it makes the offset
        // move on every second call with mode 1; mode 0 only erases.
        if (mode == 1 && frameCounter++ > 0) {
            frameCounter = 0;
            if (arrowRising) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowRising = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowRising = true;
                }
            }
        }

        // The strip cleared on each side widens with the offset: 8 + 4 * arrowOffset, so 8 pixels
        // at offset 0 and 24 at offset 4. This covers the arrow's previous position.
        int sideWidth = 6 + arrowOffset * 4 + 2;
        graphics.setClip(x - sideWidth - 2, y, sideWidth, 9);
        this.drawBackground2(graphics);
        if (mode == 1) {
            // Left arrow, moved further left as arrowOffset grows; the right arrow below uses
            // orientation argument 1 so it faces the other way.
            font.drawFrame(graphics, 1, imgIdx, x - 6 - arrowOffset - 2, y, 0, 0, 0);
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setClip(x + width, y, sideWidth, 9);
        this.drawBackground2(graphics);
        if (mode == 1) {
            font.drawFrame(graphics, 1, imgIdx, x + width + 6 + arrowOffset, y, 1, 0, 0);
        }

        graphics.setClip(0, 0, 128, 160);
    }

    public final void drawBackground2(Graphics graphics) {
        // On screen 15 the side strips are not repainted.
        if (nextScreen != 15) {
            drawBackground(graphics);
        }

    }

    private void handleMenuKey2() {
        // Keys are ignored until the opening fade has finished.
        if (fadeLevel != 52) {
            return;
        }

        switch (pendingKey) {
            case 3:
            case 13:
                // prevIndex is saved before the move so paintMenu knows which row to erase. Moving
                // up from row 0 of a 5-row menu wraps to row 4.
                prevIndex = counter2;
                --counter2;
                if (counter2 < 0) {
                    counter2 = scores.length - 1;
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
                prevIndex = counter2;
                ++counter2;
                if (counter2 > scores.length - 1) {
                    counter2 = 0;
                }

                repaintNeeded = true;
        }

    }

    private void resetGame3() {
        // Records are synced before the screen switch and before the fields below are reset.
        syncRecords(false);
        // optionMode takes the current gameOver value.
        this.optionMode = gameOver;
        this.level = 0;
        enterScreen(19);
        progress = 5;
        // frameCounter is shared with the bounce animations, so setting it here also shifts their
        // timing.
        frameCounter = -1;
        this.hintCount2 = 0;
        this.hits = 0;
        this.anchorX = 0;
        playerName = "";
        this.activeKey = -1;
        this.inputFull = false;
    }

    private void selectMenuItem2() {
        screenDirty = false;
        countdownActive = true;
        this.autoAdvance = true;
        // Remembers the chosen row so back keys on the sub-screens can restore counter2.
        this.returnIndex = this.counter2;
        switch (scores[this.counter2]) {
            case 1:
                this.resetGame3();
                this.declined = false;
                playMusicTrack(9);
                break;
            case 2:
                this.declined = true;
                this.resetGame3();

                // Finds the first empty grid cell in row-major order and stores its row, column
                // and index. If every cell is filled, the loop never breaks early, and currentRow,
                // currentCol and cellIndex keep their old values.
                for (int row = 0; row < 4; ++row) {
                    int found = 1;

                    int col;
                    for (col = 0; col < 5; ++col) {
                        if (this.grid[col + row * 5] == 0) {
                            cellIndex = col + row * 5;
                            currentRow = row;
                            currentCol = col;
                            found = 0;
                            break;
                        }
                    }

                    if (found == 0) {
                        break;
                    }
                }

                if (this.isMainMenu) {
                    this.cursorX = 0;

                    // On the main menu, cursorX becomes the number of filled cells, from 0 to 20.
                    for (int cell = 0; cell < 20; ++cell) {
                        if (this.grid[cell] != 0) {
                            ++this.cursorX;
                        }
                    }
                }

                this.countCompletedRows();
                playMusicTrack(9);
                break;
            case 3:
                screenDirty = false;
                countdownActive = true;
                this.autoAdvance = true;
                // The first time this item is chosen, syncRecords(true) runs once before the
                // dialog is shown.
                if (!this.introShown) {
                    this.introShown = true;
                    syncRecords(true);
                }

                enterScreen(15);
                Dialog.show(strings[214], 8);
                playMusicTrack(9);
                break;
            case 4:
                syncRecords(false);
                enterScreen(12);
                playMusicTrack(9);
                break;
            case 5:
                enterScreen(27);
                // Sets counter2 to 9, the first row id used by paintOptions and handleOptionKey2.
                this.counter2 = 9;
                playMusicTrack(9);
                break;
            case 6:
                // Sets counter2 to 0 so the next screen starts at its first entry.
                this.counter2 = 0;
                enterScreen(24);
                playMusicTrack(9);
                break;
            case 7:
                enterScreen(16);
                playMusicTrack(9);
                break;
            case 8:
                enterScreen(17);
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
                if (this.grid[col + row * 5] == 0) {
                    full = 0;
                    break;
                }
            }

            if (full == 0) {
                break;
            }

            ++completedRows;
        }

        // In cheatMode the count is forced to 3, and empty cells at indices 0–18 are set to
        // 250000. Index 19 is left unchanged.
        if (this.cheatMode) {
            completedRows = 3;

            for (row = 0; row < 19; ++row) {
                if (this.grid[row] == 0) {
                    this.grid[row] = 250000;
                }
            }
        }

    }

    /**
     * Renders the scrollable text page.
     */
    public final void paintHelp(Graphics graphics) {
        fillBackdrop(graphics);
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        drawLabel(graphics, strings[7], 5);
        int textY = 31;
        int spare4 = 0;

        // Shows up to 11 entries starting at scrollTop, 9 pixels apart from y = 31. The loop stops
        // after the last aboutText entry, so a short final page stays short.
        for (int entry = scrollTop; entry < this.scrollTop + 11; ++entry) {
            Object placeholder = null;
            String text;
            // Entry 1 has versionTag appended.
            if (entry == 1) {
                text = aboutText[entry] + " " + versionTag;
            } else {
                text = aboutText[entry];
            }

            // An entry of "^" draws nothing but still uses one line of space.
            if (!text.equals("^")) {
                font.drawStringInBox(graphics, text, 0, textY, 128, 160, 7, 17);
            }

            textY += 9;
            if (entry + 1 >= aboutText.length) {
                break;
            }
        }

        this.canScrollUp = true;
        this.canScrollDown = true;
        // For example, with 30 entries the pages start at 0, 11 and 22. At 22, 22 + 11 >= 30, so
        // scrolling down is turned off; at 0, scrolling up is turned off.
        if (scrollTop <= 0) {
            this.canScrollUp = false;
        }

        if (scrollTop + 11 >= aboutText.length) {
            this.canScrollDown = false;
        }

        graphics.setColor(-1);
        this.drawScrollList(graphics, 69, 148, 69, 148, 10, this.canScrollDown, this.canScrollUp, 4);
        if (this.bonusShown) {
            drawBannerAt(graphics, 36, 40);
        } else {
            drawBannerAt(graphics, 40, 35);
        }

    }

    private void handleScrollKey() {
        // Moves a whole page of 11 entries. The flags computed in paintHelp keep scrollTop inside
        // the list.
        switch (pendingKey) {
            case 5:
            case 15:
                if (this.canScrollUp) {
                    if (scrollTop >= 0) {
                        scrollTop -= 11;
                    }

                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (this.canScrollDown) {
                    scrollTop += 11;
                    repaintNeeded = true;
                }
                break;
            case 18:
                // Select leaves this screen only while bonusShown is set. From the main menu it
                // goes to screen 14 and also records lastKeyTime.
                if (this.isMainMenu) {
                    if (this.bonusShown) {
                        this.bonusShown = false;
                        enterScreen(14);
                        lastKeyTime = System.currentTimeMillis();
                    }
                } else if (this.bonusShown) {
                    this.bonusShown = false;
                    enterScreen(8);
                }
                break;
            case 19:
                if (!this.bonusShown) {
                    enterScreen(8);
                }

                repaintNeeded = true;
        }

        // The key is always used up here, even when it changed nothing.
        pendingKey = -1;
    }

    private void paintOptions(Graphics graphics) {
        if (this.dirty) {
            this.dirty = false;
            fillBackdrop(graphics);
            drawBackdrop(graphics);
            drawLabel(graphics, strings[5], 5);
            drawBannerAt(graphics, 34, 35);
        }

        // The band from y = 71 is 22 pixels high (two 11-pixel rows), so it erases both option
        // rows before they are redrawn.
        int rowY = getRowY(0, 2);
        int spare = 0;
        graphics.setClip(-16, rowY, 160, 22);
        fillBackdrop(graphics);
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 128, 160);

        // Row ids 9 and 10 follow the counter2 values; idx - 9 maps them to optionIds[0] and
        // optionIds[1].
        for (int idx = 9; idx < 11; ++idx) {
            int unusedA = 0;
            Object placeholder = null;
            String text;
            int textWidth;
            if (idx != 9) {
                text = strings[optionIds[idx - 9]];
                textWidth = font.stringWidth(strings[optionIds[idx - 9]]);
            } else {
                // The width is always measured with strings[12], so the centring and the box stay
                // in the same place whatever the current music setting.
                textWidth = font.stringWidth(strings[optionIds[idx - 9]] + " " + strings[12]);
                text = strings[optionIds[idx - 9]] + " " + (musicEnabled ? strings[11] : strings[12]);
            }

            font.drawString(graphics, text, 64 - (textWidth >> 1), rowY);
            if (counter2 == idx) {
                // The arrows sit 12 pixels outside the text on each side and move further out by
                // arrowOffset.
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
        if (pendingKey != 6 && pendingKey != 18 && pendingKey != 17) {
            if (pendingKey == 19) {
                enterScreen(8);
                this.counter2 = this.returnIndex;
                return;
            }

            // Both directions just switch between the two rows, because there are only two.
            if (pendingKey == 3 || pendingKey == 9 || pendingKey == 14 || pendingKey == 13) {
                if (this.counter2 == 9) {
                    this.counter2 = 10;
                    return;
                }

                if (this.counter2 == 10) {
                    this.counter2 = 9;
                    return;
                }
            }
        } else {
            if (this.counter2 == 9) {
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    playMusicTrack(9);
                } else {
                    stopMusic();
                }

                return;
            }

            if (this.counter2 == 10) {
                enterScreen(29);
                return;
            }
        }

    }

    private void paintGameOver(Graphics graphics) {
        fillBackdrop(graphics);
        drawBannerAt(graphics, 40, 40);
        font.drawStringInBox(graphics, strings[49], 0, 126, 128, 0, 7, 3);
        // frameCounter counts the calls to this method. Calls 1 and 2 only draw. Calls 3 and 4
        // reset the game state and save it. From call 5 on, the screen changes to 27 with row 10
        // selected.
        ++frameCounter;
        if (frameCounter <= 2) {
            repaintNeeded = true;
            return;
        }

        if (frameCounter > 4) {
            enterScreen(27);
            this.counter2 = 10;
        } else if (frameCounter > 2) {
            this.defaultName = "XXX";
            playerName = "";
            this.gameOver = false;
            this.maxA = 0;
            this.minA = 0;
            this.maxB = 0;
            this.minB = 0;
            gameTime = 0L;
            centsRemainder = 0;

            // Records are synced and stored only after the name, timers, betHistory, the grid and
            // the hint count have been cleared, so the cleared state is what gets saved.
            for (int idx = 0; idx < 10; ++idx) {
                betHistory[idx] = 0;
            }

            for (int cell = 0; cell < 20; ++cell) {
                this.grid[cell] = 0;
            }

            this.cheatMode = false;
            this.hintCount = 0;
            syncRecords(true);
            storeRecords(true);
        }

        repaintNeeded = true;
    }

    private void handleGameOverKey() {
        // Select goes to screen 28. Back goes to screen 27 with counter2 set to 10, the same place
        // as the automatic exit from paintGameOver.
        if (pendingKey == 18) {
            enterScreen(28);
            repaintNeeded = true;
        } else if (pendingKey == 19) {
            enterScreen(27);
            this.counter2 = 10;
            repaintNeeded = true;
        }

    }

    private void paintSplash(Graphics graphics) {
        fillBackdrop(graphics);
        drawBackdrop(graphics);
        String text = strings[21];
        // The text is centred as (128 - width) >> 1 on the line at y = 76.
        font.drawString(graphics, text, 128 - font.stringWidth(text) >> 1, 76);
        drawBannerAt(graphics, 41, 42);
    }

    private void paintMainMenu(Graphics graphics) {
        if (this.dirty) {
            this.dirty = false;
            fillBackdrop(graphics);
            drawBackdrop(graphics);
            drawLabel(graphics, strings[6], 5);
            drawBannerAt(graphics, 34, 35);
        }

        int rowY = getRowY(0, 2);
        int spare = 0;
        graphics.setClip(-16, rowY, 160, 22);
        fillBackdrop(graphics);
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 128, 160);

        // Two rows taken from mainMenuIds; counter2 0 or 1 marks the selected one.
        for (int idx = 0; idx < 2; ++idx) {
            int textWidth = font.stringWidth(strings[mainMenuIds[idx]]);
            font.drawString(graphics, strings[mainMenuIds[idx]], 64 - (textWidth >> 1), rowY);
            if (this.counter2 == idx) {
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
        // The left frame is at x1 - arrowOffset and the right frame at y2 + arrowOffset, so the
        // pair moves apart as the offset grows. Mode 1 swaps the orientation argument on the two
        // sides.
        font.drawFrame(graphics, 1, mode, x1 - arrowOffset, y1, mode == 1 ? 1 : 0, 0, 0);
        font.drawFrame(graphics, 1, mode, y2 + arrowOffset, y1, mode == 1 ? 0 : 1, 0, 0);
    }

    private void updateBounce(int limit) {
        // The value before the increment is compared, so the offset changes once every limit + 2
        // calls. A limit of 5 gives every 7 calls, and a limit of 1 gives every 3.
        if (frameCounter++ > limit) {
            frameCounter = 0;
            if (arrowRising) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowRising = false;
                    return;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowRising = true;
                }
            }
        }

    }

    private void handleLeftRightKey() {
        // A two-row screen: any up or down key switches counter2 between 0 and 1.
        if (pendingKey != 3 && pendingKey != 9 && pendingKey != 13 && pendingKey != 14) {
            if (pendingKey != 6 && pendingKey != 17 && pendingKey != 18) {
                if (pendingKey == 19) {
                    // Back depends on where the screen was entered from: screen 10 when lastScreen
                    // is 5, screen 22 when cleared is set, otherwise the menu at returnIndex.
                    if (lastScreen == 5) {
                        enterScreen(10);
                        this.counter2 = 17;
                        lastScreen = 5;
                    } else if (this.cleared) {
                        this.counter2 = 17;
                        enterScreen(22);
                    } else {
                        enterScreen(8);
                        this.counter2 = this.returnIndex;
                    }

                    return;
                }
            } else {
                // Select sets nextScreen directly instead of calling enterScreen. Row 0 also
                // clears entryLabels so its text is wrapped again.
                if (this.counter2 == 0) {
                    nextScreen = 25;
                    this.entryLabels = null;
                    return;
                }

                nextScreen = 26;
                return;
            }
        } else {
            if (this.counter2 == 0) {
                this.counter2 = 1;
                return;
            }

            if (this.counter2 == 1) {
                this.counter2 = 0;
                return;
            }
        }

    }

    private void paintStoryPage(Graphics graphics) {
        fillBackdrop(graphics);
        drawBackdrop(graphics);
        // The title shows the page as counter2 + 1 out of a fixed 5, matching the 0–4 range that
        // moveMenuSelection keeps.
        String header = (this.counter2 + 1) + "/" + 5;
        drawLabel(graphics, strings[13] + " " + header, 5);
        this.drawSelectionBox(graphics, 1, 20, 5, 108);
        this.updateBounce(1);
        // Wrapping is done only when entryLabels is null, and the result is reused on later
        // frames. Code that changes the page must set entryLabels back to null.
        if (this.entryLabels == null) {
            this.entryLabels = font.wrapText(strings[190 + this.counter2], 128);
        }

        int[] bounds = new int[]{0, 18, 128, 132};
        // The text box starts at y = 18 and is 132 pixels high, with 13 lines visible at 9 pixels
        // per line plus a 2-pixel gap.
        this.drawWrappedList(graphics, this.entryLabels, bounds, 9, 2, 13, font, true);
        drawBannerAt(graphics, 36, 35);
        repaintNeeded = true;
    }

    private void handleVerticalKey() {
        // Select and the page-down keys go to the next page, and 5/15 go to the previous one. Keys
        // 9/14 and 3/13 scroll within the page instead.
        if (pendingKey != 18 && pendingKey != 7 && pendingKey != 16 && pendingKey != 17 && pendingKey != 6) {
            if (pendingKey != 5 && pendingKey != 15) {
                if (pendingKey == 19) {
                    enterScreen(24);
                    this.entryLabels = null;
                    this.counter2 = 0;
                    this.scrollIndex = 0;
                    return;
                }

                if (pendingKey != 9 && pendingKey != 14) {
                    if ((pendingKey == 3 || pendingKey == 13) && this.scrollIndex > 0) {
                        --this.scrollIndex;
                    }
                } else if (this.scrollIndex + 13 < this.entryLabels.length) {
                    ++this.scrollIndex;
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
        this.entryLabels = null;
        this.counter2 += delta;
        if (this.counter2 > 4) {
            this.counter2 = 0;
        } else if (this.counter2 < 0) {
            this.counter2 = 4;
        }

        this.scrollIndex = 0;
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

        // Reads lines[scrollIndex] through lines[scrollIndex + shown - 1]; callers must keep that
        // range inside the array.
        for (int line = this.scrollIndex; line < this.scrollIndex + shown; ++line) {
            if (centered) {
                spriteFont.drawStringInBox(graphics, lines[line].trim(), x, y, bounds[2], bounds[3], lineHeight, 17);
            } else {
                spriteFont.drawStringInBox(graphics, lines[line].trim(), x, y, bounds[2], bounds[3], lineHeight, 20);
            }

            if (line + 1 > lines.length) {
                break;
            }

            y += lineHeight + lineGap;
        }

        // The frame at y = 150 shows that more lines are below. The flipped frame at y = 149 shows
        // that the list has been scrolled down.
        if (this.scrollIndex + maxLines < lines.length) {
            font.drawFrame(graphics, 1, 4, 61, 150, 0, 0, 0);
        }

        if (this.scrollIndex > 0) {
            font.drawFrame(graphics, 1, 4, 61, 149, 2, 0, 0);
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
        fillBackdrop(graphics);
        drawBackdrop(graphics);
        graphics.setColor(204, 204, 204);
        drawLabel(graphics, strings[14], 2);
        String title = strings[58];
        int titleWidth = font.stringWidth(title);
        int titleX = 128 - titleWidth >> 1;
        font.drawString(graphics, title, titleX, 15);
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
        int subtitleWidth = font.stringWidth(subtitle);
        int subtitleX = 128 - subtitleWidth >> 1;
        font.drawString(graphics, subtitle, subtitleX, y8);
        y8 += 7;
        graphics.drawLine(subtitleX, y8 + 1, subtitleX + subtitleWidth, y8 + 1);
        y8 += 8;
        int widthA = font.stringWidth(strings[60]);
        int widthB = font.stringWidth(strings[61]);
        // Centres the wider of the two captions within 115 pixels. The box for key 5 sits 10
        // pixels to the left of that start, and the text is moved 9 pixels right of it.
        int textX = (115 - (widthA > widthB ? widthA : widthB) >> 1) - 2 + 10;
        this.drawNumberBox(graphics, "5", textX - 10, y8, null);
        textX += 9;
        // The first caption line is drawn 2 pixels above the box top; the second one is 9 pixels
        // lower.
        int textY = y8 + 6 - 7 - 1;
        font.drawString(graphics, strings[60], textX, textY);
        textY += 9;
        font.drawString(graphics, strings[61], textX, textY);
        drawBannerAt(graphics, 40, 35);
    }

    private int drawNumberBox(Graphics graphics, String digit, int x, int y, String caption) {
        graphics.setColor(136, 136, 136);
        // Draws a 15-pixel grey frame one pixel outside a lighter 13-pixel frame, then centres the
        // digit around x + 7.
        graphics.drawRect(x - 1, y - 1, 15, 15);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 8 + 5, 8 + 5);
        font.drawString(graphics, digit, x + 1 + 6 - (font.stringWidth(digit) >> 1), y - 2 + 6 - 3 + 2);
        // With a caption, y moves 18 pixels below the box and the caption is centred on x + 6;
        // without one, y comes back unchanged.
        if (caption != null) {
            y += 18;
            font.drawString(graphics, caption, x + 6 - (font.stringWidth(caption) >> 1), y + 3);
        }

        return y;
    }

}
