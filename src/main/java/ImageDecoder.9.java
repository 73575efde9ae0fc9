/*
 * Runs a game screen on a Canvas with four selectable answer rows, loads packed resource files,
 * builds PNG images in memory from raw pixel bytes, and plays MIDI tracks. Key handlers such as
 * handleKeyPress change shared fields like speed, drawBorder, menuClosing, pageIndex and stringsA,
 * and the paint methods read them on the next frame and set repaintNeeded to ask for another.
 * Confirming a row starts a colour flash in animateSelection, which then moves to the next page,
 * ends the round with pulse set, or sets difficulty. Image building writes into the shared
 * scratchBytes buffer through saveIndex and saveOffset, so its helpers must be called in order and
 * never overlap.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class ImageDecoder extends Canvas implements Runnable, PlayerListener
{
   public boolean running = true;

   public static boolean repaintNeeded = true;

   public static boolean exiting = false;

   public static int pendingKey = -1;

   public static int levelIndex = 0;

   public static final int[] colorIndicesA;

   public static final int[] colorIndicesB;

   public boolean layoutDirty = true;

   public static final int[] colorTableA;

   public static final int[] PICKED_COLORS;

   public static int scoreBase;

   public static int selectionIndex;

   public static int comboTimer;

   public static final int[] paletteA;

   private boolean wasReleased = false;

   private static int playTimer;

   private static int alphaMin;

   private static int alphaMax;

   private static int fadeA;

   private static int fadeB;

   private static int idleTicks;

   public int[] scoreBoard;

   public String[] nameList;

   private RecordStore recordStore = null;

   public static long startTime;

   public SpriteFont iconFont = null;

   public static final int[][] levelLayouts;

   public static final int[] scoreLevels;

   public static final int[] weightsA;

   public static final int[] offsetsA;

   public static final int[] weightsB;

   private static int difficulty;

   public static int totalD;

   public SpriteFont backSprite = null;

   public SpriteFont dialogSprite = null;

   public boolean waitingFlag = false;

   public boolean menuClosing = false;

   public int tickCounter = 0;

   private int flashTimer = 0;

   public boolean exitPrompt = false;

   /**
    * Current page; it indexes textA, textB and indexC.
    */
   public int pageIndex = 0;

   /**
    * Number of pages in the round; the last page is stepIndex - 1.
    */
   public int stepIndex = 0;

   /**
    * Counts correctly confirmed pages; reaching stepIndex - 1 ends the round with pulse set.
    */
   public int subStepIndex = 0;

   public String[][] textA;

   public String[][] textB;

   /**
    * Per page, the row number from 1 to 4 that counts as correct when confirmed.
    */
   public int[] indexC;

   /**
    * Highlighted row from 1 to 4; the row tables are indexed with speed - 1.
    */
   public int speed = 1;

   /**
    * True while the player may still choose; false while a confirmed row is flashing.
    */
   public boolean drawBorder = true;

   /**
    * Records whether the last confirmed row matched indexC.
    */
   public boolean drawShadow = false;

   public Image shadowImage = null;

   public boolean blinking = false;

   /**
    * Vertical centre of the page banner; barX is its half-height.
    */
   public int barHeight = 80;

   public int barX = 0;

   public int barY = 0;

   public boolean pulse = false;

   /**
    * First visible line of the three-line label window.
    */
   public int scrollIndex = 0;

   public static final int[] buttonColorsA;

   public static final int[] buttonColorsB;

   /**
    * Two-colour pair for the flash, chosen by whether the row was correct.
    */
   private static int[] scratchBuffer;

   /**
    * Counts wrong confirmations in the round; the second one ends it.
    */
   private static int scratchIndex;

   public String titleText = null;

   public String subtitleText = null;

   public static int touchIndex;

   /**
    * Byte offsets of each block in the last loaded resource file; touchIndex holds their count.
    */
   public static int[] touchMap;

   /**
    * Block contents cut from the file using the offsets; the last entry and any empty block stay
    * null.
    */
   public static byte[][] soundData;

   public static InputStream soundStream;

   public static String[] resourceNames;

   public static String[] resourceData;

   /**
    * Template bytes: the PNG signature, chunk types and the fixed trailer are copied out of this
    * array.
    */
   public static byte[] saveBytes;

   /**
    * Output buffer in which PNG files are assembled; it must hold the largest image built.
    */
   public static byte[] scratchBytes;

   /**
    * Stored-block payload length; the Adler-32 loop counts it back down to zero.
    */
   public static int saveCount;

   /**
    * Write position in scratchBytes, advanced by every writer.
    */
   public static int saveIndex;

   /**
    * Start of the current chunk's type field; the CRC is computed from here.
    */
   public static int saveOffset;

   /**
    * 256-entry lookup table read by computeCrc32.
    */
   public static int[] saveSlots;

   public static byte[][] frameData;

   /**
    * Byte count of frame data copied in after the header chunk.
    */
   public static int loadIndex;

   /**
    * Per-track gate: a player is only created when the entry is zero.
    */
   public static final int[] zeroCounts;

   private Player player = null;

   /**
    * Track now playing, or -1 once stopped.
    */
   public int selectedSlot = -1;

   public static long lastTime;

   public static boolean gameLocked;

   public static int screenState;

   public static boolean hasPlayer;

   /**
    * Wrapped lines of the current message; null means they must be rebuilt.
    */
   public static String[] stringsA;

   public static int transitionTimer;

   public int repeatCount = 0;

   public static Random random;

   public static SpriteFont fontSprite;

   private boolean needsRedraw = false;

   private SpriteFont spriteK = null;

   private static SpriteFont staticSpriteC;

   public static final int layoutRowCount;

   public static int counterA;

   public static int blockPeak;

   /**
    * Flash step counter; it rises every third call to animateSelection.
    */
   private static int counterH;

   public static int mode;

   public static int indexE;

   public static int indexF;


   /**
    * Fills count slots with distinct random values in [0, range) that are not among the first
    * excludedCount entries of excluded, retrying until enough are found. range must be above zero,
    * and at least count acceptable values must exist, or the loop never ends.
    */
   private int[] pickDistinct(int count, int range, int[] excluded, int excludedCount)
   {
      int[] picked = new int[count];



      int found = 0;

      int spare = 0;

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
    * Draws one of two views. With menuClosing false it draws the page's label text and the four
    * rows; with it true it draws a black banner growing from barHeight that shows the page number.
    * Example: barX goes 0, 2, ..., 14 and then stops, giving a 28-pixel band from y 66 to 94.
    */
   private void paintPlayfield(Graphics graphics)
   {
      drawBackdrop(graphics);
      // Anchor 20 is Graphics.TOP | LEFT, so the image is placed at the screen's top-left corner.
      if ( shadowImage != null )
         graphics.drawImage( shadowImage, 0, 0, 20 );
      else
         drawBackground( graphics );
      if ( !menuClosing ) {
         graphics.setColor( 196, 33, 0 );
         graphics.fillRect( 0, 2, 128, 52 );
         backSprite.drawGroup( graphics, 0, 0, 2, 0, 0, 0 );
         drawLabelBlock( graphics, textA[pageIndex], 3, 3 );
         if ( exitPrompt ) {
            graphics.setColor( -1 );
            graphics.drawString( new StringBuffer().append( indexC[pageIndex] ).append( "" ).toString(), 1, 1, 20 );
         }

         int selected = speed;
         int page = pageIndex;
         // moveSlider's result indexes PICKED_COLORS with scoreBase - 1, so it must be at least 1.
         if ( drawBorder ) {
            scoreBase = moveSlider( scoreBase );
            graphics.setColor( PICKED_COLORS[scoreBase - 1] );
            graphics.fillRect( weightsB[selected - 1], offsetsA[selected - 1], 126, 12 );
         } else {
            graphics.setColor( 0, 68, 196 );
            graphics.fillRect( weightsB[selected - 1], offsetsA[selected - 1], 126, 12 );
            animateSelection( graphics );
         }

         // Only unselected rows get the plain fill here, but every row gets its outline and its
         // trimmed text from textB for the page.
         for(int row = 0; row < 4; row++ ) {
            if ( selected - 1 != row ) {
               graphics.setColor( 0, 68, 196 );
               graphics.fillRect( weightsB[row], offsetsA[row], 126, 12 );
            }

            graphics.setColor( -6062011 );
            graphics.drawRect( weightsB[row], offsetsA[row], 126, 12 );
            dialogSprite.drawText( graphics, textB[page][row].trim(), 4, offsetsA[row] + 3 );
         }

         // The pointer frame moves every third paint; barY cycles 0 to 3, giving sprite groups 2
         // to 5.
         if ( flashTimer++ > 1 ) {
            flashTimer = 0;
            barY++;
            if ( 2 + barY > 5 )
               barY = 0;
         }

         backSprite.drawGroup( graphics, 2 + barY, weightsA[selected - 1], offsetsA[selected - 1], 0, 0, 0 );
         drawTextBox( graphics, 34, 38 );
         toggleBlinkTimer();
      } else {
         graphics.setColor( 0 );
         graphics.fillRect( 0, barHeight - barX, 128, barX * 2 );
         graphics.setColor( -867764 );
         graphics.drawLine( 0, barHeight - barX, 128, barHeight - barX );
         graphics.drawLine( 0, barHeight + barX, 128, barHeight + barX );
         if ( !blinking ) {
            // Subtraction binds tighter than >>, so x is (128 - width) / 2; a width of 40 centres
            // at 44.
            fontSprite.drawText( graphics, new StringBuffer().append( resourceNames[212] ).append( " " ).append( pageIndex + 1 ).toString(), 128 - fontSprite.measureText( new StringBuffer().append( resourceNames[212] ).append( " " ).append( pageIndex + 1 ).toString() ) >> 1, 76 );
            drawTextBox( graphics, 36, 38 );
         } else if ( barX < 13 ) {
            barX += 2;
         } else {
            blinking = false;
         }

      }

      repaintNeeded = true;

   }

   /**
    * Shows lines through drawWrappedText in a 124 x 50 box with 6-pixel text and 3-pixel spacing.
    */
   private void drawLabelBlock(Graphics graphics, String[] lines, int x, int y)
   {
      drawWrappedText( graphics, lines, new int[] { x, y, 124, 50 }, 6, 3, dialogSprite );
   }

   /**
    * Ignores keys while a flash runs or the banner is still growing. While the banner is shown,
    * the confirm keys (6, 17, 18) only close it; keys 3/13 and 9/14 move the row, 4/10 scroll, and
    * 19 sets screenState 22 with repeatCount 15.
    */
   private void handleKeyPress()
   {
      if ( !drawBorder || blinking )
         return;

      if ( menuClosing && !blinking ) {
         if ( pendingKey == 6 || pendingKey == 17 || pendingKey == 18 ) {
            menuClosing = false;
         } else if ( pendingKey == 19 ) {
            repeatCount = 15;
            screenState = 22;
         }

         return;

      }

      switch(pendingKey)
      {
         case 3: // '\003'
         case 13: // '\r'
            moveSelection( -1 );
            break;

         case 9: // '\t'
         case 14: // '\016'
            moveSelection( 1 );
            break;

         case 4: // '\004'
            if ( scrollIndex > 0 )
               scrollIndex--;
            break;

         case 10: // '\n'
            // Scrolling down stops once the three-line window shows the last line; with 5 lines,
            // scrollIndex tops out at 2.
            if ( scrollIndex + 3 < textA[pageIndex].length )
               scrollIndex++;
            break;

         case 6: // '\006'
         case 17: // '\021'
         case 18: // '\022'
            // Compares the confirmed row with the page's row from indexC, then picks the flash
            // colours and track 4 or 5 to match.
            int index = indexC[pageIndex];
            drawBorder = false;
            transitionTimer = 0;
            if ( index == speed ) {
               drawShadow = true;
               scratchBuffer = buttonColorsA;
               playMusicTrack( 4 );
            } else {
               scratchBuffer = buttonColorsB;
               playMusicTrack( 5 );
               drawShadow = false;
            }
            break;

         case 19: // '\023'
            repeatCount = 15;
            screenState = 22;
            break;
      }
      repaintNeeded = true;
   }

   /**
    * Wraps within 1 to 4: moving up from 1 gives 4 and moving down from 4 gives 1.
    */
   private void moveSelection(int delta)
   {
      speed += delta;
      if ( speed > 4 )
         speed = 1;
      else if ( speed < 1 )
         speed = 4;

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

      // Reads lines[scrollIndex] onward; shorter lists work because handleKeyPress never raises
      // scrollIndex above 0 when there are three lines or fewer.
      for(int line = scrollIndex; line < scrollIndex + count; line++) {
         // In screenState 15 the text is skipped but the cursor still advances, so the arrows
         // below keep their place.
         if ( screenState != 15 )
            sprite.drawAligned( graphics, lines[line], x, cursorY, rect[2], rect[3], txtH, 17 );

         cursorY += txtH + lineSpace;

      }

      // The down arrow shows when lines remain below the window, and the up arrow when it is
      // scrolled.
      if ( scrollIndex + 3 < lines.length )
         dialogSprite.drawCell( graphics, 1, 0, 57, 41, 0, 0, 0 );

      if ( scrollIndex > 0 )
         dialogSprite.drawCell( graphics, 1, 1, 57, 2, 0, 0, 0 );


   }

   /**
    * Fills the chosen row with scratchBuffer[1] while counterH is 0 and scratchBuffer[0] while it
    * is 1, each for three calls. At counterH 2 it resets the row state and decides what follows.
    */
   private void animateSelection(Graphics graphics)
   {
      if( counterH <= 1 ) {
         int color = scratchBuffer[0];
         if ( counterH % 2 == 0 )
            color = scratchBuffer[1];

         graphics.setColor( color );
         graphics.fillRect( weightsB[speed - 1], offsetsA[speed - 1], 126, 12 );
      } else {
         speed = 1;
         counterH = 0;
         drawBorder = true;
         scrollIndex = 0;
         // After a correct answer, the round ends with pulse set once subStepIndex reaches
         // stepIndex - 1; it also ends on the last page, and otherwise it opens the next page's
         // banner.
         if ( drawShadow ) {
            subStepIndex++;
            if ( subStepIndex >= stepIndex - 1 ) {
               pulse = true;
               difficulty = 6;
            } else if ( pageIndex >= stepIndex - 1 ) {
               pulse = false;
               difficulty = 6;
            } else {
               pageIndex++;
               menuClosing = true;
               blinking = true;
               barX = 0;
            }
         } else {
            // A first miss still moves on to the next page; the second (scratchIndex 2) or a miss
            // on the last page ends the round with pulse false.
            scratchIndex++;
            if ( pageIndex < stepIndex - 1 && scratchIndex < 2 ) {
               pageIndex++;
               menuClosing = true;
               blinking = true;
               barX = 0;
            } else {
               pulse = false;
               difficulty = 6;
            }
         }
         drawShadow = false;
      }

      if ( transitionTimer++ > 1 ) {
         counterH++;
         transitionTimer = 0;
      }
      selectionIndex = 0;

   }

   /**
    * Builds stringsA once from titleText when pulse is set, or from subtitleText, wrapped to 128
    * pixels. On the pulse path the renderers are dropped, resource file /c is loaded,
    * staticSpriteC is built while the table is present, and the table is then released.
    */
   private void paintMessageScreen(Graphics graphics)
   {
      if ( stringsA == null ) {
         String text = null;
         if ( pulse ) {
            text = titleText;
            releaseRenderers();
            loadResourceFile( "/c" );
            staticSpriteC = loadFont( 0, 0, null );
            releaseResourceTable();
         } else {
            text = subtitleText;
         }
         stringsA = fontSprite.wrapText( text, 128 );
      }
      drawBackdrop( graphics );
      drawOverlay( graphics );
      if ( pulse ) {
         // Each frame scatters 100 random 3-pixel dots coloured from paletteA[0..9]; the -3 lets
         // dots overlap the left and top edges.
         for(int i = 0; i < 10; i++ )
            for(int j = 0; j < 10; j++ ) {
               graphics.setColor( paletteA[j] );
               graphics.fillArc( ( Math.abs( random.nextInt() ) % 128 ) - 3, ( Math.abs( random.nextInt() ) % 160 ) - 3, 3, 3, 0, 360 );
            }


         if ( comboTimer++ > 6 )
            comboTimer = 0;
      }
      drawLines( graphics, stringsA, 7, 2, fontSprite, false );
      drawTextBox( graphics, 36, 38 );
      repaintNeeded = true;

   }

   /**
    * On a confirm key, clears stringsA so the next message is rewrapped and drops the renderers.
    * It sets difficulty 7 after a pulse round, or otherwise difficulty 1 with layoutDirty, also
    * dropping spriteK.
    */
   private void handleSoftKey()
   {

      switch(pendingKey)
      {
         case 17: // '\021'
         case 6: // '\006'
         case 18: // '\022'
            stringsA = null;
            if ( pulse ) {
               difficulty = 7;
               staticSpriteC = null;
               releaseRenderers();
            } else {
               difficulty = 1;
               layoutDirty = true;
               staticSpriteC = null;
               spriteK = null;
               releaseRenderers();
            }
            break;

         case 19: // '\023'
            repeatCount = 15;
            screenState = 22;
            break;
      }
      repaintNeeded = true;

   }

   /**
    * paintPlayfield dereferences backSprite and dialogSprite, so they must be set again before it
    * next runs.
    */
   private void releaseRenderers()
   {
      shadowImage = null;
      backSprite = null;
      resourceData = null;
      dialogSprite = null;
   }

   private void paintPriceScreen(Graphics graphics)
   {
      if ( stringsA == null ) {
         // The message is resourceNames[210], then the amount from scoreLevels[totalD - 1] behind
         // the Latin-1 pound sign (octal 243), passed through formatThousands and normalizePrice,
         // then resourceNames[211]; totalD must be at least 1.
         String text = new StringBuffer().append( resourceNames[210] ).append( " " ).append( normalizePrice( formatThousands( new StringBuffer().append( "\243" ).append( scoreLevels[totalD - 1] ).toString() ) ) ).append( resourceNames[211] ).toString();
         stringsA = fontSprite.wrapText( text, 128 );
      }
      drawBackdrop( graphics );
      drawOverlay( graphics );
      drawLines( graphics, stringsA, 7, 2, fontSprite, false );
      drawTextBox( graphics, 36, 38 );

   }

   /**
    * On confirm, drops the renderers and calls setState(18) with playTimer zeroed before the call
    * and set to 10 after it.
    */
   private void resetGame2()
   {
      switch(pendingKey)
      {
         case 17: // '\021'
         case 6: // '\006'
         case 18: // '\022'
            playTimer = 0;
            shadowImage = null;
            backSprite = null;
            resourceData = null;
            dialogSprite = null;
            setState( 18 );
            playTimer = 10;
            waitingFlag = false;
            break;

         case 19: // '\023'
            repeatCount = 15;
            screenState = 22;
            break;
      }
      repaintNeeded = true;
   }

   private void paintIdle(Graphics graphics)
   {
      // Passes straight on to state 16 the first time it paints.
      setState( 16 );
      repaintNeeded = true;
   }

   private void paintIntro(Graphics graphics)
   {
      drawBackdrop( graphics );
      int zero = 0;
      String text;

      int separator;

      // A '^' in resourceNames[197] splits it at its last occurrence into two centred lines at y
      // 54 and 65; without one, the whole text goes at y 65.
      if ( ( separator = ( text = resourceNames[197] ).lastIndexOf( '^' ) ) >= 0 ) {
         String first = text.substring( 0, separator );

         String second = text.substring( separator + 1 );

         fontSprite.drawText( graphics, first, 128 - fontSprite.measureText( first ) >> 1, 54 );
         fontSprite.drawText( graphics, second, 128 - fontSprite.measureText( second ) >> 1, 65 );
      } else {
         fontSprite.drawText( graphics, resourceNames[197], 128 - fontSprite.measureText( resourceNames[197] ) >> 1, 65 );
      }

      fontSprite.drawText( graphics, resourceNames[198], 128 - fontSprite.measureText( resourceNames[198] ) >> 1, 76 );
      fontSprite.drawText( graphics, resourceNames[199], 128 - fontSprite.measureText( resourceNames[199] ) >> 1, 87 );
      fontSprite.drawText( graphics, resourceNames[200], 128 - fontSprite.measureText( resourceNames[200] ) >> 1, 98 );
      // After five seconds from lastTime it moves to state 15 and shows a dialog on every paint;
      // needsRedraw makes syncRecords(true) run only the first time.
      if ( System.currentTimeMillis() - lastTime > 5000L ) {
         if ( !needsRedraw ) {
            needsRedraw = true;
            syncRecords( true );
         }
         setState( 15 );
         Dialog.show( resourceNames[214], 8 );
      }
      repaintNeeded = true;

   }

   // Reads an offset table followed by the data blocks it indexes.
   public static final void loadResourceFile(String name)
   {
      try {
         soundStream = "".getClass().getResourceAsStream( name );
         // A 16-bit little-endian block count comes first; bytes 0x03, 0x01 give 259. Each offset
         // that follows is a 32-bit little-endian value.
         touchIndex = soundStream.read() & 0xff;
         touchIndex += ( soundStream.read() & 0xff ) << 8;
         touchMap = new int[touchIndex];
         for(int i = 0; i < touchIndex; i++ ) {
            touchMap[i] = soundStream.read() & 0xff;
            touchMap[i] += ( soundStream.read() & 0xff ) << 8;
            touchMap[i] += ( soundStream.read() & 0xff ) << 16;
            touchMap[i] += ( soundStream.read() & 0xff ) << 24;
         }

         soundData = new byte[touchIndex][];
         // Block i spans from offset i to offset i + 1, so the last offset marks the end and the
         // last entry is never filled; a size of zero or less leaves the entry null.
         for(int i = 0; i < touchIndex - 1; i++ ) {
            int size;
            if ( ( size = touchMap[i + 1] - touchMap[i] ) > 0 ) {
               soundData[i] = new byte[size];
               soundStream.read( soundData[i] );
            }
         }
         soundStream.close();
         soundStream = null;
      } catch (Exception e) {
      }

   }

   /**
    * Drops the loaded blocks and offsets so getResourceBytes has nothing left to read until the
    * next load.
    */
   public static final void releaseResourceTable()
   {
      touchMap = null;
      soundData = (byte[][]) null;
      touchIndex = 0;
   }

   /**
    * Returns null for empty blocks and for the last index.
    */
   public static final byte[] getResourceBytes(int index)
   {
      return soundData[index];
   }

   /**
    * Reads a 16-bit little-endian string count, then for each string a 16-bit length and that many
    * bytes, mapping each byte to a char from 0 to 255. On any exception it returns what it has,
    * which is null or an array with trailing null entries.
    */
   public static final String[] readStringTable(String name)
   {
      String[] strings = null;
      int zeroA = 0;
      int zeroB = 0;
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
      scratchBytes[saveIndex++] = (byte) ( ( value >> 24 ) & 0xff );
      scratchBytes[saveIndex++] = (byte) ( ( value >> 16 ) & 0xff );
      scratchBytes[saveIndex++] = (byte) ( ( value >> 8 ) & 0xff );
      scratchBytes[saveIndex++] = (byte) ( value & 0xff );
   }

   /**
    * saveOffset points at the four type bytes because the PNG CRC covers the type and data but not
    * the length.
    */
   public static final void writeChunkHeader(int srcOffset, int length)
   {
      writeBigEndianInt( length );
      saveOffset = saveIndex;
      System.arraycopy( saveBytes, srcOffset, scratchBytes, saveIndex, 4 );
      saveIndex += 4;
   }

   public static final void writeHeaderChunk(int width, int height)
   {
      // The header chunk goes right after the 8-byte signature: 4 bytes length, 4 type, 13 data
      // and 4 CRC, ending at 33.
      saveIndex = 8;
      writeChunkHeader( 0, 13 );
      writeBigEndianInt( width );
      writeBigEndianInt( height );
      // The remaining 5 header bytes are copied unchanged from saveBytes[20..24].
      System.arraycopy( saveBytes, 20, scratchBytes, saveIndex, 5 );
      saveIndex += 5;
      writeBigEndianInt( computeCrc32( scratchBytes, saveOffset, saveIndex - saveOffset, 0 ) );
   }

   // zlib header followed by one stored (uncompressed) deflate block
   public static final void writeZlibStart(int width, int height)
   {
      // One filter byte per row plus one byte per pixel; a 16 x 16 image gives 272.
      saveCount = width * height + height;
      // The data is 2 zlib header bytes, 5 stored-block header bytes, the payload and a 4-byte
      // Adler-32, hence the + 11.
      writeChunkHeader( 12, saveCount + 11 );
      scratchBytes[saveIndex++] = 120;
      scratchBytes[saveIndex++] = -38;
      scratchBytes[saveIndex++] = 1;
      // LEN is little-endian and NLEN is its complement: 272 gives 10 01 then EF FE. A stored
      // block holds at most 65535 bytes, which limits image size.
      scratchBytes[saveIndex++] = (byte) saveCount;
      scratchBytes[saveIndex++] = (byte) ( saveCount >>> 8 );
      scratchBytes[saveIndex++] = (byte) ~saveCount;
      scratchBytes[saveIndex++] = (byte) ( ~saveCount >>> 8 );
   }

   public static final Image buildPngImage(int frameIndex, boolean direct, byte[] pixels, int width, int height, int transform)
   {
      long unusedLong = 0L;
      if ( width == 0 || height == 0 )
         return null;


      // Frame bytes are placed at 33, right after the header chunk. The direct path returns with
      // the length saveIndex already holds.
      System.arraycopy( frameData[frameIndex], 0, scratchBytes, 33, loadIndex );
      if ( direct )
         return Image.createImage( scratchBytes, 0, saveIndex );

      saveIndex = 33 + loadIndex;
      int start = saveIndex;
      // The signature and header chunk are written after the frame copy; they fill bytes 0 to 32,
      // so they don't overlap it, and saveIndex is restored afterward.
      System.arraycopy( saveBytes, 25, scratchBytes, 0, 8 );
      writeHeaderChunk( width, height );
      saveIndex = start;
      writeZlibStart( width, height );
      int dataStart = saveIndex;
      // Each row starts with filter byte 0. Transform 0 copies rows as they are, 1 reverses each
      // row (width 4: pixels 3, 2, 1, 0), 2 reverses row order, and 3 does both.
      switch(transform & 3)
      {
         case 0: // '\0'
            for(int row = 0; row < height; row++ ) {
               scratchBytes[saveIndex++] = 0;
               System.arraycopy( pixels, row * width, scratchBytes, saveIndex, width );
               saveIndex += width;
            }

            break;

         case 1: // '\001'
            for(int row = 0; row < height; row++ ) {
               int pos = ( row + 1 ) * width;
               scratchBytes[saveIndex++] = 0;
               for(int col = 0; col < width; col++ ) {
                  byte[] target = scratchBytes;
                  int idx = saveIndex++;
                  pos--;
                  target[idx] = pixels[pos];
               }

            }

            break;

         case 2: // '\002'
            for(int row = 0; row < height; row++ ) {
               scratchBytes[saveIndex++] = 0;
               System.arraycopy( pixels, ( height - row - 1 ) * width, scratchBytes, saveIndex, width );
               saveIndex += width;
            }

            break;

         case 3: // '\003'
            for(int row = 0; row < height; row++ ) {
               int pos = ( height - row ) * width;
               scratchBytes[saveIndex++] = 0;
               for(int col = 0; col < width; col++ ) {
                  byte[] target = scratchBytes;
                  int idx = saveIndex++;
                  pos--;
                  target[idx] = pixels[pos];
               }

            }

            break;
      }
      // Adler-32 over the raw scanlines
      long adler1 = 1L;
      long adler2 = 0L;
      while (saveCount > 0)
      {
         // The sums are reduced modulo 65521 at least every 5552 bytes, the zlib bound that keeps
         // them within 32 bits; saveCount ends at zero.
         int chunk = saveCount < 5552 ? saveCount : 5552;

         saveCount -= chunk;
         while(chunk-- > 0) {
            adler1 += scratchBytes[dataStart++] & 0xff;

            adler2 += adler1;
         }
         adler1 %= 65521L;
         adler2 %= 65521L;
      }
      long adler;
      writeBigEndianInt( (int) ( adler = ( adler2 << 16 ) | adler1 ) );
      // saveOffset still marks the data chunk's type set in writeZlibStart, so the CRC covers the
      // type, zlib header, rows and Adler value.
      writeBigEndianInt( computeCrc32( scratchBytes, saveOffset, saveIndex - saveOffset, 0 ) );
      // Appends a fixed 12-byte closing chunk from saveBytes[33..44].
      System.arraycopy( saveBytes, 33, scratchBytes, saveIndex, 12 );
      saveIndex += 12;
      return Image.createImage( scratchBytes, 0, saveIndex );

   }

   // Table-driven CRC-32
   public static final int computeCrc32(byte[] bytes, int offset, int length, int crc)
   {
      // The value is inverted on entry and exit, so 0 starts a new CRC and a previous result
      // continues it; & 0xff undoes the sign extension of each byte.
      int inverted = ~crc;
      while(length-- != 0)
         inverted = saveSlots[( inverted ^ bytes[offset++] ) & 0xff] ^ ( inverted >>> 8 );

      return ~inverted;

   }

   /**
    * Stops any current track, then loads resource "/" + track. selectedSlot is recorded only after
    * start succeeds, and any exception stops playback.
    */
   private void playMusicTrack(int track)
   {
      if ( !hasPlayer )
         return;

      stopMusic();
      try {
         InputStream stream;
         if ( ( stream = "a".getClass().getResourceAsStream( new StringBuffer().append( "/" ).append( track ).toString() ) ) != null ) {
            if ( zeroCounts[track] == 0 )
               player = Manager.createPlayer( stream, "audio/midi" );

            player.addPlayerListener( this );
            if ( player != null ) {
               player.realize();
               player.prefetch();
            }

         }
         if ( player != null ) {
            player.start();
            selectedSlot = track;
         }

      } catch (Exception e) {
         stopMusic();
      }

   }

   private void stopMusic()
   {
      // State 0 is Player.CLOSED, so only players that are still open are stopped and released;
      // the field is cleared in every case.
      if ( player != null && player.getState() != 0 )
         try {
            player.stop();
            player.deallocate();
            player.close();
            selectedSlot = -1;
            player = null;
         } catch (Exception e) {
         }

      player = null;

   }

   public final void playerUpdate(Player player, String event, Object data)
   {
      // Only the end of track 3 sets gameLocked.
      if ( event == "endOfMedia" && selectedSlot == 3 )
         gameLocked = true;

   }
}
