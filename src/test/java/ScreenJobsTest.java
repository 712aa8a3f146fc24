/*
 * Drives the game through each screen that needs no match, each test booting a fresh emulator into
 * the shared field that the base class stops after the test. A test steps through a screen by
 * pressing keys, waiting until the game reaches the given state numbers, and asserting on game
 * fields read by name, on the text ids of the open list, or on record stores. Several tests set
 * game fields directly before opening a screen, so a case such as a revealed prize or a known text
 * is reached without playing up to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The jobs that need no match, each from the game's start in MicroEmulator. */
public class ScreenJobsTest extends Jobs {
    /** Job 1: logo (0), loading (1), "enable sound?" (3), the title, a key, the main menu (2). */
    @Test
    public void start() throws Exception {
        // pacedStart is static, so it is turned off again in finally; otherwise a failing start
        // would leave it on for the tests that follow.
        Emulator.pacedStart = true;
        try {
            e = Emulator.start();
        } finally {
            Emulator.pacedStart = false;
        }
        // Only a change of currentState is added, so polls seeing 0, 0, 1, 1, 3 give [0, 1, 3] and
        // the assertion below checks the order with no state in between.
        List<Integer> states = new ArrayList<Integer>();
        e.until("the sound prompt", () -> {
            int s = e.i("currentState");
            if (states.isEmpty() || states.get(states.size() - 1) != s) {
                states.add(s);
            }
            return s == 3;
        });
        assertEquals(Arrays.asList(0, 1, 3), states);
        e.dialog();
        e.key(FIRE);
        // FIRE answers the sound prompt; RIGHT then leaves the title for the main menu.
        e.waitFor(2, 0);
        e.key(RIGHT);
        e.waitFor(2, 1);
        assertArrayEquals(new int[] { 8002, 8017, 8004, 8008, 8009 }, list(5));
    }

    /** Job 2: each entry opens its screen and comes back; Exit asks, and Yes ends the MIDlet. */
    @Test
    public void mainMenu() throws Exception {
        e = Emulator.boot(false).menu();
        // Each entry is opened, its state awaited, and SOFT_RIGHT brings the menu back to state 2,
        // sub-state 1.
        e.select(8002);
        e.waitFor(8);
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        e.select(8017);
        // The prize room loads resources first, so loaded() must pass before its state is awaited.
        e.loaded();
        e.waitFor(12);
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        e.select(8004);
        e.waitFor(13);
        // Back is only pressed once LinkMenu has reached its state 1.
        e.until("the links", () -> (int) e.get("LinkMenu", "state") == 1);
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        e.select(8008);
        e.waitFor(5);
        e.dialog();
        // Options opened from the menu keep state 2 as the state they return to.
        assertEquals(2, e.call("getPreviousState"));
        e.key(SOFT_RIGHT);
        e.waitFor(2);
        assertEquals(0, e.i("stateStackTop"));
        // The first Exit is answered with FIRE and the menu comes back, so the first choice keeps
        // the game; the second time LEFT moves to the other choice before FIRE.
        e.select(8009);
        e.waitFor(2, 2);
        e.dialog();
        e.key(FIRE);
        e.waitFor(2, 1);
        e.select(8009);
        e.dialog();
        e.key(LEFT, FIRE);
        // The MIDlet stops the emulator itself, and only then is the destroyed flag checked.
        e.until("the end", () -> !e.running());
        assertTrue(e.destroyed);
    }

