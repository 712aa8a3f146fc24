import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    static final byte[][] boxSpecs = {
        {0, 1, 127, 1},
        {0, 1, 0, 1},
        {1, 1, 127, 0},
        {1, 1, 127, 0},
        {1, 1, 127, 0},
        {0, 1, 1, 0},
        {1, 0, 1, 1},
        {2, 1, 0, 1}
    };
    static final int[] bonusValues = {5, 10, 20};
    private static final int[] glyphOffsets = {
        3002, 6, 3008, 7, 3015, 7, 3022, 8, 3030, 6, 3036, 7, 3043, 5, 3048, 6, 3054, 9, 3063, 7, 3070, 6, 3076, 5, 3081, 4, 3085, 6, 3091, 8, 3099, 9, 3108, 4, 3112, 7
    };
    /**
     * Each step is three times the one before, starting at 50.
     */
    static final int[] scoreSteps = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final byte[] ITEM_TYPES = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    static Image backgroundImage;
    static Graphics screenGraphics;
    static Graphics backBuffer;
    static SpriteSheet gameModel;
    static int currentIndex = -1;
    static int[] deck;
    static int cursorIndex;
    static int cursorRow;
    static int cursorCol;
    static int cursorX2;
    static Animator bottomCursor;
    static Animator dealerFinder;
    private static boolean active;
    static int stage = 0;
    private static Card[] buttonsB;
    static String lastOperation;
    static int lastInput;
    static byte[] keyCodes;
    static int redrawFlags = 0;
    static byte currentSlot;
    static int coinCount;
    static int bonus;
    static int extraValue;
    static byte[] saveData;
    static Random random;
    private static int[] valueStack = new int[10];
    private static int eventCount = 0;
    private static int betLevel = 0;
    private static int pendingHintId = 0;
    private static SpriteSheet fontNormal;
    private static SpriteSheet bigFont;
    private static SpriteSheet cornerFont;
    private static byte lastMenuState;
    private static byte animStep;
    private static String messageText;
    private static int deviceFlags;
    private static int bannerX;
    private static int bottomY;
    private static int bannerWidth;
    private static int dialogHeight;
    private static int bannerY;
    private static int leftButtonX;
    private static int rightButtonX;
    private static int buttonY;
    private static int lineOffset;
    private static int textAlign;
    private static int textX;
    private static int textY;
    private static int lineCount;
    private static int arrowX;
    private static int upArrowY;
    private static int downArrowY;
    private static SpriteSheet currentFont;
    private static int iconX;
    private static int iconY;
    private static int hoverIndex = 0;
    private static boolean closed;
    private static ByteArrayInputStream[] soundClips = new ByteArrayInputStream[19];
    private static int activePlayerId;
    private static Player player;
    private static int pendingTrack = -1;
    private static int pendingLoops = -1;

    /**
     * Saves the current dialog ids so popState can restore them. The stack holds 10 ints, so at
     * most five saves can be nested.
     */
    private static void pushState() {
        valueStack[eventCount++] = pendingHintId;
        valueStack[eventCount++] = betLevel;
    }

    private static void popState() {
        --eventCount;
        // Arguments are evaluated left to right, so the first argument is the value pushed last
        // (betLevel) and the second is pendingHintId.
        setDialogIds(valueStack[eventCount], valueStack[--eventCount]);
    }

    private static void showDialog(String text, int x, int y, int w, int h, int flags, byte menuState, int align) {
        boolean useRight;
        int textHeight;
        SpriteSheet font;

        // Stage 2, or stage 5 reached from stage 2, forces a fixed full-width box. Bit 8 is
        // cleared so it skips the opening animation, and bit 64 is set so it is painted over the
        // background image.
        if (stage == 2 || previousScreen() == 2 && stage == 5) {
            flags = flags & -9 | 64;
            x = 0;
            y = 73;
            w = 176;
            h = 116;
        }
        // A negative x centres the box on the 176-pixel screen; with w = 164 that gives 88 - 82 =
        // 6.
        bannerX = x >= 0 ? x : 88 - (w >> 1);
        bottomY = y;
        bannerWidth = w;
        deviceFlags = flags;
        GameCanvas.lastMenuState = menuState;
        lineOffset = 0;
        lineCount = 0;
        redrawFlags |= 2;
        // With a portrait, the box is narrowed by 50 pixels while the text is wrapped and placed,
        // so text sits to the right of the portrait. The width is restored further down.
        if (hoverIndex != 0) {
            bannerX += 50;
            bannerWidth -= 50;
            font = bigFont;
        } else {
            font = (deviceFlags & 16) != 0 ? bigFont : fontNormal;
        }

        currentFont = font;
        useRight = (flags & 2) != 0;
        // With bit 8 the box grows over steps 1 to 3; step 4 means fully open.
        animStep = (flags & 8) != 0 ? 0 : (byte) 4;
        if (text != null) {
            messageText = currentFont.wrapText(text, bannerWidth - 16);
            currentFont.measureText(messageText, -1, -1);
            lineCount = SpriteSheet.lineCount;
            if (h > 0) {
                dialogHeight = h > 32 ? h : 32;
                // bannerY is the number of visible lines. With h = 116, no buttons and a 12-pixel
                // line height, that is (116 - 32) / 12 = 7.
                bannerY = ((textHeight = useRight ? h - 26 : h) - 32) / currentFont.lineHeight;
            } else {
                // With no height given, the box fits every line plus 32 of padding and 26 more
                // when buttons are shown. y is then treated as the box centre, so the box is moved
                // up by half its height.
                dialogHeight = (textHeight = SpriteSheet.textBlockHeight) + 32 + (useRight ? 26 : 0);
                if (dialogHeight < 32) {
                    dialogHeight = 32;
                }

                bannerY = lineCount;
                bottomY -= dialogHeight >> 1;
            }
            // 16 is Graphics.TOP, then LEFT (4), RIGHT (8) or HCENTER (1) is added.
            textAlign = 16;
            if ((align & 4) != 0) {
                textAlign |= 4;
                textX = bannerX + 8;
            }
            if ((align & 8) != 0) {
                textAlign |= 8;
                textX = bannerX + bannerWidth - 8;
            }
            if ((align & 1) != 0) {
                textAlign |= 1;
                textX = bannerX + (bannerWidth >> 1);
            }
            // Vertical centring (align bit 2) applies only when every line fits without scrolling.
            textY = ((align & 2) != 0 && lineCount <= bannerY ? bottomY + (textHeight - SpriteSheet.textBlockHeight >> 1) : bottomY) + 16;
            arrowX = bannerX + (bannerWidth >> 1);
            upArrowY = textY - 1;
            downArrowY = textY + bannerY * currentFont.lineHeight + 1;
            dealerFinder.setPosition(arrowX, upArrowY);
            bottomCursor.setPosition(arrowX, downArrowY);
            // The animators keep the arrow centre points. These fields become the corner of the
            // 13x7 area cleared behind each arrow.
            arrowX -= 5;
            upArrowY -= 10;
            // Closable dialogs save the current dialog ids and install their own; popState
            // restores them when the dialog closes.
            if ((deviceFlags & 3) != 0) {
                pushState();
                setDialogIds((deviceFlags & 2) != 0 ? 4004 : 4012, 0);
            }
        } else {
            dialogHeight = h;
            messageText = null;
        }
        buttonY = bottomY + dialogHeight - 16 - 5;
        if ((flags & 2) != 0) {
            leftButtonX = bannerX + (bannerWidth >> 1) - 25;
            rightButtonX = bannerX + (bannerWidth >> 1) + 25;
        }
        if (hoverIndex != 0) {
            bannerX -= 50;
            bannerWidth += 50;
            iconX = bannerX + 4;
            iconY = bottomY + 16;
        }
        closed = false;
    }

    private static void setPortrait(int portrait) {
        GameCanvas.hoverIndex = portrait;
    }

    /**
     * Returns true only when a closable dialog is confirmed. Scrolling moves by whole pages of
     * bannerY lines.
     */
    private static boolean handleInput() {
        if (animStep < 4) {
            animStep++;
            redrawFlags |= 2;

        } else if (messageText != null) {
            if (isKeyPressed(131076) && lineOffset > 0) {
                lineOffset -= bannerY;
            } else if (isKeyPressed(1048832) && lineOffset + bannerY < lineCount) {
                lineOffset += bannerY;
            }
            if (isKeyPressed(2129952) && (deviceFlags & 3) != 0) {
                popState();
                closed = true;
                setPortrait(0);
                return true;
            }
            if ((deviceFlags & 2) != 0) {
                if (isKeyPressed(262160)) {
                    lastMenuState = 0;
                }
                if (isKeyPressed(524352)) {
                    lastMenuState = 1;
                }
            }
            if (isKeyPressed(1966420)) {
                redrawFlags |= 2;
            }
            // The arrows animate only while there is something to scroll to.
            if (lineOffset > 0 || lineOffset + bannerY < lineCount) {
                dealerFinder.update();
                bottomCursor.update();
            }
        }
        return false;
    }

    private static void paintDialog(Graphics graphics) {
        int w;
        int h;
        Object placeholder;
        Image image;

        // During the opening steps a scaled box is drawn centred in the final area; at step 2 a
        // 164-wide box is 82 wide.
        if (animStep > 0 && animStep < 4) {
            w = animStep * bannerWidth / 4;
            h = animStep * dialogHeight / 4;
            fillDialogBackground(graphics, bannerX + (bannerWidth - w >> 1), bottomY + (dialogHeight - h >> 1), w, h);
            drawDialogs(graphics);
        }
        if (animStep >= 4) {
            // The full box is repainted only when redraw bit 2 is set, and the bit is then
            // cleared. The arrows below are repainted every frame because they animate.
            if ((2 & redrawFlags) == 2) {
                fillDialogBackground(graphics, bannerX, bottomY, bannerWidth, dialogHeight);
                if (hoverIndex != 0) {
                    placeholder = null;
                    image = loadImage(hoverIndex == 1 ? 60 : hoverIndex == 2 ? 61 : 59);
                    graphics.setClip(iconX, iconY, 50, 75);
                    if (image != null) {
                        // Centres the portrait horizontally inside its 50-pixel-wide clip.
                        graphics.drawImage(image, iconX - (image.getWidth() - 50 >> 1), iconY, 0);
                    }
                    // Restores the full-screen clip for later drawing.
                    graphics.setClip(0, 0, 176, 195);
                }
                if (messageText != null) {
                    graphics.setClip(bannerX, textY, bannerWidth, bannerY * currentFont.lineHeight);
                    currentFont.drawText(graphics, messageText, textX, textY - lineOffset * currentFont.lineHeight, textAlign);
                    graphics.setClip(0, 0, 176, 195);
                }
                if ((deviceFlags & 2) != 0) {
                    int selectedX = 0;
                    int selectedWidth = 0;
                    fontNormal.drawText(graphics, getText(4013), leftButtonX, buttonY, 3, 0);
                    if (lastMenuState == 0) {
                        selectedX = leftButtonX;
                        selectedWidth = SpriteSheet.itemWidth;
                    }
                    fontNormal.drawText(graphics, getText(4014), rightButtonX, buttonY, 3, 0);
                    if (lastMenuState == 1) {
                        selectedX = rightButtonX;
                        selectedWidth = SpriteSheet.itemWidth;
                    }
                    gameModel.drawSprite(graphics, 21, selectedX - (selectedWidth >> 1), buttonY, 0, 0, 0);
                    gameModel.drawSprite(graphics, 22, selectedX + (selectedWidth >> 1), buttonY, 0, 0, 0);
                }
                drawDialogs(graphics);
                redrawFlags &= -3;
            }
            if (lineOffset > 0) {// can scroll up
                fillDialogBackground(graphics, arrowX, upArrowY, 13, 7);
                dealerFinder.draw(graphics);
            }
            if (lineOffset + bannerY < lineCount) {
                fillDialogBackground(graphics, arrowX, downArrowY + 3, 13, 7);
                bottomCursor.draw(graphics);
            }
        }
    }

    private static void fillDialogBackground(Graphics graphics, int x, int y, int w, int h) {
        // The clip is one pixel larger on each side so edge pixels are covered. Each mode below
        // fills only this clipped area.
        graphics.setClip(x - 1, y - 1, w + 2, h + 2);
        if ((deviceFlags & 64) != 0) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else if ((deviceFlags & 32) != 0) {
            graphics.setColor(66608);
            graphics.fillRect(bannerX, bottomY, bannerWidth, dialogHeight);
        } else {
            fillTopBar(graphics, 195);
            // The border is drawn only once the box has fully opened.
            if (animStep >= 4) {
                drawBorder(graphics, bannerX, bottomY, bannerWidth, dialogHeight);
            }
        }
        graphics.setClip(0, 0, 176, 195);
    }

    private static void drawBorder(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x4DFF);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(0x4DFF);
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
        cornerFont.drawSprite(graphics, 0, x, y, 0, 0, 0);
        cornerFont.drawSprite(graphics, 2, x, y + h, 0, 0, 0);
        cornerFont.drawSprite(graphics, 1, x + w, y, 0, 0, 0);
        cornerFont.drawSprite(graphics, 3, x + w, y + h, 0, 0, 0);
    }

    private static void loadSounds() {
        byte[] data;

        // Clips 0 to 15 come from resources 27 to 42, and clips 16 to 18 from resources 84 to 86.
        for (int index = 0; index < 19; index++) {
            int resource = index < 16 ? 27 + index : 84 + index - 16;
            data = readResource(resource);
            soundClips[index] = new ByteArrayInputStream(data);
        }
    }

    private static void playSound(final int index) {
        playTrack(index, 0);
    }

    private static void playTrack(final int index, final int loops) {
        if (active && index >= 0) {
            // resources below 84 are MIDI tracks, the rest are WAV clips
            final boolean midiFlag = index < 84;
            // Maps a resource number back to its clip slot; resource 85 gives 16 + 85 - 84 = 17.
            final int clipIndex = midiFlag ? index - 27 : 16 + index - 84;
            // Remembered so replaySound can restart it later.
            GameCanvas.pendingTrack = index;
            GameCanvas.pendingLoops = loops;
            // Player creation and start run on a separate thread so the caller is not held up.
            new Thread(new Runnable() {
                int trackIndex = clipIndex;
                int loopCount = loops;
                boolean midi = midiFlag;

                public final void run() {
                    try {
                        // A WAV clip never interrupts a clip that is already playing.
                        if (!midi && GameCanvas.isSoundPlaying()) {
                            return;
                        }
                        // Replaying the same WAV clip reuses its existing player instead of
                        // creating a new one.
                        if (!midi && trackIndex == GameCanvas.getActivePlayerId() && GameCanvas.getPlayer() != null) {
                            if (loopCount != 0) {
                                GameCanvas.getPlayer().setLoopCount(loopCount);
                            }
                            GameCanvas.getPlayer().start();
                            return;
                        }
                        GameCanvas.stopSound();
                        // Rewinds the shared stream so the clip can be read again from the start.
                        GameCanvas.getSoundClips()[trackIndex].reset();
                        GameCanvas.setPlayer(Manager.createPlayer(GameCanvas.getSoundClips()[trackIndex], midi ? "audio/midi" : "audio/x-wav"));
                        if (loopCount != 0) {
                            GameCanvas.getPlayer().setLoopCount(loopCount);
                        }
                        GameCanvas.getPlayer().start();
                        GameCanvas.setActivePlayerId(trackIndex);
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    static void stopSound() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Exception exception) {
        }

        player = null;
        // With the id cleared, the next request always creates a new player.
        activePlayerId = -1;
    }

    static boolean isSoundPlaying() {
        // 400 is Player.STARTED.
        return (activePlayerId < 0 || player == null || player.getState() != 400) ? false : true;
    }

    private static void release() {
        stopSound();
        soundClips = null;
        player = null;
    }

    private static void resetSound() {
        // The pending track is kept only if something was playing, so replaySound restarts only a
        // track that was interrupted.
        if (!isSoundPlaying()) {
            pendingTrack = -1;
            pendingLoops = -1;
        }
        stopSound();
    }

    private static void replaySound() {
        if (pendingTrack >= 0) {
            playTrack(pendingTrack, pendingLoops);
        }
    }

    private static void handleEvent(int phase) {
        if (phase == 2) {
            if (handleInput()) {
                // Choosing the first button enables playTrack; the second makes it do nothing.
                active = lastMenuState == 0;
                setScreen(2);
            }
        } else if (phase == 3) {
            // All low eight redraw bits set means a full redraw, so the back buffer is cleared
            // first.
            if ((0xFF & redrawFlags) == 255) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 176, 195);
            }

            paintDialog(backBuffer);
        } else if (phase == 0) {
            // Flags 10 give two buttons and the opening animation. Menu state 1 preselects the
            // second button, and align 3 centres the text both ways.
            showDialog(getText(4015), 6, 97, 164, -1, 10, (byte) 1, 3);
        }
    }
}
