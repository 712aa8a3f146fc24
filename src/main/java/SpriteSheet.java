/*
 * Loads a little-endian sprite sheet made of five parts: modules (palette-indexed bitmaps), pieces
 * that place a module or nested group at an offset, groups of pieces, frames that pick a group
 * with a duration, offset and flags, and animations that are runs of frames. Drawing goes from
 * drawFrame through drawSprite and drawPiece down to drawBitmap. drawBitmap decodes a module
 * through the current palette into the static scratch buffer, or takes it from decodedCache, and
 * passes the 4444 ARGB pixels to Nokia DirectGraphics. Group 0 also serves as a font: charMap maps
 * a character to a piece of group 0, and ^ with a digit switches palette. Text metrics and scratch
 * are static and shared by all sheets.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{

	/**
	 * Reads a signed little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234, and 0xff, 0xff give
	 * -1.
	 */
	private static final short readShort( byte data[], int pos )
	{
		return( short )( ( data[ pos ] & 0xff ) + ( ( data[ pos + 1 ] & 0xff ) << 8 ) );
	}

	public final void load( byte data[], int pos )
	{
		try
		{
			// Skips two bytes, then reads a 32-bit little-endian flag word, of which only bit
			// 0x400 is tested.
			pos += 2;
			int flags = ( data[ pos++ ] & 0xff ) + ( ( data[ pos++ ] & 0xff ) << 8 ) + ( ( data[ pos++ ] & 0xff ) << 16 ) + ( ( data[ pos++ ] & 0xff ) << 24 );
			int moduleCount = readShort( data, pos );
			pos += 2;
			if( moduleCount > 0 )
			{
				widths = new short[ moduleCount ];
				heights = new short[ moduleCount ];
				for( int l = 0; l < moduleCount; l++ )
				{
					// Module sizes are unsigned bytes, so a module is at most 255 pixels wide or
					// high.
					widths[ l ] = ( short )( data[ pos++ ] & 0xff );
					heights[ l ] = ( short )( data[ pos++ ] & 0xff );
				}

			}
			int count = readShort( data, pos );
			pos += 2;
			if( count > 0 )
			{
				pieceIds = new short[ count ];
				pieceX = new short[ count ];
				pieceY = new short[ count ];
				pieceFlags = new byte[ count ];
				for( int n = 0; n < count; n++ )
				{
					pieceIds[ n ] = ( short )( data[ pos++ ] & 0xff );
					// Wide offsets are stored as shorts, otherwise as signed bytes
					if( ( flags & 0x400 ) != 0 )
					{
						pieceX[ n ] = readShort( data, pos );
						pos += 2;
						pieceY[ n ] = readShort( data, pos );
						pos += 2;
					}
					else
					{
						pieceX[ n ] = data[ pos++ ];
						pieceY[ n ] = data[ pos++ ];
					}
					pieceFlags[ n ] = data[ pos++ ];
				}

			}
			count = readShort( data, pos );
			pos += 2;
			if( count > 0 )
			{
				// Each group gives its piece count and the index of its first piece in the piece
				// arrays; a second pass then reads four bytes per group.
				groupSize = new short[ count ];
				groupX = new byte[ count ];
				groupY = new byte[ count ];
				groupW = new short[ count ];
				groupH = new short[ count ];
				groupStart = new short[ count ];
				for( int n = 0; n < count; n++ )
				{
					groupSize[ n ] = readShort( data, pos );
					pos += 2;
					groupStart[ n ] = readShort( data, pos );
					pos += 2;
				}

				for( int n = 0; n < count; n++ )
				{
					groupX[ n ] = data[ pos++ ];
					groupY[ n ] = data[ pos++ ];
					groupW[ n ] = ( short )( data[ pos++ ] & 0xff );
					groupH[ n ] = ( short )( data[ pos++ ] & 0xff );
				}

			}
			count = readShort( data, pos );
			pos += 2;
			if( count > 0 )
			{
				frameIds = new short[ count ];
				frameDuration = new byte[ count ];
				frameOffsetX = new byte[ count ];
				frameOffsetY = new byte[ count ];
				frameFlags = new byte[ count ];
				for( int n = 0; n < count; n++ )
				{
					// Each frame takes five bytes: group id, duration in ticks, signed x and y
					// offsets, and a flag byte whose low four bits are XORed into the draw
					// transform.
					frameIds[ n ] = ( short )( data[ pos++ ] & 0xff );
					frameDuration[ n ] = data[ pos++ ];
					frameOffsetX[ n ] = data[ pos++ ];
					frameOffsetY[ n ] = data[ pos++ ];
					frameFlags[ n ] = data[ pos++ ];
				}

			}
			count = readShort( data, pos );
			pos += 2;
			if( count > 0 )
			{
				animFrameCount = new short[ count ];
				animStart = new short[ count ];
				for( int n = 0; n < count; n++ )
				{
					// An animation is animFrameCount consecutive frames beginning at index
					// animStart.
					animFrameCount[ n ] = readShort( data, pos );
					pos += 2;
					animStart[ n ] = readShort( data, pos );
					pos += 2;
				}

			}
			int format = readShort( data, pos );
			pos += 2;
			paletteCount = data[ pos++ ] & 0xff;
			int colorCount = data[ pos++ ] & 0xff;
			currentPalette = 0;
			palettes = new short[ paletteCount ][];
			// A colour count of 0 stands for 256.
			if( colorCount == 0 )
				colorCount = 256;
			for( int p = 0; p < paletteCount; p++ )
			{
				palettes[ p ] = new short[ colorCount ];
				switch( format )
				{
					// Only this format reads colours, at two little-endian bytes each; under any
					// other format the palette arrays stay all zero.
					case 17476:
						for( short index = 0; index < colorCount; index++ )
						{
							palettes[ p ][ index ] = ( short )( ( data[ pos++ ] & 0xff ) + ( ( data[ pos++ ] & 0xff ) << 8 ) );
						}

						break;

					default:
						break;
				}
			}

			pixelFormat = readShort( data, pos );
			pos += 2;
			// The packed pixels of each module follow in module order, each with a 16-bit length
			// prefix.
			packedPixels = new byte[ moduleCount ][];
			for( int m = 0; m < moduleCount; m++ )
			{
				short size = readShort( data, pos );
				pos += 2;
				packedPixels[ m ] = new byte[ size ];
				System.arraycopy( data, pos, packedPixels[ m ], 0, size );
				pos += size;
			}

			resetLineSpacing();
			return;
		}
		catch( Exception exception )
		{
			// Any exception ends loading silently, and fields read before it keep their values.
			return;
		}
	}

	/**
	 * Only mode 4 changes anything. A negative firstGroup starts at group 0 and a negative lastGroup ends at the
	 * last group; the range is inclusive.
	 */
	public final void transformPieces( int firstGroup, int lastGroup, int mode )
	{
		if( mode == 0 )
			return;
		if( firstGroup < 0 )
			firstGroup = 0;
		if( lastGroup < 0 )
			lastGroup = groupX.length - 1;
		for( int l = firstGroup; l <= lastGroup; l++ )
		{
			// The pieces of group l are the index range from groupStart[l] up to end.
			int end = groupStart[ l ] + groupSize[ l ];
			if( mode == 4 )
			{
				// Rotate the pieces of the group by swapping their offsets
				for( int n = groupStart[ l ]; n < end; n++ )
				{
					int id = pieceIds[ n ];
					int oldX = pieceX[ n ];
					// The new x is minus the module height minus the old y, and the new y is the
					// old x, both cut to a byte. A piece at (3, 5) on a 10-high module moves to
					// (-15, 3). Each call turns the pieces again in place.
					pieceX[ n ] = ( short )( byte )( -heights[ id ] - pieceY[ n ] );
					pieceY[ n ] = ( short )( byte )oldX;
				}
			}
		}

	}

	/**
	 * Expands the module with the given palette into the shared scratch buffer, so the next decode
	 * overwrites it and callers must copy to keep it.
	 */
	private short[] decodeModule( int module, int paletteIndex )
	{
		short color = 0;
		int pos = 0;
		short pixels[] = scratch;
		short palette[] = palettes[ paletteIndex ];
		byte packed[] = packedPixels[ module ];
		int l = 0;
		// width × height pixels are written into scratch, so they must fit its 2048 shorts.
		int count = widths[ module ] * heights[ module ];
		switch( pixelFormat )
		{
			// Run-length encoded indices
			case 10225:
			{
				while( l < count )
				{
					// A byte above 127 starts a run: 0x83 then 0x05 writes three pixels of
					// palette[5]. A smaller byte is a single palette index.
					int value = packed[ pos++ ] & 0xff;
					if( value > 127 )
					{
						color = palette[ packed[ pos++ ] & 0xff ];
						for( int run = value - 128; run-- > 0; pixels[ l++ ] = color );
					}
					else
					{
						pixels[ l++ ] = palette[ value ];
					}
				}

				break;
			}

			// Two 4-bit indices per byte
			case 5632:
			{
				while( l < count )
				{
					// The high nibble comes first, so 0x5A yields palette[5] then palette[10].
					pixels[ l++ ] = palette[ ( packed[ pos ] >> 4 ) & 0xf ];
					pixels[ l++ ] = palette[ packed[ pos ] & 0xf ];
					pos++;
				}

				break;

			}

			// Four 2-bit indices per byte
			case 1024:
			{
				while( l < count )
				{
					// The most significant pair comes first, so 0xE4 yields palette[3], [2], [1],
					// then [0].
					pixels[ l++ ] = palette[ ( packed[ pos ] >> 6 ) & 3 ];
					pixels[ l++ ] = palette[ ( packed[ pos ] >> 4 ) & 3 ];
					pixels[ l++ ] = palette[ ( packed[ pos ] >> 2 ) & 3 ];
					pixels[ l++ ] = palette[ packed[ pos ] & 3 ];
					pos++;
				}

				break;
			}

			default:
				break;
		}
		return pixels;
	}


	public final void drawFrame( Graphics g, int animation, int frame, int x, int y, int transform, int offsetX, int offsetY )
	{
		int currentFrame = animStart[ animation ] + frame;
		// With bit 0x20, the frame's own offset is folded into offsetX and offsetY: added on a
		// flipped axis, subtracted otherwise. With offsetX 0, frameOffsetX 4 and no flip, the
		// group lands at x + 4.
		if( ( transform & 0x20 ) != 0 )
		{
			offsetX = ( transform & 1 ) != 0 ? offsetX + frameOffsetX[ currentFrame ] : offsetX - frameOffsetX[ currentFrame ];
			offsetY = ( transform & 2 ) != 0 ? offsetY + frameOffsetY[ currentFrame ] : offsetY - frameOffsetY[ currentFrame ];
		}
		// The frame's low flag bits are XORed with transform, so a mirrored frame drawn mirrored
		// comes out unmirrored.
		drawSprite( g, frameIds[ currentFrame ], x - offsetX, y - offsetY, transform ^ ( frameFlags[ currentFrame ] & 0xf ), offsetX, offsetY );
	}

	public final void drawSprite( Graphics g, int group, int x, int y, int transform, int offsetX, int offsetY )
	{
		short pieceCount = groupSize[ group ];
		for( int n = 0; n < pieceCount; n++ )
			drawPiece( g, group, n, x, y, transform, offsetX, offsetY );
	}

	private void drawPiece( Graphics g, int group, int index, int x, int y, int transform, int offsetX, int offsetY )
	{
		int piece = groupStart[ group ] + index;
		int flags = pieceFlags[ piece ] & 0xff;
		// Bit 1 mirrors horizontally and bit 2 vertically, by negating the piece offset.
		int px = ( transform & 1 ) != 0 ? x - pieceX[ piece ] : x + pieceX[ piece ];
		int py = ( transform & 2 ) != 0 ? y - pieceY[ piece ] : y + pieceY[ piece ];
		// The piece refers to a nested group instead of a module
		if( ( flags & 0x10 ) != 0 )
		{
			// A nested group inherits the position and the combined transform, so flips compose
			// down the tree.
			drawSprite( g, pieceIds[ piece ], px, py, transform ^ ( flags & 0xf ), offsetX, offsetY );
			return;
		}
		int id = pieceIds[ piece ];
		// A mirrored module also moves back by its own size, so it covers the mirrored span.
		// pieceX 2 and width 10 put it at x - 12, spanning x - 12 to x - 2 instead of x + 2 to x +
		// 12.
		if( ( transform & 1 ) != 0 )
			px -= widths[ id ];
		if( ( transform & 2 ) != 0 )
			py -= heights[ id ];
		drawModule( g, id, px, py, transform ^ ( flags & 0xf ) );
	}

	final void setCache( boolean enabled, byte from, byte to )
	{
		cacheEnabled = enabled;
		cacheFrom = from;
		cacheTo = to;
		if( cacheEnabled )
		{
			// The cache is indexed by palette, then module, and is kept across calls while
			// enabled.
			if( decodedCache == null )
				decodedCache = new short[ paletteCount ][ widths.length ][];
		}
		else
		{
			// Disabling drops every cached module and asks the VM to collect them.
			decodedCache = null;
			System.gc();
			Thread.yield();
		}
	}

	final void setCacheEnabled( boolean enabled )
	{
		// Passing -1 for both bounds lets drawBitmap cache any module.
		setCache( enabled, ( byte )-1, ( byte )-1 );
	}

	/**
	 * Decodes modules from to to (a negative to runs to the last module) in the given palette
	 * ahead of drawing, so they are drawn from the cache.
	 */
	final void setRange( int palette, int from, int to )
	{
		if( to < 0 )
			to = widths.length - 1;
		if( decodedCache == null )
			decodedCache = new short[ paletteCount ][ widths.length ][];
		for( int id = from < 0 ? 0 : from; id <= to; id++ )
		{
			int size = widths[ id ] * heights[ id ];
			// Modules already cached or with no pixels are skipped, so repeated calls only decode
			// new ones.
			if( decodedCache[ palette ][ id ] != null || size <= 0 )
				continue;
			decodedCache[ palette ][ id ] = new short[ size ];
			// decodeModule returns the shared scratch buffer, so each module is copied out before
			// the next decode.
			System.arraycopy( decodeModule( id, palette ), 0, decodedCache[ palette ][ id ], 0, size );
		}
	}

	/**
	 * setRange after transformPieces with the given mode over all groups.
	 */
	final void setRangeWithMode( int palette, int from, int to, int mode )
	{
		transformPieces( -1, -1, mode );
		setRange( palette, from, to );
	}

	/**
	 * Ends a run of setRange calls: frees what decoding left behind.
	 */
	final void prepare()
	{
		System.gc();
		Thread.yield();
	}

	/**
	 * Drops every decoded module; later draws decode again.
	 */
	final void dispose()
	{
		setCacheEnabled( false );
	}

	final void drawModule( Graphics graphics, int id, int x, int y, int transform )
	{
		drawBitmap( graphics, id, x, y, transform, 0 );
	}

	private void drawBitmap( Graphics graphics, int id, int x, int y, int transform, int anchor )
	{
		// drawWidth and drawHeight hold the module size in fields for this draw.
		drawWidth = widths[ id ];
		drawHeight = heights[ id ];
		if( drawWidth <= 0 || drawHeight <= 0 )
			return;
		// Anchor bits match the MIDP Graphics values: 8 right, 1 horizontal centre, 0x20 bottom, 2
		// vertical centre. drawModule passes 0, which means top left.
		if( ( anchor & 8 ) != 0 )
		{
			x -= drawWidth;
		}
		else
		{
			if( ( anchor & 1 ) != 0 )
				x -= drawWidth >> 1;
		}
		if( ( anchor & 0x20 ) != 0 )
		{
			y -= drawHeight;
		}
		else
		{
			if( ( anchor & 2 ) != 0 )
				y -= drawHeight >> 1;
		}

		// Cache clip rect
		clipX = graphics.getClipX();
		// The clip rectangle is stored in fields; the reject test after it runs only when
		// transform is 0.
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();

		// Skip if completely out of clip
		if( transform == 0 && ( x + drawWidth < clipX || y + drawHeight < clipY || x > clipX + clipWidth || y > clipY + clipHeight ) )
			return;

		// Get or decode pixels
		short pixels[];
		// The cache is read whenever it exists, even with cacheEnabled false, and the palette
		// index is bounds-checked first.
		if( decodedCache != null && currentPalette < decodedCache.length && decodedCache[ currentPalette ] != null && decodedCache[ currentPalette ][ id ] != null )
		{
			pixels = decodedCache[ currentPalette ][ id ];
		}
		else
		{
			pixels = decodeModule( id, currentPalette );
			// A module's packed data is kept once cached, as another palette or a dropped cache
			// decodes it again. The copy takes eight shorts past the pixel count from the scratch
			// buffer.
			if( cacheEnabled && ( cacheFrom == -1 || ( id >= cacheFrom && id <= cacheTo ) ) )
			{
				int size = widths[ id ] * heights[ id ] + 8;
				decodedCache[ currentPalette ][ id ] = new short[ size ];
				System.arraycopy( pixels, 0, decodedCache[ currentPalette ][ id ], 0, size );
				System.gc();
				Thread.yield();
			}
		}

		if( pixels == null )
			return;

		// Build transform mask
		int transfMask = 0;
		// Bit 1 maps to DirectGraphics.FLIP_HORIZONTAL (8192) and bit 2 to FLIP_VERTICAL (16384).
		// Bit 4 adds ROTATE_270 when bit 1 is clear and ROTATE_90 when it is set. The exception is
		// bits 1, 2 and 4 together, which give a vertical flip alone.
		if( ( transform & 1 ) != 0 )
			transfMask = 8192;
		if( ( transform & 2 ) != 0 )
			transfMask |= 16384;
		if( ( transform & 4 ) != 0 )
		{
			if( ( transform & 3 ) == 3 )
				transfMask = 16384;
			else if( ( transform & 1 ) == 0 )
				transfMask |= 270;
			else
				transfMask |= 90;
		}

		// Apply alpha mask
		if( alphaMask != 15 )
		{
			// Pixels are 4444 ARGB, so the top four bits are alpha; alphaMask 8 gives mask 0x8fff.
			// Cached pixels are masked in a copy in the scratch buffer, so the cache keeps them whole.
			if( pixels != scratch )
			{
				System.arraycopy( pixels, 0, scratch, 0, pixels.length );
				pixels = scratch;
			}
			short mask = ( short )( alphaMask << 12 | 0xfff );
			for( int i = pixels.length - 1; i >= 0; i-- )
				pixels[ i ] &= mask;
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics( graphics );
		// Pixels are drawn with transparency on, scan length drawWidth, in format 4444
		// (TYPE_USHORT_4444_ARGB).
		dg.drawPixels( pixels, true, 0, drawWidth, x, y, drawWidth, drawHeight, transfMask, 4444 );
	}

	public SpriteSheet()
	{
		// An alphaMask of 15 keeps every alpha bit, so drawBitmap skips masking.
		alphaMask = 15;
		charSpacing = 0;
		cacheEnabled = false;
		cacheFrom = -1;
		cacheTo = -1;
	}

	public final void setPalette( int palette )
	{
		currentPalette = palette;
	}

	public final void drawTextAligned( Graphics g, String s, int x, int y, int align, int palette )
	{
		// The palette is swapped only for this call and restored afterwards.
		int savedPalette = currentPalette;
		setPalette( palette );
		drawText( g, s, x, y, align );
		setPalette( savedPalette );
	}

	public final void drawText( Graphics g, String s, int x, int y, int align )
	{
		// Align 0 treats x, y as the top left, and drawString handles newlines itself.
		if( align == 0 )
		{
			drawString( g, s, x, y );
			return;
		}
		measureLines( s, -1, -1, true );
		lines = new String[ lineCount ];
		for( int i = 0; i < lineCount; i++ )
			lines[ i ] = getLine( s, i );
		// Bit 0x20 lifts the block by its full measured height, and bit 2 by half of it.
		if( ( align & 0x20 ) != 0 )
			y -= textHeight;
		if( ( align & 2 ) != 0 )
			y -= textHeight >> 1;
		if( ( align & 8 ) != 0 )
		{
			for( int i = 0; i < lineCount; i++ )
			{
				// Right alignment makes each line end at x.
				drawString( g, getLine( s, i ), x - lineWidths[ i ], y );
				y += lineSpacing;
			}

		}
		else if( ( align & 1 ) != 0 )
		{
			for( int j = 0; j < lineCount; j++ )
			{
				// Centring puts a 40-wide line at x = 100 from 80 to 120.
				drawString( g, getLine( s, j ), x - ( lineWidths[ j ] >> 1 ), y );
				y += lineSpacing;
			}

		}
		else
		{
			for( int k = 0; k < lineCount; k++ )
			{
				drawString( g, getLine( s, k ), x, y );
				y += lineSpacing;
			}

		}
	}

	public final String wrapText( String text, int width )
	{
		StringBuffer stringbuffer = new StringBuffer( text );
		textLength = stringbuffer.length();
		cursorX = 0;
		lastSpace = -1;
		int cursorXSaved = 0;
		int lastPaletteCode = -1;
		boolean lastIndented = false;
		// cursorX measures the current line with the same glyph widths as measureLines. A break
		// can only come at a space, a newline or the end, and it always lands on the last space
		// seen.
		for( charPos = 0; charPos < textLength; charPos++ )
		{
			char c;
			// A line beginning with '.' gets a space after the dot, and its continuation lines are
			// indented by two spaces.
			if( ( c = stringbuffer.charAt( charPos ) ) == '.' && ( charPos == 0 || stringbuffer.charAt( charPos - 1 ) == '\n' ) )
			{
				lastIndented = true;
				stringbuffer = stringbuffer.insert( charPos + 1, " " );
				textLength++;
			}
			if( c == '^' )
			{
				charPos++;
				// A ^ with a digit selects a palette. The value is remembered so breakLine repeats
				// it on the next line.
				lastPaletteCode = stringbuffer.charAt( charPos ) - 48;
				continue;
			}
			if( c > ' ' )
			{
				int glyph = charMap[ c ] & 0xff;
				short module = pieceIds[ glyph ];
				cursorX += widths[ module ] - pieceX[ module ] + pieceX[ 0 ];
				continue;
			}
			if( c == ' ' )
			{
				// Once the line has reached width, the space before the last word becomes the
				// break, and cursorX keeps only what followed that space. Because lastSpace must
				// be above 0, a space at index 0 is never used.
				if( cursorX >= width && lastSpace > 0 )
				{
					cursorX -= cursorXSaved;
					cursorXSaved = cursorX;
					breakLine( stringbuffer, lastPaletteCode, lastIndented );
				}
				else
				{
					cursorXSaved = cursorX;
					cursorX += widths[ 0 ] + pieceX[ 0 ];
				}
				lastSpace = charPos;
				continue;
			}
			if( c == '\n' )
			{
				if( cursorX >= width && lastSpace > 0 )
					breakLine( stringbuffer, lastPaletteCode, lastIndented );
				cursorX = 0;
				lastSpace = -1;
				lastIndented = false;
				lastPaletteCode = -1;
			}
		}

		// Example: with width 50, a glyph advance of 6 and a space advance of 4, "aaa bbb ccc"
		// reaches cursorX 62 at the end. The space at index 7 becomes a newline, giving "aaa bbb"
		// and "ccc".
		if( cursorX > width && lastSpace > 0 )
			breakLine( stringbuffer, lastPaletteCode, lastIndented );
		return new String( stringbuffer );
	}

	private void breakLine( StringBuffer stringbuffer, int lastPaletteCode, boolean lastIndented )
	{
		// The insertions come before charPos, so charPos, textLength and lastSpace move by two to
		// stay on the same characters. The indent then goes after the palette code.
		stringbuffer.setCharAt( lastSpace, '\n' );
		if( lastPaletteCode != -1 )
		{
			stringbuffer.insert( lastSpace + 1, "^" + String.valueOf( lastPaletteCode ) );
			charPos += 2;
			textLength += 2;
			lastSpace += 2;
		}
		if( lastIndented )
		{
			stringbuffer.insert( lastSpace + 1, "  " );
			textLength += 2;
			charPos += 2;
			// The width of the two indent spaces is carried into cursorX for the continuation
			// line.
			cursorX += 2 * ( widths[ 0 ] + pieceX[ 0 ] );
		}
	}

	void resetLineSpacing()
	{
		// Line spacing is the height of module 0.
		lineSpacing = heights[ 0 ];
	}

	public final void measureText( String s, int first, int last )
	{
		// Results go only to the static maxLineWidth, textHeight and lineCount.
		measureLines( s, first, last, false );
	}

	private void drawString( Graphics g, String s, int x, int y )
	{
		// y is shifted up by piece 0's y offset before drawing.
		y -= pieceY[ 0 ];
		int savedTextPal = currentPalette;
		int curX = x;
		int curY = y;
		int strLen = s.length();
		for( int i = 0; i < strLen; i++ )
		{
			char c;
			if( ( c = s.charAt( i ) ) == '^' )
			{
				i++;
				currentPalette = s.charAt( i ) - 48;
				continue;
			}
			if( c > ' ' )
			{
				int glyph = charMap[ c ] & 0xff;
				int module = pieceIds[ glyph ];
				// A glyph is piece number glyph of group 0. Its advance is the module width minus
				// that module's pieceX entry, plus pieceX[0] and charSpacing.
				drawPiece( g, 0, glyph, curX, curY, 0, 0, 0 );
				curX += widths[ module ] - pieceX[ module ] + pieceX[ 0 ] + charSpacing;
				continue;
			}
			if( c == ' ' )
			{
				curX += widths[ 0 ] + pieceX[ 0 ];
				continue;
			}
			if( c == '\n' )
			{
				curX = x;
				curY += lineSpacing;
			}
		}

		// Palette codes in the string last only for this call.
		currentPalette = savedTextPal;
	}

	/**
	 * Scans s from i to j inclusive, negative meaning the string's start or end. With storeWidths set,
	 * each line width goes into lineWidths, which holds at most 80 lines.
	 */
	private void measureLines( String s, int i, int j, boolean storeWidths )
	{
		lineCount = 0;
		maxLineWidth = 0;
		// textHeight starts at module 1's height and grows by lineSpacing for each newline.
		textHeight = heights[ 1 ];
		int curX = 0;
		int lineStart = i >= 0 ? i : 0;
		// From here, i is the last index to scan and j walks the string.
		i = j >= 0 ? j : s.length() - 1;
		int lastLineStart = lineStart;
		for( j = lineStart; j <= i; j++ )
		{
			char c;
			if( ( c = s.charAt( j ) ) == '^' )
			{
				j++;
				continue;
			}
			if( c > ' ' )
			{
				int glyph = charMap[ c ] & 0xff;
				int module = pieceIds[ glyph ];
				curX += widths[ module ] - pieceX[ module ] + pieceX[ 0 ];
				continue;
			}
			if( c == ' ' )
			{
				curX += widths[ 0 ] + pieceX[ 0 ];
				continue;
			}
			if( c == '\n' )
			{
				if( storeWidths )
				{
					lineWidths[ lineCount ] = curX;
					lastLineStart = j + 1;
				}
				lineCount++;
				if( maxLineWidth < curX )
					maxLineWidth = curX;
				curX = 0;
				textHeight += lineSpacing;
			}
		}

		if( storeWidths && lastLineStart <= j )
			lineWidths[ lineCount ] = curX;
		// The last line, which ends with the string rather than a newline, is counted here, so a
		// string without newlines gives lineCount 1.
		lineCount++;
		if( maxLineWidth < curX )
			maxLineWidth = curX;
		// Each glyph advance includes pieceX[0], and one of them is taken back off the widest
		// line.
		if( maxLineWidth > 0 )
			maxLineWidth -= pieceX[ 0 ];
	}

	/**
	 * Returns the given line without its newline; the last line runs to the end. For "ab\ncd", line 1 is
	 * "cd".
	 */
	static String getLine( String s, int line )
	{
		int lineEnd = 0;
		int lineStart = 0;
		for( int j = 0; j <= line; j++ )
		{
			lineStart = lineEnd;
			lineEnd = s.indexOf( '\n', lineEnd ) + 1;
		}

		if( --lineEnd == -1 )
			lineEnd = s.length();
		return s.substring( lineStart, lineEnd );
	}

	/**
	 * This array and the next are indexed by module id.
	 */
	short widths[];
	short heights[];
	/**
	 * Per piece: a module or group id, an offset, and a flag byte (0x10 marks a nested group, and
	 * the low four bits are a transform).
	 */
	short pieceIds[];
	short pieceX[];
	short pieceY[];
	byte pieceFlags[];
	short groupSize[];
	private byte groupX[];
	private byte groupY[];
	private short groupW[];
	private short groupH[];
	short groupStart[];
	short frameIds[];
	public byte frameDuration[];
	public byte frameOffsetX[];
	public byte frameOffsetY[];
	public byte frameFlags[];
	public short animFrameCount[];
	short animStart[];
	private short palettes[][];
	private int paletteCount;
	/**
	 * The palette drawBitmap uses; drawString and drawTextAligned change it only for the length of
	 * their call.
	 */
	int currentPalette;
	private short pixelFormat;
	private byte packedPixels[][];
	/**
	 * The top alpha bits kept on each drawn pixel; 15 keeps them all.
	 */
	byte alphaMask;
	/**
	 * Extra advance after each glyph, added in drawString only; measureLines and wrapText leave it
	 * out.
	 */
	byte charSpacing;
	boolean cacheEnabled;
	/**
	 * Decoded pixels by palette and module, or null when no cache exists.
	 */
	short decodedCache[][][];
	/**
	 * The inclusive module range drawBitmap may cache; -1 in cacheFrom means every module.
	 */
	byte cacheFrom;
	byte cacheTo;
	int drawWidth;
	int drawHeight;
	static int lineWidths[] = new int[ 80 ];
	// the lines of the text drawText measured last
	static String lines[];
	public static int maxLineWidth;
	public static int textHeight;
	public static int lineCount;
	public int lineSpacing;
	/**
	 * Maps a character code to its piece index in group 0, so it must be long enough for every
	 * character drawn.
	 */
	public static byte charMap[];
	static int textLength;
	static int cursorX;
	static int lastSpace;
	static int charPos;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;
	/**
	 * Shared by every sheet, and each decode overwrites it.
	 */
	static short scratch[] = new short[ 2048 ];
}
