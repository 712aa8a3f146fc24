import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    static final byte[][] boxSpecs = {
        { 0, 1, 127, 1 },
        { 0, 1, 0, 1 },
        { 1, 1, 127, 0 },
        { 1, 1, 127, 0 },
        { 1, 1, 127, 0 },
        { 0, 1, 1, 0 },
        { 1, 0, 1, 1 },
        { 2, 1, 0, 1 }
    };

    static final int[] levelCosts = {
        70, 80, 90
    };

    static final int[] levelBonus = {
        5, 10, 20
    };

    // Pairs of (first text id, number of texts) per trait and event kind
    private static final int[] glyphOffsets = {
        3002, 6, 3008, 7, 3015, 7, 3022, 8, 3030, 6, 3036, 7, 3043, 5, 3048, 6, 3054, 9, 3063, 7, 3070, 6, 3076, 5, 3081, 4, 3085, 6, 3091, 8, 3099, 9, 3108, 4, 3112, 7
    };
    static final int priceTable[] = { 0, 500, 1000, 3000, 12000, 60000, 230000 };
    static final int[] scoreSteps = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] scoreThresholds = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] ITEM_TYPES = { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0 };

    static int[] counters = new int[10];
    static int currentIndex = -1, redrawFlags = 0;
    static int actionCode, lastInput;
    static byte currentSlot;
    static long lastTickTime = -1L;
    static byte[] saveData;
    static int[] slotValues;
    static int roundPhase;
    static int turnIndex;
    static int[] slotFlags = new int[16];
    static int tickCount;
    static Random random;
    static SpriteSheet gameModel;
    static Animator leftArrow, bottomCursor;
    static int[] itemIds = new int[10];
    static int cursorRow;
    static int scrollPos;
    static int cursorIndex;
    static int itemCount;
    static int elapsed;
    static int listWidth;
    static int listHeight;
    static byte focusIndex;
    private static boolean initialized = false;
    private static int animTimer;
    private static byte[] deckBytes, savedState;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static byte lastMenuState;
    private static byte animStep;
    private static int bannerTop;
    private static int bannerX;
    private static int bottomY;
    private static int bannerWidth;
    private static int dialogHeight;
    private static boolean closed;
    private static boolean active;
    private static byte hasNote;
    private static boolean firstRun, fastMode, showMenu;
    private static long lastTimeMs;
    private static Card buttonsA[];
    static Card dealerHand;
    static byte deckOrder[];
    static CardList itemSlots[];
    private static CardList cursorSlot;
    static Hand players[];
    private static Hand localPlayer;
    private static byte localIndex;
    private static Card buttonsB[];
    private static int state;
    private static int cardOffset;
    private static int minDepth;
    private static int busyMask;
    private static int rightEdge;
    private static byte consecutiveTurns;
    private static byte fourthDie;
    private static byte forcedPlayer;
    private static int[] order;
    private static boolean forceStop, hardMode;
    static boolean bonusRound;
    private static String statusText;
    private static int panelX, panelY, panelW, panelH;
    private static int blinkCount, holdTimer;
    private static byte lastSeat;
    private static byte lastAction;
    static byte difficulty, bonusCount, playerCount, bombCount;
    private static int boundTop, boundBottom;
    private static int menuSel = 0;
    private static SpriteSheet digitSheet;
    private static Animator[] optionButtons;
    private static int iconX2;
    private static byte currentScreen;
    private static int menuTop;
    private static String fontName;
    private static byte pendingChoice;
    private static boolean exitRequested2, expanded;
    static String lastKeyName;
    private static byte bonusLevel;
    private static int lastDigit;
    private static int frameDelay;
    static boolean exitRequested;
    static Graphics backBuffer;
    private static SpriteSheet bigFont;
    private static SpriteSheet buttonBar;

    private static void layoutRound() {
        forceStop = true;
        setBonusLevel(0, 0);
        for (int i = 0; i < playerCount; i++) {
            order[i] = i;
            if (i != 0) {
                buttonsB[i] = players[i].cards.head;
            }
            layoutSlot(i);
        }
        iconX2 = playerCount - 1;
        // The handicap flips every comparison, so the lowest score ranks first instead of the
        // highest.
        int handicap = difficulty == 6 || difficulty == 7 ? 1 : 0;
        // In a bonus round, seats 0 and 2 form one team and seats 1 and 3 the other, so exactly
        // four players are assumed. The leading team's seats fill order[0..1] and the other team
        // fills order[2..3].
        if (bonusRound) {
            int team1 = players[0].score + players[2].score;
            int team2 = players[1].score + players[3].score;
            if ((handicap != 0 && team1 <= team2) || (handicap == 0 && team1 >= team2)) {
                order[0] = 0;
                order[1] = 2;
                order[2] = 1;
                order[3] = 3;
            } else {
                order[0] = 1;
                order[1] = 3;
                order[2] = 0;
                order[3] = 2;
            }
            // Each team's two seats are then ranked against each other.
            for (int i = 0; i < 4; i += 2) {
                if ((handicap != 0 && players[order[i]].score > players[order[i + 1]].score)
                        || (handicap == 0 && players[order[i]].score < players[order[i + 1]].score)) {
                    int temp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = temp;
                }
            }
        } else {
            // This is an exchange sort of seat indices by score, descending, or ascending under
            // the handicap. Equal scores keep their earlier positions.
            for (int i = 0; i < playerCount - 1; i++) {
                for (int j = i + 1; j < playerCount; j++) {
                    if ((handicap != 0 && players[order[i]].score > players[order[j]].score)
                            || (handicap == 0 && players[order[i]].score < players[order[j]].score)) {
                        int tmp = order[i];
                        order[i] = order[j];
                        order[j] = tmp;
                    }
                }
            }
        }
        // iconX2 becomes seat 0's rank. If seat 0 is not found in the first playerCount - 1
        // places, it keeps the last rank set above.
        for (int i = 0; i < playerCount - 1; i++) {
            if (order[i] == 0) {
                iconX2 = i;
                break;
            }
        }
        String text = "";
        if (forcedPlayer == -1) {
            text = getText(4020);
        } else {
            // The extra line appears only once the forced player has held the turn for a full
            // round of seats.
            if (consecutiveTurns >= playerCount) {
                text = getText(4019) + "\n";
            }
            int key = difficulty == 6 || difficulty == 7 ? 4018 : 4017;
            text += formatText(getText(key), new String[]{players[forcedPlayer].name, String.valueOf(players[forcedPlayer].points)});
        }
        showDialog(text, 34, 97, 108, -1, 9, (byte) 0, 17);
        setPhase((byte) 15);
        if (forcedPlayer != -1 && lastAction == -1) {
            // A uniform deck always keeps the forced player as the local one. Otherwise a coin
            // flip may pass the turn to the next seat.
            boolean flag = isUniformDeck() || randomInt(0, 1) == 0;
            localIndex = flag ? forcedPlayer : nextSeat(forcedPlayer, 1);
            localPlayer = players[localIndex];
            if (flag && localIndex != 0 && tryBonusEvent(localIndex, bonusRound ? (byte) 4 : (byte) 2, isUniformDeck())) {
                showScreen((byte) 13);
            }
            if (!flag && localIndex != 0 && tryBonusEvent(localIndex, bonusRound ? (byte) 5 : (byte) 3, false)) {
                showScreen((byte) 13);
            }
        }
        showScreen((byte) 17);
        showScreen((byte) 12);
        showScreen((byte) 15);
        showScreen((byte) 22);
    }

    private static void refreshHands() {
        // Deals bombCount cards to each seat in seat order, always taken from the head of
        // cursorSlot. Seat 0 is added with flag 1 and every other seat with flag 0.
        byte count = bombCount;
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < count; j++) {
                Card card = cursorSlot.head;
                cursorSlot.remove(card);
                if (i == 0) {
                    players[i].cards.add(card, 1);
                } else {
                    players[i].cards.add(card, 0);
                }
            }
        }
    }

    private static int readBoxValue(int row, int col, int idx) {
        // boxData is laid out as rows of 5 columns of 9 bytes each. For example, row 1, col 2, idx
        // 3 reads offset 45 + 18 + 3 = 66.
        byte value = boxData[(row * 5 * 9) + (col * 9) + idx];
        // Field 3 is stored in tens, so a stored 7 comes back as 70.
        if (idx == 3) {
            return value * 10;
        }
        return value;
    }

    private static int costOf(int level, int kind) {
        if (kind == 0) {
            return priceTable[level];
        } else if (kind >= 1 && kind <= 4) {
            // ITEM_TYPES holds four entries per level, for kinds 1..4. For example, level 2 and
            // kind 3 read index 10. Its 28 entries cover levels 0..6, the same range as the other
            // tables.
            return ITEM_TYPES[(level << 2) + kind - 1];
        } else if (kind == 5) {
            return scoreSteps[level];
        } else if (kind == 6) {
            return scoreThresholds[level];
        } else {
            return -1;
        }
    }

    private static void setCardState(int value, byte state) {
        // A negative state picks one at random
        if (state < 0) {
            // With two slots, value 9 forces state 0. Other slot counts always resolve to 0.
            state = bonusCount == 2
                    ? (byte) (value == 9 ? 0 : randomInt(0, 9))
                    : (bonusCount == 4
                            ? (byte) randomInt(0, 0) : (byte) randomInt(0, 0));
        }
        // The offset layout depends on bonusCount. With 2 it is state * 2. With 4 it is 20 + state
        // * 4. Any other count gives 24 + state * 8. For example, bonusCount 4 and state 1 give
        // 24.
        cardOffset = bonusCount == 2 ? 0 + (state << 1) : (bonusCount == 4 ? 0x14 + (state << 2) : 0x18 + (state << 3));
        fourthDie = state;
    }

    private static final int bonusPayout(byte which, byte referral) {
        // The payout is doubled when field 4 of the box equals 2. For example, which = 2 gives
        // 450, or 900 when doubled.
        if (readBoxValue(which, referral, 4) == 2) {
            return costOf(which, 5) << 1;
        }
        return costOf(which, 5);
    }

    private static boolean tryBonusEvent(byte seat, byte kind, boolean bargain) {
        int cardId = 0;
        // In fast mode, only kinds 6 and 7 still produce a message.
        if (fastMode && (kind != 6 && kind != 7)) {
            return false;
        }
        // Without a bargain, a roll above 50 skips the event, so it fires only about half the
        // time.
        if (!bargain && randomInt(0, 100) > 50) {
            return false;
        }
        if (difficulty == 6 && kind == 1) {
            return false;
        }
        // Halved on each event, so repeated events quickly drive it to zero.
        state >>= 1;
        blinkCount = 0;
        lastSeat = seat;
        byte region = players[seat].side;
        int targetX = seatLayout[region][4];
        int targetY = seatLayout[region][5];
        if (kind == 7) {
            // Ambient lines are taken in turn and wrap back to 3000 after 3118 has been used.
            cardId = animTimer++;
            if (animTimer > 3118) {
                animTimer = 3000;
            }
        } else if (kind == 6) {
            cardId = 3000;
            if (seat != lastAction) {
                busyMask |= 1 << seat;
                if (seat == 0) {
                    optionButtons[seat].setAnimation(2, false);
                    optionButtons[seat].setPosition(rightEdge, 195);
                } else {
                    optionButtons[seat].setAnimation(4, false);
                    optionButtons[seat].setPosition(seatLayout[region][0], seatLayout[region][1]);
                }
                minDepth = optionButtons[seat].getDuration();
            }
        } else {
            if ((kind == 2 || kind == 4) && isUniformDeck()) {
                cardId = 3001;
            } else {
                int base = seat == 0 ? (int) bonusLevel : priceIndex(seat, 0);
                // Each (base, kind) pair owns two glyphOffsets entries: first text id, then count.
                // For example, base 0 and kind 2 give entry 4, so the text is picked from 3015 to
                // 3021. The table holds 18 pairs, so base * 6 + kind must stay within 0..17.
                int entry = (base * 6 + kind) * 2;
                int start = glyphOffsets[entry];
                int end = start + glyphOffsets[entry + 1] - 1;
                cardId = randomInt(start, end);
            }
        }
        statusText = getText(cardId);
        // The display time grows with text length. For example, a 40-character text holds for 55
        // ticks.
        holdTimer = 1 * statusText.length() + 15;
        statusText = bigFont.wrapText(statusText, 105);
        bigFont.measureText(statusText, -1, -1);
        // The text is wrapped at 105 pixels and padded by 10, so a panel is never wider than 115.
        panelW = SpriteSheet.lastWidth < 105 ? SpriteSheet.lastWidth + 10 : 115;
        panelH = SpriteSheet.lastHeight + 10;
        // The panel is placed around the seat's anchor point. In region 1 it sits to the right,
        // vertically centred. In region 3 it sits to the left. In region 2 it sits below,
        // horizontally centred. In region 0 it sits above.
        if (region == 1) {
            panelX = targetX;
            panelY = targetY - (panelH >> 1);
        }
        if (region == 3) {
            panelX = targetX - panelW;
            panelY = targetY - (panelH >> 1);
        }
        if (region == 2) {
            panelX = targetX - (panelW >> 1);
            panelY = targetY;
        }
        if (region == 0) {
            panelX = targetX - (panelW >> 1);
            panelY = targetY - panelH;
        }
        return true;
    }

    private static boolean showHintOnce(int hintId) {
        if (!firstRun) {
            return false;
        }
        int id = -1;
        switch (hintId) {
            case 10:
            // These four hints have one variant per difficulty, stored at consecutive ids.
            case 18:
            case 26:
            case 34:
                id = hintId + difficulty;
                break;
            case 5:
                // This hint applies only when the bounded area is taller than 103 pixels.
                if ((boundBottom - boundTop) > 103) {
                    id = 5;
                }
                break;
            default:
                id = hintId;
                break;
        }

        if (difficulty == 6) {
            if (hintId == 18 && dealerHand == null) {
                id = 9;
            }
            if (hintId == 10 && hardMode) {
                id = 8;
            }
        }
        // Every hint is shown at most once; shown hints are kept as bits
        if (id != -1 && (lastTimeMs & (long) (1L << id)) == 0) {
            int textId = hintTexts[id];
            if (textId == -1) {
                return false;
            }
            String text = getText(textId);
            if (textId == 6028) {
                text = formatText(text, new String[]{lastKeyName});
            }
            if (textId == 6010) {
                int value = difficulty == 2 ? 5 : 3;
                text = formatText(text, new String[]{String.valueOf(value)});
            }
            if (textId == 6010 || textId == 6011 || textId == 6014
                    || textId == 6013 || textId == 6029) {
                // These hints get the heading text 6009 on a line of its own above them.
                text = new StringBuffer().append(getText(6009)).append("\n").append(text).toString();
            }
            setActivePlayerId(menuSel);
            showDialog(text, 0, 42, 176, 110, 9, (byte) 0, 3);
            lastTimeMs |= (long) (1L << id);
            return true;
        }
        return false;
    }

    private static void drawDigitSprite(Graphics g, int digit, int x, int y) {
        // Digit 0 draws nothing, and digit n uses frame n - 1.
        if (digit > 0) {
            digitSheet.drawFrame(g, digit - 1, x - 32, y - 38, 0);
        }
    }

    static boolean isSeatDone(int index) {
        if (!players[nextSeat(localIndex, index)].isPlaying()) {
            return true;
        }
        return false;
    }

    private static final boolean isHintReady(int index) {
        // All three must hold: the key is down, the digit was set on this very tick, and a frame
        // delay is pending.
        if (!isKeyPressed(index) || lastDigit != tickCount || frameDelay <= 0) {
            return false;
        }
        return true;
    }

    private static Card resolveCardPositions(Card card) {
        Card card1 = players[0].cards.head;
        while (card1 != null) {
            if (card1 == card) {
                // The chosen card rises 2 pixels per call until it reaches 159, and the others
                // sink back toward 163. Calling this every frame animates a 4-pixel lift.
                if (card1.y > 159) {
                    card1.setPosition(card1.x, card1.y - 2);
                }
            } else if (card1.y < 163) {
                card1.setPosition(card1.x, card1.y + 2);
            }
            card1 = card1.next;
        }
        // 786512 is the two masks below combined. The cursor stops at either end of the hand
        // instead of wrapping.
        if (isKeyPressed(786512)) {
            if (isKeyPressed(262160) && card.prev != null) {
                card = card.prev;
            }
            if (isKeyPressed(524352) && card.next != null) {
                card = card.next;
            }
            moveCursor(0, card);
        }
        return card;
    }

    private static int priceIndex(int player, int slot) {
        return seatTraits[players[player].profile * 3 + slot];
    }

    private static boolean isUniformDeck() {
        // Only difficulties 0 and 1 can have a uniform deck. With bonusCount of 1 or less, the
        // loop is empty and the deck counts as uniform.
        if (difficulty == 0 || difficulty == 1) {
            byte first = deckOrder[0];
            for (int i = 1; i < bonusCount; i++) {
                if (deckOrder[i] != first) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    static final boolean isBlackjack(Card card) {
        // Only difficulty 5 uses this rule: pip totals of 7, or a double zero.
        if (difficulty == 5 && ((card.leftValue + card.rightValue == 7) || (card.leftValue == 0 && card.rightValue == 0))) {
            return true;
        }
        return false;
    }

    private static void runEvent(int ev) {
        if (ev == 2) {
            if (currentScreen < 2) {
                // Until the opening animation reaches step 4, input goes only to handleInput, so
                // menu keys are ignored.
                if (animStep < 4) {
                    handleInput();
                    return;
                }
                if (isKeyPressed(16384)) {
                    if (currentScreen == 1) {
                        saveProfile();
                    }
                    if (previousScreen() == 2) {
                        startMode((byte) 1);
                        selectIndex(0);
                        popScreen();
                        return;
                    }
                    if (currentScreen != 1) {
                        popScreen();
                        return;
                    } else {
                        setScreen((byte) 0);
                        return;
                    }
                }
                // Toggle items flip on this key set. Setting bit 1 makes the next paint redraw the
                // option rows.
                if (isKeyPressed(2916464)) {
                    if (elapsed == 8011) {
                        setActive(!active);
                    }
                    if (elapsed == 8013) {
                        firstRun = !firstRun;
                    }
                    if (elapsed == 8014) {
                        fastMode = !fastMode;
                    }
                    if (elapsed == 8018) {
                        showMenu = !showMenu;
                        vibrate(400);
                    }
                    redrawFlags |= 1;
                }
                if (isKeyReleased()) {
                    if (elapsed == 8005) {
                        popScreen();
                    }
                    if (elapsed == 8009) {
                        setScreen((byte) 3);
                    }
                    if (elapsed == 8006) {
                        setScreen((byte) 2);
                    }
                    if (elapsed == 8007) {
                        setScreen((byte) 4);
                    }
                    if (elapsed == 8019) {
                        setScreen((byte) 6);
                    }
                    if (elapsed == 8010) {
                        expanded = previousScreen() == 4;
                        pushScreen(7);
                    }
                    if (elapsed == 8008) {
                        setScreen((byte) 1);
                    }
                    if (elapsed == 8015) {
                        setScreen((byte) 5);
                    }
                    if (elapsed == 8016) {
                        pushScreen(10);
                    }
                }
                return;
            }
            if (handleInput()) {
                if (lastMenuState != 0) {
                    if (currentScreen == 5) {
                        setScreen((byte) 1);
                        selectItem(8015);
                    } else {
                        setScreen((byte) 0);
                    }
                    return;
                }
                if (currentScreen == 3) {
                    exitRequested = true;
                } else if (currentScreen == 2) {
                    // 150 bytes of the deck are copied only when arriving from screen 4 with no
                    // note pending.
                    if (previousScreen() == 4 && hasNote == 0 && deckBytes != null) {
                        savedState = new byte[150];
                        System.arraycopy(deckBytes, 0, savedState, 0, 150);
                    }
                    popScreen();
                    enterScreen(3);
                }
                if (currentScreen == 4) {
                    deckBytes = null;
                    exitRequested2 = false;
                    popScreen();
                    enterScreen(1);
                }
                if (currentScreen == 5) {
                    resetProgress();
                    popScreen();
                    startMode((byte) 3);
                }
                if (currentScreen == 6) {
                    popScreen();
                    release();
                    stopSound();
                    System.gc();
                    return;
                }
            }
            return;
        } else if (ev == 3) {
            if ((0xff & redrawFlags) == 0xff) {
                int screen = previousScreen();
                updateScreen(screen, 3);
                if (screen != 2) {
                    drawBackgroundLines(backBuffer);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 195 - bigFont.lineHeight, 176, bigFont.lineHeight);
                }
                paintCard(backBuffer);
                redrawFlags |= 0xff;
            }
            if (currentScreen >= 2) {
                paintDialog(backBuffer);
                return;
            }
            if ((redrawFlags & 1) == 1 || (redrawFlags & 2) == 2) {
                redrawFlags |= 3;
                paintDialog(backBuffer);
                if (animStep >= 4) {
                    buttonBar.drawText(backBuffer, fontName, 88, menuTop, 1, 0);
                    if (previousScreen() != 2) {
                        backBuffer.setClip(bannerX + 3, bottomY, bannerWidth - 6, dialogHeight);
                    }
                    paintButtons(backBuffer);
                    if (currentScreen == 1) {
                        buttonBar.measureText("OOO", -1, -1);
                        int halfWidth = SpriteSheet.lastWidth >> 1, halfHeight = SpriteSheet.lastHeight >> 1;
                        int col = 104 + 44, start = GameCanvas.cursorRow;
                        // Each toggle row shows its on or off text at x 148, with arrow sprites on
                        // either side of the text's half width.
                        for (int i = 0; i < cursorIndex; i++) {
                            String s = null;
                            switch (itemIds[i]) {
                                case 8011:
                                    s = getText(active ? 8020 : 8021);
                                    break;
                                case 8013:
                                    s = getText(firstRun ? 8020 : 8021);
                                    break;
                                case 8014:
                                    s = getText(fastMode ? 8020 : 8021);
                                    break;
                                case 8018:
                                    s = getText(showMenu ? 8020 : 8021);
                                    break;
                            }
                            if (s != null) {
                                buttonBar.drawString(backBuffer, s, col, start, 17);
                                gameModel.drawRegion(backBuffer, 21, col - halfWidth, start + halfHeight, 0, 0, 0);
                                gameModel.drawRegion(backBuffer, 22, col + halfWidth, start + halfHeight, 0, 0, 0);
                            }
                            start += buttonBar.lineHeight;
                        }
                    }
                    // The clip is restored to the full 176 by 195 screen so later drawing is not
                    // cut to the list area.
                    backBuffer.setClip(0, 0, 176, 195);
                }
            }
            return;
        } else {
            if (ev == 0) {
                currentScreen = -1;
                setBonusLevel(4004, 4002);
                byte start;
                // Only previous screens 2 and 4 open a first screen. Any other leaves
                // currentScreen at -1.
                switch (previousScreen()) {
                    case 2:
                        start = 1;
                        break;
                    case 4:
                        start = 0;
                        break;
                    default:
                        return;
                }
                setScreen(start);
                return;
            } else if (ev == 1) {
                if (previousScreen() == 6) {
                    showChoices(pendingChoice);
                }
                closed = true;
                fontName = null;
            }
        }
    }

}
