import org.junit.After;

/** What the job tests share: a game started by each test and stopped after it, and the key codes. */
abstract class Jobs implements Keys {
    Emulator e;

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
    }

    byte[] record(String name) {
        return (byte[]) e.call("readRecord", name);
    }

    /** The text ids of the first n entries of the open list. */
    int[] list(int n) {
        return java.util.Arrays.copyOf((int[]) e.get("listItemIds"), n);
    }
}
