/*
 * Tests that need the running game boot it once to the main menu and freeze it, so the loop stops
 * changing statics, then read, write and call the emulator's GameCanvas by name through e; the
 * resource checks read the data GenerateData writes, and stop ends the loop after the last test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules that need the game's resources, record stores, canvas or app properties: one game, booted
 * to the main menu in MicroEmulator and then held, serves them all.
 */
public class DataTest {
    private static Emulator e;

    @BeforeClass
    public static void boot() throws Exception {
        e = Emulator.boot(false).menu();
        e.freeze();
    }

    @AfterClass
    public static void stop() throws Exception {
        e.stop();
    }

    @Test
    public void keyMasks() {
        // Soft keys, arrows and FIRE map to single high bits (soft left 0x8000, FIRE 0x200000),
        // '#' and '*' to 0x400 and 0x800, and each digit d to 1 << d, so '8' gives 256.
        int[] codes = { -6, -7, -1, -3, -4, -2, -5, '#', '*', '0', '1', '2', '4', '5', '6', '8', '9' };
        int[] masks = { 0x8000, 0x4000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400, 0x800, 1, 2, 4, 16,
                32, 64, 256, 512 };
        for (int k = 0; k < codes.length; k++) {
            assertEquals("key " + codes[k], masks[k], e.call("getKeyMask", codes[k]));
        }
    }

    private byte[] resource(int n) {
        return (byte[]) e.call("readResource", n);
    }

