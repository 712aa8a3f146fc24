import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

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

    static final int[] bonusValues = { 5, 10, 20 };

    static final int[] scoreSteps = { 50, 150, 450, 1350, 4050, 12150, 36450 };

    static final int[] scoreThresholds = { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };

    static final byte[] ITEM_TYPES = {
        6, 2, 6, 6, 2, 0, 4, 4, 0, 1,
        3, 4, 5, 5, 4, 2, 6, 6, 2, 3,
        3, 3, 6, 0, 5, 4, 0, 0
    };

    static int[] counters = new int[10];
    static int stage = 0;
    static int[] columns;
    static int[] deck;
    static int phase;

    static SpriteSheet gameModel;
    static Animator dealerFinder;
    static Animator backLayer;
    static String[] labels = new String[10];
    static int cursorRow;
    static int itemStyle;
    private static int animTimer;
    private static int eventCount = 0;
    private static java.io.ByteArrayInputStream[] soundClips = new java.io.ByteArrayInputStream[19];
    private static Player player;


    static Card dealerHand;
    static byte[] deckOrder;
    static CardList[] itemSlots;
    private static CardList cursorSlot;
    static Hand[] players;
    private static Hand activePlayer;
    private static byte activePlayer2;
    private static Card[] buttonsB;
    private static int cardOffset;
    private static int leftEdge;
    private static int rightEdge;
    private static byte actionsTaken;
    private static byte dealerSeatIndex;
    private static int[] anchorPos;
    private static int[][] slotLayout;
    private static boolean hardMode;
    static boolean bonusRound;
    static byte difficulty;
    static byte bonusCount;
    static byte playerCount;

    private static int animX;
    private static int animY;
    private static int destX;
    private static int destY;
    private static Card animCard;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static int scrollPos;
    private static int scrollCurrent;
    private static int dragX;
    private static int dragY;
    private static SpriteSheet fontSheet;
    private static Animator[] layers;


    private static void layoutSlot(int slotIndex) {
        byte seatType;
        boolean faceUp = (seatType = players[slotIndex].state) == 2 || seatType == 0;
        // Span in pixels at 17 per card, capped at 7 cards (119), so longer hands show a window
        // that starts at buttonsB.
        int count = players[slotIndex].cards.size < 7 ? players[slotIndex].cards.size * 17 : 7 * 17;
        int originX;
        int originY;
        int stepX;
        int stepY;
        if (faceUp) {
            originX = seatPositions[seatType][4] - (count >> 1);
            stepX = 17;
            stepY = 0;
            originY = seatType == 0 ? 163 : 0;
        } else {
            originX = seatType == 1 ? 0 : 145;
            stepX = 0;
            stepY = 17;
            originY = seatPositions[seatType][5] - (count >> 1);
        }
        if (slotIndex == 0) {
            // Spans under 51 pixels (fewer than 3 cards) keep a fixed edge range of 63 to 113.
            if (count < 51) {
                leftEdge = 63;
                rightEdge = 113;
            } else {
                leftEdge = originX;
                rightEdge = originX + count;
            }
        }
        Card c=buttonsB[slotIndex];
        for (; c != null;c=c.next) {
            c.moveTo(originX, originY);
            c.setFaceUp(faceUp, false);
            originX += stepX;
            originY += stepY;
        }
    }




    private static void alignCard(Card card, int seat) {
        int targetX;
        int targetY;
        if (seat == 0) {
            // Growing a centred row by one card moves its origin left by about half the 17-pixel
            // step. 9 matches that while the row still has fewer than 7 cards.
            int offset = players[seat].cards.size < 7 ? 9 : 0;
            targetX = buttonsB[seat].x - offset;
            targetY = buttonsB[seat].y;
        } else {
            targetX = seatPositions[players[seat].state][0] - (card.width >> 1);
            targetY = seatPositions[players[seat].state][1] - (card.height >> 1);
        }
        glideCard(card, 22 - (card.width >> 1), 3 - (card.height >> 1), targetX, targetY);
    }

    private static void moveCard(Card card, int seat, int targetX, int targetY) {
        int startX;
        int startY;
        if (seat == 0) {
            startY = card.y;
            startX = card.x;
        } else {
            startX = seatPositions[players[seat].state][0] - (card.width >> 1);
            startY = seatPositions[players[seat].state][1] - (card.height >> 1);
        }
        glideCard(card, startX, startY, targetX, targetY);
    }

    private static void glideCard(Card card, int fromX, int fromY, int toX, int toY) {
        animCard = card;
        animX = fromX;
        animY = fromY;
        destX = toX;
        destY = toY;
        animCard.moveTo(animX, animY);
    }

    private static byte wrapIndex(int x, int p) {
        int next = x + p;
        if (next >= playerCount) {
            // A single correction only, so this is valid only while x is a seat index and |p| is
            // below playerCount.
            next -= playerCount;
        }

        if (next < 0) {
            next += playerCount;
        }
        return (byte) next;
    }

    private static void computeSlotTarget(int slot, int[] out, Card moving) {
        if (slot == -1) {
            out[0] = 72;
            out[1] = 75;
            out[2] = 0;
            return;
        }

        int size = itemSlots[slot].size;
        int mode = 0;
        Card anchor = size == 0 ? dealerHand : itemSlots[slot].top;
        short start = fontSheet.starts[cardOffset + slot];
        short count = fontSheet.ends[cardOffset + slot];
        int frame = size;
        int nextFrame = size + 1;
        // Beyond the end of the path, the steps from the fourth one onwards repeat
        if (frame >= count) {
            // Worked example with a path length of 7: size 9 gives frame 3 + 6 % 4 = 5 and next
            // frame 6. A path of 3 or fewer points would divide by zero here.
            nextFrame = (frame = 3 + (frame - 3) % (count - 3)) + 1;
        }
        // When the next point falls exactly on the end, it wraps to point 3 and the step used is 2
        // to 3. For example, with length 7 and size 6 the next point 7 becomes 3 and the frame
        // becomes 2.
        if (nextFrame >= count) {
            frame = (nextFrame = 3 + (nextFrame - 3) % (count - 3)) - 1;
        }
        int from = frame + start;
        int to = nextFrame + start;
        int dx = fontSheet.xs[to] - fontSheet.xs[from];
        int dy = fontSheet.ys[to] - fontSheet.ys[from];

        if (fontSheet.weights[to] == 0) {
            mode = 1;
        }

        byte stepFlags;
        if (((stepFlags = fontSheet.flags[to]) & 2) != 0 || (stepFlags & 1) != 0) {
            mode |= 2;
        }

        // A card carrying flag 8 is placed across the anchor's orientation, at fixed offsets from
        // it, whatever the path says.
        if (moving != null && (moving.flags & 8) != 0) {
            if ((anchor.flags & 1) != 0) {
                mode = 0;
                dx = -7;
                if (dy > 0)
                    dy = 29;
                else
                    dy = -15;
            } else {
                mode = 1;
                dy = -7;
                if (dx > 0)
                    dx = 29;
                else
                    dx = -15;
            }
        }

        out[0] = anchor.x + dx;
        out[1] = anchor.y + dy;
        out[2] = mode;
    }


    private static void clampScroll(int k, int n) {
        int target = 0;
        if (k + dragY < 32) {
            // Moves dragY just enough to bring the span k..k+n into the visible band of 32 to 135.
            // A span already inside leaves dragY unchanged.
            target = 32 - k;
        } else if (k + n + dragY > 135)
        {
            target = 135 - k - n;
        } else {
            return;
        }
        dragY = target;
    }

    private static void applyStep(Card card, int c, byte[] ref, int[] ma) {
        if (c == -1) {
            byte x = card.valueA;
            byte y = card.valueB;
            // For the first card, a double with more than 2 lanes opens every lane with its value.
            // Otherwise its two halves open lane 0 and lane 1 (lane 4 in the 8-lane layout).
            if (bonusCount > 2 && x == y)
            {
                for (int i = 0; i < bonusCount; i++) {
                    ref[i] = x;
                }
            } else {
                ref[0] = x;
                ref[bonusCount == 8 ? 4 : 1] = y;
            }

            card.setFaceUp(false, false);
        } else {
            boolean firstSide = (ma[2] & 2) == 0;
            boolean turned = (ma[2] & 1) != 0;

            if (isNatural(card)) {
                card.setFaceUp(turned, (card.flags & 2) != 0);
            } else {
                boolean swapped;
                if (firstSide) {
                    swapped = !matchesRank(card.valueA, ref[c]);
                } else {
                    swapped = !matchesRank(card.valueB, ref[c]);
                }
                card.setFaceUp(turned, swapped);
            }
            // The lane's open end becomes the half left exposed by this card.
            ref[c] = pickFace(card, firstSide);
        }
    }

    private static byte pickFace(Card entry, boolean sc) {
        // Returns valueA when flag bit 1 equals sc, and valueB otherwise.
        return (byte) ((((entry.flags & 2) != 0) == sc) ? entry.valueA : entry.valueB);
    }

    private static void placeCard(Card card, int stack) {

        card.moveTo(anchorPos[0], anchorPos[1]);

        if (stack == -1) {
            dealerHand = card;
        } else {
            itemSlots[stack].add(card, 2);
        }
        drawSlot(stack, card);

        // Grows the box around all placed cards. The scroll keys and clampScroll keep this box
        // inside the 32 to 135 band.
        if (card.x < boundLeft) boundLeft = card.x;
        if (card.x + card.width > boundRight) boundRight = card.x + card.width;
        if (card.y < boundTop) boundTop = card.y;
        if (card.y + card.height > boundBottom) boundBottom = card.y + card.height;

    }

    static final boolean overlaps(Card a, Card b) {
        return rectsOverlap(a.x, a.y, a.flags, b.x, b.y);
    }

    private static boolean rectsOverlap(int ax, int ay, int aflags, int bx, int by) {
        // Flag bit 0 gives a a 15 by 29 box, otherwise 29 by 15. The result is true when b's
        // position is at or past a's far edge on either axis.
        if ((aflags & 1) != 0 && (by >= ay + 29 || bx >= ax + 15)) return true;
        if ((aflags & 1) == 0 && (bx >= ax + 29 || by >= ay + 15)) return true;
        return false;
    }

    private static void advanceStack(int slot, Card playedCard) {
        CardList list = players[slot].cards;
        // Only hands longer than 7 cards scroll. buttonsB holds the first of the 7 visible cards.
        if (list.size > 7) {
            int newVal = list.handValue(playedCard);
            int currVal = list.handValue(buttonsB[slot]);

            if (newVal < currVal) {
                buttonsB[slot] = playedCard;
            } else if (newVal >= currVal + 7) {
                // Shifts the window so the played card is the last visible one. For example, a
                // played position of 10 starts the window at 4, showing 4 to 10.
                buttonsB[slot] = list.pick(newVal - 7 + 1);
            } else {
                return;
            }
            layoutSlot(slot);
        }
    }

    private static void drawSlot(int slot, Card newest) {
        if (slot == -1){
            for (int lane=0;lane<bonusCount;lane++){
                drawSlot(lane, dealerHand);
            }
            return;
        }
        computeSlotTarget(slot, slotLayout[slot], null);
        int topX = slotLayout[slot][0];
        int topY = slotLayout[slot][1];

        if ((slotLayout[slot][2] & 1) != 0) {
            slotLayout[slot][3] = 1;
            ++topX;
            if ((slotLayout[slot][2] & 2) != 0) {
                topY += 15;
            } else {
                ++topY;
            }
        } else {
            slotLayout[slot][3] = 2;
            ++topY;
            if ((slotLayout[slot][2] & 2) != 0) {
                topX += 15;
            } else {
                ++topX;
            }
        }


        // The 8-lane layout gives each lane its own frame. When the centre card is newest, the odd
        // lanes use their own offsets and placement codes 3 or 4.
        if (bonusCount == 8) {
            boolean isDealer = (newest == dealerHand);
            if (slot == 0) layers[slot].setFrame(4, true);
            if (slot == 1) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 12;
                    topY = slotLayout[slot][1] + 13;
                    slotLayout[slot][3] = 3;
                }
                layers[slot].setFrame(8, true);
            }
            if (slot == 2) layers[slot].setFrame(6, true);
            if (slot == 3) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 2;
                    topY = slotLayout[slot][1] + 13;
                    slotLayout[slot][3] = 4;
                }
                layers[slot].setFrame(9, true);
            }
            if (slot == 4) layers[slot].setFrame(5, true);
            if (slot == 5) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 2;
                    topY = slotLayout[slot][1] + 3;
                    slotLayout[slot][3] = 3;
                }
                layers[slot].setFrame(11, true);
            }
            if (slot == 6) layers[slot].setFrame(7, true);
            if (slot == 7) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 12;
                    topY = slotLayout[slot][1] + 3;
                    slotLayout[slot][3] = 4;
                }
                layers[slot].setFrame(10, true);
            }
        } else {
            layers[slot].setFrame(slot + 4, true);
        }
        // 7 offsets the layer to the centre of the end position.
        layers[slot].setPosition(topX + 7, topY + 7);
    }



    private static void handleDragKeys() {

        if (isKeyHeld(131076) && boundTop + dragY < 32)
        {
            dragY += 8;
        }
        if (isKeyHeld(1048832) && boundBottom + dragY > 135)
        {
            dragY -= 8;
        }
    }



    private static void assignSeats() {
        // States 0 and 2 lay cards in a row along the bottom and top edges, and 1 and 3 in a
        // column at the left and right. Two players sit opposite. Other counts set only player 0.
        players[0].state = 0;
        if (playerCount == 2) {
            players[1].state = 2;
        } else if (playerCount == 3) {
            players[1].state = 1;
            players[2].state = 3;
        } else {
            if (playerCount != 4) {
                return;
            }
            players[1].state = 1;
            players[2].state = 2;
            players[3].state = 3;
        }
    }


    private static boolean stepScroll() {
        // Moves toward dragY by 8 per call without overshooting. Returns true while still moving.
        if (scrollCurrent < dragY) {
            scrollCurrent += 8;
            if (scrollCurrent > dragY) scrollCurrent = dragY;
        } else if (scrollCurrent > dragY) {
            scrollCurrent -= 8;
            if (scrollCurrent < dragY) scrollCurrent = dragY;
        }
        return scrollCurrent != dragY;
    }

    private static boolean easeToTarget(int ease) {
        // Each call covers 1/ease of the gap, e.g. a gap of 100 with ease 4 moves 25. Integer
        // division stalls once the gap is under ease, so the card snaps to the target there. ease
        // must not be zero.
        animX += (destX - animX) / ease;
        animY += (destY - animY) / ease;
        if (Math.abs(destX - animX) < ease && Math.abs(destY - animY) < ease) {
            animCard.moveTo(destX, destY);
            return false;
        }
        animCard.moveTo(animX, animY);
        return true;
    }

    private static byte pickNextPlayer() {
        int bestRank = Integer.MAX_VALUE, minTotal = Integer.MAX_VALUE;
        int bestKey = Integer.MAX_VALUE;
        byte winnerIndex = (byte) -1;
        int[] totals = new int[playerCount];
        Card nRowInProgress;
        for (byte i = 0; i < playerCount; i++) {
            int sum = 0;
            int minCard = Integer.MAX_VALUE;
            int minKey = Integer.MAX_VALUE;
            if ((nRowInProgress = players[i].cards.first) == null) {
                sum = -1;
            } else {
                for (; nRowInProgress != null; nRowInProgress = nRowInProgress.next) {
                    int keey = (nRowInProgress.valueA + nRowInProgress.valueB);
                    sum += keey;
                    if (minCard > keey) {
                        minCard = keey;
                        minKey = (nRowInProgress.valueA < nRowInProgress.valueB) ? (int) nRowInProgress.valueA : (int) nRowInProgress.valueB;
                    }
                }
            }
            // Lowest pip total wins. An empty hand sums to -1, so it beats any non-empty hand.
            // Ties go to the smaller lightest card, then to that card's smaller half.
            if (sum < bestRank || (sum == bestRank && (minCard < minTotal || (minCard == minTotal && minKey < bestKey)))) {
                winnerIndex = i;
                bestRank = sum;
                minTotal = minCard;
                bestKey = minKey;
            }
            totals[i] = sum < 0 ? 0 : sum;
        }
        {

            if (difficulty == 6 || difficulty == 7) {
                for (byte k = 0; k < playerCount; k++) {
                    players[k].balance += totals[k];
                    players[k].bet += totals[k];
                }
                return winnerIndex;
            }

            byte mindex = -1;
            int absorbed = 0;

            if (bonusRound)
                mindex = wrapIndex(winnerIndex, 2);

            for (byte k = 0; k < playerCount; k++) {
                if (k == mindex) continue;
                // The winner collects every other total and loses its own. In a bonus round the
                // player two seats after the winner is left out of the sum.
                absorbed += (k == winnerIndex) ? -totals[k] : totals[k];
            }

            if (difficulty == 2 || difficulty == 3) {
                int quantum = difficulty == 2 ? 5 : 3;
                // Rounds to the nearest multiple, e.g. 37 with quantum 5 gives 35 and 38 gives 40.
                // Division truncates toward zero, so -7 gives -5.
                absorbed = ((absorbed + quantum / 2) / quantum) * quantum;
            }
            players[winnerIndex].balance += absorbed;
            players[winnerIndex].bet += absorbed;

        }

        return winnerIndex;
    }

    public static int scoreHand(byte[] currentScore, Card flag2, int wrappi) {

        if (difficulty == 2 || difficulty == 3 || difficulty == 4) {
            int rest = 0;
            int z = 0;
            for (int i = 0; i < bonusCount; i++) {
                int currentValue = 0;
                if (itemSlots[i].size > 0) {
                    // A lane ending in a double counts twice, for the lane being played using
                    // flag2. This does not apply when the centre card is a double or with 2 lanes
                    // or fewer. Empty lanes count only as lanes 0 and 1.
                    boolean flag = (itemSlots[i].top.valueA == itemSlots[i].top.valueB || (i == wrappi && flag2.valueA == flag2.valueB));
                    if ((dealerHand.valueA == dealerHand.valueB) || (!flag) || bonusCount <= 2) {
                        currentValue = currentScore[i];
                    } else {
                        currentValue = currentScore[i] << 1;
                    }
                } else {
                    if (i == 0 || i == 1)
                        currentValue = currentScore[i];
                }
                z += currentValue;
            }

            // Difficulty 4 applies both tests, so a total of 15 scores 30 there.
            if ((difficulty == 2 || difficulty == 4) && (z % 5 == 0)) {
                rest += z;
            }

            if ((difficulty == 3 || difficulty == 4) && (z % 3 == 0)) {
                rest += z;
            }
            return rest;
        } else
            return 0;

    }

    private static boolean canRaise(boolean delayed) {
        // boxSpecs is indexed by difficulty. Column 2 caps the actions, and a nonzero column 3
        // blocks delayed raises.
        if (actionsTaken >= boxSpecs[difficulty][2] || cursorSlot.size <= 0 || (delayed && boxSpecs[difficulty][3] != 0)) {
            return false;
        }
        return true;
    }

    public static final boolean matchesRank(int v, int w) {
        if (difficulty == 5) {
            // Difficulty 5 pairs values that sum to 7, e.g. 3 and 4.
            if (v + w == 7) return true;
            else return false;
        } else {
            if (v == w) return true;
            else return false;
        }
    }






    public static final int getOptionMask() {


        if (difficulty != 6) {
            // Every bit set, so all options are allowed outside difficulty 6.
            return 0x00000000 + 0x000000ff;
        }

        int revv = 0;
        byte kenar = (activePlayer.state);

        if (playerCount == 2) {
            if (kenar == 2) {
                revv += 1;
            }

            if (kenar == 0) {
                revv += 2;
            }
        } else {
            if (kenar == 1) {
                revv += 1;
            }

            if (kenar == 3) {
                revv += 2;
            }

            if (kenar == 2) {
                revv += 4;
            }

            if (kenar == 0) {
                revv += 8;
            }
        }


        if (hardMode) {
            // Hard mode also enables the bit of the previous player's seat.
            kenar = players[wrapIndex(activePlayer2, -1)].state;
            if (playerCount == 2) {
                if (kenar == 2) {
                    revv |= 1;
                }

                if (kenar != 0) {
                    return revv;
                }

                return revv | 2;
            }


            if (kenar == 1) {
                revv |= 1;
            }

            if (kenar == 3) {
                revv |= 2;
            }

            if (kenar == 2) {
                revv |= 4;
            }

            if (kenar != 0) {
                return revv;
            }

            return revv | 8;
        }
        return revv;
    }

    private static boolean canSplit(Card target) {
        if (target == null || bonusCount != 4) return false;
        // Splits exist only in the 4-lane layout, for a double played while the centre card is not
        // a double.
        return (boxSpecs[difficulty][1] == 1 && target.valueA == target.valueB && dealerHand.valueA != dealerHand.valueB);
    }

    /**
     * Rebuilds lanes 0 and the partner lane around card as the new centre. It moves the chosen
     * lane's remaining cards, then the old centre, then the other lane's cards, all into
     * rebornLaneIndex.
     */
    private static void dealRound(Card card) {
        card.flags &= ~8;
        int listIdx;
        CardList handList, otherList;
        // The bounds box collapses to one point and grows again as cards are placed.
        boundLeft = (boundRight = 88);
        boundTop = (boundBottom = 83);

        dragY = 0;

        scrollCurrent = 0;

        dragX = 0;
        scrollPos = 0;
        listIdx = bonusCount == 8 ? 4 : 1;
        handList = itemSlots[0];
        otherList = itemSlots[listIdx];
        // Both lanes start empty, and the old lists stay in locals so their cards can be moved
        // out.
        itemSlots[0] = new CardList();
        itemSlots[listIdx] = new CardList();
        CardList source;
        int rebornLaneIndex;

        if (card == handList.top) {
            source = handList;
            rebornLaneIndex = (bonusCount == 2 || bonusCount == 8) ? listIdx : 3;
        } else {
            source = otherList;
            rebornLaneIndex = (bonusCount != 2 && bonusCount != 8) ? 2 : 0;

        }
        dealerSeatIndex = (byte) rebornLaneIndex;

        // Kept before placeCard(card, -1) replaces dealerHand.
        Card containing = dealerHand;
        source.detach(card);
        computeSlotTarget(-1, anchorPos, null);
        applyStep(card, -1, deckOrder, anchorPos);
        placeCard(card, -1);
        // Walks from the top down, so detaching a card leaves the lower indices in place.
        for (int i = source.size - 1; i >= 0; --i)
        {
            Card k;
            if ((k = source.cardAt(i)) != null) {

                source.detach(k);
                computeSlotTarget(rebornLaneIndex, anchorPos, null);
                applyStep(k, rebornLaneIndex, deckOrder, anchorPos);
                placeCard(k, rebornLaneIndex);
            }
        }

        computeSlotTarget(rebornLaneIndex, anchorPos, null);
        applyStep(containing, rebornLaneIndex, deckOrder, anchorPos);
        placeCard(containing, rebornLaneIndex);

        CardList list = source == handList ? otherList : handList;
        for (int i = 0, c = list.size; i < c; ++i)
        {
            Card k;
            if ((k = list.cardAt(i)) != null) {

                list.detach(k);
                computeSlotTarget(rebornLaneIndex, anchorPos, null);
                applyStep(k, rebornLaneIndex, deckOrder, anchorPos);
                placeCard(k, rebornLaneIndex);
            }
        }
    }

}
