/*
 * Holds playback state (animation, frame, tick counter, position) over a SpriteSheet and moves it
 * one tick per advance call. Frame durations come from sheet.partDx at frameFirstPart[anim] +
 * frameIndex, and frame counts from frameOffsetX[anim]; both draw methods render the current frame
 * offset by that part's anchor.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {

    int posX;
    int posY;

    private int loopTarget;
    private boolean loopOnce;

    public SpriteSheet sheet;
    public int animIndex;
    public int frameIndex;
    public int frameTick;
    public boolean finished;

    public SpriteAnimator(SpriteSheet sheet) {
        this.sheet = sheet;
        animIndex = 0;
        loopTarget = -1;
        // Starts finished, so advance does nothing until play is called.
        finished = true;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void play(int anim, boolean loop) {
        startAnimation(anim, -1);
        // Set after startAnimation, which clears loopOnce.
        loopOnce = loop;
    }

    private void startAnimation(int anim, int target) {
        animIndex = anim;
        loopTarget = target;
        frameIndex = 0;
        // Starting at -1 means the first advance makes it 0, so a frame with duration 2 switches
        // on the third advance.
        frameTick = -1;
        finished = false;
        loopOnce = false;
    }

    public final void advance() {
        if (finished) return;

        frameTick++;
        if (frameTick >= sheet.partDx[frameIndex + sheet.frameFirstPart[animIndex]]) {
            frameTick = 0;
            // Past the last frame: wrap when looping, else chain to loopTarget, else hold.
            if (++frameIndex >= sheet.frameOffsetX[animIndex]) {
                if (loopOnce) {
                    frameIndex = 0;
                } else if (loopTarget >= 0) {
                    // Passing -1 means the chained animation does not chain again.
                    startAnimation(loopTarget, -1);
                } else {
                    // Clamps to the last frame so draw keeps showing it.
                    frameIndex = sheet.frameOffsetX[animIndex] - 1;
                    finished = true;
                }
            }
        }
    }

    public final void draw(Graphics graphics) {
        int part = frameIndex + sheet.frameFirstPart[animIndex];
        sheet.drawFramePart(graphics, animIndex, frameIndex,
                            posX + sheet.partAnchorX[part],
                            posY + sheet.partAnchorY[part], 0, 0, 0);
    }

    public final int findMultiTickFrame() {
        short first = sheet.frameFirstPart[animIndex];
        for (int i = 0; i < sheet.frameOffsetX[animIndex]; i++) {
            // Returns the first frame lasting more than one tick.
            if (sheet.partDx[i + first] > 1) return i;
        }
        return -1;
    }

    public final void drawWithEffect(Graphics graphics, int effect) {
        int flags = 0;
        // Effect 2 maps to flags 4 and effect 3 to flags 3; any other value draws with flags 0.
        switch (effect) {
            default: break;
            case 2: flags = 4; break;
            case 3: flags = 3; break;
        }
        int part = frameIndex + sheet.frameFirstPart[animIndex];
        sheet.drawFramePart(graphics, animIndex, frameIndex,
                            posX + sheet.partAnchorX[part],
                            posY + sheet.partAnchorY[part], flags, 0, 0);
        try {
            if (effect == 2) {
                GameCanvas.drawOverlay(graphics, 255);
            } else if (effect == 1) {
                GameCanvas.drawOverlay(graphics, 255);
                GameCanvas.drawPlayer(graphics, effect, 4);
            }
        } catch (Exception ex) {}
    }
}
