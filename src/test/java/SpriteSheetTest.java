/*
 * Writes a sprite sheet byte by byte in little-endian order, loads it with SpriteSheet.load and
 * checks the parsed arrays in narrow and wide form. The wrapping test reuses the narrow sheet as
 * the font for wrapText, measureText and getLine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** SpriteSheet.load on a small hand-made sheet, and the text wrapping and measuring on it. */
public class SpriteSheetTest {
    /**
     * Bytes pile up across calls, so a second sheet needs a new instance, as the wide one is
     * built.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * write keeps the low 8 bits, so -1 is stored as 0xff.
     */
    private SpriteSheetTest b(int... values) {
        for (int v : values) {
            out.write(v);
        }
        return this;
    }

    /**
     * Each value goes out low byte first: 0x400 is written 00 04 and -3 is written fd ff.
     */
    private SpriteSheetTest s(int... values) {
        for (int v : values) {
            b(v, v >> 8);
        }
        return this;
    }

    /** Modules 4x10, 6x8, 200x3; piece 2 at (-3, 5), or (300, -2) as wide offsets. */
    SpriteSheet sheet(boolean wide) {
        // 0x400 in the second short marks the wide form, whose piece offsets are shorts instead of
        // bytes.
        s(0).s(wide ? 0x400 : 0, 0).s(3).b(4, 10, 6, 8, 200, 3).s(3);
        // Each piece is an id, an x and a y offset, then a zero byte; in narrow form -3 goes out
        // as the byte 0xfd and must be read back as -3.
        for (int[] p : new int[][] { { 1, 0, 0 }, { 0, 0, 0 }, wide ? new int[] { 2, 300, -2 } : new int[] { 2, -3, 5 } }) {
            b(p[0]);
            if (wide) {
                s(p[1], p[2]);
            } else {
                b(p[1], p[2]);
            }
            b(0);
        }
        s(1).s(2, 0).b(-1, 2, 200, 9);
        s(2).b(0, 2, -5, 7, 1).b(1, 1, 0, 0, 0);
        s(1).s(2, 0);
        // The two palettes of two colours each make 0xf789 the first colour of palette 1.
        s(0x4444).b(2, 2).s(0xf123, 0xf456, 0xf789, 0xfabc);
        // Three pixel blocks of 10, 12 and 150 zero bytes; the last one's length is checked.
        s(0x400).s(10).b(new int[10]).s(12).b(new int[12]).s(150).b(new int[150]);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(out.toByteArray(), 0);
        return sheet;
    }

    @Test
    public void load() {
        SpriteSheet narrow = sheet(false);
        assertArrayEquals(new short[] { 4, 6, 200 }, narrow.widths);
        assertArrayEquals(new short[] { 10, 8, 3 }, narrow.heights);
        assertArrayEquals(new short[] { 1, 0, 2 }, narrow.pieceIds);
        assertEquals(-3, narrow.pieceX[2]);
        assertEquals(5, narrow.pieceY[2]);
        assertEquals(2, narrow.groupSize[0]);
        assertArrayEquals(new short[] { 0, 1 }, narrow.frameIds);
        assertArrayEquals(new byte[] { 2, 1 }, narrow.frameDuration);
        assertArrayEquals(new byte[] { -5, 0 }, narrow.frameOffsetX);
        assertArrayEquals(new byte[] { 7, 0 }, narrow.frameOffsetY);
        assertArrayEquals(new byte[] { 1, 0 }, narrow.frameFlags);
        assertEquals(2, narrow.animFrameCount[0]);
        assertEquals(0, narrow.animStart[0]);
        assertEquals(10, narrow.lineSpacing);
        short[][] palettes = (short[][]) Emulator.get(narrow, "palettes");
        assertEquals((short) 0xf789, palettes[1][0]);
        assertEquals(150, ((byte[][]) Emulator.get(narrow, "packedPixels"))[2].length);
        SpriteSheet wide = new SpriteSheetTest().sheet(true);
        assertEquals(300, wide.pieceX[2]);
        assertEquals(-2, wide.pieceY[2]);
        assertEquals(2, wide.animFrameCount[0]);
        assertEquals(10, wide.lineSpacing);
    }

    @Test
    public void wrapping() {
        SpriteSheet font = sheet(false);
        // charMap is static, so this table stays set for later tests in the same run.
        SpriteSheet.charMap = new byte[256];
        // At width 20 each word gets its own line; at 100 all fit on one.
        assertEquals("aaa\nbbb\nccc", font.wrapText("aaa bbb ccc", 20));
        assertEquals("aaa bbb ccc", font.wrapText("aaa bbb ccc", 100));
        // A leading ^1 is repeated on every wrapped line, and a leading dot indents the following
        // lines by two spaces.
        assertEquals("^1aaa\n^1bbb\n^1ccc", font.wrapText("^1aaa bbb ccc", 20));
        assertEquals(". aa\n  bb\n  cc", font.wrapText(".aa bb cc", 30));
        // measureText leaves its results in static fields.
        font.measureText("aaa\nbbbb", -1, -1);
        assertEquals(2, SpriteSheet.lineCount);
        assertEquals(24, SpriteSheet.maxLineWidth);
        assertEquals(18, SpriteSheet.textHeight);
        assertEquals("cd", SpriteSheet.getLine("ab\ncd", 1));
    }
}
