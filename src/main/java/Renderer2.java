/*
 * Draws to GameCore.graphics, adding offsetX and offsetY to every coordinate, and bundles the
 * helpers a game screen needs: images, byte-coded draw scripts, wrapped text revealed one
 * character at a time, sound calls, random numbers, record storage and resource loading.
 * runDrawScript reads an opcode stream, passes each command to the primitive draw methods, and
 * fetches sprites from imageCache along with frame offsets from getTable. layoutText must run
 * first for a block of text: it fills textState with line start/end pairs, which nextLine,
 * scrollText and drawTextLines then read and advance. soundPriority is a fixed table filled once
 * in the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Renderer2
{
    /**
     * Seed of the random generator; randomInRange mixes the current time into it on each call, so
     * sequences cannot be replayed.
     */
    private int seed =305419896;
    /**
     * Added to every coordinate passed to GameCore.graphics by the draw helpers here, acting as
     * one shared translation for the whole screen.
     */
    int offsetX,offsetY;
    /**
     * Image groups by index; the rows are allocated outside this constructor, and loadImages needs
     * row 11 to hold at least 141 slots.
     */
    Image[][] imageCache = new Image[16][];
    int cursor,textMode,textPage,textCount;
    final  int[] signs =new int[]{-1,1};
    /**
     * Priority of each of the 39 sound ids, filled by the constructor: a queued sound is replaced
     * only by one of equal or higher priority.
     */
    final short[] soundPriority = new short[39];

    
    TextBuffer textState=new TextBuffer(this);
    SelectionState fontState=new SelectionState(this);
    /**
     * Total record length for each script opcode, counting the opcode itself: opcode 7 has width
     * 5, so one opcode plus four arguments.
     */
    private short[] widths=new short[]{2,4,2,4,3,4,4,5,5,5,6,7,0};
  
    /**
     * Replaced by whichever DataTables table getTable last selected.
     */
    private short[][] pageTable=new short[268][2];
    String text;
    String title;
    
    
    Renderer2()
    {
        // Ids not assigned below (0, 11 to 13 and 16 to 18) keep priority 0, so any other sound
        // can replace them; ids 10, 14, 15 and 19 have the highest priority, 6.
        short[] lengths=soundPriority;
        lengths[1] = 1;
        lengths[2] = 1;
        lengths[3] = 1;
        lengths[4] = 1;
        lengths[5] = 1;
        lengths[6] = 1;
        lengths[7] = 1;
        lengths[8] = 1;
        lengths[9] = 1;

        lengths[10] = 6;
        lengths[14] = 6;
        lengths[15] = 6;
        lengths[19] = 6;

        lengths[20] = 5;

        lengths[21] = 2;
        lengths[22] = 3;
        lengths[23] = 2;
        lengths[24] = 3;
        lengths[25] = 2;
        lengths[26] = 3;
        lengths[27] = 2;
        lengths[28] = 3;

        lengths[29] = 4;
        lengths[30] = 4;
        lengths[31] = 4;
        lengths[32] = 4;
        lengths[33] = 4;
        lengths[34] = 4;
        lengths[35] = 4;
        lengths[36] = 4;
        lengths[37] = 4;
       
        lengths[38] = 3;
    }
    
    final void loadImages()
    {
        int j = 0;
        // Fills slots 0..140 of group 11, loading each image only while its slot is still null, so
        // repeated calls skip work already done.
        for (int i = 0; i < 141; i++)
        {
            // Maps UI bands to image numbers: for example, i = 90 lies in 85..94 and loads
            // ImgUI[82]; this j is used only for i in 55..134, where one branch has always set it.
            if (i >= 55 && i <= 84)
                j = 81;
            else if (i >= 85 && i <= 94)
                j = 82;
            else if (i >= 95 && i <= 104)
                j = 83;
            else if (i >= 105 && i <= 114)
                j = 84;
            else if (i >= 115 && i <= 124)
                j = 85;
            else if (i >= 125 && i <= 134)
                j = 86;
            // Slots 55..134 get a UI image first; once filled here, the item load below is skipped
            // for them.
            if (imageCache[11][i] == null && i >= 55 && i <= 134)
                imageCache[11][i] = GameCore.loadImage(new StringBuffer().append("/img/ImgUI[").append(j).append("].png").toString());
            // Many item slots share one image: i = 10 loads ImgItem[24], i = 28 loads ImgItem[34],
            // 139 loads ImgItem[31], and the rest, such as 140, load their own number.
            if (i >= 2 && i <= 25 || i >= 37 && i <= 49 || i >= 51 && i <= 54)
                j = 24;
            else if (i >= 26 && i <= 30 || i >= 33 && i <= 36)
                j = 34;
            else if (i == 139)
                j = 31;
            else
                j = i;
            if (imageCache[11][i] == null)
                imageCache[11][i] = GameCore.loadImage(new StringBuffer().append("/img/ImgItem[").append(j).append("].png").toString());
        }
    }
    static void drawText(String s, int i, int j, int k)
    {
        GameCore.graphics.drawString(s, i, j, k);
    }
    final void fillRectSized(int i, int j, int k, int l)
    {
        fillRectBox(i, j, i + k, j + l);
    }
    /**
     * Anchor 20 is TOP|LEFT in MIDP Graphics and is drawn directly, shifted by the frame's
     * signed-byte x and y offsets; any other anchor goes through drawImageAligned unflipped.
     */
    final void drawSprite(Image image, int i, int j, int k, short[] s)
    {
        if (20 == k)
        {
            if (image != null)
            {
                int x = i + offsetX - toSignedByte(s[0]);
                int y = j + offsetY - toSignedByte(s[1]);
                GameCore.graphics.drawImage(image, x, y, 20);
            }
        } else
        {
            drawImageAligned(i, j, image, k, 0, 0, s);
        }
    }
    final void drawImage(Image image, int i, int j, int k)
    {
        if (image != null)
        {
            int x = i + offsetX;
            int y = j + offsetY;
            GameCore.graphics.drawImage(image, x, y, k);
        }
    }
    /**
     * Flag bit 1 means a horizontal mirror and bit 2 a vertical flip; both together give a
     * 180-degree rotation, and each case is passed to drawImageAligned as a mirror/rotate pair.
     */
    final void drawImageFlipped(Image image, int i, int j, int k, int l, short[] s)
    {
        if (1 == (l & 1) && 2 == (l & 2))
        {
            drawImageAligned(i, j, image, k, 0, 1, s);
        } else if (2 == (l & 2))
        {
            drawImageAligned(i, j, image, k, 1, 1, s);
        } else if (1 == (l & 1))
        {
            drawImageAligned(i, j, image, k, 1, 0, s);
        } else
        {
            drawImageAligned(i, j, image, k, 0, 0, s);
        }
    }
     /**
      * Runs a script of records, each an opcode followed by its arguments, until the opcode 255;
      * px and py shift every position argument, and drawing colours are set by opcodes 0 to 3.
      */
     final void runDrawScript(short[] op, int px, int py)
    {
        int[] args = new int[6];
        for (int i = 0;;)
        {
            // unsignedShortAt keeps only the low 8 bits, so opcodes and arguments are all 0..255
            // and positions reach at most 255 pixels past px and py.
            int opcode = unsignedShortAt(op, i);
            if (255 == opcode) {
                break;
            }
            // Arguments are read into a reused six-slot buffer; opcode 11 is the widest, with six.
            int argCount = unsignedByte(widths[opcode], opcode) - 1;
            for (int a = 0; a < argCount; a++) {
                args[a] = unsignedShortAt(op, i + a + 1);
            }
            switch (opcode) {
                case 0:
                     GameCore.setColorAndFill(args[0]);
                     break;
                case 1:
                     GameCore.fillScreenRgb(args[0], args[1], args[2]);
                     break;
                case 2:
                     GameCore.setColor(args[0]);
                     break;

                case 3:
                     GameCore.setColorRgb(args[0], args[1], args[2]);
                     break;

                case 4:
                    fillRectBox(args[0] + px, args[1] + py, args[0], args[1]);
                    break;

                case 5:
                    // Horizontal line: the first two arguments are the x ends, both shifted by px,
                    // and the third is y.
                    drawHLine(args[0] + px, args[1] + px, args[2] + py);
                    break;

                case 6:
                {
                    // vertical line
                    int x = args[0] + px;
                    int y1 = args[1] + py;
                    int y2 = args[2] + py;
                    GameCore.graphics.drawLine(x + offsetX, y1 + offsetY, x + offsetX, y2 + offsetY);
                    break;
                }
                case 7:
                {
                    int x1 = args[0] + px;
                    int y1 = args[1] + py;
                    int x2 = args[2] + px;
                    int y2 = args[3] + py;
                    GameCore.graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
                    break;
                }

                case 8:
                    drawRectOutline(args[0] + px, args[1] + py, args[2], args[3]);
                    break;

                case 9:
                    fillRectBox(args[0] + px, args[1] + py, args[2], args[3]);
                    break;

                case 10:
                    // args[0] picks the image group and args[1] the image; the same pair selects
                    // the frame offsets through getTable.
                    drawSprite(imageCache[args[0]][args[1]], args[2] + px, args[3] + py, args[4], getTable(args[0], args[1]));
                    break;

                case 11:
                     drawImageFlipped(imageCache[args[0]][args[1]], args[2] + px, args[3] + py, args[4], args[5], getTable(args[0], args[1]));
                 break;

            }
            // Moves past the whole record: for opcode 9, width 5 advances i by 5.
            i += unsignedByte(widths[opcode], opcode);
        }
    }
    /**
     * Splits s into display lines of at most maxColumns characters, and also breaks at each '|';
     * charWidths receives pairs (start index, end index) per line, lineHeight ends as the highest
     * scroll position, and reveal and scroll positions are reset.
     */
    final void layoutText(String s, short word, int lines, boolean flag)
    {
        // The trailing space makes the loop, which stops one short of the end, visit every
        // character of s.
        textState.text = new StringBuffer(String.valueOf(s)).append(" ").toString();
        int maxColumns;
        if (1 == word)
            maxColumns = 8;
        else
            maxColumns = 12;
        textState.length = lines;
        // A 440-byte request gives 110 ints, room for 55 start/end pairs; bound is clamped at 109
        // so long texts overwrite the last slot rather than overflow.
        textState.charWidths = newIntArray(0, 440);
        textState.lineCount = 0;
        textState.lineHeight = 0;
        int bound = 0;
        // Counts characters on the current line; with maxColumns 12 and 16 plain characters the
        // pairs come out as (0,11) and (12,15), two lines.
        int column = 1;
        int byteState = 0;
        textState.charWidths[bound] = 0;
        bound++;
        int pos;
        for (pos = 0; pos < textState.text.length() - 1; pos++)
        {
            // tracks the first and second half of a two-unit character
            if (128 == (unsignedCharAt(textState.text, pos) & 0x80) && 1 != byteState)
                byteState = 1;
            else if (1 == byteState)
                byteState = 2;
            else
                byteState = 0;
            // A '|' ends the line before it; the next line starts after the '|', and one step
            // further if a space follows.
            if (charOrLast(textState.text, pos) == 124)
            {
                column = 0;
                // If the previous line's start is past pos - 1 the line would be empty, so bound
                // steps back and that start slot is reused instead of storing an empty pair.
                if (textState.charWidths[bound - 1] <= pos - 1)
                {
                    textState.charWidths[bound] = pos - 1;
                    if (++bound >= 110)
                        bound = 109;
                    textState.lineHeight++;
                } else
                {
                    bound--;
                }
                textState.charWidths[bound] = pos + 1;
                if (charOrLast(textState.text, pos + 1) == 32)
                {
                    column--;
                    textState.charWidths[bound]++;
                }
                if (++bound >= 110)
                    bound = 109;
            } else if (column == maxColumns)
            {
                column = 0;
                // When the limit falls on the first half of a two-unit character, the line ends
                // before it and the next line starts at it, so the pair is never split.
                if (1 == byteState)
                {
                    textState.charWidths[bound] = pos - 1;
                    if (++bound >= 110)
                        bound = 109;
                    textState.charWidths[bound] = pos;
                    column++;
                } else
                {
                    textState.charWidths[bound] = pos;
                    if (++bound >= 110)
                        bound = 109;
                    textState.charWidths[bound] = pos + 1;
                    if (charOrLast(textState.text, pos + 1) == 32)
                    {
                        column--;
                        textState.charWidths[bound]++;
                    }
                }
                if (++bound >= 110)
                    bound = 109;
                textState.lineHeight++;
            }
            column++;
        }
        // Closes the last line if it holds any characters; otherwise the unused start slot is
        // cleared to 0, which later marks the end of the text.
        if (pos > textState.charWidths[bound - 1])
        {
            textState.charWidths[bound] = pos - 1;
            textState.lineHeight++;
        } else
        {
            textState.charWidths[bound - 1] = 0;
        }
        // Subtracts the visible line count, so a text no taller than the window gets 0 and cannot
        // scroll.
        textState.lineHeight -= textState.length;
        if (textState.lineHeight < 0)
            textState.lineHeight = 0;
        textState.wrapped = flag;
        textState.startX = 0;
        textState.startY = 0;
    }

    /**
     * With reveal on, first jumps the reveal to the end of the visible page; when the page is
     * already fully revealed it scrolls one page and starts revealing at its top line, returning
     * false only when scrolling did not move.
     */
    final boolean nextLine()
    {
        if (textState.startX < textState.lineCount + textState.length && (textState.startX == 0 || textState.charWidths[textState.startX << 1] != 0))
        {
            do
                textState.startX++;

            while (textState.startX < textState.lineCount + textState.length && (textState.startX == 0 || textState.charWidths[textState.startX << 1] != 0));
            textState.startY = textState.charWidths[textState.startX << 1];
            return true;
        }
        // Saved to detect whether scrollText refused the move.
        int i = textState.lineCount;
        scrollText(textState.length);
        if (i != textState.lineCount)
        {
            textState.startX = textState.lineCount;
            textState.startY = textState.charWidths[textState.startX << 1];
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Scrolls by i lines, clamped at 0; a move past lineHeight onto a line whose start is 0 (no
     * text) is undone, so the view cannot run beyond the text.
     */
    final void scrollText(int i)
    {
        textState.lineCount += i;
        if (textState.lineCount < 0)
            textState.lineCount = 0;
        if (textState.lineCount > textState.lineHeight && textState.charWidths[textState.lineCount << 1] == 0)
            textState.lineCount -= i;
    }

    final void drawTextLines(int i, int j, int k, int l)
    {
        // In typewriter mode, lines after revealLine are not drawn yet. Rows are spaced k + 18
        // pixels apart, and drawing stops once y is outside -18..240.
        for (int row = 0; row < textState.length && (!textState.wrapped || textState.lineCount + row <= textState.startX); row++)
        {
            // Each line uses two slots, start at index line*2 and end at line*2+1; a zero start on
            // a later row means no more text.
            int start = textState.charWidths[textState.lineCount + row << 1];
            if (row != 0 && start <= 0 || j < -18 || j > 240)
                break;
            int end;
            // The line currently being revealed is cut off just before startY.
            if (textState.wrapped && textState.startX == textState.lineCount + row)
                end = textState.startY - 1;
            else
                end = textState.charWidths[(textState.lineCount + row << 1) + 1];
            if (end < start)
                break;
            String s;
            if (start + (end - start + 1) >= textState.text.length())
                s = textState.text;
            else
                s = textState.text.substring(start, start + (end - start + 1));
            textState.pendingText = s;
            drawStringWithColor(i, j, textState.pendingText, l);
            j += k + 18;
        }

        // Advances the reveal by one character per call, stepping over both units of a two-unit
        // character and moving to the next line once its end is reached.
        if (textState.wrapped && textState.startX < textState.lineCount + textState.length && (textState.startX == 0 || textState.charWidths[textState.startX << 1] != 0))
        {
            if (128 == (unsignedCharAt(textState.text, textState.startY) & 0x80))
                textState.startY += 2;
            else
                textState.startY++;
            if (textState.startY >= textState.charWidths[(textState.startX << 1) + 1])
            {
                textState.startX++;
                textState.startY = textState.charWidths[textState.startX << 1];
            }
        }
    }

    static int sign(int i)
    {
        return i <= 0 ? i >= 0 ? 0 : -1 : 1;
    }
  
    final void joinStrings(String s, String s1)
    {
        new StringBuffer(String.valueOf(s)).append(s1).toString();
    }

    /**
     * Keeps the low 8 bits of i; j is not used.
     */
    final int unsignedByte(int i, int j)
    {
        int k = i;
        return k & 0xff;
    }

    final int unsignedCharAt(String s, int i)
    {
        int j = charOrLast(s, i);
        return j & 0xff;
    }

    /**
     * Masks the stored short to its low byte: 0x01F4 yields 0xF4, that is 244.
     */
    final int unsignedShortAt(short[] values, int i)
    {
        int j = shortAt(values, i);
        return j & 0xff;
    }

     /**
      * An index at or past the end reads the last character; an empty string makes charAt throw.
      */
     static int charOrLast(String s, int i)
    {
        char c;
        if (i >= s.length())
            c = s.charAt(s.length() - 1);
        else
            c = s.charAt(i);
        return c;
    }

    /**
     * Negative indices read as 0 instead of throwing.
     */
    static int shortAt(short[] values, int i)
    {
        if (i < 0)
            return 0;
        short value = values[i];
        return value;
    }

    final void drawStringAt(int i, int j, String s)
    {
        GameCore.graphics.drawString(s, i + offsetX, j + offsetY, 0);
    }
    final void drawStringWithColor(int i, int j, String s, int k)
    {
        GameCore.graphics.drawString(s, i + offsetX, j + offsetY, k);
    }

    final void drawStringColored(int i, int j, String s, int k, int l)
    {
        GameCore.graphics.setColor(l);
        GameCore.graphics.drawString(s, i + offsetX, j + offsetY, k);
    }

    final void drawHLine(int i, int j, int k)
    {
        GameCore.graphics.drawLine(i + offsetX, k + offsetY, j + offsetX, k + offsetY);
    }
   
     final void drawRectOutline(int i, int j, int k, int l)
    {
        GameCore.graphics.drawRect(i + offsetX, j + offsetY, k, l);
    }

     final void fillRectBox(int i, int j, int k, int l)
    {
        GameCore.graphics.fillRect(i + offsetX, j + offsetY, k, l);
    }

	 /**
	  * Blends a solid rectangle from x1,y1 to x2,y2 using drawRGB with alpha processing; unlike
	  * the other helpers it ignores offsetX and offsetY.
	  */
	 public final void fillRgbRect(int x1, int y1, int x2, int y2, int color, int alpha)
     {
      // Rows below the 240-row screen are left out, as a phone clips them: MicroEmulator's drawRGB
      // throws for them (the notice's lower bands, 255..281, lie there).
      int h = Math.min(y2, 240) - y1;
      if (h <= 0)
          return;
      int w = x2 - x1;
      int x = x1;
      int y = y1;
       // The colour and alpha are added, not combined with OR, so the alpha must already sit in
       // the top byte and the colour in the low 24 bits.
       int argb = color + alpha;
       int[] rgb = new int[w * h];
       for (int i = 0; i < rgb.length; i++)
       {
         rgb[i] = argb;
       }
      GameCore.graphics.drawRGB(rgb, 0, w, x, y, w, h, true);
     }
     /**
      * Positions the image from the MIDP anchor bits in k, applies the frame offsets, and draws it
      * through drawRegion with a mirror or rotation chosen by mirror and rotate.
      */
     private void drawImageAligned(int i, int j, Image image, int k, int mirror, int rotate, short[] frame)
    {
        if (image == null)
            return;
        int drawX = 0;
        int drawY = 0;
        // LEFT (4), HCENTER (1) and RIGHT (8) set x, and TOP (16), VCENTER (2) and BOTTOM (32) set
        // y; if no bit for an axis is present, that coordinate stays 0.
        if (4 == (k & 4))
            drawX = i;
        else
        if (1 == (k & 1))
            drawX = i - (unsignedByte(image.getWidth(), 1) >> 1);
        else
        if (8 == (k & 8))
            drawX = i - unsignedByte(image.getWidth(), 1);
        if (16 == (k & 0x10))
            drawY = j;
        else
        if (2 == (k & 2))
            drawY = j - (unsignedByte(image.getHeight(),2) >> 1);
        else
        if (32 == (k & 0x20))
            drawY = j - unsignedByte(image.getHeight(), 2);
        // drawRegion transforms: 2 mirrors horizontally, 1 (mirror plus 180 degrees) flips
        // vertically, and 3 rotates 180 degrees.
        int transform = 0;
        if (mirror == 1 && rotate == 0)
        {
            // Reflects the image about the anchor: with width 20 and frame x 5, the image covers
            // x-5..x+15 unmirrored and x-15..x+5 mirrored.
            drawX += (toSignedByte(frame[0]) << 1) - image.getWidth();
            transform = 2;
        } else
        if (mirror == 1 && rotate == 1)
        {
            drawX += (toSignedByte(frame[0]) << 1) - image.getWidth();
            transform = 1;
        } else
        if (mirror == 0 && rotate == 1)
            transform = 3;
        // Frame offsets are stored as unsigned bytes and read back as signed, so 250 moves the
        // image 6 pixels right.
        int screenX = drawX + offsetX - toSignedByte(frame[0]);
        int screenY = drawY + offsetY - toSignedByte(frame[1]);
        GameCore.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, screenX, screenY, 0);
    }

   static void setClipRect(int i, int j, int k, int l)
    {
        GameCore.graphics.setClip(i, j, k, l);
    }

    static void resetClip()
    {
        int i = GameCore.graphics.getTranslateX();
        int j = GameCore.graphics.getTranslateY();
        // The clip is set in untranslated screen space for a 320x240 display, whatever translation
        // is in effect.
        GameCore.graphics.setClip(0 - i, 0 - j, 320, 240);
    }

     /**
      * Does nothing when i is negative or settings[0] is 0; otherwise stops the current playback
      * and plays i with false.
      */
     static void showMenu(int i)
    {
        if (i < 0 || GameCore.settings[0] == 0)
        {
        } else
        {
            GameCore.ticker.stop2();
            GameCore.ticker.play(i, false);
        }
    }

     /**
      * Same guards as showMenu, but plays i with true after hideDialog resets the state, leaving
      * GameCore.initDone set.
      */
     final void showDialog(int i)
    {
        if (i < 0 || GameCore.settings[0] == 0)
        {
        } else
        {
            hideDialog();
           GameCore.initDone = true;
            GameCore.ticker.play(i, GameCore.initDone);
        }
    }

     static void hideDialog()
    {
       GameCore.initDone = false;
        GameCore.ticker.stop2();
    }

    /**
     * Returns a value from i up to j - 1: for i = 3 and j = 7, k = 4 and seed % 4 gives 0..3, so
     * 3..6; equal bounds return i without advancing the seed.
     */
    final int randomInRange(int i, int j)
    {
        int k = j - i;
        int l;
        if (k == 0)
        {
            l = 0;
        } else
        {
           seed = seed * 63641 + (int)System.currentTimeMillis();
            if (seed < 0)
               seed = -seed;
            l = seed % k;
        }
        return l + i;
    }

    final void fillBlack()
    {
        GameCore.graphics.setColor(0);
        fillRectSized(0, 0, 320, 240);
    }

    final void fillWhite()
    {
        GameCore.graphics.setColor(0xffffff);
        fillRectSized(0, 0, 320, 240);
    }

    // Called when a batch of images is loaded: collects the garbage the loading left.
    final void finishLoading()
    {
        System.gc();
    }

    static int max(int i, int j)
    {
        return i > j ? i : j;
    }
    static int min(int i, int j)
    {
        return i <= j ? i : j;
    }
    static int abs(int i)
    {
        if (i < 0)
            return -i;
        else
            return i;
    }

    /**
     * j is a byte count, so the array gets j / 4 ints, each set to i.
     */
    static int[] newIntArray(int i, int j)
    {
        int count = j / 4;
        int[] values = new int[count];
        for (int k = 0; k < count; k++)
            values[k] = i;

        return values;
    }

     static short[] newShortArray(int i)
    {
        short[] values;
        values = new short[i];
        return values;
    }

    /**
     * Writes i as four little-endian byte values into chars[j..j+3]; 0x11223344 gives 0x44, 0x33,
     * 0x22, 0x11.
     */
    static void writeIntToChars(int i, char[] chars, int j)
    {
        chars[j] = (char)(i & 0xff);
        chars[j + 1] = (char)(i >> 8 & 0xff);
        chars[j + 2] = (char)(i >> 16 & 0xff);
        chars[j + 3] = (char)(i >> 24);
    }

    /**
     * Reads four little-endian bytes from bytes[j] and ORs them into i, so pass 0 for a plain
     * read.
     */
    static int readIntFromBytes(int i, byte[] bytes, int j)
    {
        return i | bytes[j] & 0xff | (bytes[j + 1] & 0xff) << 8 | (bytes[j + 2] & 0xff) << 16
                | (bytes[j + 3] & 0xff) << 24;
    }

    /**
     * Stores the first i chars as record 1 of store s, creating the store if needed; on failure it
     * prints a message and the store is still closed.
     */
    static void saveRecord(char[] chars, String s, int i)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            byte[] bytes = new byte[i];
            // Only the low byte of each char survives the cast.
            for (int j = 0; j < i; j++)
                bytes[j] = (byte)chars[j];

            // Later saves overwrite record 1 instead of adding records.
            if (recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, bytes, 0, bytes.length);
            else
                recordstore.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception exception)
        {
            System.out.println("Write File Error!");
        }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Returns a copy of record 1 of store s, or null when the store is empty or any step fails.
     */
    static byte[] loadRecord(String s)
    {
        byte[] bytes = null;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            if (recordstore.getNumRecords() > 0)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                bytes = new byte[datainputstream.available()];
                datainputstream.read(bytes, 0, datainputstream.available());
                datainputstream.close();
                bytearrayinputstream.close();
            }
        }
        catch (Exception exception)
        {
            System.out.println("Read File Error!");
        }
        finally
        {
            closeStore(recordstore);
        }
        return bytes;
    }

    /**
     * Closes the store if it was opened and ignores close errors, so callers can always call it in
     * finally.
     */
    private static void closeStore(RecordStore recordstore)
    {
        if (recordstore == null)
            return;
        try
        {
            recordstore.closeRecordStore();
        }
        catch (Exception exception)
        {
        }
    }

     static short[] setShort(short[] values, int i, int j){
        values[i] = (short)j;
        return values;
    }

    static void setChar(char[] chars, int i, int j)
    {
        chars[i] = (char)(j & 0xff);
    }

    /**
     * Copies the first j ints; j larger than source throws.
     */
    static int[] copyInts(int[] source, int j)
    {
        int[] copy = new int[j];
        for (int k = 0; k < j; k++)
            copy[k] = source[k];

        return copy;
    }

    /**
     * Returns s1 followed by s.
     */
    static String concatReversed(String s, String s1)
    {
        StringBuffer stringbuffer = new StringBuffer(String.valueOf(s1));
        s = stringbuffer.append(s).toString();
         return s;
    }

     static String appendInt(String s, int i)
    {
        StringBuffer stringbuffer = new StringBuffer(String.valueOf(s));
        s = stringbuffer.append(i).toString();
        return s;
    }
     /**
      * Builds i, then s, then j: ("/", 3, 10) gives "3/10".
      */
     static String formatTriple(String s, int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer(String.valueOf(i));
        stringbuffer = stringbuffer.append(s).append(j);
        return stringbuffer.toString();
    }
    /**
     * Reads the whole resource at "/" + s into memory, or returns null if it is missing or reading
     * fails.
     */
    final byte[] loadResource(String s)
    {
        byte[] bytes = null;
        InputStream inputstream = null;
        try
        {
            java.lang.Class ownClass = getClass();
            inputstream = ownClass.getResourceAsStream(new StringBuffer("/").append(s).toString());
            // available() and a single read may both stop short of the whole resource.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads until end of stream, so large resources arrive complete.
            while ((n = inputstream.read(buffer)) != -1)
                out.write(buffer, 0, n);
            bytes = out.toByteArray();
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer("GetResource=").append(s).toString());
        }
        finally
        {
            if (inputstream != null)
            {
                try
                {
                    inputstream.close();
                }
                catch (Exception exception)
                {
                }
            }
        }
        return bytes;
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234.
     */
    static short readShortLE(byte[] bytes, int i)
    {
        short value = (short)((bytes[i + 1] & 0xff) << 8 | bytes[i] & 0xff);
        return value;
    }

    /**
     * Turns 0..255 into -128..127: 250 becomes -6, 100 stays 100.
     */
    private static int toSignedByte(int i)
    {
        return i < 0x80 ? i : i - 256;
    }

   /**
    * Returns the frame-offset row i of image group k and stores the chosen table in pageTable;
    * group 1 and groups above 13 return null.
    */
   final short[] getTable(int k , int i)
    {switch (k)
        {
            case 0:
            	pageTable = DataTables.items;
                return pageTable[i];
            case 2:
            	pageTable = DataTables.skills;
               
                return pageTable[i];

            case 3:
            	pageTable = DataTables.armor;
                 return pageTable[i];

            case 4:
            	pageTable = DataTables.weapons;
                return pageTable[i];

            case 5:
            	pageTable = DataTables.bases;
                return pageTable[i];

            case 6:
            	pageTable = DataTables.jobs;
                return pageTable[i];

            case 7:
            	pageTable = DataTables.icons;
               
                return pageTable[i];

            case 8:
            	pageTable = DataTables.drops;
                return pageTable[i];

            case 9:
            	pageTable = DataTables.enemies;
                 return pageTable[i];

            case 10:
            	pageTable = DataTables.levels;
               
                return pageTable[i];

            case 11:
            	pageTable = DataTables.monsters;
                 return pageTable[i];

            case 12:
            	pageTable = DataTables.helpers;
                 return pageTable[i];

            case 13:
            	pageTable = DataTables.fonts;
                return pageTable[i];

        }

        return null;
    }
    
    /**
     * Splits text at each '#' into at most 1767 parts; the first part skips text's first character
     * and each later part skips two characters after the preceding '#', so "*ab#12cd#" gives "ab"
     * and "cd".
     */
    final String[] splitStrings()
    {
        String[] parts = new String[1767];
        int last = 0;
        int i = 0;
        char[] chars = new char[text.length()];
        for (int j = 0; j < text.length(); j++)
            chars[j] = text.charAt(j);

        // Text after the last '#' is not stored, and unused slots stay null.
        for (int k = 0; i < text.length(); i++)
            if (chars[i] == 35)
            {
                if (k == 0)
                    parts[k] = new String(chars, last + 1, i - (last + 1));
                else
                    parts[k] = new String(chars, last + 1 + 2, i - (last + 1 + 2));
                k++;
                last = i;
            }

        return parts;
    }
}
