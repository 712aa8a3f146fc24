import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  static final byte[][] boxSpecs =
      {{0, 1, 127, 1}, {0, 1, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0}, {0, 1, 1, 0},
          {1, 0, 1, 1}, {2, 1, 0, 1}};
  static final int[] levelCosts = {70, 80, 90};
  static final int[] bonusValues = {5, 10, 20};
  /**
   * Each step is three times the previous one: 50, 150, 450, and so on.
   */
  static final int[] scoreSteps =
      {50, 150, 450, 1350, 4050, 12150, 36450};
  static final int[] scoreThresholds =
      {2500, 5000, 7500, 30000, 100000, 200000, 500000};
  static int[] counters = new int[10];
  static int pendingState = -1;
  static int stage = 0;
  static int redrawFlags = 0;
  static int actionCode;
  static int frameCounter;
  static byte screenState;
  static byte subState;
  static long lastTickTime = -1L;
  static int bottomY;
  static int[] resourceOffsets;
  static byte[] resourceData;
  static int[] resourceSizes;
  static int resourceCount;
  static String[][] texts;
  static DataInputStream resourceStream;
  static int lastInput;
  static int progressStep;
  static int progressTotal;
  static int offsetX;
  static int offsetY;
  static int tickCount;
  static Random random;
  static ImageFont gameModel;
  static Animation dealerFinder;
  static Animation bottomCursor;
  static Animation pointerSprite;
  static String[] labels = new String[10];
  static int[] itemIds = new int[10];
  static int nextKeyMask;
  static int prevKeyMask;
  static int listX;
  static int listY;
  static int listAlignment;
  static int cursorIndex;
  static int currentIndex;
  static int elapsed;
  static int scrollOffset;
  static int cursor;
  static byte itemStyle;
  static int iconX3;
  static int bonus;
  static int animTick;
  static Animation cursorSprite;
  static ImageFont focusedWidget;
  private static boolean bonusUnlocked = false;
  private static boolean altMode = false;
  private static int animTimer;
  // Key sequences; entering one completely triggers the matching case in checkUnlocks.
  private static final int[][] animationTable = {{128, 8, 512, 2, 2}, {2048, 1, 2}, {2048, 1, 4},
      {2048, 1, 8}, {2048, 1, 16}, {2048, 1, 32}, {2048, 1, 128}, {2048, 1, 256}, {2048, 1, 512},
      {2048, 1, 1}, {2048, 1, 1024}};
  /**
   * One progress index per key sequence; it must stay as long as animationTable.
   */
  private static int[] ruleProgress = new int[animationTable.length];
  private static byte[] deckBytes;
  private static byte[] savedState;
  private static int betLevel = 0;
  private static int pendingHintId = 0;
  private static int menuTimer;
  private static boolean animating;
  private static boolean dirty;
  private static boolean firstRun;
  private static boolean fastMode;
  private static boolean showMenu;
  private static long lastTimeMs;
  private static Card[] buttonsA;
  static Card dealerHand;
  static CardList[] itemSlots;
  private static CardList cursorSlot;
  static Hand[] players;
  private static byte activePlayer2;
  private static byte consecutiveTurns;
  private static byte actionsTaken;
  private static byte fourthDie;
  private static byte forcedPlayer;
  private static boolean hardMode;
  static boolean gameActive;
  static byte difficulty;
  static byte bonusCount;
  static byte playerCount;
  static int baseBet;
  private static Animation dealAnimator;
  private static int menuTop;
  private static byte[][] grid = new byte[7][5];
  private static byte unlockedMask;
  private static byte flagsByte;
  private static byte chosenCol;
  private static byte lastLevel;
  private static int budget;
  private static int bestScore;
  private static byte cursorCol;
  private static byte cursorRow;
  static String lastKeyName;
  private static String highScoreText;
  private static byte bonusLevel;
  private static byte savedIndexN;
  private static byte endLevel;
  private static int difficultyBonus;
  private static byte clearedMask;
  private static byte purchasedMask;
  static GloftDOFE midlet;
  private static ImageFont bigFont;
  private static ImageFont buttonBar;

  /**
   * Replaces %0..%9 with info[k]. A placeholder whose digit has no matching entry in info is left
   * as written. Example: "%0 of %1" with {3, 5} becomes "3 of 5".
   */
  private static final String formatText(String s, Object[] info) {
    StringBuffer buffer = new StringBuffer(s);
    for (int i = 0; i < buffer.length() - 1; ++i) {
      if (buffer.charAt(i) == '%') {
        int k = buffer.charAt(i + 1) - 48;
        if ((k >= 0) && (k <= 9) && (k < info.length)) {
          buffer.delete(i, i + 2);
          buffer.insert(i, info[k]);
        }
      }
    }
    return buffer.toString();
  }

  private static final String format(int id, Object[] info) {
    return formatText(getText(id), info);
  }

  /**
   * Inserts a comma every three digits from the right. Example: 1234567 gives k = 2, with commas
   * inserted at 4 and then 1, producing "1,234,567". For -1234 the sign is not counted, giving
   * "-1,234".
   */
  private static final String formatNumber(int n) {
    StringBuffer buffer = new StringBuffer(String.valueOf(n));
    int k = (buffer.length() - ((n >= 0) ? 1 : 2)) / 3;
    int j = buffer.length() - 3;
    while (k > 0) {
      buffer.insert(j, ",");
      k--;
      j -= 3;
    }
    return buffer.toString();
  }

  /**
   * Both bounds are inclusive. Example: randomRange(1, 6) returns 1..6.
   */
  static int randomRange(int min, int max) {
    if (random == null) {
      random = new Random();
    }
    return min + Math.abs(random.nextInt()) % (max - min + 1);
  }

  /**
   * Vibrates only while showMenu is set. That flag is saved as bit 4 of the profile.
   */
  private static void vibrate2(int duration) {
    if (!showMenu) {
      return;
    }
    Display.getDisplay(midlet).vibrate(duration);
  }

  private static final void drawHatching(Graphics g) {
    int x = -195;
    g.setColor(0);
    while (x < 176) {
      x += 2;
      g.drawLine(x, 0, 195 + x, 195);
    }
  }

  private static void fillTop(Graphics g, int height) {
    g.setColor(66608);
    g.fillRect(0, 0, 176, height);
  }

  private static void clearItems() {
    cursorIndex = 0;
  }

  private static void setVisibleRows(int n) {
    cursor = n;
  }

  /**
   * An id of 0 is skipped, so a zero in an id array leaves no row.
   */
  private static void addItem(int id) {
    if (id == 0) {
      return;
    }
    itemIds[cursorIndex] = id;
    labels[cursorIndex++] = getText(Math.abs(id));
  }

  private static int selectIndex(int n) {
    currentIndex = n;
    elapsed = itemIds[n];
    return elapsed;
  }

  /**
   * Returns -1 and leaves the current selection unchanged when the id is absent.
   */
  private static int findItemIndex(int id) {
    for (int i = 0; i < cursorIndex; ++i) {
      if (itemIds[i] == id) {
        currentIndex = i;
        elapsed = id;
        return i;
      }
    }
    return -1;
  }

  /**
   * A used item is marked by negating its id. unmarkItem restores the id, and labels still show
   * the absolute value.
   */
  private static void markItemUsed(int id) {
    for (int i = 0; i < cursorIndex; ++i) {
      if (itemIds[i] == id) {
        itemIds[i] = -id;
        return;
      }
    }
  }

  private static void unmarkItem(int id) {
    for (int i = 0; i < cursorIndex; ++i) {
      if (itemIds[i] == -id) {
        itemIds[i] = id;
        return;
      }
    }
  }

  /**
   * Returns true only when the select key is pressed on a non-negative id. Negative ids, set by
   * markItemUsed, stay visible but cannot be chosen. Next wraps from the last item to 0 and resets
   * scrolling. Previous wraps from 0 to the last item, and the window jumps to the final rows: for
   * example, 10 items with 4 rows gives scrollOffset 6.
   */
  private static boolean moveCursor() {
    if (isKeyPressed(nextKeyMask)) {
      if (currentIndex - scrollOffset >= cursor - 1) {
        scrollOffset++;
      }
      currentIndex = (currentIndex + 1) % cursorIndex;
      if (currentIndex == 0) {
        scrollOffset = 0;
      }
    }
    else if (isKeyPressed(prevKeyMask)) {
      if (currentIndex == scrollOffset) {
        scrollOffset = (scrollOffset == 0) ? cursorIndex - cursor : scrollOffset - 1;
      }
      if (currentIndex == 0) {
        currentIndex = cursorIndex - 1;
      }
      else {
        --currentIndex;
      }
    }
    else if (isKeyPressed(2129952)) {
      if (itemIds[currentIndex] >= 0) {
        return true;
      }
    }
    if (itemStyle != 1) {
      cursorSprite.reset();
      redrawFlags |= 1;
    }
    elapsed = itemIds[currentIndex];
    return false;
  }

  private static void drawItemList(Graphics g) {
    // Paints only while bit 0 of redrawFlags is set, and clears the bit when done.
    if ((redrawFlags & 1) != 1) {
      return;
    }
    if (itemStyle == 1) {
      int x = listX;
      for (byte i = 0; i < 5; ++i) {
        if (i != currentIndex) {
          paintSlot(g, x, 110, i, false);
        }
        x += 35;
      }
    }
    else {
      int x = listX;
      int y = listY;
      int h = focusedWidget.cellHeight;
      for (int i = scrollOffset; i < scrollOffset + cursor; ++i) {
        if (i == currentIndex) {
          g.setColor(32212);
          g.fillRect(0, y, 176, h);
          g.setColor(5421823);
          g.drawRect(0, y, 175, h - 1);
          // Alignment 20 puts the cursor just left of listX. Any other alignment places it at x
          // 16, and alignment 17 also repeats it at x 160.
          if (listAlignment == 20) {
            iconX3 = listX - 8 - 2;
          }
          else {
            iconX3 = 16;
            bonus = 160;
          }
          animTick = y + (h >> 1);
          cursorSprite.setPosition(iconX3, animTick);
          cursorSprite.paint(g);
          if (listAlignment == 17) {
            cursorSprite.setPosition(bonus, animTick);
            cursorSprite.paint(g);
          }
        }
        focusedWidget.drawLabel(g, labels[i], x, y, listAlignment, 0);
        y += h;
      }
    }
    redrawFlags &= ~1;
  }

  /**
   * selectedId is an index into the built list, not an item id. visibleRows -1 means all items.
   * When the selection is past the first window it is centred: with 4 rows and index 6,
   * scrollOffset becomes 4.
   */
  private static void openList(int[] ids, int x, int y, int alignment, int visibleRows, int selectedId, byte style) {
    listAlignment = alignment;
    listX = x;
    listY = y;
    itemStyle = style;
    if (itemStyle == 1) {
      nextKeyMask = 524352;
      prevKeyMask = 262160;
    }
    else {
      nextKeyMask = 1048832;
      prevKeyMask = 131076;
    }
    focusedWidget = buttonBar;
    clearItems();
    for (int i = 0; i < ids.length; ++i) {
      addItem(ids[i]);
    }
    if (visibleRows == -1 || visibleRows > cursorIndex) {
      visibleRows = cursorIndex;
    }
    setVisibleRows(visibleRows);
    selectIndex(selectedId);
    if (currentIndex >= cursor) {
      scrollOffset = currentIndex - (cursor >> 1);
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
    }
    else {
      scrollOffset = 0;
    }
    int left = x;
    int top = listY - 1;
    int bottom = listY + cursor * focusedWidget.cellHeight - 2;
    dealerFinder.setPosition(left, top);
    bottomCursor.setPosition(left, bottom);
  }

  /**
   * Centres the menu on listY and changes listY, so calling this twice shifts the list again.
   * Example: 4 rows of height 20 with a header gives height 80 + 30 = 110, menuTop = listY - 55,
   * and the first row at menuTop + 30.
   */
  private static int layoutItems(boolean withHeader) {
    int itemCount = (cursorIndex > cursor) ? cursor : cursorIndex;
    int height = itemCount * focusedWidget.cellHeight
                     + (withHeader ? 3 : 0) * focusedWidget.cellHeight / 2;
    menuTop = listY - (height >> 1);
    listY = menuTop + (withHeader ? 3 * focusedWidget.cellHeight / 2 : 2);
    return height;
  }

  /**
   * Sequence 0 is always checked first. While it is incomplete, the method returns before any
   * other sequence is tried. A wrong key resets only that sequence's progress. Completing a
   * sequence resets it and every later one, and returns true even when the stage check inside the
   * case fails.
   */
  private static boolean checkUnlocks() {
    if (!anyKeyHeld()) {
      return false;
    }
    for (int i = 0; i < animationTable.length; ++i) {
      if (i > 0 && !bonusUnlocked) {
        return false;
      }
      if (isKeyPressed(animationTable[i][ruleProgress[i]])) {
        ++ruleProgress[i];
        if (ruleProgress[i] >= animationTable[i].length) {
          for (int j = i; j < animationTable.length; ++j) {
            ruleProgress[j] = 0;
          }
          switch (i) {
            case 0: {
              bonusUnlocked = true;
              vibrate2(400);
              break;
            }
            case 1:
            case 2: {
              if (stage == 4) {
                // Sequences 1 and 2 give a quarter or a full baseBet. Sequences 3 and 4 give a
                // half or a full baseBet to the opposite side. Either way the amount is added to
                // that player's chips.
                int value = (i == 1) ? baseBet / 4 : baseBet;
                for (byte p = 0; p < playerCount; ++p) {
                  if (difficulty == 6 || difficulty == 7) {
                    players[p].wager = (p != 0) ? value : 0;
                  }
                  else {
                    players[p].wager = (p == 0) ? value : 0;
                  }
                  players[p].chips += players[p].wager;
                }
                forcedPlayer = 0;
                refreshPlayers();
              }
              break;
            }
            case 3:
            case 4: {
              if (stage == 4) {
                int value = (i == 3) ? baseBet >> 1 : baseBet;
                for (byte p = 0; p < playerCount; ++p) {
                  if (difficulty == 6 || difficulty == 7) {
                    players[p].wager = (p != 0) ? 0 : value;
                  }
                  else {
                    players[p].wager = (p != 0) ? value : 0;
                  }
                  players[p].chips += players[p].wager;
                }
                forcedPlayer = 1;
                refreshPlayers();
              }
              break;
            }
            case 5: {
              if (stage == 4) {
                startGame();
                dealAnimator.running = true;
              }
              break;
            }
            case 6: {
              if (stage == 6 && (unlockedMask & 1 << cursorRow) != 0) {
                for (int j = 0; j < 5; ++j) {
                  if (grid[cursorRow][j] == 0) {
                    grid[cursorRow][j] = 1;
                  }
                }
                showChoices(cursorRow);
                focusItem(cursorCol);
                redrawFlags |= 1;
              }
              break;
            }
            case 7: {
              if (stage == 12) {
                for (int j = 0; j < cursorIndex; ++j) {
                  clearedMask |= 1 << j;
                  unmarkItem(8032 + j);
                }
                updateUpgrade(0);
              }
              break;
            }
            case 8: {
              if (stage == 6 && screenState == 7) {
                if ((unlockedMask & 1 << cursorRow) == 0) {
                  budget = budgetFor(cursorRow, 0);
                  // Unlocking row 6 or above raises bestScore to at least 35000.
                  if (cursorRow >= 6 && bestScore < 35000) {
                    bestScore = 35000;
                  }
                  unlockedMask |= 1 << cursorRow;
                }
                focusSection(cursorRow);
                showTab(cursorRow);
                updateTitle();
              }
              break;
            }
            case 9: {
              if (stage == 6) {
                for (int j = 0; j < 7; ++j) {
                  if ((unlockedMask & 1 << j) == 0) {
                    budget = budgetFor(j, 0);
                    if (j >= 6 && bestScore < 35000) {
                      bestScore = 35000;
                    }
                    unlockedMask |= 1 << j;
                  }
                }
                focusSection(cursorRow);
                updateTitle();
              }
              break;
            }
            case 10: {
              if (stage == 4) {
                altMode = !altMode;
                animTimer = 3000;
                setSlotState(activePlayer2, (byte)7, true);
                showNotice((byte)13);
              }
              break;
            }
            default:
              break;
          }
          return true;
        }
      }
      else {
        ruleProgress[i] = 0;
      }
    }
    return false;
  }

  private static void saveProgress() {
    // When nothing is dirty, the progress record is deleted instead of written. Every failure is
    // swallowed.
    if (!dirty) {
      try {
        RecordStore.deleteRecordStore("GLDFP");
      }
      catch (Exception ex) {
      }
      return;
    }
    try {
      // Record layout: 0 unlockedMask, 1 chosenCol, 2 lastLevel, 3..37 grid row by row (7x5 = 35
      // bytes), 38..41 budget, 42..45 bestScore, 46..53 lastTimeMs, 54 clearedMask, 55
      // purchasedMask, 56 flagsByte. The loops and offsets in loadProgress must match.
      byte[] data = new byte[57];
      data[0] = unlockedMask;
      data[1] = chosenCol;
      data[2] = lastLevel;
      data[54] = clearedMask;
      data[55] = purchasedMask;
      data[56] = flagsByte;
      writeLong(data, 46, lastTimeMs);
      writeInt(data, 38, budget);
      writeInt(data, 42, bestScore);
      int pos = 3;
      for (int i = 0; i < 7; ++i) {
        for (int j = 0; j < 5; ++j) {
          data[pos++] = grid[i][j];
        }
      }
      writeRecord("GLDFP", data);
    }
    catch (Exception ex) {
    }
  }

  private static boolean loadProgress() {
    try {
      // A missing store or a short record throws. It is caught here and reported as false,
      // possibly after some fields have already been overwritten.
      byte[] data = readRecord("GLDFP");
      unlockedMask = data[0];
      chosenCol = data[1];
      lastLevel = data[2];
      clearedMask = data[54];
      purchasedMask = data[55];
      flagsByte = data[56];
      lastTimeMs = readLong(data, 46);
      budget = readInt(data, 38);
      bestScore = readInt(data, 42);
      int pos = 3;
      for (int i = 0; i < 7; ++i) {
        for (int j = 0; j < 5; ++j) {
          grid[i][j] = data[pos++];
        }
      }
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Layout: five state bytes; per player, 16-bit wager and chips followed by their cards; then
   * cursorSlot, the dealer face id (-1 when there is none), and bonusCount item slots. Wager and
   * chips are cut to 16 bits. Everything must fit the fixed 150 bytes, or an index exception
   * escapes, because this method catches nothing.
   */
  private static void fillStateBuffer() {
    if (deckBytes == null) {
      deckBytes = new byte[150];
    }
    int pos = 0;
    deckBytes[pos++] = activePlayer2;
    deckBytes[pos++] = consecutiveTurns;
    deckBytes[pos++] = actionsTaken;
    deckBytes[pos++] = fourthDie;
    deckBytes[pos++] = (byte)(hardMode ? 1 : 0);
    for (int i = 0; i < playerCount; ++i) {
      Hand p = players[i];
      writeShort(deckBytes, pos, (short)p.wager);
      pos += 2;
      writeShort(deckBytes, pos, (short)p.chips);
      pos += 2;
      pos = writeSlot(deckBytes, pos, p.cards, false);
    }
    pos = writeSlot(deckBytes, pos, cursorSlot, false);
    deckBytes[pos++] = (dealerHand == null) ? -1 : dealerHand.faceId;
    for (int i = 0; i < bonusCount; ++i) {
      pos = writeSlot(deckBytes, pos, itemSlots[i], true);
    }
  }

  private static void saveStateRecord() {
    // The stored state is kept only while dirty and after fillStateBuffer has run. Otherwise the
    // record is removed, so readStateRecord will fail.
    if (dirty && deckBytes != null) {
      try {
        writeRecord("GLDFI", deckBytes);
      }
      catch (Exception ex) {
      }
    } else {
      try {
        RecordStore.deleteRecordStore("GLDFI");
      } catch (Exception e) {
      }
    }
  }

  private static boolean readStateRecord() {
    try {
      savedState = readRecord("GLDFI");
    } catch (Exception e) {
      savedState = null;
      return false;
    }
    return true;
  }

  private static void saveProfile() {
    try {
      byte[] nameBytes = lastKeyName.getBytes();
      byte[] textBytes = highScoreText.getBytes();
      byte nameLen = (byte)lastKeyName.length();
      byte textLen = (byte)highScoreText.length();
      byte flags = 0;
      if (firstRun) {
        flags |= 1;
      }
      if (fastMode) {
        flags |= 2;
      }
      if (showMenu) {
        flags |= 4;
      }
      if (animating) {
        flags |= 8;
      }
      // Layout: lastInput, flag bits (1 firstRun, 2 fastMode, 4 showMenu, 8 animating),
      // difficultyBonus, bonusLevel, savedIndexN, endLevel, the two lengths, then the name and
      // text bytes. loadProfile reads the same order.
      byte[] data = new byte[8 + nameLen + textLen];
      data[0] = (byte)lastInput;
      data[1] = flags;
      data[2] = (byte)difficultyBonus;
      data[3] = bonusLevel;
      data[4] = savedIndexN;
      data[5] = endLevel;
      data[6] = nameLen;
      data[7] = textLen;
      System.arraycopy(nameBytes, 0, data, 8, nameLen);
      System.arraycopy(textBytes, 0, data, 8 + nameLen, textLen);
      writeRecord("GLDFC", data);
    }
    catch (Exception ex) {
    }
  }

  private static boolean loadProfile() {
    try {
      byte[] data = readRecord("GLDFC");
      lastInput = data[0];
      byte flags = data[1];
      difficultyBonus = data[2];
      bonusLevel = data[3];
      savedIndexN = data[4];
      endLevel = data[5];
      byte nameLen = data[6];
      byte textLen = data[7];
      lastKeyName = new String(data, 8, nameLen);
      highScoreText = new String(data, 8 + nameLen, textLen);
      firstRun = (flags & 1) != 0;
      fastMode = (flags & 2) != 0;
      showMenu = (flags & 4) != 0;
      animating = (flags & 8) != 0;
      setHudCounter(lastInput);
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Each card is inserted at the front, so bytes are read back in reverse. writeSlot without
   * keepOrder stores the head last, so a round trip keeps the order: list A,B,C is stored as
   * C,B,A, and inserting C, then B, then A at the front gives A,B,C again. Each byte is used as an
   * index into buttonsA.
   */
  private static int readSlot(byte[] data, int pos, CardList slot) {
    byte count = data[pos++];
    for (int i = 0; i < count; ++i) {
      slot.insert(buttonsA[data[pos++]], 0);
    }
    return pos;
  }

  /**
   * With keepOrder false the cards are written back to front. With keepOrder true, indices are
   * scanned until count non-null cards are found, so gaps are skipped, and a card that needs it is
   * followed by its extra byte. readSlot does not read that extra byte, so this layout is only
   * read by other code.
   */
  private static int writeSlot(byte[] data, int pos, CardList slot, boolean keepOrder) {
    int count = slot.count;
    data[pos++] = (byte)count;
    if (!keepOrder) {
      int end = pos + count;
      for (Card c = slot.head; c != null; c = c.nextCard) {
        data[--end] = c.faceId;
      }
      pos = end + count;
    }
    else {
      int found = 0;
      for (int idx = 0; found < count; ++idx) {
        Card c = slot.cardAt(idx);
        if (c != null) {
          data[pos++] = c.faceId;
          if (needsExtraByte(c)) {
            data[pos++] = c.extra;
          }
          ++found;
        }
      }
    }
    return pos;
  }

  /**
   * Each store holds a single record with id 1. The first write adds it and later writes overwrite
   * it.
   */
  private static void writeRecord(String name, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    if (store.getNumRecords() == 0) {
      store.addRecord(data, 0, data.length);
    }
    else {
      store.setRecord(1, data, 0, data.length);
    }
    store.closeRecordStore();
  }

  private static byte[] readRecord(String name) throws Exception {
    // The store is opened without creating it, so a missing store throws to the caller.
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  /**
   * All multi-byte values are little-endian. For example, writeInt of 0x01020304 stores 04 03 02
   * 01.
   */
  private static final long readLong(byte[] b, int pos) {
    return (b[pos] & 0xFF) | (long)(b[pos + 1] & 0xFF) << 8 |
           (long)(b[pos + 2] & 0xFF) << 16 | (long)(b[pos + 3] & 0xFF) << 24 |
           (long)(b[pos + 4] & 0xFF) << 32 | (long)(b[pos + 5] & 0xFF) << 40 |
           (long)(b[pos + 6] & 0xFF) << 48 | (long)(b[pos + 7] & 0xFF) << 56;
  }

  private static final int readInt(byte[] b, int pos) {
    return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 |
           (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
  }

  /**
   * The cast sign-extends, so the bytes FF FF read back as -1.
   */
  private static final short readShort2(byte[] b, int pos) {
    return (short)((b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8);
  }

  private static final void writeLong(byte[] b, int pos, long v) {
    b[pos] = (byte)(v & 0xFFL);
    b[pos + 1] = (byte)((v >> 8) & 0xFFL);
    b[pos + 2] = (byte)((v >> 16) & 0xFFL);
    b[pos + 3] = (byte)((v >> 24) & 0xFFL);
    b[pos + 4] = (byte)((v >> 32) & 0xFFL);
    b[pos + 5] = (byte)((v >> 40) & 0xFFL);
    b[pos + 6] = (byte)((v >> 48) & 0xFFL);
    b[pos + 7] = (byte)((v >> 56) & 0xFFL);
  }

  private static final void writeInt(byte[] b, int pos, int v) {
    b[pos] = (byte)(v & 0xFF);
    b[pos + 1] = (byte)((v >> 8) & 0xFF);
    b[pos + 2] = (byte)((v >> 16) & 0xFF);
    b[pos + 3] = (byte)((v >> 24) & 0xFF);
  }

  private static final void writeShort(byte[] b, int pos, short v) {
    b[pos] = (byte)(v & 0xFF);
    b[pos + 1] = (byte)((v >> 8) & 0xFF);
  }

  /**
   * An argument of -1 leaves that field unchanged. 0 hides that dialog in drawDialogs.
   */
  private static void setDialogIds(int id1, int id2) {
    if (id1 != -1) {
      betLevel = id1;
    }
    if (id2 != -1) {
      pendingHintId = id2;
    }
  }

  private static void drawDialogs(Graphics g) {
    if (pendingHintId != 0) {
      bigFont.drawLabel(g, getText(pendingHintId), 175, 195, 40, 0);
    }
    if (betLevel != 0) {
      // 4006 draws a frame instead of a text label.
      if (betLevel == 4006) {
        gameModel.drawFrame(g, 8, 9, 195, 0, 0, 0);
      }
      else {
        int state = 0;
        // State 3 is drawn when the labelled action does not apply to the current row, column or
        // index. Otherwise state 0 is used.
        if ((betLevel == 4005 && !isAvailable(cursorRow, cursorCol))
            || (betLevel == 4008 && (clearedMask & 1 << currentIndex) == 0)
            || (betLevel == 4009 && (purchasedMask & 1 << currentIndex) != 0)
            || (betLevel == 4011 && (unlockedMask & 1 << cursorRow) == 0)) {
          state = 3;
        }
        bigFont.drawLabel(g, getText(betLevel), 1, 195, 36, state);
      }
    }
  }
}