    /** Job 3: the profile form (multi-tap, delete, four options) is saved, then the career map. */
    @Test
    public void newCareer() throws Exception {
        e = Emulator.boot(false).menu();
        e.select(8002);
        e.waitFor(8);
        e.frames(12);
        // The keys type by multi-tap, delete with LEFT, then move down through the four options,
        // changing them with RIGHT.
        e.key('2', '2', '3', LEFT, DOWN, '5', DOWN, RIGHT, DOWN, RIGHT, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        e.key(SOFT_LEFT);
        e.loaded();
        e.waitFor(6);
        // The name is stored from byte 8 to the end and the six bytes from offset 2 hold settings,
        // as the two checks below read them.
        byte[] profile = record("GLDFC");
        assertEquals("4069b4070j", new String(profile, 8, profile.length - 8));
        assertArrayEquals(new byte[] { 1, 1, 2, 1, 5, 5 }, Arrays.copyOfRange(profile, 2, 8));
        assertEquals(57, record("GLDFP").length);
    }

    /** Job 4: the cursor moves, a locked region and a locked match refuse, an open match starts. */
    @Test
    public void careerMap() throws Exception {
        e = Emulator.boot(false).menu().quick().newCareer();
        assertEquals(0, e.i("currentSection"));
        // RIGHT moves the cursor from section 0 to section 2; FIRE there leaves sub-state 7, so a
        // locked region does not open.
        e.key(RIGHT);
        e.waitFor(6, 7);
        assertEquals(2, e.i("currentSection"));
        e.key(FIRE);
        e.frames(3);
        assertEquals(7, e.i("activeSubState"));
        e.key(LEFT);
        e.waitFor(6, 7);
        assertEquals(0, e.i("currentSection"));
        e.key(FIRE);
        e.waitFor(6, 8);
        assertArrayEquals(new int[] { 4050, 4049, 4052, -4049, -4051 }, list(5));
        // Three RIGHT presses put the cursor on match 3; FIRE keeps state 6 because that match is
        // locked, while match 1 then opens state 9, sub-state 1, and three FIRE presses lead
        // through to the match in state 4.
        e.key(RIGHT, RIGHT, RIGHT);
        assertEquals(3, e.i("currentMatch"));
        e.key(FIRE);
        e.frames(3);
        assertEquals(6, e.i("currentState"));
        e.key(LEFT, LEFT);
        assertEquals(1, e.i("currentMatch"));
        e.key(FIRE);
        e.waitFor(9, 1);
        e.key(FIRE, FIRE, FIRE);
        e.loaded();
        e.waitFor(4);
        assertEquals(0, e.i("ruleVariant"));
    }

    /** Job 8: the four toggles, kept in GLDFC; reset progress asks, then clears the career. */
    @Test
    public void options() throws Exception {
        e = Emulator.boot(false).menu().quick().newCareer();
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        assertEquals(8001, e.i("listSelectedId"));
        e.select(8008);
        e.waitFor(5);
        e.dialog();
        assertArrayEquals(new int[] { 8011, 8013, 8014, 8018, 8015, 8010, 8016 }, list(7));
        // FIRE toggles the first option, and each DOWN with RIGHT or LEFT changes the next, giving
        // the four values asserted below.
        e.key(FIRE, DOWN, RIGHT, DOWN, LEFT, DOWN, RIGHT);
        assertTrue((Boolean) e.get("soundOn"));
        assertTrue((Boolean) e.get("hintsOn"));
        assertFalse((Boolean) e.get("fastPlay"));
        assertFalse((Boolean) e.get("vibrationOn"));
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        // The toggles are packed as bits in byte 1 of GLDFC; this combination stores 9.
        assertEquals(8 | 1, record("GLDFC")[1]);
        e.select(8008);
        e.dialog();
        e.select(8015);
        e.dialog();
        // LEFT then FIRE confirms the reset, after which a dialog in state 2, sub-state 3 is
        // closed with FIRE.
        e.key(LEFT, FIRE);
        e.waitFor(2, 3);
        e.dialog();
        e.key(FIRE);
        e.waitFor(2, 1);
        // With no career the menu selects 8002 instead of 8001.
        assertEquals(8002, e.i("listSelectedId"));
        // Reading the removed store must throw IllegalStateException; getting past the read fails
        // the test.
        try {
            record("GLDFP");
            throw new AssertionError("the career is still stored");
        } catch (IllegalStateException expected) {
        }
    }

    /** Job 9: LEFT/RIGHT change pages (wrapping), UP/DOWN scroll, back returns to the options. */
    @Test
    public void help() throws Exception {
        e = Emulator.boot(false).menu();
        e.select(8008);
        e.dialog();
        e.select(8010);
        e.waitFor(7);
        // Two RIGHT presses go from page 0 to 2; DOWN scrolls by one screen of visible lines and
        // UP back to 0.
        e.key(RIGHT, RIGHT);
        assertEquals(2, e.i("helpPage"));
        int page = e.i("dialogVisibleLines");
        e.key(DOWN);
        assertEquals(page, e.i("dialogFirstLine"));
        e.key(UP);
        assertEquals(0, e.i("dialogFirstLine"));
        // Three LEFT presses go 2, 1, 0 and wrap to 8.
        e.key(LEFT, LEFT, LEFT);
        assertEquals(8, e.i("helpPage"));
        e.key(SOFT_RIGHT);
        e.waitFor(5);
        assertEquals(8010, e.i("listSelectedId"));
    }

    /** Job 10: the pages show MIDlet-Version from the JAD. */
    @Test
    public void about() throws Exception {
        e = Emulator.boot(false, "MIDlet-Version: 2.3.4").menu();
        e.select(8008);
        e.dialog();
        e.select(8016);
        e.waitFor(10);
        e.dialog();
        ((String[][]) e.get("textTables"))[0][1] = "v%1";
        e.key(RIGHT);
        assertEquals("v2.3.4", e.get("aboutText"));
        // Two LEFT presses from page 1 wrap round to page 0.
        e.key(LEFT, LEFT);
        assertEquals(0, e.i("aboutPage"));
        e.key(SOFT_RIGHT);
        e.waitFor(5);
        assertEquals(8016, e.i("listSelectedId"));
    }

    /** Job 12: locked prizes show locked; an unlocked one is cashed once, the money counting up. */
    @Test
    public void prizeRoom() throws Exception {
        e = Emulator.boot(false).menu();
        // Bits 0 and 2 reveal prizes 0 and 2, so label 1 shows the locked text and FIRE on it
        // leaves sub-state 0.
        e.set("prizesRevealed", 0b101);
        e.set("money", 100);
        e.set("hasCareer", true);
        e.select(8017);
        e.loaded();
        e.waitFor(12, 0);
        assertEquals("?????", ((String[]) e.get("labels"))[1]);
        e.key(DOWN, FIRE);
        assertEquals(0, e.i("activeSubState"));
        e.key(DOWN, FIRE);
        e.waitFor(12, 1);
        // Pacing lets the counting be seen part way, between 100 and 1100.
        e.paced = true;
        e.key(SOFT_LEFT);
        e.until("counting", () -> e.i("shownMoney") > 100);
        assertTrue(e.i("shownMoney") < 1100);
        e.paced = false;
        e.waitFor(12, 1);
        assertEquals(1100, e.i("money"));
        // The money is saved as an int at offset 38 of GLDFP.
        assertEquals(1100, e.call("readInt", record("GLDFP"), 38));
        // A second press leaves money at 1100, and prizesCashed is 4, the bit of prize 2.
        e.key(SOFT_LEFT);
        e.frames(3);
        assertEquals(1100, e.i("money"));
        assertEquals(4, e.i("prizesCashed"));
    }

    /** Job 13: FIRE on an item with a URL-* property requests it; LEFT/RIGHT move; back to the menu. */
    @Test
    public void moreGames() throws Exception {
        // URL-PSOL is NO, so FIRE on the second item makes no request.
        e = Emulator.boot(false, "URL-ASP3: http://127.0.0.1:8080/asp", "URL-PSOL: NO").menu();
        e.select(8004);
        e.waitFor(13);
        e.until("the links", () -> (int) e.get("LinkMenu", "state") == 1);
        e.key(FIRE);
        assertEquals(Arrays.asList("http://127.0.0.1:8080/asp"), e.requests);
        e.key(RIGHT, FIRE);
        assertEquals(1, (int) e.get("LinkMenu", "cursor"));
        // Two LEFT presses from item 1 go to 0 and wrap to 2.
        e.key(LEFT, LEFT);
        assertEquals(2, (int) e.get("LinkMenu", "cursor"));
        assertEquals(1, e.requests.size());
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
    }

    /** Job 16: no Player while sound is off, one once it is on; vibration follows its option. */
    @Test
    public void soundAndVibration() throws Exception {
        e = Emulator.boot(false).menu();
        Thread.sleep(300);
        // Sound starts off, so after 300 ms there is no current sound and no Player.
        assertEquals(-1, e.i("currentSound"));
        assertNull(e.get("musicPlayer"));
        e.select(8008);
        e.dialog();
        // FIRE on the sound option starts sound 38; FIRE again turns it off and drops the Player.
        e.key(FIRE);
        e.until("music", () -> e.get("musicPlayer") != null);
        assertEquals(38, e.i("currentSound"));
        e.key(FIRE);
        assertNull(e.get("musicPlayer"));
        // Three DOWN presses reach the vibration option; the first FIRE records no vibration and
        // the second records one of 400.
        e.key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(0, e.vibrations.size());
        e.key(FIRE);
        assertEquals(Arrays.asList(400), e.vibrations);
    }
}
