/*
 * Draws images, text, lines and rectangles onto MainCanvas.graphics, runs compact byte-coded draw
 * scripts, and wraps text into TextLayout for scrolling and typewriter-style reveal. It also
 * supplies random numbers, little-endian byte helpers, record store save and load, and resource
 * loading. In a draw script, runDrawScript decodes each opcode and calls the matching helper.
 * Image opcodes look up imageBank and getTable's hotspot offsets, then pass through
 * drawSpriteOffset or drawImageFlipped into drawImageAligned. wrapText must run before scrollBy
 * and drawWrappedLines, since both read the lineBounds, maxScroll and reveal state it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameRenderer {

	/**
	 * Seed of the linear congruential generator in randomInRange; each call multiplies it by 63641
	 * and adds the current time in milliseconds, so results differ between runs.
	 */
	private int rngState = 305419896;

	/**
	 * The instance drawing methods add this to x, and offsetY to y, shifting all their draws by
	 * one pan; the static drawText and fillRgbBlock do not apply it.
	 */
	int offsetX;

	int offsetY;

	/**
	 * Images indexed as [bank][frame]; opcodes 10 and 11 take both indices from their arguments,
	 * and getTable uses the same pair for the frame's hotspot offsets. Only the outer array is
	 * created here, so a bank's array must exist before use; loadItemImages writes bank 11 up to
	 * index 140.
	 */
	Image[][]	imageBank		= new Image[16][];

	int scratchCounter;

	int pageIndex;

	int lineCount;

	int wrapFlag;

	/**
	 * Index 0 gives -1 and index 1 gives +1.
	 */
	final int[]	signMultipliers	= new int[] { -1, 1 };

	final short[] attributeTable	= new short[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 0, 0, 0, 6, 6, 0, 0, 0, 6, 5, 2, 3, 2, 3, 2,
			3, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3 };

	TextLayout textLayout;

	Viewport scrollState;

	// Number of shorts (opcode included) taken by each draw script opcode
	private short[] sizeTable;

	/**
	 * Replaced by one of the SpriteOffsets banks on each getTable call that matches a case; the
	 * 268x2 array built in the constructor is only the starting value.
	 */
	private short[][] tableCache;

	String text;

	String extraText;

	GameRenderer() {
		this.textLayout = new TextLayout( this );
		this.scrollState = new Viewport( this );
		// Example: opcode 7 draws a line and takes 5 shorts: opcode, x1, y1, x2, y2.
		this.sizeTable = new short[] { 2, 4, 2, 4, 3, 4, 4, 5, 5, 5, 6, 7, 0 };
		this.tableCache = new short[268][2];
	}

	/**
	 * Entries of bank 11 that are already loaded are kept, so repeated calls only fill gaps.
	 */
	final void loadItemImages() {
		int imageId;
		int index = imageId = 0;

		while ( index < 141 ) {
			// Indices 55 to 60 share UI image 81, and the runs 85–89, 95–99, 105–109, 115–119 and
			// 125–129 share UI images 82 to 86; e.g. index 97 loads ImgUI[83].png.
			if ( index < 55 || index > 60 ) {
				if ( index >= 85 && index <= 89 ) {
					imageId = 82;
				} else if ( index >= 95 && index <= 99 ) {
					imageId = 83;
				} else if ( index >= 105 && index <= 109 ) {
					imageId = 84;
				} else if ( index >= 115 && index <= 119 ) {
					imageId = 85;
				} else if ( index >= 125 && index <= 129 ) {
					imageId = 86;
				}
			} else {
				imageId = 81;
			}

			// The UI image is stored first for those indices, so the null check further down skips
			// the item image for them.
			if ( this.imageBank[11][index] == null && (
			(index >= 55 && index <= 60) || (index >= 85 && index <= 89) || (index >= 95 && index <= 99)
					|| (index >= 105 && index <= 109) || (index >= 115 && index <= 119) || (index >= 125 && index <= 129)) ) {
				this.imageBank[11][index] = MainCanvas.loadImage( "/img/ImgUI[" + imageId + "].png" );
			}

			// Index 139 reuses item image 31; other indices load the item image with their own
			// number.
			if ( index == 139 ) {
				imageId = 31;
			} else {
				imageId = index;
			}

			if ( this.imageBank[11][index] == null ) {
				this.imageBank[11][index] = MainCanvas.loadImage( "/img/ImgItem[" + imageId + "].png" );
			}

			++index;
		}
	}

	/**
	 * When MainCanvas.soundEnabled is false, returns a new image where each pixel with non-zero
	 * alpha keeps its RGB but gets alpha byte 0x8F, so it draws partly see-through; fully
	 * transparent pixels stay transparent. Otherwise the image comes back unchanged.
	 */
	static Image makeTranslucent( Image image, int style ) {
		if ( !MainCanvas.soundEnabled ) {
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getRGB( pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
			int pos = 0;

			while ( pos < pixels.length ) {
				int pixel;
				if ( ((pixel = pixels[pos]) & -16777216) != 0 ) {
					pixels[pos] = pixel & 16777215 | -1895825408;
				}

				++pos;
			}
			return Image.createRGBImage( pixels, image.getWidth(), image.getHeight(), true );
		}
		return image;
	}

	/**
	 * Adds 3 to y like the other text helpers but ignores offsetX and offsetY.
	 */
	static void drawText( String str, int x, int y, int anchor ) {
		MainCanvas.graphics.drawString( str, x, y + 3, anchor );
	}

	final void fillRectSized( int x, int y, int width, int height ) {
		this.fillRectAt( x, y, x + width, y + height );
	}

	/**
	 * Anchor 20 is TOP plus LEFT in the Graphics constants; there the hotspot offsets are
	 * subtracted as signed bytes and the image drawn directly, while any other anchor goes through
	 * drawImageAligned without a transform.
	 */
	final void drawSpriteOffset( Image image, int ix, int iy, int anchor, short offsets[] ) {
		if ( 20 == anchor ) {
			if ( image != null ) {
				int drawX = ix + this.offsetX - this.signedByte( offsets[0] );
				int drawY = iy + this.offsetY - this.signedByte( offsets[1] );
				MainCanvas.graphics.drawImage( image, drawX, drawY, 20 );
			}
		} else {
			this.drawImageAligned( ix, iy, image, anchor, 0, 0, offsets );
		}
	}

	final void drawImageAt( Image image, int x, int y, int anchor ) {
		if ( image != null ) {
			MainCanvas.graphics.drawImage( image, x + this.offsetX, y + this.offsetY, anchor );
		}
	}

	/**
	 * Both bits set call drawImageAligned with mirror 0 and rotate 1, only bit 1 with mirror 1 and
	 * rotate 1, only bit 0 with mirror 1 and rotate 0, none with no transform.
	 */
	final void drawImageFlipped( Image image, int x, int y, int anchor, int flip, short[] offsets ) {
		if ( 1 == (flip & 1) && 2 == (flip & 2) ) {
			this.drawImageAligned( x, y, image, anchor, 0, 1, offsets );
		} else if ( 2 == (flip & 2) ) {
			this.drawImageAligned( x, y, image, anchor, 1, 1, offsets );
		} else if ( 1 == (flip & 1) ) {
			this.drawImageAligned( x, y, image, anchor, 1, 0, offsets );
		} else {
			this.drawImageAligned( x, y, image, anchor, 0, 0, offsets );
		}
	}

	// Runs a sequence of opcodes followed by their arguments; opcode 255 ends the script
	final void runDrawScript( short[] script, int originX, int originY ) {
		// Six slots cover opcode 11, whose size entry of 7 leaves 6 arguments.
		int[] args = new int[6];
		int pos = 0;

		int opcode;
		do {
			// Each script element is read as its low 8 bits, so opcodes and arguments, coordinates
			// included, range 0 to 255 relative to the origin.
			opcode = this.unsignedShortAt( script, pos );
			// Checked before sizeTable is indexed, since 255 lies past its 13 entries.
			if ( 255 == opcode ) {
				return;
			}

			// Example: opcode 10 has size 6, giving 5 arguments: bank, frame, x, y and anchor.
			int argCount = this.toUnsignedByte( this.sizeTable[opcode], opcode ) - 1;

			for ( int arg = 0; arg < argCount; ++arg ) {
				args[arg] = this.unsignedShortAt( script, pos + arg + 1 );
			}

			switch ( opcode ) {
			case 0 -> MainCanvas.clearScreenWithColor( args[0] );
			case 1 -> MainCanvas.clearScreenWithRgb( args[0], args[1], args[2] );
			case 2 -> MainCanvas.enterScene( args[0] );
			case 3 -> MainCanvas.setPenRgb( args[0], args[1], args[2] );
			case 4 -> this.fillRectAt( args[0] + originX, args[1] + originY, args[0], args[1] );
			case 5 -> this.drawHLine( args[0] + originX, args[1] + originX, args[2] + originY );
			case 6 -> {
				int x = args[0] + originX;
				int top = args[1] + originY;
				int bottom = args[2] + originY;
				int startY = top;
				int lineX = x;
				MainCanvas.graphics.drawLine( lineX + this.offsetX, startY + this.offsetY, lineX + this.offsetX,
						bottom + this.offsetY );
			}
			case 7 -> {
				int x1 = args[0] + originX;
				int y1 = args[1] + originY;
				int x2 = args[2] + originX;
				int y2 = args[3] + originY;
				int endX = x2;
				int startY = y1;
				int startX = x1;
				MainCanvas.graphics.drawLine( startX + this.offsetX, startY + this.offsetY, endX + this.offsetX,
						y2 + this.offsetY );
			}
			case 8 -> this.drawRectAt( args[0] + originX, args[1] + originY, args[2], args[3] );
			case 9 -> this.fillRectAt( args[0] + originX, args[1] + originY, args[2], args[3] );
			case 10 -> this.drawSpriteOffset( this.imageBank[args[0]][args[1]], args[2] + originX, args[3] + originY, args[4],
					this.getTable( args[0], args[1] ) );
			case 11 -> this.drawImageFlipped( this.imageBank[args[0]][args[1]], args[2] + originX, args[3] + originY, args[4],
					args[5], this.getTable( args[0], args[1] ) );
			}

			// Skips the opcode and its arguments, e.g. 4 shorts after opcode 3.
			pos += this.toUnsignedByte( this.sizeTable[opcode], opcode );
		} while ( 255 != opcode );
	}

	// Splits text into lines at '|' or after a fixed number of chars; lineBounds holds a start and end index per line
	final void wrapText( String source, short fontType, int visibleLines, boolean typewriter ) {
		// The appended space lets the look-ahead at pos + 1 read a space at the end, and the scan
		// stops before it.
		this.textLayout.text = new StringBuffer( String.valueOf( source ) ).append( " " ).toString();
		// Font type 1 wraps after 8 columns, any other after 12.
		int charsPerLine = 1 == fontType ? 8 : 12;
		this.textLayout.visibleLines = visibleLines;
		// 440 bytes give 110 ints, start and end index pairs for 55 lines; boundIndex is clamped
		// to 109 below so writes stay inside.
		this.textLayout.lineBounds = GameRenderer.newFilledIntArray( 0, 440 );
		this.textLayout.scrollLine = this.textLayout.maxScroll = 0;
		int boundIndex = 0;
		int column = 1;
		// 1 marks the first byte of a double-byte char, 2 its second byte
		int charState = 0;
		this.textLayout.lineBounds[boundIndex++] = 0;
		int pos = 0;

		while ( pos < this.textLayout.text.length() - 1 ) {
			// A byte with bit 7 set starts a double-byte char unless it is itself the second byte
			// of the previous one.
			if ( 128 == (this.unsignedCharAt( this.textLayout.text, pos ) & 128) && 1 != charState ) {
				charState = 1;
			} else if ( 1 == charState ) {
				charState = 2;
			} else {
				charState = 0;
			}

			// '|' forces a break: the text so far ends before it, and if that line would be empty
			// the pending start slot is reused instead of counting a blank line.
			if ( this.unsignedCharAt( this.textLayout.text, pos ) == 124 ) {
				column = 0;
				if ( this.textLayout.lineBounds[boundIndex - 1] <= pos - 1 ) {
					this.textLayout.lineBounds[boundIndex] = pos - 1;
					if ( ++boundIndex >= 110 ) {
						boundIndex = 109;
					}

					++this.textLayout.maxScroll;
				} else {
					--boundIndex;
				}

				// The next line starts after the '|', skipping one following space.
				this.textLayout.lineBounds[boundIndex] = pos + 1;
				if ( this.unsignedCharAt( this.textLayout.text, pos + 1 ) == 32 ) {
					--column;
					++this.textLayout.lineBounds[boundIndex];
				}

				++boundIndex;
				if ( boundIndex >= 110 ) {
					boundIndex = 109;
				}
			} else if ( column == charsPerLine ) {
				column = 0;
				// A break never splits a double-byte pair: when the current byte starts one, the
				// line ends before it and the pair opens the next line, already counting one
				// column.
				if ( 1 == charState ) {
					this.textLayout.lineBounds[boundIndex] = pos - 1;
					if ( ++boundIndex >= 110 ) {
						boundIndex = 109;
					}

					this.textLayout.lineBounds[boundIndex] = pos;
					++column;
				} else {
					// Otherwise the current char ends the line and one following space is skipped
					// at the start of the next.
					this.textLayout.lineBounds[boundIndex] = pos;
					if ( ++boundIndex >= 110 ) {
						boundIndex = 109;
					}

					this.textLayout.lineBounds[boundIndex] = pos + 1;
					if ( this.unsignedCharAt( this.textLayout.text, pos + 1 ) == 32 ) {
						--column;
						++this.textLayout.lineBounds[boundIndex];
					}
				}

				++boundIndex;
				if ( boundIndex >= 110 ) {
					boundIndex = 109;
				}

				++this.textLayout.maxScroll;
			}

			++column;
			++pos;
		}

		// Closes the last line if it has chars, else clears its start slot so a zero start marks
		// the end of the list for scrollBy and drawWrappedLines.
		if ( pos > this.textLayout.lineBounds[boundIndex - 1] ) {
			this.textLayout.lineBounds[boundIndex] = pos - 1;
			++this.textLayout.maxScroll;
		} else {
			this.textLayout.lineBounds[boundIndex - 1] = 0;
		}

		this.textLayout.maxScroll -= this.textLayout.visibleLines;
		if ( this.textLayout.maxScroll < 0 ) {
			this.textLayout.maxScroll = 0;
		}

		this.textLayout.typewriter = typewriter;
		this.textLayout.revealLine = 0;
		this.textLayout.revealChar = 0;
	}

	/**
	 * A step past maxScroll is undone when the target line's start is 0, meaning no line exists
	 * there.
	 */
	final void scrollBy( int delta ) {
		this.textLayout.scrollLine += delta;
		if ( this.textLayout.scrollLine < 0 ) {
			this.textLayout.scrollLine = 0;
		}

		if ( this.textLayout.scrollLine > this.textLayout.maxScroll && this.textLayout.lineBounds[this.textLayout.scrollLine << 1] == 0 ) {
			this.textLayout.scrollLine -= delta;
		}
	}

	/**
	 * Each line sits 18 pixels plus lineSpacing below the previous; drawing stops at a later line
	 * whose start is 0, when y leaves -18 to 208, or in typewriter mode after revealLine.
	 */
	final void drawWrappedLines( int x, int y, int lineSpacing, int anchor ) {
		for ( int line = 0; line < this.textLayout.visibleLines
				&& (!this.textLayout.typewriter || this.textLayout.scrollLine + line <= this.textLayout.revealLine); ++line ) {
			int start = this.textLayout.lineBounds[this.textLayout.scrollLine + line << 1];
			if ( line != 0 && start <= 0 || y < -18 || y > 208 ) {
				break;
			}

			// The line being revealed is drawn only up to revealChar - 1.
			int end = this.textLayout.typewriter && this.textLayout.revealLine == this.textLayout.scrollLine + line
					? this.textLayout.revealChar - 1
					: this.textLayout.lineBounds[(this.textLayout.scrollLine + line << 1) + 1];
			if ( end < start ) {
				break;
			}

			TextLayout layout = this.textLayout;
			layout.lineText = (start + (end - start + 1) >= layout.text.length()
					? layout.text
					: layout.text.substring( start, start + end - start + 1 ));
			this.drawTextAligned( x, y, layout.lineText, anchor );
			y += lineSpacing + 18;
		}

		// Typewriter mode reveals one more char per call
		if ( this.textLayout.typewriter && this.textLayout.revealLine < this.textLayout.scrollLine + this.textLayout.visibleLines
				&& (this.textLayout.revealLine == 0 || this.textLayout.lineBounds[this.textLayout.revealLine << 1] != 0) ) {
			// Moves two places past a double-byte lead byte so the pair appears at once; past the
			// line's end, reveal jumps to the next line's start.
			if ( 128 == (this.unsignedCharAt( this.textLayout.text, this.textLayout.revealChar ) & 128) ) {
				this.textLayout.revealChar += 2;
			} else {
				++this.textLayout.revealChar;
			}

			if ( this.textLayout.revealChar >= this.textLayout.lineBounds[(this.textLayout.revealLine << 1) + 1] ) {
				++this.textLayout.revealLine;
				this.textLayout.revealChar = this.textLayout.lineBounds[this.textLayout.revealLine << 1];
			}
		}

	}

	static int sign( int value ) {
		byte result;
		if ( value > 0 ) {
			result = 1;
		} else if ( value < 0 ) {
			result = -1;
		} else {
			result = 0;
		}

		return result;
	}

	final void concatStrings( String s1, String s2 ) {
		new StringBuffer( String.valueOf( s1 ) ).append( s2 ).toString();
	}

	/**
	 * Keeps the low 8 bits; kind has no effect, e.g. 300 gives 44.
	 */
	final int toUnsignedByte( int value, int kind ) {
		return value & 255;
	}

	final int unsignedCharAt( String str, int index ) {
		return GameRenderer.charAtClamped( str, index ) & 255;
	}

	final int unsignedShortAt( short[] values, int index ) {
		return GameRenderer.shortAt( values, index ) & 255;
	}

	/**
	 * An index past the end returns the last char, so look-aheads in wrapText see the appended
	 * space; on "ab " index 5 gives ' '.
	 */
	static int charAtClamped( String str, int index ) {
		char result;
		if ( index >= str.length() ) {
			result = str.charAt( str.length() - 1 );
		} else {
			result = str.charAt( index );
		}

		return result;
	}

	/**
	 * A negative index yields 0 instead of reading the array.
	 */
	static int shortAt( short[] values, int index ) {
		return index < 0 ? 0 : values[index];
	}

	/**
	 * These text helpers add 3 to y and shift by the offsets; drawColoredText also leaves its
	 * color set for later draws.
	 */
	final void drawTextAt( int x, int y, String str ) {
		MainCanvas.graphics.drawString( str, x + this.offsetX, y + this.offsetY + 3, 0 );
	}

	final void drawTextAligned( int x, int y, String str, int anchor ) {
		MainCanvas.graphics.drawString( str, x + this.offsetX, y + this.offsetY + 3, anchor );
	}

	final void drawColoredText( int x, int y, String str, int anchor, int color ) {
		MainCanvas.graphics.setColor( color );
		MainCanvas.graphics.drawString( str, x + this.offsetX, y + this.offsetY + 3, anchor );
	}

	final void drawHLine( int x1, int x2, int y ) {
		MainCanvas.graphics.drawLine( x1 + this.offsetX, y + this.offsetY, x2 + this.offsetX,
				y + this.offsetY );
	}

	final void drawRectAt( int x, int y, int width, int height ) {
		MainCanvas.graphics.drawRect( x + this.offsetX, y + this.offsetY, width, height );
	}

	final void fillRectAt( int x, int y, int width, int height ) {
		MainCanvas.graphics.fillRect( x + this.offsetX, y + this.offsetY, width, height );
	}

	/**
	 * Draws a block of one ARGB color with alpha processing, at screen coordinates not shifted by
	 * the offsets. The color is rgb plus alpha, so alpha must already sit in the top byte, e.g.
	 * rgb 0 and alpha 0x80000000 give half-transparent black.
	 */
	public final void fillRgbBlock( int left, int top, int right, int bottom, int rgb, int alpha ) {
		int height = bottom - top;
		int width = right - left;
		int color = rgb + alpha;
		int[] pixels = new int[width * height];
		for ( int pos = 0; pos < pixels.length; ++pos ) {
			pixels[pos] = color;
		}
		MainCanvas.graphics.drawRGB( pixels, 0, width, left, top, width, height, true );
	}

	private void drawImageAligned( int x, int y, Image image, int anchor, int mirror, int rotate,
			short[] offsets ) {
		if ( image != null ) {
			int drawX = 0;
			int drawY = 0;
			// The anchor becomes a top-left corner because the final draw passes anchor 0: 4 left,
			// 1 horizontal centre, 8 right; 16 top, 2 vertical centre, 32 bottom. Only the low 8
			// bits of width and height count, and a coordinate with no matching bit is 0.
			if ( 4 == (anchor & 4) ) {
				drawX = x;
			} else if ( 1 == (anchor & 1) ) {
				drawX = x - (this.toUnsignedByte( image.getWidth(), 1 ) >> 1);
			} else if ( 8 == (anchor & 8) ) {
				drawX = x - this.toUnsignedByte( image.getWidth(), 1 );
			}

			if ( 16 == (anchor & 16) ) {
				drawY = y;
			} else if ( 2 == (anchor & 2) ) {
				drawY = y - (this.toUnsignedByte( image.getHeight(), 2 ) >> 1);
			} else if ( 32 == (anchor & 32) ) {
				drawY = y - this.toUnsignedByte( image.getHeight(), 2 );
			}

			// Mirror 1 with rotate 0 gives manipulation 8192, mirror 1 with rotate 1 gives 16384,
			// mirror 0 with rotate 1 gives 180, none gives 0.
			int manipulation = 0;
			if ( mirror == 1 && rotate == 0 ) {
				// Mirrored draws measure the x hotspot from the right edge: width 20 and offset 6
				// move drawX by 12 - 20 = -8, and with the -6 below the left edge lands 14 left of
				// x.
				drawX = drawX + (this.signedByte( offsets[0] ) << 1) - image.getWidth();
				manipulation = 8192;
			} else if ( mirror == 1 && rotate == 1 ) {
				drawX = drawX + (this.signedByte( offsets[0] ) << 1) - image.getWidth();
				manipulation = 16384;
			} else if ( mirror == 0 && rotate == 1 ) {
				manipulation = 180;
			}

			MainCanvas.directGraphics.drawImage( image, drawX + this.offsetX - this.signedByte( offsets[0] ),
					drawY + this.offsetY - this.signedByte( offsets[1] ), 0, manipulation );
		}
	}

	static void setClipRect( int x, int y, int width, int height ) {
		MainCanvas.graphics.setClip( x, y, width, height );
	}

	/**
	 * Undoes the current translation so the clip covers the 176×208 screen in device coordinates.
	 */
	static void resetClip() {
		int translateX = MainCanvas.graphics.getTranslateX();
		translateX = 0 - translateX;
		int translateY = MainCanvas.graphics.getTranslateY();
		MainCanvas.graphics.setClip( translateX, 0 - translateY, 176, 208 );
	}

	/**
	 * Does nothing for negative screens, screen 4, or when settings[0] is 0; otherwise redraws the
	 * menu screen and opens the screen with false.
	 */
	static void releaseKey( int screen ) {
		if ( screen >= 0 && MainCanvas.settings[0] != 0 ) {
			if ( screen == 4 ) {
				return;
			}

			MainCanvas.menuScreen.draw();
			MainCanvas.menuScreen.openScreen( screen, false );
		}

	}

	/**
	 * Same guard as releaseKey, but first clears initialized through clearKeyState, then sets it
	 * true and opens the screen with true.
	 */
	final void pressKey( int screen ) {
		if ( screen >= 0 && MainCanvas.settings[0] != 0 ) {
			GameRenderer.clearKeyState();
			boolean initialized = MainCanvas.initialized = true;
			MainCanvas.menuScreen.openScreen( screen, initialized );
		}
	}

	static void clearKeyState() {
		MainCanvas.initialized = false;
		MainCanvas.menuScreen.draw();
	}

	/**
	 * Returns low to high - 1, and low without stepping the generator when high equals low.
	 * Example: low 3, high 7 gives range 4, state % 4 of 0 to 3, result 3 to 6.
	 */
	final int randomInRange( int low, int high ) {
		GameRenderer renderer = this;

		if ( (high -= low) == 0 ) {
			high = 0;
		} else {
			renderer.rngState = renderer.rngState * 63641 + (int) System.currentTimeMillis();

			if ( renderer.rngState < 0 ) {
				renderer.rngState = -renderer.rngState;
			}

			high = renderer.rngState % high;
		}

		return high + low;
	}

	final void fillBlack() {
		MainCanvas.graphics.setColor( 0 );
		this.fillRectSized( 0, 0, 176, 208 );
	}

	final void fillWhite() {
		MainCanvas.graphics.setColor( 16777215 );
		this.fillRectSized( 0, 0, 176, 208 );
	}

	static int max( int first, int second ) {
		return first > second ? first : second;
	}

	static int min( int first, int second ) {
		return first > second ? second : first;
	}

	static int abs( int value ) {
		return value >= 0 ? value : -value;
	}

	/**
	 * Length is byteLength / 4 rounded down, e.g. 440 gives 110 ints.
	 */
	static int[] newFilledIntArray( int value, int byteLength ) {
		int[] result = new int[byteLength / 4];

		for ( byteLength = 0; byteLength < result.length; ++byteLength ) {
			result[byteLength] = value;
		}

		return result;
	}

	/**
	 * Low byte goes first; the top byte keeps the sign from >>, e.g. -1 stores 0xFFFF there, which
	 * saveRecord's byte cast reduces to 0xFF.
	 */
	static void writeIntLE( int value, char[] buffer, int offset ) {
		buffer[offset] = (char) (value & 255);
		buffer[offset + 1] = (char) (value >> 8 & 255);
		buffer[offset + 2] = (char) (value >> 16 & 255);
		buffer[offset + 3] = (char) (value >> 24);
	}

	/**
	 * Bytes are masked so sign bits do not spread, and base is OR'ed in; {0x78, 0x56, 0x34, 0x12}
	 * with base 0 gives 0x12345678.
	 */
	static int readIntLE( int base, byte[] buffer, int offset ) {
		return base | buffer[offset] & 255 | (buffer[offset + 1] & 255) << 8 | (buffer[offset + 2] & 255) << 16
				| (buffer[offset + 3] & 255) << 24;
	}

	/**
	 * Writes the low 8 bits of the first length chars as record 1, replacing it when the store has
	 * records and adding it otherwise. The store is created if missing and closed in the finally
	 * block; any failure is printed and swallowed.
	 */
	static void saveRecord( char[] data, String storeName, int length ) {
		try {
			RecordStore store = RecordStore.openRecordStore( storeName, true );
			try {
				byte[] bytes = new byte[length];

				int pos;
				for ( pos = 0; pos < length; ++pos ) {
					bytes[pos] = (byte) data[pos];
				}

				if ( store.getNumRecords() > 0 ) {
					store.setRecord( 1, bytes, 0, bytes.length );
				} else {
					store.addRecord( bytes, 0, bytes.length );
				}
			} finally {
				store.closeRecordStore();
			}
		} catch ( Exception ex ) {
			System.out.println( "Write File Error!" );
		}

	}

	/**
	 * Returns record 1's bytes, or null when the store has no records or a step throws; a missing
	 * store is created empty.
	 */
	static byte[] loadRecord( String storeName ) {
		byte[] result = null;

		try {
			RecordStore store;
			if ( (store = RecordStore.openRecordStore( storeName, true )).getNumRecords() > 0 ) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream( store.getRecord( 1 ) );
				DataInputStream dataStream;
				// For a ByteArrayInputStream available() is the whole remaining record, so one
				// read fills the array.
				byte[] bytes = new byte[(dataStream = new DataInputStream( byteStream )).available()];
				dataStream.read( bytes, 0, dataStream.available() );
				dataStream.close();
				byteStream.close();
				store.closeRecordStore();
				result = bytes;
			} else {
				store.closeRecordStore();
			}
		} catch ( Exception ex ) {
			System.out.println( "Read File Error!" );
		}

		return result;
	}

	static void setByteAt( char[] buffer, int offset, int value ) {
		buffer[offset] = (char) (value & 255);
	}

	/**
	 * src must hold at least length ints.
	 */
	static int[] copyIntArray( int[] src, int length ) {
		int[] copy = new int[length];

		for ( int pos = 0; pos < length; ++pos ) {
			copy[pos] = src[pos];
		}

		return copy;
	}

	/**
	 * prefix comes first: prefixString("b", "a") gives "ab".
	 */
	static String prefixString( String suffix, String prefix ) {
		return new StringBuffer( String.valueOf( prefix ) ).append( suffix ).toString();
	}

	static String concatInt( String str, int value ) {
		return new StringBuffer( String.valueOf( str ) ).append( value ).toString();
	}

	/**
	 * Example: formatWithInts("/", 3, 5) gives "3/5".
	 */
	static String formatWithInts( String separator, int first, int second ) {
		return new StringBuffer( String.valueOf( first ) ).append( separator ).append( second ).toString();
	}

	/**
	 * Reads the resource to its end; returns null when the resource cannot be opened.
	 */
	final byte[] loadResourceBytes( String name ) {
		byte[] bytes = null;

		try {
			// The leading "/" resolves the name from the classpath root, not the class's package.
			InputStream stream = this.getClass().getResourceAsStream( new StringBuffer( "/" ).append( name ).toString() );
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ( (count = stream.read( buffer )) != -1 ) {
					out.write( buffer, 0, count );
				}
				bytes = out.toByteArray();
			} finally {
				stream.close();
			}
		} catch ( Exception ex ) {
			System.out.println( new StringBuffer( "GetResource=" ).append( name ).toString() );
		}

		return bytes;
	}

	/**
	 * Bytes 0x34, 0x12 give 0x1234; the short cast makes 0xFFFF read as -1.
	 */
	static short readShortLE( byte[] buffer, int offset ) {
		return (short) ((buffer[offset + 1] & 255) << 8 | buffer[offset] & 255);
	}

	/**
	 * Maps 128 to 255 onto -128 to -1, e.g. 250 gives -6.
	 */
	private static int signedByte( int value ) {
		int result;
		if ( value >= 128 ) {
			result = value - 256;
		} else {
			result = value;
		}

		return result;
	}

	/**
	 * Stores the matched SpriteOffsets bank in tableCache and returns the frame's offset pair;
	 * banks without a case, such as 1, return null.
	 */
	final short[] getTable( int bank, int frame ) {
		short table[] = null;
		switch ( bank ) {
		case 0 -> {
			this.tableCache = SpriteOffsets.bank0;
			table = this.tableCache[frame];
		}
		case 2 -> {
			this.tableCache = SpriteOffsets.bank2;
			table = this.tableCache[frame];
		}
		case 3 -> {
			this.tableCache = SpriteOffsets.bank3;
			table = this.tableCache[frame];
		}
		case 4 -> {
			this.tableCache = SpriteOffsets.bank4;
			table = this.tableCache[frame];
		}
		case 5 -> {
			this.tableCache = SpriteOffsets.bank5;
			table = this.tableCache[frame];
		}
		case 6 -> {
			this.tableCache = SpriteOffsets.bank6;
			table = this.tableCache[frame];
		}
		case 7 -> {
			this.tableCache = SpriteOffsets.bank7;
			table = this.tableCache[frame];
		}
		case 8 -> {
			this.tableCache = SpriteOffsets.bank8;
			table = this.tableCache[frame];
		}
		case 9 -> {
			this.tableCache = SpriteOffsets.bank9;
			table = this.tableCache[frame];
		}
		case 10 -> {
			this.tableCache = SpriteOffsets.bank10;
			table = this.tableCache[frame];
		}
		case 11 -> {
			this.tableCache = SpriteOffsets.bank11;
			table = this.tableCache[frame];
		}
		case 12 -> {
			this.tableCache = SpriteOffsets.bank12;
			table = this.tableCache[frame];
		}
		}

		return table;
	}

	// Entries after the first skip two extra chars following each '#'
	final String[] splitByHash() {
		// Holds up to 1767 entries; unused slots stay null and text after the last '#' is not
		// stored.
		String[] entries = new String[1767];
		// Starting at 0, the first entry begins at index 1. Example: "#AB#12CD#" gives "AB" then
		// "CD", the "12" being the two skipped chars.
		int lastHash = 0;
		int pos = 0;

		char[] chars;
		for ( chars = new char[this.text.length()]; pos < this.text.length(); ++pos ) {
			chars[pos] = this.text.charAt( pos );
		}

		int count = 0;

		for ( pos = 0; pos < this.text.length(); ++pos ) {
			if ( chars[pos] == '#' ) {
				if ( count == 0 ) {
					entries[count] = new String( chars, lastHash + 1, pos - (lastHash + 1) );
				} else {
					entries[count] = new String( chars, lastHash + 1 + 2, pos - (lastHash + 1 + 2) );
				}

				++count;
				lastHash = pos;
			}
		}

		return entries;
	}
}
