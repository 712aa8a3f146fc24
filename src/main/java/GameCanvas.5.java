import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * There is one row per difficulty 0..7. Column 0 equal to 1 adds the card pick of state 18,
	 * and column 1 is tested before the reveal of state 14.
	 */
	static final byte[][] boxSpecs ={
		{0,1,127,1}, {0,1,0,1}, {1,1,127,0}, {1,1,127,0},
		{1,1,127,0},{0,1,1,0},{1,0,1,1},{2,1,0,1}
	};
	/**
	 * These are percent thresholds per level from levelFor, compared with randomRange(0, 100)
	 * rolls in case 6.
	 */
	static final int[] levelCosts = {70, 80, 90};
	static final int[] bonusValues = {5, 10, 20};
	/**
	 * Each step is three times the previous one.
	 */
	static final int[] scoreSteps = {50, 150, 450, 1350, 4050, 12150, 36450};
	static final int[] scoreThresholds = {
	2500, 5000, 7500, 30000, 100000, 200000, 500000
	};
	static final byte[] ITEM_TYPES =
	{
		6, 2, 6, 6, 2, 0,
		4, 4, 0, 1, 3, 4, 5,
		5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4,
		0, 0
	};
	private static int menuSel = 0;

	static int[] counters = new int[10];

	static int currentIndex = -1;
	static int stage = 0;
	static int redrawFlags = 0;
	static int actionCode;
	static int pendingWin;

	static byte screenState;
	static byte currentSlot;

	static long lastTickTime = -1L;
	static int[] columns;
	static byte[] saveData;
	static int lastInput;
	static int phase;

	static int cursorX2;
	static int coinCount;
	static int cursorCol;
	static int[] flags16 = new int[16];
	static int cursorX3;
	static int cursorY2;

	static SpriteSheet gameModel;
	static Animator dealerFinder;
	static Animator backLayer;


	static String[] labels = new String[10];

	static int cursorRow;
	static int itemStyle;
	static int cursor;
	static byte lastSeat;

	static int iconX3;
	static int bonus;

	
	static int animTick;

	private static boolean altMode = false;
	private static int animTimer;
	private static byte[] deckBytes;
	private static int betLevel = 0;
	private static int pendingHintId = 0;
	private static byte lastMenuState;
	private static byte animStep;
	private static boolean closed;
	private static String message;
	private static byte hasNote;
	private static boolean firstRun;
	private static boolean fastMode;
	private static long lastTimeMs;
	private static Card[] buttonsA;
	static Card dealerHand;
	static byte[] deckOrder;
	static Pile[] itemSlots;
	private static Pile cursorSlot;
	static Hand[] players;
	private static Hand activePlayer;
	private static byte activePlayer2;
	private static Card[] buttonsB;
	private static int state;
	private static int selIndex;
	private static int minDepth;
	private static int busyMask;
	private static int shakeX;
	private static int leftEdge;
	private static int rightEdge;
	private static byte consecutiveTurns;
	private static byte actionsTaken;
	private static byte animStep2;
	private static byte forcedPlayer;
	private static byte missCount;
	private static byte revealSlot;
	private static byte savedState2;
	private static int[] anchorPos;
	private static int[] shownScores;
	private static int[] order;
	private static int[][] slotLayout;
	private static Card selectedCard;
	private static Card lastPiece;
	private static boolean forceStop;
	private static boolean hardMode;
	static boolean bonusRound;
	private static String bubbleText;
	private static int panelX;
	private static int panelY;
	private static int panelW;
	private static int panelH;
	private static int animTicks;
	private static int bubbleTimer;
	private static byte focusIndex;
	private static int idleTimer;
	private static byte lastAction;
	static byte difficulty;
	static byte bonusCount;
	static byte playerCount;
	static byte bombCount;
	static int targetScore;
	private static int pickX;
	private static int pickY;
	private static int tableLeft;
	private static Card animCard;
	private static int scrollPos;
	private static int scrollCurrent;
	private static int dragX;
	private static int dragY;
	private static SpriteSheet cardSheet;
	private static SpriteSheet helpPanel;
	private static SpriteSheet[] animSheets;
	private static Animator[] optionButtons;
	private static Animator dealAnimator;
	private static Animator shuffleAnimator;
	private static Animator dealerAnimator;
	private static Animator[] slotMarkers;
	private static Animator hintAnimator;
	private static Animator cursorAnimator;
	static Image backgroundImage;
	static Graphics screenGraphics;
	private static int iconX2;
	private static byte[][] boardCells = new byte[7][5];
	private static byte clearedMask;
	private static byte selectedOption;
	private static int budget;
	private static int bestScore;
	private static byte cellCol;
	private static byte cellRow;
	private static boolean suspended;
	private static int lastDigit;
	private static int frameDelay;
	static Graphics backBuffer;
	static int frameCounter;
	private static SpriteSheet fontNormal;
	private static SpriteSheet bigFont;


	/**
	 * Event 2 advances the play state machine in screenState by one tick, and event 3 paints it.
	 * Events 0 and 1 restart or set up the game.
	 */
	private static void handleEvent2(int event)
	{
		// 상태 갱신
		if (event == 2)
		{
			refreshInput();

			if (isKeyPressed(32768) && closed && betLevel != 0)
			{
				stopSound();
				pushScreen(5);
				return;
			}

			// Cases that leave with break stateDone skip the shared turn logic after the switch. A
			// plain break runs it.
			stateDone:
			{
				switch (screenState)
				{
					case 0:
						if (wrapIndex(activePlayer2, 1) == lastAction)
						{
							break stateDone;
						}

						activePlayer2 = wrapIndex(activePlayer2, 1);
						activePlayer = players[activePlayer2];
						actionsTaken = 0;

						// Counts back consecutiveTurns+1 seats from the new active player. That is
						// the seat that moved just before the current run of passes. In the bonus
						// round this is skipped when exactly two seats have passed.
						if (consecutiveTurns > 0 && (!bonusRound || consecutiveTurns != 2) && queueDialog(wrapIndex(activePlayer2, -consecutiveTurns - 1), (byte)0, false))
						{
							changeState((byte)13);
							enterState((byte)1);
							break stateDone;
						}
						break;
					case 1:
						break;
					case 2:
					{
						selectedCard = cycleCard(selectedCard);
						updateCursor();
						updateScroll();

						if (checkUnlocks())
						{
							return;
						}

						if (isKeyPressed(2097184) && dealAnimator.finished)
						{
							// The low 8 bits of slotBits mark the slots this card may go to. If
							// none are set, the press counts as a miss, and three misses in a row
							// open a hint dialog once the miss animation ends.
							if ((selectedCard.slotBits & 0xFF) != 0)
							{
								missCount = 0;
								setDialogIds(-1, 0);

								if (dealerHand == null)
								{
									state = 5;
									changeState((byte)15);
									enterState((byte)5);
								}
								else
								{
									selectedCard.moveTo(selectedCard.x, 155);

									// 놓을 수 있는 자리의 수와 첫 자리
									int count = 0;
									int first = -1;

									for (int i=0; i<bonusCount; i++)
									{
										if ((selectedCard.slotBits & 1 << i) != 0)
										{
											count++;

											if (first == -1)
											{
												first = i;
											}
										}
									}

									selIndex = first;

									// A card with exactly one legal slot is played at once,
									// without entering slot selection.
									if (count == 1)
									{
										setDialogIds(-1, 0);
										state = 5;
										changeState((byte)15);
										enterState((byte)5);
									}
									else
									{
										clampScroll(slotMarkers[selIndex].y, 0);
										shuffleAnimator.setAnimation(slotLayout[selIndex][3], true);
										shuffleAnimator.setPosition(slotLayout[selIndex][0], slotLayout[selIndex][1]);
										changeState((byte)3);
										setDialogIds(-1, 4001);
									}
								}
							}
							else
							{
								missCount++;
								dealAnimator.setAnimation(1, false);
								dealAnimator.setPosition(selectedCard.x + 7 + 1, selectedCard.y + 15);
								vibrate(200);
								playSound(41);
								lastTickTime = -1L;
							}
						}

						if (isKeyPressed(16384) && canRaise(true))
						{
							changeState((byte)7);
						}

						if (!dealAnimator.finished)
						{
							dealAnimator.update();

							if (dealAnimator.finished && missCount >= 3)
							{
								missCount = 0;
								setPortrait(menuSel);
								showDialog(getText(6008), 0, 42, 176, 110, 10, (byte)0, 20);
								changeState((byte)25);
							}
						}

						dealerAnimator.setPosition(selectedCard.x + 8, 151);
						dealerAnimator.update();
						hintAnimator.update();
						cursorAnimator.update();
						break stateDone;
					}
					case 3:
					{
						int n = -1;

						// With eight slots the keys cycle through the legal slots, wrapping 0..7.
						// 655428 is 131076|524352 and 1310992 is 262160|1048832, so two direction
						// keys step forward and the other two step back.
						if (bonusCount == 8 && anyKeyHeld())
						{
							n = selIndex;

							if (isKeyPressed(655428))
							{
								// The walk starts at selIndex, whose bit is always set in this
								// state, so it stops at the latest when it comes back to selIndex.
								do
								{
									if (++n >= 8)
									{
										n = 0;
									}
								}
								while ((selectedCard.slotBits & 1 << n) == 0);
							}

							if (isKeyPressed(1310992))
							{
								do
								{
									if (--n < 0)
									{
										n = 7;
									}
								}
								while ((selectedCard.slotBits & 1 << n) == 0);
							}
						}
						else
						{
							// With four or two slots each key maps straight to a slot. With two
							// slots the vertical keys reuse slots 0 and 1.
							if (isKeyPressed(262160))
							{
								n = 0;
							}

							if (isKeyPressed(524352))
							{
								n = 1;
							}

							if (isKeyPressed(131076))
							{
								n = bonusCount == 2 ? 0 : 2;
							}

							if (isKeyPressed(1048832))
							{
								n = bonusCount == 2 ? 1 : 3;
							}
						}

						if (n >= 0 && (selectedCard.slotBits & 1 << n) != 0)
						{
							selIndex = n;

							clampScroll(slotMarkers[selIndex].y, 0);
							shuffleAnimator.setAnimation(slotLayout[selIndex][3], true);
							shuffleAnimator.setPosition(
								slotLayout[selIndex][0], slotLayout[selIndex][1]
							);
						}
						else
						{
							n = -1;
						}

						for (int i=0; i<bonusCount; i++)
						{
							slotMarkers[i].update();
						}

						shuffleAnimator.update();
						updateCursor();
						updateScroll();

						if (isKeyPressed(16384))
						{
							selectedCard.moveTo(
								selectedCard.x, selectedCard.y + 4
							);
							changeState((byte)2);
							setDialogIds(
								-1, canRaise(true) ? 4000 : 0
							);
						}

						// 1966420 is the union of the four direction masks. With fewer than 8
						// slots, a direction key that lands on a legal slot selects and commits it
						// in the same tick. With 8 slots, direction keys only move the choice and
						// the confirm key commits.
						if (!isKeyPressed(2097184) && (bonusCount >= 8 || !isKeyHeld(1966420) || n < 0))
						{
							break stateDone;
						}

						state = 5;
						changeState((byte)15);
						enterState((byte)5);
						setDialogIds(-1, 0);
						break stateDone;
					}
					case 4:
						animCard = itemSlots[selIndex].tail;

						if (isKeyPressed(786512))
						{
							animCard.rotate(
								(animCard.flags & 1) != 0,
								(animCard.flags & 2) == 0
							);
							deckOrder[selIndex] = pickFace(animCard, (anchorPos[2] & 2) == 0);
						}

						if (isKeyPressed(2097184))
						{
							changeState((byte)8);
							setDialogIds(-1, 0);
						}

						if (isKeyPressed(16384))
						{
							// Restores the slot value saved in case 9 and returns the card to the
							// hand at index 1.
							deckOrder[selIndex] = savedState2;

							selectedCard = itemSlots[selIndex].tail;
							itemSlots[selIndex].place(selectedCard);
							players[0].pile.insert(selectedCard, 1);
							buttonsB[0] = selectedCard;
							lastPiece = selectedCard;

							layoutSlot(0);
							drawSlot(selIndex, null);
							selectedCard.moveTo(
								selectedCard.x, selectedCard.y + 4
							);
							changeState((byte)2);
							setDialogIds(-1, canRaise(true) ? 4000 : 0);
						}
						break stateDone;
					case 5:
						if (dealerHand == null)
						{
							selIndex = -1;
						}

						if (dealerHand != null && canSplitCard(selectedCard))
						{
							selectedCard.flags |= 0x8;
						}

						computeSlotTarget(selIndex, anchorPos, selectedCard);
						changeState((byte)16);
						enterState((byte)6);

						if ((anchorPos[2] & 1) != 0)
						{
							// Bit 0 of anchorPos[2] selects the 31 or 17 pixel extent. These are
							// the same cell sizes the slot clip uses when painting.
							clampScroll(anchorPos[1], 31);
							break stateDone;
						}

						clampScroll(anchorPos[1], 17);
						break stateDone;
					case 6:
						if (activePlayer2 == 0)
						{
							int n1 = 0;
							int n2 = 0;
							int n3 = 0;
							int n4;

							if (!isKeyDown(2097184) && players[activePlayer2].pile.count != 1)
							{
								optionButtons[activePlayer2].setAnimation(1, false);
								n4 = 6;
							}
							else
							{
								optionButtons[activePlayer2].setAnimation(3, false);
								n4 = optionButtons[activePlayer2].frameCount();
							}

							minDepth = n4;
							optionButtons[activePlayer2].setPosition(rightEdge, 195);
							animCard = null;
						}
						else
						{
							activePlayer.pile.place(selectedCard);
							applyStep(selectedCard, selIndex, deckOrder, anchorPos);
							moveCard(
								selectedCard, activePlayer2,
								anchorPos[0] + scrollPos, anchorPos[1] + scrollCurrent
							);

							int lv = levelFor(activePlayer2, 0);
							int anim;

							// For a computer seat, animation 2 is chosen when the roll is under
							// bonusValues[lv] (5, 10 or 20). It is also chosen when neither the
							// want test nor the roll against levelCosts[lv] (70, 80, 90) rules it
							// out. Otherwise animation 0 or 1 is picked at random.
							if ((!wantsCard(1) && activePlayer.pile.count != 0 || randomRange(0, 100) >= levelCosts[lv] && !isSafeHand())
									&& randomRange(0, 100) >= bonusValues[lv])
							{
								anim = randomRange(0, 1);
							}
							else
							{
								anim = 2;
							}

							optionButtons[activePlayer2].setAnimation(anim, false);
							optionButtons[activePlayer2].setPosition(seatLayout[activePlayer.seat][0], seatLayout[activePlayer.seat][1]);
							minDepth = optionButtons[activePlayer2].frameCount();
						}

						changeState((byte)9);

						// The orientation step of state 4 is offered only to the human, only for a
						// card whose two values differ, and only once a dealer card exists and
						// more cards remain in the hand.
						if (isSplittable(selectedCard) && selectedCard.firstValue != selectedCard.secondValue && activePlayer2 == 0 && dealerHand != null && activePlayer.pile.count > 1)
						{
							enterState((byte)4);
							break stateDone;
						}

						enterState((byte)8);
						break stateDone;
					case 7:
						dealAnimator.setPosition(22, 3);
						dealAnimator.setAnimation(0, false);
						changeState((byte)11);
						enterState((byte)10);
						playSound(40);
						break stateDone;
					case 8:
					{
						if (activePlayer2 == 0)
						{
							lastPiece = buttonsB[0];
						}

						consecutiveTurns = 0;
						hardMode = false;

						int n = scoreHand(deckOrder, null, -1);

						activePlayer.score += n;

						if (activePlayer2 != 0 && optionButtons[activePlayer2].animation == 2 && hasPending(6))
						{
							changeState((byte)24);
							enterState((byte)12);
						}
						else
						{
							changeState((byte)12);
						}

						if (activePlayer.pile.count == 0)
						{
							break stateDone;
						}

						if (selectedCard != null && dealerHand != null &&
								selectedCard.firstValue == selectedCard.secondValue &&
								dealerHand.firstValue != dealerHand.secondValue &&
								boxSpecs[difficulty][1] == 1 && bonusCount > 2)
						{
							dragX = 72 - selectedCard.x;
							dragY = 75 - selectedCard.y;
							animStep2 = 0;

							enterState((byte)14);
						}

						enterState(difficulty == 7 ? (byte)1 : (byte)0);

						if (activePlayer.pile.count == 1)
						{
							playSound(28);
						}

						lastTickTime = -1L;
						break stateDone;
					}
					case 9:
					{
						Animator e = optionButtons[activePlayer2];
						e.update();

						if (activePlayer2 == 0 && e.frameTick == 0)
						{
							if (e.frame == minDepth)
							{
								// If the played card was the first one shown in the hand window,
								// the window start moves to the next card, or to the previous card
								// when it was the last.
								if (selectedCard == buttonsB[0])
								{
									buttonsB[0] = buttonsB[0].next;

									if (buttonsB[0] == null)
									{
										buttonsB[0] = selectedCard.prev;
									}
								}

								activePlayer.pile.place(selectedCard);

								if (selIndex != -1)
								{
									// This value is saved so that case 4's cancel can restore
									// deckOrder to what it was before applyStep.
									savedState2 = deckOrder[selIndex];
								}

								applyStep(selectedCard, selIndex, deckOrder, anchorPos);
								moveCard(selectedCard, activePlayer2, anchorPos[0] + scrollPos, anchorPos[1] + scrollCurrent);
								paintUnit(screenGraphics, 0, 2048);
							}

							if (e.frame == 4)
							{
								e.setPosition(selectedCard.x, 195);
							}

							if (e.frame == animSheets[0].frameCounts[e.animation] - 4)
							{
								e.setPosition(rightEdge, 195);
							}
						}

						if (e.frame >= minDepth)
						{
							// The heavy animations (3 for the human, 2 for a computer seat) shake,
							// vibrate and play sound 84 once, on the first tick of the landing
							// frame. The other animations play sound 85 when the card settles.
							if ((activePlayer2 == 0 && e.animation == 3 || activePlayer2 != 0 && e.animation == 2) && e.frame == minDepth && e.frameTick == 0)
							{
								shakeX = 4;
								vibrate(200);
								playSound(84);
								lastTickTime = -1L;
							}

							if (animCard != null && !easeToTarget(2))
							{
								if (activePlayer2 == 0)
								{
									buttonsB[0] = activePlayer.pile.head;
									layoutSlot(activePlayer2);
									paintUnit(screenGraphics, 0, 2048);
								}

								placeOnSlot(selectedCard, selIndex);
								paintTable(screenGraphics);
								animCard = null;

								if (activePlayer2 == 0 && e.animation != 3 || activePlayer2 != 0 && e.animation != 2)
								{
									playSound(85);
								}
							}
						}

						// This state ends only when both the flying card and the seat animation
						// are done. Clearing the busy bit lets idle gestures use the seat again.
						if (animCard == null && e.finished)
						{
							busyMask &= ~(1 << activePlayer2);
							enterSomething();
						}

						lastTickTime = -1L;
						break stateDone;
					}
					case 10:
						if (activePlayer2 == 0)
						{
							// The human hand takes the card at index 1 and resets the shown window
							// to the head. Computer hands insert at index 0.
							activePlayer.pile.insert(animCard, 1);
							buttonsB[0] = activePlayer.pile.head;
							lastPiece = buttonsB[0];
							layoutSlot(activePlayer2);
						}
						else
						{
							activePlayer.pile.insert(animCard, 0);
							animCard.flags &= ~4;
						}

						actionsTaken++;

						if (difficulty == 6)
						{
							changeState((byte)0);
							hardMode = true;
						}
						else if (actionsTaken == randomRange(1, 5) && queueDialog(wrapIndex(activePlayer2, -1), (byte)0, true))
						{
							changeState((byte)13);
							enterState((byte)1);
						}
						else
						{
							changeState((byte)1);
						}

						lastTickTime = -1L;
						break stateDone;
					case 11:
						if (dealAnimator.finished)
						{
							if (!easeToTarget(2))
							{
								enterSomething();
							}

							Card tmp;

							// 손패를 테이블 왼쪽 끝까지 밀어 넣는다
							if (activePlayer2 == 0 && (tmp = buttonsB[0]).x < tableLeft + 17)
							{
								while (tmp != null)
								{
									tmp.moveTo(tmp.x + 2, tmp.y);
									tmp = tmp.next;
								}

								if (leftEdge > tableLeft)
								{
									leftEdge -= 2;
								}

								if (rightEdge < tableLeft + 119)
								{
									rightEdge += 2;
								}
							}
						}
						else
						{
							dealAnimator.update();

							if (dealAnimator.finished)
							{
								Card tmp = cursorSlot.head;
								cursorSlot.place(tmp);

								if (activePlayer2 != 0)
								{
									// Flag 4 makes the paint code draw the card face down while it
									// flies to a computer seat. Case 10 clears it once the card is
									// in the hand.
									tmp.flags |= 4;
								}

								alignCard(tmp, activePlayer2);
								paintHud(screenGraphics, 255);
							}
						}

						lastTimeMs = lastTimeMs;
						lastTickTime = -1L;
						break stateDone;
					case 12:
					{
						boolean done = true;

						if (anyKeyHeld())
						{
							for (int i=0; i<playerCount; i++)
							{
								shownScores[i] = players[i].score;
							}
						}
						else
						{
							// 표시 점수를 실제 점수 쪽으로 1씩 움직인다
							for (int i=0; i<playerCount; i++)
							{
								// The shown score moves one point per tick, so a +450 change takes
								// 450 ticks. Any held key snaps all shown scores to the real ones.
								if (shownScores[i] > players[i].score)
								{
									shownScores[i]--;
								}

								if (shownScores[i] < players[i].score)
								{
									shownScores[i]++;
								}

								if (shownScores[i] != players[i].score)
								{
									done = false;
								}
							}
						}

						if (done)
						{
							// An empty hand ends the game here unless forceStop is set; otherwise
							// play moves on.
							if (activePlayer.pile.count == 0 && !forceStop)
							{
								forcedPlayer = pickNextPlayer();
								startTurn();
							}
							else
							{
								enterSomething();
							}

							for (int i=0; i<playerCount; i++)
							{
								paintUnit(screenGraphics, i, 4);
							}
						}
						break stateDone;
					}
					case 13:
					{
						boolean busy = (busyMask & 1 << focusIndex) != 0;

						if (animTicks < 4 && bubbleTimer > 0)
						{
							animTicks++;
							redrawFlags |= 2;
						}
						else
						{
							if (isKeyPressed(2097184))
							{
								bubbleTimer = 0;
							}
							else if (altMode)
							{
								// In altMode this +1 cancels the decrement below, so the bubble
								// never times out. Only the confirm key, which zeroes the timer,
								// closes it.
								bubbleTimer = bubbleTimer + 1;
							}

							if (--bubbleTimer <= 0 && !busy)
							{
								redrawFlags |= 2;

								// Closing shrinks the bubble two steps per tick, so from full size
								// (4) it reaches 0 in two ticks.
								if ((animTicks -= 2) <= 0)
								{
									if (altMode)
									{
										do
										{
											activePlayer2 = wrapIndex(activePlayer2, 1);
										}
										while (activePlayer2 == lastAction);

										activePlayer = players[activePlayer2];
										queueDialog(activePlayer2, (byte)7, true);
										redrawFlags |= 0x2FF;
									}
									else
									{
										enterSomething();
									}
								}
							}
						}

						if (busy)
						{
							if (optionButtons[focusIndex].finished)
							{
								busyMask &= ~(1 << focusIndex);
							}
							else
							{
								optionButtons[focusIndex].update();

								if (optionButtons[focusIndex].frame == minDepth && optionButtons[focusIndex].frameTick == 0)
								{
									playSound(86);
								}
							}
						}

						lastTickTime = -1L;
						break stateDone;
					}
					case 14:
						// After the card is centred, one more card of revealSlot appears every
						// third frame. The reveal ends at count+1 steps, which matches the paint
						// test stepIndex < animStep2-1.
						if (animStep2 > 0)
						{
							if (frameCounter % 3 == 0)
							{
								animStep2++;

								if (animStep2 >= itemSlots[revealSlot].count + 1)
								{
									enterSomething();
								}
							}
							break stateDone;
						}

						scrollPos += (dragX - scrollPos) / 5;
						scrollCurrent += (dragY - scrollCurrent) / 5;

						// Each tick closes a fifth of the gap using integer division, so a gap
						// under 5 stops shrinking (4/5 and -4/5 are both 0). The stop test uses
						// the same 5, which is what lets this loop end.
						if (Math.abs(dragX - scrollPos) < 5 && Math.abs(dragY - scrollCurrent) < 5)
						{
							animStep2 = 1;
							revealCard(selectedCard);
						}
						break stateDone;
					case 15:
						// This is the computer's delay in ticks. When it runs out it is re-armed
						// for the next wait: 2 in fast mode, otherwise a random value from 2 to
						// 10.
						if (state <= 0)
						{
							state = fastMode ? 2 : randomRange(2, 10);
							enterSomething();
							break stateDone;
						}

						state--;
						break stateDone;
					case 16:
						if (!updateScroll())
						{
							enterSomething();
						}
						break stateDone;
					case 17:
						if (handleInput())
						{
							enterSomething();
							break stateDone;
						}

						if (isKeyPressed(1966420))
						{
							for (int i=0; i<playerCount; i++)
							{
								byte seat = players[i].seat;
								int pos = players[i].pile.indexOf(buttonsB[i]);

								// Each hand shows a window of 7 cards starting at buttonsB[i], and
								// the window start stays within 0..count-7. Side seats 1 and 3
								// scroll with the vertical keys; seats 0 and 2 scroll with the
								// horizontal keys.
								if ((isKeyPressed(131076) && (seat == 1 || seat == 3) || isKeyPressed(262160) && (seat == 0 || seat == 2))
										&& pos > 0)
								{
									buttonsB[i] = buttonsB[i].prev;
									layoutSlot(i);
								}

								if ((isKeyPressed(1048832) && (seat == 1 || seat == 3) || isKeyPressed(524352) && (seat == 0 || seat == 2))
										&& pos < players[i].pile.count - 7)
								{
									buttonsB[i] = buttonsB[i].next;
									layoutSlot(i);
								}
							}

							redrawFlags |= 4;
						}
						break stateDone;
					case 18:
						// The pick grid has 7 columns (x 28..130 in steps of 17) and 2 rows (y 75
						// and 116), giving 14 cards, and moves wrap around. Input opens only once
						// animStep2, counting up 2 per tick, reaches 28.
						if (animStep2 >= 28)
						{
							if (isKeyPressed(262160))
							{
								pickX -= 17;

								if (pickX < 28)
								{
									pickX = 130;
								}
							}
							else if (isKeyPressed(524352))
							{
								pickX += 17;

								if (pickX > 130)
								{
									pickX = 28;
								}
							}
							else if (isKeyPressed(131076))
							{
								pickY -= 41;

								if (pickY < 75)
								{
									pickY = 116;
								}
							}
							else if (isKeyPressed(1048832))
							{
								pickY += 41;

								if (pickY > 116)
								{
									pickY = 75;
								}
							}
							else if (isKeyPressed(2097184))
							{
								flyCard(cursorSlot.head, pickX, pickY, seatLayout[players[0].seat][4] - 8, 163);
								changeState((byte)19);
							}

							if (isKeyPressed(1966420))
							{
								redrawFlags |= 0xFF;
							}
							break stateDone;
						}

						animStep2 += 2;
						redrawFlags |= 0xFF;
						break stateDone;
					case 19:
						if (animCard != null)
						{
							if (!easeToTarget(2))
							{
								animCard = null;
								shuffleAnimator.setAnimation(0, false);

								Card tmp = cursorSlot.head;

								// 각 자리 방향으로 카드를 놓는다
								for (int i=0; i<playerCount; i++)
								{
									byte seat = players[i].seat;
									// Each player's card is turned and laid against that player's
									// own edge: bottom (y 163), top (y 0), left (x 0) or right (x
									// 159).
									tmp.rotate(true, false);

									if (seat == 0)
									{
										tmp.moveTo(seatLayout[seat][0] - 8, 163);
									}

									if (seat == 2)
									{
										tmp.moveTo(seatLayout[seat][0] - 8, 0);
									}

									if (seat == 1)
									{
										tmp.moveTo(0, seatLayout[seat][1] - 15);
									}

									if (seat == 3)
									{
										tmp.moveTo(159, seatLayout[seat][1] - 15);
									}

									tmp = tmp.next;
								}
							}
							break stateDone;
						}

						shuffleAnimator.update();

						if (shuffleAnimator.finished)
						{
							advanceTurn();
						}
						break stateDone;
					case 20:
						if (handleInput())
						{
							if (boxSpecs[difficulty][0] == 1 && forcedPlayer == -1)
							{
								startPicking();
							}
							else
							{
								finishTurn();
							}
						}
						break stateDone;
					case 21:
						if (handleInput())
						{
							int screen;

							if (hasNote == 0)
							{
								boolean unlocked = false;

								// << binds looser than +, so this tests bit cellRow+1, which is
								// bit 4 for row 3.
								if (cellRow == 3 && canUnlock(cellRow + 1, budget, bestScore) && (clearedMask & 1 << cellRow + 1) == 0)
								{
									unlocked = true;
									cellRow = 7;
									cellCol = 0;
								}

								if (cellRow == 6 && cellCol == 4 && boardCells[cellRow][cellCol] == 2 && (clearedMask & 0x80) == 0)
								{
									clearedMask |= 0x80;
									unlocked = true;
									cellRow = 7;
									cellCol = 1;
								}

								screen = unlocked ? 5 : 1;
							}
							else
							{
								screen = 3;
							}

							enterScreen(screen);
							return;
						}
						break stateDone;
					case 22:
					{
						int b = 0;
						int m;
						int v;

						if (bonusRound)
						{
							int n1 = players[0].score + players[2].score;
							int n2 = players[1].score + players[3].score;

							m = n1 > n2 ? n1 : n2;
							// A team tie splits the prize four ways; otherwise it splits between
							// the two team members.
							v = n1 == n2 ? 4 : 2;
						}
						else
						{
							int n = players[order[0]].score;

							// In difficulty 6 and 7 the match is decided by the score of the last
							// player in order instead of the first.
							m = (difficulty != 6 && difficulty != 7) ? n : players[order[playerCount - 1]].score;
							v = 1;

							for (int i=1; i<playerCount && players[order[i]].score == n; i++)
							{
								v++;
							}
						}

						// Until m reaches targetScore another game starts, and the prize and
						// dialog below are skipped.
						if (m < targetScore)
						{
							startGame();
							break stateDone;
						}

						if (bonusRound)
						{
							// In the bonus round seats 0+2 and 1+3 score as teams. The human
							// (index 0) finishing in the last two places of order counts as the
							// losing team, with rank playerCount-1.
							if (order[2] == 0 || order[3] == 0)
							{
								b = (byte)(playerCount - 1);
							}
						}
						else
						{
							for (int i=1; i<playerCount; i++)
							{
								// b counts the players ranked above the human. In difficulty 6 and
								// 7 the lower score ranks higher, matching how m is chosen above.
								if (difficulty != 6 && difficulty != 7 ? players[0].score < players[i].score : players[0].score > players[i].score)
								{
									b++;
								}
							}
						}

						int d = 0;

						if (hasNote == 0)
						{
							// The prize is split by the tie count. For example, cellValue 100 with
							// 4 players and two tied leaders gives 100*4/2 = 200. It is added to
							// budget only when the human ranks first (b == 0).
							d = cellValue(cellRow, cellCol) * playerCount / v;

							if (b == 0)
							{
								budget += d;
							}

							upgradeItem((byte)b);
						}

						String fmt[] = new String[1 + playerCount];
						fmt[0] = formatNumber(d);

						for (int i=0; i<playerCount; i++)
						{
							fmt[1 + i] = players[order[i]].name;
						}

						message = formatText(getText(4021 + v - 1), fmt);
						message += "\n" + formatText(getText(4072), new String[]{formatNumber(budget), formatNumber(bestScore)});
						message = bigFont.wrapText(message, 160);

						setPortrait(menuSel);
						showDialog("", 0, 9, 176, 176, 9, (byte)0, 0);
						changeState((byte)21);
						break stateDone;
					}
					case 23:
						settleBets();

						if (boxSpecs[difficulty][0] == 1 && forcedPlayer == -1)
						{
							finishTurn();
							break stateDone;
						}

						advanceTurn();
						break stateDone;
					case 24:
						if (handleInput())
						{
							enterSomething();
						}
						break stateDone;
					case 25:
						if (handleInput())
						{
							if (lastMenuState != 0)
							{
								changeState((byte)2);
							}
							else
							{
								firstRun = true;

								saveProfile();

								// Five flag fields sit 8 bits apart, starting at bits 10, 18, 26,
								// 34 and 42, with one bit per difficulty 0..7 (boxSpecs has 8
								// rows). The 1L literal is required: at difficulty 7 the top shift
								// is 49, and an int shift would wrap that modulo 32 and clear the
								// wrong bit.
								lastTimeMs &= ~(1L << (10 + difficulty));
								lastTimeMs &= ~(1L << (18 + difficulty));
								lastTimeMs &= ~(1L << (26 + difficulty));
								lastTimeMs &= ~(1L << (34 + difficulty));
								lastTimeMs &= ~(1L << (42 + difficulty));

								if (difficulty == 6)
								{
									lastTimeMs &= ~0x100L;
									lastTimeMs &= ~0x200L;
								}

								hasPending(dealerHand == null ? 34 : 10);
								changeState((byte)24);
								enterState((byte)2);
							}
						}
						break stateDone;
					default:
						break stateDone;
				}

				// This code is reached only from cases 0 and 1. It decides the active player's
				// next step: play a card, draw, or pass.
				System.gc();

				if (hasNote == 0)
				{
					fillStateBuffer();

					// A record is saved when there is no dealer card yet and the human holds
					// exactly bombCount cards.
					if (dealerHand == null && players[0].pile.count == bombCount)
					{
						saveStateRecord();
					}
				}

				if (activePlayer.canPlay())
				{
					if (activePlayer2 == 0)
					{
						selectedCard = lastPiece != null ? lastPiece : buttonsB[0];
						setDialogIds(-1, canRaise(true) ? 4000 : 0);

						if (dealerHand == null || !hasPending(10) && !hasPending(5))
						{
							changeState((byte)2);
						}
						else
						{
							changeState((byte)24);
							enterState((byte)2);
						}
					}
					else
					{
						// A computer player picks its card here and then waits out the delay of
						// state 15.
						selectedCard = activePlayer.chooseCard();
						selIndex = selectedCard.slotBits;
						changeState((byte)15);
						enterState((byte)5);
					}
				}
				else if (canRaise(false))
				{
					state = 5;
					changeState((byte)15);

					if (activePlayer2 == 0 && hasPending(18))
					{
						enterState((byte)24);
					}
					else if (actionsTaken == 0 && queueDialog(activePlayer2, (byte)1, false))
					{
						enterState((byte)13);
					}

					enterState((byte)7);
				}
				else
				{
					// This is a pass. Once every player has passed in a row, a new turn starts
					// with the chosen player.
					consecutiveTurns++;
					hardMode = true;

					if (consecutiveTurns >= playerCount)
					{
						forcedPlayer = pickNextPlayer();
						startTurn();
					}
					else
					{
						if (activePlayer2 == 0 && hasPending(26))
						{
							changeState((byte)24);
						}
						else
						{
							queueDialog(
								activePlayer2, (byte)6,
								true
							);
							changeState((byte)13);
							redrawFlags = 0;
						}

						enterState((byte)0);
					}
				}

				lastTickTime = -1L;
			}

			if (screenState <= 16)
			{
				// idleTimer stays at 0 only while lastAction's gesture is running, because a
				// failed pick resets it to 200. The else branch depends on this when it indexes
				// optionButtons[lastAction].
				if (idleTimer > 0)
				{
					idleTimer--;

					if (idleTimer == 0)
					{
						// Only computer seats 1..playerCount-1 are picked. If the seat is acting
						// or focused, or any seat is busy, it retries after 200 ticks.
						lastAction = (byte)randomRange(1, playerCount - 1);

						if (lastAction != activePlayer2 && lastAction != focusIndex && busyMask == 0)
						{
							byte t = players[lastAction].seat;
							optionButtons[lastAction].setAnimation(3, false);
							optionButtons[lastAction].setPosition(
								seatLayout[t][0],
								seatLayout[t][1]
							);
							busyMask |= 1 << lastAction;
							redrawFlags |= 0x200;
						}
						else
						{
							idleTimer = 200;
							lastAction = -1;
						}
					}
				}
				else
				{
					if (optionButtons[lastAction].finished)
					{
						// The next idle gesture comes after 200..500 ticks.
						idleTimer = randomRange(200, 500);
						busyMask &= ~(1 << lastAction);
						redrawFlags |= 0x200;
						lastAction = -1;
					}
					else
					{
						redrawFlags |= 0xFF;
						optionButtons[lastAction].update();
					}
				}

				if (activePlayer2 != 0 && !forceStop)
				{
					lastPiece = cycleCard(lastPiece);
				}
			}

			// The shake decays by flipping sign each tick and dropping by one on the positive
			// side. Starting from 4 it runs -4, 3, -3, 2, -2, 1, -1, 0, so one shake lasts eight
			// ticks.
			shakeX = -shakeX;

			if (shakeX > 0)
			{
				shakeX--;
			}

			frameDelay--;

			if (anyKeyHeld())
			{
				lastDigit = cursorY2;
				frameDelay = 5;
				return;
			}
		}

		// 그리기
		else if (event == 3)
		{
			if ((0x200 & redrawFlags) == 512)
			{
				paintUnits(screenGraphics);

				if (screenState > 16 && lastAction > 0)
				{
					optionButtons[lastAction].paint(screenGraphics);
				}

				if (screenState == 17 || screenState == 21)
				{
					paintBoard(screenGraphics);
				}

				if (screenState == 18)
				{
					paintBoard(screenGraphics);

					String t = bigFont.wrapText(
						getText(4025), 174
					);
					bigFont.drawString(screenGraphics, t, 88, 65, 33, 0);
					drawDialogs(screenGraphics);
				}
			}

			// The paint pass shifts the back buffer by shakeX and forces a full redraw. The
			// opposite translate at the end must stay paired with this one, or every later frame
			// is drawn offset.
			if (shakeX != 0)
			{
				backBuffer.translate(0, shakeX);
				redrawFlags |= 0xFF;
			}

			// When all low 8 redraw bits are set, the frame is fully redrawn over the background.
			// Paths that need the full background without this flag draw it themselves.
			boolean c = (0xFF & redrawFlags) == 255;

			if (c)
			{
				backBuffer.drawImage(backgroundImage, 0, 0, 0);
			}

			// Cases that leave with break paintDone skip the shared drawing of the human hand and
			// the flying card after the switch. Cases 10 (human turn) and 11 fall into it.
			paintDone:
			{
				switch (screenState)
				{
					case 2:
						paintUnit(backBuffer, activePlayer2, 2303);

						if (!dealAnimator.finished)
						{
							dealAnimator.paint(backBuffer);
						}
						dealerAnimator.paint(backBuffer);

						if (!isKeyDown(1179908) && !c)
						{
							break paintDone;
						}

						paintTable(backBuffer);
						break paintDone;
					case 3:
					case 4:
					{
						paintTable(backBuffer);
						// Drawing is clipped to the table area and shifted by the scroll offset.
						// Both are undone below before leaving, with the clip restored to the full
						// 176x195 screen.
						backBuffer.setClip(16, 16, 144, 135);
						backBuffer.translate(scrollPos, scrollCurrent);

						if (screenState == 3)
						{
							Card tmp = itemSlots[selIndex].tail;

							if (tmp == null)
							{
								tmp = dealerHand;
							}
							shuffleAnimator.paint(backBuffer);

							for (int i=0; i<bonusCount; i++)
							{
								if ((selectedCard.slotBits & 1 << i) != 0)
								{
									slotMarkers[i].paint(backBuffer);
								}
							}

							// The card already in the chosen slot, or dealerHand if the slot is
							// empty, is drawn over the markers. It is clipped to that slot's 17x31
							// or 31x17 cell, with the orientation taken from bit 0 of column 2.
							if (rectsOverlap(slotLayout[selIndex][0], slotLayout[selIndex][1], slotLayout[selIndex][2], tmp.x, tmp.y))
							{
								if ((slotLayout[selIndex][2] & 1) != 0)
								{
									backBuffer.clipRect(slotLayout[selIndex][0], slotLayout[selIndex][1], 17, 31);
								}
								else
								{
									backBuffer.clipRect(slotLayout[selIndex][0], slotLayout[selIndex][1], 31, 17);
								}

								paintCard(backBuffer, tmp);
							}
						}
						else
						{
							// 깜빡이는 회전 표시
							if (frameCounter % 6 >= 3)
							{
								int xa = animCard.x - 7;
								int xb;
								int h;

								if ((animCard.flags & 1) != 0)
								{
									xb = animCard.x + 15 + 7;
									h = 15;
								}
								else
								{
									xb = animCard.x + 29 + 7;
									h = 7;
								}

								int ya = animCard.y + h;

								helpPanel.drawFrame(backBuffer, 16, xa, ya, 0, 0, 0);
								helpPanel.drawFrame(backBuffer, 18, xb, ya, 0, 0, 0);
							}
						}

						backBuffer.translate(-scrollPos, -scrollCurrent);
						backBuffer.setClip(0, 0, 176, 195);
						break paintDone;
					}
					case 9:
					{
						if (!c)
						{
							backBuffer.drawImage(backgroundImage, 0, 0, 0);
						}

						Animator e = optionButtons[activePlayer2];

						if (animCard != null && e.frame >= minDepth)
						{
							if (bonusCount == 8 && (selIndex == 1 || selIndex == 3 || selIndex == 7 || selIndex == 5) && itemSlots[selIndex].count == 0)
							{
								paintCardSide(backBuffer, animCard, selIndex);
							}
							else{
								paintCard(backBuffer, animCard);
							}
							
						}

						if (e.finished)
						{
							paintUnit(
								backBuffer, activePlayer2,
								activePlayer2 == 0 ? 255 : 1
							);
						}
						else
						{
							if (activePlayer2 == 0)
							{
								if (e.animation == 0)
								{
									paintUnit(backBuffer, activePlayer2, 1279);
								}
								else
								{
									paintUnit(backBuffer, activePlayer2, 767);
								}
							}

							e.paint(backBuffer);
						}

						if (activePlayer.seat == 2)
						{
							paintHud(backBuffer, 255);
						}
						break paintDone;
					}
					case 10:
						if (activePlayer2 != 0)
						{
							break paintDone;
						}
						break;
					case 11:
						break;
					case 12:
						for (int i=0; i<playerCount; i++)
						{
							paintUnit(backBuffer, i, 4);
						}
						break paintDone;
					case 13:
						if (!c)
						{
							backBuffer.drawImage(backgroundImage, 0, 0, 0);
						}

						if ((busyMask & 1 << focusIndex) != 0)
						{
							optionButtons[focusIndex].paint(backBuffer);
						}
						else
						{
							paintUnit(
								backBuffer, focusIndex, 1 | (focusIndex == 0 ? 4 : 0)
							);
						}

						if (players[focusIndex].seat == 2)
						{
							paintHud(backBuffer, 255);
						}

						if (animTicks < 4)
						{
							// 말풍선이 펼쳐지는 중
							int w = panelW * animTicks / 4;
							int h = panelH * animTicks / 4;
							// For example, panelW 100 at animTicks 2 gives w 50, placed 25 in from
							// panelX, so the box grows from its centre.
							int xa = panelX + ((panelW - w) >> 1);
							int ya = panelY + ((panelH - h) >> 1);

							backBuffer.setColor(0);
							backBuffer.fillRect(xa + 1, ya + 1, w, h);

							backBuffer.setColor(0x80FF);
							backBuffer.drawRect(xa, ya, w, h);
						}
						else
						{
							backBuffer.setColor(0);
							backBuffer.fillRect(panelX + 1, panelY + 1, panelW, panelH);
							backBuffer.setColor(0x80FF);
							backBuffer.drawRect(panelX, panelY, panelW, panelH);

							switch (players[focusIndex].seat)
							{
								case 0:
									helpPanel.drawFrame(
										backBuffer, 8, panelX + (panelW >> 1), panelY + panelH, 0, 0, 0
									);
									break;
								case 1:
									helpPanel.drawFrame(
										backBuffer, 5, panelX, panelY + (panelH >> 1), 0, 0, 0
									);
									break;
								case 2:
									helpPanel.drawFrame(
										backBuffer, 7, panelX + (panelW >> 1), panelY, 0, 0, 0
									);
									break;
								case 3:
									helpPanel.drawFrame(
										backBuffer, 6, panelX + panelW, panelY + (panelH >> 1), 0, 0, 0
									);
									break;
								default:
									break;
							}

							bigFont.drawText(
								backBuffer, bubbleText, panelX + 5, panelY + 5, 0x14
							);
						}

						lastTickTime = -1L;
						break paintDone;
					case 14:
					{
						if (animStep2 <= 0)
						{
							paintTable(backBuffer);
							break paintDone;
						}

						backBuffer.setClip(16, 16, 144, 135);
						paintReveal(backBuffer);

						// dealerHand is drawn beneath the slot's cards for revealSlot 3 and for 4
						// (8 slots) or 1 (otherwise). It is drawn above them for 0 and 2.
						if (revealSlot == 3 || revealSlot == (bonusCount == 8 ? 4 : 1))
						{
							paintCard(backBuffer, dealerHand);
						}

						Card tmp = itemSlots[revealSlot].head;

						while (tmp != null)
						{
							if (tmp.stepIndex < animStep2 - 1)
							{
								paintCard(backBuffer, tmp);
							}
							tmp = tmp.next;
						}

						if (revealSlot != 2)
						{
							if (revealSlot == 0)
							{
								paintCard(backBuffer, dealerHand);
							}
						}
						else
						{
							paintCard(backBuffer, dealerHand);
						}

						for (int i=0; i<playerCount; i++)
						{
							paintUnit(backBuffer, i, ((busyMask & 1 << i) != 0 ? 0 : 1) | 4);
						}

						backBuffer.setClip(0, 0, 176, 195);
						break paintDone;
					}
					case 16:
						paintTable(backBuffer);
						break paintDone;
					case 17:
						if ((2 & redrawFlags) == 2)
						{
							paintDialog(screenGraphics);
							redrawFlags |= 2;
						}

						if ((4 & redrawFlags) == 4)
						{
							for (int i=0; i<playerCount; i++)
							{
								paintHand(screenGraphics, i, 7);
							}
						}

						if ((2 & redrawFlags) != 2 && (4 & redrawFlags) != 4)
						{
							break paintDone;
						}

						backBuffer.drawImage(backgroundImage, 0, 0, 0);

						// 손패가 넘칠 때 스크롤 화살표
						for (int i=0; i<playerCount; i++)
						{
							// The arrows use the same 7-card window as the scroll keys in state
							// 17.
							if (players[i].pile.count > 7)
							{
								byte seat = players[i].seat;
								boolean horizontal = seat == 2 || seat == 0;
								boolean hasPrev = buttonsB[i].prev != null;
								boolean hasMore = players[i].pile.indexOf(buttonsB[i]) + 7 < players[i].pile.count;

								if (hasPrev)
								{
									helpPanel.drawFrame(backBuffer, horizontal ? 16 : 20, seatLayout[seat][6], seatLayout[seat][7], 0, 0, 0);
								}

								if (hasMore)
								{
									helpPanel.drawFrame(backBuffer, horizontal ? 18 : 22, seatLayout[seat][8], seatLayout[seat][9], 0, 0, 0);
								}
							}
						}
						break paintDone;
					case 18:
						if (c)
						{
							int i = 0;

							for (int y=75; y<=116; y+=41)
							{
								for (int x=28; x<=130 && i<animStep2; i++, x+=17)
								{
									// The card under the cursor is raised 5 px. Cards appear one
									// index at a time while the index is below animStep2.
									if (x == pickX && y == pickY && animStep2 >= 28)
									{
										cardSheet.drawSprite(
											backBuffer, 2, x, y - 5, 0
										);
									}
									else
									{
										cardSheet.drawSprite(
											backBuffer, 2, x, y, 0
										);
									}
								}
							}
						}
						break paintDone;
					case 19:
					case 20:
						if (screenState == 19 || c)
						{
							if (!c)
							{
								backBuffer.drawImage(backgroundImage, 0, 0, 0);
							}

							if (boxSpecs[difficulty][0] == 1 && forcedPlayer == -1)
							{
								if (animCard != null)
								{
									cardSheet.drawSprite(backBuffer, 2, pickX, pickY, 0);
								}
								else
								{
									Card tmp = cursorSlot.head;

									for (int i=0; i<playerCount; i++)
									{
										if (shuffleAnimator.frame >= 1)
										{
											paintCard(backBuffer, tmp);
										}
										else
										{
											shuffleAnimator.setPosition(tmp.x, tmp.y);
											shuffleAnimator.paint(backBuffer);
										}
										tmp = tmp.next;
									}
								}
							}
						}

						if (screenState == 20)
						{
							paintDialog(backBuffer);
						}
						break paintDone;
					case 21:
					{
						boolean b = (2 & redrawFlags) == 2;
						paintDialog(backBuffer);

						if (animStep >= 4)
						{
							if (frameCounter % 6 == 0 || b)
							{
								int y = 30;

								for (int i=0; i<playerCount; i++)
								{
									Hand v = players[order[i]];

									fontNormal.drawString(
										backBuffer, v.name, 58, y, 0, 0
									);
									fontNormal.drawString(
										backBuffer, String.valueOf(v.score),
										168, y, 8, 0
									);
									y += fontNormal.lineHeight;
								}
							}

							// The highlighted row iconX2 blinks, showing for 3 frames out of every
							// 6.
							if (frameCounter % 6 >= 3)
							{
								backBuffer.setClip(
									58, 30 + iconX2 * fontNormal.lineHeight,
									111, fontNormal.lineHeight
								);
								fillTopBar(backBuffer, 195);
								backBuffer.setClip(0, 0, 176, 195);
							}

							if (b)
							{
								bigFont.drawText(backBuffer, message, 88, 142, 3);
							}
						}
						break paintDone;
					}
					case 24:
					case 25:
						paintDialog(backBuffer);
						break paintDone;
					default:
						break paintDone;
				}

				if (!c)
				{
					backBuffer.drawImage(backgroundImage, 0, 0, 0);
				}

				if (activePlayer2 == 0)
				{
					paintUnit(backBuffer, activePlayer2, 2303);
				}

				if (dealAnimator.finished)
				{
					// When flag 4 is set, the flying card belongs to a computer seat and is drawn
					// face down.
					if ((animCard.flags & 4) != 0)
					{
						paintCardBack(backBuffer, animCard);
					}
					else
					{
						paintCard(backBuffer, animCard);
					}
				}
				else
				{
					dealAnimator.paint(backBuffer);
					paintHud(backBuffer, 2);
				}

				lastTickTime = -1L;
			}

			if (screenState <= 16)
			{
				if (lastAction > 0)
				{
					optionButtons[lastAction].paint(backBuffer);

					if (players[lastAction].seat == 2)
					{
						paintHud(backBuffer, 255);
					}
				}

				if (activePlayer2 != 0)
				{
					paintUnit(backBuffer, 0, 2303);
				}
			}

			if (shakeX != 0)
			{
				backBuffer.translate(0, -shakeX);
				return;
			}
		}
		else
		{
			// Event 0 marks the game as suspended and restarts it. Event 1 loads resources, sets
			// up the round and saves a record.
			if (event == 0)
			{
				suspended = true;
				startGame();
				return;
			}

			if (event == 1)
			{
				loadResources();
				initRound();
				saveStateRecord();
			}
		}
	}


}
