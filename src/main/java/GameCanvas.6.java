import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs one domino round and draws it. All state is static, so only one game can be
 * live at a time. The per-player arrays are sized by initBoard and must be rebuilt whenever
 * playerCount or bonusCount changes.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	
	private static boolean altMode = false;
	private static byte[] savedState;

	private static int hoverIndex = 0;
	private static boolean closed;

	private static String message;
	private static byte hasNote;
	private static long lastTimeMs;

	private static Card[] buttonsA;
	static Card dealerHand;
	static byte[] deckOrder;
	static CardList[] itemSlots;
	private static CardList cursorSlot;

	static Hand[] players;
	private static Hand activePlayer;

	private static byte activePlayer2;
	private static Card[] buttonsB;

	private static int state;
	private static int busyMask;
	private static int shakeX;
	private static int leftEdge;
	private static int rightEdge;

	private static byte consecutiveTurns;
	private static byte actionsTaken;
	private static byte animStep2;
	private static byte fourthDie;
	private static byte forcedPlayer;
	private static byte passCount;
	private static int[] anchorPos;
	private static int[] playerScores;

	private static int[] order;
	private static int[][] slotLayout;

	private static Card selectedCard;
	private static Card lastPiece;
	private static boolean forceStop;

	private static boolean hardMode;

	private static int idleTimer;
	private static byte lastAction;

	static byte difficulty;
	static byte mode;
	static byte bonusCount;
	static byte playerCount;
	static int animTicks2;
	private static int animX2;
	private static int animY;
	private static Card animCard;
	private static int boundLeft;
	private static int boundRight;
	private static int boundTop;
	private static int boundBottom;
	private static int scrollPos;
	private static int scrollCurrent;
	private static int dragX;
	private static int dragY;
	private static Image background;
	private static int menuSel = 0;
	private static SpriteSheet cardSheet;

	private static SpriteSheet helpPanel;
	private static SpriteSheet fontSheet;
	private static SpriteSheet digitSheet;
	private static SpriteSheet[] fontSets;
	private static Animator[] optionButtons;
	private static Animator dealAnimator;
	private static Animator shuffleAnimator;
	private static Animator dealerAnimator;
	private static Animator[] layers;
	private static Animator arrowMarker;
	private static Animator bottomAnimator;
	private static int cardScreenY;

	private static byte chosenCol;
	private static byte endLevel;

	private static SpriteSheet bigFont;
	
	static final byte[][] boxSpecs = new byte[][]
	{
		new byte[] {0, 1, 127, 1},
		new byte[] {0, 1, 0, 1},
		new byte[] {1, 1, 127, 0},
		new byte[] {1, 1, 127, 0},
		new byte[] {1, 1, 127, 0},
		new byte[] {0, 1, 1, 0},
		new byte[] {1, 0, 1, 1},
		new byte[] {2, 1, 0, 1}
	};

	static final int[] winScores = {70, 80, 90};
	static final int[] scoreSteps = {5, 10, 20};
	static final int[] levelPoints = {50, 150, 450, 1350, 4050, 12150, 36450};
	static final int[] rankPoints = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
	static final byte[] tileTable = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0};

	static int[] counters = new int[10];
	static int currentIndex = -1;

	static int redrawFlags = 0;

	static byte screenState;

	static long lastTickTime = -1L;

	static int[] deck;

	static DataInputStream recordInput;
	static int coinCount;

	static SpriteSheet gameModel;
	static int cursorRow;
	static int scrollOffset;
	static int cursor;
	static int iconX3;

	static int bonus;
	static int animTick;
	
	/**
	 * Sizes the per-player and per-column arrays and builds the animators. players and at least
	 * playerCount entries of fontSets must already exist. Total score and round points are zeroed
	 * here, so this starts a new match, not just a new round.
	 */
	private static void initBoard()
	{
		deckOrder = new byte[bonusCount];
		anchorPos = new int[3];
		slotLayout = new int[bonusCount][4];
		playerScores = new int[playerCount];
		order = new int[playerCount];
		buttonsB = new Card[playerCount];

		forcedPlayer = -1;

		optionButtons = new Animator[playerCount];
		for (int i = 0; i < playerCount; i++)
		{
			optionButtons[i] = new Animator(fontSets[i]);
			Hand p = players[i];
			players[i].score = 0;
			p.roundPoints = 0;
		}
		dealAnimator = new Animator(helpPanel);
		shuffleAnimator = new Animator(cardSheet);
		dealerAnimator = new Animator(gameModel);

		dealerAnimator.setAnimation(4, true);

		layers = new Animator[bonusCount];
		for (int i = 0; i < bonusCount; i++)
		{
		    layers[i] = new Animator(helpPanel);
		}
		arrowMarker = new Animator(helpPanel);
		bottomAnimator = new Animator(helpPanel);
		arrowMarker.setAnimation(2, true);
		bottomAnimator.setAnimation(3, true);
	}

	/**
	 * Starts a round. It either restores the single pending snapshot in savedState or shuffles a
	 * fresh stock. resetRoundState runs first and needs buttonsB from initBoard.
	 */
	private static void startGame()
	{
		resetRoundState();

		itemSlots = new CardList[bonusCount];
		for (int i = 0; i < bonusCount; i++)
		{
			itemSlots[i] = new CardList();
			deckOrder[i] = -1;
		}
		cursorSlot = new CardList();
		for (int i = playerCount; --i >= 0;)
		{
			players[i].cards = new CardList();
			players[i].roundPoints = 0;
			playerScores[i] = players[i].score;
		}

		// A set with a highest double of n holds (n+1)(n+2)/2 tiles: 28 for n=6, 55 for n=9 (mode
		// 9), 91 for n=12 (mode 12).
		int number = 28;
		if (mode == (byte) 9)
		{
			number = 55;
		}

		if (mode == (byte) 12)
		{
			number = 91;
		}
		boundRight = 88;
		boundLeft = 88;
		boundBottom = 83;
		boundTop = 83;
		dragY = 0;
		scrollCurrent = 0;
		dragX = 0;
		scrollPos = 0;

		state = 30;
		closed = true;
		forceStop = false;
		passCount = 0;
		busyMask = 0;
		shakeX = 0;
		idleTimer = GameCanvas.randomRange(200, 500);
		lastAction = -1;
		setDialogIds(4006, 0);
		playSound(27);
		layoutSlot(0);
		redrawFlags |= 512;
		openPanel((byte) 15);

		if (hasUpgrade(4))
		{
			startAction((byte) 24);
		}

		// resume a saved round
		if (hasNote == 0 && savedState != null)
		{
			// Snapshot layout, read in this order. First, one byte each for active player,
			// consecutive turns, actions taken, fourthDie and the hard-mode flag. Then, per
			// player, two shorts (round points, score) and that hand's slot list. Then the stock
			// list. Then one tile index for the centre tile, where a negative value means none.
			// Then, per column, a count followed by tile indices, each with an extra flags byte
			// when canFlip is true.
			int i = 0;

			activePlayer2 = savedState[i++];
			consecutiveTurns = savedState[i++];
			actionsTaken = savedState[i++];
			fourthDie = savedState[i++];

			hardMode = (savedState[i++] == 1);

			for (int j = 0; j < playerCount; j++)
			{
				players[j].roundPoints = GameCanvas.readShort2(savedState, i);
				i += 2;
				players[j].score = GameCanvas.readShort2(savedState, i);
				i += 2;
				playerScores[j] = players[j].score;

				i = readSlot(savedState, i, players[j].cards);
			}

			i = readSlot(savedState, i, cursorSlot);

			int countInSlot;

			// Dealing has to happen before tiles are placed back onto the board.
			beginDeal(mode, fourthDie);

			if ((countInSlot = savedState[i++]) >= 0)
			{
				Card buttonCard = buttonsA[countInSlot];

				computeSlotTarget(-1, anchorPos, null);
				applyStep(buttonCard, -1, deckOrder, anchorPos);
				placeCard(buttonCard, -1);
			}

			for (int j = 0; j < bonusCount; j++)
			{
				countInSlot = savedState[i++];
				for (int k = 0; k < countInSlot; k++)
				{
					int n2;
					Card buttonCard = buttonsA[savedState[i++]];

					if (canFlip(buttonCard))
					{
						n2 = savedState[i++];
						buttonCard.flags = (byte) n2;
					}
					computeSlotTarget(j, anchorPos, buttonCard);
					applyStep(buttonCard, j, deckOrder, anchorPos);
					placeCard(buttonCard, j);
				}
			}

			// Dropped so that the snapshot is consumed only once. A later startGame deals a new
			// round.
			savedState = null;
			buttonsB[0] = players[0].cards.head;

			activePlayer = players[activePlayer2];
			layoutSlot(0);

			lastPiece = buttonsB[0];
			startAction((byte) 1);
			state = 1;
		}
		else
		{
			beginDeal(mode, (byte) -1);

			// shuffle the tiles into the stock
			int[] array = new int[number];
			// Builds the index list 0..number-1 and swaps every position with a random one. Each
			// index therefore reaches the stock exactly once.
			for (int i = 0; i < number; i++)
			{
				array[i] = i;
			}
			for (int i = 0; i < number; i++)
			{
				int n = i;
				int n2 = GameCanvas.randomRange(0, number - 1);
				int n3 = array[n];
				array[n] = array[n2];
				array[n2] = n3;
			}
			for (int i = 0; i < number; i++)
			{
				// Inserting at position 0 reverses the shuffled order, so array[number-1] ends up
				// at the head of the stock.
				cursorSlot.insert(buttonsA[array[i]], 0);
			}
			consecutiveTurns = 0;
			actionsTaken = 0;
			if (boxSpecs[difficulty][0] != 1)
			{
				promptPlayer();
			}
			else
			{
				if (forcedPlayer == -1)
				{
					animX2 = 79;
					animY = 75;

					animStep2 = 0;
					layoutSlot(0);

					startAction((byte) 18);
				}
				else
				{
					promptPlayer();
				}
			}
		}
	}

	/**
	 * boxSpecs[difficulty][0] picks the opening rule. 0 means highest double, 1 means a draw from
	 * the stock, and any other value means the highest hand total. A preset forcedPlayer overrides
	 * all three.
	 */
	private static void pickFirstPlayer()
	{
		int hintId = 42 + difficulty;
		int openerHintId = 34 + difficulty;
		choose:
		{
			if (forcedPlayer < 0)
			{
				if (boxSpecs[difficulty][0] == 0)
				{
					// the player holding the highest double starts
					Card best = null;
					activePlayer2 = -1;
					for (byte p = 0; p < playerCount; p++)
					{
						Card tile = players[p].highestDouble();
						if (best == null && tile != null || tile != null && tile.first > best.first)
						{
							best = tile;
							activePlayer2 = p;
						}
					}
					if (best == null)
					{
						// nobody holds a double: swap the first double of the stock into player 1's hand
						Card tile = cursorSlot.head;
						// Needs at least one double in the stock and at least two players, because
						// the swap goes into players[1].
						while (tile.first != tile.second)
						{
							tile = tile.next;
						}
						cursorSlot.remove(tile);
						Card swapped = players[1].cards.head;
						players[1].cards.remove(swapped);
						players[1].cards.insert(tile, 1);
						cursorSlot.insert(swapped, 0);
						activePlayer2 = 1;
					}
				}
				else
				{
					if (boxSpecs[difficulty][0] == 1)
					{
						// each player draws from the stock; the highest tile starts
						Card tile = cursorSlot.head;
						// The first playerCount stock tiles are compared without being removed. A
						// higher pip sum wins, and a tie goes to the higher end. A full tie keeps
						// the earlier player.
						int bestSum = -1;
						int bestHigh = -1;
						for (byte p = 0; p < playerCount; p++)
						{
							int sum;
							if ((sum = tile.first + tile.second) > bestSum)
							{
								bestSum = sum;
								bestHigh = Math.max(tile.first, tile.second);
								activePlayer2 = p;
							}
							else
							{
								int high;
								if (sum == bestSum && (high = Math.max(tile.first, tile.second)) > bestHigh)
								{
									bestHigh = high;
									activePlayer2 = p;
								}
							}
							tile = tile.next;
						}
						break choose;
					}
					// the hand with the highest total starts; on a tie one tile is swapped to break it
					int bestTotal = -1;
					for (byte p = 0; p < playerCount; p++)
					{
						int total = 0;
						for (Card tile = players[p].cards.head; tile != null; tile = tile.next)
						{
							total += tile.first + tile.second;
						}
						// On an equal total, the first tile of the current leader that outweighs
						// some tile of p is exchanged. The lead then passes to p, and bestTotal is
						// adjusted by the difference.
						if (total == bestTotal)
						{
							Card mine = players[activePlayer2].cards.head;
							while (mine != null && activePlayer2 != p)
							{
								Card theirs = players[p].cards.head;
								while (theirs != null)
								{
									if (mine.first + mine.second <= theirs.first + theirs.second)
									{
										theirs = theirs.next;
										continue;
									}
									players[activePlayer2].cards.remove(mine);
									players[p].cards.remove(theirs);
									players[activePlayer2].cards.insert(theirs, 1);
									players[p].cards.insert(mine, 1);
									bestTotal = bestTotal + mine.first + mine.second - theirs.first - theirs.second;
									activePlayer2 = p;
									break;
								}
								mine = mine.next;
							}
						}
						else if (total > bestTotal)
						{
							bestTotal = total;
							activePlayer2 = p;
						}
					}
				}
			}
			else
			{
				activePlayer2 = forcedPlayer;
				hintId = 7;
			}
		}
		activePlayer = players[activePlayer2];
		// lastTimeMs works as a bitmask of hints already shown. The shift must be on a long
		// because hint ids reach bit 49. The dialog is skipped once the hint has been seen, and
		// for the human opener the extra opener hint must also have been seen.
		if ((lastTimeMs & 1L << hintId) != 0L && ((lastTimeMs & 1L << openerHintId) != 0L || activePlayer2 != 0 || forcedPlayer != -1))
		{
			if (boxSpecs[difficulty][0] == 1 && forcedPlayer == -1)
			{
				promptPlayer();
				return;
			}
			finishTurn();
			return;
		}
		String text = formatText(textIds[hintId], new String[] {activePlayer.name});
		// The bit is set before the dialog opens, so each hint is shown at most once.
		lastTimeMs |= 1L << hintId;
		if (text.charAt(0) == '.')
		{
			text = new StringBuffer().append("|").append(text).toString();
		}
		if (activePlayer2 == 0 && forcedPlayer == -1)
		{
			String extra = getText(textIds[openerHintId]);
			lastTimeMs |= 1L << openerHintId;
			if (extra.length() > 0)
			{
				text = new StringBuffer().append(text).append("\n").append(extra).toString();
			}
		}
		hoverIndex = menuSel;
		showDialog(text, 0, 42, 176, 110, 9, (byte) 0, 3);
		buttonsB[0] = players[0].cards.head;
		layoutSlot(0);
		showBanner((byte) 20);
	}

	private static void promptPlayer()
	{
		if (boxSpecs[difficulty][0] == 1 && forcedPlayer == -1)
		{
			showBanner((byte) 23);
		}
		else
		{
			startAction((byte) 23);
		}
	}

	private static void finishTurn()
	{
		buttonsB[0] = players[0].cards.head;
		layoutSlot(0);

		lastPiece = buttonsB[0];
		openPanel((byte) 1);
	}

	/**
	 * Clears all per-round references and resets every tile. buttonsB must already be allocated.
	 */
	private static void resetRoundState()
	{
		buttonsB[0] = null;
		animCard = null;
		selectedCard = null;
		dealerHand = null;
		itemSlots = null;
		cursorSlot = null;
		activePlayer = null;
		for (int i = 0; i < playerCount; i++)
		{
			players[i].cards = null;
		}
		for (int i = 0; i < buttonsA.length; i++)
		{
			buttonsA[i].reset();
		}

		altMode = false;
	}

	private static void releaseAssets()
	{
		// Must run before players is nulled, because resetRoundState walks players.
		resetRoundState();

		deckOrder = null;
		anchorPos = null;
		slotLayout = null;
		players = null;
		playerScores = null;
		order = null;
		background = null;
		menuSel = 0;

		optionButtons = null;
		dealAnimator = null;
		shuffleAnimator = null;
		dealerAnimator = null;
		layers = null;
		arrowMarker = null;
		bottomAnimator = null;

		if (cardSheet != null)
		{
			cardSheet.release();
		}
		if (helpPanel != null)
		{
			helpPanel.release();
		}
		if (digitSheet != null)
		{
			digitSheet.release();
		}
		if (fontSheet != null)
		{
			fontSheet.release();
		}
		if (fontSets != null)
		{
			for (int i = 0; i < fontSets.length; i++)
			{
				if (fontSets[i] != null)
				{
					fontSets[i].release();
				}
			}
		}
		cardSheet = null;
		helpPanel = null;
		digitSheet = null;
		fontSheet = null;

		message = null;
		fontSets = null;
	}

	private static void paintUnits(Graphics Graphics)
	{
		paintBackground(Graphics);
		paintTable(Graphics);

		for (int i = 0; i < playerCount; i++)
		{
			// The human hand is drawn only while that player is active or once screenState is past
			// 16. Busy players get cards and score only (6). Player 0 also gets labels (1) but
			// with the right button suppressed (512).
			if (i != 0 || i == activePlayer2 || screenState > 16)
			{
				if ((busyMask & 1 << i) != 0)
				{
					paintUnit(Graphics, i, 6 | (i == 0 ? 513 : 0));
				}
				else
				{
					paintUnit(Graphics, i, 255);
				}
			}
		}

		paintHud(Graphics, 255);
	}

	private static void paintBackground(Graphics graphics)
	{
		graphics.drawImage(background, 0, 0, 0);

		graphics.setColor(0);
		graphics.fillRect(0, 167, 176, 29);
		graphics.setColor(76147);
		graphics.fillRect(34, 189, 108, 6);
		graphics.setColor(3960020);
		graphics.drawRect(34, 189, 108, 6);
	}

	/**
	 * Flag bits: 1 = labels and markers, 2 = tiles or stack bars, 4 = score panel, 512 / 1024 =
	 * hide the right / left button, 2048 = repaint the bottom strip first.
	 */
	private static void paintUnit(Graphics Graphics, int i, int flags)
	{
		int[] spots = layoutTable[players[i].seat];

		if ((flags & 2048) != 0 && i == 0)
		{
			Graphics.setClip(0, 151, 176, 45);
			paintBackground(Graphics);

			Graphics.setClip(0, 0, 176, 195);
		}

		if ((flags & 2) != 0)
		{
			if (i == 0)
			{
				// At most seven tiles of the human hand are visible from buttonsB[0]. The slot is
				// one shorter while a tile is animating out on screenState 9.
				int count = 7;
				if (((screenState == 9 && i == activePlayer2) && animCard != null))
				{
					count--;
				}

				paintHand(Graphics, i, count);
			}
			else if (players[i].cards.count > 0)
			{
				// Opponent hands show as up to nine bars, whatever their real size.
				paintStackBars(Graphics, spots[10], spots[11], players[i].seat == 2, players[i].cards.count < 9 ? players[i].cards.count : 9);
			}
		}

		if ((flags & 1) != 0)
		{
			if (i == 0)
			{
				if ((flags & 1024) == 0)
				{
					fontSets[i].drawPart(Graphics, 0, leftEdge, 195, 0, 0, 0);
					drawLevelMarker(Graphics, endLevel, leftEdge, 195);
				}

				if ((flags & 512) == 0)
				{
					fontSets[i].drawPart(Graphics, 1, rightEdge, 195, 0, 0, 0);
				}

				if (!forceStop)
				{
					// This arrow means the window has scrolled past the first tile.
					if (buttonsB[i] != players[i].cards.head)
					{
						arrowMarker.setPosition(spots[6], spots[7]);
						arrowMarker.paint(Graphics);
					}

					// This marker means more than seven tiles remain from the window start onward.
					if (players[i].cards.indexOf(buttonsB[i]) < players[i].cards.count - 7)
					{
						bottomAnimator.setPosition(spots[8], spots[9]);
						bottomAnimator.paint(Graphics);
					}
				}

				if (closed)
				{
					drawDialogs(Graphics);
				}
			}
			else
			{
				fontSets[i].drawPart(Graphics, 0, spots[0], spots[1], 0, 0, 0);
			}
		}

		if ((flags & 4) != 0)
		{
			helpPanel.drawPart(Graphics, 0, spots[2], spots[3], 0, 0, 0);

		    bigFont.drawString(Graphics, "" + playerScores[i], spots[2], spots[3], 3);
		}
	}

	/**
	 * Bars have a 4-pixel stride and the clip cuts one full strip down to trueCount bars. With 9
	 * bars the width is 35 px, centred on x or y. The clip is restored to the full screen
	 * afterwards.
	 */
	private static void paintStackBars(Graphics Graphics, int x, int y, boolean horiz, int trueCount)
	{
		if (trueCount == 0)
		{
			return;
		}

		int width;
		SpriteSheet barsPanel;
		int i;
		
		if (horiz)
		{
			barsPanel = helpPanel;
			i = 6;
			width = trueCount * 4 - 1;
			x -= (width >> 1);
			Graphics.setClip(x, y, width, 3);
		}
		else
		{
			barsPanel = helpPanel;
			i = 5;
			width = trueCount * 4 - 1;
			y -= (width >> 1);
			Graphics.setClip(x, y, 3, width);
		}
		
		barsPanel.drawFrame(Graphics, i, x, y, 0);
		Graphics.setClip(0, 0, 176, 195);
	}

	private static void paintHud(Graphics Graphics, int flags)
	{
		if (boxSpecs[difficulty][2] == 0)
		{
			return;
		}

		if ((flags & 8) != 0)
		{
			helpPanel.drawPart(Graphics, 1, 22, 3, 0, 0, 0);
		}

		if ((flags & 2) != 0)
		{
			paintStackBars(Graphics, 22, 3, true, cursorSlot.count >= 9 ? 9 : cursorSlot.count);
		}
	}

	private static void paintCard(Graphics Graphics, Card Button)
	{
		cardSheet.drawFrame(Graphics, Button.frame, Button.x, Button.y, 0);

		if (Button.first > 0)
		{
			cardSheet.drawFrame(Graphics, Button.first + 14, Button.firstX, Button.firstY, Button.transform);
		}

		if (Button.second > 0)
		{
			cardSheet.drawFrame(Graphics, Button.second + 14, Button.secondX, Button.secondY, Button.transform);
		}
	}

	private static void paintCardSide(Graphics Graphics, Card Button, int slotIndex)
	{
		int skinIdx;
		int sideFlip;
		int column2Offset;
		int column1Offset;
		int row2Offset;
		int row1Offset;

		if (slotIndex == 1 || slotIndex == 5)
		{
			skinIdx = 4;
			sideFlip = 0;
			row1Offset = 2;
			column1Offset = 3;
			row2Offset = 12;
			column2Offset = 13;
		}
		else
		{
			skinIdx = 5;
			sideFlip = 4;
			row1Offset = 3;
			column1Offset = 12;
			row2Offset = 13;
			column2Offset = 2;
		}

		int glyph1;
		int glyph2;
		
		// Flag bit 2 swaps which end is drawn first. A pip value of 0 draws no glyph.
		if ((Button.flags & 2) != 0)
		{
			glyph1 = Button.second;
			glyph2 = Button.first;
		}
		else
		{
			glyph1 = Button.first;
			glyph2 = Button.second;
		}
		
		cardSheet.drawFrame(Graphics, skinIdx, Button.x, Button.y, 0);

		if (glyph1 > 0)
		{
			cardSheet.drawFrame(Graphics, glyph1 + 26, Button.x + row1Offset, Button.y + column1Offset, sideFlip);
		}

		if (glyph2 > 0)
		{
			cardSheet.drawFrame(Graphics, glyph2 + 26, Button.x + row2Offset, Button.y + column2Offset, sideFlip);
		}
	}

	private static void paintCardBack(Graphics Graphics, Card Button)
	{
		int skinToDraw = (Button.flags & 1) != 0 ? 2 : 3;
		cardSheet.drawFrame(Graphics, skinToDraw, Button.x, Button.y, 0);
	}

	private static void paintTable(Graphics Graphics)
	{
		// The table is clipped and shifted by the scroll offset. The matching negative translate
		// has to run before the opponents are painted in screen space.
		Graphics.setClip(16, 16, 144, 135);
		paintBackground(Graphics);

		Graphics.translate(scrollPos, scrollCurrent);

		// Paint order sets the overlap: the centre tile sits above the first half of the columns
		// and below the rest.
		if (bonusCount == 2)
		{
			paintStack(Graphics, 0);
			if (dealerHand != null)
			{
				paintCard(Graphics, dealerHand);
			}
			paintStack(Graphics, 1);
		}
		else if (bonusCount == 4)
		{
			paintStack(Graphics, 0);
			paintStack(Graphics, 2);
			if (dealerHand != null)
			{
				paintCard(Graphics, dealerHand);
			}
			paintStack(Graphics, 1);
			paintStack(Graphics, 3);
		}
		else if (bonusCount == 8)
		{
			paintStack(Graphics, 0);
			paintStack(Graphics, 1);
			paintStack(Graphics, 2);
			paintStack(Graphics, 3);
			if (dealerHand != null)
			{
				paintCard(Graphics, dealerHand);
			}
			paintStack(Graphics, 7);
			paintStack(Graphics, 6);
			paintStack(Graphics, 5);
			paintStack(Graphics, 4);
		}
		Graphics.translate(-scrollPos, -scrollCurrent);

		for (int i = 1; i < playerCount; i++)
		{
			paintUnit(Graphics, i, ((busyMask & 1 << i) != 0 ? 0 : 1) | (players[i].seat == 2 ? 0 : 4));
		}
		Graphics.setClip(0, 0, 176, 195);
	}

	private static void paintStack(Graphics Graphics, int columnIdx)
	{
		CardList stack = itemSlots[columnIdx];

		Card topItem = stack.head;
		while (topItem != null)
		{
			// tiles lying crosswise in the side columns of the eight-row layout
			if (bonusCount == 8 && topItem.orientation == 0 && (columnIdx == 1 || columnIdx == 3 || columnIdx == 7 || columnIdx == 5))
			{
				// Tiles whose scrolled y lies outside -15..151 are off the table area and are
				// skipped.
				cardScreenY = topItem.y + scrollCurrent;
				if (cardScreenY >= -15 && cardScreenY <= 151)
				{
					paintCardSide(Graphics, topItem, columnIdx);
				}
			}
			else
			{
				cardScreenY = topItem.y + scrollCurrent;
				if (cardScreenY >= -15 && cardScreenY <= 151)
				{
					paintCard(Graphics, topItem);
				}
			}

			topItem = topItem.next;
		}
	}

	private static void paintHand(Graphics Graphics, int playerIndex, int limit)
	{
		int drawn = limit;
		Card cur = buttonsB[playerIndex];
		while (cur != null && drawn > 0)
		{
			paintCard(Graphics, cur);
			cur = cur.next;
			drawn--;
		}
	}
	 
}
