/*
 * Drives a canvas game: a grid-selection screen, a four-button question screen with a flashing
 * verdict, win and fail message screens, a timed title screen, loading of packed binary resources
 * and strings, and MIDI playback on a background thread. Most state is static and shared: the
 * handle* methods read the latest key code from pendingKey and change the cursor, scroll and
 * screen fields. The paint* methods redraw from those fields and set needsRedraw so animation
 * keeps going. Screen changes go through currentScreen, changeScreen and the difficulty field,
 * which the result handlers set to 1, 3, 6 or 7. Text is built once into wrappedLines and reused
 * until a handler sets it back to null.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the drawing surface and the PlayerListener for the music player it creates in
 * playTrack, so playback events come back into this same instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean soundOn = true;
    public static boolean paused = false;
    public static boolean needsRedraw = true;
    /**
     * Holds the key code the handlers switch on; its start value of -1 matches no case in any
     * handler, so nothing happens until a real code is stored.
     */
    public static int pendingKey = -1;
    public static final int[] glyphHeights = { 14, 29, 13, 29, 13, 29, 14 };
    public static final int[] barHeights = { 12, 11, 10, 9, 7, 8 };
    public static final int[] gapSizes = { 5, 3, 2, 3, 2, 2 };
    public boolean busy = true;
    public static final int[] palette;
    public static int colorIndex;
    public static int animTick2;
    public static int blinkCounter;
    public static final int[] highlightColors;
    public int menuCursor = 0;
    private boolean boughtLeft = false;
    private int hoverRow = 0;
    private int hoverCol = 0;
    public BitmapFont bodyFont = null;
    private static int barBorderColor;
    private static int barFillColor;
    private static int highlightPhase;
    private static int iconPadding;
    private RecordStore recordStore = null;
    public static final int[][] levelMaps;
    public static final int[] levelThresholds;
    public static final int[] gradientSteps;
    public static final int[] buttonXs;
    public static final int[] buttonWidths;
    private static int difficulty;
    public int playerScore = 0;
    public static int highScore;
    public static int bestScore;
    public static int currentCol;
    public static int cost;
    public BitmapFont creditsSprite = null;
    public BitmapFont textFont = null;
    public boolean buyEnabled = false;
    public boolean exitRequested = false;
    public boolean phase1Done = false;
    public boolean fullBoardMode = false;

    // Two hidden key sequences checked on the selection screen
    public int[] codeA = { 2, 2, 10, 8, 4, 12 };
    public int[] codeB = { 2, 10, 8, 4, 12, 4 };

    /**
     * Counts how many leading entries of codeA have been typed in a row, and is used as the index
     * of the next expected code; any other code in the handled set sends it back to 0.
     */
    public int matchA = 0;
    public int matchB = 0;
    public int itemIndex = 0;
    public int optionCount2 = 0;
    /**
     * Counts correct answers; flashRow ends the round once it reaches optionCount2 - 1.
     */
    public int roundIndex = 0;
    /**
     * Holds the creditsSprite frame drawn over the selected button: 12 while idle, 9 after a
     * correct choice and 8 after a wrong one.
     */
    public int fontSize = 12;
    public String[][] dialogTexts;
    public String[][] hintTexts;
    public int[] itemCosts;
    /**
     * Holds the selected answer button, numbered 1 to 4, which is why every array lookup with it
     * subtracts 1.
     */
    public int currentPage = 1;
    /**
     * Goes false while the verdict flash runs, so handleSelect ignores keys and paintLevelSelect
     * draws through flashRow.
     */
    public boolean inputEnabled = true;
    public boolean bonusRound = false;
    public Image backgroundImage = null;
    public boolean imageLoaded = false;
    public int centerX = 160;
    /**
     * Holds the half-height of the black band opened around the y = centerX line between
     * questions; it grows from 0 by 2 per frame.
     */
    public int centerY = 0;
    public int hoverIndex = 0;
    public boolean finished = false;
    /**
     * Gives the index of the first dialog line shown, which makes it the scroll offset of the
     * question text and not a transparency value.
     */
    public int panelAlpha = 0;
    public static final int[] bannerColors;
    public static final int[] failSequence;
    /**
     * Refers to a two-colour pair, either bannerColors or failSequence, that flashRow alternates
     * on the chosen button.
     */
    private static int[] cellStates;
    /**
     * Counts wrong answers; flashRow ends the round on the second one.
     */
    private static int loadingLevel;
    public String clueText = null;
    public String answerText = null;
    public static int globalLevel;
    public static int[] rankings;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static String[] labels;
    public static String[] dataLines;
    public static final int[] achievements;
    private Player musicPlayer = null;
    public int activePanel = -1;
    /**
     * Holds the track number asked for by playTrack, which the playback thread reads after it
     * starts.
     */
    public int nextScreen = -1;
    public static long introStart;
    public static boolean inGame;
    private static boolean deviceReady;
    public static int currentScreen;
    public static boolean networkBusy;
    public static String[] wrappedLines;
    public static int animStep2;
    public int gameOverFlag = 0;
    public static Random random;
    public static int pageSize;
    public static int pageStart;
    public static BitmapFont smallFont;
    private boolean introDone = false;
    private BitmapFont bgSprite = null;
    private BitmapFont backgroundSprite = null;
    private static BitmapFont animSprite;
    public static final int boardRows;
    public static int bestTime2;
    private static int accumA;

    /**
     * Moves a cursor over a grid of rows 0 to 3 (bestScore) and columns 0 to 4 (currentCol), both
     * wrapping at the ends. Vertical moves and selection only go ahead when cellIndex of the
     * target cell is at most (highScore + 1) * 5. So with highScore 0 only cells that score 5 or
     * less can be reached, and once codeB has been typed, highScore 3 raises the limit to 20.
     */
    private void handleKey3() {
        switch (pendingKey) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                // Typing 2, 2, 10, 8, 4, 12 in a row sets phase1Done, which makes paintLevelSelect
                // print each question's itemCosts value, the same value handleSelect compares with
                // the chosen button.
                if (!phase1Done) {
                    if (codeA[matchA] == pendingKey) {
                        matchA++;
                        if (matchA >= codeA.length)
                            phase1Done = true;
                    } else {
                        matchA = 0;
                    }
                }
                // codeB is followed on its own counter next to codeA, so one key press can move
                // both sequences forward or reset both.
                if (!fullBoardMode) {
                    if (codeB[matchB] == pendingKey) {
                        matchB++;
                        if (matchB >= codeB.length) {
                            fullBoardMode = true;
                            highScore = 3;
                        }
                    } else {
                        matchB = 0;
                    }
                }
                break;
            case 3:
            case 13:
                // The limit check runs on the cell above before the row changes, and cost keeps
                // this value for paintFailScreen to use later.
                cost = cellIndex(bestScore - 1, currentCol);
                if (cost <= (highScore + 1) * 5) {
                    bestScore--;
                    if (bestScore < 0)
                        bestScore = 3;
                    matchA = 0;
                    matchB = 0;
                }
                break;
            case 5:
            case 15:
                currentCol--;
                if (currentCol < 0)
                    currentCol = 4;
                matchA = 0;
                matchB = 0;
                break;
            // Picks the current cell when it is within the limit, clearing the wrapped text and
            // the animation counters so the next screen starts fresh.
            case 6:
            case 17:
            case 18:
                cost = cellIndex(bestScore, currentCol);
                if (cost <= (highScore + 1) * 5) {
                    // The animation counters and wrappedLines are reset here because the next
                    // screen's paint code rebuilds its text only when wrappedLines is null.
                    animStep2 = 0;
                    highlightPhase = 0;
                    wrappedLines = null;
                    difficulty = 3;
                    matchA = 0;
                    matchB = 0;
                }
                break;
            case 7:
            case 16:
                currentCol++;
                if (currentCol > 4)
                    currentCol = 0;
                matchA = 0;
                matchB = 0;
                break;
            case 9:
            case 14:
                cost = cellIndex(bestScore + 1, currentCol);
                if (cost <= (highScore + 1) * 5) {
                    bestScore++;
                    if (bestScore > 3)
                        bestScore = 0;
                    matchA = 0;
                    matchB = 0;
                }
                break;
            // Returns the cursor to the top-left cell before leaving to screen 21 through
            // changeScreen(8).
            case 19:
                bestScore = 0;
                currentCol = 0;
                currentScreen = 21;
                changeScreen(8);
                matchA = 0;
                matchB = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Returns count values from 0 to bound - 1 with no repeats. It draws random numbers and throws
     * each one away until the value is new and not in the first excludeCount entries of exclude,
     * so it only returns once all count slots are filled.
     */
    private int[] randomDistinct(int count, int bound, int[] exclude, int excludeCount) {
        int[] result = new int[count];
        int filled = 0;
        int spare = 0;
        boolean done = false;
        while (!done) {
            boolean ok = true;
            // The remainder of a signed int lies strictly between -bound and bound, so taking its
            // absolute value gives 0 to bound - 1; for example, with bound 10, -17 % 10 = -7
            // becomes 7.
            int value = Math.abs(random.nextInt() % bound);
            if (filled != 0) {
                for (int idx = 0; idx < filled; idx++) {
                    if (result[idx] == value) {
                        ok = false;
                        break;
                    }
                    for (int k = 0; k < excludeCount; k++) {
                        if (exclude[k] == value) {
                            ok = false;
                            break;
                        }
                    }
                }
            } else {
                for (int idx = 0; idx < excludeCount; idx++) {
                    if (exclude[idx] == value) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                result[filled] = value;
                filled++;
                if (filled > count - 1)
                    done = true;
            }
        }
        return result;
    }

    /**
     * Paints the question screen in one of two modes. While exitRequested is false, it shows the
     * dialog panel and four answer buttons, with the selected one drawn in a cycling colour or
     * flashing its verdict. While exitRequested is true, it shows the band that opens between
     * questions and then the numbered item label. handleSelect clears exitRequested to bring back
     * the buttons.
     */
    private void paintLevelSelect(Graphics graphics) {
        clearScreen(graphics);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            drawOverlay(graphics);
        }
        if (!exitRequested) {
            graphics.setColor(196, 33, 0);
            graphics.fillRect(8, 14, 224, 88);
            creditsSprite.drawFrame(graphics, 0, 8, 14, 0, 0, 0);
            drawTextPanel(graphics, dialogTexts[itemIndex], 15, 21);
            if (phase1Done) {
                graphics.setColor(-1);
                // Prints the answer number that counts as correct for this item, once codeA has
                // been entered.
                graphics.drawString(new StringBuffer().append(itemCosts[itemIndex]).append("").toString(), 1, 1, 20);
            }
            int page = currentPage;
            int item = itemIndex;
            if (inputEnabled) {
                colorIndex = nextAnimStep(colorIndex);
                // palette is indexed with colorIndex - 1, so the value from nextAnimStep is used
                // as a 1-based step.
                graphics.setColor(palette[colorIndex - 1]);
                // buttonWidths gives each button's x position and buttonXs its y position, and
                // every button is 230 by 32 pixels.
                graphics.fillRect(buttonWidths[page - 1], buttonXs[page - 1], 230, 32);
            } else {
                graphics.setColor(0, 68, 196);
                graphics.fillRect(buttonWidths[page - 1], buttonXs[page - 1], 230, 32);
                flashRow(graphics);
            }
            for (int slot = 0; slot < 4; slot++) {
                if (page - 1 != slot) {
                    graphics.setColor(0, 68, 196);
                    graphics.fillRect(buttonWidths[slot], buttonXs[slot], 230, 32);
                }
                creditsSprite.drawFrame(graphics, 12, gradientSteps[slot], buttonXs[slot], 0, 0, 0);
                // Sits inside the slot loop, so the fontSize frame on the selected button is drawn
                // again after each slot fill and stays on top of it.
                creditsSprite.drawFrame(graphics, fontSize, buttonWidths[page - 1], buttonXs[page - 1], 0, 0, 0);
                textFont.drawString(graphics, hintTexts[item][slot].trim(), 10, buttonXs[slot] + 11);
            }
            // hoverIndex goes 1, 0, 1, 0 across frames, so the pointer on the selected button
            // switches between frames 11 and 10.
            hoverIndex++;
            if (10 + hoverIndex > 11) {
                hoverIndex = 0;
            }
            creditsSprite.drawFrame(graphics, 10 + hoverIndex, gradientSteps[page - 1], buttonXs[page - 1], 0, 0, 0);
            drawNameLabels(graphics, 34, 38);
            toggleBlinkSlow();
        } else {
            graphics.setColor(0);
            // Fills a band 2 * centerY pixels high, centred on y = centerX (160), and edges it
            // with two lines.
            graphics.fillRect(0, centerX - centerY, 240, centerY * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, centerX - centerY, 240, centerX - centerY);
            graphics.drawLine(0, centerX + centerY, 240, centerX + centerY);
            // imageLoaded is true while the band is still opening. The band grows 0, 2, ... 14 and
            // then stops, and only after that is the item label drawn.
            if (!imageLoaded) {
                smallFont.drawString(graphics, new StringBuffer().append(labels[212]).append(" ").append(itemIndex + 1).toString(),
                        240 - smallFont.stringWidth(new StringBuffer().append(labels[212]).append(" ").append(itemIndex + 1).toString()) >> 1,
                        153);
                fontSize = 12;
                drawNameLabels(graphics, 36, 38);
            } else if (centerY < 13) {
                centerY += 2;
            } else {
                imageLoaded = false;
            }
        }
        // Always asks for another frame, because both the button colour cycle and the opening band
        // need a repaint every frame to move.
        needsRedraw = true;
    }

    private void drawTextPanel(Graphics graphics, String[] lines, int x, int y) {
        drawWrappedLines(graphics, lines, new int[] { x, y, 210, 74 }, 10, 3, textFont);
    }

    /**
     * Handles keys on the question screen, but not during the verdict flash or while the band is
     * opening. On the between-questions label, codes 6, 17 or 18 bring back the buttons.
     * Otherwise, keys move the selection, scroll the dialog or commit an answer.
     */
    private void handleSelect() {
        if (inputEnabled && !imageLoaded) {
            if (exitRequested && !imageLoaded) {
                if (pendingKey == 6 || pendingKey == 17 || pendingKey == 18) {
                    exitRequested = false;
                } else if (pendingKey == 19) {
                    gameOverFlag = 15;
                    currentScreen = 22;
                }
            } else {
                switch (pendingKey) {
                    case 3:
                    case 13:
                        moveCursor(-1);
                        break;
                    // Scrolls the dialog up by one line, stopping at the first line.
                    case 4:
                        if (panelAlpha > 0) {
                            panelAlpha--;
                        }
                        break;
                    case 6:
                    case 17:
                    case 18:
                        // Compares the item's stored answer number with the chosen button. The
                        // result picks the flash colours, the cursor frame and the track, and it
                        // sets bonusRound, which flashRow later reads to decide the outcome.
                        int itemCost = itemCosts[itemIndex];
                        inputEnabled = false;
                        animStep2 = 0;
                        accumA = 0;
                        if (itemCost == currentPage) {
                            bonusRound = true;
                            cellStates = bannerColors;
                            fontSize = 9;
                            playTrack(4);
                        } else {
                            cellStates = failSequence;
                            playTrack(5);
                            fontSize = 8;
                            bonusRound = false;
                        }
                        break;
                    case 9:
                    case 14:
                        moveCursor(1);
                        break;
                    case 10:
                        if (panelAlpha + 5 < dialogTexts[itemIndex].length) {
                            panelAlpha++;
                        }
                        break;
                    case 19:
                        gameOverFlag = 15;
                        currentScreen = 22;
                        break;
                    default:
                        break;
                }
                needsRedraw = true;
            }
        }
    }

    /**
     * Steps currentPage by step and wraps it within 1 to 4, so with step -1, button 1 goes to
     * button 4.
     */
    private void moveCursor(int step) {
        currentPage += step;
        if (currentPage > 4) {
            currentPage = 1;
        } else if (currentPage < 1) {
            currentPage = 4;
        }
    }

    /**
     * Draws at most five lines, starting from panelAlpha, centred vertically in box, whose entries
     * are x, y, width and height. For 3 lines (odd) with height 10, gap 3 and box height 74, the
     * first line sits 37 - 13 - 5 = 19 pixels below the top. For 4 lines (even) it sits 37 - 26 +
     * 1 = 12 pixels below. Arrow tiles at y 86 and 17 show that more text lies below or above.
     */
    private void drawWrappedLines(Graphics graphics, String[] lines, int[] box, int lineHeight, int lineGap, BitmapFont font) {
        int x = box[0];
        int startY = box[1];
        int length = lines.length;
        int count = length > 5 ? 5 : length;
        int y;
        if (count % 2 == 1) {
            y = startY + ((box[3] >> 1) - (((count - 1) * (lineHeight + lineGap)) >> 1) - (lineHeight >> 1));
        } else {
            y = startY + ((box[3] >> 1) - ((count * (lineHeight + lineGap)) >> 1) + (lineGap >> 1));
        }
        for (int idx = panelAlpha; idx < panelAlpha + count; idx++) {
            // On screen 15 the text is skipped, but y still moves forward, so the arrow tiles are
            // still drawn.
            if (currentScreen != 15) {
                font.drawTextBox(graphics, lines[idx], x, y, box[2], box[3], lineHeight, 17);
            }
            y += lineHeight + lineGap;
        }
        if (panelAlpha + 5 < lines.length) {
            textFont.drawTile(graphics, 1, 0, 112, 86, 0, 0, 0);
        }
        if (panelAlpha > 0) {
            textFont.drawTile(graphics, 1, 1, 112, 17, 0, 0, 0);
        }
    }

    /**
     * Runs the verdict flash, then settles the outcome. accumA goes up once every four calls, and
     * the button switches between cellStates[1] on even phases and cellStates[0] on odd ones for
     * phases 0 to 5. On the call after phase 5, the round moves on to the next item (through the
     * opening band) or ends by setting difficulty to 6. finished is true only when enough correct
     * answers have been given.
     */
    private void flashRow(Graphics graphics) {
        if (accumA <= 5) {
            int color = cellStates[0];
            if (accumA % 2 == 0) {
                color = cellStates[1];
            }
            graphics.setColor(color);
            graphics.fillRect(buttonWidths[currentPage - 1], buttonXs[currentPage - 1], 230, 32);
        } else {
            currentPage = 1;
            accumA = 0;
            inputEnabled = true;
            fontSize = 12;
            panelAlpha = 0;
            if (bonusRound) {
                roundIndex++;
                if (roundIndex >= optionCount2 - 1) {
                    finished = true;
                    difficulty = 6;
                } else if (itemIndex >= optionCount2 - 1) {
                    finished = false;
                    difficulty = 6;
                } else {
                    itemIndex++;
                    exitRequested = true;
                    imageLoaded = true;
                    centerY = 0;
                }
            } else {
                loadingLevel++;
                // A wrong answer ends the round when this was the last item or when it is the
                // second wrong answer, and finished stays false.
                if (itemIndex >= optionCount2 - 1 || loadingLevel >= 2) {
                    finished = false;
                    difficulty = 6;
                } else {
                    itemIndex++;
                    exitRequested = true;
                    imageLoaded = true;
                    centerY = 0;
                }
            }
            bonusRound = false;
        }
        // The post-increment test is true only when animStep2 was already 3, so each flash phase
        // lasts four calls.
        if (animStep2++ > 2) {
            accumA++;
            animStep2 = 0;
        }
        animTick2 = 0;
    }

    /**
     * Paints the end-of-round message. The text is wrapped once: clueText when finished is true,
     * which also loads the /c pack for animSprite, and answerText otherwise. On a win, every frame
     * scatters 100 three-pixel dots at random positions in the colours of highlightColors.
     */
    private void paintWinScreen(Graphics graphics) {
        if (wrappedLines == null) {
            String text = null;
            if (finished) {
                text = clueText;
                clearResources();
                // loadFont is called between loadResources and releaseResources, while the pack
                // data is still held.
                loadResources("/c");
                animSprite = loadFont(0, 0, null);
                releaseResources();
            } else {
                text = answerText;
            }
            wrappedLines = smallFont.wrapText(text, 240);
        }
        clearScreen(graphics);
        drawHeader2(graphics);
        if (finished) {
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    graphics.setColor(highlightColors[col]);
                    // x runs from -3 to 236 and y from -3 to 316, so dots can be cut off at the
                    // left and top edges.
                    graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
                }
            }
            if (blinkCounter++ > 10) {
                blinkCounter = 0;
            }
        }
        drawTextLines(graphics, wrappedLines, 14, 3, smallFont, false);
        drawNameLabels(graphics, 36, 38);
        needsRedraw = true;
    }

    /**
     * Leaves the end-of-round message. It clears wrappedLines so the next message is built again,
     * then sets difficulty to 7 after a win or to 1 (along with busy) after a loss. Both branches
     * drop sprite references.
     */
    private void handleCancel() {
        switch (pendingKey) {
            case 6:
            case 17:
            case 18:
                wrappedLines = null;
                if (finished) {
                    difficulty = 7;
                    animSprite = null;
                    clearResources();
                } else {
                    difficulty = 1;
                    busy = true;
                    animSprite = null;
                    backgroundSprite = null;
                    clearResources();
                }
                break;
            case 19:
                gameOverFlag = 15;
                currentScreen = 22;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Drops the references to the question screen's image, sprites and data lines so the memory
     * can be reclaimed before other assets are loaded.
     */
    private void clearResources() {
        backgroundImage = null;
        creditsSprite = null;
        dataLines = null;
        textFont = null;
    }

    private void paintFailScreen(Graphics graphics) {
        if (wrappedLines == null) {
            // Builds the message from labels 210 and 211 around levelThresholds[cost - 1],
            // prefixed with a currency sign and passed through formatMoney and formatPrice. cost
            // must be at least 1 and still hold the grid value from handleKey3.
            String text = new StringBuffer().append(labels[210]).append(" ").append(formatPrice(formatMoney(new StringBuffer().append("\u00a3").append(levelThresholds[cost - 1]).toString()))).append(labels[211]).toString();
            wrappedLines = smallFont.wrapText(text, 240);
        }
        clearScreen(graphics);
        drawHeader2(graphics);
        drawTextLines(graphics, wrappedLines, 14, 3, smallFont, false);
        drawNameLabels(graphics, 36, 38);
    }

    private void handleReset() {
        switch (pendingKey) {
            case 6:
            case 17:
            case 18:
                // highlightPhase is 0 while changeScreen(18) runs and is then set to 10 for the
                // screen that follows.
                highlightPhase = 0;
                backgroundImage = null;
                creditsSprite = null;
                dataLines = null;
                textFont = null;
                bgSprite = null;
                changeScreen(18);
                highlightPhase = 10;
                buyEnabled = false;
                break;
            case 19:
                gameOverFlag = 15;
                currentScreen = 22;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Does no drawing; its first paint call just moves on to screen 16.
     */
    private void paintTransition(Graphics graphics) {
        changeScreen(16);
        needsRedraw = true;
    }

    /**
     * Shows four centred label lines, then after 5000 ms from introStart saves the records once
     * and moves on to screen 15 with a notice. Centring uses (240 - width) >> 1, because shift
     * binds more loosely than minus; for a width of 100, x is 70.
     */
    private void paintTitle(Graphics graphics) {
        clearScreen(graphics);
        int offset = 0;
        String text;
        int lastIndexOf;
        // '^' splits the first label into two lines
        if ((lastIndexOf = (text = labels[197]).lastIndexOf(94)) >= 0) {
            String line1 = text.substring(0, lastIndexOf);
            String line2 = text.substring(lastIndexOf + 1);
            smallFont.drawString(graphics, line1, 240 - smallFont.stringWidth(line1) >> 1, 113);
            smallFont.drawString(graphics, line2, 240 - smallFont.stringWidth(line2) >> 1, 133);
        } else {
            smallFont.drawString(graphics, text, 240 - smallFont.stringWidth(text) >> 1, 133);
        }
        smallFont.drawString(graphics, labels[198], 240 - smallFont.stringWidth(labels[198]) >> 1, 153);
        smallFont.drawString(graphics, labels[199], 240 - smallFont.stringWidth(labels[199]) >> 1, 173);
        smallFont.drawString(graphics, labels[200], 240 - smallFont.stringWidth(labels[200]) >> 1, 193);
        if (System.currentTimeMillis() - introStart > 5000L) {
            if (!introDone) {
                introDone = true;
                // introDone makes sure persistRecords runs only once, even if more frames are
                // painted before the screen change takes effect.
                persistRecords(true);
            }
            changeScreen(15);
            Notifier.showMessage(labels[214], 8);
        }
        needsRedraw = true;
    }

    // Resource pack: 16-bit entry count, 32-bit offsets, then the entry data
    public static final void loadResources(String path) {
        try {
            resourceStream = "".getClass().getResourceAsStream(path);
            globalLevel = resourceStream.read() & 0xff;
            globalLevel += ((resourceStream.read() & 0xff) << 8);
            rankings = new int[globalLevel];
            for (int idx = 0; idx < globalLevel; idx++) {
                rankings[idx] = resourceStream.read() & 0xff;
                rankings[idx] += ((resourceStream.read() & 0xff) << 8);
                rankings[idx] += ((resourceStream.read() & 0xff) << 16);
                rankings[idx] += ((resourceStream.read() & 0xff) << 24);
            }
            resourceData = new byte[globalLevel][];
            for (int idx = 0; idx < globalLevel - 1; idx++) {
                int size;
                if ((size = rankings[idx + 1] - rankings[idx]) > 0) {
                    resourceData[idx] = new byte[size];
                    resourceStream.read(resourceData[idx]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Releases the pack data once callers have taken what they need; getResourceData cannot be
     * used after this until loadResources runs again.
     */
    public static final void releaseResources() {
        rankings = null;
        resourceData = (byte[][]) null;
        globalLevel = 0;
    }

    /**
     * Gives back the raw bytes of one entry, which is null when that entry had no size.
     */
    public static final byte[] getResourceData(int index) {
        return resourceData[index];
    }

    /**
     * Reads a 16-bit count, then for each string a 16-bit length and that many bytes, turning each
     * byte into a char from 0 to 255. If reading fails, the exception is swallowed. The result is
     * then null if the count was never read, or an array whose unread entries are still null.
     */
    public static final String[] loadStrings(String path) {
        String[] result = null;
        int spareA = 0;
        int spareB = 0;
        try {
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            resourceAsStream.read(countBytes);
            int count;
            result = new String[count = readShort(countBytes)];
            for (int idx = 0; idx < count; idx++) {
                byte[] lenBytes = new byte[2];
                resourceAsStream.read(lenBytes);
                int textLen;
                byte[] textBytes = new byte[textLen = readShortAt(lenBytes, 0)];
                resourceAsStream.read(textBytes);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(textLen);
                for (int ch = 0; ch < textLen; ch++) {
                    buffer.setCharAt(ch, (char) (textBytes[ch] & 0xff));
                }
                result[idx] = buffer.toString();
            }
            resourceAsStream.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads an unsigned little-endian 16-bit value; for bytes {1, 2} it gives 1 + 2 * 256 = 513.
     */
    public static final int readShort(byte[] bytes) {
        return bytes[0] & 255 | (bytes[1] & 255) << 8;
    }

    public static final int readShortAt(byte[] bytes, int offset) {
        return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8;
    }

    /**
     * Replaces any current music with the resource /track, for example /4, but only while
     * networkBusy is true and achievements[track] is 0. Loading and starting the player happen on
     * a new thread so painting is not held up, and any failure there closes the player.
     */
    private void playTrack(int track) {
        if (!networkBusy) {
            return;
        }
        this.nextScreen = track;
        stopPlayer();
        new Thread() {
            private final GameCanvas game;

            {
                // Captures the outer canvas so the thread can reach its player through the static
                // setPlayer, getPlayer and stopMusic helpers.
                game = GameCanvas.this;
            }

            public final void run() {
                try {
                    InputStream resourceAsStream;
                    if ((resourceAsStream = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(game.nextScreen).toString())) != null && GameCanvas.achievements[game.nextScreen] == 0) {
                        GameCanvas.setPlayer(game, Manager.createPlayer(resourceAsStream, "audio/midi"));
                    }
                    if (GameCanvas.getPlayer(game) != null) {
                        GameCanvas.getPlayer(game).addPlayerListener(game);
                        GameCanvas.getPlayer(game).realize();
                        ((VolumeControl) ((Controllable) GameCanvas.getPlayer(game)).getControl("VolumeControl")).setLevel(50);
                        GameCanvas.getPlayer(game).start();
                        // activePanel records which track is actually playing, and playerUpdate
                        // reads it.
                        game.activePanel = game.nextScreen;
                    }
                } catch (Exception e) {
                    GameCanvas.stopMusic(game);
                }
            }
        }.start();
    }

    private void stopPlayer() {
        // State 0 is Player.CLOSED, so only a player that is still open gets closed; afterwards
        // activePanel is reset to -1, meaning no track is playing.
        if (musicPlayer != null && musicPlayer.getState() != 0) {
            try {
                musicPlayer.close();
                musicPlayer = null;
                activePanel = -1;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reacts only when track 3 is the active one. Reaching the end of it sets inGame, and a
     * deviceAvailable event then records deviceReady as the opposite of inGame. Every
     * deviceAvailable event closes the player, whatever the track.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if ("endOfMedia".equals(event)) {
            if (activePanel == 3) {
                inGame = true;
            }
        } else if (event.equals("deviceAvailable")) {
            if (activePanel == 3) {
                if (!inGame) {
                    deviceReady = true;
                } else {
                    deviceReady = false;
                }
            }
            stopPlayer();
        }
    }

    public static final Player setPlayer(GameCanvas game, Player player) {
        game.musicPlayer = player;
        return player;
    }

    public static final Player getPlayer(GameCanvas game) {
        return game.musicPlayer;
    }

    public static final void stopMusic(GameCanvas game) {
        game.stopPlayer();
    }
}
