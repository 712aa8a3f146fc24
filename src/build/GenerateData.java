import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder game data: the resource pack "/0" (87 resources) and "/dataIGP" (the
 * "more games" menu). Everything is blank: sprite sheets and images are one flat colour, sounds
 * are silent and every text is its own id. Formats: GameCanvas.loadResourceIndex/getText,
 * SpriteSheet.load and LinkMenu.loadStep.
 *
 * Run from the project root: java src/build/GenerateData.java target/classes
 */
public class GenerateData
{
	/**
	 * Sprite sheets 0-26, the least the code uses on each: modules, groups, animations, frames per
	 * animation, palettes. Sheets with no use of a section still get one, so no array stays null.
	 */
	static final int[][] SHEETS = {
		{ 39, 1, 5, 2, 1 },  // 0 tiles: modules 0-38, animations 0-4, animation 0 shows tiles from frame 1
		{ 1, 4, 1, 1, 1 },   // 1 dialog corners: groups 0-3
		{ 1, 2, 1, 1, 1 },   // 2 table frame: groups 0, 1
		{ 2, 1, 1, 1, 2 },   // 3 list font: modules 0, 1 (space and line height), palettes 0, 1
		{ 2, 1, 1, 1, 1 },   // 4 small font
		{ 2, 1, 1, 1, 4 },   // 5 large font: palettes 0-3
		{ 1, 55, 1, 1, 1 },  // 6 logo: group 54, animation 0
		{ 1, 1, 5, 1, 5 },   // 7 opponent figure: animations 0-4, palettes 0, 1, 3, 4
		{ 1, 1, 5, 1, 3 },   // 8 palettes 1, 2
		{ 1, 1, 5, 1, 5 },   // 9 palettes 0, 1, 4
		{ 1, 1, 5, 1, 2 },   // 10 palettes 0, 1
		{ 2, 84, 8, 1, 1 },  // 11 match slots: modules 0, 1, groups 0-8 and 80-83, animations 0-7
		{ 7, 23, 12, 1, 1 }, // 12 table UI: modules 5, 6, groups up to 22, animations 0-11
		{ 1, 1, 32, 4, 1 },  // 13 tile paths: animations 0-31 read as tables of at least 4 points
		{ 8, 11, 6, 7, 1 },  // 14 career map: modules 0, 3, groups up to 10, animation 5 = 7 positions
		{ 4, 2, 1, 1, 2 },   // 15-21 section art: groups 0, 1, palettes 0, 1, modules 0-3 pre-decoded
		{ 4, 2, 1, 1, 2 },
		{ 4, 2, 1, 1, 2 },
		{ 4, 2, 1, 1, 2 },
		{ 4, 2, 1, 1, 2 },
		{ 4, 2, 1, 1, 2 },
		{ 4, 2, 1, 1, 2 },
		{ 16, 23, 6, 1, 1 }, // 22 common: module 15, groups up to 22, animations 0-5
		{ 1, 2, 4, 8, 5 },   // 23 avatar: groups 0, 1, animation 1 of 8 frames (the tile leaves the hand on frame 6), animation 3 lands on frame 1
		{ 1, 2, 1, 1, 1 },   // 24 screen frame: groups 0, 1
		{ 4, 1, 1, 1, 1 },   // 25 badges: modules 0-3
		{ 1, 1, 1, 1, 2 },   // 26 menu backdrop: group 0, palettes 0, 1
	};

	/** Image sizes (width, height) for resources 43-74, by range. */
	static int[] imageSize( int n )
	{
		if( n <= 61 )
			return new int[] { 40, 60 }; // 43-58 opponent portraits, 59-61 dialog portraits
		if( n == 62 )
			return new int[] { 8, 8 };   // "new" badge
		if( n <= 67 )
			return new int[] { 40, 40 }; // prizes
		return new int[] { 176, 195 };   // 68-74 table backgrounds
	}

	/** Text tables 76-83: entry counts, one past the highest id read in each. */
	static final int[] TEXTS = { 10, 110, 119, 89, 28, 37, 18, 37 };

	/** Module side in pixels: 8x8 at 2 bits a pixel is 16 bytes. */
	static final int SIDE = 8;

	public static void main( String[] args ) throws IOException
	{
		File dir = new File( args.length > 0 ? args[ 0 ] : "target/classes" );
		dir.mkdirs();
		Files.write( new File( dir, "0" ).toPath(), resourcePack() );
		Files.write( new File( dir, "dataIGP" ).toPath(), linkMenuData() );
	}

