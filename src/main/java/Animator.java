import javax.microedition.lcdui.Graphics;

/**
 * Steps one animation of a SpriteSheet frame by frame.
 */
public final class Animator {
    int x;
    int y;
    private int next;
    private boolean loop;
    public SpriteSheet sheet;
    public int animId;
    public int frameIndex;
    public int frameTick;
    public boolean finished;

    public Animator(SpriteSheet sheet) {
        this.sheet = sheet;
        this.animId = 0;
        this.next = -1;
        this.finished = true;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void play(int anim, boolean loop) {
        this.start(anim, -1);
        this.loop = loop;
    }

    /**
     * Restarts the current animation from its first frame.
     */
    public final void reset() {
        this.frameIndex = 0;
        this.frameTick = -1;
        this.finished = false;
    }

    private void start(int anim, int next) {
        this.animId = anim;
        this.next = next;
        this.frameIndex = 0;
        // Starting at -1 gives the first frame one extra update. With a duration of 2, the first frame
        // lasts three updates and later frames two.
        this.frameTick = -1;
        this.finished = false;
        // play sets loop after this call, so the reset here does not cancel it.
        this.loop = false;
    }

    public final void update() {
        if (!this.finished) {
            ++this.frameTick;
            // frameDuration is in ticks
            if (this.frameTick >= this.sheet.frameDuration[this.frameIndex + this.sheet.animStart[this.animId]]) {
                this.frameTick = 0;
                if (++this.frameIndex >= this.sheet.animFrameCount[this.animId]) {
                    if (this.loop) {
                        this.frameIndex = 0;
                    } else if (this.next >= 0) {
                        this.start(this.next, -1);
                    } else {
                        // A finished one-shot animation rests on its last frame.
                        this.frameIndex = this.sheet.animFrameCount[this.animId] - 1;
                        this.finished = true;
                    }

                }
            }
        }
    }

    public final void draw(Graphics g) {
        int frame = this.sheet.animStart[this.animId] + this.frameIndex;
        this.sheet.drawFrame(g, this.animId, this.frameIndex, this.x + this.sheet.frameOffsetX[frame], this.y + this.sheet.frameOffsetY[frame], 0, 0, 0);
    }

    /**
     * Returns the first frame after frame 0 whose duration exceeds 1, or -1 if there is none.
     */
    public final int findLongFrame() {
        short start = this.sheet.animStart[this.animId];

        for (int i = 1; i < this.sheet.animFrameCount[this.animId]; ++i) {
            if (this.sheet.frameDuration[i + start] > 1) {
                return i;
            }
        }

        return -1;
    }
}
