/*
 * Runs one game screen as a tick-driven state machine keyed on the static phase byte. updatePhase
 * advances timers each tick, handlePhaseKey turns the current keyAction code into transitions, and
 * the draw methods paint the host, the choice, the cutscene and the final summary. Most timers
 * share the static counters frameTick, animTick, animIndex, talkFrame and revealStep, so each
 * transition resets the ones its next phase reads. Every method that needs another frame painted
 * sets redraw. drawHost picks its animations from the bits in animFlags, and the update method
 * behind each bit clears or swaps those bits when its sequence ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean soundEnabled = true;
    public static boolean mute = false;
    /**
     * Set by nearly every update and draw step to ask for another paint.
     */
    public static boolean redraw = true;
    public long previousTimeMillis = 0L;
    public static int keyAction = -1;
    public static int tipIndex = 0;

    // Host animation tables: frame lists and the ticks each frame is held
    public static final int[] startForwardAnimFrames = {2, 21, 22};
    /**
     * Each update method advances once animTick exceeds the duration before its increment, so a
     * frame with duration 1 is shown for three calls (animTick 0, 1, then 2 > 1).
     */
    public static final int[] startForwardAnimDurations = {1, 1, 10};
    public static final int[] startBackwardAnimFrames = {22, 21, 2};
    public static final int[] startBackwardAnimDurations = {2, 2, 2};
    public static final int[] jumpFadeFrames = {2, 21, 22, 21, 2};
    public static final int[] jumpFadeDurations = {4, 1, 40, 2, 10};
    public static final int[] countdownFadeFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] countdownFadeDurations = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] fallFadeFrames = {14, 29, 13, 29, 13, 29, 14};
    public static final int[] returnFrames = {12, 11, 10, 9, 7, 8};
    public static final int[] returnDurations = {5, 3, 2, 3, 2, 2};
    /**
     * Added to base frame 6 for an accepted choice or 1 for a declined one, so an accepted choice
     * plays frames 6, 7, 8, 8, 9, 10.
     */
    public static final int[] resultFrameOffsets = {0, 1, 2, 2, 3, 4};
    /**
     * Indexed by resultSpeed, not by resultFrame, so one delay applies to every step of the result
     * sequence.
     */
    public static final int[] resultFrameDelays = {1, 1, 2, 2, 1, 1};

    /**
     * updateTalk compares this with 63 to start the forward host animation when speech ends.
     */
    public static int screenMode = 62;
    private static int revealStep = 0;
    private static boolean pageChanged = true;
    /**
     * Asks the draw methods to repaint the whole scene. drawResultScreen also uses it as a "still
     * sliding in" flag.
     */
    public boolean fullRedraw = true;
    public boolean choiceMade = false;
    public boolean inputEnabled = false;
    public static boolean acceptChosen;
    public static int blinkPhase;
    public int resultTick = 0;
    public int resultFrame = 0;
    public int idleTick = 0;
    public int idleFrame = 11;
    /**
     * Bit set read by drawHost: 1 talk, 2 forward start, 4 backward loop, 8 countdown, 0x10
     * return, 0x20 jump, 0x40 talk over the fade frames, and 0x80 resets to plain talk.
     */
    private static int animFlags;
    private static int animIndex;
    private static int talkFrame;
    private static int animTick;
    private int introTick = 0;
    public boolean targetReached = false;
    public static int promptBlink;
    public static final int[] sparkleColors;
    /**
     * Starts the result host off the left edge. drawResultScreen moves it 10 pixels per step until
     * it reaches 0.
     */
    public int slideX = -65;
    public boolean summaryShown = false;
    /**
     * Runs from 0 to 3 on the summary screen and selects which text block drawResultScreen adds.
     */
    private int resultStage = 0;
    public Graphics screenGraphics = null;
    public boolean startSound = false;
    /**
     * When set, drawResultScreen keeps the next Graphics it is given as screenGraphics.
     */
    public boolean captureGraphics = false;
    public int selection = 0;
    private boolean layoutDirty = false;
    private boolean overlayDirty = false;
    public BitmapFont auxSprite = null;
    private BitmapFont cutsceneSprite = null;
    private static int loadStep;
    public static int tick;
    private static boolean paused;
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollSpeed = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int startX = 0;
    public int startY = 0;
    public int highlightIndex = -1;
    private RecordStore recordStore = null;
    private int targetAmount = 0;
    private boolean cashedOut = false;
    private boolean pendingSave = false;
    public static int roundCount;
    public int hudX = 0;
    public int hudY = 0;
    public int hudState = 0;
    public static int levelIndex;
    public static int levelTotal;
    public BitmapFont coinSprite = null;
    public int cursorX = 0;
    public int cursorY = 0;
    public int cursorStep = 12;
    public int cursorDir = 1;
    public int centerY = 160;
    public int panelOffset = 0;
    public static String[] labels;
    public int currentTrack = -1;
    public static String[] messageLines;
    public static int frameTick;
    public static Random random;
    public static int visibleLines;
    public static int firstLine;
    public static BitmapFont textFont;
    private BitmapFont wrapFont = null;
    private BitmapFont bonusFont = null;
    private BitmapFont amountFont = null;
    private BitmapFont hostSprite = null;
    private BitmapFont backdropSprite = null;
    private BitmapFont choiceSprite = null;
    private static BitmapFont plateSprite;
    private static BitmapFont resultSprite;
    private int menuLevel = 1;
    private static boolean introShown;
    private static boolean resultDone;
    private static boolean roundWon;
    private static int targetIndex;
    private static int stageNumber;
    private static int playerCount;
    private static int roundNumber;
    private static String headerText;
    private static String roundText;
    private int headerX = 0;
    private int headerWidth = 0;
    private int roundTextX = 0;
    private int roundTextWidth = 0;
    public static final int[] stageTargets;
    public static final int[] targetValues;
    private static int stageIndex;
    private static int resultSpeed;
    private static int pendingIndex;
    private static int bonusStep;
    private static int bonusMax;
    /**
     * Current stage of the round. updatePhase and handlePhaseKey branch on values 1, 2, 3, 4, 5,
     * 7, 8, 9 and 10.
     */
    private static byte phase;
    /**
     * Held in pence: formatPounds divides it by 100 for display.
     */
    public static int winnings;
    public static int bankedAmount;
    public static boolean bonusAvailable;
    public int bonusValue = 0;
    private int attempts = 2;

    private void startQuestion() {
        // Starts at 1 so advanceMessage's page timer counts from a fresh value.
        frameTick = 1;
        // Two players draw one of messages 114 or 115, and any other count draws one of 116 to
        // 122.
        if (playerCount == 2) {
            setMessage(114 + Math.abs(random.nextInt()) % 2, "", 214, 1);
        } else {
            setMessage(116 + Math.abs(random.nextInt()) % 7, "", 214, 1);
        }
        phase = 5;
        stopPlayer();
        animIndex = 0;
        redraw = true;
    }

    /**
     * Sets up the round header slide-in and moves to phase 2, where updatePhase or a key calls
     * startPlay.
     */
    private void startRoundIntro() {
        introTick = 0;
        animFlags = 1;
        animIndex = 0;
        animTick = 0;
        introShown = true;
        menuLevel = 1;
        setSubState(2);
        // Round 1 takes suffix label 77, rounds 2 to 4 label 78, and later rounds label 79.
        if (roundNumber == 1) {
            roundText = new StringBuffer().append(labels[76]).append(" ").append(roundNumber).append(labels[77]).toString();
        } else if (roundNumber < 5) {
            roundText = new StringBuffer().append(labels[76]).append(" ").append(roundNumber).append(labels[78]).toString();
        } else {
            roundText = new StringBuffer().append(labels[76]).append(" ").append(roundNumber).append(labels[79]).toString();
        }
        roundTextWidth = textFont.stringWidth(roundText);
        // 250 lies past the 240-pixel width, so the round text starts off the right edge.
        roundTextX = 250;
        headerText = labels[75];
        // The %N placeholder gets the player count, and %S gets label 205 for several players or
        // 204 for one.
        headerText = replaceAll(headerText, "%N", new StringBuffer().append(playerCount).append("").toString());
        headerText = replaceAll(headerText, "%S", new StringBuffer().append("").append(labels[playerCount > 1 ? 205 : 204]).toString());
        headerWidth = textFont.stringWidth(headerText);
        // Puts the header off the left edge. For example, a round text 100 wide and a header 60
        // wide give -10 - 40 - 30 = -80.
        headerX = -10 - (roundTextWidth - headerWidth) - headerWidth / 2;
        messageLines = null;
        blinkPhase = 0;
        acceptChosen = true;
        phase = 2;
        hostSprite.playing = false;
        redraw = true;
    }

    /**
     * Prepares the summary for the chosen target, then returns to phase 1 with the timers cleared.
     */
    private void startResult() {
        // A non-negative index holds a value in pounds, so it is scaled by 100 to compare with
        // pence.
        if (targetIndex > -1) {
            targetAmount = targetValues[targetIndex] * 100;
        } else {
            targetAmount = targetValues[targetIndex];
        }
        bonusAvailable = false;
        roundWon = false;
        attempts = 2;
        resultDone = true;
        talkFrame = 0;
        revealStep = 0;
        frameTick = 0;
        setSubState(9);
        startSound = true;
        choiceSprite = null;
        phase = 1;
        frameTick = 0;
    }

    private void updatePhase() {
        // Phase 1 skips the intro on its own once frameTick passes 40, which is the 42nd tick.
        if (phase == 1) {
            if (frameTick++ > 40) {
                skipIntro();
            }
            // introTick reaches 1 only on the second tick, so track 0 starts once and is not
            // restarted while it is current.
            if (introTick++ == 1 && currentTrack != 0) {
                playTrack(0);
                return;
            }
        } else if (phase == 2) {
            if (frameTick++ > 40) {
                startPlay();
                return;
            }
        } else {
            if (phase == 5) {
                advanceMessage();
                return;
            }
            if (phase == 7) {
                // Step 0 waits 21 ticks, then wraps bonus label 125 and shows all of its lines at
                // once.
                if (bonusStep < 1) {
                    if (frameTick++ > 20) {
                        frameTick = 1;
                        bonusStep++;
                        messageLines = null;
                        messageLines = wrapFont.wrapText(labels[124 + bonusStep], 214);
                        revealStep = 0;
                        visibleLines = messageLines.length;
                        redraw = true;
                        return;
                    }
                } else {
                    // Step 1 only resets the timers, so the count starts on the following tick.
                    if (bonusStep == 1) {
                        frameTick = 1;
                        revealStep = 0;
                        bonusStep++;
                        redraw = true;
                        return;
                    }
                    if (bonusStep == 2) {
                        // Count the bonus up one step every ten ticks
                        if (frameTick++ % 10 == 0) {
                            bonusValue++;
                            frameTick = 1;
                            // The count goes one past bonusMax and steps back, so it stops exactly
                            // on bonusMax. With bonusMax 3 it shows 1, 2, 3, then 4 becomes 3 and
                            // step 3 begins.
                            if (bonusValue > bonusMax) {
                                bonusStep++;
                                bonusValue--;
                            }
                            redraw = true;
                            return;
                        }
                    } else if (frameTick++ % 10 == 0) {
                        bonusValue = 0;
                        bonusStep = 0;
                        bonusMax = 0;
                        phase = 8;
                        fullRedraw = true;
                        // The choice sprite and bonus font are loaded between loadResources and
                        // releaseResources, the same bracketing that drawResultScreen uses for its
                        // assets.
                        loadResources("/bo");
                        choiceSprite = loadFont(0, 0, null);
                        bonusFont = loadFont(1, 0, "\u00a30123456789,P.M");
                        releaseResources();
                        playTrack(2);
                        redraw = true;
                        return;
                    }
                }
            } else {
                if (phase == 8) {
                    toggleBlink();
                    return;
                }
                if (phase == 10) {
                    toggleStageBlink();
                }
            }
        }
    }

    private void handlePhaseKey() {
        // Key codes 18, 17, 6 and 19 mean different things in each phase. A key that a phase does
        // not list is ignored.
        if (phase == 1) {
            if (keyAction == 18) {
                openPauseMenu();
                return;
            }
            if (keyAction == 17 || keyAction == 6) {
                skipIntro();
                return;
            }
            if (keyAction == 19) {
                startRoundIntro();
                return;
            }
        } else if (phase == 2) {
            if (keyAction == 18) {
                openPauseMenu();
                return;
            }
            if (keyAction == 17 || keyAction == 6) {
                startPlay();
                return;
            }
            // Starts the countdown animation over a fully repainted scene instead of skipping
            // ahead.
            if (keyAction == 19) {
                fullRedraw = true;
                startCountdown();
                animFlags = 8;
                redraw = true;
                return;
            }
        } else if (phase == 3) {
            if (keyAction == 6) {
                startQuestion();
                // Switches the host to talking over the fade frames while the question is read.
                animFlags = 64;
                fullRedraw = true;
                hostSprite.playing = false;
                return;
            }
        } else if (phase == 4) {
            if (keyAction == 6) {
                // With no bonus available, phase 7 runs the bonus counter sequence on message 123,
                // prefixed by "^" and label 124.
                if (bonusAvailable) {
                    enterBonusRound();
                } else {
                    setMessage(123, new StringBuffer().append("^").append(labels[124]).toString(), 214, -1);
                    phase = 7;
                }
                animIndex = 0;
                animFlags = 1;
                fullRedraw = true;
                return;
            }
        } else if (phase == 5) {
            // Keys are ignored during a question until inputEnabled is set.
            if (inputEnabled) {
                if (keyAction == 18) {
                    openPauseMenu();
                    return;
                }
                if (keyAction == 19) {
                    // Moving firstLine past the last line sends advanceMessage into its final
                    // branch, and frameTick 21 makes its "> 20" wait end on this call.
                    firstLine = messageLines.length + 1;
                    frameTick = 21;
                    advanceMessage();
                    return;
                }
                if (keyAction == 6 || keyAction == 17) {
                    frameTick = 21;
                    advanceMessage();
                    return;
                }
            }
        } else if (phase == 7) {
            if (keyAction == 18) {
                openPauseMenu();
                return;
            }
        } else if (phase == 8) {
            // After a choice is made, keys do nothing until drawChoice finishes the result
            // sequence.
            if (!choiceMade) {
                handleChoiceKey();
                return;
            }
        } else {
            if (phase == 10) {
                handleStageKey();
                return;
            }
            if (phase == 9) {
                if (keyAction == 18) {
                    openPauseMenu();
                    return;
                }
                if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
                    continueAfterResult();
                }
            }
        }
    }

    private void continueAfterResult() {
        frameTick = 0;
        // After a cash-out, the summary restarts from the first reveal step with its sound armed.
        // Otherwise the game returns to the menu.
        if (cashedOut) {
            cutsceneSprite = null;
            frameTick = 0;
            revealStep = 0;
            talkFrame = 0;
            setSubState(9);
            startSound = true;
            return;
        }
        returnToMenu();
    }

    /**
     * Pages through messageLines. When lines remain past the visible window, it waits 21 ticks and
     * then shows the next line. On the last page it waits 21 ticks and then moves to phase 4.
     */
    private void advanceMessage() {
        if (firstLine + visibleLines < messageLines.length) {
            if (frameTick++ > 20) {
                // After the first page visibleLines is 1, so later pages show one line each and
                // the host talks over the fade frames.
                firstLine += visibleLines;
                frameTick = 0;
                animFlags = 64;
                revealStep = 0;
                visibleLines = 1;
                redraw = true;
                pageChanged = true;
                return;
            }
        } else if (frameTick++ > 20) {
            frameTick = 0;
            redraw = true;
            // Phase 4 waits for key 6 while the host plays the return animation (0x10).
            phase = 4;
            animIndex = 0;
            animFlags = 16;
        }
    }

    private void toggleBlink() {
        // Flips blinkPhase every fifth call, since frameTick goes 0 to 4 before the flip.
        if (frameTick++ > 3) {
            frameTick = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            redraw = true;
        }
    }

    private void handleChoiceKey() {
        if (keyAction == 19) {
            resultTick = 0;
            resultFrame = 0;
            acceptChosen = true;
            choiceMade = true;
            redraw = true;
            frameTick = 0;
            // Two reveal steps per line, so this marks every line as already spoken and updateTalk
            // stops moving the mouth.
            revealStep = 2 * messageLines.length;
            // Tracks 7 (accept) and 8 (decline) start only if they are not already playing.
            if (currentTrack != 7) {
                playTrack(7);
                return;
            }
        } else if (keyAction == 18) {
            resultTick = 0;
            resultFrame = 0;
            acceptChosen = false;
            frameTick = 0;
            choiceMade = true;
            redraw = true;
            if (currentTrack != 8) {
                playTrack(8);
            }
        }
    }

    private void toggleStageBlink() {
        // Uses animTick, not frameTick, so this blink shares its counter with the host animations.
        if (animTick++ > 3) {
            animTick = 0;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
            redraw = true;
        }
    }

    private void handleStageKey() {
        if (keyAction == 19) {
            acceptChosen = true;
            startResult();
            return;
        }
        if (keyAction == 18) {
            acceptChosen = false;
            // A decline replaces the target with this stage's entry and numbers the stage from 1.
            targetIndex = stageTargets[stageIndex];
            stageNumber = stageIndex + 1;
            startResult();
        }
    }

    private void drawChoice(Graphics graphics) {
        if (!choiceMade) {
            // Alternate the idle frame between 11 and 5 every five ticks
            idleTick = ++idleTick % 5;
            if (idleTick == 0) {
                idleFrame = 16 - idleFrame;
            }
            // The idle frame is drawn full size at 240 by 320, unclipped.
            choiceSprite.drawFrame(graphics, idleFrame, 240, 320, 0, 0, 0);
            return;
        }
        drawHud(graphics, 40, 40);
        idleTick = 0;
        idleFrame = 11;
        // While the sequence lasts, only the bottom band from y 225 is repainted, with the host's
        // base frame beneath the choice frame.
        if (resultFrame < resultFrameOffsets.length) {
            graphics.setClip(0, 225, 240, 95);
            drawBackground(graphics);
            hostSprite.drawFrame(graphics, 3, 108, 160, 0, 0, 0);
            choiceSprite.drawFrame(graphics, (acceptChosen ? 6 : 1) + resultFrameOffsets[resultFrame], 240, 320, 0, 0, 0);
            if (resultTick++ > resultFrameDelays[resultSpeed]) {
                resultFrame++;
                resultTick = 0;
            }
        } else if (acceptChosen) {
            phase = 9;
            frameTick = 0;
            fullRedraw = true;
            setMessage(-1, pickTip(), 214, -1);
        } else {
            cutsceneSprite = null;
            targetAmount = winnings;
            cashedOut = true;
            attempts = 2;
            frameTick = 0;
            phase = 1;
            choiceSprite = null;
            resultDone = true;
            phase = 9;
            frameTick = 0;
            fullRedraw = true;
            setMessage(-1, pickTip(), 214, -1);
        }
        blinkPhase = 0;
        redraw = true;
    }

    public final void drawHost(Graphics graphics) {
        // The bits are tested in turn, so several animations can draw in one call. Each one clips
        // to its own region and restores the full 240 by 320 clip afterwards.
        if ((animFlags & 0x80) != 0) {
            animFlags = 1;
            redraw = true;
        }
        if ((animFlags & 2) != 0) {
            graphics.setClip(35, 140, 150, 148);
            drawBackground(graphics);
            hostSprite.drawFrame(graphics, startForwardAnimFrames[animIndex], 108, 160, 0, 0, 0);
            updateStartForward();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animFlags & 4) != 0) {
            graphics.setClip(35, 140, 150, 148);
            drawBackground(graphics);
            hostSprite.drawFrame(graphics, startBackwardAnimFrames[animIndex], 108, 160, 0, 0, 0);
            updateStartBackward();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animFlags & 0x20) != 0) {
            // The jump scene is repainted only when animTick is 0, at the start and after each
            // frame change, since the frame does not change between those calls.
            if (animTick == 0) {
                graphics.setClip(40, 146, 198, 150);
                drawBackground(graphics);
                hostSprite.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
                plateSprite.drawFrame(graphics, 1, 207, 258, 0, 0, 0);
                plateSprite.drawFrame(graphics, 43 + stageNumber - 1, 207, 258, 0, 0, 0);
                hostSprite.drawFrame(graphics, jumpFadeFrames[animIndex], 108, 160, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            updateJump();
        }
        if ((animFlags & 1) != 0) {
            graphics.setClip(85, 102, 42, 43);
            // The talking mouth is a strip starting at frame 19, offset by talkFrame, inside a 42
            // by 43 box.
            hostSprite.drawFrameStrip(graphics, 19, talkFrame, 108, 160, 0, 0, 0);
            updateTalk();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animFlags & 0x40) != 0) {
            graphics.setClip(85, 102, 42, 43);
            // talkFrame never goes above 2 here, so only the first three fade frames are used.
            hostSprite.drawFrame(graphics, fallFadeFrames[talkFrame], 108, 160, 0, 0, 0);
            updateTalk();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animFlags & 8) != 0) {
            graphics.setClip(0, 112, 134, 188);
            drawBackground(graphics);
            hostSprite.drawFrame(graphics, countdownFadeFrames[animIndex], 108, 160, 0, 0, 0);
            updateCountdown();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animFlags & 0x10) != 0) {
            graphics.setClip(0, 112, 134, 188);
            drawBackground(graphics);
            hostSprite.drawFrame(graphics, returnFrames[animIndex], 108, 160, 0, 0, 0);
            updateReturn();
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Each call advances the mouth: frameTick must pass 5 (seven calls) to step talkFrame, and two
     * steps complete one reveal step. That makes 14 calls per step and 28 per line, so two lines
     * finish after 56 calls.
     */
    private void updateTalk() {
        // The mouth moves twice per revealed line
        if (revealStep < 2 * visibleLines) {
            if (frameTick++ > 5) {
                talkFrame++;
                frameTick = 0;
            }
            if (talkFrame > 1) {
                revealStep++;
                talkFrame = 0;
                // In screen mode 63 the end of speech also starts the forward host animation.
                if (screenMode == 63 && revealStep >= 2 * visibleLines) {
                    animFlags |= 2;
                }
                if (revealStep >= 2 * visibleLines) {
                    // talkFrame is left at 2 after the last step, which is the frame drawn when
                    // speech is over.
                    talkFrame = 2;
                }
            }
        }
        redraw = true;
    }

    private void updateStartForward() {
        if (animTick++ > startForwardAnimDurations[animIndex]) {
            animIndex++;
            if (animIndex > startForwardAnimFrames.length - 1) {
                // The forward animation plays once and hands back to plain talking.
                animFlags = 1;
                animIndex = 0;
            }
            animTick = 0;
        }
        redraw = true;
    }

    private void updateStartBackward() {
        if (animTick++ > startBackwardAnimDurations[animIndex]) {
            animIndex++;
            // The backward animation wraps to its first frame and keeps animFlags, so it loops
            // until someone changes the flags.
            if (animIndex > startBackwardAnimDurations.length - 1) {
                animIndex = 0;
            }
            animTick = 0;
        }
        redraw = true;
    }

    private void updateJump() {
        if (animTick++ > jumpFadeDurations[animIndex]) {
            animIndex++;
            if (animIndex > jumpFadeDurations.length - 1) {
                // The jump plays its five frames once, about 62 calls in total, and then returns
                // to talking.
                animFlags = 1;
                animIndex = 0;
            }
            animTick = 0;
        }
        redraw = true;
    }

    private void updateCountdown() {
        if (animTick++ > countdownFadeDurations[animIndex]) {
            animIndex++;
            if (animIndex > countdownFadeDurations.length - 1) {
                // The countdown stays on its last frame and switches to talking over the fade
                // frames, with fresh mouth timers.
                animIndex--;
                animFlags = 64;
                talkFrame = 0;
                frameTick = 0;
            }
            animTick = 0;
        }
        redraw = true;
    }

    private void updateReturn() {
        if (animTick++ > returnDurations[animIndex]) {
            animIndex++;
            if (animIndex > returnDurations.length - 1) {
                // The return animation stays on its last frame and then talks normally.
                animIndex--;
                animFlags = 1;
                talkFrame = 0;
                frameTick = 0;
            }
            animTick = 0;
        }
        redraw = true;
    }

    private void drawStudio(Graphics graphics) {
        // A full repaint draws the backdrop, the host base frames, the stage plate (frame 43 for
        // stage 1) and the HUD, then clears the flag so later frames only redraw the host.
        if (fullRedraw) {
            drawBackdrop(graphics);
            backdropSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            hostSprite.drawFrame(graphics, 0, 108, 160, 0, 0, 0);
            hostSprite.drawFrame(graphics, 20, 108, 160, 0, 0, 0);
            plateSprite.drawFrame(graphics, 1, 207, 258, 0, 0, 0);
            plateSprite.drawFrame(graphics, 43 + stageNumber - 1, 207, 258, 0, 0, 0);
            drawHud(graphics, 38, 37);
            fullRedraw = false;
        }
        if (!cutsceneSprite.playing) {
            drawHost(graphics);
        } else {
            // Track 12 starts on the twelfth cutscene frame, unless it is already current.
            if (currentTrack != 12 && introTick++ == 11) {
                playTrack(12);
            }
            cutsceneSprite.drawAnimation(graphics, 0, 0);
            // The cutscene covers the scene, so the next frame after it stops must repaint
            // everything.
            fullRedraw = true;
        }
        redraw = true;
    }

    private void updateCutscene() {
        // Once the cutscene stops, the game waits 11 more ticks before moving on.
        if (!cutsceneSprite.playing && frameTick++ > 10) {
            finishCutscene();
            revealStep = 0;
            cutsceneSprite.playing = false;
        }
    }

    private void handleCutsceneKey() {
        if (keyAction == 18) {
            openPauseMenu();
            return;
        }
        if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
            finishCutscene();
            cutsceneSprite.playing = false;
        }
    }

    private void finishCutscene() {
        // A lost round goes back to sub-state 2. A won round resets, computes winnings and
        // restarts phase 2 with two visible lines.
        if (!roundWon) {
            setSubState(2);
            resetHost();
            menuLevel = 1;
            return;
        }
        resetRound();
        frameTick = 0;
        pendingIndex = -1;
        setSubState(4);
        resetHost();
        winnings = computeWinnings();
        phase = 2;
        visibleLines = 2;
        revealStep = 0;
        firstLine = 0;
    }

    public final void drawResultScreen(Graphics g) {
        GameCanvas.redraw = true;
        pageChanged = false;
        if (captureGraphics) {
            this.screenGraphics = g;
            captureGraphics = false;
        }
        // The summary advances one stage every 21 calls and stops at stage 3.
        if (frameTick++ > 20 && resultStage < 3) {
            frameTick = 0;
            resultStage++;
        }
        // A null resultSprite marks the first call, which loads the summary sprites and the amount
        // font once.
        if (resultSprite == null) {
            this.screenGraphics = g;
            loadResources("/c");
            resultSprite = loadFont(0, 0, null);
            releaseResources();
            loadResources("/cf");
            amountFont = loadFont(0, 0, "\u00a30123456789,P.M");
            releaseResources();
            previousTimeMillis = System.currentTimeMillis();
        }
        try {
            int reachedValue;
            // Positive targets are stored in pounds, others in pence
            if (targetIndex > -1) {
                reachedValue = winnings / 100;
            } else {
                reachedValue = winnings;
            }
            // A cash-out needs the reached amount to be at least the target. Otherwise the target
            // must be at least the amount. For example, winnings of 5000 pence with a pounds
            // target of 40 give reachedValue 50, which counts as reached after a cash-out.
            if (cashedOut) {
                if (reachedValue >= targetValues[Math.abs(targetIndex)]) {
                    targetReached = true;
                } else {
                    targetReached = false;
                    fullRedraw = false;
                }
            } else if (targetValues[Math.abs(targetIndex)] >= reachedValue) {
                targetReached = true;
            } else {
                targetReached = false;
                fullRedraw = false;
            }
            drawBackdrop(this.screenGraphics);
            drawFrameBorder(this.screenGraphics);
            String title = labels[cashedOut ? 148 : 145];
            // Shift binds looser than subtraction, so this is (240 - width) / 2. A 100-pixel title
            // starts at x 70.
            textFont.drawString(this.screenGraphics, title, 240 - textFont.stringWidth(title) >> 1, 6);
            String subtitle = labels[cashedOut ? 149 : 146];
            textFont.drawString(this.screenGraphics, subtitle, 240 - textFont.stringWidth(subtitle) >> 1, 25);
            String amount = formatMoney(formatPounds(winnings));
            amountFont.drawString(this.screenGraphics, amount, 240 - amountFont.stringWidth(amount) >> 1, 44);
            if (resultStage == 1) {
                String line1 = labels[151];
                textFont.drawString(this.screenGraphics, line1, 240 - textFont.stringWidth(line1) >> 1, 160);
                String line2 = labels[152];
                textFont.drawString(this.screenGraphics, line2, 240 - textFont.stringWidth(line2) >> 1, 179);
                // startSound makes the cheer and celebration start only once per summary.
                if (startSound) {
                    startSound = false;
                    playCheer();
                    startCelebration();
                }
            } else if (resultStage == 2) {
                // Clears the middle band from y 85 to 235 before the footer.
                this.screenGraphics.setClip(0, 85, 240, 150);
                drawBackdrop(this.screenGraphics);
                drawFrameBorder(this.screenGraphics);
                this.screenGraphics.setClip(0, 0, 240, 320);
                if (cashedOut) {
                    String banked = formatPounds(bankedAmount);
                    textFont.drawString(this.screenGraphics, formatMoney(banked), 240 - textFont.stringWidth(banked) >> 1, 285);
                    String bankedLabel = labels[153];
                    textFont.drawString(this.screenGraphics, bankedLabel, 240 - textFont.stringWidth(bankedLabel) >> 1, 267);
                }
                drawFooter(this.screenGraphics);
                // Setting frameTick to 21 makes the next call move straight to stage 3.
                frameTick = 21;
            } else if (resultStage == 3 && resultDone) {
                drawFooter(this.screenGraphics);
            }
            if (resultStage >= 2 && cashedOut) {
                // Amounts under 100 show as pence with "P". Larger ones show whole pounds, so 250
                // shows "2" followed by the pound sign.
                String banked = bankedAmount < 100 ? new StringBuffer().append(bankedAmount).append("P").toString()
                        : new StringBuffer().append(bankedAmount / 100).append("\u00a3").toString();
                textFont.drawString(this.screenGraphics, formatMoney(banked), 240 - textFont.stringWidth(banked) >> 1, 285);
                String bankedLabel = labels[153];
                textFont.drawString(this.screenGraphics, bankedLabel, 240 - textFont.stringWidth(bankedLabel) >> 1, 267);
            }
            if (!resultDone) {
                if (targetReached && !resultDone) {
                    // Scatter coloured sparkles over the screen
                    for (int burst = 0; burst < 10; burst++) {
                        for (int color = 0; color < 10; color++) {
                            this.screenGraphics.setColor(sparkleColors[color]);
                            this.screenGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3,
                                    3, 0, 360);
                        }
                    }
                    drawFooter(this.screenGraphics);
                }
                if (!resultDone) {
                    if (targetReached) {
                        // promptBlink also switches the success sprite between frames 0 and 1.
                        if (GameCanvas.promptBlink < 5) {
                            resultSprite.drawFrame(this.screenGraphics, 0, 120, 251, 0, 0, 0);
                        } else {
                            resultSprite.drawFrame(this.screenGraphics, 1, 120, 251, 0, 0, 0);
                        }
                    } else {
                        if (currentTrack != 11) {
                            playTrack(11);
                        }
                        resultSprite.drawFrame(this.screenGraphics, 2, 120, 251, 0, 0, 0);
                    }
                }
                if (!resultDone && !summaryShown) {
                    // The prompt shows while the counter is under 5, is hidden from 5 to 10, and
                    // restarts after 10, a cycle of about twelve calls.
                    if (GameCanvas.promptBlink++ < 5) {
                        String prompt = labels[48];
                        textFont.drawString(this.screenGraphics, prompt, 240 - textFont.stringWidth(prompt) >> 1, 303);
                    } else if (GameCanvas.promptBlink > 10) {
                        GameCanvas.promptBlink = 0;
                    }
                    if (!targetReached) {
                        drawFooter(this.screenGraphics);
                    }
                }
                if (!resultDone && summaryShown) {
                    if (targetReached && fullRedraw) {
                        // The slide moves 10 pixels per call once frameTick has passed 1. From -65
                        // it reaches 5 after seven moves, is clamped to 0, and the slide ends.
                        if (frameTick++ > 1) {
                            slideX += 10;
                        }
                        if (slideX >= 0) {
                            slideX = 0;
                            fullRedraw = false;
                        }
                    }
                    if (targetReached) {
                        hostSprite.drawFrame(this.screenGraphics, 26, slideX, 150, 0, 0, 0);
                        if (!fullRedraw) {
                            this.screenGraphics.setClip(38, 165, 42, 43);
                            hostSprite.drawFrameStrip(this.screenGraphics, 28, talkFrame, 0, 150, 0, 0, 0);
                            updateTalk();
                            this.screenGraphics.setClip(0, 0, 240, 320);
                        }
                    } else {
                        fullRedraw = false;
                    }
                    if (!fullRedraw) {
                        // The closing message is wrapped once, then reused on later calls.
                        if (messageLines == null) {
                            if (!cashedOut) {
                                messageLines = wrapFont.wrapText(labels[188], 214);
                            } else {
                                setAmountText(formatMoney(formatPounds(winnings)));
                                messageLines = wrapFont.wrapText(labels[189], 214);
                            }
                            firstLine = 0;
                            visibleLines = messageLines.length;
                        }
                        // Each line is 16 pixels plus 6 of padding, and the box sits just above y
                        // 150. Two lines give height 38, drawn at y 105 and 41 tall.
                        int boxHeight = visibleLines * 16 + 6;
                        drawBox(this.screenGraphics, messageLines, 13, 150 - boxHeight - 4 - 3, 214, boxHeight + 3);
                        if (GameCanvas.promptBlink++ < 5) {
                            String prompt = labels[48];
                            textFont.drawString(this.screenGraphics, prompt, 240 - textFont.stringWidth(prompt) >> 1, 303);
                        } else if (GameCanvas.promptBlink > 10) {
                            GameCanvas.promptBlink = 0;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Track 1 starts once when the target is reached, unless it is already current.
        if (!resultDone && targetReached && currentTrack != 1) {
            playTrack(1);
        }
    }

    /**
     * Integer division drops the pence, so 1999 becomes "19" followed by the pound sign.
     */
    public final String formatPounds(int pence) {
        return new StringBuffer().append(pence / 100).append("\u00a3").toString();
    }
}
