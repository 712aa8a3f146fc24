import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point.
 */
public class GloftDOFE extends MIDlet {

    // Note: all these methods are called by the AMS
    /**
     * Constructor called by AMS when the midlet initiates.
     * Stores this MIDlet and creates the game instance.
     */
    public GloftDOFE() {
        // The MIDlet reference is stored before the game instance is constructed, so b's
        // constructor can already reach it through b.a_32.
        b.a_32 = this;
        b.a_33 = new b();
    }

    public void startApp() {
    	b.a_33.b_9();
    }

    protected void pauseApp() {               
    	b.c_8();
    }

    /**
     * The failed flag is ignored; the MIDlet always reports itself destroyed.
     */
    protected void destroyApp(boolean failed) {
        notifyDestroyed();
    }
}
