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
        // The MIDlet reference is stored before the game instance is constructed, so GameCanvas's
        // constructor can already reach it through GameCanvas.midlet.
        GameCanvas.midlet = this;
        GameCanvas.canvasRef = new GameCanvas();
    }

    public void startApp() {
    	GameCanvas.canvasRef.show();
    }

    protected void pauseApp() {               
    	GameCanvas.pause();
    }

    /**
     * The unconditional flag is ignored; the MIDlet always reports itself destroyed.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
