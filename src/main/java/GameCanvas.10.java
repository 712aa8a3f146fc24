import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  static final int[] bonusSteps = {5, 10, 20};
  /**
   * Each cost is three times the previous: 50, 150, 450 up to 36450.
   */
  static final int[] upgradeCosts = {50, 150, 450, 1350, 4050, 12150, 36450};
  static final int[] rewardThresholds = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
  static int[] scoreTable = new int[10];
  static int pendingScreen = -1;
  static int previousState = 0;
  static int redrawFlags = 0;
  static int stateTimer;
  static byte[] saveData;
  static byte screenState;
  static byte nextState;
  static byte[] recordData;
  static int[] valueBuffer;
  static int tick;
  static int counter;
  static int score;
  static int keysHeld;
  static int keysPressed;
  static int cursorY2;
  static Random random;
  static SpriteSheet gameModel;
  static AnimatedSprite cursorSprite;
  static AnimatedSprite leftArrow;
  static AnimatedSprite backLayer;
  static int scrollX;
  static int scrollY;
  static int viewWidth;
  static int x;
  static int y;
  static SpriteSheet smallFont;
  private static final int[][] spriteParams = {{128, 8, 512, 2, 2}, {2048, 1, 2}, {2048, 1, 4}, {2048, 1, 8},
      {2048, 1, 16}, {2048, 1, 32}, {2048, 1, 128}, {2048, 1, 256}, {2048, 1, 512}, {2048, 1, 1},
      {2048, 1, 1024}};
  private static int lastTime;
  private static int elapsed;
  private static SpriteSheet largeFont;
  private static String titleText;
  private static String bodyText;
  private static boolean dirty;
  private static byte summaryMode;
  static boolean bonusRound;
  static byte difficulty;
  static byte bonusCount;
  private static int slideStartX;
  private static int slideEndX;
  private static SpriteSheet digitSheet;
  private static SpriteSheet[] fontSets;
  private static AnimatedSprite[] arrowSprites;
  static Image backgroundImage;
  static Graphics bufferGraphics;
  private static int iconX2;
  private static final int maxPage = GameCanvas.menuBase + 1;
  private static byte returnScreen;
  private static byte[][] grid = new byte[7][5];
  private static byte unlockedMask;
  private static byte introSection;
  private static byte introItem;
  private static int budget;
  private static int bestScore;
  private static byte selectedItem;
  private static byte selectedSection;
  private static int animX;
  private static int animY2;
  private static int titleId;
  private static boolean exitRequested2;
  private static String sectionTitle;
  private static String requirementText;
  private static String statusText;
  private static SpriteSheet[] buttonPanels;
  private static SpriteSheet iconSprite;
  private static SpriteSheet creditsPanel;
  private static AnimatedSprite choicePanel;
  private static byte helpPage;
  private static boolean inGameHelp;
  static String lastKeyName;
  private static String highScoreText;
  private static byte bonusLevel;
  private static byte savedIndexN;
  private static byte endLevel;
  private static int difficultyBonus;
  private static byte formRow;
  private static byte optionA;
  private static byte optionB;
  private static byte optionC;
  private static int optionD;
  private static StringBuffer nameBuffer;
  private static StringBuffer nicknameBuffer;
  private static int lastDigit;
  private static int digitCycle;
  private static int frameDelay;
  private static AnimatedSprite leftArrow2;
  private static AnimatedSprite rightArrow;
  private static int footerY;
  private static int revealTop;
  private static int revealBottom;
  private static int frameIndex;
  private static Image[] frames;
  static Graphics screenGraphics;
  static int frameCounter;
  private static SpriteSheet fontNormal;
  private static SpriteSheet bigFont;
  private static SpriteSheet buttonBar;
  
  private static void paintDetails(Graphics g)
  { 
    byte sprite = grid[selectedSection][selectedItem];
    int style;
    String str;
    // Bit 0x01 repaints the whole detail area; the slot and the icon or dialog below are painted
    // every frame.
    if ((redrawFlags & 0x01) == 0x01)
    { 
      g.setColor(0x010430);
      g.fillRect(0, 13, 176, 122);
      if (sprite != 0)
      {
        bigFont.drawString(
          g, getText(4049 + itemInfo(selectedSection, selectedItem, 0)), 88, 12, 0x11, 0);
        style = ((sprite == 1) ? 4086 : 4087);
        str = "(" + getText(style) + ")";
        bigFont.drawString(g, str, 88, 22, 0x11, 0);
      }
      drawItemList(g);
      drawDialogs(g);
    }
    paintSlot(g, choicePanel.x, choicePanel.y, selectedItem, true);
    // Either the blinking icon or the dialog
    if (grid[selectedSection][selectedItem] == 0)
    {
      // The icon of a locked item is shown for 3 of every 6 frames and cleared for the other 3.
      if ((frameCounter % 6) >= 3)
      { 
        iconSprite.drawFrame(g, 10, 88, 35, 0, 0, 0);
      }
      else
      { 
        // Clear the area of the blinking icon
        g.setColor(0x010430);
        g.fillRect(0, 35, 176, 71);
      }
    }
    else
    { paintDialog(g); }
  }
  
  /// <param name="g">Graphics to use when painting</param>
  /// <param name="x">X position of square to paint in</param>
  /// <param name="y">Y position of square</param>
  /// <param name="c">Column in grid to get slot data from</param>
  /// <param name="b">Whether to draw the slot as the current selection</param>
  private static void paintSlot(
    Graphics g, int x, int y, byte c, boolean b)
  {
    // Slot values: 0 is locked and drawn as an icon on black, 1 uses panel cell 0, and 2 or more
    // add overlay frame 80 + value - 2 (2 gives 80, 3 gives 81).
    byte slotImg = grid[selectedSection][c];
    creditsPanel.drawCell(g, slotImg != 1 ? 1 : 0, x, y, 0);
    // Clips to the inside of the 28x20 cell so its border stays visible; the full 176x195 screen
    // clip is restored afterwards.
    g.setClip(x + 1, y + 1, 27, 19);
    if (slotImg == 0)
    {
      g.setColor(0);
      g.fillRect(x, y, 28, 20);
      iconSprite.drawFrame(g, 10, x + 14, y, 0, 0, 0);
    }
    else if (b)
    { choicePanel.paint(g); }
    else
    {
      creditsPanel.drawFrame(g,
        itemInfo(selectedSection, c, 0) + 1, x, y, 0, 0, 0);
    }
    g.setClip(0, 0, 176, 195);
    if (b)
    { creditsPanel.drawFrame(g, 0, x, 110, 0, 0, 0); }
    if (slotImg >= 2)
    {
      creditsPanel.drawFrame(g, (80 + slotImg) - 2, x, y, 0, 0, 0);
    }
  }
  
  /// <param name="forward">Whether to transition forward or backwards</param>
  private static void slideView(boolean forward)
  { 
    if (forward)
    {
      slideStartX = 0;
      // The view slides by one full 176-pixel screen width.
      slideEndX = -176;
      // Select the first available item of the section
      for (byte x = 0; x < 5; x++)
      { 
        if (isAvailable(selectedSection, x) && grid[selectedSection][x] < 2)
        { 
          selectedItem = x;
          break;
        }
      }
      showChoices(selectedSection);
      focusItem(selectedItem);
      startTransition((byte) 8);
    }
    else
    {
      slideStartX = -176;
      slideEndX = 0;
      // The return animation starts from this section's frame in animation 5, shifted 13 down to
      // match the top of the detail area.
      int pos = iconSprite.animationStarts[5] + selectedSection;
      animX = iconSprite.frameX[pos];
      animY2 = iconSprite.frameY[pos] + 13;
      focusSection(selectedSection);
      startTransition((byte) 7);
    }
    // The detail view is painted into the back buffer before the slide so the transition has both
    // screens ready.
    redrawFlags |= 0x03;
    paintDetails(bufferGraphics);
    setDisplayMode((byte) 9);
  }
  
  private static void paintFooter(Graphics g)
  {
    iconSprite.drawFrame(g, 7, 0, 0, 0, 0, 0);
    iconSprite.drawFrame(g, 7, 0, 135, 0, 0, 0);
    // Palette 0 for an unlocked section, 1 for a locked one.
    buttonPanels[selectedSection].setPalette((unlockedMask & (1 << selectedSection)) != 0 ? 0 : 1);
    buttonPanels[selectedSection].drawFrame(g, 0, 0, 149, 0, 0, 0);
    // Section still locked: show its requirement
    if ((unlockedMask & (1 << selectedSection)) == 0 && summaryMode == 0)
    { 
      bigFont.lineSpacing = 10;
      bigFont.drawString(g, requirementText, 88, 168, 0x03, 0);
      bigFont.resetLineSpacing();
    }
    g.setColor(0xf184f2);
    g.drawRect(0, 148, 175, 46);
    g.setColor(0x0f0148);
    g.drawRect(1, 148, 173, 45);
    buttonBar.drawText(g, sectionTitle, 2, 141, 6);
    // The status is hidden only for an unlocked section shown in a summary mode other than 0.
    if ((unlockedMask & (1 << selectedSection)) == 0 || summaryMode == 0)
    { buttonBar.drawText(g, statusText, 173, 141, 10); }
    buttonBar.drawString(g, getText(titleId), 88, 7, 3, 0);
    drawDialogs(g);
  }
  
  /// <param name="index">Index of the tab selected</param>
  private static void showTab(byte index)
  {
    for (int x = 0; x < 7; x++)
    {
      if (x != index)
      { buttonPanels[x].stopAnimation(); }
    }
    buttonPanels[index].startAnimation((unlockedMask & (1 << index)) != 0 ? 0 : 1, 0, 3);
    sectionTitle = sectionName(index);
    // An unlocked section shows its score as a percentage; a locked one builds its requirement
    // text, wrapped to 144 pixels.
    if ((unlockedMask & (1 << index)) != 0)
    { statusText = sectionScore(index) + "%"; }
    else
    {
      // Build string to show requirement
      int err = ((index == 6) ? 4061 : 4060);
      requirementText = formatId(err, new String[] { 
          formatNumber(requiredScore(index, 0)), formatNumber(35000),
          sectionName((byte) (index - 1)) });
      requirementText = fontNormal.wrapText(requirementText, 144);
      statusText = getText(4059);
    }
  }
  
  /// <param name="phase">0 enter, 1 leave, 2 update, 3 paint</param>
  private static void handleState(int phase)
  {
    switch (phase)
    {
      case 2:
        if (isKeyPressed(0xc0050))
        { 
          if (inGameHelp)
          { helpPage = (byte) cycleIndex(helpPage, 0, 2); }
          else
          { helpPage = (byte) cycleIndex(helpPage, 0, 8); }
          updateTitle2();
        }
        handleInput();
        if (isKeyPressed(0x4000))
        {
          popScreen();
          // popScreen runs first, so previousState is read after the pop.
          if (previousState == 5)
          { 
            switchScreen(returnScreen);
            if (!inGameHelp) { selectIndex(maxPage); }
          }
          else
          { showScreenText((byte) 1); }
        }
        leftArrow.update();
        backLayer.update();
        break;
      case 3:
        // Only a full redraw clears the screen; otherwise just the dialog and title strip are
        // repainted.
        if (((redrawFlags & 0xff) == 0xff))
        { 
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 176, 195);
          drawDialogs(screenGraphics);
        }
        paintDialog(screenGraphics); 
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 2, 176, 10);
        fontNormal.drawString(screenGraphics, titleText, 88, 7, 3, 0);
        leftArrow.paint(screenGraphics);
        backLayer.paint(screenGraphics);
        break;
      case 0:
        setDialogIds(0, 4002);
        helpPage = 0;
        updateTitle2();
        fontNormal.measureText(titleText, -1, -1);
        // Place the arrows on both sides of the title
        int nHalf = (SpriteSheet.textWidth >> 1) + 5;
        leftArrow.setPosition((88 - nHalf), 7);
        backLayer.setPosition((88 + nHalf), 7);
        break;
      case 1:
        titleText = null;
        bodyText = null;
        break;
    }
  }
  
  private static void updateTitle2()
  {
    if (inGameHelp)
    {
      if (helpPage == 0)
      { bodyText = buildSummary(); }
      else if (helpPage == 1)
      { bodyText = buildHelpText(difficulty); }
      else
      { bodyText = buildDefaultText(); }
      // In-game help has three pages: the summary, help for the current difficulty and the default
      // text.
      titleText = getText(8010) + " " + (helpPage + 1) + "/3";
    }
    else
    {
      if (helpPage == 0)
      { bodyText = buildDefaultText(); }
      else
      { bodyText = buildHelpText(helpPage - 1); }
      // Nine pages: page 0 is the default text and pages 1 to 8 show help pages 0 to 7.
      titleText = (getText(8010) + " " + (helpPage + 1)) + "/" + 9;
    }
    showDialog(bodyText, 0, 15, 176, 165, 0, (byte) 0, 0x06);
    // All eight low bits set makes the paint phase clear the screen and redraw everything.
    redrawFlags |= 0xff;
  }
  
  private static String buildSummary()
  {
    return formatText(
      getText(4073 + summaryMode),
      new String[] {
        sectionName(selectedSection),
          String.valueOf(selectedItem + 1),
          formatNumber(itemPrice(selectedSection, selectedItem)),
          getText(4049 + difficulty),
          String.valueOf(itemInfo(selectedSection, selectedItem, 1)),
          String.valueOf(bonusCount),
          itemInfo(selectedSection, selectedItem, 3) + (bonusRound ?
          ("\n" + getText(4088)) : ""),
          formatNumber(budget),
          formatNumber(bestScore),
          ("^" + 0) });
  }
  
  /// <param name="page">Page of help to build string for</param>
  private static String buildHelpText(int page)
  {
    String str = "^" + 0 + getText(4049 + page);
    String[] str2 = null;
    if (page == 2)
    {
      // Pages 2 and 3 fill the placeholders of texts 5018 and 5020 with their own value sets.
      str2 = new String[] { "5", "10", "15", "20" };
    }
    if (page == 3)
    {
      str2 = new String[] { "3", "6", "9", "12" };
    }
    for (int x = 0; x < helpTextIds[page].length; x++)
    {
      str += "\n\n";
      String addString = getText(helpTextIds[page][x]);
      if (helpTextIds[page][x] == 5018 || helpTextIds[page][x] == 5020)
      { addString = formatText(addString, str2); }
      str += addString;
    }
    return str;
  }
  
  private static String buildDefaultText()
  { 
    getText(5026);
    getText(5027);
    return formatText(
      getText(5025),
      new String[] { String.valueOf(0), String.valueOf(0) });
  }
  
  /// <param name="phase">0 enter, 1 leave, 2 update, 3 paint</param>
  private static void handleNameState(int phase)
  {
    switch (phase)
    {
      case 2:
        // Row 6 is the error dialog
        if (formRow == 6)
        { 
          if ((handleInput()))
          {
            // After the error dialog closes, focus returns to the name row if the name is empty,
            // otherwise to the second row.
            formRow = (nameBuffer.length() == 0 ?
              (byte) 0 : (byte) 1);
            redrawFlags |= 0xff;
          }
          cursorY2 = 0;
          break;
        }
        if (footerY > 175)
        {
          footerY -= 5;
          if (footerY < 175)
          { footerY = 175; }
          redrawFlags |= 0x01;
        }
        if (isKeyPressed(0x4000))
        {
          exitRequested2 = true;
          enterScreen(3);
          break;
        }
        else if (isKeyPressed(0x8000))
        { 
          // Attempting to finish the form so check whether data is correct
          if (nameBuffer.toString().trim().length() == 0 || 
            nicknameBuffer.toString().trim().length() == 0)
          {
            formRow = 6;
            showDialog(getText(4080), 6, 97, 164, -1, 0x09, (byte) 0, 0x03);
            redrawFlags |= 0xff;
          }
          else
          { 
            // Stored trimmed, so leading and trailing spaces typed on the keypad are not saved.
            lastKeyName = nameBuffer.toString().trim();
            highScoreText = nicknameBuffer.toString().trim();
            bonusLevel = optionA;
            savedIndexN = optionB;
            endLevel = optionC;
            difficultyBonus = optionD;
            dirty = true;
            saveProgress();
            saveStateRecord();
            saveProfile();
            enterScreen(1);
          }
          break;
        }
        else if (!isKeyPressed(0x120000) && (formRow == 0 || formRow == 1 ||
          !isKeyPressed(0x104)))
        {
          // Edit the value of the current row
          switch (formRow)
          {
            case 0:
              applyDigitKey(nameBuffer);
              break;
            case 1:
              applyDigitKey(nicknameBuffer);
              break;
            case 2:
              optionA = (byte) cycleIndex(optionA, 0, 2);
              break;
            case 3:
              optionB = (byte) cycleIndex(optionB, 0, 4);
              redrawFlags |= 0x01;
              break;
            case 4:
              optionC = (byte) cycleIndex(optionC, 0, 4);
              redrawFlags |= 0x01;
              break;
            case 5:
              optionD = cycleIndex(optionD, 0, 2);
              break;
          }
          leftArrow2.update();
          rightArrow.update();
        }
        else
        {
          // Move to the previous or next row
          if (isKeyPressed(0x20004))
          { 
            formRow--;
            if (formRow < 0)
            { formRow = 5; }
          }
          else
          { 
            formRow++;
            if (formRow > 5)
            { formRow = 0; }
          }
          // Set to 1 so the next applyDigitKey call brings it to 0 and resets multi-tap, so a row
          // change never continues a half-typed letter.
          frameDelay = 1;
          redrawFlags |= 0xff;
        }
        // The pending key is consumed once per update, so a held key is not typed again next
        // frame.
        cursorY2 = 0;
        break;
      case 3:
        boolean bRedraw;
        if ((bRedraw = ((redrawFlags & 0xff) == 0xff)))
        {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 176, 195);
          drawBorder(screenGraphics, 0, 5, 176, 175);
          drawDialogs(screenGraphics);
          gameModel.drawFrame(screenGraphics, 19, 12, 15, 0, 0, 0);
          gameModel.drawFrame(screenGraphics, 20, 12, 128, 0, 0, 0);
        }
        screenGraphics.setClip(3, 8, 170, 169);
        // Top of area that can be redrawn
        int y = 24;
        String str = null;
        for (byte z = 0; z < 6; z++)
        {
          // Outside a full redraw only the focused row is repainted; skipped rows still advance y
          // so row z stays at 24 + 19 * z.
          if (!(formRow == z || (bRedraw)))
          {
            y += 19;
            continue;
          }
          // Highlight the current row
          if (formRow == z)
          {
            screenGraphics.setColor(0x7dd4);
            screenGraphics.fillRect(0, y - 8, 176, 17);
            screenGraphics.setColor(0x52baff);
            screenGraphics.drawRect(0, y - 8, 176, 17);
          }
          switch (z)
          {
            case 0:
              str = capitalize(nameBuffer);
              break;
            case 1:
              str = capitalize(nicknameBuffer);
              break;
            case 2:
              str = getText(4082 + optionA);
              break;
            case 3:
              str = (optionB + 1) + "/" + 5;
              break;
            case 4:
              str = (optionC == 0 ? getText(4081) :
							optionC + "/" + 4);
              break;
            case 5:
              str = getText(8022 + optionD);
              break;
          }
          buttonBar.drawText(screenGraphics, getText(4074 + z), 7, y, 6);
          fontNormal.drawText(screenGraphics, str, 128, y, 3);
          if (z == formRow)
          {
            if (formRow == 0 || formRow == 1)
            { paintCursor(screenGraphics, y); }
            else
            { paintButtons(screenGraphics, y); }
          }
          y += 19;
        }
        if ((redrawFlags & 0x01) == 0x01)
        {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(15, 132, 146, 48);
          fontSets[0].setPalette(optionB);
          fontSets[0].drawFrame(screenGraphics,
            0, 78, footerY, 0, 0, 0);
          fontSets[0].drawFrame(screenGraphics,
            1, 98, footerY, 0, 0, 0);
          drawBadge(screenGraphics, optionC, 78, footerY);
        }
        screenGraphics.setClip(0, 0, 176, 195);
        if (formRow == 6)
        {
          if (bRedraw)
          { drawOverlay(screenGraphics); }
          paintDialog(screenGraphics);
        }
        break;
      case 0:
        // The form edits copies; the saved values change only when the form is confirmed, so
        // leaving with 0x4000 discards edits.
        nameBuffer = new StringBuffer(lastKeyName);
        nicknameBuffer = new StringBuffer(highScoreText);
        optionA = bonusLevel;
        optionB = savedIndexN;
        optionC = endLevel;
        optionD = difficultyBonus;
        formRow = 0;
        frameDelay = 0;
        lastDigit = 0;
        digitCycle = 0;
        cursorY2 = 0;
        // Starts below the 195-pixel screen and rises 5 per frame to 175: (228 - 175) / 5 is 10.6,
        // so it arrives in 11 frames.
        footerY = 228;
        setDialogIds(4003, 8000);
        break;
      case 1:
        // Releases the form's sprites and buffers on leaving; entering rebuilds the buffers.
        fontSets = null;
        digitSheet = null;
        nicknameBuffer = null;
        nameBuffer = null;
        rightArrow = leftArrow2 = null;
        break;
    }
  }
  
  /// <summary>Apply key press to either name or nickname</summary>
  /// <param name="sb">Name or nick name string</param>
  private static void applyDigitKey(StringBuffer sb)
  {
    // Counts down once per update while a text row is edited; reaching exactly 0 ends the current
    // multi-tap letter.
    frameDelay--;
    if (frameDelay == 0)
    {
      // Delay expired: the next press starts a new letter
      lastDigit = 0;
      digitCycle = 0;
    }
    // No key pressed currently
    if (cursorY2 == 0)
    { return; }
    cursorY2 = gameActionOf(cursorY2);
    if (cursorY2 == 2)
    { 
      // Delete the last character
      if (sb.length() > 0)
      { sb.deleteCharAt(sb.length() - 1); }
    }
    else
    {
      // At the limit a space is not added; control falls through and returns at the digit range
      // check.
      if (((cursorY2 == 5) || (cursorY2 == 42)) && sb.length() < 8)
      {
        // Whitespace character
        sb.append(' ');
        return;
      }
      int c;
      // Multi-tap: pressing the same digit again cycles its letters
      if ((cursorY2 == lastDigit) && (cursorY2 != 48))
      {
        // c is the digit's value, e.g. key code 50 ('2') gives 2; codes outside '0'..'9', such as
        // '*' (42) or 5, end here without changing the buffer.
        c = lastDigit - '0';
        if ((c < 0) || (c > 9))
        { return; }
        digitCycle++;
        if (digitCycle >= keyLetters[c].length)
        { digitCycle = 0; }
        sb.setCharAt(sb.length() - 1, keyLetters[c][digitCycle]);
      }
      else
      {
        lastDigit = cursorY2;
        digitCycle = 0;
        c = lastDigit - '0';
        if ((c < 0) || (c > 9))
        { return; }
        // Can have up to 8 letters for a name or nickname
        if (sb.length() < 8)
        {
          sb.append(keyLetters[c][digitCycle]);
        }
        else
        { sb.setCharAt(sb.length() - 1, keyLetters[c][digitCycle]); }
      }
      // Gives 15 update frames to tap the same key again before the letter is committed and the
      // next press starts a new one.
      frameDelay = 15;
    }
  }
  
  /// <param name="baseY">Y position of element</param>
  private static void paintButtons(Graphics g, int baseY)
  {
    // Takes SpriteSheet.textWidth as the width of the value centred at x 128, so it must be called
    // right after that value is drawn.
    leftArrow2.setPosition(128 - (SpriteSheet.textWidth >> 1), baseY);
    leftArrow2.paint(g);
    rightArrow.setPosition(128 + (SpriteSheet.textWidth >> 1), baseY);
    rightArrow.paint(g);
  }
  
  /// <summary>Paint text cursor after name or nickname</summary>
  /// <param name="g">Graphics to paint to</param>
  private static void paintCursor(Graphics g, int y)
  {
    int x = 128 + (SpriteSheet.textWidth >> 1) + 2;
    // Solid while a letter is still being typed; otherwise on for 3 of every 6 frames.
    if ((frameDelay > 0) || ((frameCounter % 6) >= 3))
    {
      g.setColor(0xffffff);
      g.drawLine(x, y - 5, x, y + 4);
    }
  }
  
  /// <summary>Cycle between moving forward and backwards</summary>
  /// <param name="i">Current index</param>
  /// <param name="min">Minimum value</param>
  /// <param name="min2">Maximum value</param>
  /// <returns>New index</returns>
  private static int cycleIndex(int i, int min, int min2)
  {
    // Move index backwards, wrap to the maximum if necessary
    if (isKeyPressed(262160) && --i < min)
    { i = min2; }
    // Move forward, wrap to the minimum if necessary
    if (isKeyPressed(0x80040) && ++i > min2)
    { i = min; }
    return i;
  }
  
  /// <summary>Capitalize the first letter of each word in place</summary>
  /// <param name="sb">String to edit and return</param>
  private static String capitalize(StringBuffer sb)
  {
    // Changes the buffer in place; only ASCII letters change, so "jOHN doe" becomes "John Doe".
    for (int x = 0; x < sb.length(); x++)
    {
      // First character of a word is capitalized
      if (x == 0 || sb.charAt(x - 1) == ' ')
      {
        if (sb.charAt(x) < 'a' || sb.charAt(x) > 'z')
        { continue; }
        // E.g. 'z' becomes 'Z'
        sb.setCharAt(x, (char) ((sb.charAt(x) - 'a') + 'A'));
      }
      else
      {
        // All the other characters are lowercase
        if (sb.charAt(x) < 'A' || sb.charAt(x) > 'Z')
        { continue; }
        sb.setCharAt(x, (char) ((sb.charAt(x) - 'A') + 'a'));
      }
    }
    return new String(sb);
  }
  
  /// <param name="phase">0 enter, 1 leave, 2 update, 3 paint</param>
  private static void handleMainState(int phase)
  {
    switch (phase)
    {
      case 0:
        revealBottom = 54;
        revealTop = 54;
        setDisplayMode((byte) 0);
        frameIndex = 0;
        buildTitle();
        playTrack(29 + introSection, -1);
        break;
      case 1:
        // Drops the frame images on leaving so they can be reclaimed.
        if (frames != null)
        {
          for (int x = 0; x < frames.length; x++)
          {
            if (frames[x] != null)
            { frames[x] = null; }
          }
        }
        frames = null;
        titleText = null;
        break;
      case 3:
        if ((0xff & redrawFlags) == 255 || screenState == 0)
        {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 176, 195);
          if (screenState == 1)
          {
            bigFont.drawString(screenGraphics, sectionName(introSection), 88, 8, 3, 0);
            drawDialogs(screenGraphics);
          }
          // Only the revealed band of the background is drawn
          screenGraphics.setClip(0, revealTop, 176, revealBottom - revealTop + 1);
          screenGraphics.drawImage(backgroundImage, 0, 0, 0);
          // Once the band opens above y 24, the frame image is kept inside y 25 to 85.
          if (revealTop < 24)
          { 
            screenGraphics.setClip(0, 25, 176, 61);
          }
          // Anchor 33 is HCENTER | BOTTOM, so the frame is centred on iconX2 with its bottom at y
          // 85.
          screenGraphics.drawImage(frames[frameIndex], iconX2, 85, 33);
          screenGraphics.setClip(0, 0, 176, 195);
        }
        if (screenState == 1)
        {
          boolean bPaintable = (((redrawFlags & 0x02) == 0x02));
          paintDialog(screenGraphics);
          if (bPaintable) 
          {
            fontNormal.drawString(screenGraphics, titleText, 5, 101, 6, 0);
          }
        }
        break;
      case 2:
        tickFrame();
        switch (screenState)
        {
          case 0:
            // Widen the revealed band until it is fully open
            revealTop -= 10;
            revealBottom += 10;
            if (revealTop < 16)
            {
              revealTop = 15;
              revealBottom = 93;
              setMode((byte) 1);
              setDialogIds(4003, 0);
            }
            break;
          case 1:
            handleInput();
            if (isKeyPressed(0x208020))
            { 
              frameIndex++;
              // Passing the last frame leaves the sequence. Section 7 marks a return to the saved
              // section and item, and sections 3 and 6 lead to different screens.
              if (frameIndex >= frames.length)
              { 
                if (selectedSection == 7)
                {
                  selectedSection = introSection;
                  selectedItem = introItem;
                  if (selectedSection == 3)
                  { enterScreen(1); }
                  if (selectedSection == 6)
                  { 
                    changeScreen(11);
                    break;
                  }
                }
                else
                {
                  enterScreen(2);
                  break;
                }
              }
              else
              {
                buildTitle();
                setDialogIds(4003, 4002);
              }
            }
            else if (isKeyPressed(0x4000))
            {
              // Going back stops at the first frame without wrapping. On frame 0 the second dialog
              // id is cleared.
              if (frameIndex > 0)
              {
                frameIndex--;
                setDialogIds(4003, 
                  ((frameIndex == 0) ? 0 : 4002));
                buildTitle();
              }
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }
}
