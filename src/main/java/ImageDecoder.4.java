/*
 * Drives a Canvas-based screen flow in which handleState reads the key code in pendingKey and,
 * according to gameMode, changes the mode, screen and animation state. Sprite animations are
 * chosen by bits in animFlags and advanced one frame per call through shared counters (animIndex2,
 * animTimer, frameCounter, counterA, frameTicks). Each step sets repaintNeeded to ask for another
 * paint. A result screen is built in timed stages on an off-screen 128x160 back buffer, then
 * copied to the display with live overlays such as sparkles, a blinking prompt and a text box.
 * Helpers format integer amounts as pound strings with '.' thousands separators, and
 * releaseResources drops loaded sprites and resets result-screen state before another screen is
 * shown.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ImageDecoder extends Canvas implements Runnable, PlayerListener {
    public boolean running = true;
    /**
     * Set by nearly every handler and animation step; the animation advancers set it on every
     * call, so any active animation keeps requesting frames.
     */
    public static boolean repaintNeeded = true;
    public static boolean paused = false;
    public static boolean gameOver3 = false;
    /**
     * Key code waiting for handleState; -1 means none, and leaveResult resets it to -1 so the key
     * that closed the result screen is not seen again by the next screen.
     */
    public static int pendingKey = -1;
    public static int lastKey = -1;
    /**
     * Each frame list pairs index-for-index with the delay list after it. A delay d keeps its
     * frame for d+2 advance calls, because the advancer tests animTimer++ > d starting from 0, so
     * delay 1 lasts three calls.
     */
    public static final int[] animFramesA = {0, 10, 11};
    public static final int[] animDelaysA = {1, 1, 10};
    public static final int[] animFramesB = {11, 10, 0};
    public static final int[] animDelaysB = {2, 2, 2};
    public static final int[] animFramesC = {0};
    public static final int[] animDelaysC = {4};
    /**
     * Sequence D ends on its last frame: advanceAnimD holds that frame and hands control to the
     * spin animation on bit 64.
     */
    public static final int[] animFramesD = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] animDelaysD = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] animFramesE;
    public static final int[] animDelaysE;
    public static int menuState2;
    public static int centerY2;
    private static int frameTicks;
    private static boolean loaded;
    public boolean dirty = true;
    private static final int[] fontWidths;
    public static final int[] fieldOffsets;
    public static final int[] colorTable;
    public static int blinkPhase3;
    public boolean exiting = false;
    public boolean actionReady = false;
    public static boolean leftChosen;
    public static int blinkPhase4;
    /**
     * Bitmask read by drawAnimations: bits 1 and 64 run the spin, 2, 4, 8 and 16 the frame
     * sequences, 32 a single-frame overlay, and 128 resets the mask to 1.
     */
    private static int animFlags;
    /**
     * Position in whichever frame sequence is running; all sequences share it, so callers reset it
     * to 0 before selecting a new sequence.
     */
    private static int animIndex2;
    private static int counterA;
    /**
     * Delay counter shared by the frame sequences, toggleBlinkTimer and the bit-32 redraw check;
     * each resets it to 0 when its threshold passes.
     */
    private static int animTimer;
    private int dealIndex = 0;
    public boolean affordable = false;
    public static int animFrame;
    public int lineSpacing = 5;
    public static final int[] sparkleColors;
    /**
     * Horizontal position of the slide-in frame on the result screen; releaseResources restores
     * -65 and the paused result view sets it to 0 once.
     */
    public int slideY = -65;
    public boolean isPaused = false;
    /**
     * Stage of the result-screen build, from 0 to 4; releaseResources returns it to 0 so the next
     * visit starts over.
     */
    private int drawOffset = 0;
    public Image backBuffer = null;
    public Graphics activeGraphics = null;
    public boolean cancelled = false;
    private static int clipX;
    private boolean menuDirty = false;
    private boolean initialized = false;
    private SpriteFont spriteHolder = null;
    private static final int[] animFrames;
    private static int animIndex;
    private static boolean panelReady;
    public int returnIndex = 0;
    public int[] scores;
    public String[] entryLabels;
    public int cursorFlip = 0;
    public int hintCount2 = 0;
    public int anchorX = 0;
    public int activeKey = -1;
    private RecordStore recordStore = null;
    private int lastBalance = 0;
    private boolean hasSave = false;
    private boolean gameOver = false;
    private int[] grid = new int[20];
    public static int centsRemainder;
    public static final int[] historyA;
    public static final int[] bonusTiers;
    public static final int[] bonusTable;
    public static int completedRows;
    public static int currentRow;
    public static int cellIndex;
    public SpriteFont bigFont = null;
    public int cursorX = 0;
    public int cursorY = 0;
    public int cursorStep = 0;
    public int frameIndex = 0;
    public int markerIndex = 0;
    private static int[] flashColors;
    public static int pageIndex;
    /**
     * Text table indexed by number throughout; for example strings[48] is the prompt that blinks
     * on the result screen.
     */
    public static String[] strings;
    public int activePage = -1;
    public static int nextScreen;
    /**
     * Text lines shown one page at a time: bonus is the index of the first visible line and
     * linesPerPage how many are visible.
     */
    public static String[] wrappedLines;
    public static int frameCounter;
    public int counter2 = 0;
    public static Random random;
    public static int linesPerPage;
    public static int bonus;
    public static SpriteFont font;
    private Image backgroundImage = null;
    private SpriteFont textWrapper = null;
    private SpriteFont buttonSprites = null;
    private SpriteFont cursorSprites = null;
    private SpriteFont coinSprites = null;
    private SpriteFont priceFont = null;
    private SpriteFont animationSprites = null;
    private SpriteFont backgroundSprites = null;
    private SpriteFont background2 = null;
    private SpriteFont abFont = null;
    private SpriteFont dFont = null;
    private SpriteFont dIconFont = null;
    private SpriteFont buttonSprites2 = null;
    private SpriteFont iconSprites = null;
    private static SpriteFont bFont;
    private static SpriteFont cbFont;
    private static SpriteFont arrowSprite;
    private int menuState = 1;
    /**
     * Set once the result panel is on the back buffer. While it is set, drawResultScreen only
     * copies the buffer, and advanceResult will not leave the screen.
     */
    private static boolean flagC;
    /**
     * Chooses finishReveal's path: false returns to screen 2, true scores the round and moves to
     * screen 4.
     */
    private static boolean flagD;
    private static int selectedItem;
    private static int selectedCost;
    public static final int[] cellValues;
    public static final int[] priceTable;
    private static int remainingCards;
    private static int blinkPhase2;
    private static int focusIndex;
    private static byte gamePhase;
    private static byte gameMode;
    /**
     * Amount kept in hundredths; formatPounds divides it by 100 to get whole pounds.
     */
    public static int cash;
    public static int bestScore2;
    public static boolean firstRun;
    public int clickCount = 0;
    /**
     * Set to 6 when a result is accepted; advanceResult only leaves the result screen once it has
     * reached 11.
     */
    private int maxHealth = 6;

    /**
     * Dispatches pendingKey by gameMode. Each branch returns after acting, and keys that do not
     * match the current mode are ignored. Key 18 calls showMenu in most modes, and keys 6 and 17
     * share one action.
     */
    private void handleState() {
        if (gameMode == 1) {
            if (pendingKey == 18) {
                showMenu();
                return;
            }
            if (pendingKey == 17 || pendingKey == 6) {
                acceptDeal();
                return;
            }
            if (pendingKey == 19) {
                declineDeal();
                return;
            }
        } else if (gameMode == 2) {
            if (pendingKey == 18) {
                showMenu();
                return;
            }
            if (pendingKey == 17 || pendingKey == 6) {
                continueRound();
                return;
            }
            if (pendingKey == 19) {
                // Setting dirty forces a full redraw of the scene before animation D (bit 8) plays
                // over it.
                dirty = true;
                replayRound();
                animFlags = 8;
                repaintNeeded = true;
                return;
            }
        } else if (gameMode == 3) {
            if (pendingKey == 6) {
                // Clearing SpriteFont.animating makes drawRevealScreen run drawAnimations again
                // instead of painting spriteHolder.
                revealResult();
                animFlags = 64;
                dirty = true;
                SpriteFont.animating = false;
                return;
            }
        } else if (gameMode == 4) {
            if (pendingKey == 6) {
                if (firstRun) {
                    startFirstRun();
                } else {
                    // Except on a first run, the text from strings[123] and strings[124] is shown
                    // and the mode moves to 7, where only key 18 is handled.
                    showScrollText(123, "^" + strings[124], 120, -1);
                    gameMode = 7;
                }
                // Both paths reset animIndex2 and select the spin alone, so the next sequence
                // starts from its first frame.
                animIndex2 = 0;
                animFlags = 1;
                dirty = true;
                return;
            }
        } else if (gameMode == 5) {
            // In mode 5 keys count only once actionReady is set.
            if (actionReady) {
                if (pendingKey == 18) {
                    showMenu();
                    return;
                }
                if (pendingKey == 19) {
                    // Pushing bonus past the end makes advanceListIndex take its final branch at
                    // once, skipping the remaining pages; frameCounter 8 already exceeds its
                    // threshold of 7, so the step happens on this call.
                    bonus = wrappedLines.length + 1;
                    frameCounter = 8;
                    advanceListIndex();
                    return;
                }
                if (pendingKey == 6 || pendingKey == 17) {
                    frameCounter = 8;
                    advanceListIndex();
                    return;
                }
            }
        } else if (gameMode == 7) {
            if (pendingKey == 18) {
                showMenu();
                return;
            }
        } else if (gameMode == 8) {
            // While exiting, keys are ignored so the flash run by drawChoiceHighlight can finish.
            if (!exiting) {
                handleMenuSelect();
                return;
            }
        } else {
            if (gameMode == 10) {
                handleConfirmSelect();
                return;
            }
            if (gameMode == 9) {
                if (pendingKey == 18) {
                    showMenu();
                    return;
                }
                if (pendingKey == 19 || pendingKey == 6 || pendingKey == 17) {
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
        frameCounter = 0;
        if (hasSave) {
            spriteHolder = null;
            frameCounter = 0;
            frameTicks = 0;
            counterA = 0;
            setScreen(9);
            cancelled = true;
        } else {
            startGame2();
        }
    }

    /**
     * Pages through wrappedLines once frameCounter passes 7. Example: 5 lines, linesPerPage 2,
     * bonus 0: the first step gives bonus 2 with one line per page, then 3 and 4. At bonus 4, 4 +
     * 1 is not below 5, so the mode becomes 4 and animation E (bit 16) starts from index 0.
     */
    private void advanceListIndex() {
        if (bonus + linesPerPage < wrappedLines.length) {
            if (frameCounter++ > 7) {
                bonus += linesPerPage;
                frameCounter = 0;
                animFlags = 64;
                frameTicks = 0;
                linesPerPage = 1;
                repaintNeeded = true;
                loaded = true;
            }
        } else if (frameCounter++ > 7) {
            frameCounter = 0;
            repaintNeeded = true;
            gameMode = 4;
            animIndex2 = 0;
            animFlags = 16;
        }
    }

    /**
     * Flips blinkPhase4 between 0 and 1 every eighth call: frameCounter counts 0 to 7, and the
     * test passes when it reads 7.
     */
    private void toggleBlink() {
        if (frameCounter++ > 6) {
            frameCounter = 0;
            if (blinkPhase4 == 0) {
                blinkPhase4 = 1;
            } else {
                blinkPhase4 = 0;
            }
            repaintNeeded = true;
        }
    }

    private void handleMenuSelect() {
        repaintNeeded = true;
        // Keys 5, 7, 15 and 16 all switch between the two choices.
        if (pendingKey == 5 || pendingKey == 7 || pendingKey == 15 || pendingKey == 16) {
            leftChosen = !leftChosen;
        } else if (pendingKey == 19) {
            frameCounter = 0;
            setScreen(3);
            menuState = 2;
            gamePhase = 1;
        } else if (pendingKey == 18) {
            showMenu();
        } else if (pendingKey == 17 || pendingKey == 6) {
            // The left choice starts the exit flash drawn by drawChoiceHighlight. wrappedLines
            // must be non-null here. frameTicks of twice its line count stops advanceSpinFrame
            // whenever that count is at least linesPerPage.
            if (leftChosen) {
                exiting = true;
                repaintNeeded = true;
                frameCounter = 0;
                frameTicks = 2 * wrappedLines.length;
                if (activePage != 7) {
                    playMusicTrack(7);
                }
            } else {
                spriteHolder = null;
                // The other choice records cash as lastBalance and sets hasSave, which makes the
                // result screen use its saved-balance texts and comparison; the mode ends at 9.
                lastBalance = cash;
                hasSave = true;
                maxHealth = 6;
                frameCounter = 0;
                gameMode = 1;
                buttonSprites2 = null;
                flagC = true;
                gameMode = 9;
                frameCounter = 0;
                dirty = true;
                showScrollText(-1, resultMessage(), 120, -1);
                if (activePage != 8) {
                    playMusicTrack(8);
                }
            }
        }
    }

    /**
     * Same eight-call toggle as toggleBlink, but counted with animTimer so frameCounter is left
     * alone.
     */
    private void toggleBlinkTimer() {
        if (animTimer++ > 6) {
            animTimer = 0;
            if (blinkPhase4 == 0) {
                blinkPhase4 = 1;
            } else {
                blinkPhase4 = 0;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Toggle and back keys work as in handleMenuSelect. On confirm, the non-left choice first
     * takes cellValues[remainingCards] as selectedItem and remainingCards + 1 as a 1-based
     * selectedCost; the left choice calls startLevel with them unchanged.
     */
    private void handleConfirmSelect() {
        repaintNeeded = true;
        if (pendingKey == 5 || pendingKey == 7 || pendingKey == 15 || pendingKey == 16) {
            leftChosen = !leftChosen;
        } else if (pendingKey == 19) {
            frameCounter = 0;
            menuState = 2;
            setScreen(3);
            gamePhase = 1;
            dirty = true;
            loaded = true;
        } else if (pendingKey == 18) {
            showMenu();
        } else if (pendingKey == 17 || pendingKey == 6) {
            if (!leftChosen) {
                selectedItem = cellValues[remainingCards];
                selectedCost = remainingCards + 1;
                startLevel();
            } else {
                startLevel();
            }
        }
    }

    /**
     * Before exiting, fills the choice box with colorTable[blinkPhase3 + 4]. During exit it
     * flashes the box: blinkPhase2 0 uses fieldOffsets[12] and 1 uses fieldOffsets[23]. The phase
     * advances every third call, because frameCounter++ > 1 passes on its third count. From phase
     * 2 the mode becomes 9 and the result text is shown.
     */
    private void drawChoiceHighlight(Graphics graphics) {
        if (!exiting) {
            graphics.setColor(colorTable[blinkPhase3 + 5 - 1]);
            graphics.fillRect(75, 89, 49, 12);
            return;
        }
        if (blinkPhase2 <= 1) {
            int colorIndex = 23;
            if (blinkPhase2 % 2 == 0) {
                colorIndex = 12;
            }
            graphics.setColor(fieldOffsets[colorIndex]);
            graphics.fillRect(75, 89, 49, 12);
        } else {
            gameMode = 9;
            frameCounter = 0;
            dirty = true;
            showScrollText(-1, resultMessage(), 120, -1);
        }
        if (frameCounter++ > 1) {
            blinkPhase2++;
            frameCounter = 0;
        }
        blinkPhase4 = 0;
        repaintNeeded = true;
    }

    // Each bit of animFlags selects one animation to draw and advance.
    public final void drawAnimations(Graphics graphics) {
        // Bit 128 collapses the mask before the other bits are tested, so only the spin is drawn
        // on this call.
        if ((animFlags & 128) != 0) {
            animFlags = 1;
            repaintNeeded = true;
        }
        if ((animFlags & 2) != 0) {
            // Each sequence restores the background inside its own clip and draws there, then
            // widens the clip back to the full 128x160 screen so later drawing is not cut off.
            graphics.setClip(32, 85, 60, 62);
            restoreBackground(graphics);
            animationSprites.drawFrame(graphics, animFramesA[animIndex2], 64, 96, 0, 0, 0);
            advanceAnimA();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animFlags & 4) != 0) {
            graphics.setClip(32, 85, 60, 62);
            restoreBackground(graphics);
            animationSprites.drawFrame(graphics, animFramesB[animIndex2], 64, 96, 0, 0, 0);
            advanceAnimB();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animFlags & 32) != 0) {
            // The overlay is redrawn only when animTimer is 0, which happens on the first call and
            // on the call after a delay expires; the sequence still advances on every call.
            if (animTimer == 0) {
                graphics.setClip(48, 130, 110, 78);
                restoreBackground(graphics);
                animationSprites.drawFrame(graphics, 13, 64, 96, 0, 0, 0);
                // Frame 34 + (selectedCost - 1) is chosen by cost, so selectedCost 1 draws frame
                // 34.
                bFont.drawFrame(graphics, 34 + (selectedCost - 1), 98, 129, 0, 0, 0);
                animationSprites.drawFrame(graphics, animFramesC[animIndex2], 64, 96, 0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
            }
            advanceAnimC();
        }
        // Bits 1 and 64 draw the same spin, and counterA picks which part of frame 14 is shown.
        // With both bits set, advanceSpinFrame runs twice per call and the spin runs twice as
        // fast.
        if ((animFlags & 1) != 0) {
            graphics.setClip(57, 72, 17, 15);
            animationSprites.drawFramePart(graphics, 14, counterA, 64, 96, 0, 0, 0);
            advanceSpinFrame();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animFlags & 64) != 0) {
            graphics.setClip(57, 72, 17, 15);
            animationSprites.drawFramePart(graphics, 14, counterA, 64, 96, 0, 0, 0);
            advanceSpinFrame();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animFlags & 8) != 0) {
            graphics.setClip(14, 62, 78, 90);
            restoreBackground(graphics);
            animationSprites.drawFrame(graphics, animFramesD[animIndex2], 64, 96, 0, 0, 0);
            advanceAnimD();
            graphics.setClip(0, 0, 128, 160);
        }
        if ((animFlags & 16) != 0) {
            graphics.setClip(14, 62, 78, 90);
            restoreBackground(graphics);
            animationSprites.drawFrame(graphics, animFramesE[animIndex2], 64, 96, 0, 0, 0);
            advanceAnimE();
            graphics.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Counts spin cycles in frameTicks and stops after 2 * linesPerPage of them. counterA steps
     * through 0 to 2, one step every seventh call, and a cycle ends when it passes 2. Example:
     * linesPerPage 2 gives 4 cycles of 21 calls. On the last cycle counterA stays at 3 to hold the
     * final part, and if centerY2 is 63, animation A (bit 2) is added.
     */
    private void advanceSpinFrame() {
        if (frameTicks < 2 * linesPerPage) {
            if (frameCounter++ > 5) {
                counterA++;
                frameCounter = 0;
            }
            if (counterA > 2) {
                frameTicks++;
                counterA = 0;
                if (centerY2 == 63 && frameTicks >= 2 * linesPerPage) {
                    animFlags |= 2;
                }
                if (frameTicks >= 2 * linesPerPage) {
                    counterA = 3;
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
        if (animTimer++ > animDelaysA[animIndex2]) {
            animIndex2++;
            if (animIndex2 > animFramesA.length - 1) {
                animFlags = 1;
                animIndex2 = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Loops: after the last frame the index wraps to 0 and bit 4 stays set.
     */
    private void advanceAnimB() {
        if (animTimer++ > animDelaysB[animIndex2]) {
            animIndex2++;
            if (animIndex2 > animDelaysB.length - 1) {
                animIndex2 = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * A single frame held for six calls (delay 4), then only the spin remains.
     */
    private void advanceAnimC() {
        if (animTimer++ > animDelaysC[animIndex2]) {
            animIndex2++;
            if (animIndex2 > animDelaysC.length - 1) {
                animFlags = 1;
                animIndex2 = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * On passing the end, the index steps back so the last frame stays valid and keeps being
     * drawn. Control then passes to spin bit 64 with counterA and frameCounter reset.
     */
    private void advanceAnimD() {
        if (animTimer++ > animDelaysD[animIndex2]) {
            animIndex2++;
            if (animIndex2 > animDelaysD.length - 1) {
                animIndex2--;
                animFlags = 64;
                counterA = 0;
                frameCounter = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Works like advanceAnimD but hands over to bit 1; animFramesE needs at least as many entries
     * as animDelaysE, because drawing indexes it with the same animIndex2.
     */
    private void advanceAnimE() {
        if (animTimer++ > animDelaysE[animIndex2]) {
            animIndex2++;
            if (animIndex2 > animDelaysE.length - 1) {
                animIndex2--;
                animFlags = 1;
                counterA = 0;
                frameCounter = 0;
            }
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Redraws the whole scene only when dirty. While SpriteFont.animating is set, it paints
     * spriteHolder and sets dirty again so the next frame starts from a fresh scene; otherwise it
     * runs drawAnimations. Track 12 starts on the sixth animating frame, because dealIndex only
     * counts while track 12 is not active and the post-increment compares its old value with 5.
     */
    private void drawRevealScreen(Graphics graphics) {
        if (dirty) {
            drawScene(graphics);
            background2.drawFrame(graphics, 0, 64, 100, 0, 0, 0);
            abFont.drawFrame(graphics, 0, 64, 80, 0, 0, 0);
            animationSprites.drawFrame(graphics, 0, 64, 96, 0, 0, 0);
            animationSprites.drawFrame(graphics, 13, 64, 96, 0, 0, 0);
            bFont.drawFrame(graphics, 34 + (selectedCost - 1), 98, 129, 0, 0, 0);
            drawStatus(graphics, 38, 37);
            dirty = false;
        }
        if (!SpriteFont.animating) {
            drawAnimations(graphics);
        } else {
            if (activePage != 12 && dealIndex++ == 5) {
                playMusicTrack(12);
            }
            spriteHolder.paint(graphics, 0, 0);
            dirty = true;
        }
        repaintNeeded = true;
    }

    /**
     * Once SpriteFont.animating clears, waits 21 more calls before calling finishReveal. Because
     * of the short-circuit, frameCounter does not count while the animation runs.
     */
    private void waitForReveal() {
        if (!SpriteFont.animating && frameCounter++ > 20) {
            finishReveal();
            frameTicks = 0;
            SpriteFont.animating = false;
        }
    }

    /**
     * Keys 19, 6 and 17 skip the wait and finish the reveal at once.
     */
    private void handleRevealKey() {
        if (pendingKey == 18) {
            showMenu();
        } else if (pendingKey == 19 || pendingKey == 6 || pendingKey == 17) {
            finishReveal();
            SpriteFont.animating = false;
        }
    }

    /**
     * With flagD set, scores the round into cash and switches to mode 2 with focusIndex -1 and a
     * two-line page starting at bonus 0. Setting frameTicks to 0 restarts the spin for 4 cycles.
     */
    private void finishReveal() {
        if (!flagD) {
            setScreen(2);
            resetMenu();
            menuState = 1;
        } else {
            showRemaining();
            frameCounter = 0;
            focusIndex = -1;
            setScreen(4);
            resetMenu();
            cash = computeScore();
            gameMode = 2;
            linesPerPage = 2;
            frameTicks = 0;
            bonus = 0;
        }
    }

    // Builds the result screen in stages (drawOffset 0..4) on the back buffer, then shows it.
    public final void drawResultScreen(Graphics graphics) {
        repaintNeeded = true;
        loaded = false;
        // Stage timing: stage 2 lasts 22 calls, and stages 0 and 1 last 12 (frameCounter++ > 10).
        // Stage 3 sets frameCounter to 11 below, so it advances on the next call and is drawn
        // once. Stage 4 is final.
        if (drawOffset == 2) {
            if (frameCounter++ > 20) {
                frameCounter = 0;
                drawOffset++;
            }
        } else if (frameCounter++ > 10 && drawOffset < 4) {
            frameCounter = 0;
            drawOffset++;
        }
        // Resources load on the first call after releaseResources cleared arrowSprite; all staged
        // drawing goes to the new back buffer.
        if (arrowSprite == null) {
            backBuffer = Image.createImage(128, 160);
            this.activeGraphics = backBuffer.getGraphics();
            loadResourceFile("/c");
            arrowSprite = loadFont(0, 0, null);
            loadFonts();
            loadResourceFile("/cf");
            priceFont = loadFont(0, 0, "£0123456789,P.");
            loadFonts();
            System.currentTimeMillis();
        }
        try {
            int unusedX = 0;
            int unusedY = 0;
            int priceValue;
            int cashValue;
            // Price and cash are put on one scale before comparing. With selectedItem 0 or more,
            // cash is divided by 100, so cash 25000 gives 250, which is affordable against a price
            // of 200 when hasSave is set.
            if (selectedItem > -1) {
                priceValue = priceTable[Math.abs(selectedItem)] * 100;
                cashValue = cash / 100;
            } else {
                priceValue = priceTable[Math.abs(selectedItem)];
                cashValue = cash;
            }
            int[] pair = {priceValue, cash};
            Object placeholder = null;
            Object placeholder2 = null;
            if (hasSave) {
                if (cashValue >= priceTable[Math.abs(selectedItem)]) {
                    affordable = true;
                } else {
                    affordable = false;
                    // When the price is not affordable, clearing dirty skips the slide-in setup,
                    // so the text box appears at once.
                    dirty = false;
                }
            } else if (priceTable[Math.abs(selectedItem)] >= cashValue) {
                affordable = true;
            } else {
                affordable = false;
                dirty = false;
            }
            int unusedCount = 0;
            // Stage 0 draws the header: two strings chosen by hasSave, then cash. Each is centred
            // at (128 - width) >> 1, since subtraction binds tighter than the shift, so a 40-pixel
            // string starts at x 44.
            if (drawOffset == 0) {
                drawScene(this.activeGraphics);
                drawOverlay(this.activeGraphics);
                String text = strings[hasSave ? 148 : 145];
                font.drawString(this.activeGraphics, text, 128 - font.stringWidth(text) >> 1, 2);
                String text1 = strings[hasSave ? 149 : 146];
                font.drawString(this.activeGraphics, text1, 128 - font.stringWidth(text1) >> 1, 11);
                String text2 = formatThousands(formatPounds(cash));
                priceFont.drawString(this.activeGraphics, text2, 128 - priceFont.stringWidth(text2) >> 1, 20);
            } else if (drawOffset == 1) {
                String text = strings[151];
                font.drawString(this.activeGraphics, text, 128 - font.stringWidth(text) >> 1, 80);
                String text1 = strings[152];
                font.drawString(this.activeGraphics, text1, 128 - font.stringWidth(text1) >> 1, 89);
                // Clearing cancelled before the calls makes the session clear and save happen only
                // once.
                if (this.cancelled) {
                    this.cancelled = false;
                    clearSession();
                    saveProgress();
                }
            } else if (drawOffset == 2) {
                // Repaints only the band from y 42 to 126, keeping the header drawn in stage 0.
                this.activeGraphics.setClip(0, 42, 128, 84);
                drawScene(this.activeGraphics);
                drawOverlay(this.activeGraphics);
                this.activeGraphics.setClip(0, 0, 128, 160);
                if (hasSave) {
                    String text = formatPounds(bestScore2);
                    font.drawString(this.activeGraphics, formatThousands(text), 128 - font.stringWidth(text) >> 1, 149);
                    String text1 = strings[153];
                    font.drawString(this.activeGraphics, text1, 128 - font.stringWidth(text1) >> 1, 141);
                }
                // Saving and restoring frameCounter around drawResultPanel keeps the stage-2 timer
                // from being changed by that call.
                int savedFrames = frameCounter;
                drawResultPanel(this.activeGraphics);
                frameCounter = savedFrames;
                flagC = true;
            } else if (drawOffset == 3) {
                // Stage 3 repaints from y 42 to the bottom of the screen before drawing the panel
                // again.
                this.activeGraphics.setClip(0, 42, 128, 160);
                drawScene(this.activeGraphics);
                drawOverlay(this.activeGraphics);
                this.activeGraphics.setClip(0, 0, 128, 160);
                drawResultPanel(this.activeGraphics);
                frameCounter = 11;
            } else if (drawOffset == 4 && flagC) {
                drawResultPanel(this.activeGraphics);
            }
            // The buffer is copied, then the live overlays are drawn straight to the screen:
            // activeGraphics is switched to the screen Graphics and restored at the end, so the
            // back buffer holds only the staged content.
            if (!flagC) {
                graphics.drawImage(backBuffer, 0, 0, 20);
                Graphics savedGraphics = this.activeGraphics;
                this.activeGraphics = graphics;
                if (affordable && !flagC) {
                    // One hundred 3-pixel dots in the ten sparkleColors are drawn at new random
                    // positions each frame, with x from -3 to 124 and y from -3 to 156.
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 10; col++) {
                            this.activeGraphics.setColor(sparkleColors[col]);
                            this.activeGraphics.fillArc(Math.abs(random.nextInt()) % 128 - 3, Math.abs(random.nextInt()) % 160 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    drawResultPanel(this.activeGraphics);
                }
                if (!flagC) {
                    if (affordable) {
                        // For an affordable price the arrow alternates frames 0 and 1 in step with
                        // the prompt's blink; frame 2 and track 11 are used when the price is not
                        // affordable.
                        if (animFrame < 3) {
                            arrowSprite.drawFrame(this.activeGraphics, 0, 64, 114, 0, 0, 0);
                        } else {
                            arrowSprite.drawFrame(this.activeGraphics, 1, 64, 114, 0, 0, 0);
                        }
                    } else {
                        if (activePage != 11) {
                            playMusicTrack(11);
                        }
                        arrowSprite.drawFrame(this.activeGraphics, 2, 64, 114, 0, 0, 0);
                    }
                }
                if (!flagC && !isPaused) {
                    // animFrame runs a seven-call cycle: the prompt shows while it reads 0, 1 or
                    // 2, and it wraps to 0 after reading 6.
                    if (animFrame++ < 3) {
                        String text = strings[48];
                        font.drawString(this.activeGraphics, text, 128 - font.stringWidth(text) >> 1, 151);
                    } else if (animFrame > 6) {
                        animFrame = 0;
                    }
                }
                if (!flagC && isPaused) {
                    // On the first paused frame with an affordable price, the slide frame is
                    // placed at x 0 and dirty is cleared, so this setup runs once.
                    if (affordable && dirty) {
                        slideY = 0;
                        dirty = false;
                    }
                    if (affordable) {
                        animationSprites.drawFrame(this.activeGraphics, 15, slideY, 80, 0, 0, 0);
                        if (!dirty) {
                            this.activeGraphics.setClip(20, 97, 17, 15);
                            animationSprites.drawFramePart(this.activeGraphics, 16, counterA, 0, 80, 0, 0, 0);
                            advanceSpinFrame();
                            this.activeGraphics.setClip(0, 0, 128, 160);
                        }
                    } else {
                        dirty = false;
                    }
                    if (!dirty) {
                        // The text is wrapped to 120 pixels once and shown whole, with bonus 0 and
                        // linesPerPage set to the line count.
                        if (wrappedLines == null) {
                            if (!hasSave) {
                                wrappedLines = textWrapper.wrapText(strings[188], 120);
                            } else {
                                normalizePrice(formatThousands(formatPounds(cash)));
                                wrappedLines = textWrapper.wrapText(strings[189], 120);
                            }
                            bonus = 0;
                            linesPerPage = wrappedLines.length;
                        }
                        // The box sits above y 80: for 3 lines the height is 28 and the top is 80
                        // - 28 - 12 = 40, with a box 30 high.
                        int height = linesPerPage * 8 + 4;
                        drawTextLines(this.activeGraphics, wrappedLines, 4, 80 - height - 1 - 2 - 9, 120, height + 2);
                        if (animFrame++ < 3) {
                            String text = strings[48];
                            font.drawString(this.activeGraphics, text, 128 - font.stringWidth(text) >> 1, 151);
                        } else if (animFrame > 6) {
                            animFrame = 0;
                        }
                    }
                }
                this.activeGraphics = savedGraphics;
            } else {
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
        } catch (Exception ex) {
        }
        // Track 1 starts only when activePage is not already 1, so later frames do not restart it.
        if (!flagC && affordable && activePage != 1) {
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
     * wrappedLines and sets isPaused, so drawResultScreen shows the slide-in and text. Later, once
     * maxHealth is at least 11 and dirty is clear, the music stops and the screen is left.
     */
    private void advanceResult() {
        if (!flagC && dirty && !isPaused && affordable) {
            wrappedLines = null;
            linesPerPage = 2;
            isPaused = true;
        } else if (maxHealth >= 11 && !flagC && !dirty) {
            stopMusic();
            leaveResult();
        }
    }

    /**
     * counter2 takes returnIndex before resources go. The System.gc call between releasing and
     * reloading asks the VM to reclaim the dropped images before new ones load, and screen 12 is
     * then shown.
     */
    private void leaveResult() {
        menuState2 = -1;
        counter2 = returnIndex;
        releaseResources();
        System.gc();
        reloadResources();
        goToScreen(12);
        pendingKey = -1;
        repaintNeeded = true;
    }

    /**
     * Clearing arrowSprite together with backBuffer makes the next drawResultScreen reload its
     * fonts and build a new buffer. Resetting drawOffset, isPaused, slideY and flagC lets it start
     * again from stage 0.
     */
    private void releaseResources() {
        backgroundImage = null;
        backgroundSprites = null;
        backBuffer = null;
        buttonSprites2 = null;
        spriteHolder = null;
        drawOffset = 0;
        isPaused = false;
        slideY = -65;
        frameCounter = 0;
        flagD = false;
        clickCount = 0;
        firstRun = false;
        flagC = false;
        background2 = null;
        backgroundSprites = null;
        bFont = null;
        arrowSprite = null;
        cbFont = null;
        buttonSprites = null;
        buttonSprites2 = null;
        priceFont = null;
        dIconFont = null;
        cursorSprites = null;
        dFont = null;
        iconSprites = null;
        coinSprites = null;
        animationSprites = null;
        lineSpacing = 5;
    }
}
