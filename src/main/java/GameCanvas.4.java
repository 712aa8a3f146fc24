import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[][] boxSpecs;
    static final int[] bonusValues;
    private static final int[] glyphOffsets;
    static final int[] scoreSteps;
    static final int[] scoreThresholds;
    static final byte[] ITEM_TYPES;
    static int[] counters;
    static int currentIndex;
    static int stage;
    /**
     * The low 8 bits all set request a full redraw. Bit 0 alone is enough to repaint the menu
     * items.
     */
    static int redrawFlags;
    static int actionCode;
    static byte screenState;
    static long lastTickTime;
    static int pageIndex2;
    static byte[] saveData;
    static int[] deck;
    static int frameCounter;
    static int lastInput;
    static int coinCount;
    static int cursorX3;
    static int cursorY2;
    static Random random;
    static SpriteSheet gameModel;
    static Animator dealerFinder;
    static Animator bottomCursor;
    static Animator leftArrow;
    static Animator backLayer;
    static String[] labels;
    static int cursorRow;
    static int itemStyle;
    static int animFrame;
    static int elapsed;
    static int scrollOffset;
    static byte lastSeat;
    static Animator cursorSprite;
    static SpriteSheet focusedWidget;
    private static final int[][] animationTable;
    private static byte[] savedState;
    private static int eventCount;
    private static byte lastMenuState;
    private static int deviceFlags;
    private static final byte[] costTable;
    private static int screenId;
    /**
     * Holds -1 before the first step of a loading screen.
     */
    private static int itemIndex;
    private static int itemCount;
    private static String message;
    private static String bodyText;
    private static boolean tipShown;
    static int[] menuIds;
    private static final int shopMenuSlot;
    private static int shopIconX;
    private static int shopIconY;
    private static Image cursorImage;
    private static boolean highlightNew;
    private static boolean dirty;
    private static byte roundIndex;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean hintsOn;
    private static SpriteSheet dialog;
    private static Card[] buttonsA;
    static Player[] players;
    static boolean extraPlayer;
    static byte levelKind;
    static byte mode;
    static byte levelSetting;
    static byte playerCount;
    static byte levelExtra;
    static byte secondPlayerType;
    static byte thirdPlayerType;
    static byte fourthPlayerType;
    static int levelGoal;
    private static Image background;
    private static int buttonPanels;
    private static SpriteSheet cardSheet;
    private static SpriteSheet helpPanel;
    private static SpriteSheet fontSheet;
    private static SpriteSheet digitSheet;
    private static SpriteSheet[] fontSets;
    static Image backgroundImage;
    static Graphics screenGraphics;
    private static byte chosenCol;
    private static byte chosenCellCol;
    private static byte cellCol;
    private static byte cellRow;
    private static boolean skipIntro;
    private static SpriteSheet[] splashFrames;
    private static SpriteSheet iconSprite;
    private static SpriteSheet creditsPanel;
    static String profileName;
    private static String profileTitle;
    private static byte profileStyle;
    private static byte avatarIndex;
    private static byte profileLevel;
    private static int difficultyBonus;
    private static Animator leftArrow2;
    private static Animator rightArrow;
    private static Image[] backButton;
    private static SpriteSheet gameOverPanel;
    private static Animator clock;
    static boolean quitRequested;
    static Graphics backBuffer;
    static int frame;
    private static SpriteSheet fontNormal;
    private static SpriteSheet bigFont;
    private static SpriteSheet buttonBar;
    private static SpriteSheet cornerFont;
    private static SpriteSheet footerBar;

    // Loading screen handler. Phase 2 loads one resource per call for the current
    // screen and switches screens once all are loaded, phase 3 draws the screen
    // with its progress bar, phases 0 and 1 drop the screen's texts.
    private static void dispatchPhase(int phase) {
        if (phase == 2) {
            // beginLoading sets itemIndex to -1, so the first phase-2 call after a screen switch
            // only advances it to 0. One frame of the loading screen is drawn before any resource
            // is loaded.
            if (itemIndex < 0) {
                ++itemIndex;
                return;
            }
            switch (screenId) {
                case 0:
                    switch (itemIndex) {
                        case 0:
                            screenGraphics = (backgroundImage = Image.createImage(176, 195)).getGraphics();
                            break;
                        case 1:
                            (footerBar = GameCanvas.loadRecord(24)).setRange(0, -1, -1);
                            footerBar.prepare();
                            break;
                        case 2:
                            (fontNormal = GameCanvas.loadRecord(4)).setRange(0, -1, -1);
                            break;
                        case 3:
                            (buttonBar = GameCanvas.loadRecord(3)).setRange(0, -1, -1);
                            buttonBar.setRange(1, -1, -1);
                            break;
                        case 4:
                            (bigFont = GameCanvas.loadRecord(5)).setRange(0, -1, -1);
                            break;
                        case 5:
                            final byte[] resource = GameCanvas.readResource(75);
                            // Bytes are masked with 0xFF so each width reads as 0..255 instead of
                            // going negative above 127.
                            SpriteSheet.widths = new short[resource.length];
                            for (int i = 0; i < resource.length; ++i) {
                                SpriteSheet.widths[i] = (short)(resource[i] & 0xFF);
                            }
                            break;
                        case 6:
                            (gameModel = GameCanvas.loadRecord(22)).setRange(0, -1, -1);
                            gameModel.prepare();
                            (dealerFinder = new Animator(gameModel)).start(0, true);
                            (bottomCursor = new Animator(gameModel)).start(1, true);
                            (leftArrow = new Animator(gameModel)).start(2, true);
                            (backLayer = new Animator(gameModel)).start(3, true);
                            (cursorSprite = new Animator(gameModel)).start(5, true);
                            break;
                        case 7:
                            (cornerFont = GameCanvas.loadRecord(1)).setRange(0, -1, -1);
                            cornerFont.prepare();
                            break;
                        case 8:
                            break;
                        case 9:
                            loadSounds();
                            break;
                        case 10:
                            buttonsA = new Card[91];
                            // There are 13 columns, with col+1 entries each: 1+2+...+13 = 91, the
                            // array length. j is the running index passed to each Card.
                            for (byte j = 0, col = 0; col <= 12; ++col) {
                                for (byte k = 0; k <= col; ++k, ++j) {
                                    buttonsA[j] = new Card(col, k, j);
                                }
                            }
                            break;
                        case 11:
                            // Without a stored profile, defaults are set and saved at once so the
                            // next start finds one.
                            if (!loadProfile()) {
                                soundOn = true;
                                vibrateOn = false;
                                hintsOn = true;
                                highlightNew = true;
                                setLastInput(0);
                                profileName = getText(4069);
                                profileTitle = getText(4070);
                                profileStyle = 0;
                                avatarIndex = 0;
                                profileLevel = 0;
                                saveProfile();
                            }
                            // dirty records whether a saved game was read. openMenuState uses it
                            // to pick 8001 or 8002 as the first menu entry and to show the
                            // progress percentage.
                            if ((dirty = readStateRecord())) {
                                assignSeats();
                                break;
                            }
                            resetProgress();
                            break;
                        case 12:
                            ShopLink.open();
                            break;
                        case 13:
                            dialog = GameCanvas.loadRecord(26);
                            break;
                        case 14:
                            // dialog is painted into backgroundImage once. The menu later copies
                            // that image instead of repainting the sheet.
                            dialog.paint(screenGraphics, 0, 0, 0, 0, 0, 0);
                            break;
                        case 15:
                            cursorImage = GameCanvas.loadImage(62);
                            break;
                        default:
                            if (gameOverPanel != null) {
                                gameOverPanel.dispose();
                            }
                            gameOverPanel = null;
                            clock = null;
                            setScreen(3);
                            break;
                    }
                    break;
                case 1: {
                    // Case 2 creates the 7-entry array and falls through. itemIndex 2..8 then
                    // fills slots 0..6 from records 15..21, with both slot and record derived from
                    // itemIndex.
                    final int frameSlot = itemIndex - 2;
                    switch (itemIndex) {
                        case 0:
                            iconSprite = GameCanvas.loadRecord(14);
                            break;
                        case 1:
                            iconSprite.setRange(0, -1, -1);
                            iconSprite.prepare();
                            break;
                        case 2:
                            splashFrames = new SpriteSheet[7];
                            // falls through to load the first frame
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            splashFrames[frameSlot] = GameCanvas.loadRecord(15 + frameSlot);
                            break;
                        case 9:
                            creditsPanel = GameCanvas.loadRecord(11);
                            creditsPanel.setRange(0, -1, -1);
                            creditsPanel.prepare();
                            break;
                        default:
                            if (isKeyPressed(2097184)) {
                                setScreen(6);
                                break;
                            }
                            break;
                    }
                    break;
                }
                case 2:
                    switch (itemIndex) {
                        case 0:
                            background = GameCanvas.loadImage(68 + cellRow);
                            break;
                        case 1:
                            (cardSheet = GameCanvas.loadRecord(0)).setRange(0, 0, 20);
                            // Mode 9 and above add a setRange call for 21..23, and mode 12 and
                            // above one for 24 onward. All of these calls are made before
                            // prepare().
                            if (mode >= 9) {
                                cardSheet.setRange(0, 21, 23);
                            }
                            if (mode >= 12) {
                                cardSheet.setRange(0, 24, -1);
                            }
                            cardSheet.prepare();
                            break;
                        case 2:
                            (helpPanel = GameCanvas.loadRecord(12)).setRange(0, -1, -1);
                            helpPanel.prepare();
                            break;
                        case 3:
                            // The previous level's panels are disposed before createLevelPanel(0)
                            // replaces the array.
                            if (fontSets != null) {
                                for (int l = 0; l < fontSets.length; ++l) {
                                    if (fontSets[l] != null) {
                                        fontSets[l].dispose();
                                    }
                                }
                                fontSets = null;
                            }
                            createLevelPanel(0);
                            break;
                        case 4:
                            createLevelPanel(1);
                            break;
                        case 5:
                            // Seats 3 and 4 get panels only when the level has that many players.
                            // Otherwise the step does nothing, so the step count stays fixed.
                            if (playerCount >= 3) {
                                createLevelPanel(2);
                                break;
                            }
                            break;
                        case 6:
                            if (playerCount >= 4) {
                                createLevelPanel(3);
                                break;
                            }
                            break;
                        case 7:
                            // Rows 0-2 get 3 button panels, rows 3-5 get 2, and row 6 and above
                            // get 1.
                            if (cellRow >= 6) {
                                buttonPanels = 1;
                                break;
                            }
                            if (cellRow >= 3) {
                                buttonPanels = 2;
                                break;
                            }
                            buttonPanels = 3;
                            break;
                        case 8:
                            digitSheet = GameCanvas.loadRecord(25);
                            digitSheet.setRange(0, -1, -1);
                            digitSheet.prepare();
                            break;
                        case 9:
                            fontSheet = GameCanvas.loadRecord(13);
                            fontSheet.prepare();
                            break;
                        case 10:
                            initBoard();
                            break;
                        default:
                            if (isKeyPressed(2097184)) {
                                setScreen(4);
                                break;
                            }
                            break;
                    }
                    break;
                case 3:
                    switch (itemIndex) {
                        case 0:
                            dialog = GameCanvas.loadRecord(26);
                            break;
                        case 1:
                            // Frame 0 covers the whole background. Frame 1 is then repainted only
                            // below y 81, and the clip is reset to the full 176x195 screen.
                            dialog.select(0);
                            dialog.paint(screenGraphics, 0, 0, 0, 0, 0, 0);
                            screenGraphics.setClip(0, 81, 176, 195);
                            dialog.select(1);
                            dialog.paint(screenGraphics, 0, 0, 0, 0, 0, 0);
                            screenGraphics.setClip(0, 0, 176, 195);
                            break;
                        case 2:
                            cursorImage = GameCanvas.loadImage(62);
                            break;
                        default:
                            setScreen(2);
                            break;
                    }
                    break;
                case 4:
                    switch (itemIndex) {
                        case 0:
                            (fontSets = new SpriteSheet[1])[0] = GameCanvas.loadRecord(23);
                            fontSets[0].setRange(0, 0, 0);
                            break;
                        case 1:
                            fontSets[0].setRange(1, 0, 0);
                            break;
                        case 2:
                            fontSets[0].setRange(2, 0, 0);
                            break;
                        case 3:
                            fontSets[0].setRange(3, 0, 0);
                            break;
                        case 4:
                            fontSets[0].setRange(4, 0, 0);
                            fontSets[0].prepare();
                            break;
                        case 5:
                            digitSheet = GameCanvas.loadRecord(25);
                            digitSheet.setRange(0, -1, -1);
                            digitSheet.prepare();
                            break;
                        case 6:
                            leftArrow2 = new Animator(gameModel);
                            rightArrow = new Animator(gameModel);
                            leftArrow2.start(2, true);
                            rightArrow.start(3, true);
                            break;
                        default:
                            setScreen(8);
                            break;
                    }
                    break;
                case 5: {
                    // itemIndex 2..4 maps to portrait slots 0..2 and to configuration keys 6..8,
                    // the second to fourth player types.
                    final int portraitSlot = itemIndex - 2;
                    switch (itemIndex) {
                        case 0: {
                            // The sheet is drawn into backgroundImage and disposed in the same
                            // step, so only the painted pixels outlive it.
                            final SpriteSheet portraitSheet = GameCanvas.loadRecord(15 + chosenCol);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, 195);
                            portraitSheet.paint(screenGraphics, 1, 0, 24, 0, 0, 0);
                            portraitSheet.dispose();
                            break;
                        }
                        case 1: {
                            final SpriteSheet tableSheet = GameCanvas.loadRecord(2);
                            tableSheet.paint(screenGraphics, 0, 0, 24, 0, 0, 0);
                            tableSheet.paint(screenGraphics, 1, 0, 85, 0, 0, 0);
                            tableSheet.dispose();
                            break;
                        }
                        case 2: {
                            final int configValue = configValue(cellRow, cellCol, 4);
                            // There is one portrait per opponent, at most 3. A playerCount (key 4)
                            // of 5 gives 3 entries, and a count of 2 gives 1.
                            backButton = new Image[(configValue - 1 < 3) ? (configValue - 1) : 3];
                            // falls through to load the first portrait
                        }
                        case 3:
                        case 4: {
                            final int configValue2 = configValue(cellRow, cellCol, 6 + portraitSlot);
                            // A negative player type loads nothing and leaves that slot null.
                            if (configValue2 >= 0) {
                                backButton[portraitSlot] = GameCanvas.loadImage(43 + configValue2);
                                break;
                            }
                            break;
                        }
                        default:
                            setScreen(9);
                            break;
                    }
                    break;
                }
                case 6:
                    switch (itemIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            break;
                        default:
                            if (isKeyPressed(2097184)) {
                                setScreen(12);
                                break;
                            }
                            break;
                    }
                    break;
            }
            // One loading step runs per call. itemCount is costTable[screenId], and it only sizes
            // the progress bar and drives the finished test. A default branch runs as soon as the
            // case labels run out, which for screens 2 and 5 is one step before itemCount. While a
            // default branch waits for a key, itemIndex keeps rising, so the equality test below
            // sets the finished message once only.
            ++itemIndex;
            if (stage == 1 && itemIndex == itemCount) {
                message = getText(7001);
            }
            System.gc();
        }
        else if (phase == 3) {
            // All eight low bits of redrawFlags set means a full redraw, so the back buffer is
            // cleared first. Partial redraws paint over the previous frame.
            if ((0xFF & redrawFlags) == 0xFF) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, 176, 195);
            }
            switch (screenId) {
                default: {
                    drawProgressBar(backBuffer, itemIndex, itemCount);
                    break;
                }
                case 0: {
                    if (gameOverPanel != null) {
                        gameOverPanel.paint(backBuffer, 54, 88, 97, 0, 0, 0);
                        drawProgressBar(backBuffer, itemIndex, itemCount);
                        break;
                    }
                    break;
                }
                case 1:
                case 2:
                case 6: {
                    if ((0xFF & redrawFlags) == 0xFF) {
                        fillTopBar(backBuffer, 171);
                        // The footer frames are drawn at y 0 and y 171; 171 + 24 reaches the 195
                        // px screen height.
                        footerBar.paint(backBuffer, 0, 0, 0, 0, 0, 0);
                        footerBar.paint(backBuffer, 1, 0, 171, 0, 0, 0);
                        if (screenId == 2) {
                            bigFont.drawText(backBuffer, bodyText, 5, 85, 6);
                            for (int line = 0; line < SpriteSheet.lines.length; ++line) {
                                // Only the first wrapped line starting with '.' gets icon 15,
                                // placed 10 px right of that line's offset. The loop stops after
                                // it.
                                if (SpriteSheet.lines[line].length() > 0 && SpriteSheet.lines[line].charAt(0) == '.') {
                                    gameModel.drawIcon(backBuffer, 15, 5 + SpriteSheet.offsets[line] + 10, 85 - SpriteSheet.fontHeight / 2 + line * bigFont.rowHeight, 0);
                                    break;
                                }
                            }
                        }
                        else {
                            fontNormal.drawText(backBuffer, bodyText, 88, 85, 3);
                        }
                    }
                    // While loading, the bar is shown. Once done, the bottom 24 px strip is
                    // cleared and the message blinks, visible on frames 3..5 of every 6.
                    if (itemIndex < itemCount) {
                        drawProgressBar(backBuffer, itemIndex, itemCount);
                        break;
                    }
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 171, 176, 24);
                    if (frame % 6 >= 3) {
                        bigFont.drawText(backBuffer, message, 88, 183, 3);
                        break;
                    }
                    break;
                }
            }
        }
        else if (phase == 0 || phase == 1) {
            bodyText = null;
            message = null;
            System.gc();
        }
    }

    /**
     * progress is the index of the step in hand, so one is added before scaling to the 88 px bar.
     * itemIndex 4 of 10 gives 5 * 88 / 10 = 44 px. Multiplying before dividing keeps the integer
     * result to the pixel. At or past total the bar is full, and itemIndex -1 gives an empty bar.
     */
    static final void drawProgressBar(final Graphics graphics, int progress, final int total) {
        ++progress;
        if (progress >= total) {
            progress = 88;
        }
        else {
            progress = progress * 88 / total;
        }
        graphics.setColor(255);
        // The 3 px fill sits inside the 6 px outline. Both span x 44..132, centred on the 176 px
        // screen.
        graphics.fillRect(44, 188, progress, 3);
        graphics.setColor(16777215);
        graphics.drawRect(44, 186, 88, 6);
        // The caption is drawn only on full redraws and never on screen 0.
        if (screenId != 0 && (0xFF & redrawFlags) == 0xFF) {
            bigFont.drawText(graphics, message, 88, 172, 1);
        }
    }

    private static void beginLoading(int screen) {
        setScreen(1);
        if (screen == 1) {
            // The first tip is always text 7003. Later calls pick 7003 plus randomBetween(0, 14).
            bodyText = getText(7003 + (tipShown ? randomBetween(0, 14) : 0));
            tipShown = true;
        }
        if (screen == 2) {
            configureLevel();
            bodyText = levelIntroText();
        }
        if (screen == 6) {
            bodyText = getText(7002);
        }
        if (bodyText != null) {
            // Text is wrapped to 166 px, the 176 px screen less 5 px on each side.
            bodyText = fontNormal.wrapText(bodyText, 166);
        }
        screenId = screen;
        itemIndex = -1;
        // costTable has seven entries, so screen must be 0..6.
        itemCount = costTable[screen];
        message = getText(7000);
    }

    /**
     * Slot 0 allocates fontSets sized to playerCount, so it must run before slots 1..3; the loader
     * calls it at step 3 and the others at steps 4..6. Slot 0 uses record 23 with the profile's
     * avatarIndex. Other seats take record and frame from playerAttribute keys 1 and 2, and a kind
     * outside 1..3 gets no setRange call.
     */
    private static void createLevelPanel(int slot) {
        SpriteSheet panel;
        int frameIndex;
        if (slot == 0) {
            fontSets = new SpriteSheet[playerCount];
            fontSets[slot] = GameCanvas.loadRecord(23);
            fontSets[slot].setRange(avatarIndex, -1, -1);
            panel = fontSets[slot];
            frameIndex = avatarIndex;
        } else {
            byte kind = players[slot].kind;
            int sheetFrame = playerAttribute(slot, 2);
            fontSets[slot] = GameCanvas.loadRecord(playerAttribute(slot, 1));
            if (kind == 1) {
                fontSets[slot].setRange(sheetFrame, -1, -1);
            }
            if (kind == 2) {
                fontSets[slot].setRangeWithMode(sheetFrame, -1, -1, 4);
            }
            if (kind == 3) {
                fontSets[slot].setRangeWithMode(sheetFrame, -1, -1, 3);
            }
            panel = fontSets[slot];
            frameIndex = sheetFrame;
        }
        panel.select(frameIndex);
        fontSets[slot].prepare();
    }

    /**
     * Reads configuration keys 0..8 for the current cell. Key 3 is kept as an int goal and the
     * rest as bytes.
     */
    private static void configureLevel() {
        byte row = cellRow;
        byte col = cellCol;
        levelKind = (byte) configValue(row, col, 0);
        mode = (byte) configValue(row, col, 1);
        levelSetting = (byte) configValue(row, col, 2);
        playerCount = (byte) configValue(row, col, 4);
        levelExtra = (byte) configValue(row, col, 5);
        secondPlayerType = (byte) configValue(row, col, 6);
        thirdPlayerType = (byte) configValue(row, col, 7);
        fourthPlayerType = (byte) configValue(row, col, 8);
        levelGoal = configValue(row, col, 3);
        boolean fivePlayers;
        // A count of 5 keeps four seats and sets extraPlayer instead.
        if (playerCount == 5) {
            playerCount = 4;
            fivePlayers = true;
        } else {
            fivePlayers = false;
        }
        extraPlayer = fivePlayers;
        int level = 0;
        if (cellRow >= 3) {
            level = 1;
        }
        if (cellRow >= 5) {
            level = 2;
        }
        byte difficulty;
        // Difficulty is 0 for rows 0-2, 1 for rows 3-4 and 2 from row 5, plus difficultyBonus,
        // capped at 2. Row 5 with bonus 1 gives 3, which is stored as 2.
        if ((difficulty = (byte) (level + difficultyBonus)) > 2) {
            difficulty = 2;
        }
        players = new Player[playerCount];
        // Seat 0 always gets type -1. Seats 1..3 take their types from keys 6..8.
        players[0] = new Player((byte) -1, difficulty);
        players[1] = new Player(secondPlayerType, difficulty);
        if (playerCount >= 3) {
            players[2] = new Player(thirdPlayerType, difficulty);
        }
        if (playerCount >= 4) {
            players[3] = new Player(fourthPlayerType, difficulty);
        }
        // players must be filled before prepareRound() runs.
        prepareRound();
    }

    /**
     * Phase 2 updates, phase 3 draws, phase 0 sets up the menu and phase 1 releases the dialog
     * sheet.
     */
    private static void menuPhase(int phase) {
        if (phase == 2) {
            updateFrame();
            switch (screenState) {
                case 0:
                    if (anyKeyPressed()) {
                        // The key press repaints frame 1 of dialog into the lower part of
                        // backgroundImage before the menu opens.
                        screenGraphics.setClip(0, 81, 176, 195);
                        dialog.select(1);
                        dialog.paint(screenGraphics, 0, 0, 0, 0, 0, 0);
                        screenGraphics.setClip(0, 0, 176, 195);
                        openMenuState((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (menuSelectionMade()) {
                        if (elapsed == 8001) {
                            cellCol = chosenCellCol;
                            cellRow = chosenCol;
                            roundIndex = 0;
                            // Continue restores the chosen cell and loads the level directly when
                            // savedState is present.
                            beginLoading(savedState != null ? 2 : 1);
                        }
                        if (elapsed == 8002) {
                            startFromBeginning();
                        }
                        if (elapsed == 8009) {
                            openMenuState((byte) 2);
                        }
                        if (elapsed == 8008) {
                            switchStage(5);
                        }
                        if (elapsed == 8008) {
                            switchStage(5);
                        }
                        if (elapsed == 8017) {
                            beginLoading(6);
                        }
                        if (elapsed == 8004) {
                            setScreen(13);
                        }
                    }
                    // With highlightNew set, a full redraw is requested every 6th frame so the
                    // blinking shop icon drawn in phase 3 gets repainted.
                    if (highlightNew && frame % 6 == 0) {
                        redrawFlags |= 0xFF;
                        return;
                    }
                    break;
                case 2:
                    if (dialogConfirmed()) {
                        // A non-zero lastMenuState returns to menu state 1; zero sets
                        // quitRequested.
                        if (lastMenuState != 0) {
                            returnToState((byte) 1);
                            return;
                        }
                        quitRequested = true;
                        return;
                    }
                    break;
                case 3:
                    if (dialogConfirmed()) {
                        openMenuState((byte) 1);
                        setAnimFrame(0);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 3) {
            switch (screenState) {
                case 0:
                    backBuffer.drawImage(backgroundImage, 0, 0, 0);
                    if (frame % 6 >= 3) {
                        fontNormal.drawTextStyled(backBuffer, message, 88, 145, 3, 0);
                        return;
                    }
                    break;
                case 1:
                    if ((1 & redrawFlags) == 1) {
                        backBuffer.drawImage(backgroundImage, 0, 0, 0);
                        if (stage == 2) {
                            drawMenuItems(backBuffer);
                            drawMenuCursor(backBuffer);
                        }
                    }
                    if (highlightNew && frame % 6 >= 3 && stage == 2 && ShopLink.enabled) {
                        backBuffer.drawImage(cursorImage, shopIconX, shopIconY, 0);
                        return;
                    }
                    break;
                case 2:
                case 3:
                    if ((0xFF & redrawFlags) == 0xFF) {
                        backBuffer.drawImage(backgroundImage, 0, 0, 0);
                    }
                    drawDialog(backBuffer);
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0) {
            prepareMenu(38);
            // skipIntro is one-shot: it skips state 0 on this entry only.
            openMenuState(skipIntro ? (byte) 1 : (byte) 0);
            skipIntro = false;
            return;
        }
        if (phase == 1) {
            if (dialog != null) {
                dialog.dispose();
            }
            dialog = null;
        }
    }

    private static void openMenuState(byte state) {
        if (state == 1) {
            // The first entry is 8001 when a saved game exists, and 8002 otherwise.
            menuIds[0] = dirty ? 8001 : 8002;
            if (!ShopLink.enabled) {
                // The shop entry is zeroed in the shared menuIds array, so it stays zero on every
                // later call.
                menuIds[shopMenuSlot] = 0;
            }
            setupMenu(menuIds, 88, 131, 17, 10, 0, (byte) 2);
            enableMenuScroll(false);
            if (dirty) {
                // The progress is averaged over the 7 levels with integer division, so a total of
                // 250 gives 35%.
                int total = 0;
                for (byte level = 0; level < 7; level++) {
                    total += levelProgress(level);
                }
                StringBuffer buffer = new StringBuffer();
                labels[0] = buffer.append(labels[0]).append(" ").append(String.valueOf(total / 7)).append("%").toString();
            }
            if (ShopLink.enabled) {
                // The label is measured before the prefix is added, so the icon sits 4 px right of
                // the centred plain label: 88 + width/2 + 4.
                buttonBar.measureText(labels[shopMenuSlot], -1, -1);
                shopIconX = 88 + (SpriteSheet.textWidth >> 1) + 4;
                shopIconY = cursorRow + buttonBar.rowHeight * shopMenuSlot + 3;
                labels[shopMenuSlot] = new StringBuffer().append("^").append(String.valueOf(1)).append(labels[shopMenuSlot]).toString();
            }
            setSoftKeyLabels(4004, 0);
        } else if (state == 0) {
            message = fontNormal.wrapText(getText(4016), 166);
        } else if (state == 2) {
            openDialog(getText(8026), 6, 97, 164, -1, 10, (byte) 1, 3);
        }
        if (state == 3) {
            openDialog(getText(4066), 6, 97, 164, -1, 9, (byte) 1, 3);
        }
        setScreenState(state);
    }

    /**
     * Resets both the chosen and current cell to 0, then starts loading screen 4.
     */
    private static void startFromBeginning() {
        cellCol = 0;
        chosenCellCol = 0;
        cellRow = 0;
        chosenCol = 0;
        roundIndex = 0;
        beginLoading(4);
    }

    static {
        boxSpecs = new byte[][] { { 0, 1, 127, 1 }, { 0, 1, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 0, 1, 1, 0 }, { 1, 0, 1, 1 }, { 2, 1, 0, 1 } };
        bonusValues = new int[] { 5, 10, 20 };
        // Entries come in pairs of start and length. Each start is the previous start plus its
        // length, e.g. 3002 + 6 = 3008 and 3008 + 7 = 3015.
        glyphOffsets = new int[] { 3002, 6, 3008, 7, 3015, 7, 3022, 8, 3030, 6, 3036, 7, 3043, 5, 3048, 6, 3054, 9, 3063, 7, 3070, 6, 3076, 5, 3081, 4, 3085, 6, 3091, 8, 3099, 9, 3108, 4, 3112, 7 };
        // Each step is three times the one before: 50, 150, 450, up to 12150 * 3 = 36450.
        scoreSteps = new int[] { 50, 150, 450, 1350, 4050, 12150, 36450 };
        scoreThresholds = new int[] { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };
        ITEM_TYPES = new byte[] { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0 };
        GameCanvas.counters = new int[10];
        GameCanvas.currentIndex = -1;
        GameCanvas.stage = 0;
        GameCanvas.redrawFlags = 0;
        GameCanvas.lastTickTime = -1L;
        GameCanvas.labels = new String[10];
        animationTable = new int[][] { { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 }, { 2048, 1, 8 }, { 2048, 1, 16 }, { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 }, { 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 } };
        GameCanvas.eventCount = 0;
        // Indexed by screen id 0..6, each entry is that screen's step count for the progress bar.
        costTable = new byte[] { 16, 10, 12, 4, 7, 6, 8 };
        GameCanvas.tipShown = false;
        GameCanvas.menuIds = new int[] { 8002, 8017, 8004, 8008, 8009 };
        // menuIds has 5 entries, so the shop slot is 2, the 8004 entry.
        shopMenuSlot = GameCanvas.menuIds.length - 3;
        GameCanvas.buttonPanels = 0;
    }
}
