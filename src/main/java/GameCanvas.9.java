import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static final int[] bonusValues = new int[]{5, 10, 20};
    static final int[] scoreSteps = new int[]{50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] scoreThresholds = new int[]{2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] ITEM_TYPES = new byte[]{6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    static final int[] UPGRADE_COSTS = new int[]{500, 700, 1000, 20000, 300000};
    static int[] counters = new int[10];
    static int currentIndex = -1;
    static int stage = 0;
    static int redrawFlags = 0;
    // 游戏当前状态与变量
    static byte screenState;
    static byte currentSlot;
    static int[] columns;
    static byte[] saveData;
    static int[] deck;
    static int frameCounter;
    static int lastInput;
    static int cursorX2;
    static int coinCount;
    static int cursorX3;
    static int cursorY2;
    static Animator bottomCursor;
    static Animator leftArrow;
    static int[] itemIds = new int[10];
    static int listX;
    static int itemStyle;
    static int cursorIndex;
    static int animFrame;
    static int elapsed;
    static SpriteSheet focusedWidget;
    private static boolean bonusUnlocked = false;
    private static byte[] deckBytes;
    private static byte[] savedState;
    private static byte lastMenuState;
    private static byte animStep;
    private static String messageText;
    private static int deviceFlags;
    private static int bannerX;
    private static int bottomY;
    private static int bannerWidth;
    private static int dialogHeight;
    private static boolean active;
    private static final byte[] costTable = new byte[]{16, 10, 12, 4, 7, 6, 8};
    private static boolean dirty;
    private static byte hasNote;
    private static long lastTimeMs;
    private static CardList cursorSlot;
    static Hand[] players;
    private static Hand activePlayer;
    static boolean bonusRound;
    static byte playerCount;
    private static int scrollPos;
    private static int dragX;
    private static SpriteSheet[] fontSets;
    private static Animator[] optionButtons;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static final int[] buttonIdsA = new int[]{8005, 8019, 8007, 8006, 8008, 8010, 8009};
    static final int[] buttonIdsB = new int[]{8011, 8013, 8014, 8018, 8015, 8010, 8016};
    /**
     * buttonIdsB has 7 entries, so lastButtonSlot is 4, maxPage is 5 and extraButtonSlot is 6.
     * These are the last three ids, which setScreen rewrites in place.
     */
    private static final int lastButtonSlot = buttonIdsB.length - 3;
    private static final int maxPage = lastButtonSlot + 1;
    private static final int extraButtonSlot = maxPage + 1;
    private static byte currentScreen;
    private static String fontName;
    private static byte[][] grid = new byte[7][5];
    private static byte unlockedMask;
    private static byte flagsByte;
    private static byte chosenCol;
    private static byte lastLevel;
    private static int budget;
    private static int bestScore;
    private static byte cellCol;
    private static byte cellRow;
    private static int animX;
    private static int animY2;
    private static int targetX;
    private static int targetY2;
    private static int titleId;
    private static byte upgradeIndex;
    private static boolean exitRequested2;
    private static String hintText;
    private static String scoreText;
    private static String bottomText;
    private static String buttonText;
    private static SpriteSheet[] buttonPanels;
    private static SpriteSheet iconSprite;
    private static SpriteSheet creditsPanel;
    private static Animator cursorPanel;
    private static Animator infoPanel;
    private static Animator choicePanel;
    private static byte clearedMask;
    private static byte purchasedMask;
    private static Image dialogImage;
    static Graphics backBuffer;
    private static SpriteSheet fontNormal;
    private static SpriteSheet bigFont;
    private static SpriteSheet buttonBar;

    private static void setScreen(byte screenId) {
        String message;
        int dialogX;
        int dialogY;
        int textWidth;
        int lines;
        int mode;
        byte style;
        int anchor;
        if (screenId < 2) {
            int[] ids = null;
            if (screenId == 0) {
                ids = buttonIdsA;
                // This writes into the shared static array, so the id at index 2 stays changed
                // until the next call.
                ids[2] = hasNote == 0 ? 8007 : 0;
                fontName = getText(8000);
            }
            if (screenId == 1) {
                ids = buttonIdsB;
                // When coming from screen 2, the last three ids are put back to 8015, 8010 and
                // 8016. Otherwise they are zeroed. Either way the array keeps the change.
                if (previousScreen() == 2) {
                    ids[lastButtonSlot] = 8015;
                    ids[extraButtonSlot] = 8016;
                    ids[maxPage] = 8010;
                    fontName = "";
                } else {
                    ids[lastButtonSlot] = 0;
                    ids[extraButtonSlot] = 0;
                    ids[maxPage] = 0;
                    fontName = getText(8008);
                }
            }
            int gap = previousScreen() == 2 ? 131 : 97;
            openList(ids, screenId == 1 ? 22 : 88, gap, screenId == 1 ? 20 : 17, ids.length,
                    0, (byte) 0);
            int spanWithGap = layoutItems(previousScreen() != 2) + buttonBar.spacing * 2;
            message = null;
            dialogX = 0;
            // Centres the list block on y = gap. For example, gap 97 with a span of 60 gives a top
            // of 67.
            dialogY = gap - (spanWithGap >> 1);
            textWidth = 176;
            lines = spanWithGap - 4;
            // Mode 8 is used only when no screen has been shown yet (currentScreen is -1).
            mode = currentScreen == -1 ? 8 : 0;
            style = 0;
            anchor = 0;
        } else {
            message = null;
            switch (screenId) {
                case 2:
                    message = getText(8025);
                    break;
                case 3:
                    message = getText(8026);
                    break;
                case 4:
                    message = getText(8027);
                    break;
                case 5:
                    message = getText(8028);
                    break;
                case 6:
                    message = getText(8029);
                    break;
                default:
                    break;
            }
            if ((screenId == 2 || screenId == 3) && (previousScreen() == 4)
                    && hasNote == 0) {
                message = new StringBuffer().append(message).append(" ").append
                        (getText(8031)).toString();
            }
            dialogX = 6;
            dialogY = 97;
            textWidth = 164;
            lines = -1;
            mode = 2;
            style = 1;
            anchor = 3;
        }
        showDialog(message, dialogX, dialogY, textWidth, lines, mode, style,
                anchor);
        currentScreen = screenId;
        redrawFlags |= 0xff;
    }

    /**
     * Sound starts or stops only on an actual change. Calling this again with the same value does
     * nothing.
     */
    private static void setActive(boolean value) {
        if (active && !value) {
            stopSound();
            active = value;
        }
        if (!active && value) {
            active = value;
            playSound(previousScreen() == 2 ? 38 : 42);
        }
    }

    // phase 0 sets the board up, 1 leaves it, 2 updates it and 3 paints it
    private static void runPhase(int phase) {
        if (phase == 2) {
            refreshSlots();
            switch (screenState) {
                case 6:
                    // Moves animX half the remaining distance each frame and snaps once the gap is
                    // 1 or less. Without the snap, a gap of 1 shifts to 0 and the cursor would
                    // never reach its target, so state 7 would never start. For example, 88 toward
                    // 20 goes 54, 37, 28, 24, 22, 21, 20.
                    animX = Math.abs(targetX - animX) <= 1 ? targetX
                            : animX + ((targetX - animX) >> 1);
                    animY2 = Math.abs(targetY2 - animY2) <= 1 ? targetY2
                            : animY2 + ((targetY2 - animY2) >> 1);
                    if (animX == targetX && animY2 == targetY2) setPhase
                            ((byte) 7);
                    infoPanel.update();
                    break;
                case 7:
                    checkUnlocks();
                    if (isKeyPressed(16384)) {
                        exitRequested2 = true;
                        enterScreen(3);
                        return;
                    }
                    // 1966420 is the sum of the four masks tested below (262160 + 524352 + 131076
                    // + 1048832), so this only checks that some direction key is down. Each
                    // direction asks tierValue(cellRow, 1..4) for the next section, and a negative
                    // result leaves the view unchanged.
                    if (isKeyPressed(1966420)) {
                        byte newView = -1;
                        if (isKeyPressed(262160)) newView = (byte) tierValue
                                (cellRow, 1);
                        if (isKeyPressed(524352)) newView = (byte) tierValue
                                (cellRow, 2);
                        if (isKeyPressed(131076)) newView = (byte) tierValue
                                (cellRow, 3);
                        if (isKeyPressed(1048832)) newView = (byte) tierValue
                                (cellRow, 4);
                        if (newView >= 0) {
                            focusSection(newView);
                            showTab(newView);
                        }
                    }
                    // Confirm opens the section only if its bit in unlockedMask is set.
                    if (isKeyPressed(2129952) && (unlockedMask & 1 << cellRow)
                            != 0) slideView(true);
                    cursorPanel.update();
                    infoPanel.update();
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (handleInput()) {
                        // The upgrade image is dropped once its dialog is answered.
                        if (screenState == 4) dialogImage = null;
                        if (handleEvent()) return;
                        if (screenState == 0)
                            focusItem(cellCol);
                        else focusSection
                                    (cellRow);
                        saveProgress();
                    }
                    break;
                case 8:
                    checkUnlocks();
                    if (isKeyPressed(16384)) {
                        slideView(false);
                        return;
                    }
                    moveCursor();
                    handleInput();
                    choicePanel.update();
                    // The details are refreshed only when the cursor has moved to another entry.
                    if (cellCol != animFrame) focusItem((byte) animFrame);
                    if (isKeyPressed(2129952) && isAvailable(cellRow, cellCol))
                        enterScreen(5);
                    break;
                case 9:
                    if (dragX == scrollPos) {
                        endScroll();
                        return;
                    }
                    // Same easing as the board cursor, but it snaps below a gap of 2. The next
                    // update then sees dragX == scrollPos and ends the scroll.
                    scrollPos = Math.abs(dragX - scrollPos) >= 2 ? scrollPos +
                            ((dragX - scrollPos) >> 1) : dragX;
                    break;
            }
        } else if (phase == 3) {
            // The footer is repainted only on a full redraw, meaning all low 8 bits of redrawFlags
            // are set, as setScreen does.
            if ((0xff & redrawFlags) == 255 && screenState >= 0)
                paintFooter(backBuffer);
            switch (screenState) {
                case 6:
                case 7:
                    drawBoard(backBuffer);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if ((0xff & redrawFlags) == 255) {
                        if (screenState == 0)
                            backBuffer.drawImage(backgroundImage, 0, 0, 0);
                        else drawBoard(backBuffer);
                        drawBackgroundLines(backBuffer);
                    }
                    paintDialog(backBuffer);
                    // The image appears only from animation step 4 onward. Anchor 33 is HCENTER |
                    // BOTTOM, so x = 88 centres it on the 176-pixel width.
                    if (screenState == 4 && animStep >= 4) {
                        int bx = 88;
                        int by = bottomY + dialogHeight - 8;
                        backBuffer.drawImage(dialogImage, bx, by, 33);
                    }
                    break;
                case 8:
                    paintDetails(backBuffer);
                    break;
                case 9:
                    // The board is drawn shifted by scrollPos, with the background one screen
                    // width (176) to its right. Translation and clip are then returned to the full
                    // 176x195 screen.
                    backBuffer.translate(scrollPos, 0);
                    drawBoard(backBuffer);
                    backBuffer.translate(176, 0);
                    backBuffer.setClip(0, 13, 176, 122);
                    backBuffer.drawImage(backgroundImage, 0, 0, 0);
                    backBuffer.translate(-backBuffer.getTranslateX(), 0);
                    backBuffer.setClip(0, 0, 176, 195);
                    break;
            }
        } else if (phase == 0) {
            initGame();
        } else if (phase == 1) {
            // cellCol is stored in lastLevel and cellRow in chosenCol before saving. They are read
            // back as the positions to resume from.
            lastLevel = cellCol;
            chosenCol = cellRow;
            saveProgress();
            releaseResources();
        }
    }

    private static void focusSection(byte row) {
        cellRow = row;
        // starts[5] is the first entry of the section group in the sprite data, and the row is an
        // offset into it. The 13-pixel offset matches the translate(0, 13) in drawBoard.
        int base = iconSprite.starts[5];
        targetX = iconSprite.xs[base + cellRow];
        targetY2 = 13 + iconSprite.ys[base + cellRow];
        cursorPanel.setPosition(targetX, targetY2);
        titleId = 4057;
        showMessage((byte) 6);
        setDialogIds(4011, 8000);
    }

    private static void focusItem(byte col) {
        cellCol = col;
        int item = levelIndex(cellRow, cellCol, 0);
        showDialog(getText(6000 + item), 0, 35, 176, 71, 48, (byte) 0, 3);
        titleId = 4058;
        showMessage((byte) 8);
        setDialogIds(4005, 4010);
        choicePanel.setItem(item, true);
        // List entries are 35 pixels apart.
        choicePanel.setPosition(listX + animFrame * 35, 110);
    }

    private static void showChoices(int section) {
        int firstSlot = 0;
        int baseId = 0;
        int[] entries = new int[5];
        byte i = 0;
        for (; i < 5; i++) {
            entries[i] = 4049 + (levelIndex(section, i, firstSlot) - baseId);
            // A negated id marks an entry as not available.
            if (!isAvailable(cellRow, i)) entries[i] = -entries[i];
        }
        openList(entries, 3, 110, 20, 5, cellCol, (byte) 1);
    }

    private static void resetSection(int section) {
        for (int i = 0; i < 5; i++) {
            // The costs of the current results are taken off bestScore before the levels are
            // cleared. Levels 0..2 reopen as 1, and levels 3 and 4 stay locked until findFreeSlot
            // opens them.
            bestScore -= levelCost(grid[section][i]);
            grid[section][i] = i < 3 ? (byte) 1 : (byte) 0;
        }
        cellCol = 0;
        if (stage == 6) {
            String sectionName = getText(4026 + cellRow);
            Object[] splice = new String[]{sectionName};
            showDialog(formatId(4065, splice), 6, 97, 164, -1, 9, (byte) 0, 3);
            updateTitle();
            buttonText = "0%";
            showMessage((byte) 2);
        }
    }

    private static void resetGame() {
        // resetSection subtracts from bestScore, so bestScore is zeroed after the loop. budget and
        // bestScore must also be set before the unlock loop, because canUnlock reads them.
        for (int i = 0; i < 7; i++) resetSection(i);
        budget = 500;
        bestScore = 0;
        clearedMask = 0;
        purchasedMask = 0;
        unlockedMask = 0;
        cellRow = 0;
        chosenCol = cellRow;
        lastLevel = cellRow;
        cellCol = 0;
        flagsByte = 0;
        lastTimeMs = 0L;
        deckBytes = null;
        savedState = null;
        dirty = false;
        for (int i = 0; i < 7; i++) {
            if (canUnlock(i, budget, bestScore)) unlockedMask |= 1 << i;
        }
        saveProgress();
        saveStateRecord();
    }

    private static void upgradeItem(byte step) {
        byte current = grid[cellRow][cellCol];
        // Grid values run from 0 (locked) and 1 (open) up to 2..5 for results, where 2 is best.
        // With playerCount 4, steps 0..3 map to 2, 3, 4, 5, and any step from playerCount - 1
        // upward maps to 5.
        byte desired = step >= playerCount - 1 ? (byte) 5 : (byte) (step + 2);
        // A first result is always stored. A later one replaces the old value only if it is lower,
        // which means better. bestScore changes by the cost difference, so going from 4 to 2 adds
        // 1500 - 200 = 1300.
        if (current < 2) {
            grid[cellRow][cellCol] = desired;
            bestScore += levelCost(desired);
        } else if (desired < current) {
            grid[cellRow][cellCol] = desired;
            bestScore += levelCost(desired) - levelCost(current);
        }
        deckBytes = null;
        budget -= cellCost(cellRow, cellCol);
        // The budget is charged even when the stored result does not improve, and it never goes
        // below 0.
        if (budget < 0) budget = 0;
    }

    private static final int levelCost(byte value) {
        if (value == 2) return 1500;
        if (value == 3) return 900;
        if (value == 4) return 200;
        return 0;
    }

    private static final int tierRating(byte row, byte col) {
        byte value = grid[row][col];
        if (value == 2) return 3;
        if (value == 3) return 2;
        if (value == 4) return 1;
        return 0;
    }

    private static boolean canUnlock(int section, int gold, int power) {
        // Sections unlock in a chain. Section n needs every level of section n - 1 to hold a
        // result of 2 or more.
        if (section >= 1 && !isSectionComplete(section - 1)) return false;
        int entryCost = tierValue(section, 0);
        int powerRequired;
        // Only section 6 and above also needs power.
        if (section >= 6)
            powerRequired = 35000;
        else powerRequired = 0;
        if (gold >= entryCost && power >= powerRequired) return true;
        return false;
    }

    private static boolean isAvailable(byte section, byte level) {
        // A level can be picked only if its section is unlocked and the level is not locked (0).
        if ((unlockedMask & 1 << section) == 0) return false;
        if (grid[section][level] == 0) return false;
        return true;
    }

    private static int findFreeSlot() {
        int progress = 0;
        int required = -1;
        int i = 0;
        for (; i < 5; i++) {
            if (grid[cellRow][i] >= 2) progress++;
        }
        // Level 3 opens once exactly two levels have results. Level 4 opens once level 3 has a
        // result. The method returns -1 if neither applies or the level is already open, and
        // otherwise marks it 1 and returns its index.
        if (progress == 2) required = 3;
        if (grid[cellRow][3] >= 2) required = 4;
        if (required < 0 || grid[cellRow][required] != 0) return -1;
        grid[cellRow][required] = 1;
        return required;
    }

    private static String slotLabel(int slot) {
        Object[] ids = new String[2];
        ids[0] = String.valueOf(slot + 1);
        ids[1] = getText(4049 + (levelIndex(cellRow, slot, 0) - 0));
        return formatId(4062, ids);
    }

    private static boolean unlockNext() {
        // This unlocks at most one section per call: the lowest one that qualifies and is not
        // already unlocked.
        for (int i = 1; i < 7; i++) {
            if (!canUnlock(i, budget, bestScore) || (unlockedMask & 1 << i)
                    != 0)
                continue;
            unlockedMask |= 1 << i;
            switch (i) {
                case 1:
                    upgradeIndex = 0;
                    break;
                case 3:
                    upgradeIndex = 1;
                    break;
                case 5:
                    upgradeIndex = 2;
                    break;
                case 6:
                    upgradeIndex = 3;
                    break;
                default:
                    upgradeIndex = -1;
                    break;
            }
            String name = sectionName((byte) i);
            Object[] ids = new String[1];
            ids[0] = name;
            showDialog(formatId(4063, ids), 6, 97, 164, -1, 9, (byte) 0, 3);
            cellCol = 0;
            lastLevel = 0;
            cellRow = (byte) i;
            chosenCol = (byte) i;
            showTab(cellRow);
            return true;
        }
        return false;
    }

    private static String collectReward() {
        if (!isSectionComplete(cellRow)
                || (flagsByte & 1 << cellRow) != 0) return null;
        // The bit is set before the score check, so a section whose score is 0 still uses up its
        // one reward.
        flagsByte = (byte) (flagsByte | 1 << cellRow);
        int score = sectionScore(cellRow);
        if (score <= 0) return null;
        // The reward is a percentage of the score. A score of 60 with a tierValue of 500 gives
        // 300.
        int reward = score * tierValue(cellRow, 6) / 100;
        budget += reward;
        updateTitle();
        Object[] ids = new String[3];
        ids[0] = formatNumber(reward);
        ids[1] = sectionName(cellRow);
        ids[2] = String.valueOf(score);
        return formatId(4067, ids);
    }

    private static boolean isSectionComplete(int section) {
        for (int i = 0; i < 5; i++) {
            if (grid[section][i] < 2) return false;
        }
        return true;
    }

    private static boolean hasProgress(int section) {
        for (int i = 0; i < 5; i++) {
            if (grid[section][i] >= 2) return true;
        }
        return false;
    }

    // Each hint is shown only once; the bits of lastTimeMs record which were shown.
    private static boolean handleEvent() {
        // The order of priority is: one-time hints, then a newly opened level, then the section
        // reward, then the upgrade notice, then the next section unlock. The first one that
        // applies is shown, and the method returns true.
        int event = -1;
        if ((lastTimeMs & 1L) == 0L) {
            event = 0;
        } else if ((lastTimeMs & 2L) == 0L) {
            event = 1;
        } else if ((lastTimeMs & 4L) == 0L && hasProgress(chosenCol)) {
            event = 2;
        } else if ((lastTimeMs & 8L) == 0L && isSectionComplete(cellRow)) {
            event = 3;
        }
        if (event != -1) {
            lastTimeMs = lastTimeMs | 1L << event;
            showDialog(getText(itemIds2[event]), 0, 13, 176, 168, 9, (byte) 0,
                    6);
            setPhase((byte) 5);
            redrawFlags |= 0xff;
            return true;
        }
        int slot = findFreeSlot();
        showChoices(cellRow);
        if (slot != -1) {
            showChoices(cellRow);
            titleId = 4058;
            focusItem(cellCol);
            showMessage((byte) 0);
            setDialogIds(0, 0);
            redrawFlags |= 0xff;
            paintFooter(screenGraphics);
            paintDetails(screenGraphics);
            showDialog(slotLabel(slot), 6, 97, 164, -1, 9, (byte) 0, 17);
            return true;
        }
        String reward = collectReward();
        if (reward != null) {
            showDialog(reward, 6, 97, 164, -1, 9, (byte) 0, 3);
            setPhase((byte) 3);
            return true;
        }
        // upgradeIndex comes from unlockNext (0..3 for sections 1, 3, 5 and 6) and picks both the
        // cost and image 63 + upgradeIndex. The clearedMask bit makes the notice appear once, and
        // setting upgradeIndex to -1 stops it from being retried.
        if (upgradeIndex >= 0 && (clearedMask & 1 << upgradeIndex) == 0) {
            clearedMask = (byte) (clearedMask | (1 << upgradeIndex));
            Object[] ids = new String[2];
            ids[0] = getText(8032 + upgradeIndex);
            ids[1] = formatNumber(UPGRADE_COSTS[upgradeIndex]);
            String body = formatId(4064, ids);
            dialogImage = loadImage(63 + upgradeIndex);
            String wrapped = fontNormal.wrap(body, 148);
            fontNormal.setBounds(wrapped, -1, -1);
            // The dialog is tall enough for the wrapped text plus 32 pixels and the image, and it
            // is centred on y = 97.
            int height = SpriteSheet.lineHeight + 32 + dialogImage.getHeight();
            showDialog(wrapped, 6, 97 - height / 2, 164, height,
                    9, (byte) 0, 17);
            showMessage((byte) 4);
            upgradeIndex = -1;
            return true;
        }
        if (!unlockNext()) return false;
        setPhase((byte) 1);
        return true;
    }

    private static void initGame() {
        cursorPanel = new Animator(iconSprite);
        cursorPanel.setItem(0, true);
        infoPanel = new Animator(iconSprite);
        infoPanel.setItem(1, true);
        infoPanel.setPosition(15, 27);
        choicePanel = new Animator(creditsPanel);
        upgradeIndex = -1;
        screenState = -1;
        animX = 88;
        animY2 = 74;
        titleId = 4057;
        updateTitle();
        showTab(cellRow);
        playTrack(37, -1);
        if (!handleEvent()) {
            if (exitRequested2) {
                focusItem(cellCol);
            } else {
                focusSection(cellRow);
            }
        }
    }

    private static void updateTitle() {
        Object[] params = new String[2];
        params[0] = formatNumber(budget);
        params[1] = formatNumber(bestScore);
        scoreText = formatId(4068, params);
    }

    private static void releaseResources() {
        cursorPanel = infoPanel = choicePanel = null;
        if (iconSprite != null) iconSprite.release();
        iconSprite = null;
        if (creditsPanel != null) creditsPanel.release();
        creditsPanel = null;
        if (buttonPanels != null) {
            for (int i = 0; i < buttonPanels.length; i++) {
                if (buttonPanels[i] != null) {
                    buttonPanels[i].release();
                    buttonPanels[i] = null;
                }
            }
        }
        buttonPanels = null;
        hintText = bottomText = scoreText = buttonText = null;
    }

    private static int sectionScore(byte section) {
        int sum = 0;
        for (byte i = 0; i < 5; i++) {
            sum += tierRating(section, i);
        }
        // Each of the 5 levels rates 0..3, so the sum is at most 15, and this scales it to 0..100.
        // For example, ratings 3, 3, 2, 1, 0 sum to 9 and give 60.
        return sum * 100 / 15;
    }

    private static String sectionName(byte section) {
        return getText(4026 + section);
    }

    private static void drawBoard(Graphics g) {
        g.setClip(2, 14, 172, 120);
        iconSprite.drawSprite(g, 4, 0, 13, 0, 0, 0);
        int vLine = animX + 4;
        int hLine = animY2 + 4;
        g.setColor(16777215);
        // The crosshair leaves a 2-pixel gap around the 8-pixel cursor at animX, animY2.
        g.drawLine(vLine, 13, vLine, animY2 - 2);
        g.drawLine(vLine, animY2 + 8 + 2, vLine, 134);
        g.drawLine(0, hLine, animX - 2, hLine);
        g.drawLine(animX + 8 + 2, hLine, 176, hLine);
        iconSprite.drawSprite(g, 3, animX, animY2, 0, 0, 0);
        int entry = iconSprite.starts[5];
        int total = iconSprite.counts[5];
        int base = entry;
        g.translate(0, 13);
        for (int i = 0; i < total; i++) {
            // The first 7 entries show lock state (frame 0 unlocked, 3 locked). The next 7 add 7
            // to the frame for the selected row. Any remaining entries draw as they are.
            if (i < 7) {
                iconSprite.drawFrame(g, (unlockedMask & 1 << i) != 0 ? 0 : 3, iconSprite.xs[base], iconSprite.ys[base], 0);
            } else if (i < 14) {
                int sel = i - 7;
                iconSprite.drawFrame(g, iconSprite.indices[base] + (sel == cellRow ? 7 : 0), iconSprite.xs[base], iconSprite.ys[base], 0);
            } else {
                iconSprite.drawFrame(g, iconSprite.indices[base], iconSprite.
                        xs[base], iconSprite.ys[base], 0);
            }
            base++;
        }
        g.translate(0, -13);
        // The cursor is hidden while it is still moving and on locked sections.
        if (animX == targetX && (unlockedMask & 1 << cellRow) != 0)
            cursorPanel.draw(g);
        infoPanel.draw(g);
        if (hasNote == 0) {
            bigFont.drawText(g, scoreText, 3, 109, 20);
        }
        g.setClip(0, 0, 176, 195);
        g.setColor(16770048);
        g.drawRect(0, 13, 175, 121);
        g.setColor(983368);
        g.drawRect(1, 13, 173, 121);
    }

}