    /**
     * SpriteSheetTest's sheet drawn on the emulator's display: module 0 is 4x10 of colour 0, 0xf123
     * in palette 0 and 0xf789 in palette 1.
     */
    @Test
    public void spriteDrawing() {
        SpriteSheet sheet = new SpriteSheetTest().sheet(false);
        Image image = Image.createImage(30, 30);
        int[] pixel = new int[1];
        // With the cache on, the draw after setPalette(1) must still show palette 1: 0xf789 widens
        // nibble by nibble to 0xff778899.
        sheet.setCacheEnabled(true);
        sheet.drawModule(image.getGraphics(), 0, 0, 0, 0);
        sheet.setPalette(1);
        sheet.drawModule(image.getGraphics(), 0, 0, 0, 0);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff778899, pixel[0]);
        // After a draw with alphaMask 8, resetting it to 15 and drawing onto a fresh image must
        // again give opaque 0xff778899.
        sheet.alphaMask = 8;
        sheet.drawModule(image.getGraphics(), 0, 0, 0, 0);
        sheet.alphaMask = 15;
        image = Image.createImage(30, 30);
        sheet.drawModule(image.getGraphics(), 0, 0, 0, 0);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff778899, pixel[0]);
        // A second animation made of frame 1, which has no offset, unlike frame 0 at (-5, 7).
        sheet.animStart = new short[] { 0, 1 };
        // Animation 1 starts at frame index 1 and runs one frame, so the pixel at the animator's
        // own position (10, 10) must carry palette 1.
        sheet.animFrameCount = new short[] { 2, 1 };
        sheet.frameIds[1] = 0;
        Animator animator = new Animator(sheet);
        animator.play(1, false);
        animator.setPosition(10, 10);
        animator.draw((image = Image.createImage(30, 30)).getGraphics());
        image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0xff778899, pixel[0]);
    }

    @Test
    public void resourcesAndTexts() {
        assertEquals(87, e.i("resourceCount"));
        // Text table 76 begins with its count 10, big-endian, then its first entry's length 4, for
        // "1000".
        assertArrayEquals(new byte[] { 0, 10, 0, 4 }, Arrays.copyOf(resource(76), 4));
        assertEquals("MThd", new String(resource(27), 0, 4));
        assertEquals("PNG", new String(resource(43), 1, 3));
        assertEquals(256, resource(75).length);
        byte[] last = resource(86);
        assertEquals("RIFF", new String(last, 0, 4));
        // readInt reads little-endian here, and the RIFF size field at offset 4 equals the file
        // length less the 8 bytes of "RIFF" and that field.
        assertEquals(last.length - 8, e.call("readInt", last, 4));
        // Id (t + 1) * 1000 + e is entry e of table t counted from 0: 7001 is table 6's entry 1,
        // 8036 table 7's last of 37, and 999 gives the empty string.
        assertEquals("1000", e.call("getText", 1000));
        assertEquals("7001", e.call("getText", 7001));
        assertEquals("8036", e.call("getText", 8036));
        assertEquals("", e.call("getText", 999));
        // Under text bank 1 the same id gives the empty string; bank 0 is restored for later
        // tests.
        e.call("setTextBank", 1);
        assertEquals("", e.call("getText", 1000));
        e.call("setTextBank", 0);
    }

    @Test
    public void records() {
        byte[][] grid = (byte[][]) e.get("levelGrid");
        for (int k = 0; k < 35; k++) {
            grid[k / 5][k % 5] = (byte) (k % 6);
        }
        Object[][] career = { { "unlockedSections", 0x55 }, { "savedSection", 3 }, { "savedMatch", 2 }, { "money", 123456 },
                { "points", -7 }, { "shownHints", 0x0123456789abcdefL }, { "prizesRevealed", 0x1f },
                { "prizesCashed", 5 }, { "rewardsTaken", 0x40 } };
        for (Object[] f : career) {
            e.set((String) f[0], f[1]);
        }
        e.set("hasCareer", true);
        e.call("saveProgress");
        // The progress record is 57 bytes and ends with the rewardsTaken byte.
        byte[] stored = (byte[]) e.call("readRecord", "GLDFP");
        assertEquals(57, stored.length);
        assertEquals(0x40, stored[56]);
        for (Object[] f : career) {
            e.set((String) f[0], 0);
        }
        // Zeroed fields and a changed cell show that loadProgress restores both, cell (6, 4) back
        // to 34 % 6 = 4.
        grid[6][4] = 9;
        assertTrue((Boolean) e.call("loadProgress"));
        for (Object[] f : career) {
            assertEquals(f[0].toString(), ((Number) f[1]).longValue(), ((Number) e.get((String) f[0])).longValue());
        }
        assertEquals(34 % 6, grid[6][4]);
        e.set("hasCareer", false);
        e.call("saveProgress");
        assertFalse((Boolean) e.call("loadProgress"));

        Object[][] profile = { { "playerName", "Ann" }, { "nickname", "Bob Ray" }, { "difficultySetting", 2 },
                { "personality", 1 }, { "avatarPalette", 4 }, { "badge", 3 }, { "hintsOn", false },
                { "fastPlay", true }, { "vibrationOn", false }, { "showNewBadge", true } };
        for (Object[] f : profile) {
            e.set((String) f[0], f[1]);
        }
        e.call("saveProfile");
        e.set("playerName", "x");
        e.set("nickname", "y");
        e.set("fastPlay", false);
        e.set("showNewBadge", false);
        e.set("badge", 0);
        // Scrambled fields must come back from the profile record; values compare as strings, so
        // names, ints and booleans share one check.
        assertTrue((Boolean) e.call("loadProfile"));
        for (Object[] f : profile) {
            assertEquals(f[0].toString(), f[1].toString(), e.get((String) f[0]).toString());
        }
        assertEquals(10, ((byte[]) e.call("readRecord", "GLDFC")).length - 8);
    }

    @Test
    public void roundSlots() throws Exception {
        Object[] cards = (Object[]) e.get("cards");
        Class<?> board = e.type("Board");
        // Board and the cards come from the emulator's class loader, so the hand is built and
        // filled by reflection on that class, not the test's own Board.
        Object hand = board.getConstructor().newInstance();
        java.lang.reflect.Method add = board.getMethod("add", cards.getClass().getComponentType(), int.class);
        for (int index : new int[] { 5, 13, 12 }) {
            add.invoke(hand, cards[index], 0);
        }
        byte[] data = new byte[8];
        // writeBoard returns the byte count: 3, then the cards in the order added; readBoard adds
        // them in that order again, so the copy walks 12, 13, 5 like the hand.
        assertEquals(4, e.call("writeBoard", data, 0, hand, false));
        assertArrayEquals(new byte[] { 3, 5, 13, 12 }, Arrays.copyOf(data, 4));
        Object copy = board.getConstructor().newInstance();
        assertEquals(4, e.call("readBoard", data, 0, copy));
        Object n = Emulator.get(copy, "head");
        for (int index : new int[] { 12, 13, 5 }) {
            assertEquals((byte) index, Emulator.get(n, "index"));
            n = Emulator.get(n, "next");
        }
        // Under rule variant 5 with the last argument true, card 13's flags byte follows it,
        // making 5 bytes; variant 0 is restored afterwards.
        e.set("ruleVariant", 5);
        assertEquals(5, e.call("writeBoard", data, 0, hand, true));
        assertArrayEquals(new byte[] { 3, 5, 13, (byte) Emulator.get(cards[13], "flags"), 12 },
                Arrays.copyOfRange(data, 0, 5));
        e.set("ruleVariant", 0);
    }

    /** The "more games" items from the URL-* properties: missing or empty, "NO", "DEL", a URL. */
    @Test
    public void linkMenuProperties() throws Exception {
        String[] keys = { "URL-ASP3", "URL-PSOL", "URL-BBRK", "URL-WH", "URL-BS", "URL-CARDSPUZZLES", "URL-OPERATOR" };
        String[][] cases = { { " http://a/ ", "del", "", null, "NO", "http://c/", "DEL" },
                { "No", null, " Del ", "", " no", null, null }, { "DEL", "DEL", "DEL", null, null, null, null } };
        String[] listed = { "0=http://a/ 2=null 3=[http://c/] ", "0=null 1=null ", "" };
        for (int c = 0; c < cases.length; c++) {
            e.properties.clear();
            for (int k = 0; k < keys.length; k++) {
                if (cases[c][k] != null) {
                    e.properties.put(keys[k], cases[c][k]);
                }
            }
            Emulator.invoke(e.type("LinkMenu"), "readAppProperties");
            String items = "";
            // Items below 3 print their property value; item 3 prints the first row of sub-values,
            // cut to subCount.
            for (int k = 0; k < (int) e.get("LinkMenu", "itemCount"); k++) {
                int item = ((int[]) e.get("LinkMenu", "enabledItems"))[k];
                items += item + "=" + (item < 3 ? ((String[]) e.get("LinkMenu", "appPropertyValues"))[item]
                        : Arrays.toString(Arrays.copyOf(((String[][]) e.get("LinkMenu", "subValues"))[0],
                                (int) e.get("LinkMenu", "subCount")))) + " ";
            }
            assertEquals(listed[c], items);
            assertEquals(c < 2, e.get("LinkMenu", "enabled"));
        }
        e.properties.clear();
    }
}
