/*
 * Tests four parts of GameCanvas's static input and state logic by setting and reading its fields
 * and calling its methods by name through Emulator: the state stack with its saved soft keys, the
 * sub-state queue, the per-frame key queue and the cheat-code checker. Each test first resets the
 * statics it reads, because they persist between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The state stack, the sub-state ring, the key queue and the cheat-code checker, on GameCanvas's
 * statics outside the emulator. State ids above 13 have no handler, so only the stack's own rules run.
 */
public class StateAndKeysTest {
    static final Class<?> G = GameCanvas.class;
    /**
     * Key bit masks as used by queueKeyEvent; digit keys use 1 << digit, star 0x800 and hash
     * 0x400.
     */
    static final int FIRE = 0x200000, LEFT = 0x40000, UP = 0x20000, DOWN = 0x100000;

    static Object call(String name, Object... args) {
        return Emulator.invoke(G, name, args);
    }

    static int i(String name) {
        return ((Number) Emulator.get(G, name)).intValue();
    }

    @Test
    public void stateStack() {
        // A top of -1 empties the stack, so the first push lands at index 0 and has no previous
        // state.
        Emulator.put(G, "stateStackTop", -1);
        call("setSoftKeys", 4004, 4002);
        call("pushState", 20);
        assertEquals(-1, call("getPreviousState"));
        call("setSoftKeys", 1, 2);
        call("pushState", 21);
        assertEquals(21, i("currentState"));
        assertEquals(20, call("getPreviousState"));
        // Pushing saves the soft keys set just before it, so popping 21 must bring back 1 and 2,
        // not these 3 and 4.
        call("setSoftKeys", 3, 4);
        // Replacing keeps the depth at 1 and clears both soft keys.
        call("replaceState", 22);
        assertEquals(1, i("stateStackTop"));
        assertEquals(0, i("leftSoftKeyId") + i("rightSoftKeyId"));
        call("popState");
        assertEquals(20, i("currentState"));
        assertEquals(0, i("stateStackTop"));
        assertEquals(1, i("leftSoftKeyId"));
        assertEquals(2, i("rightSoftKeyId"));
        call("pushState", 23);
        // Resetting drops every level, including 23, and leaves only the new state at index 0.
        call("resetStateStack", 24);
        assertEquals(0, i("stateStackTop"));
        assertEquals(24, i("currentState"));
        assertEquals(24, ((int[]) Emulator.get(G, "stateStack"))[0]);
    }

    @Test
    public void subStateRing() {
        GameCanvas.currentState = 20;
        call("setSubState", 3);
        call("queueSubState", 4);
        call("queueSubState", 5);
        assertEquals(3, i("requestedSubState"));
        call("nextSubState");
        assertEquals(4, i("requestedSubState"));
        call("nextSubState");
        assertEquals(5, i("requestedSubState"));
        call("setSubState", 0);
        // Eight queued entries all come back in order, so the ring holds at least eight.
        for (int k = 1; k <= 8; k++) {
            call("queueSubState", k);
        }
        for (int k = 1; k <= 8; k++) {
            call("nextSubState");
            assertEquals(k, i("requestedSubState"));
        }
        GameCanvas.redrawFlags = 0;
        // A change from the previous active sub-state sets all eight redraw bits; a repeat sets
        // none unless forceSubState asks for it.
        call("updateSubState");
        assertEquals(8, i("activeSubState"));
        assertEquals(0xff, GameCanvas.redrawFlags);
        GameCanvas.redrawFlags = 0;
        call("updateSubState");
        assertEquals(0, GameCanvas.redrawFlags);
        call("forceSubState", 8);
        call("updateSubState");
        assertEquals(0xff, GameCanvas.redrawFlags);
    }

    private static void frame(int... events) {
        for (int k = 0; k < events.length; k += 2) {
            call("queueKeyEvent", events[k], events[k + 1]);
        }
        call("updateKeys");
    }

    private static boolean pressed(int mask) {
        return (Boolean) call("isKeyPressed", mask);
    }

    private static boolean down(int mask) {
        return (Boolean) call("isKeyDown", mask);
    }

    @Test
    public void keyQueue() {
        call("clearKeys");
        // A press and its release in the same frame still read as pressed and down for that frame.
        frame(FIRE, 1, FIRE, 0);
        assertTrue(pressed(FIRE) && down(FIRE) && (Boolean) call("anyKeyPressed"));
        frame();
        assertFalse(pressed(FIRE) || down(FIRE));
        frame(LEFT, 1);
        assertTrue(pressed(LEFT));
        frame(LEFT, 1);
        assertFalse(pressed(LEFT));
        assertTrue(down(LEFT));
        // Mask 0 and the unknown bit 1 << 23 do not count as keys for anyKeyPressed.
        frame(LEFT, 0, 0, 1, 1 << 23, 1);
        assertFalse(down(LEFT) || (Boolean) call("anyKeyPressed"));
        frame(UP, 1);
        // The loop queues 8 presses and 7 releases; with FIRE that makes 16 events in one frame,
        // after which no key, not even the held UP, reads as down.
        for (int k = 0; k < 15; k++) {
            call("queueKeyEvent", DOWN, k & 1 ^ 1);
        }
        frame(FIRE, 1);
        assertFalse(down(UP) || down(DOWN) || down(FIRE));
    }

    /** Types keys one frame each into checkCheats; returns what the last one gave. */
    private static boolean type(String keys) {
        boolean done = false;
        for (char c : keys.toCharArray()) {
            // For example, '7' gives 1 << 7, which is 0x80.
            int mask = c == '*' ? 0x800 : c == '#' ? 0x400 : 1 << c - '0';
            frame(mask, 1, mask, 0);
            done = (Boolean) call("checkCheats");
        }
        return done;
    }

    @Test
    public void cheatCodes() {
        call("clearKeys");
        Emulator.put(G, "cheatsEnabled", false);
        Emulator.put(G, "vibrationOn", false);
        GameCanvas.currentState = 20;
        int[] progress = (int[]) Emulator.get(G, "cheatProgress");
        Arrays.fill(progress, 0);
        // The second code has no effect and keeps no progress while cheats are off.
        assertFalse(type("*01"));
        assertEquals(0, progress[1]);
        assertFalse(type("7391"));
        // A wrong key after 7391 sets the first code's progress back to 0.
        assertFalse(type("8"));
        assertEquals(0, progress[0]);
        assertTrue(type("73911"));
        assertTrue((Boolean) Emulator.get(G, "cheatsEnabled"));
        assertFalse(type("*0"));
        assertEquals(2, progress[1]);
        // A key that fits neither code clears all progress.
        assertFalse(type("*"));
        assertEquals(0, Arrays.stream(progress).sum());
        assertTrue(type("*01"));
        assertEquals(0, Arrays.stream(progress).sum());
    }
}