	static byte[] resourcePack() throws IOException
	{
		String[] names = new String[ 87 ];
		byte[][] data = new byte[ 87 ][];
		for( int n = 0; n < 87; n++ )
		{
			if( n <= 26 )
			{
				names[ n ] = "sheet" + n;
				data[ n ] = sheet( SHEETS[ n ], grey4444( n ) );
			}
			else if( n <= 42 )
			{
				names[ n ] = "midi" + n;
				data[ n ] = midi();
			}
			else if( n <= 74 )
			{
				names[ n ] = "png" + n;
				int[] size = imageSize( n );
				data[ n ] = png( size[ 0 ], size[ 1 ], n );
			}
			else if( n == 75 )
			{
				names[ n ] = "charmap"; // every character is glyph 0 of the font sheets
				data[ n ] = new byte[ 256 ];
			}
			else if( n <= 83 )
			{
				names[ n ] = "text" + n;
				data[ n ] = textTable( n - 76 );
			}
			else
			{
				names[ n ] = "wav" + n;
				data[ n ] = wav();
			}
		}
		// Index, big-endian: byte count of the rest of the index, resource count, text table
		// count, then per resource a name, its size and its file number (all in file 0).
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( index );
		out.writeShort( 87 );
		out.writeByte( TEXTS.length );
		for( int n = 0; n < 87; n++ )
		{
			out.writeUTF( names[ n ] );
			out.writeShort( data[ n ].length );
			out.writeByte( 0 );
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		out = new DataOutputStream( file );
		out.writeInt( index.size() );
		index.writeTo( file );
		for( int n = 0; n < 87; n++ )
			out.write( data[ n ] );
		return file.toByteArray();
	}

	/** Sprite sheet, little-endian; see SpriteSheet.load. */
	static byte[] sheet( int[] counts, int color ) throws IOException
	{
		int modules = counts[ 0 ], groups = counts[ 1 ], anims = counts[ 2 ], frames = counts[ 3 ], palettes = counts[ 4 ];
		int pieces = Math.max( modules, groups );
		Le out = new Le();
		out.s16( 0 );
		out.s32( 0 ); // flags: piece offsets are single bytes
		out.s16( modules );
		for( int m = 0; m < modules; m++ )
		{
			out.u8( SIDE );
			out.u8( SIDE );
		}
		out.s16( pieces ); // piece p shows module p % modules at (0, 0)
		for( int p = 0; p < pieces; p++ )
		{
			out.u8( p % modules );
			out.u8( 0 );
			out.u8( 0 );
			out.u8( 0 );
		}
		out.s16( groups ); // group g is piece g alone
		for( int g = 0; g < groups; g++ )
		{
			out.s16( 1 );
			out.s16( g );
		}
		for( int g = 0; g < groups; g++ )
		{
			out.u8( 0 );
			out.u8( 0 );
			out.u8( SIDE );
			out.u8( SIDE );
		}
		out.s16( frames ); // every frame shows group 0; frame 1 lasts 2 ticks, the others 1
		for( int f = 0; f < frames; f++ )
		{
			out.u8( 0 );
			out.u8( f == 1 ? 2 : 1 );
			out.u8( 0 );
			out.u8( 0 );
			out.u8( 0 );
		}
		out.s16( anims ); // every animation plays all frames from frame 0
		for( int a = 0; a < anims; a++ )
		{
			out.s16( frames );
			out.s16( 0 );
		}
		out.s16( 0x4444 ); // ARGB4444 palettes of one colour
		out.u8( palettes );
		out.u8( 1 );
		for( int p = 0; p < palettes; p++ )
			out.s16( color );
		out.s16( 0x0400 ); // 2 bits a pixel: all zero bytes, colour 0
		for( int m = 0; m < modules; m++ )
		{
			out.s16( SIDE * SIDE / 4 );
			out.write( new byte[ SIDE * SIDE / 4 ] );
		}
		return out.toByteArray();
	}

	/** Text table t, big-endian: count, then per entry a length and ISO-8859-1 bytes. */
	static byte[] textTable( int t ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( TEXTS[ t ] );
		for( int e = 0; e < TEXTS[ t ]; e++ )
		{
			byte[] text = String.valueOf( ( t + 1 ) * 1000 + e ).getBytes( "ISO-8859-1" );
			out.writeShort( text.length );
			out.write( text );
		}
		return bytes.toByteArray();
	}

	/** Standard MIDI file, format 0, one track: a quarter note of rest, then end of track. */
	static byte[] midi()
	{
		return new byte[] {
			'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, ( byte )0xFF, 0x2F, 0 };
	}

	/** RIFF WAVE, 16-bit mono PCM at 8000 Hz, 400 silent samples (50 ms). */
	static byte[] wav() throws IOException
	{
		int samples = 400, dataBytes = samples * 2;
		Le out = new Le();
		out.write( "RIFF".getBytes( "US-ASCII" ) );
		out.s32( 36 + dataBytes );
		out.write( "WAVEfmt ".getBytes( "US-ASCII" ) );
		out.s32( 16 );
		out.s16( 1 );        // PCM
		out.s16( 1 );        // mono
		out.s32( 8000 );     // sample rate
		out.s32( 16000 );    // bytes a second
		out.s16( 2 );        // bytes a sample
		out.s16( 16 );       // bits a sample
		out.write( "data".getBytes( "US-ASCII" ) );
		out.s32( dataBytes );
		out.write( new byte[ dataBytes ] );
		return out.toByteArray();
	}

	/**
	 * "/dataIGP", little-endian: resource count, offsets into the data area (one past the last
	 * resource too), then the resources: 0 texts, 1 font, 2 seven icons, 3-5 item images, 6 four
	 * sub-item images.
	 */
	static byte[] linkMenuData() throws IOException
	{
		byte[][] res = new byte[ 7 ][];
		// Nine text segments (item captions 0-3, box text 4, sub-item labels 5-8), each its own
		// number followed by a byte that is never drawn.
		int segments = 9;
		Le text = new Le();
		text.s16( 0 );
		text.s16( segments * 2 );
		for( int s = 0; s < segments; s++ )
		{
			text.u8( '0' + s );
			text.u8( 0 );
		}
		text.s16( 0 );
		text.s16( segments );
		for( int s = 0; s < segments - 1; s++ )
			text.s16( s * 2 + 2 );
		res[ 0 ] = text.toByteArray();
		// Font: one paletted PNG (LinkMenu recolours palette entry 1), then 5-byte glyph entries
		// (character, x, y, width, height): every digit is the whole 6x8 image.
		Le font = new Le();
		font.image( png( 6, 8, 100 ) );
		font.s16( segments * 5 );
		for( int s = 0; s < segments; s++ )
		{
			font.u8( '0' + s );
			font.u8( 0 );
			font.u8( 0 );
			font.u8( 6 );
			font.u8( 8 );
		}
		res[ 1 ] = font.toByteArray();
		res[ 2 ] = images( 7, 8, 101 );      // arrows, back and confirm icons, default item image
		res[ 3 ] = images( 1, 48, 102 );     // item images 0-2
		res[ 4 ] = images( 1, 48, 103 );
		res[ 5 ] = images( 1, 48, 104 );
		res[ 6 ] = images( 4, 16, 105 );     // sub-item images 0-3
		Le out = new Le();
		out.s16( res.length + 1 );
		int offset = 0;
		for( int i = 0; i < res.length; i++ )
		{
			out.s32( offset );
			offset += res[ i ].length;
		}
		out.s32( offset );
		for( int i = 0; i < res.length; i++ )
			out.write( res[ i ] );
		return out.toByteArray();
	}

	/** count square PNGs of the given side, each after its 16-bit length. */
	static byte[] images( int count, int side, int seed ) throws IOException
	{
		Le out = new Le();
		for( int i = 0; i < count; i++ )
			out.image( png( side, side, seed ) );
		return out.toByteArray();
	}

	/** Opaque grey, one of eight shades picked by n, as ARGB4444. */
	static int grey4444( int n )
	{
		return 0xF000 | 0x111 * ( 4 + n % 8 );
	}

	/**
	 * PNG of one flat colour: 8-bit indexed, a palette of two entries (the colour and black),
	 * every pixel index 0.
	 */
	static byte[] png( int width, int height, int n ) throws IOException
	{
		int grey = 0x11 * ( 4 + n % 8 );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.write( new byte[] { ( byte )0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' } );
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream( header );
		h.writeInt( width );
		h.writeInt( height );
		h.write( new byte[] { 8, 3, 0, 0, 0 } ); // bit depth 8, indexed colour
		chunk( out, "IHDR", header.toByteArray() );
		chunk( out, "PLTE", new byte[] { ( byte )grey, ( byte )grey, ( byte )grey, 0, 0, 0 } );
		// Each row is a filter byte (0) and width zero indices.
		Deflater deflater = new Deflater( Deflater.BEST_COMPRESSION );
		deflater.setInput( new byte[ ( width + 1 ) * height ] );
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		while( !deflater.finished() )
			packed.write( buffer, 0, deflater.deflate( buffer ) );
		deflater.end();
		chunk( out, "IDAT", packed.toByteArray() );
		chunk( out, "IEND", new byte[ 0 ] );
		return bytes.toByteArray();
	}

	static void chunk( DataOutputStream out, String type, byte[] data ) throws IOException
	{
		byte[] typeBytes = type.getBytes( "US-ASCII" );
		CRC32 crc = new CRC32();
		crc.update( typeBytes );
		crc.update( data );
		out.writeInt( data.length );
		out.write( typeBytes );
		out.write( data );
		out.writeInt( ( int )crc.getValue() );
	}

	/** Little-endian writer. */
	static class Le extends ByteArrayOutputStream
	{
		void u8( int v )
		{
			write( v & 0xFF );
		}

		void s16( int v )
		{
			u8( v );
			u8( v >> 8 );
		}

		void s32( int v )
		{
			s16( v );
			s16( v >> 16 );
		}

		/** A PNG after its 16-bit length, as LinkMenu.readImage reads it. */
		void image( byte[] png )
		{
			s16( png.length );
			write( png, 0, png.length );
		}
	}
}
