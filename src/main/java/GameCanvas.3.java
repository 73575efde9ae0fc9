/*
 * Runs a tile-picking board game on a 240x320 canvas. Its state lives mostly in static fields
 * shared by the input, game-logic and drawing methods. handleKey4 reads the key code left in
 * pendingKey and either moves a cursor over boardLayout or selects the tile under it. Selecting
 * calls beginRound, which claims the tile, marks its card value in lettersFound and switches
 * subState. computeScore derives an amount from the values still unrevealed. The drawing methods
 * then pick what to paint from mode, subState, phase and the busy flag: busy requests one full
 * repaint, and later frames redraw only clipped strips.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable , PlayerListener
{
	public static boolean soundOn = true;
	public static boolean pauseFlag = false;
	public static boolean needsRedraw = true;
	public static boolean resumeFlag = false;
	public static boolean exitFlag = false;
	public static int pendingKey = -1;
	public static final int[] specialKeys = {2, 21, 22};
	public static final int[] stepValues = {1, 1, 10};
	public static final int[] barFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
	public static final int[] spacingPattern = {14, 29, 13, 29, 13, 29, 14};
	public static final int[] frameOrder = {12, 11, 10, 9, 7, 8};
	public static final int[] frameDurations = {5, 3, 2, 3, 2, 2};
	public static final int[] frameRepeats = {1, 1, 2, 2, 1, 1};
	private static int progress = 0;
	private static boolean firstRun = true;
	/**
	 * Set to request a full repaint; the drawing methods clear it after one full draw so later
	 * frames only touch clipped regions.
	 */
	public boolean busy = true;
	public boolean animDone = true;
	/**
	 * Cursor position at the last HUD draw; drawHud compares against these to skip redrawing when
	 * nothing moved.
	 */
	public int lastRow = -1;
	public int lastColumn = -1;
	private static final int[] indexTable;
	/**
	 * Index into indexTable; computeScore advances it on every call, so each call uses the next
	 * scaling factor.
	 */
	private int phase2 = 1;
	public static final int[] palette;
	public static int colorIndex;
	public boolean highlightReversed = false;
	public boolean inTransition = false;
	public boolean keysEnabled = false;
	private static int alphaLevel;
	private static int fadeStep;
	private static int fadeTarget;
	private static int aboutState;
	private int actionTicks = 0;
	public static int frameCounter;
	public static int screenState;
	public static int previousState;
	public int scrollOffset = -65;
	public Graphics bufferGraphics = null;
	public int tickCount = 0;
	private static int animPhaseA;
	private static int animPhaseB;
	private static int animPhaseC;
	private static int animPhaseD;
	private boolean boughtLeft = false;
	private boolean boughtRight = false;
	public Sprite mainFont = null;
	private Sprite activeSprite = null;
	private static int playerState;
	public static int elapsedTime;
	public int offsetX = 0;
	public int offsetY = 0;
	public static int currentLevel;
	public int touchX = 0;
	public int touchY = 0;
	public int selectedIndex = 0;
	public int menuIndex = 0;
	public int menuTop = 0;
	public int menuCount = 0;
	public int pressedKey = -1;
	private RecordStore recordStore = null;
	public static long startTime;
	public int scoreBonus = 0;
	public static String[] labels;
	public static String[] wrappedLines;
	public static int animStep2;
	public static Random random;
	public static int pageSize;
	public static int pageStart;
	public static Sprite smallFont;
	private Sprite ptFont = null;
	private Sprite buttonFont = null;
	private Sprite labelFont2 = null;
	private Sprite iconSprites = null;
	private Sprite backgroundSprite = null;
	private Sprite bannerSprite = null;
	private Sprite buttonSprite = null;
	private static Sprite bFont;
	private static Sprite cbFont;
	private int phase = 1;
	private static boolean introSeen;
	private static boolean gameOver;
	private static boolean hintShown;
	private static int lastTrack;
	private static int chosenAmount;
	private static int bonusIndex;
	private static final int[] bonusDelays;
	private static int bonusCountdown;
	private static String bgmName;
	private static String headerText;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private int dialogY = 0;
	private int dragEndY = 0;
	/**
	 * Indexed by board tile number minus one (0..25), since boardLayout holds 1-based tile
	 * numbers.
	 */
	public static final boolean[] claimedTiles;
	/**
	 * Indexed by card value (cardValues[tile]), not by tile, so it marks which values have been
	 * revealed.
	 */
	public static final boolean[] lettersFound;
	public static final int[] cardValues;
	public static final int[] letterCounts;
	public static final int[] letterBonuses;
	public static final int[][] boardLayout;
	public static final int[] amounts;
	public static final int[] tileBase;
	public static final int[] bonusMask;
	public static final int boardRows;
	private static int boardWidth;
	private static int cursorSection;
	private static int cursorCell;
	/**
	 * Cursor position captured when a key is handled; the shift methods use it as the origin of
	 * the move.
	 */
	private static int dealRow;
	private static int dealCol;
	private static int lastFreeTile;
	public static int highScore2;
	private static int accumA;
	private static int accumB;
	private static int accumC;
	private static int bonusCount2;
	private static int bonusCount;
	private static byte mode;
	private static byte subState;
	public static int extraB;
	public static int bonusTimer;
	public static int highScore;
	public static boolean hasPlayed;
	public int charIndex = 0;
	private int stepCount = 2;

	/**
	 * With busy set, paints every unclaimed tile except the one under the cursor, then clears
	 * busy. Otherwise only the bottom strip is repainted.
	 */
	private void drawBoard(Graphics g) {
		// draw board etc
		if (busy) {
			clearScreen(g);
			drawBoardFrame(g);
			int z = 25;
			// Each tile takes two draws; the second is offset by 13 times bonusMask[i] along the
			// letterCounts coordinate.
			for (int i = z; i >= 0; --i) {
				if (!claimedTiles[i] && i != boardLayout[cursorSection][cursorCell] - 1) {

					bFont.drawSprite(g, tileBase[i] + 10 * bonusMask[i] + 150, letterCounts[i], letterBonuses[i], 0,
							0, 0);
					bFont.drawSprite(g, 124 + i, letterCounts[i] + 13 * bonusMask[i], letterBonuses[i], 0, 0, 0);

				}
			}
			if (!introSeen) {
				drawNameLabels(g, 38, 39);
			}
			busy = false;
		} else {
			// The clip limits the partial repaint to the 36-pixel strip at y 268, and the next
			// lines restore the full screen clip.
			g.setClip(0, 268, 240, 36);
			clearScreen(g);
			drawBoardFrame(g);
			g.setClip(0, 0, 240, 320);
		}
		if (!introSeen) {
			if (lastTrack != -1) {
				// Shift binds looser than minus, so this is (240 - dragStartY) >> 1; a value of
				// 100 gives x = 70.
				smallFont.drawString(g, bgmName, 240 - dragStartY >> 1, 269);
				smallFont.drawString(g, headerText, 240 - dragEndY >> 1, 288);
			} else {
				// The box is wrappedLines.length * 16 + 9 tall, and its top is 20 pixels above the
				// bottom edge less that height; three lines give height 57 and y = 243.
				drawBox(g, wrappedLines, 13, 320 - wrappedLines.length * 16 - 9 - 16 - 3 - 1, 214,
						wrappedLines.length * 16 + 9);
			}
		}

		if (introSeen) {
			animateTitle(g);
			drawHud(g);
		} else if (!gameOver) {
			drawHud(g);
		} else {
			drawResult(g);
		}
	}

	/**
	 * Slides bgmName right by 8 and headerText left by 6 each frame until dragStartX reaches the
	 * centred x. Both are then snapped to their centred positions and the intro ends.
	 */
	private void animateTitle(Graphics g) {
		smallFont.drawString(g, bgmName, dragStartX, 269);
		smallFont.drawString(g, headerText, dialogY, 288);
		if (dragStartX < 240 - dragStartY >> 1) {
			dragStartX += 8;
			dialogY -= 6;
		} else {
			introSeen = false;
			animDone = true;
		}
		// Also runs once introSeen was cleared in the branch above, so any overshoot from the
		// 8-pixel step is snapped back to centre.
		if (dragStartX > 240 - dragStartY >> 1 || !introSeen) {
			dragStartX = 240 - dragStartY >> 1;
			dialogY = 240 - dragEndY >> 1;
			introSeen = false;
			animDone = true;
		}
	}

	private void drawHud(Graphics g) {
		if (lastRow != cursorSection || lastColumn != cursorCell || needsRedraw) {
			drawStack(g, true);
			drawStack(g, false);
			lastColumn = cursorCell;
			lastRow = cursorSection;
		}
	}

	/**
	 * Claims the tile under the cursor. While lastTrack is -1, the tile's card value is stored
	 * there and the tile number is stored in chosenAmount. Otherwise a countdown is run down that
	 * decides whether a hint follows.
	 */
	private void beginRound() {
		animStep2 = 0;
		highScore2 = 0;
		claimedTiles[boardLayout[cursorSection][cursorCell] - 1] = true;
		lettersFound[cardValues[boardLayout[cursorSection][cursorCell] - 1]] = true;
		if (lastTrack == -1) {
			setSubState(4);
			int n = cardValues[boardLayout[cursorSection][cursorCell] - 1];
			lastTrack = n;
			chosenAmount = boardLayout[cursorSection][cursorCell];
			wrappedLines = null;
			int index = 0;
			// % keeps the sign of nextInt, so Math.abs brings the result into 0..5.
			extraB = Math.abs(random.nextInt() % 6);
			String s = labels[80] + " " + labels[81] + "^" + labels[82 + extraB];
			// %N in the built message is replaced with the selected tile's number.
			setMessage(-1, replaceAll(s, "%N", boardLayout[cursorSection][cursorCell] + ""), 214, 2);
			animStep2 = 0;
			resetCursor();
		} else {
			pageSize = 2;
			progress = 0;
			pageStart = 0;
			// Once bonusIndex has passed every entry of bonusDelays, the countdown stops and no
			// sub-state change happens here.
			if (bonusIndex < bonusDelays.length) {
				--bonusCountdown;
				int n = cardValues[boardLayout[cursorSection][cursorCell] - 1];
				// When the countdown runs out it is reloaded from the next bonusDelays entry, and
				// hintShown marks that a hint is due.
				if (bonusCountdown < 1) {
					bonusCountdown = bonusDelays[bonusIndex];
					++bonusIndex;
					hintShown = true;
				} else {
					hintShown = false;
					// The suffix label depends on the count: labels[77] for 1, labels[78] for 2 to
					// 4, labels[79] for 5 or more.
					if (bonusCountdown == 1) {
						headerText = labels[76] + " " + bonusCountdown + labels[77];
					} else if (bonusCountdown < 5) {
						headerText = labels[76] + " " + bonusCountdown + labels[78];
					} else {
						headerText = labels[76] + " " + bonusCountdown + labels[79];
					}
					dragEndY = smallFont.stringWidth(headerText);
				}
				// Card values 0, 1, 24 and 25 take a separate path: the sprite is loaded lazily
				// from "/s", and the message frame is chosen at random from a range per value.
				if (n == 0 || n == 1 || n == 24 || n == 25) {
					if (activeSprite == null) {
						loadResources("/s");
						activeSprite = loadFont(0, 0, null);
						releaseResources();
					}
					activeSprite.visible = false;
					int n2 = 0;
					setSubState(7);
					if (n == 25) {
						activeSprite.setPosition(0, 120, 236);
					}
					if (n >= 24) {
						// For 24 or 25 this gives frames 178..181; value 0 gives 182..184 and
						// value 1 gives 185..187.
						n2 = 178 + Math.abs(random.nextInt() % 4);
					} else if (n == 0) {
						n2 = 182 + Math.abs(random.nextInt() % 3);
					} else if (n == 1) {
						n2 = 185 + Math.abs(random.nextInt() % 3);
					}
					setMessage(n2, "", 216, -1);
					// Returns early so setSubState(3) does not override sub-state 7.
					return;
				}
				setSubState(3);
			}
		}
	}

	private void clearMoveFlag() {
		animStep2 = 0;
		needsRedraw = true;
	}

	/**
	 * Moves along the current row with wrap-around. It recurses past claimed tiles, so it relies
	 * on the row holding at least the starting free tile.
	 */
	private void shiftCursorX(int step) {
		clearMoveFlag();
		if (cursorCell + step > boardLayout[cursorSection].length - 1) {
			cursorCell = 0;
		} else if (cursorCell + step < 0) {
			cursorCell = boardLayout[cursorSection].length - 1;
		} else {
			cursorCell += step;
		}
		if (claimedTiles[boardLayout[cursorSection][cursorCell] - 1]) {
			shiftCursorX(step);
			return;
		}
		// Arriving back at the starting cell means the row has no other free tile, so the move
		// turns into a row change instead.
		if (dealRow == cursorSection && dealCol == cursorCell) {
			shiftCursorY(step);
		}
	}

	/**
	 * Changes row with wrap-around, skipping rows with no free tile. In the new row it picks the
	 * free tile whose letterCounts value is closest to that of the tile at dealRow/dealCol.
	 */
	private void shiftCursorY(int step) {
		clearMoveFlag();
		int targetCount = letterCounts[boardLayout[dealRow][dealCol] - 1];
		if (cursorSection + step > boardRows - 1) {
			cursorSection = 0;
		} else if (cursorSection + step < 0) {
			cursorSection = boardRows - 1;
		} else {
			cursorSection += step;
		}
		if (!hasFreeTile()) {
			// Keeps cursorCell a valid index of this row and no greater than dealCol before moving
			// on to the next row.
			cursorCell = boardLayout[cursorSection].length - 1;
			if (dealCol < cursorCell) {
				cursorCell = dealCol;
			}
			shiftCursorY(step);
			return;
		}
		// Starts at boardWidth, so only distances below it can be chosen. The loop runs from the
		// last column down with strict <, so ties keep the higher column.
		int bestDistance = boardWidth;
		int n6 = 0;
		for (int column = boardLayout[cursorSection].length - 1; column >= 0; --column) {
			if (Math.abs(targetCount - letterCounts[boardLayout[cursorSection][column] - 1]) < bestDistance
					&& !claimedTiles[boardLayout[cursorSection][column] - 1]) {
				bestDistance = Math.abs(targetCount - letterCounts[boardLayout[cursorSection][column] - 1]);
				cursorCell = column;
			}
		}
	}

	private boolean hasFreeTile() {
		for (int col = 0; col < boardLayout[cursorSection].length; ++col) {
			if (!claimedTiles[boardLayout[cursorSection][col] - 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws random row and column pairs until it hits an unclaimed tile; this needs at least one
	 * tile to be unclaimed.
	 */
	private void pickRandomCell() {
		int rowIndex = 0;
		int colIndex = 0;
		do {
			rowIndex = Math.abs(random.nextInt() % boardLayout.length);
			colIndex = Math.abs(random.nextInt() % boardLayout[rowIndex].length);
		} while (claimedTiles[boardLayout[rowIndex][colIndex] - 1]);
		cursorSection = rowIndex;
		cursorCell = colIndex;
	}

	public final int countRemaining() {
		int count = 0;
		// The loop runs downwards, so lastFreeTile ends as the lowest unclaimed index.
		for (int i = 25; i >= 0; --i) {
			if (!claimedTiles[i]) {
				lastFreeTile = i;
				++count;
			}
		}
		return count;
	}

	/**
	 * Sums, over every value not yet in lettersFound, 100 times its amount divided by remaining +
	 * 1, and adds the lastTrack amount. The total is scaled by indexTable[phase2] / 1000.
	 */
	public final int computeScore() {
		int divisor = countRemaining() + 1;
		long total = lastTrack > -1
				? (long) (amounts[Math.abs(lastTrack)] * 100 / divisor)
				: (long) (amounts[Math.abs(lastTrack)] / divisor);
		for (int i = 25; i >= 0; --i) {
			int n6;
			if (i < 0) {
				n6 = amounts[i];
			} else {
				n6 = 100 * amounts[i];
			}
			// Each term is divided in int arithmetic before it is added, so remainders are dropped
			// term by term. With divisor 3, an amount of 5 adds 500 / 3 = 166.
			total = (long) (total + (long) (n6 * (lettersFound[i] ? 0 : 1) / divisor));
		}
		long score = total * indexTable[phase2] / 1000L;
		++phase2;
		// Scores above 100 are rounded down to a multiple of 100 (4150 becomes 4100), and a zero
		// result becomes 1.
		if (score > 100L) {
			score -= score % 100L;
		}
		if (score == 0L) {
			score = 1L;
		}
		if (highScore < score) {
			highScore = (int) score;
		}
		return (int) score;
	}

	/**
	 * Ignores input during the intro, after the game ends, or before phase 2. Keys come in pairs:
	 * 3/13 up, 9/14 down, 5/15 left, 7/16 right, and 6/17 select.
	 */
	private void handleKey4() {
		if (!gameOver && !introSeen && phase > 1) {
			// The origin is recorded before moving, because the shift methods compare against it
			// to detect wrapping back to the start.
			dealRow = cursorSection;
			dealCol = cursorCell;
			switch (pendingKey) {
			case 3:
			case 13: {
				shiftCursorY(-1);
				break;
			}
			case 5:
			case 15: {
				shiftCursorX(-1);
				break;
			}
			case 6:
			case 17: {
				// Once lastTrack holds a value, selecting sets gameOver, enters phase 3 with mode
				// 1 and puts the chosen card value in accumC. Before that, selecting starts the
				// round.
				if (lastTrack != -1) {
					gameOver = true;
					stepCount = 2;
					animStep2 = 0;
					phase = 3;
					mode = 1;
					accumC = cardValues[boardLayout[cursorSection][cursorCell] - 1];
					playTrack(10);
				} else {
					beginRound();
					alphaLevel |= 0x20;
					busy = true;
					firstRun = true;
					stopPlayer();
				}
				// Recorded again because beginRound may have moved the cursor through resetCursor.
				dealRow = cursorSection;
				dealCol = cursorCell;
				needsRedraw = true;
				break;
			}
			case 7:
			case 16: {
				shiftCursorX(1);
				break;
			}
			case 9:
			case 14: {
				shiftCursorY(1);
				break;
			}
			case 18: {
				startGame();
				break;
			}
			case 19: {
				// With accumC at -1, no entry of the value list matches it, so drawItemList2 draws
				// every row.
				accumC = -1;
				animStep2 = 0;
				setSubState(3);
				mode = 1;
				accumC = -1;
				break;
			}
			}
		}
	}

	private void drawPhase(Graphics g) {
		soundOn = true;
		// Mode 1 repaints the whole value list every frame. Mode 2 paints it once on busy, then
		// only animates the slider.
		if (mode == 1) {
			clearScreen(g);
			drawItemList2(g);
		}
		if (mode == 2) {
			if (busy) {
				clearScreen(g);
				drawItemList2(g);
				firstRun = false;
				busy = false;
			}
			drawSlider(g);
			needsRedraw = true;
		}
	}

	/**
	 * Lays out values 0..12 in a left column and 13..25 in a right column, 22 pixels apart
	 * starting at y 4. The entry equal to accumC is skipped and its y is kept in accumB for
	 * drawSlider.
	 */
	private void drawItemList2(Graphics g) {
		int y = 4;
		clearScreen(g);
		for (int i = 0; i < 13; ++i) {
			String s2;
			try {
				s2 = null;
				if (i != accumC) {
					if (i < 0) {
						s2 = amounts[i] + "P";
					} else {
						s2 = amounts[i] + "\u00a3";
					}
					drawLabel(g, i, i, 0, y, 100, s2, 0, lettersFound[i] && i != lastTrack);
				} else {
					accumB = y;
				}
				if (i + 13 != accumC) {
					drawLabel(g, i + 13, i + 13, 135, y, 235, amounts[i + 13] + "\u00a3", 1,
							lettersFound[i + 13] && i + 13 != lastTrack);
				} else {
					accumB = y;
				}
				y += 22;
			} catch (Exception ex) {
			}
		}
		if (phase == 2 || phase == 1) {
			drawNameLabels(g, 40, 35);
		} else if (phase == 3) {
			mode = 2;
			needsRedraw = true;
		}
	}

	/**
	 * Draws count nested rectangles, each inset by one pixel, to form a frame count pixels thick.
	 */
	private void drawFrame(Graphics g, int x, int y, int w, int h, int count) {
		g.setColor(16777215);
		for (int i = 0; i < count; ++i) {
			g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
		}
	}

	/**
	 * Draws the frame only for even accumA values up to 5 (0, 2 and 4), which makes it blink. The
	 * w argument is used as the y coordinate.
	 */
	private void drawBlink(Graphics g, int x, int w) {
		if (accumA <= 5) {
			if (accumA % 2 == 0) {
				drawFrame(g, x, w, 104, 18, 2);
			}
		}
	}

	/**
	 * The highlighted entry slides out of its column by highScore2 pixels, capped at 95:
	 * left-column entries move left and right-column entries move right. Its 105x19 slot is
	 * cleared first.
	 */
	private void drawSlider(Graphics g) {
		int accumCopy = GameCanvas.accumC;
		int shift = GameCanvas.highScore2;
		if (shift > 95) {
			shift = 95;
		}
		String itemLabel = null;
		if (GameCanvas.accumC < 13) {
			if (GameCanvas.accumC < 0) {
				itemLabel = amounts[GameCanvas.accumC] + "P";
			} else {
				itemLabel = amounts[GameCanvas.accumC] + "\u00a3";
			}
			g.setClip(0, accumB, 105, 19);
			clearScreen(g);
			clearScreen(g);
			g.setClip(0, 0, 240, 320);
			drawLabel(g, GameCanvas.accumC, accumCopy, -shift, accumB, -shift + 105 - 5, itemLabel, 0, accumA > 5);
			drawBlink(g, -shift, accumB);
		} else {
			itemLabel = amounts[GameCanvas.accumC] + "\u00a3";
			g.setClip(135, accumB, 105, 19);
			clearScreen(g);
			clearScreen(g);
			g.setClip(0, 0, 240, 320);
			drawLabel(g, GameCanvas.accumC, accumCopy, 240 + shift - 105, accumB, 240 + shift - 5, itemLabel, 1,
					accumA > 5);
			drawBlink(g, 135 + shift, accumB);
		}
	}

	private void drawLabel(Graphics g, int index, int index2, int spriteX, int n4, int rightX, String text, int n5,
			boolean flag) {
		// Frame 0 of the button is drawn when flag is true, frame 1 otherwise.
		buttonSprite.drawSpriteFrame(g, 0, flag ? 0 : 1, spriteX, n4, 0, 0, 0);
		String s = formatMoney(text);
		String price = formatPrice(s);
		s = price.substring(0, price.length() - 1) + " \u00a3";
		int x = 0;
		if (index < 13) {
			x = rightX - labelFont2.stringWidth(s);
		} else {
			x = rightX - labelFont2.stringWidth(s);
		}
		labelFont2.textColor = 14;
		labelFont2.drawString(g, s, x, n4 + 9 - 5 + 1);
		// The colour is reset so other text drawn with labelFont2 keeps colour 0.
		labelFont2.textColor = 0;
	}

	private void showSummary() {
		// Equals 25 minus the unclaimed count; with 20 tiles unclaimed it gives 5.
		int remaining = 26 - (countRemaining() + 1);
		String s = labels[88];
		s = replaceAll(s, "%N", remaining + "");
		if (remaining == 1) {
			s = s + labels[89] + "^" + pickHintMessage();
		} else if (remaining < 5) {
			s = s + labels[90] + "^" + pickHintMessage();
		} else {
			s = s + labels[91] + "^" + pickHintMessage();
		}
		setMessage(-1, s, 214, 2);
		boughtRight = (boughtLeft = false);
	}

	/**
	 * In mode 2, accumA rises once every third call (post-increment passes only when animStep2 was
	 * 2). Once accumA exceeds 10, six more calls pass before the round resolves.
	 */
	private void advanceCountdown() {
		if (mode == 2) {
			if (accumA > 10) {
				if (animStep2++ > 4) {
					highScore2 = 0;
					animStep2 = 0;
					accumA = (accumB = 0);
					if (!hintShown) {
						setSubState(2);
						resetCursor();
						phase = 1;
					} else {
						showSummary();
						animStep2 = 0;
						accumC = -1;
						setSubState(4);
						resetCursor();
						// Forces subState to 2 after setSubState(4) has run, and only then
						// computes the offer.
						subState = 2;
						bonusTimer = computeScore();
					}
				}
			} else if (animStep2++ > 1) {
				++accumA;
				animStep2 = 0;
			}
		}
	}

	private void resetCursor() {
		stepCount = 2;
		pickRandomCell();
	}

	private void handleTrigger() {
		if (mode == 2) {
			if (pendingKey == 6 || pendingKey == 17) {
				// Jumping accumA past 10 skips the rest of the blink phase.
				accumA = 11;
			}
		} else if (mode == 1 && pendingKey == 19) {
			animStep2 = (accumB = 0);
			if (subState == 8 || subState == 10) {
				setSubState(4);
			} else if (phase == 2 || phase == 1) {
				setSubState(2);
				phase = 1;
			}
		}
	}

	/**
	 * Loads the background once from "/ab"; loadResources must come before loadFont, and
	 * releaseResources after it. The rest dispatches on subState.
	 */
	private void drawScene(Graphics g) {
		if (backgroundSprite == null) {
			loadResources("/ab");
			backgroundSprite = loadFont(0, 0, null);
			releaseResources();
		}
		if (busy) {
			drawBackdrop(g);
			// Sub-state 8 leaves busy set so that its own branch below can do its one-time dialog
			// draw.
			if (subState != 8) {
				busy = false;
			}
			if (subState == 5 || subState == 7) {
				fadeStep = 0;
			}
			if (subState != 5) {
				iconSprites.drawSprite(g, 0, 108, 160, 0, 0, 0);
				iconSprites.drawSprite(g, 20, 108, 160, 0, 0, 0);
			}
			if (subState == 9) {
				drawNameLabels(g, 38, 37);
			}
		}
		if (subState == 1 || subState == 2) {
			keysEnabled = false;
			drawAnimations(g);
			cbFont.drawSprite(g, 1, 207, 258, 0, 0, 0);
			cbFont.drawSprite(g, 43 + chosenAmount - 1, 207, 258, 0, 0, 0);
			drawNameLabels(g, 38, 37);
		} else if (subState == 3) {
			drawAnimations(g);
			firstRun = false;
			if (alphaLevel == 64) {
				showResult();
			}
			needsRedraw = true;
		} else if (subState == 5) {
			keysEnabled = true;
			// fadeStep acts as a done-marker: setting it to the last barFrames index keeps this
			// full draw to one frame.
			if (fadeStep != barFrames.length - 1) {
				iconSprites.drawSprite(g, barFrames[barFrames.length - 1], 108, 160, 0, 0, 0);
				fadeStep = barFrames.length - 1;
				g.setClip(0, 301, 240, 19);
				drawOverlay2(g);
				iconSprites.drawSprite(g, barFrames[barFrames.length - 1], 108, 160, 0, 0, 0);
				drawNameLabels(g, 38, 37);
				g.setClip(0, 0, 240, 320);
				firstRun = true;
			}
			drawAnimations(g);
		} else if (subState == 4) {
			firstRun = false;
			if (fadeStep == 0) {
				g.setClip(animPhaseA - 3, 14, animPhaseC + 6, 86);
				drawOverlay2(g);
				iconSprites.drawSprite(g, 0, 108, 160, 0, 0, 0);
				g.setClip(0, 0, 240, 320);
				g.setClip(0, 301, 240, 19);
				drawOverlay2(g);
				drawNameLabels(g, 40, 40);
				g.setClip(0, 0, 240, 320);
			}
			drawAnimations(g);
			// When alphaLevel reaches 1, the game goes to name entry if hasPlayed is set;
			// otherwise it shows message 123 and moves to sub-state 7.
			if (alphaLevel == 1) {
				busy = true;
				if (hasPlayed) {
					beginNameEntry();
				} else {
					setMessage(123, "^" + labels[124], 214, -1);
					subState = 7;
				}
				fadeStep = 0;
				alphaLevel = 1;
			}
			needsRedraw = true;
		} else if (subState == 7) {
			inTransition = false;
			if (fadeStep == 0) {
				drawNameLabels(g, 38, 40);
			}
			drawAnimations(g);
			if (bonusCount2 >= 1) {
				String s = null;
				int n3 = 0;
				if (bonusCount == 0 || firstRun) {
					firstRun = false;
					g.setClip(animPhaseA - 3, -2, animPhaseC + 6, 67);
					drawOverlay2(g);
					g.setClip(0, 0, 240, 320);
					drawPanel(g, 13, 28, 214, 57);
				}
				s = formatPrice(formatMoney(formatAmount(bonusTimer)));
				int width = ptFont.stringWidth(s);
				// bonusCount records the last index of s. charIndex must not exceed it, or charAt
				// throws.
				int n = bonusCount = s.length() - 1;
				int x = 240 - width >> 1;
				// Draws s one character at a time up to charIndex, so the amount appears
				// progressively as charIndex grows.
				for (int i = 0; i <= charIndex; ++i) {
					int width2 = ptFont.stringWidth("" + s.charAt(i));
					ptFont.drawString(g, "" + s.charAt(i), x, 47);
					x += width2;
				}
			}
		} else if (subState == 9) {
			drawAnimations(g);
			// handleFinish runs only after progress reaches twice pageSize and then more than 60
			// further frames pass.
			if (progress >= 2 * pageSize && animStep2++ > 60) {
				handleFinish();
			}
			needsRedraw = true;
		} else if (subState == 8) {
			if (busy) {
				setInputLock(3);
				int n2 = 0;
				g.setColor(palette[10]);
				g.fillRect(10, 25, 220, 54);
				bannerSprite.drawSprite(g, 0, 10, 25, 0, 0, 0);
				String formatMoney = formatMoney(formatAmount(bonusTimer));
				buttonFont.drawString(g, formatMoney, 115 - (buttonFont.stringWidth(formatMoney) >> 1), 52);
				drawDialogButtons(g, labels[28], "", labels[29], 41, 42);
				firstRun = false;
				busy = false;
			}
			g.setClip(0, 0, 240, 320);
			// colorIndex cycles between 1 and 5 through nextAnimStep, once per frame.
			colorIndex = nextAnimStep(colorIndex);
			drawResult2(g);
		} else if (subState == 10) {
			colorIndex = nextAnimStep(colorIndex);
			drawAnimations(g);
			drawNameLabels(g, 41, 42);
		}
		drawForeground(g);
	}

	private void drawBackdrop(Graphics g) {
		int n = 0;
		clearScreen(g);
		// Sub-states 3 and above, except 9, use background frame 1.
		if (subState >= 3 && subState != 9) {
			backgroundSprite.animFrame = 1;
		} else {
			backgroundSprite.animFrame = 0;
		}
		backgroundSprite.drawSprite(g, 0, 120, 160, 0, 0, 0);
	}

	/**
	 * With one tile left unclaimed (count + 1 == 2) the intro begins; otherwise setupLevel runs.
	 */
	private void animA() {
		accumA = 0;
		inTransition = false;
		int n = countRemaining() + 1;
		if (n == 2) {
			activeSprite = null;
			busy = true;
			hasPlayed = true;
			beginIntro();
			fadeStep = 0;
			alphaLevel = 8;
			needsRedraw = true;
		} else {
			setupLevel();
		}
	}

	private void beginIntro() {
		subState = 3;
		playTrack(6);
	}

	private void beginNameEntry() {
		alphaLevel = 1;
		animStep2 = 0;
		fadeTarget = 0;
		progress = 0;
		aboutState = 0;
		subState = 10;
		busy = true;
		setMessage(143, "", 214, -1);
	}

	// Steps the value up to 5, then back down to 1, and repeats.
	private int nextAnimStep(int n) {
		// highlightReversed holds the direction between calls. From 1 the results are 2, 3, 4, 5,
		// 4, 3, 2, 1, 1, 2, so 1 is returned twice at the turn.
		if (!highlightReversed) {
			if (n++ > 3) {
				n = 5;
				highlightReversed = true;
			}
		} else {
			final int n2 = n;
			n = n2 - 1;
			if (n2 < 2) {
				n = 1;
				highlightReversed = false;
			}
		}
		return n;
	}

	/**
	 * Moves to the next page of wrappedLines, pageSize lines at a time. After the last page it
	 * calls setupLevel.
	 */
	private void advancePage() {
		animStep2 = 0;
		if (pageStart + pageSize < wrappedLines.length) {
			pageStart += pageSize;
			progress = 0;
			firstRun = true;
		} else {
			actionTicks = 0;
			setupLevel();
		}
		needsRedraw = true;
	}

	private void scrollPage() {
		animStep2 = 0;
		if (pageStart + pageSize < wrappedLines.length) {
			progress = 0;
			pageStart += pageSize;
			// A 5-line text switches to 3-line pages. The box height becomes 3 * 16 + 9 = 57 and
			// its top becomes 85 - 57 - 4 = 24.
			if (wrappedLines.length == 5) {
				animPhaseD = (pageSize = 3) * 16 + 9;
				animPhaseB = 85 - animPhaseD - 1 - 3;
			}
			firstRun = true;
		} else {
			// Once the text is exhausted, a full repaint is requested and the intro starts.
			busy = true;
			beginIntro();
			alphaLevel = 8;
		}
		needsRedraw = true;
	}
}
