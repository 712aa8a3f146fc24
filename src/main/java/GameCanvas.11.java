import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    static final int[] bonusValues = {5, 10, 20};
    static final int[] scoreSteps = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] scoreThresholds = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] ITEM_TYPES =
    {
        6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2,
        6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0
    };
    static final int[] UPGRADE_COSTS = {500, 700, 1000, 20000, 300000};
    static int[] counters = new int[10];
    static int lastIndex = -1;
    static int gameState = 0;
    static int redrawFlags = 0;
    static int actionCode;
    static byte screenState;
    static byte stage;
    static long lastPaintTime = -1L;
    static int[] columns;
    static byte[] saveData;
    static int[] values;
    static int animTimer;
    static int eventCount;
    static int lastTickTime;
    static int pointerX;
    static int[] flags16 = new int[16];
    static int currentPage;
    static Random random;
    static SpriteSheet gameModel;
    static Animator buttonsC;
    static Animator pipesLayer;
    static Animator leftArrow;
    static Animator backLayer;
    static String[] labels = new String[10];
    static int cursorRow;
    static int cursorCol;
    static int cursorIndex;
    static int animFrame;
    static int itemStyle;
    static int bonusCount;
    private static int combo;
    private static int ammo = 0;
    private static byte keyState;
    private static byte animStep;
    private static int bannerX;
    private static int bannerWidth;
    private static int bannerY;
    private static boolean gameActive;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];
    private static int soundIndex;
    private static Player player;
    private static int screenId;
    private static String message;
    private static Image cursorImage;
    private static boolean animating;
    private static long savedTime;
    private static Entity[] entities;
    private static Entity[] entityPool;
    static int menuIndex;
    private static int menuSel = 0;
    private static SpriteSheet[] buttonsA;
    static Image backgroundImage;
    static Graphics screenGraphics;
    private static int iconX2;
    private static final int extraButtonSlot = GameCanvas.maxPage + 1;
    private static byte currentScreen;
    private static int menuTop;
    private static byte currentSlot;
    private static int budget;
    private static int bestScore;
    private static byte cellCol;
    private static byte cellRow;
    private static boolean exitRequested2;
    static String lastKeyName;
    private static int animIndex;
    private static byte dialogStep;
    /**
     * These ids match the 8032 + index lookups used for upgrade names, so their order must follow
     * UPGRADE_COSTS.
     */
    private static final int[] textIds = {8032, 8033, 8034, 8035, 8036};
    private static byte clearedMask;
    private static byte purchasedMask;
    private static int dialogY;
    private static int dialogTextY;
    private static int animCoins;
    private static Image dialogImage;
    private static SpriteSheet gameOverPanel;
    private static Animator mainMenuScreen;
    private static int bonusLevel2;
    private static String infoText;
    static GloftDOFE hudRenderer;
    static GameCanvas canvasRef;
    static String appVersion;
    static boolean paused;
    static boolean exitRequested;
    static long frameStartMs;
    static Graphics backBuffer;
    static int frameCount;
    private static SpriteSheet fontNormal;
    private static SpriteSheet bigFont;
    private static SpriteSheet buttonBar;
    private static SpriteSheet cornerFont;
    private static SpriteSheet footerBar;

    private static void buildTitle()
    {
        message = "^" + String.valueOf(0) + getText(4033 + cellIndex(cellRow, cellCol, 6 + animIndex));

        // The text ids assume 3 entries per cell and 5 cells per row. For example, row 1, column 2
        // and index 1 give 2000 + 15 + 6 + 1 = 2022.
        String text = getText(2000 + (cellRow * 5 * 3 + cellCol * 3 + animIndex));
        // With index 0, 1 or 2, this gives x = 48, 88 or 128.
        iconX2 = 48 + 40 * animIndex;
        showDialog(text, 0, 101, 176, fontNormal.charHeight * 3 + 32, 32, (byte) 0, 20);
        redrawFlags |= 255;
    }

    // Screen handlers take a phase: 0 enter, 1 leave, 2 update, 3 draw.
    private static void updateScreen(int phase)
    {
        if (phase == 2)
        {
            handleInput();

            // Input advances the dialog only once animStep has reached 4. After step 4 it leaves
            // for screen 13 or screen 3.
            if (animStep >= 4 && isKeyPressed(2129952))
            {
                dialogStep++;
                if (dialogStep <= 4)
                {
                    setDialogStep(dialogStep, false);
                    return;
                }
                if (Store.hasNext)
                {
                    setScreen(13);
                    return;
                }
                enterScreen(3);
                return;
            }
        }
        else if (phase == 3)
        {
            // A full 255 mask clears the whole area to black. Bit 2 alone skips the clear but
            // raises every flag, so the checks below still repaint within this draw. paint()
            // zeroes the flags afterwards.
            if ((255 & redrawFlags) == 255)
            {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 176, 195);
            }
            if ((2 & redrawFlags) == 2)
            {
                redrawFlags |= 255;
            }
            paintDialog(backBuffer);
            if (redrawFlags != 0 && dialogStep == 2)
            {
                backBuffer.drawImage(dialogImage, 88, 58, 17);
                fontNormal.drawText(backBuffer, getText(8036), 88, 136, 33);
                return;
            }
        }
        else if (phase == 0)
        {
            setDialogIds(4003, 0);
            prepareScreen(39);
            menuSel = 1;
            dialogImage = loadImage(67);
            // The unlock bit is saved before the first step is shown, so it persists even if the
            // dialog is abandoned.
            clearedMask |= 16;
            saveProgress();
            setDialogStep((byte) 0, true);
            return;
        }
        else if (phase == 1)
        {
            setPortrait(0);
            menuSel = 0;
            dialogImage = null;
        }
    }

    private static void setDialogStep(byte step, boolean start)
    {
        dialogStep = step;

        if (step == 1)
        {
            setPortrait(menuSel);
            showDialog(getText(6034), 0, 42, 176, 110, start ? 8 : 0, (byte) 0, 3);
        }
        if (step == 2)
        {
            setPortrait(0);
            showDialog(null, 0, 42, 176, 110, 0, (byte) 0, 0);
        }
        if (step == 0)
        {
            // With no reward text, this goes straight to step 1. That nested call sets the redraw
            // flags itself.
            String text = collectReward();
            if (text == null)
            {
                setDialogStep((byte) 1, true);
                return;
            }
            setPortrait(menuSel);
            showDialog(text, 0, 42, 176, 110, 8, (byte) 0, 3);
            saveProgress();
        }

        if (step == 3)
        {
            String text = getText(6035);
            text = formatText(text, new String[]
                    {
                        formatNumber(budget), formatNumber(bestScore)
                    });
            setPortrait(menuSel);
            showDialog(text, 0, 42, 176, 110, start ? 8 : 0, (byte) 0, 3);
        }
        if (step == 4)
        {
            setPortrait(menuSel);
            showDialog(getText(6036), 0, 42, 176, 110, 0, (byte) 0, 3);
        }
        redrawFlags |= 255;
    }

    private static void updateUpgrade(int phase)
    {
        if (phase == 2)
        {
            updateBanner();
            checkUnlocks();
            switch (screenState)
            {
                case 0:
                    if (isKeyPressed(16384))
                    {
                        enterScreen(3);
                    }
                    if (moveCursor())
                    {
                        setSubState((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (isKeyPressed(16384))
                    {
                        setSubState((byte) 0);
                    }
                    if (isKeyPressed(32768) && (purchasedMask & (1 << animFrame)) == 0)
                    {
                        animCoins = budget;
                        setSubState((byte) 2);
                        return;
                    }
                    break;
                case 2:
                {
                    // The purchase commits only once the animated counter reaches budget plus the
                    // item's cost. Until then each frame only advances animCoins.
                    int stat = budget + UPGRADE_COSTS[animFrame];
                    if (animCoins >= stat)
                    {
                        // The item's bit in purchasedMask is what state 1 checks, so an item can
                        // be bought only once. animFrame indexes UPGRADE_COSTS, so it must stay
                        // within 0..4.
                        budget += UPGRADE_COSTS[animFrame];
                        purchasedMask |= (1 << animFrame);
                        setSubState((byte) 1);
                        saveProgress();
                        return;
                    }
                    // count the coins up by half the remaining gap each frame
                    int change = (stat - animCoins) >> 1;
                    // Adding 1 keeps the counter moving when the gap is 1, because 1 >> 1 is 0.
                    // For example, a budget of 0 and a cost of 500 give 251, 376, 439, and so on,
                    // then clamp to 500.
                    animCoins += change + 1;
                    if (animCoins > stat)
                    {
                        animCoins = stat;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (phase == 3)
        {
            if (redrawFlags != 0)
            {
                fillTopBar(backBuffer, 195);
                footerBar.drawRegion(backBuffer, 0, 0, 0, 0, 0, 0);
                footerBar.drawRegion(backBuffer, 1, 0, 195, 0, 0, 0);
                drawDialogs(backBuffer);
                switch (screenState)
                {
                    case 0:
                        buttonBar.drawText(backBuffer, message, 17, menuTop, 20, 0);
                        drawItemList(backBuffer);
                        break;
                    case 1:
                    case 2:
                        backBuffer.drawImage(dialogImage, 88 - (dialogImage.getWidth() >> 1), dialogY, 0);
                        break;
                    default:
                        break;
                }
            }
            if ((screenState == 1 && redrawFlags != 0) || screenState == 2)
            {
                backBuffer.setClip(0, dialogTextY, 176, bigFont.charHeight * 5);
                fillTopBar(backBuffer, 195);
                bigFont.drawText(backBuffer, formatText(message, new String[]
                            {
                                formatNumber(animCoins)
                            }), 88, dialogTextY, 17, 0);
                backBuffer.setClip(0, 0, 176, 195);
                return;
            }
        }
        else if (phase == 0)
        {
            openList(textIds, 17, 97, 20, textIds.length, 0, (byte) 0);
            layoutItems(true);

            // Entries whose bit is not set in clearedMask keep their place in the list but show a
            // masked label. Bit 4, set when the reward dialog opens, unlocks the fifth entry.
            for (int i = 0; i < cursorIndex; i++)
            {
                if ((clearedMask & (1 << i)) == 0)
                {
                    markItemUsed(8032 + i);
                    labels[i] = "?????";
                }
            }
            setSubState((byte) 0);
            return;
        }
        else if (phase == 1)
        {
            dialogImage = null;
            message = null;
            exitRequested2 = true;
        }
    }

    private static void setSubState(byte state)
    {
        if (state == 0)
        {
            message = getText(8017);
            setDialogIds(4008, 4002);
            dialogImage = null;
            // Dropping the image before collecting lets its memory be reclaimed. State 1 reloads
            // it through the null check.
            System.gc();
        }
        else
        {
            // The image is reused while moving between states 1 and 2, and is loaded only when
            // state 0 has dropped it.
            if (dialogImage == null)
                dialogImage = loadImage(63 + animFrame);
            message = getText(8032 + animFrame) + '\n' + '$'
                + formatNumber(UPGRADE_COSTS[animFrame]) + '\n';

            message += "\n" + getText(4071);

            bigFont.setText(message, -1, -1);
            // This centres the image, a 10 px gap and one text line around y 97, half the 195 px
            // play height. For example, an image height of 40 and a lineHeight of 12 give 97 - 31
            // = 66, and the text then starts at 116.
            dialogY = 97 - ((dialogImage.getHeight() + SpriteSheet.lineHeight + 10) >> 1);
            dialogTextY = dialogY + dialogImage.getHeight() + 10;
            animCoins = budget;
            setDialogIds(4009, 4002);
        }
        setState(state);
    }

    private static void updateMainMenu(int phase)
    {
        if (phase == 2)
        {
            if (mainMenuScreen.finished)
            {
                enterScreen(0);
                return;
            }
            mainMenuScreen.update();
            return;
        }
        if (phase == 3)
        {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 195);
            mainMenuScreen.draw(backBuffer);
            return;
        }
        if (phase == 0)
        {
            gameOverPanel = loadRecord(6);
            gameOverPanel.setBounds(0, -1, -1);
            mainMenuScreen = new Animator(gameOverPanel);
            mainMenuScreen.setFrame(0, false);
            mainMenuScreen.setPosition(88, 97);
        }
    }

    private static void updateBonusScreen(int phase)
    {
        if (phase == 2)
        {
            if (animStep >= 4)
            {
                if (isKeyPressed(262160))
                    setBonusLevel(bonusLevel2 - 1);
                if (isKeyPressed(524352))
                    setBonusLevel(bonusLevel2 + 1);
                if (isKeyPressed(16384))
                {
                    // Back restores the previous screen and puts the selection on the extra button
                    // slot.
                    popScreen();
                    switchScreen(currentScreen);
                    selectIndex(extraButtonSlot);
                }

                leftArrow.update();
                backLayer.update();
                return;
            }
            handleInput();
            return;
        }
        if (phase == 3)
        {
            if ((255 & redrawFlags) == 255)
            {
                backBuffer.drawImage(backgroundImage, 0, 0, 0);
                drawDialogs(backBuffer);
            }
            if ((2 & redrawFlags) == 2)
            {
                paintDialog(backBuffer);
                redrawFlags |= 255;
            }
            if (animStep >= 4)
            {
                fillDialogBackground(backBuffer, bannerX, 26, bannerWidth, 10);
                fontNormal.drawText(backBuffer, getText(8016), 88, 31, 3, 0);
                if (bonusLevel2 > 0)
                    leftArrow.draw(backBuffer);
                if (bonusLevel2 < 9)
                    backLayer.draw(backBuffer);
                if (redrawFlags != 0)
                {
                    fontNormal.drawText(backBuffer, infoText, 88, 104, 3);
                    return;
                }
            }
        }
        else if (phase == 0)
        {
            setBonusLevel(0);

            showDialog(null, 0, 19, 176, 156, 8, (byte) 0, 0);
            setDialogIds(0, 4002);
            fontNormal.setText(getText(8016), -1, -1);
            // The two arrows sit symmetrically around the 88 px centre, half the text spacing plus
            // 5 px on each side.
            int sz = (SpriteSheet.spacing >> 1) + 5;
            leftArrow.setPosition(88 - sz, 31);
            backLayer.setPosition(88 + sz, 31);
            return;
        }
        else if (phase == 1)
        {
            infoText = null;
        }
    }

    private static void setBonusLevel(int level)
    {
        bonusLevel2 = level;
        // The level is clamped to 0..9, so text ids run from 1000 to 1009. The arrows below are
        // hidden at either end.
        if (bonusLevel2 >= 10)
            bonusLevel2 = 10 - 1;
        if (bonusLevel2 < 0)
            bonusLevel2 = 0;
        infoText = getText(1000 + bonusLevel2);
        infoText = formatText(infoText, new String[]
                {
                    String.valueOf(0), appVersion
                });

        redrawFlags |= 255;
    }

    private static void updateStoreScreen(int phase)
    {
        if (phase == 2)
        {
            // Later checks overwrite earlier ones, so when several keys are down the last match
            // wins. A key of 0 is still passed when nothing is pressed.
            int key = 0;
            if (isKeyPressed(131076))
                key = 1;
            if (isKeyPressed(1048832))
                key = 2;
            if (isKeyPressed(262160))
                key = 3;
            if (isKeyPressed(524352))
                key = 4;
            if (isKeyPressed(16384))
                key = 6;
            if (isKeyPressed(2129952))
                key = 5;

            boolean purchased = Store.tryPurchase(key);
            if (purchased)
            {
                exitRequested2 = true;
                enterScreen(3);
            }
            if (Store.pendingUrl != null)
            {
                try
                {
                    ((MIDlet) hudRenderer).platformRequest(Store.pendingUrl);
                }
                catch (Exception e)
                {
                }
                // The request is cleared even if platformRequest throws, so it is not retried on
                // every frame.
                Store.pendingUrl = null;
                return;
            }
        }
        else if (phase == 3)
        {
            redrawFlags |= 255;
            Store.draw(backBuffer);
            return;
        }
        else if (phase == 0)
        {
            screenId = -1;
            // The profile is saved only once per raised flag, and the flag is cleared first.
            if (animating)
            {
                animating = false;
                saveProfile();
            }
            message = getText(7000);
            Store.showMessage(message);
        }
    }

    protected GameCanvas()
    {
        paused = false;
        exitRequested = false;
        // hudRenderer must already be set here. The render loop then runs on its own thread.
        appVersion = hudRenderer.getAppProperty("MIDlet-Version");
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run()
    {
        initialize();
        startScreen(0);
        frameCount = 0;
        while (!exitRequested)
        {
            Thread.yield();
            try
            {
                // While paused, the loop only yields and rechecks, so no frames are painted.
                if (paused)
                {
                    continue;
                }
                frameStartMs = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                // keep a frame at about 66 ms
                long sleepMs = 66L - (System.currentTimeMillis() - frameStartMs);
                // A frame that overruns 66 ms gets no sleep, and the next one starts at once. That
                // is roughly 15 frames per second at best.
                if (sleepMs > 0L)
                {
                    Thread.sleep(sleepMs);
                }
            }
            catch (Exception e)
            {
            }
        }
        // Teardown runs only after the loop exits. References are dropped before the collection,
        // and destroyApp comes last.
        endScreen(-1);
        pipesLayer = null;
        buttonsC = null;
        backLayer = null;
        leftArrow = null;
        backgroundImage = null;
        screenGraphics = null;
        fontNormal = null;
        bigFont = null;
        buttonBar = null;
        cornerFont = null;
        footerBar = null;
        SpriteSheet.cache = null;
        gameModel = null;
        entities = null;
        cleanup();
        System.gc();
        hudRenderer.destroyApp(true);
    }

    protected final void paint(Graphics graphics)
    {
        if (paused)
        {
            return;
        }
        if (gameState != 1)
        {
            // -1 marks that no paint has been timed yet. State 1 keeps it reset, so the gap check
            // is skipped there.
            if (lastPaintTime == -1L)
            {
                lastPaintTime = System.currentTimeMillis();
            }
            // a long gap between paints means the app was interrupted
            if (System.currentTimeMillis() - lastPaintTime > 600L)
            {
                canvasRef.hideNotify();
                canvasRef.showNotify();
            }
        }
        else
        {
            lastPaintTime = -1L;
        }
        try
        {
            frameCount++;
            // The update phase runs before backBuffer is assigned, so updates must not draw. The
            // draw phase then uses this frame's Graphics.
            tick();
            runScreen(gameState, 2);
            backBuffer = graphics;
            runScreen(gameState, 3);
            // Flags set during update reach the draw phase, and are then cleared for the next
            // frame.
            redrawFlags = 0;
            if (gameState == 4 || gameState == 7 || gameState == 10 || gameState == 13 || gameState == 6 || gameState == 9)
            {
                // In these states a 1 px line in RGB 0xCACACA, a light gray, is drawn along the
                // top edge. The clip is widened to 205 px height first.
                graphics.setClip(0, 0, 176, 205);
                graphics.setColor(13290186);
                graphics.drawLine(0, 0, 176, 0);
            }
        }
        catch (Exception e)
        {
        }
        // The timestamp is refreshed even when the frame threw, so one failure does not trigger
        // the gap handling.
        lastPaintTime = System.currentTimeMillis();
    }

    public final void show()
    {
        Display.getDisplay(hudRenderer).setCurrent(this);
    }

    public static void pause()
    {
        // Repeated calls are harmless, because onPause runs only on the change into the paused
        // state.
        if (!paused)
        {
            paused = true;
            onPause();
        }
    }

    protected final void showNotify()
    {
        Thread.yield();
        paused = false;
        redrawFlags |= 255;
        onResume();
        // In state 4 with a game running, a press and release of the 32768 key are injected
        // instead of resuming the screen.
        if (gameState == 4 && gameActive)
        {
            sendKey(32768, 1);
            sendKey(32768, 0);
        }
        if (gameState != 4)
        {
            keyState = 1;
        }
        if (gameState == 5)
        {
            selectIndex(0);
        }
        // resumeScreen is skipped exactly in the two cases handled above: an active game in state
        // 4, and state 5.
        if ((gameState != 4 || !gameActive) && gameState != 5)
        {
            resumeScreen();
        }
    }

    protected final void hideNotify()
    {
        pause();
    }

    static int getSoundIndex()
    {
        return soundIndex;
    }

    static Player getPlayer()
    {
        return player;
    }

    static ByteArrayInputStream[] getSoundStreams()
    {
        return soundStreams;
    }

    /**
     * Returning the argument lets the assignment be used inside an expression.
     */
    static Player setPlayer(Player player)
    {
        GameCanvas.player = player;
        return player;
    }

    /**
     * Returning the argument lets the assignment be used inside an expression.
     */
    static int setSoundIndex(int soundIndex)
    {
        GameCanvas.soundIndex = soundIndex;
        return soundIndex;
    }
}
