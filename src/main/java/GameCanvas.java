import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[][] seatLayout = { { 88, 163, 13, 160, 88, 135, 21, 178, 155, 178, -1, -1 }, { 0, 83, 13, 28, 24, 83, 15, 16, 15, 150, 7, 83 }, { 88, 0, 150, 5, 88, 32, 21, 15, 155, 15, 88, 7 }, { 176, 83, 163, 145, 152, 83, 161, 16, 161, 150, 166, 83 } };

    static final byte[][] moveRules = { { 0, 1, 127, 1 }, { 0, 1, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 0, 1, 1, 0 }, { 1, 0, 1, 1 }, { 2, 1, 0, 1 } };

    static final int[] levelCosts = { 70, 80, 90 };

    static final int[] bonusValues = { 5, 10, 20 };

    private static final int[] glyphOffsets = { 3002, 6, 3008, 7, 3015, 7, 3022, 8, 3030, 6, 3036, 7, 3043, 5, 3048, 6, 3054, 9, 3063, 7, 3070, 6, 3076, 5, 3081, 4, 3085, 6, 3091, 8, 3099, 9, 3108, 4, 3112, 7 };
    private static final int[] glyphMetrics = new int[] { 0, 7, 0, 1, 8, 1, 1, 9, 1, 2, 7, 1, 0, 10, 1, 0, 10, 0, 2, 7, 4, 0, 8, 2, 2, 9, 1, 1, 9, 4, 0, 10, 1, 1, 10, 1, 2, 7, 3, 1, 8, 1, 1, 10, 0, 2, 9, 0 };

    static final int[] priceTable = new int[] { 0, 500, 1000, 3000, 12000, 60000, 230000 };

    static final int[] scoreSteps = new int[] { 50, 150, 450, 1350, 4050, 12150, 36450 };

    static final int[] scoreThresholds = new int[] { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };

    static final byte[] columnPattern = { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0 };

    static final byte[] levelScript = { 1, 6, 2, 2, 4, 5, 0, 1, 2, 0, 6, 2, 2, 4, 5, 1, 4, 0, 3, 6, 2, 5, 4, 5, 0, 1, 2, 0, 9, 4,
            2, 2, 10, 1, -1, -1, 2, 6, 2, 5, 4, 5, 2, 1, 4, 2, 9, 4, 10, 4, 8, 3, 0, 2, 3, 9, 4, 10, 2, 10, 3, -1, -1,
            7, 6, 4, 6, 4, 5, 5, 2, 1, 0, 6, 4, 3, 2, 7, 4, -1, -1, 1, 9, 4, 3, 4, 10, 5, 2, 3, 6, 6, 4, 8, 4, 5, 3, 5,
            4, 2, 6, 2, 15, 2, 7, 2, -1, -1, 4, 6, 2, 10, 4, 5, 0, 1, 5, 3, 9, 4, 15, 4, 8, 0, 1, 3, 7, 6, 2, 8, 2, 10,
            5, -1, -1, 7, 6, 4, 10, 4, 5, 6, 8, 7, 4, 9, 4, 20, 4, 8, 6, 8, 7, 6, 6, 2, 10, 2, 7, 6, -1, -1, 5, 6, 2,
            10, 4, 5, 7, 8, 10, 1, 9, 4, 5, 2, 10, 10, -1, -1, 1, 9, 4, 8, 5, 10, 8, 10, 6, 0, 12, 8, 8, 4, 8, 8, 6, 7,
            2, 6, 2, 30, 5, 5, 7, 10, 11, 4, 9, 2, 30, 4, 8, 11, 8, 7, 5, 6, 2, 12, 5, 7, 11, 10, 8, 7, 9, 4, 17, 2, 15,
            11, -1, -1, 4, 9, 2, 40, 2, 7, 8, -1, -1, 3, 9, 4, 30, 5, 8, 8, 10, 9, 5, 6, 2, 15, 4, 5, 9, 11, 7, 6, 6, 4,
            15, 5, 5, 9, 10, 7, 0, 12, 8, 15, 5, 8, 12, 10, 13, 7, 9, 4, 20, 5, 8, 12, 10, 14, 6, 9, 4, 20, 4, 8, 12,
            13, 14, 4, 9, 2, 50, 5, 8, 14, 10, 13, 5, 6, 2, 20, 2, 7, 15, -1, -1, 0, 0, 0, 0, 2, 0, 10, -1, -1, 0, 0, 0,
            0, 3, 0, 15, 10, -1 };

    private static final int[] itemIconIds = { 6030, 6031, 6032, 6033, 6028, 6026, 6027, 6022, 6029, 6025, 6009, 6009, 6010, 6010,
            6011, 6012, 6013, 6014, 6015, -1, 6015, 6015, 6015, 6016, 6016, -1, 6024, 6023, 6024, 6024, 6024, 6024,
            6024, 6023, 6017, 6017, -1, -1, -1, 6017, 6018, -1, 6019, 6019, 6020, 6020, 6020, 6019, 6020, 6021 };

    static final int[] prizeTable = { 500, 700, 1000, 20000, 300000 };

    /**
     * Fixed depth of 10. Pushing past it throws.
     */
    static int[] stateStack = new int[10];

    /**
     * -1 means the stack is empty.
     */
    static int stateStackTop = -1;

    static int currentState = 0;

    static int redrawFlags = 0;

    static int subStateTail;

    static int subStateHead;

    static byte[] subStateQueue;

    static byte previousSubState;

    static byte subState;

    static long lastTickTime = -1L;

    static int resourceCount;

    // size/offset pairs, one pair per resource
    static int[] columns;

    // file number of each resource
    static byte[] saveData;

    // start offset of each resource file
    static int[] deck;

    static int frameCounter;

    static String[][] labelTable;

    static DataInputStream recordInput;

    static int lastInput;

    static int previousKeys;

    static int heldKeys;

    static int keyQueueHead;

    static int keyQueueTail;

    // bit 31 set for a press, clear for a release; low bits hold the key mask
    static int[] keyQueue = new int[16];

    static int tappedKeys;

    static int lastKeyCode;

    static Random random;

    static SpriteSheet commonSprites;

    static Animator bottomCursor;

    static Animator cursorSprite;

    static Animator leftArrow;

    static Animator backLayer;

    static String[] labels = new String[10];

    static int[] counters = new int[10];

    static int actionCode;

    static int currentIndex;

    static int itemCount;

    static int currentSlot;

    static int cursorIndex;

    static int elapsed;

    static int eventCount;

    static int bonus;

    static int stage;

    static int bonusLevel;

    static byte screenState;

    static int listX;

    static int listY;

    static int listHeight;

    static Animator highlightAnimator;

    static SpriteSheet cardSprites;

    private static boolean paused = false;

    private static boolean initialized = false;

    private static int loadStep;

    private static final int[][] animationTable = new int[][] { { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 }, { 2048, 1, 8 }, { 2048, 1, 16 }, { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 }, { 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 } };

    /**
     * One counter per row of animationTable, so the two must stay the same length.
     */
    private static int[] animationCounters = new int[GameCanvas.animationTable.length];

    private static byte[] recordData;

    private static byte[] backupData;

    private static int[] scoreHistory = new int[10];

    private static int frameTimer = 0;

    private static int idleTimer = 0;

    private static int blinkTimer = 0;

    private static byte menuIndex;

    private static byte menuTop;

    private static String messageText;

    private static int messageX;

    private static int messageY;

    private static int messageWidth;

    private static int messageHeight;

    private static int messageLines;

    private static int messageScroll;

    private static int messageTimer;

    private static int popupX;

    private static int popupY;

    private static int popupWidth;

    private static int popupHeight;

    private static int popupTimer;

    private static int scrollX;

    private static int scrollY;

    private static int scrollSpeed;

    private static int textColor;

    private static int backgroundColor;

    private static SpriteSheet fontSprites;

    private static int fontHeight;

    private static int fontSpacing;

    private static int loadingProgress = 0;

    private static boolean musicEnabled;

    private static boolean vibrationEnabled;

    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];

    private static int soundCount;

    private static Player musicPlayer;

    private static int currentSound = -1;

    private static int pendingSound = -1;

    private static final byte[] sectionLengths = { 16, 10, 12, 4, 7, 6, 8 };

    private static int splashTimer;

    private static int splashFrame;

    private static int splashStep;

    private static String titleText;

    private static String subtitleText;

    private static boolean helpVisible = false;

    static int[] optionTextIds = { 8002, 8017, 8004, 8008, 8009 };

    /**
     * With 5 option texts this is 2.
     */
    private static final int optionToggleCount = GameCanvas.optionTextIds.length - 3;

    private static int optionIndex;

    private static int optionScroll;

    private static Image splashImage;

    private static boolean loadingDone;

    private static boolean firstRun;

    private static byte loadPhase;

    private static boolean turnStarted;

    private static boolean turnEnded;

    private static boolean roundOver;

    private static long turnStartTime;

    private static SpriteSheet tableSprites;

    private static Node[] cards;

    static Node dealerHand;

    static byte[] deckOrder;

    static MoveSolver[] players;

    private static MoveSolver currentPlayer;

    static Board[] itemSlots;

    private static Board activeSlot;

    private static byte currentPlayerIndex;

    private static Node[] tableCards;

    private static int roundNumber;

    private static int turnCount;

    private static int passCounter;

    private static int lastPlayValue;

    private static int playerFlags;

    private static int winnerIndex;

    private static int scoreDelta;

    private static int bonusTotal;

    private static byte leadPlayer;

    private static byte lastPlayer;

    private static byte currentTurn;

    private static byte roundWinner;

    private static byte gameMode;

    private static byte cardsToPlay;

    private static byte selectedCount;

    private static byte playType;

    private static int[] playerScores;

    private static int[] roundScores;

    private static int[] totalScores;

    private static int[][] slotLayout;

    private static Node selectedCard;

    private static Node lastPiece;

    private static boolean forceStop;

    private static boolean autoPlay;

    static boolean hardMode;

    private static String statusText;

    private static int panelX;

    private static int panelY;

    private static int panelW;

    private static int panelH;

    private static int blinkCount;

    private static int holdTimer;

    private static byte hintIndex;

    private static int hintTimer;

    private static byte focusIndex;

    static byte bonusCount;

    static byte playerCount;

    static byte bombCount;

    static byte powerLevel;

    static byte shieldLevel;

    static byte specialCount;

    static byte difficulty;

    static byte mode;

    static int animTick;

    private static int animFrame;

    private static int animIndex;

    private static int animCounter;

    private static int animDelay;

    private static Node hoverCard;

    private static int leftButtonX;

    private static int rightButtonX;

    private static int buttonY;

    private static int buttonWidth;

    private static int bottomY;

    private static int iconX;

    private static int iconY;

    private static int textAlign;

    private static Image background;

    private static int backgroundOffset = 0;

    private static SpriteSheet buttonSprites;

    private static SpriteSheet iconSprites;

    private static SpriteSheet effectSprites;

    private static SpriteSheet numberSprites;

    private static SpriteSheet[] characterSprites;

    private static Animator[] playerAnimators;

    private static Animator effectAnimator;

    private static Animator bannerAnimator;

    private static Animator scoreAnimator;

    private static Animator[] slotAnimators;

    private static Animator prevPageAnimator;

    private static Animator nextPageAnimator;

    static Image bufferImage;

    static Graphics bufferGraphics;

    private static int shakeX;

    private static int shakeY;

    static final int[] pauseMenuTextIds = { 8005, 8019, 8007, 8006, 8008, 8010, 8009 };

    static final int[] mainMenuTextIds = { 8011, 8013, 8014, 8018, 8015, 8010, 8016 };

    /**
     * With 7 main menu texts, the options, help and about entries are indexes 4, 5 and 6, always
     * the last three.
     */
    private static final int mainMenuOptionsIndex = GameCanvas.mainMenuTextIds.length - 3;

    private static final int mainMenuHelpIndex = GameCanvas.mainMenuOptionsIndex + 1;

    private static final int mainMenuAboutIndex = GameCanvas.mainMenuHelpIndex + 1;

    private static byte menuSelection;

    private static int menuScroll;

    private static String menuTitle;

    private static byte[][] shopStock = new byte[7][5];

    private static byte shopRow;

    private static byte shopColumn;

    private static byte shopPage;

    private static byte shopCategory;

    private static int shopPrice;

    private static int shopBalance;

    private static byte confirmChoice;

    private static byte confirmResult;

    private static int resultX;

    private static int resultY;

    private static int resultScore;

    private static int resultBonus;

    private static int resultTimer;

    private static byte resultRank;

    private static boolean newRecord;

    private static String resultTitle;

    private static String resultMessage;

    private static String resultScoreText;

    private static String resultBonusText;

    private static SpriteSheet[] resultSprites;

    private static SpriteSheet medalSprites;

    private static SpriteSheet trophySprites;

    private static Animator medalAnimator;

    private static Animator trophyAnimator;

    private static Animator starAnimator;

    private static byte helpPage;

    private static boolean helpScrolling;

    private static final int[][] menuTextIds = { { 5000, 5001, 5019, 5017, 5002, 5006, 5007, 5003, 5004 },
            { 5000, 5001, 5008, 5017, 5002, 5006, 5007, 5003, 5004 },
            { 5016, 5017, 5018, 5019, 5002, 5020, 5007, 5003, 5004 },
            { 5016, 5017, 5018, 5019, 5002, 5020, 5007, 5003, 5004 },
            { 5016, 5017, 5021, 5019, 5002, 5006, 5007, 5003, 5004 },
            { 5000, 5022, 5023, 5024, 5002, 5006, 5007, 5003, 5004 }, { 5009, 5010, 5011, 5012, 5013, 5003, 5005 },
            { 5014, 5015, 5017, 5002, 5007, 5003, 5005 } };

    // characters cycled through by each digit key during text entry
    private static final char[][] keypadChars = { { '0' }, { '-', '.', '@', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
            { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };

    static String playerName;

    private static String editedName;

    private static byte nameCursor;

    private static byte lastKeyIndex;

    private static byte charIndex;

    private static int keyRepeatTimer;

    private static byte nameLength;

    private static byte maxNameLength;

    private static byte caretBlink;

    private static byte inputMode;

    private static int inputTimer;

    private static StringBuffer nameBuffer;

    private static StringBuffer textBuffer;

    private static int scoreX;

    private static int scoreY;

    private static int scoreIndex;

    private static Animator highScoreAnimator;

    private static Animator entryCursorAnimator;

    private static int tableX;

    private static int tableY;

    private static int tableWidth;

    private static int tableHeight;

    private static Image[] flagImages;

    private static byte languageIndex;

    private static final int[] languageTextIds = { 8032, 8033, 8034, 8035, 8036 };

    private static byte aboutPage;

    private static byte aboutLine;

    private static int aboutScroll;

    private static int aboutTimer;

    private static int aboutHeight;

    private static Image logoImage;

    private static SpriteSheet logoSprites;

    private static Animator logoAnimator;

    private static int logoTimer;

    private static String versionText;

    static GloftDOFE midlet;

    static GameCanvas canvasRef;

    static String appName;

    static boolean running;

    static boolean exitRequested;

    static long frameStartMs;

    static Graphics backBuffer;

    static int tickCount;

    private static SpriteSheet smallFont;

    private static SpriteSheet largeFont;

    private static SpriteSheet titleFont;

    private static SpriteSheet scoreFont;

    private static SpriteSheet digitFont;

    /**
     * Enters a new state on top of the current one. The stack holds 10 entries and is not
     * bounds-checked.
     */
    private static void pushState(final int state) {
        pushSoftKeys();
        stateStack[++stateStackTop] = state;
        GameCanvas.currentState = state;
        // The enter event runs after currentState is set, so the handler sees its own state as
        // current.
        dispatchStateEvent(GameCanvas.currentState, 0);
        // Any state change forces a full redraw. The collection afterwards frees what the previous
        // state let go.
        redrawFlags |= 0xff;
        System.gc();
    }

    /**
     * Sends the leave event to the top state and returns to the one below. The restored state gets
     * no enter event.
     */
    private static void popState() {
        dispatchStateEvent(currentState, 1);
        currentState = stateStack[--stateStackTop];
        popSoftKeys();
        redrawFlags |= 0xff;
        System.gc();
    }

    /**
     * Swaps the top state for another without changing the stack depth. The old state's resources
     * and soft keys are cleared before the new state's enter event.
     */
    private static void replaceState(final int state) {
        dispatchStateEvent(GameCanvas.currentState, 1);
        stopSound();
        setDialogIds(0, 0);
        GameCanvas.currentState = state;
        stateStack[stateStackTop] = state;
        dispatchStateEvent(GameCanvas.currentState, 0);
        redrawFlags |= 0xff;
        System.gc();
    }

    /**
     * Sends leave events to every stacked state, top first, before the stack restarts with the
     * given state.
     */
    private static void resetStateStack(final int state) {
        while (stateStackTop >= 0) {
            dispatchStateEvent(stateStack[stateStackTop], 1);
            stateStackTop--;
        }
        stateStackTop = 0;
        stateStack[0] = currentState = state;
        dispatchStateEvent(currentState, 0);
        System.gc();
    }

    /**
     * Returns -1 when there is no state below the current one.
     */
    private static int getPreviousState() {
        if (stateStackTop <= 0) {
            return -1;
        }
        return stateStack[stateStackTop - 1];
    }

    // sub-states are kept in a ring of eight entries
    private static void queueSubState(final byte value) {
        // Advances the tail before writing, so a value queued right after setSubState lands in
        // slot 1, behind slot 0.
        subStateTail++;
        if (subStateTail >= 8) {
            subStateTail = 0;
        }
        subStateQueue[subStateTail] = value;
    }

    /**
     * Advances the head and makes that entry current. The queue is not checked for emptiness
     * first.
     */
    private static void nextSubState() {
        subStateHead++;
        if (subStateHead >= 8) {
            subStateHead = 0;
        }
        subState = subStateQueue[subStateHead];
    }

    /**
     * Clears the ring and makes the value current at once. The buffer is created on first use.
     */
    private static void setSubState(final byte value) {
        if (subStateQueue == null) {
            subStateQueue = new byte[8];
        }
        subStateHead = 0;
        subStateTail = 0;
        subStateQueue[subStateHead] = value;
        GameCanvas.subState = value;
    }

    private static void forceSubState(final byte value) {
        setSubState(value);
        // Makes updateSubState treat the next frame as a change even if the value is the same as
        // before.
        previousSubState = -1;
    }

    /**
     * Runs one-time effects when the sub-state changes, then remembers it so they do not repeat.
     */
    private static void updateSubState() {
        if (subState != previousSubState) {
            if (currentState == 4) {
                redrawFlags |= 0x200;
                if (subState == 9) {
                    // Marks the current player in playerFlags by bit position.
                    playerFlags |= 1 << currentPlayerIndex;
                }
                if (subState == 17) {
                    // Sound 39 plays when gameMode is 0, or in hard mode with gameMode 2. Sound 36
                    // plays otherwise.
                    playSound(gameMode != 0 && (!hardMode || gameMode != 2) ? 36 : 39);
                }
                if (subState == 4) {
                    setDialogIds(-1, 4001);
                }
                // Leaving sub-state 13 clears the hint selection.
                if (previousSubState == 13) {
                    hintIndex = -1;
                }
            }
            previousSubState = subState;
            redrawFlags |= 0xff;
        }
    }

    // event 0 enters a state, event 1 leaves it
    private static void dispatchStateEvent(final int state, final int event) {
        // State ids 0 to 13 map to their handlers. Any other id is ignored.
        switch (state) {
            case 0:
                logoState(event);
                return;
            case 1:
                loadingState(event);
                return;
            case 2:
                menuState(event);
                return;
            case 3:
                soundPromptState(event);
                return;
            case 4:
                matchState(event);
                return;
            case 5:
                pauseState(event);
                return;
            case 6:
                careerMapState(event);
                return;
            case 7:
                helpState(event);
                return;
            case 8:
                profileState(event);
                return;
            case 9:
                introState(event);
                return;
            case 10:
                aboutState(event);
                return;
            case 11:
                endingState(event);
                return;
            case 12:
                prizeRoomState(event);
                return;
            case 13:
                moreGamesState(event);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the resource index from "/0". Resources are packed back to back across numbered
     * files, and each offset counts across all files, not within one file.
     */
    private static void loadResourceIndex() {
        try {
            int entry = 0;
            recordInput = new DataInputStream("".getClass().getResourceAsStream("/0"));
            // The leading int is the index length; adding 4 skips the int itself, so the first
            // resource starts right after the index inside file 0. With a 10-byte index, the first
            // offset is 14.
            int offset = recordInput.readInt() + 4;
            resourceCount = recordInput.readUnsignedShort();
            frameCounter = recordInput.readUnsignedByte();
            columns = new int[resourceCount << 1];
            saveData = new byte[resourceCount];
            labelTable = new String[frameCounter][];
            int lastFile = 0;
            for (int n = 0; n < resourceCount; n++) {
                recordInput.readUTF();
                final int size = recordInput.readUnsignedShort();
                final int file = recordInput.read();
                columns[(entry << 1) + 0] = size;
                columns[(entry << 1) + 1] = offset;
                saveData[entry] = (byte) file;
                if (file > lastFile) {
                    lastFile = file;
                }
                offset += size;
                entry++;
            }
            recordInput.close();
            recordInput = null;
            // One slot per file number plus a spare, so the largest file number still fits.
            deck = new int[lastFile + 2];
            int fileIndex = 0;
            deck[0] = 0;
            // File numbers must rise in steps of one in resource order. A jump of two would put
            // the next file's start in the wrong slot.
            for (int n = 0; n < resourceCount; n++) {
                // Example: sizes 100 and 200 in file 0, then 50 in file 1, after a 10-byte index.
                // The offsets are 14, 114 and 314, so deck[1] becomes 314.
                if (saveData[n] != fileIndex) {
                    fileIndex++;
                    deck[fileIndex] = columns[(n << 1) + 1];
                }
            }
            // Selects text bank 0 for getText.
            lastInput = 0;
        }
        catch (Exception ex) {
        }
    }

    /**
     * Opens the resource's own file and skips to its position within that file. Returns null if
     * anything fails.
     */
    private static byte[] readResource(final int n) {
        final int n2 = GameCanvas.columns[(n << 1) + 0];
        final int n3 = GameCanvas.columns[(n << 1) + 1];
        final byte b = GameCanvas.saveData[n];
        final byte[] array = new byte[n2];
        try {
            GameCanvas.recordInput = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(b).toString()));
            // The global offset minus the file's start offset gives the position inside the file.
            // In the example, resource 1 skips 114 bytes in "/0", and resource 2 skips 0 bytes in
            // "/1".
            final int n4 = n3 - GameCanvas.deck[b];
            if (n4 > 0) GameCanvas.recordInput.skip(n4);
            GameCanvas.recordInput.readFully(array);
            GameCanvas.recordInput.close();
            GameCanvas.recordInput = null;
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static DataInputStream resourceStream(final int n) {
        return new DataInputStream(new ByteArrayInputStream(readResource(n)));
    }

    private static Image loadImage(int n) {
        final byte[] readResource = readResource(n);
        // The parameter is reused as the array offset, so the image decodes from the whole byte
        // array.
        n = 0;
        return Image.createImage(readResource, n, readResource.length);
    }

    /**
     * Text ids carry the table in the thousands and the entry in the low three digits. The bank
     * chosen by setHudCounter shifts the table by 8 per bank.
     */
    public static String getText(final int n) {
        // Example: bank 0 with id 8002 gives table 7, entry 2. Bank 1 with the same id gives
        // 16002, so table 15, entry 2.
        final int n2 = (GameCanvas.lastInput << 3) * 1000 + n;
        final int n3 = n2 / 1000 - 1;
        final int n4 = n2 % 1000;
        // Table numbers outside the range read from the index give an empty string instead of an
        // exception.
        if (n3 < 0 || n3 >= GameCanvas.frameCounter) return "";
        // Each table is loaded only on first use, from resource 76 plus its number, and then stays
        // cached in labelTable.
        if (GameCanvas.labelTable[n3] == null) try {
            final DataInputStream resourceStream = resourceStream(76 + n3);
            final short short1 = resourceStream.readShort();
            GameCanvas.labelTable[n3] = new String[short1];
            for (int j = 0; j < short1; ++j) {
                final byte[] array = new byte[resourceStream.readShort()];
                resourceStream.readFully(array);
                // Each entry is a short length followed by that many bytes, read as ISO-8859-1.
                GameCanvas.labelTable[n3][j] = new String(array, "ISO-8859-1");
            }
        }
        catch (Exception ex) {}
        return GameCanvas.labelTable[n3][n4];
    }

    /**
     * Sets the bank that getText adds to every id.
     */
    private static void setHudCounter(final int n) {
        GameCanvas.lastInput = n;
    }

    protected final void keyPressed(final int keyCode) {
        GameCanvas.lastKeyCode = keyCode;
        queueKeyEvent(getKeyMask(keyCode), 1);
        // soft keys count as released at once
        if (keyCode == -7 || keyCode == -6) {
            keyReleased(keyCode);
        }
    }

    protected final void keyReleased(final int keyCode) {
        queueKeyEvent(getKeyMask(keyCode), 0);
    }

    /**
     * Adds one press or release to the 16-entry ring that updateKeys drains once per frame.
     */
    private static void queueKeyEvent(final int mask, final int pressed) {
        // One slot always stays empty, so a full ring can be told apart from an empty one. On
        // overflow, the queued events and all key state are dropped, not just the new event.
        if ((keyQueueTail + 1 & 0xf) == keyQueueHead) {
            clearKeys();
            return;
        }
        // Unmapped keys give mask 0 and are ignored. Masks must also stay below bit 23.
        if (mask > 0 && mask < 8388608) {
            keyQueue[keyQueueTail] = pressed << 31 | mask;
            keyQueueTail = keyQueueTail + 1 & 0xf;
        }
    }

    /**
     * Turns the queued events into held, previous and tapped key sets for this frame.
     */
    private static void updateKeys() {
        int toggled = 0;
        int pressed = 0;
        int released = 0;
        while (keyQueueHead != keyQueueTail) {
            final int isPress = keyQueue[keyQueueHead] >>> 31;
            final int mask = keyQueue[keyQueueHead] & 0x7fffffff;
            if (isPress == 1) {
                // heldKeys ^ toggled is the held set as it stands after the events read so far. A
                // repeated press of a key already held is ignored.
                if (((heldKeys ^ toggled) & mask) != mask) {
                    toggled ^= mask;
                    pressed |= mask;
                }
            } else if (((heldKeys ^ toggled) & mask) != 0) {
                toggled ^= mask;
                released |= mask;
            }
            keyQueueHead = keyQueueHead + 1 & 0xf;
        }
        // keys pressed and released within the same frame
        tappedKeys = pressed & released;
        // Saved before heldKeys changes, so isKeyPressed can compare this frame with the last.
        previousKeys = heldKeys;
        heldKeys ^= toggled;
    }

    /**
     * Maps a key code to one bit. Soft keys -6 and -7 are checked before game actions. Digits 0 to
     * 9 take bits 0 to 9, '#' and '*' take bits 10 and 11, and the MIDP UP, LEFT, RIGHT, DOWN and
     * FIRE actions take bits 17 to 21.
     */
    private static int getKeyMask(final int keyCode) {
        if (keyCode == -6) {
            return 32768;
        }
        if (keyCode == -7) {
            return 16384;
        }
        switch (getKeyAction(keyCode)) {
            case 1:
                return 131072;
            case 2:
                return 262144;
            case 5:
                return 524288;
            case 6:
                return 1048576;
            case 8:
                return 2097152;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True while a key is held, and also for a key tapped and released within one frame.
     */
    private static boolean isKeyDown(final int mask) {
        if ((tappedKeys & mask) != 0) {
            return true;
        }
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame a key goes down, or for a tap within one frame. Holding the key does
     * not repeat it.
     */
    private static boolean isKeyPressed(final int mask) {
        if ((tappedKeys & mask) != 0) {
            return true;
        }
        if ((heldKeys & ~previousKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isKeyPressed, for any key.
     */
    private static boolean anyKeyPressed() {
        if (tappedKeys != 0) {
            return true;
        }
        if ((heldKeys & ~previousKeys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Emptying the ring by moving tail to head discards pending events without touching the array.
     */
    private static void clearKeys() {
        keyQueueTail = keyQueueHead;
        heldKeys = 0;
        previousKeys = 0;
        tappedKeys = 0;
    }

    /**
     * Digits 1 to 9 are returned as raw codes before any game-action lookup. Otherwise a phone
     * that maps 2, 4, 6 or 8 to a direction would hide the digit.
     */
    private static final int getKeyAction(final int keyCode) {
        if (keyCode >= 49 && keyCode <= 57) {
            return keyCode;
        }
        int gameAction = canvasRef.getGameAction(keyCode);
        // With no game action, the absolute key code is used, so negative device codes can still
        // reach the switch in getKeyMask.
        if (gameAction == 0) {
            gameAction = Math.abs(keyCode);
        }
        return gameAction;
    }

    private static SpriteSheet loadSpriteSheet(final int n) {
        final SpriteSheet spritesheet = new SpriteSheet();
        spritesheet.load(readResource(n), 0);
        return spritesheet;
    }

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
   * Vibrates only while roundOver is set. That flag is saved as bit 4 of the profile.
   */
  private static void vibrate2(int duration) {
    if (!roundOver) {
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
    elapsed = 0;
  }

  private static void setVisibleRows(int n) {
    bonusLevel = n;
  }

  /**
   * An id of 0 is skipped, so a zero in an id array leaves no row.
   */
  private static void addItem(int id) {
    if (id == 0) {
      return;
    }
    counters[elapsed] = id;
    labels[elapsed++] = getText(Math.abs(id));
  }

  private static int selectIndex(int n) {
    eventCount = n;
    bonus = counters[n];
    return bonus;
  }

  /**
   * Returns -1 and leaves the current selection unchanged when the id is absent.
   */
  private static int findItemIndex(int id) {
    for (int i = 0; i < elapsed; ++i) {
      if (counters[i] == id) {
        eventCount = i;
        bonus = id;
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
    for (int i = 0; i < elapsed; ++i) {
      if (counters[i] == id) {
        counters[i] = -id;
        return;
      }
    }
  }

  private static void unmarkItem(int id) {
    for (int i = 0; i < elapsed; ++i) {
      if (counters[i] == -id) {
        counters[i] = id;
        return;
      }
    }
  }

  /**
   * Returns true only when the select key is pressed on a non-negative id. Negative ids, set by
   * markItemUsed, stay visible but cannot be chosen. Next wraps from the last item to 0 and resets
   * scrolling. Previous wraps from 0 to the last item, and the window jumps to the final rows: for
   * example, 10 items with 4 rows gives stage 6.
   */
  private static boolean moveCursor() {
    if (isKeyPressed(actionCode)) {
      if (eventCount - stage >= bonusLevel - 1) {
        stage++;
      }
      eventCount = (eventCount + 1) % elapsed;
      if (eventCount == 0) {
        stage = 0;
      }
    }
    else if (isKeyPressed(currentIndex)) {
      if (eventCount == stage) {
        stage = (stage == 0) ? elapsed - bonusLevel : stage - 1;
      }
      if (eventCount == 0) {
        eventCount = elapsed - 1;
      }
      else {
        --eventCount;
      }
    }
    else if (isKeyPressed(2129952)) {
      if (counters[eventCount] >= 0) {
        return true;
      }
    }
    if (screenState != 1) {
      highlightAnimator.reset();
      redrawFlags |= 1;
    }
    bonus = counters[eventCount];
    return false;
  }

  private static void drawItemList(Graphics g) {
    // Paints only while bit 0 of redrawFlags is set, and clears the bit when done.
    if ((redrawFlags & 1) != 1) {
      return;
    }
    if (screenState == 1) {
      int x = itemCount;
      for (byte i = 0; i < 5; ++i) {
        if (i != eventCount) {
          paintSlot(g, x, 110, i, false);
        }
        x += 35;
      }
    }
    else {
      int x = itemCount;
      int y = currentSlot;
      int h = cardSprites.lineSpacing;
      for (int i = stage; i < stage + bonusLevel; ++i) {
        if (i == eventCount) {
          g.setColor(32212);
          g.fillRect(0, y, 176, h);
          g.setColor(5421823);
          g.drawRect(0, y, 175, h - 1);
          // Alignment 20 puts the cursor just left of itemCount. Any other alignment places it at x
          // 16, and alignment 17 also repeats it at x 160.
          if (cursorIndex == 20) {
            listX = itemCount - 8 - 2;
          }
          else {
            listX = 16;
            listY = 160;
          }
          listHeight = y + (h >> 1);
          highlightAnimator.setPosition(listX, listHeight);
          highlightAnimator.draw(g);
          if (cursorIndex == 17) {
            highlightAnimator.setPosition(listY, listHeight);
            highlightAnimator.draw(g);
          }
        }
        cardSprites.drawTextAligned(g, labels[i], x, y, cursorIndex, 0);
        y += h;
      }
    }
    redrawFlags &= ~1;
  }

  /**
   * selectedId is an index into the built list, not an item id. visibleRows -1 means all items.
   * When the selection is past the first window it is centred: with 4 rows and index 6,
   * stage becomes 4.
   */
  private static void openList(int[] ids, int x, int y, int alignment, int visibleRows, int selectedId, byte style) {
    cursorIndex = alignment;
    itemCount = x;
    currentSlot = y;
    screenState = style;
    if (screenState == 1) {
      actionCode = 524352;
      currentIndex = 262160;
    }
    else {
      actionCode = 1048832;
      currentIndex = 131076;
    }
    cardSprites = titleFont;
    clearItems();
    for (int i = 0; i < ids.length; ++i) {
      addItem(ids[i]);
    }
    if (visibleRows == -1 || visibleRows > elapsed) {
      visibleRows = elapsed;
    }
    setVisibleRows(visibleRows);
    selectIndex(selectedId);
    if (eventCount >= bonusLevel) {
      stage = eventCount - (bonusLevel >> 1);
      if (stage < 0) {
        stage = 0;
      }
    }
    else {
      stage = 0;
    }
    int left = x;
    int top = currentSlot - 1;
    int bottom = currentSlot + bonusLevel * cardSprites.lineSpacing - 2;
    bottomCursor.setPosition(left, top);
    cursorSprite.setPosition(left, bottom);
  }

  /**
   * Centres the menu on currentSlot and changes currentSlot, so calling this twice shifts the list again.
   * Example: 4 rows of height 20 with a header gives height 80 + 30 = 110, menuScroll = currentSlot - 55,
   * and the first row at menuScroll + 30.
   */
  private static int layoutItems(boolean withHeader) {
    int itemCount = (elapsed > bonusLevel) ? bonusLevel : elapsed;
    int height = itemCount * cardSprites.lineSpacing
                     + (withHeader ? 3 : 0) * cardSprites.lineSpacing / 2;
    menuScroll = currentSlot - (height >> 1);
    currentSlot = menuScroll + (withHeader ? 3 * cardSprites.lineSpacing / 2 : 2);
    return height;
  }

  /**
   * Sequence 0 is always checked first. While it is incomplete, the method returns before any
   * other sequence is tried. A wrong key resets only that sequence's progress. Completing a
   * sequence resets it and every later one, and returns true even when the currentState check inside the
   * case fails.
   */
  private static boolean checkUnlocks() {
    if (!anyKeyPressed()) {
      return false;
    }
    for (int i = 0; i < animationTable.length; ++i) {
      if (i > 0 && !paused) {
        return false;
      }
      if (isKeyPressed(animationTable[i][animationCounters[i]])) {
        ++animationCounters[i];
        if (animationCounters[i] >= animationTable[i].length) {
          for (int j = i; j < animationTable.length; ++j) {
            animationCounters[j] = 0;
          }
          switch (i) {
            case 0: {
              paused = true;
              vibrate2(400);
              break;
            }
            case 1:
            case 2: {
              if (currentState == 4) {
                // Sequences 1 and 2 give a quarter or a full animTick. Sequences 3 and 4 give a
                // half or a full animTick to the opposite side. Either way the amount is added to
                // that player's turns.
                int value = (i == 1) ? animTick / 4 : animTick;
                for (byte p = 0; p < playerCount; ++p) {
                  if (difficulty == 6 || difficulty == 7) {
                    players[p].score = (p != 0) ? value : 0;
                  }
                  else {
                    players[p].score = (p == 0) ? value : 0;
                  }
                  players[p].turns += players[p].score;
                }
                gameMode = 0;
                layoutRound();
              }
              break;
            }
            case 3:
            case 4: {
              if (currentState == 4) {
                int value = (i == 3) ? animTick >> 1 : animTick;
                for (byte p = 0; p < playerCount; ++p) {
                  if (difficulty == 6 || difficulty == 7) {
                    players[p].score = (p != 0) ? 0 : value;
                  }
                  else {
                    players[p].score = (p != 0) ? value : 0;
                  }
                  players[p].turns += players[p].score;
                }
                gameMode = 1;
                layoutRound();
              }
              break;
            }
            case 5: {
              if (currentState == 4) {
                startGame();
                effectAnimator.finished = true;
              }
              break;
            }
            case 6: {
              if (currentState == 6 && (shopRow & 1 << confirmResult) != 0) {
                for (int j = 0; j < 5; ++j) {
                  if (shopStock[confirmResult][j] == 0) {
                    shopStock[confirmResult][j] = 1;
                  }
                }
                showChoices(confirmResult);
                focusItem(confirmChoice);
                redrawFlags |= 1;
              }
              break;
            }
            case 7: {
              if (currentState == 12) {
                for (int j = 0; j < elapsed; ++j) {
                  aboutPage |= 1 << j;
                  unmarkItem(8032 + j);
                }
                prizeRoomState(0);
              }
              break;
            }
            case 8: {
              if (currentState == 6 && previousSubState == 7) {
                if ((shopRow & 1 << confirmResult) == 0) {
                  shopPrice = costOf(confirmResult, 0);
                  // Unlocking row 6 or above raises shopBalance to at least 35000.
                  if (confirmResult >= 6 && shopBalance < 35000) {
                    shopBalance = 35000;
                  }
                  shopRow |= 1 << confirmResult;
                }
                focusSection(confirmResult);
                showTab(confirmResult);
                updateTitle();
              }
              break;
            }
            case 9: {
              if (currentState == 6) {
                for (int j = 0; j < 7; ++j) {
                  if ((shopRow & 1 << j) == 0) {
                    shopPrice = costOf(j, 0);
                    if (j >= 6 && shopBalance < 35000) {
                      shopBalance = 35000;
                    }
                    shopRow |= 1 << j;
                  }
                }
                focusSection(confirmResult);
                updateTitle();
              }
              break;
            }
            case 10: {
              if (currentState == 4) {
                initialized = !initialized;
                loadStep = 3000;
                tryBonusEvent(currentPlayerIndex, (byte)7, true);
                setSubState((byte)13);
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
        animationCounters[i] = 0;
      }
    }
    return false;
  }

  private static void saveProgress() {
    // When nothing is dirty, the progress record is deleted instead of written. Every failure is
    // swallowed.
    if (!firstRun) {
      try {
        RecordStore.deleteRecordStore("GLDFP");
      }
      catch (Exception ex) {
      }
      return;
    }
    try {
      // Record layout: 0 shopRow, 1 shopPage, 2 shopCategory, 3..37 shopStock row by row (7x5 = 35
      // bytes), 38..41 shopPrice, 42..45 shopBalance, 46..53 turnStartTime, 54 aboutPage, 55
      // aboutLine, 56 shopColumn. The loops and offsets in loadProgress must match.
      byte[] data = new byte[57];
      data[0] = shopRow;
      data[1] = shopPage;
      data[2] = shopCategory;
      data[54] = aboutPage;
      data[55] = aboutLine;
      data[56] = shopColumn;
      writeLong(data, 46, turnStartTime);
      writeInt(data, 38, shopPrice);
      writeInt(data, 42, shopBalance);
      int pos = 3;
      for (int i = 0; i < 7; ++i) {
        for (int j = 0; j < 5; ++j) {
          data[pos++] = shopStock[i][j];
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
      shopRow = data[0];
      shopPage = data[1];
      shopCategory = data[2];
      aboutPage = data[54];
      aboutLine = data[55];
      shopColumn = data[56];
      turnStartTime = readLong(data, 46);
      shopPrice = readInt(data, 38);
      shopBalance = readInt(data, 42);
      int pos = 3;
      for (int i = 0; i < 7; ++i) {
        for (int j = 0; j < 5; ++j) {
          shopStock[i][j] = data[pos++];
        }
      }
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Layout: five state bytes; per player, 16-bit score and turns followed by their cards; then
   * activeSlot, the dealer face id (-1 when there is none), and bonusCount item slots. Score and
   * turns are cut to 16 bits. Everything must fit the fixed 150 bytes, or an index exception
   * escapes, because this method catches nothing.
   */
  private static void fillStateBuffer() {
    if (recordData == null) {
      recordData = new byte[150];
    }
    int pos = 0;
    recordData[pos++] = currentPlayerIndex;
    recordData[pos++] = leadPlayer;
    recordData[pos++] = lastPlayer;
    recordData[pos++] = roundWinner;
    recordData[pos++] = (byte)(autoPlay ? 1 : 0);
    for (int i = 0; i < playerCount; ++i) {
      MoveSolver p = players[i];
      writeShort(recordData, pos, (short)p.score);
      pos += 2;
      writeShort(recordData, pos, (short)p.turns);
      pos += 2;
      pos = writeSlot(recordData, pos, p.board, false);
    }
    pos = writeSlot(recordData, pos, activeSlot, false);
    recordData[pos++] = (dealerHand == null) ? -1 : dealerHand.kind;
    for (int i = 0; i < bonusCount; ++i) {
      pos = writeSlot(recordData, pos, itemSlots[i], true);
    }
  }

  private static void saveStateRecord() {
    // The stored state is kept only while dirty and after fillStateBuffer has run. Otherwise the
    // record is removed, so readStateRecord will fail.
    if (firstRun && recordData != null) {
      try {
        writeRecord("GLDFI", recordData);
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
      backupData = readRecord("GLDFI");
    } catch (Exception e) {
      backupData = null;
      return false;
    }
    return true;
  }

  private static void saveProfile() {
    try {
      byte[] nameBytes = playerName.getBytes();
      byte[] textBytes = editedName.getBytes();
      byte nameLen = (byte)playerName.length();
      byte textLen = (byte)editedName.length();
      byte flags = 0;
      if (turnStarted) {
        flags |= 1;
      }
      if (turnEnded) {
        flags |= 2;
      }
      if (roundOver) {
        flags |= 4;
      }
      if (loadingDone) {
        flags |= 8;
      }
      // Layout: lastInput, flag bits (1 turnStarted, 2 turnEnded, 4 roundOver, 8 loadingDone),
      // keyRepeatTimer, nameCursor, lastKeyIndex, charIndex, the two lengths, then the name and
      // text bytes. loadProfile reads the same order.
      byte[] data = new byte[8 + nameLen + textLen];
      data[0] = (byte)lastInput;
      data[1] = flags;
      data[2] = (byte)keyRepeatTimer;
      data[3] = nameCursor;
      data[4] = lastKeyIndex;
      data[5] = charIndex;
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
      keyRepeatTimer = data[2];
      nameCursor = data[3];
      lastKeyIndex = data[4];
      charIndex = data[5];
      byte nameLen = data[6];
      byte textLen = data[7];
      playerName = new String(data, 8, nameLen);
      editedName = new String(data, 8 + nameLen, textLen);
      turnStarted = (flags & 1) != 0;
      turnEnded = (flags & 2) != 0;
      roundOver = (flags & 4) != 0;
      loadingDone = (flags & 8) != 0;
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
   * index into cards.
   */
  private static int readSlot(byte[] data, int pos, Board slot) {
    byte count = data[pos++];
    for (int i = 0; i < count; ++i) {
      slot.add(cards[data[pos++]], 0);
    }
    return pos;
  }

  /**
   * With keepOrder false the cards are written back to front. With keepOrder true, indices are
   * scanned until count non-null cards are found, so gaps are skipped, and a card that needs it is
   * followed by its extra byte. readSlot does not read that extra byte, so this layout is only
   * read by other code.
   */
  private static int writeSlot(byte[] data, int pos, Board slot, boolean keepOrder) {
    int count = slot.size;
    data[pos++] = (byte)count;
    if (!keepOrder) {
      int end = pos + count;
      for (Node c = slot.head; c != null; c = c.next) {
        data[--end] = c.kind;
      }
      pos = end + count;
    }
    else {
      int found = 0;
      for (int idx = 0; found < count; ++idx) {
        Node c = slot.findByKey(idx);
        if (c != null) {
          data[pos++] = c.kind;
          if (isBlackjack(c)) {
            data[pos++] = c.flags;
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
      idleTimer = id1;
    }
    if (id2 != -1) {
      blinkTimer = id2;
    }
  }

  private static void drawDialogs(Graphics g) {
    if (blinkTimer != 0) {
      largeFont.drawTextAligned(g, getText(blinkTimer), 175, 195, 40, 0);
    }
    if (idleTimer != 0) {
      // 4006 draws a frame instead of a text label.
      if (idleTimer == 4006) {
        commonSprites.drawSprite(g, 8, 9, 195, 0, 0, 0);
      }
      else {
        int state = 0;
        // State 3 is drawn when the labelled action does not apply to the current row, column or
        // index. Otherwise state 0 is used.
        if ((idleTimer == 4005 && !isAvailable(confirmResult, confirmChoice))
            || (idleTimer == 4008 && (aboutPage & 1 << eventCount) == 0)
            || (idleTimer == 4009 && (aboutLine & 1 << eventCount) != 0)
            || (idleTimer == 4011 && (shopRow & 1 << confirmResult) == 0)) {
          state = 3;
        }
        largeFont.drawTextAligned(g, getText(idleTimer), 1, 195, 36, state);
      }
    }
  }

    /**
     * Saves the current dialog ids so popSoftKeys can restore them. The stack holds 10 ints, so at
     * most five saves can be nested.
     */
    private static void pushSoftKeys() {
        scoreHistory[frameTimer++] = blinkTimer;
        scoreHistory[frameTimer++] = idleTimer;
    }

    private static void popSoftKeys() {
        --frameTimer;
        // Arguments are evaluated left to right, so the first argument is the value pushed last
        // (idleTimer) and the second is blinkTimer.
        setDialogIds(scoreHistory[frameTimer], scoreHistory[--frameTimer]);
    }

    private static void showDialog(String text, int x, int y, int w, int h, int flags, byte menuState, int align) {
        boolean useRight;
        int textHeight;
        SpriteSheet font;

        // Stage 2, or stage 5 reached from stage 2, forces a fixed full-width box. Bit 8 is
        // cleared so it skips the opening animation, and bit 64 is set so it is painted over the
        // background image.
        if (currentState == 2 || getPreviousState() == 2 && currentState == 5) {
            flags = flags & -9 | 64;
            x = 0;
            y = 73;
            w = 176;
            h = 116;
        }
        // A negative x centres the box on the 176-pixel screen; with w = 164 that gives 88 - 82 =
        // 6.
        messageY = x >= 0 ? x : 88 - (w >> 1);
        messageWidth = y;
        messageHeight = w;
        messageX = flags;
        GameCanvas.menuIndex = menuState;
        popupWidth = 0;
        scrollY = 0;
        redrawFlags |= 2;
        // With a portrait, the box is narrowed by 50 pixels while the text is wrapped and placed,
        // so text sits to the right of the portrait. The width is restored further down.
        if (loadingProgress != 0) {
            messageY += 50;
            messageHeight -= 50;
            font = largeFont;
        } else {
            font = (messageX & 16) != 0 ? largeFont : smallFont;
        }

        fontSprites = font;
        useRight = (flags & 2) != 0;
        // With bit 8 the box grows over steps 1 to 3; step 4 means fully open.
        menuTop = (flags & 8) != 0 ? 0 : (byte) 4;
        if (text != null) {
            messageText = fontSprites.wrapText(text, messageHeight - 16);
            fontSprites.measureText(messageText, -1, -1);
            scrollY = SpriteSheet.lineCount;
            if (h > 0) {
                messageLines = h > 32 ? h : 32;
                // messageScroll is the number of visible lines. With h = 116, no buttons and a 12-pixel
                // line height, that is (116 - 32) / 12 = 7.
                messageScroll = ((textHeight = useRight ? h - 26 : h) - 32) / fontSprites.lineSpacing;
            } else {
                // With no height given, the box fits every line plus 32 of padding and 26 more
                // when buttons are shown. y is then treated as the box centre, so the box is moved
                // up by half its height.
                messageLines = (textHeight = SpriteSheet.textHeight) + 32 + (useRight ? 26 : 0);
                if (messageLines < 32) {
                    messageLines = 32;
                }

                messageScroll = scrollY;
                messageWidth -= messageLines >> 1;
            }
            // 16 is Graphics.TOP, then LEFT (4), RIGHT (8) or HCENTER (1) is added.
            popupHeight = 16;
            if ((align & 4) != 0) {
                popupHeight |= 4;
                popupTimer = messageY + 8;
            }
            if ((align & 8) != 0) {
                popupHeight |= 8;
                popupTimer = messageY + messageHeight - 8;
            }
            if ((align & 1) != 0) {
                popupHeight |= 1;
                popupTimer = messageY + (messageHeight >> 1);
            }
            // Vertical centring (align bit 2) applies only when every line fits without scrolling.
            scrollX = ((align & 2) != 0 && scrollY <= messageScroll ? messageWidth + (textHeight - SpriteSheet.textHeight >> 1) : messageWidth) + 16;
            scrollSpeed = messageY + (messageHeight >> 1);
            textColor = scrollX - 1;
            backgroundColor = scrollX + messageScroll * fontSprites.lineSpacing + 1;
            bottomCursor.setPosition(scrollSpeed, textColor);
            cursorSprite.setPosition(scrollSpeed, backgroundColor);
            // The animators keep the arrow centre points. These fields become the corner of the
            // 13x7 area cleared behind each arrow.
            scrollSpeed -= 5;
            textColor -= 10;
            // Closable dialogs save the current dialog ids and install their own; popSoftKeys
            // restores them when the dialog closes.
            if ((messageX & 3) != 0) {
                pushSoftKeys();
                setDialogIds((messageX & 2) != 0 ? 4004 : 4012, 0);
            }
        } else {
            messageLines = h;
            messageText = null;
        }
        popupY = messageWidth + messageLines - 16 - 5;
        if ((flags & 2) != 0) {
            messageTimer = messageY + (messageHeight >> 1) - 25;
            popupX = messageY + (messageHeight >> 1) + 25;
        }
        if (loadingProgress != 0) {
            messageY -= 50;
            messageHeight += 50;
            fontHeight = messageY + 4;
            fontSpacing = messageWidth + 16;
        }
        musicEnabled = false;
    }

    private static void setPortrait(int portrait) {
        GameCanvas.loadingProgress = portrait;
    }

    /**
     * Returns true only when a closable dialog is confirmed. Scrolling moves by whole pages of
     * messageScroll lines.
     */
    private static boolean handleInput() {
        if (menuTop < 4) {
            menuTop++;
            redrawFlags |= 2;

        } else if (messageText != null) {
            if (isKeyPressed(131076) && popupWidth > 0) {
                popupWidth -= messageScroll;
            } else if (isKeyPressed(1048832) && popupWidth + messageScroll < scrollY) {
                popupWidth += messageScroll;
            }
            if (isKeyPressed(2129952) && (messageX & 3) != 0) {
                popSoftKeys();
                musicEnabled = true;
                setPortrait(0);
                return true;
            }
            if ((messageX & 2) != 0) {
                if (isKeyPressed(262160)) {
                    menuIndex = 0;
                }
                if (isKeyPressed(524352)) {
                    menuIndex = 1;
                }
            }
            if (isKeyPressed(1966420)) {
                redrawFlags |= 2;
            }
            // The arrows animate only while there is something to scroll to.
            if (popupWidth > 0 || popupWidth + messageScroll < scrollY) {
                bottomCursor.update();
                cursorSprite.update();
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
        if (menuTop > 0 && menuTop < 4) {
            w = menuTop * messageHeight / 4;
            h = menuTop * messageLines / 4;
            fillDialogBackground(graphics, messageY + (messageHeight - w >> 1), messageWidth + (messageLines - h >> 1), w, h);
            drawDialogs(graphics);
        }
        if (menuTop >= 4) {
            // The full box is repainted only when redraw bit 2 is set, and the bit is then
            // cleared. The arrows below are repainted every frame because they animate.
            if ((2 & redrawFlags) == 2) {
                fillDialogBackground(graphics, messageY, messageWidth, messageHeight, messageLines);
                if (loadingProgress != 0) {
                    placeholder = null;
                    image = loadImage(loadingProgress == 1 ? 60 : loadingProgress == 2 ? 61 : 59);
                    graphics.setClip(fontHeight, fontSpacing, 50, 75);
                    if (image != null) {
                        // Centres the portrait horizontally inside its 50-pixel-wide clip.
                        graphics.drawImage(image, fontHeight - (image.getWidth() - 50 >> 1), fontSpacing, 0);
                    }
                    // Restores the full-screen clip for later drawing.
                    graphics.setClip(0, 0, 176, 195);
                }
                if (messageText != null) {
                    graphics.setClip(messageY, scrollX, messageHeight, messageScroll * fontSprites.lineSpacing);
                    fontSprites.drawText(graphics, messageText, popupTimer, scrollX - popupWidth * fontSprites.lineSpacing, popupHeight);
                    graphics.setClip(0, 0, 176, 195);
                }
                if ((messageX & 2) != 0) {
                    int selectedX = 0;
                    int selectedWidth = 0;
                    smallFont.drawTextAligned(graphics, getText(4013), messageTimer, popupY, 3, 0);
                    if (menuIndex == 0) {
                        selectedX = messageTimer;
                        selectedWidth = SpriteSheet.maxLineWidth;
                    }
                    smallFont.drawTextAligned(graphics, getText(4014), popupX, popupY, 3, 0);
                    if (menuIndex == 1) {
                        selectedX = popupX;
                        selectedWidth = SpriteSheet.maxLineWidth;
                    }
                    commonSprites.drawSprite(graphics, 21, selectedX - (selectedWidth >> 1), popupY, 0, 0, 0);
                    commonSprites.drawSprite(graphics, 22, selectedX + (selectedWidth >> 1), popupY, 0, 0, 0);
                }
                drawDialogs(graphics);
                redrawFlags &= -3;
            }
            if (popupWidth > 0) {// can scroll up
                fillDialogBackground(graphics, scrollSpeed, textColor, 13, 7);
                bottomCursor.draw(graphics);
            }
            if (popupWidth + messageScroll < scrollY) {
                fillDialogBackground(graphics, scrollSpeed, backgroundColor + 3, 13, 7);
                cursorSprite.draw(graphics);
            }
        }
    }

    private static void fillDialogBackground(Graphics graphics, int x, int y, int w, int h) {
        // The clip is one pixel larger on each side so edge pixels are covered. Each mode below
        // fills only this clipped area.
        graphics.setClip(x - 1, y - 1, w + 2, h + 2);
        if ((messageX & 64) != 0) {
            graphics.drawImage(bufferImage, 0, 0, 0);
        } else if ((messageX & 32) != 0) {
            graphics.setColor(66608);
            graphics.fillRect(messageY, messageWidth, messageHeight, messageLines);
        } else {
            fillTop(graphics, 195);
            // The border is drawn only once the box has fully opened.
            if (menuTop >= 4) {
                drawBorder(graphics, messageY, messageWidth, messageHeight, messageLines);
            }
        }
        graphics.setClip(0, 0, 176, 195);
    }

    private static void drawBorder(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x4DFF);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(0x4DFF);
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
        scoreFont.drawSprite(graphics, 0, x, y, 0, 0, 0);
        scoreFont.drawSprite(graphics, 2, x, y + h, 0, 0, 0);
        scoreFont.drawSprite(graphics, 1, x + w, y, 0, 0, 0);
        scoreFont.drawSprite(graphics, 3, x + w, y + h, 0, 0, 0);
    }

    private static void loadSounds() {
        byte[] data;

        // Clips 0 to 15 come from resources 27 to 42, and clips 16 to 18 from resources 84 to 86.
        for (int index = 0; index < 19; index++) {
            int resource = index < 16 ? 27 + index : 84 + index - 16;
            data = readResource(resource);
            soundStreams[index] = new ByteArrayInputStream(data);
        }
    }

    private static void playSound(final int index) {
        playTrack(index, 0);
    }

    private static void playTrack(final int index, final int loops) {
        if (vibrationEnabled && index >= 0) {
            // resources below 84 are MIDI tracks, the rest are WAV clips
            final boolean midiFlag = index < 84;
            // Maps a resource number back to its clip slot; resource 85 gives 16 + 85 - 84 = 17.
            final int clipIndex = midiFlag ? index - 27 : 16 + index - 84;
            // Remembered so replaySound can restart it later.
            GameCanvas.currentSound = index;
            GameCanvas.pendingSound = loops;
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
                        if (!midi && trackIndex == GameCanvas.getSoundIndex() && GameCanvas.getPlayer() != null) {
                            if (loopCount != 0) {
                                GameCanvas.getPlayer().setLoopCount(loopCount);
                            }
                            GameCanvas.getPlayer().start();
                            return;
                        }
                        GameCanvas.stopSound();
                        // Rewinds the shared stream so the clip can be read again from the start.
                        GameCanvas.getSoundStreams()[trackIndex].reset();
                        GameCanvas.setPlayer(Manager.createPlayer(GameCanvas.getSoundStreams()[trackIndex], midi ? "audio/midi" : "audio/x-wav"));
                        if (loopCount != 0) {
                            GameCanvas.getPlayer().setLoopCount(loopCount);
                        }
                        GameCanvas.getPlayer().start();
                        GameCanvas.setSoundIndex(trackIndex);
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    static void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }
        } catch (Exception exception) {
        }

        musicPlayer = null;
        // With the id cleared, the next request always creates a new player.
        soundCount = -1;
    }

    static boolean isSoundPlaying() {
        // 400 is Player.STARTED.
        return (soundCount < 0 || musicPlayer == null || musicPlayer.getState() != 400) ? false : true;
    }

    private static void release() {
        stopSound();
        soundStreams = null;
        musicPlayer = null;
    }

    private static void resetSound() {
        // The pending track is kept only if something was playing, so replaySound restarts only a
        // track that was interrupted.
        if (!isSoundPlaying()) {
            currentSound = -1;
            pendingSound = -1;
        }
        stopSound();
    }

    private static void replaySound() {
        if (currentSound >= 0) {
            playTrack(currentSound, pendingSound);
        }
    }

    private static void soundPromptState(int phase) {
        if (phase == 2) {
            if (handleInput()) {
                // Choosing the first button enables playTrack; the second makes it do nothing.
                vibrationEnabled = menuIndex == 0;
                replaceState(2);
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

    // Loading screen handler. Phase 2 loads one resource per call for the current
    // screen and switches screens once all are loaded, phase 3 draws the screen
    // with its progress bar, phases 0 and 1 drop the screen's texts.
    private static void loadingState(int phase) {
        if (phase == 2) {
            // beginLoading sets splashFrame to -1, so the first phase-2 call after a screen switch
            // only advances it to 0. One frame of the loading screen is drawn before any resource
            // is loaded.
            if (splashFrame < 0) {
                ++splashFrame;
                return;
            }
            switch (splashTimer) {
                case 0:
                    switch (splashFrame) {
                        case 0:
                            bufferGraphics = (bufferImage = Image.createImage(176, 195)).getGraphics();
                            break;
                        case 1:
                            (digitFont = GameCanvas.loadSpriteSheet(24)).setRange(0, -1, -1);
                            digitFont.prepare();
                            break;
                        case 2:
                            (smallFont = GameCanvas.loadSpriteSheet(4)).setRange(0, -1, -1);
                            break;
                        case 3:
                            (titleFont = GameCanvas.loadSpriteSheet(3)).setRange(0, -1, -1);
                            titleFont.setRange(1, -1, -1);
                            break;
                        case 4:
                            (largeFont = GameCanvas.loadSpriteSheet(5)).setRange(0, -1, -1);
                            break;
                        case 5:
                            // The character map stays bytes; SpriteSheet masks each entry with 0xFF
                            // so it reads as 0..255 instead of going negative above 127.
                            SpriteSheet.charMap = GameCanvas.readResource(75);
                            break;
                        case 6:
                            (commonSprites = GameCanvas.loadSpriteSheet(22)).setRange(0, -1, -1);
                            commonSprites.prepare();
                            (bottomCursor = new Animator(commonSprites)).play(0, true);
                            (cursorSprite = new Animator(commonSprites)).play(1, true);
                            (leftArrow = new Animator(commonSprites)).play(2, true);
                            (backLayer = new Animator(commonSprites)).play(3, true);
                            (highlightAnimator = new Animator(commonSprites)).play(5, true);
                            break;
                        case 7:
                            (scoreFont = GameCanvas.loadSpriteSheet(1)).setRange(0, -1, -1);
                            scoreFont.prepare();
                            break;
                        case 8:
                            break;
                        case 9:
                            loadSounds();
                            break;
                        case 10:
                            cards = new Node[91];
                            // There are 13 columns, with col+1 entries each: 1+2+...+13 = 91, the
                            // array length. j is the running index passed to each Node.
                            for (byte j = 0, col = 0; col <= 12; ++col) {
                                for (byte k = 0; k <= col; ++k, ++j) {
                                    cards[j] = new Node(col, k, j);
                                }
                            }
                            break;
                        case 11:
                            // Without a stored profile, defaults are set and saved at once so the
                            // next start finds one.
                            if (!loadProfile()) {
                                turnStarted = true;
                                turnEnded = false;
                                roundOver = true;
                                loadingDone = true;
                                setHudCounter(0);
                                playerName = getText(4069);
                                editedName = getText(4070);
                                nameCursor = 0;
                                lastKeyIndex = 0;
                                charIndex = 0;
                                saveProfile();
                            }
                            // firstRun records whether a saved game was read. openMenuState uses it
                            // to pick 8001 or 8002 as the first menu entry and to show the
                            // progress percentage.
                            if ((firstRun = loadProgress())) {
                                readStateRecord();
                                break;
                            }
                            resetGame();
                            break;
                        case 12:
                            LinkMenu.load();
                            break;
                        case 13:
                            tableSprites = GameCanvas.loadSpriteSheet(26);
                            break;
                        case 14:
                            // tableSprites is painted into bufferImage once. The menu later copies
                            // that image instead of repainting the sheet.
                            tableSprites.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                            break;
                        case 15:
                            splashImage = GameCanvas.loadImage(62);
                            break;
                        default:
                            if (logoSprites != null) {
                                logoSprites.dispose();
                            }
                            logoSprites = null;
                            logoAnimator = null;
                            replaceState(3);
                            break;
                    }
                    break;
                case 1: {
                    // Case 2 creates the 7-entry array and falls through. splashFrame 2..8 then
                    // fills slots 0..6 from records 15..21, with both slot and record derived from
                    // splashFrame.
                    final int frameSlot = splashFrame - 2;
                    switch (splashFrame) {
                        case 0:
                            medalSprites = GameCanvas.loadSpriteSheet(14);
                            break;
                        case 1:
                            medalSprites.setRange(0, -1, -1);
                            medalSprites.prepare();
                            break;
                        case 2:
                            resultSprites = new SpriteSheet[7];
                            // falls through to load the first frame
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            resultSprites[frameSlot] = GameCanvas.loadSpriteSheet(15 + frameSlot);
                            break;
                        case 9:
                            trophySprites = GameCanvas.loadSpriteSheet(11);
                            trophySprites.setRange(0, -1, -1);
                            trophySprites.prepare();
                            break;
                        default:
                            if (isKeyPressed(2097184)) {
                                replaceState(6);
                                break;
                            }
                            break;
                    }
                    break;
                }
                case 2:
                    switch (splashFrame) {
                        case 0:
                            background = GameCanvas.loadImage(68 + confirmResult);
                            break;
                        case 1:
                            (buttonSprites = GameCanvas.loadSpriteSheet(0)).setRange(0, 0, 20);
                            // Mode 9 and above add a setRange call for 21..23, and mode 12 and
                            // above one for 24 onward. All of these calls are made before
                            // prepare().
                            if (mode >= 9) {
                                buttonSprites.setRange(0, 21, 23);
                            }
                            if (mode >= 12) {
                                buttonSprites.setRange(0, 24, -1);
                            }
                            buttonSprites.prepare();
                            break;
                        case 2:
                            (iconSprites = GameCanvas.loadSpriteSheet(12)).setRange(0, -1, -1);
                            iconSprites.prepare();
                            break;
                        case 3:
                            // The previous level's panels are disposed before createLevelPanel(0)
                            // replaces the array.
                            if (characterSprites != null) {
                                for (int l = 0; l < characterSprites.length; ++l) {
                                    if (characterSprites[l] != null) {
                                        characterSprites[l].dispose();
                                    }
                                }
                                characterSprites = null;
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
                            if (confirmResult >= 6) {
                                backgroundOffset = 1;
                                break;
                            }
                            if (confirmResult >= 3) {
                                backgroundOffset = 2;
                                break;
                            }
                            backgroundOffset = 3;
                            break;
                        case 8:
                            numberSprites = GameCanvas.loadSpriteSheet(25);
                            numberSprites.setRange(0, -1, -1);
                            numberSprites.prepare();
                            break;
                        case 9:
                            effectSprites = GameCanvas.loadSpriteSheet(13);
                            effectSprites.prepare();
                            break;
                        case 10:
                            initBoard();
                            break;
                        default:
                            if (isKeyPressed(2097184)) {
                                replaceState(4);
                                break;
                            }
                            break;
                    }
                    break;
                case 3:
                    switch (splashFrame) {
                        case 0:
                            tableSprites = GameCanvas.loadSpriteSheet(26);
                            break;
                        case 1:
                            // Frame 0 covers the whole background. Frame 1 is then repainted only
                            // below y 81, and the clip is reset to the full 176x195 screen.
                            tableSprites.setPalette(0);
                            tableSprites.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                            bufferGraphics.setClip(0, 81, 176, 195);
                            tableSprites.setPalette(1);
                            tableSprites.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                            bufferGraphics.setClip(0, 0, 176, 195);
                            break;
                        case 2:
                            splashImage = GameCanvas.loadImage(62);
                            break;
                        default:
                            replaceState(2);
                            break;
                    }
                    break;
                case 4:
                    switch (splashFrame) {
                        case 0:
                            (characterSprites = new SpriteSheet[1])[0] = GameCanvas.loadSpriteSheet(23);
                            characterSprites[0].setRange(0, 0, 0);
                            break;
                        case 1:
                            characterSprites[0].setRange(1, 0, 0);
                            break;
                        case 2:
                            characterSprites[0].setRange(2, 0, 0);
                            break;
                        case 3:
                            characterSprites[0].setRange(3, 0, 0);
                            break;
                        case 4:
                            characterSprites[0].setRange(4, 0, 0);
                            characterSprites[0].prepare();
                            break;
                        case 5:
                            numberSprites = GameCanvas.loadSpriteSheet(25);
                            numberSprites.setRange(0, -1, -1);
                            numberSprites.prepare();
                            break;
                        case 6:
                            highScoreAnimator = new Animator(commonSprites);
                            entryCursorAnimator = new Animator(commonSprites);
                            highScoreAnimator.play(2, true);
                            entryCursorAnimator.play(3, true);
                            break;
                        default:
                            replaceState(8);
                            break;
                    }
                    break;
                case 5: {
                    // splashFrame 2..4 maps to portrait slots 0..2 and to configuration keys 6..8,
                    // the second to fourth player types.
                    final int portraitSlot = splashFrame - 2;
                    switch (splashFrame) {
                        case 0: {
                            // The sheet is drawn into bufferImage and disposed in the same
                            // step, so only the painted pixels outlive it.
                            final SpriteSheet portraitSheet = GameCanvas.loadSpriteSheet(15 + shopPage);
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 176, 195);
                            portraitSheet.drawSprite(bufferGraphics, 1, 0, 24, 0, 0, 0);
                            portraitSheet.dispose();
                            break;
                        }
                        case 1: {
                            final SpriteSheet tableSheet = GameCanvas.loadSpriteSheet(2);
                            tableSheet.drawSprite(bufferGraphics, 0, 0, 24, 0, 0, 0);
                            tableSheet.drawSprite(bufferGraphics, 1, 0, 85, 0, 0, 0);
                            tableSheet.dispose();
                            break;
                        }
                        case 2: {
                            final int configValue = readBoxValue(confirmResult, confirmChoice, 4);
                            // There is one portrait per opponent, at most 3. A playerCount (key 4)
                            // of 5 gives 3 entries, and a count of 2 gives 1.
                            flagImages = new Image[(configValue - 1 < 3) ? (configValue - 1) : 3];
                            // falls through to load the first portrait
                        }
                        case 3:
                        case 4: {
                            final int configValue2 = readBoxValue(confirmResult, confirmChoice, 6 + portraitSlot);
                            // A negative player type loads nothing and leaves that slot null.
                            if (configValue2 >= 0) {
                                flagImages[portraitSlot] = GameCanvas.loadImage(43 + configValue2);
                                break;
                            }
                            break;
                        }
                        default:
                            replaceState(9);
                            break;
                    }
                    break;
                }
                case 6:
                    switch (splashFrame) {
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
                                replaceState(12);
                                break;
                            }
                            break;
                    }
                    break;
            }
            // One loading step runs per call. splashStep is sectionLengths[splashTimer], and it only sizes
            // the progress bar and drives the finished test. A default branch runs as soon as the
            // case labels run out, which for screens 2 and 5 is one step before splashStep. While a
            // default branch waits for a key, splashFrame keeps rising, so the equality test below
            // sets the finished message once only.
            ++splashFrame;
            if (currentState == 1 && splashFrame == splashStep) {
                titleText = getText(7001);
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
            switch (splashTimer) {
                default: {
                    drawProgressBar(backBuffer, splashFrame, splashStep);
                    break;
                }
                case 0: {
                    if (logoSprites != null) {
                        logoSprites.drawSprite(backBuffer, 54, 88, 97, 0, 0, 0);
                        drawProgressBar(backBuffer, splashFrame, splashStep);
                        break;
                    }
                    break;
                }
                case 1:
                case 2:
                case 6: {
                    if ((0xFF & redrawFlags) == 0xFF) {
                        fillTop(backBuffer, 171);
                        // The footer frames are drawn at y 0 and y 171; 171 + 24 reaches the 195
                        // px screen height.
                        digitFont.drawSprite(backBuffer, 0, 0, 0, 0, 0, 0);
                        digitFont.drawSprite(backBuffer, 1, 0, 171, 0, 0, 0);
                        if (splashTimer == 2) {
                            largeFont.drawText(backBuffer, subtitleText, 5, 85, 6);
                            for (int line = 0; line < SpriteSheet.lines.length; ++line) {
                                // Only the first wrapped line starting with '.' gets icon 15,
                                // placed 10 px right of that line's offset. The loop stops after
                                // it.
                                if (SpriteSheet.lines[line].length() > 0 && SpriteSheet.lines[line].charAt(0) == '.') {
                                    commonSprites.drawFrameAt(backBuffer, 15, 5 + SpriteSheet.lineWidths[line] + 10, 85 - SpriteSheet.textHeight / 2 + line * largeFont.lineSpacing, 0);
                                    break;
                                }
                            }
                        }
                        else {
                            smallFont.drawText(backBuffer, subtitleText, 88, 85, 3);
                        }
                    }
                    // While loading, the bar is shown. Once done, the bottom 24 px strip is
                    // cleared and the message blinks, visible on frames 3..5 of every 6.
                    if (splashFrame < splashStep) {
                        drawProgressBar(backBuffer, splashFrame, splashStep);
                        break;
                    }
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 171, 176, 24);
                    if (tickCount % 6 >= 3) {
                        largeFont.drawText(backBuffer, titleText, 88, 183, 3);
                        break;
                    }
                    break;
                }
            }
        }
        else if (phase == 0 || phase == 1) {
            subtitleText = null;
            titleText = null;
            System.gc();
        }
    }

    /**
     * progress is the index of the step in hand, so one is added before scaling to the 88 px bar.
     * splashFrame 4 of 10 gives 5 * 88 / 10 = 44 px. Multiplying before dividing keeps the integer
     * result to the pixel. At or past total the bar is full, and splashFrame -1 gives an empty bar.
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
        if (splashTimer != 0 && (0xFF & redrawFlags) == 0xFF) {
            largeFont.drawText(graphics, titleText, 88, 172, 1);
        }
    }

    private static void beginLoading(int screen) {
        replaceState(1);
        if (screen == 1) {
            // The first tip is always text 7003. Later calls pick 7003 plus randomRange(0, 14).
            subtitleText = getText(7003 + (helpVisible ? randomRange(0, 14) : 0));
            helpVisible = true;
        }
        if (screen == 2) {
            configureLevel();
            subtitleText = buildSummary();
        }
        if (screen == 6) {
            subtitleText = getText(7002);
        }
        if (subtitleText != null) {
            // Text is wrapped to 166 px, the 176 px screen less 5 px on each side.
            subtitleText = smallFont.wrapText(subtitleText, 166);
        }
        splashTimer = screen;
        splashFrame = -1;
        // sectionLengths has seven entries, so screen must be 0..6.
        splashStep = sectionLengths[screen];
        titleText = getText(7000);
    }

    /**
     * Slot 0 allocates characterSprites sized to playerCount, so it must run before slots 1..3; the loader
     * calls it at step 3 and the others at steps 4..6. Slot 0 uses record 23 with the profile's
     * lastKeyIndex. Other seats take record and frame from priceIndex keys 1 and 2, and a kind
     * outside 1..3 gets no setRange call.
     */
    private static void createLevelPanel(int slot) {
        SpriteSheet panel;
        int frameIndex;
        if (slot == 0) {
            characterSprites = new SpriteSheet[playerCount];
            characterSprites[slot] = GameCanvas.loadSpriteSheet(23);
            characterSprites[slot].setRange(lastKeyIndex, -1, -1);
            panel = characterSprites[slot];
            frameIndex = lastKeyIndex;
        } else {
            byte kind = players[slot].extra;
            int sheetFrame = priceIndex(slot, 2);
            characterSprites[slot] = GameCanvas.loadSpriteSheet(priceIndex(slot, 1));
            if (kind == 1) {
                characterSprites[slot].setRange(sheetFrame, -1, -1);
            }
            if (kind == 2) {
                characterSprites[slot].setRangeWithMode(sheetFrame, -1, -1, 4);
            }
            if (kind == 3) {
                characterSprites[slot].setRangeWithMode(sheetFrame, -1, -1, 3);
            }
            panel = characterSprites[slot];
            frameIndex = sheetFrame;
        }
        panel.setPalette(frameIndex);
        characterSprites[slot].prepare();
    }

    /**
     * Reads configuration keys 0..8 for the current cell. Key 3 is kept as an int goal and the
     * rest as bytes.
     */
    private static void configureLevel() {
        byte row = confirmResult;
        byte col = confirmChoice;
        GameCanvas.difficulty = (byte) readBoxValue(row, col, 0);
        mode = (byte) readBoxValue(row, col, 1);
        bonusCount = (byte) readBoxValue(row, col, 2);
        playerCount = (byte) readBoxValue(row, col, 4);
        bombCount = (byte) readBoxValue(row, col, 5);
        powerLevel = (byte) readBoxValue(row, col, 6);
        shieldLevel = (byte) readBoxValue(row, col, 7);
        specialCount = (byte) readBoxValue(row, col, 8);
        animTick = readBoxValue(row, col, 3);
        boolean fivePlayers;
        // A count of 5 keeps four seats and sets hardMode instead.
        if (playerCount == 5) {
            playerCount = 4;
            fivePlayers = true;
        } else {
            fivePlayers = false;
        }
        hardMode = fivePlayers;
        int level = 0;
        if (confirmResult >= 3) {
            level = 1;
        }
        if (confirmResult >= 5) {
            level = 2;
        }
        byte difficulty;
        // Difficulty is 0 for rows 0-2, 1 for rows 3-4 and 2 from row 5, plus keyRepeatTimer,
        // capped at 2. Row 5 with bonus 1 gives 3, which is stored as 2.
        if ((difficulty = (byte) (level + keyRepeatTimer)) > 2) {
            difficulty = 2;
        }
        players = new MoveSolver[playerCount];
        // Seat 0 always gets type -1. Seats 1..3 take their types from keys 6..8.
        players[0] = new MoveSolver((byte) -1, difficulty);
        players[1] = new MoveSolver(powerLevel, difficulty);
        if (playerCount >= 3) {
            players[2] = new MoveSolver(shieldLevel, difficulty);
        }
        if (playerCount >= 4) {
            players[3] = new MoveSolver(specialCount, difficulty);
        }
        // players must be filled before assignSeats() runs.
        assignSeats();
    }

    /**
     * Phase 2 updates, phase 3 draws, phase 0 sets up the menu and phase 1 releases the tableSprites
     * sheet.
     */
    private static void menuState(int phase) {
        if (phase == 2) {
            updateSubState();
            switch (previousSubState) {
                case 0:
                    if (anyKeyPressed()) {
                        // The key press repaints frame 1 of tableSprites into the lower part of
                        // bufferImage before the menu opens.
                        bufferGraphics.setClip(0, 81, 176, 195);
                        tableSprites.setPalette(1);
                        tableSprites.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                        bufferGraphics.setClip(0, 0, 176, 195);
                        openMenuState((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (moveCursor()) {
                        if (bonus == 8001) {
                            confirmChoice = shopCategory;
                            confirmResult = shopPage;
                            loadPhase = 0;
                            // Continue restores the chosen cell and loads the level directly when
                            // backupData is present.
                            beginLoading(backupData != null ? 2 : 1);
                        }
                        if (bonus == 8002) {
                            startFromBeginning();
                        }
                        if (bonus == 8009) {
                            openMenuState((byte) 2);
                        }
                        if (bonus == 8008) {
                            pushState(5);
                        }
                        if (bonus == 8008) {
                            pushState(5);
                        }
                        if (bonus == 8017) {
                            beginLoading(6);
                        }
                        if (bonus == 8004) {
                            replaceState(13);
                        }
                    }
                    // With loadingDone set, a full redraw is requested every 6th frame so the
                    // blinking shop icon drawn in phase 3 gets repainted.
                    if (loadingDone && tickCount % 6 == 0) {
                        redrawFlags |= 0xFF;
                        return;
                    }
                    break;
                case 2:
                    if (handleInput()) {
                        // A non-zero menuIndex returns to menu state 1; zero sets
                        // exitRequested.
                        if (menuIndex != 0) {
                            forceSubState((byte) 1);
                            return;
                        }
                        exitRequested = true;
                        return;
                    }
                    break;
                case 3:
                    if (handleInput()) {
                        openMenuState((byte) 1);
                        selectIndex(0);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 3) {
            switch (previousSubState) {
                case 0:
                    backBuffer.drawImage(bufferImage, 0, 0, 0);
                    if (tickCount % 6 >= 3) {
                        smallFont.drawTextAligned(backBuffer, titleText, 88, 145, 3, 0);
                        return;
                    }
                    break;
                case 1:
                    if ((1 & redrawFlags) == 1) {
                        backBuffer.drawImage(bufferImage, 0, 0, 0);
                        if (currentState == 2) {
                            drawItemList(backBuffer);
                            drawDialogs(backBuffer);
                        }
                    }
                    if (loadingDone && tickCount % 6 >= 3 && currentState == 2 && LinkMenu.enabled) {
                        backBuffer.drawImage(splashImage, optionIndex, optionScroll, 0);
                        return;
                    }
                    break;
                case 2:
                case 3:
                    if ((0xFF & redrawFlags) == 0xFF) {
                        backBuffer.drawImage(bufferImage, 0, 0, 0);
                    }
                    paintDialog(backBuffer);
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0) {
            playSound(38);
            // newRecord is one-shot: it skips state 0 on this entry only.
            openMenuState(newRecord ? (byte) 1 : (byte) 0);
            newRecord = false;
            return;
        }
        if (phase == 1) {
            if (tableSprites != null) {
                tableSprites.dispose();
            }
            tableSprites = null;
        }
    }

    private static void openMenuState(byte state) {
        if (state == 1) {
            // The first entry is 8001 when a saved game exists, and 8002 otherwise.
            optionTextIds[0] = firstRun ? 8001 : 8002;
            if (!LinkMenu.enabled) {
                // The shop entry is zeroed in the shared optionTextIds array, so it stays zero on every
                // later call.
                optionTextIds[optionToggleCount] = 0;
            }
            openList(optionTextIds, 88, 131, 17, 10, 0, (byte) 2);
            layoutItems(false);
            if (firstRun) {
                // The progress is averaged over the 7 levels with integer division, so a total of
                // 250 gives 35%.
                int total = 0;
                for (byte level = 0; level < 7; level++) {
                    total += sectionScore(level);
                }
                StringBuffer buffer = new StringBuffer();
                labels[0] = buffer.append(labels[0]).append(" ").append(String.valueOf(total / 7)).append("%").toString();
            }
            if (LinkMenu.enabled) {
                // The label is measured before the prefix is added, so the icon sits 4 px right of
                // the centred plain label: 88 + width/2 + 4.
                titleFont.measureText(labels[optionToggleCount], -1, -1);
                optionIndex = 88 + (SpriteSheet.maxLineWidth >> 1) + 4;
                optionScroll = currentSlot + titleFont.lineSpacing * optionToggleCount + 3;
                labels[optionToggleCount] = new StringBuffer().append("^").append(String.valueOf(1)).append(labels[optionToggleCount]).toString();
            }
            setDialogIds(4004, 0);
        } else if (state == 0) {
            titleText = smallFont.wrapText(getText(4016), 166);
        } else if (state == 2) {
            showDialog(getText(8026), 6, 97, 164, -1, 10, (byte) 1, 3);
        }
        if (state == 3) {
            showDialog(getText(4066), 6, 97, 164, -1, 9, (byte) 1, 3);
        }
        setSubState(state);
    }

    /**
     * Resets both the chosen and current cell to 0, then starts loading screen 4.
     */
    private static void startFromBeginning() {
        confirmChoice = 0;
        shopCategory = 0;
        confirmResult = 0;
        shopPage = 0;
        loadPhase = 0;
        beginLoading(4);
    }

	/**
	 * Event 2 advances the play state machine in previousSubState by one tick, and event 3 paints it.
	 * Events 0 and 1 restart or set up the game.
	 */
	private static void matchState(int event)
	{
		// 상태 갱신
		if (event == 2)
		{
			updateSubState();

			if (isKeyPressed(32768) && musicEnabled && idleTimer != 0)
			{
				stopSound();
				pushState(5);
				return;
			}

			// Cases that leave with break stateDone skip the shared turn logic after the switch. A
			// plain break runs it.
			stateDone:
			{
				switch (previousSubState)
				{
					case 0:
						if (wrapIndex(currentPlayerIndex, 1) == focusIndex)
						{
							break stateDone;
						}

						currentPlayerIndex = wrapIndex(currentPlayerIndex, 1);
						currentPlayer = players[currentPlayerIndex];
						lastPlayer = 0;

						// Counts back leadPlayer+1 seats from the new active player. That is
						// the seat that moved just before the current run of passes. In the bonus
						// round this is skipped when exactly two seats have passed.
						if (leadPlayer > 0 && (!hardMode || leadPlayer != 2) && tryBonusEvent(wrapIndex(currentPlayerIndex, -leadPlayer - 1), (byte)0, false))
						{
							setSubState((byte)13);
							queueSubState((byte)1);
							break stateDone;
						}
						break;
					case 1:
						break;
					case 2:
					{
						selectedCard = resolveCardPositions(selectedCard);
						handleDragKeys();
						stepScroll();

						if (checkUnlocks())
						{
							return;
						}

						if (isKeyPressed(2097184) && effectAnimator.finished)
						{
							// The low 8 bits of mark mark the slots this card may go to. If
							// none are set, the press counts as a miss, and three misses in a row
							// open a hint dialog once the miss animation ends.
							if ((selectedCard.mark & 0xFF) != 0)
							{
								cardsToPlay = 0;
								setDialogIds(-1, 0);

								if (dealerHand == null)
								{
									roundNumber = 5;
									setSubState((byte)15);
									queueSubState((byte)5);
								}
								else
								{
									selectedCard.setPosition(selectedCard.x, 155);

									// 놓을 수 있는 자리의 수와 첫 자리
									int count = 0;
									int first = -1;

									for (int i=0; i<bonusCount; i++)
									{
										if ((selectedCard.mark & 1 << i) != 0)
										{
											count++;

											if (first == -1)
											{
												first = i;
											}
										}
									}

									passCounter = first;

									// A card with exactly one legal slot is played at once,
									// without entering slot selection.
									if (count == 1)
									{
										setDialogIds(-1, 0);
										roundNumber = 5;
										setSubState((byte)15);
										queueSubState((byte)5);
									}
									else
									{
										clampScroll(slotAnimators[passCounter].y, 0);
										bannerAnimator.play(slotLayout[passCounter][3], true);
										bannerAnimator.setPosition(slotLayout[passCounter][0], slotLayout[passCounter][1]);
										setSubState((byte)3);
										setDialogIds(-1, 4001);
									}
								}
							}
							else
							{
								cardsToPlay++;
								effectAnimator.play(1, false);
								effectAnimator.setPosition(selectedCard.x + 7 + 1, selectedCard.y + 15);
								vibrate2(200);
								playSound(41);
								lastTickTime = -1L;
							}
						}

						if (isKeyPressed(16384) && canRaise(true))
						{
							setSubState((byte)7);
						}

						if (!effectAnimator.finished)
						{
							effectAnimator.update();

							if (effectAnimator.finished && cardsToPlay >= 3)
							{
								cardsToPlay = 0;
								setPortrait(backgroundOffset);
								showDialog(getText(6008), 0, 42, 176, 110, 10, (byte)0, 20);
								setSubState((byte)25);
							}
						}

						scoreAnimator.setPosition(selectedCard.x + 8, 151);
						scoreAnimator.update();
						prevPageAnimator.update();
						nextPageAnimator.update();
						break stateDone;
					}
					case 3:
					{
						int n = -1;

						// With eight slots the keys cycle through the legal slots, wrapping 0..7.
						// 655428 is 131076|524352 and 1310992 is 262160|1048832, so two direction
						// keys step forward and the other two step back.
						if (bonusCount == 8 && anyKeyPressed())
						{
							n = passCounter;

							if (isKeyPressed(655428))
							{
								// The walk starts at passCounter, whose bit is always set in this
								// state, so it stops at the latest when it comes back to passCounter.
								do
								{
									if (++n >= 8)
									{
										n = 0;
									}
								}
								while ((selectedCard.mark & 1 << n) == 0);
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
								while ((selectedCard.mark & 1 << n) == 0);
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

						if (n >= 0 && (selectedCard.mark & 1 << n) != 0)
						{
							passCounter = n;

							clampScroll(slotAnimators[passCounter].y, 0);
							bannerAnimator.play(slotLayout[passCounter][3], true);
							bannerAnimator.setPosition(
								slotLayout[passCounter][0], slotLayout[passCounter][1]
							);
						}
						else
						{
							n = -1;
						}

						for (int i=0; i<bonusCount; i++)
						{
							slotAnimators[i].update();
						}

						bannerAnimator.update();
						handleDragKeys();
						stepScroll();

						if (isKeyPressed(16384))
						{
							selectedCard.setPosition(
								selectedCard.x, selectedCard.y + 4
							);
							setSubState((byte)2);
							setDialogIds(
								-1, canRaise(true) ? 4000 : 0
							);
						}

						// 1966420 is the union of the four direction masks. With fewer than 8
						// slots, a direction key that lands on a legal slot selects and commits it
						// in the same tick. With 8 slots, direction keys only move the choice and
						// the confirm key commits.
						if (!isKeyPressed(2097184) && (bonusCount >= 8 || !isKeyDown(1966420) || n < 0))
						{
							break stateDone;
						}

						roundNumber = 5;
						setSubState((byte)15);
						queueSubState((byte)5);
						setDialogIds(-1, 0);
						break stateDone;
					}
					case 4:
						hoverCard = itemSlots[passCounter].tail;

						if (isKeyPressed(786512))
						{
							hoverCard.setFlags(
								(hoverCard.flags & 1) != 0,
								(hoverCard.flags & 2) == 0
							);
							deckOrder[passCounter] = pickFace(hoverCard, (playerScores[2] & 2) == 0);
						}

						if (isKeyPressed(2097184))
						{
							setSubState((byte)8);
							setDialogIds(-1, 0);
						}

						if (isKeyPressed(16384))
						{
							// Restores the slot value saved in case 9 and returns the card to the
							// hand at index 1.
							deckOrder[passCounter] = playType;

							selectedCard = itemSlots[passCounter].tail;
							itemSlots[passCounter].remove(selectedCard);
							players[0].board.add(selectedCard, 1);
							tableCards[0] = selectedCard;
							lastPiece = selectedCard;

							layoutSlot(0);
							drawSlot(passCounter, null);
							selectedCard.setPosition(
								selectedCard.x, selectedCard.y + 4
							);
							setSubState((byte)2);
							setDialogIds(-1, canRaise(true) ? 4000 : 0);
						}
						break stateDone;
					case 5:
						if (dealerHand == null)
						{
							passCounter = -1;
						}

						if (dealerHand != null && canSplit(selectedCard))
						{
							selectedCard.flags |= 0x8;
						}

						computeSlotTarget(passCounter, playerScores, selectedCard);
						setSubState((byte)16);
						queueSubState((byte)6);

						if ((playerScores[2] & 1) != 0)
						{
							// Bit 0 of playerScores[2] selects the 31 or 17 pixel extent. These are
							// the same cell sizes the slot clip uses when painting.
							clampScroll(playerScores[1], 31);
							break stateDone;
						}

						clampScroll(playerScores[1], 17);
						break stateDone;
					case 6:
						if (currentPlayerIndex == 0)
						{
							int n1 = 0;
							int n2 = 0;
							int n3 = 0;
							int n4;

							if (!isKeyDown(2097184) && players[currentPlayerIndex].board.size != 1)
							{
								playerAnimators[currentPlayerIndex].play(1, false);
								n4 = 6;
							}
							else
							{
								playerAnimators[currentPlayerIndex].play(3, false);
								n4 = playerAnimators[currentPlayerIndex].findLongFrame();
							}

							lastPlayValue = n4;
							playerAnimators[currentPlayerIndex].setPosition(bonusTotal, 195);
							hoverCard = null;
						}
						else
						{
							currentPlayer.board.remove(selectedCard);
							applyStep(selectedCard, passCounter, deckOrder, playerScores);
							moveCard(
								selectedCard, currentPlayerIndex,
								playerScores[0] + bottomY, playerScores[1] + iconX
							);

							int lv = priceIndex(currentPlayerIndex, 0);
							int anim;

							// For a computer seat, animation 2 is chosen when the roll is under
							// bonusValues[lv] (5, 10 or 20). It is also chosen when neither the
							// want test nor the roll against levelCosts[lv] (70, 80, 90) rules it
							// out. Otherwise animation 0 or 1 is picked at random.
							if ((!isSeatDone(1) && currentPlayer.board.size != 0 || randomRange(0, 100) >= levelCosts[lv] && !isUniformDeck())
									&& randomRange(0, 100) >= bonusValues[lv])
							{
								anim = randomRange(0, 1);
							}
							else
							{
								anim = 2;
							}

							playerAnimators[currentPlayerIndex].play(anim, false);
							playerAnimators[currentPlayerIndex].setPosition(seatLayout[currentPlayer.extra][0], seatLayout[currentPlayer.extra][1]);
							lastPlayValue = playerAnimators[currentPlayerIndex].findLongFrame();
						}

						setSubState((byte)9);

						// The orientation step of state 4 is offered only to the human, only for a
						// card whose two values differ, and only once a dealer card exists and
						// more cards remain in the hand.
						if (isBlackjack(selectedCard) && selectedCard.valueA != selectedCard.valueB && currentPlayerIndex == 0 && dealerHand != null && currentPlayer.board.size > 1)
						{
							queueSubState((byte)4);
							break stateDone;
						}

						queueSubState((byte)8);
						break stateDone;
					case 7:
						effectAnimator.setPosition(22, 3);
						effectAnimator.play(0, false);
						setSubState((byte)11);
						queueSubState((byte)10);
						playSound(40);
						break stateDone;
					case 8:
					{
						if (currentPlayerIndex == 0)
						{
							lastPiece = tableCards[0];
						}

						leadPlayer = 0;
						autoPlay = false;

						int n = scoreHand(deckOrder, null, -1);

						currentPlayer.turns += n;

						if (currentPlayerIndex != 0 && playerAnimators[currentPlayerIndex].animId == 2 && showHintOnce(6))
						{
							setSubState((byte)24);
							queueSubState((byte)12);
						}
						else
						{
							setSubState((byte)12);
						}

						if (currentPlayer.board.size == 0)
						{
							break stateDone;
						}

						if (selectedCard != null && dealerHand != null &&
								selectedCard.valueA == selectedCard.valueB &&
								dealerHand.valueA != dealerHand.valueB &&
								moveRules[difficulty][1] == 1 && bonusCount > 2)
						{
							iconY = 72 - selectedCard.x;
							textAlign = 75 - selectedCard.y;
							currentTurn = 0;

							queueSubState((byte)14);
						}

						queueSubState(difficulty == 7 ? (byte)1 : (byte)0);

						if (currentPlayer.board.size == 1)
						{
							playSound(28);
						}

						lastTickTime = -1L;
						break stateDone;
					}
					case 9:
					{
						Animator e = playerAnimators[currentPlayerIndex];
						e.update();

						if (currentPlayerIndex == 0 && e.frameTick == 0)
						{
							if (e.frameIndex == lastPlayValue)
							{
								// If the played card was the first one shown in the hand window,
								// the window start moves to the next card, or to the previous card
								// when it was the last.
								if (selectedCard == tableCards[0])
								{
									tableCards[0] = tableCards[0].next;

									if (tableCards[0] == null)
									{
										tableCards[0] = selectedCard.prev;
									}
								}

								currentPlayer.board.remove(selectedCard);

								if (passCounter != -1)
								{
									// This value is saved so that case 4's cancel can restore
									// deckOrder to what it was before applyStep.
									playType = deckOrder[passCounter];
								}

								applyStep(selectedCard, passCounter, deckOrder, playerScores);
								moveCard(selectedCard, currentPlayerIndex, playerScores[0] + bottomY, playerScores[1] + iconX);
								paintUnit(bufferGraphics, 0, 2048);
							}

							if (e.frameIndex == 4)
							{
								e.setPosition(selectedCard.x, 195);
							}

							if (e.frameIndex == characterSprites[0].animFrameCount[e.animId] - 4)
							{
								e.setPosition(bonusTotal, 195);
							}
						}

						if (e.frameIndex >= lastPlayValue)
						{
							// The heavy animations (3 for the human, 2 for a computer seat) shake,
							// vibrate and play sound 84 once, on the first tick of the landing
							// frame. The other animations play sound 85 when the card settles.
							if ((currentPlayerIndex == 0 && e.animId == 3 || currentPlayerIndex != 0 && e.animId == 2) && e.frameIndex == lastPlayValue && e.frameTick == 0)
							{
								winnerIndex = 4;
								vibrate2(200);
								playSound(84);
								lastTickTime = -1L;
							}

							if (hoverCard != null && !easeToTarget(2))
							{
								if (currentPlayerIndex == 0)
								{
									tableCards[0] = currentPlayer.board.head;
									layoutSlot(currentPlayerIndex);
									paintUnit(bufferGraphics, 0, 2048);
								}

								placeCard(selectedCard, passCounter);
								paintTable(bufferGraphics);
								hoverCard = null;

								if (currentPlayerIndex == 0 && e.animId != 3 || currentPlayerIndex != 0 && e.animId != 2)
								{
									playSound(85);
								}
							}
						}

						// This state ends only when both the flying card and the seat animation
						// are done. Clearing the busy bit lets idle gestures use the seat again.
						if (hoverCard == null && e.finished)
						{
							playerFlags &= ~(1 << currentPlayerIndex);
							nextSubState();
						}

						lastTickTime = -1L;
						break stateDone;
					}
					case 10:
						if (currentPlayerIndex == 0)
						{
							// The human hand takes the card at index 1 and resets the shown window
							// to the head. Computer hands insert at index 0.
							currentPlayer.board.add(hoverCard, 1);
							tableCards[0] = currentPlayer.board.head;
							lastPiece = tableCards[0];
							layoutSlot(currentPlayerIndex);
						}
						else
						{
							currentPlayer.board.add(hoverCard, 0);
							hoverCard.flags &= ~4;
						}

						lastPlayer++;

						if (difficulty == 6)
						{
							setSubState((byte)0);
							autoPlay = true;
						}
						else if (lastPlayer == randomRange(1, 5) && tryBonusEvent(wrapIndex(currentPlayerIndex, -1), (byte)0, true))
						{
							setSubState((byte)13);
							queueSubState((byte)1);
						}
						else
						{
							setSubState((byte)1);
						}

						lastTickTime = -1L;
						break stateDone;
					case 11:
						if (effectAnimator.finished)
						{
							if (!easeToTarget(2))
							{
								nextSubState();
							}

							Node tmp;

							// 손패를 테이블 왼쪽 끝까지 밀어 넣는다
							if (currentPlayerIndex == 0 && (tmp = tableCards[0]).x < animCounter + 17)
							{
								while (tmp != null)
								{
									tmp.setPosition(tmp.x + 2, tmp.y);
									tmp = tmp.next;
								}

								if (scoreDelta > animCounter)
								{
									scoreDelta -= 2;
								}

								if (bonusTotal < animCounter + 119)
								{
									bonusTotal += 2;
								}
							}
						}
						else
						{
							effectAnimator.update();

							if (effectAnimator.finished)
							{
								Node tmp = activeSlot.head;
								activeSlot.remove(tmp);

								if (currentPlayerIndex != 0)
								{
									// Flag 4 makes the paint code draw the card face down while it
									// flies to a computer seat. Case 10 clears it once the card is
									// in the hand.
									tmp.flags |= 4;
								}

								alignCard(tmp, currentPlayerIndex);
								paintHud(bufferGraphics, 255);
							}
						}

						turnStartTime = turnStartTime;
						lastTickTime = -1L;
						break stateDone;
					case 12:
					{
						boolean done = true;

						if (anyKeyPressed())
						{
							for (int i=0; i<playerCount; i++)
							{
								roundScores[i] = players[i].turns;
							}
						}
						else
						{
							// 표시 점수를 실제 점수 쪽으로 1씩 움직인다
							for (int i=0; i<playerCount; i++)
							{
								// The shown score moves one point per tick, so a +450 change takes
								// 450 ticks. Any held key snaps all shown scores to the real ones.
								if (roundScores[i] > players[i].turns)
								{
									roundScores[i]--;
								}

								if (roundScores[i] < players[i].turns)
								{
									roundScores[i]++;
								}

								if (roundScores[i] != players[i].turns)
								{
									done = false;
								}
							}
						}

						if (done)
						{
							// An empty hand ends the game here unless forceStop is set; otherwise
							// play moves on.
							if (currentPlayer.board.size == 0 && !forceStop)
							{
								gameMode = pickNextPlayer();
								layoutRound();
							}
							else
							{
								nextSubState();
							}

							for (int i=0; i<playerCount; i++)
							{
								paintUnit(bufferGraphics, i, 4);
							}
						}
						break stateDone;
					}
					case 13:
					{
						boolean busy = (playerFlags & 1 << hintIndex) != 0;

						if (blinkCount < 4 && holdTimer > 0)
						{
							blinkCount++;
							redrawFlags |= 2;
						}
						else
						{
							if (isKeyPressed(2097184))
							{
								holdTimer = 0;
							}
							else if (initialized)
							{
								// In initialized this +1 cancels the decrement below, so the bubble
								// never times out. Only the confirm key, which zeroes the timer,
								// closes it.
								holdTimer = holdTimer + 1;
							}

							if (--holdTimer <= 0 && !busy)
							{
								redrawFlags |= 2;

								// Closing shrinks the bubble two steps per tick, so from full size
								// (4) it reaches 0 in two ticks.
								if ((blinkCount -= 2) <= 0)
								{
									if (initialized)
									{
										do
										{
											currentPlayerIndex = wrapIndex(currentPlayerIndex, 1);
										}
										while (currentPlayerIndex == focusIndex);

										currentPlayer = players[currentPlayerIndex];
										tryBonusEvent(currentPlayerIndex, (byte)7, true);
										redrawFlags |= 0x2FF;
									}
									else
									{
										nextSubState();
									}
								}
							}
						}

						if (busy)
						{
							if (playerAnimators[hintIndex].finished)
							{
								playerFlags &= ~(1 << hintIndex);
							}
							else
							{
								playerAnimators[hintIndex].update();

								if (playerAnimators[hintIndex].frameIndex == lastPlayValue && playerAnimators[hintIndex].frameTick == 0)
								{
									playSound(86);
								}
							}
						}

						lastTickTime = -1L;
						break stateDone;
					}
					case 14:
						// After the card is centred, one more card of selectedCount appears every
						// third frame. The reveal ends at count+1 steps, which matches the paint
						// test colour < currentTurn-1.
						if (currentTurn > 0)
						{
							if (tickCount % 3 == 0)
							{
								currentTurn++;

								if (currentTurn >= itemSlots[selectedCount].size + 1)
								{
									nextSubState();
								}
							}
							break stateDone;
						}

						bottomY += (iconY - bottomY) / 5;
						iconX += (textAlign - iconX) / 5;

						// Each tick closes a fifth of the gap using integer division, so a gap
						// under 5 stops shrinking (4/5 and -4/5 are both 0). The stop test uses
						// the same 5, which is what lets this loop end.
						if (Math.abs(iconY - bottomY) < 5 && Math.abs(textAlign - iconX) < 5)
						{
							currentTurn = 1;
							dealRound(selectedCard);
						}
						break stateDone;
					case 15:
						// This is the computer's delay in ticks. When it runs out it is re-armed
						// for the next wait: 2 in fast mode, otherwise a random value from 2 to
						// 10.
						if (roundNumber <= 0)
						{
							roundNumber = turnEnded ? 2 : randomRange(2, 10);
							nextSubState();
							break stateDone;
						}

						roundNumber--;
						break stateDone;
					case 16:
						if (!stepScroll())
						{
							nextSubState();
						}
						break stateDone;
					case 17:
						if (handleInput())
						{
							nextSubState();
							break stateDone;
						}

						if (isKeyPressed(1966420))
						{
							for (int i=0; i<playerCount; i++)
							{
								byte seat = players[i].extra;
								int pos = players[i].board.indexOf(tableCards[i]);

								// Each hand shows a window of 7 cards starting at tableCards[i], and
								// the window start stays within 0..count-7. Side seats 1 and 3
								// scroll with the vertical keys; seats 0 and 2 scroll with the
								// horizontal keys.
								if ((isKeyPressed(131076) && (seat == 1 || seat == 3) || isKeyPressed(262160) && (seat == 0 || seat == 2))
										&& pos > 0)
								{
									tableCards[i] = tableCards[i].prev;
									layoutSlot(i);
								}

								if ((isKeyPressed(1048832) && (seat == 1 || seat == 3) || isKeyPressed(524352) && (seat == 0 || seat == 2))
										&& pos < players[i].board.size - 7)
								{
									tableCards[i] = tableCards[i].next;
									layoutSlot(i);
								}
							}

							redrawFlags |= 4;
						}
						break stateDone;
					case 18:
						// The pick grid has 7 columns (x 28..130 in steps of 17) and 2 rows (y 75
						// and 116), giving 14 cards, and moves wrap around. Input opens only once
						// currentTurn, counting up 2 per tick, reaches 28.
						if (currentTurn >= 28)
						{
							if (isKeyPressed(262160))
							{
								animFrame -= 17;

								if (animFrame < 28)
								{
									animFrame = 130;
								}
							}
							else if (isKeyPressed(524352))
							{
								animFrame += 17;

								if (animFrame > 130)
								{
									animFrame = 28;
								}
							}
							else if (isKeyPressed(131076))
							{
								animIndex -= 41;

								if (animIndex < 75)
								{
									animIndex = 116;
								}
							}
							else if (isKeyPressed(1048832))
							{
								animIndex += 41;

								if (animIndex > 116)
								{
									animIndex = 75;
								}
							}
							else if (isKeyPressed(2097184))
							{
								glideCard(activeSlot.head, animFrame, animIndex, seatLayout[players[0].extra][4] - 8, 163);
								setSubState((byte)19);
							}

							if (isKeyPressed(1966420))
							{
								redrawFlags |= 0xFF;
							}
							break stateDone;
						}

						currentTurn += 2;
						redrawFlags |= 0xFF;
						break stateDone;
					case 19:
						if (hoverCard != null)
						{
							if (!easeToTarget(2))
							{
								hoverCard = null;
								bannerAnimator.play(0, false);

								Node tmp = activeSlot.head;

								// 각 자리 방향으로 카드를 놓는다
								for (int i=0; i<playerCount; i++)
								{
									byte seat = players[i].extra;
									// Each player's card is turned and laid against that player's
									// own edge: bottom (y 163), top (y 0), left (x 0) or right (x
									// 159).
									tmp.setFlags(true, false);

									if (seat == 0)
									{
										tmp.setPosition(seatLayout[seat][0] - 8, 163);
									}

									if (seat == 2)
									{
										tmp.setPosition(seatLayout[seat][0] - 8, 0);
									}

									if (seat == 1)
									{
										tmp.setPosition(0, seatLayout[seat][1] - 15);
									}

									if (seat == 3)
									{
										tmp.setPosition(159, seatLayout[seat][1] - 15);
									}

									tmp = tmp.next;
								}
							}
							break stateDone;
						}

						bannerAnimator.update();

						if (bannerAnimator.finished)
						{
							pickFirstPlayer();
						}
						break stateDone;
					case 20:
						if (handleInput())
						{
							if (moveRules[difficulty][0] == 1 && gameMode == -1)
							{
								promptPlayer();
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

							if (loadPhase == 0)
							{
								boolean unlocked = false;

								// << binds looser than +, so this tests bit confirmResult+1, which is
								// bit 4 for row 3.
								if (confirmResult == 3 && canUnlock(confirmResult + 1, shopPrice, shopBalance) && (shopRow & 1 << confirmResult + 1) == 0)
								{
									unlocked = true;
									confirmResult = 7;
									confirmChoice = 0;
								}

								if (confirmResult == 6 && confirmChoice == 4 && shopStock[confirmResult][confirmChoice] == 2 && (shopRow & 0x80) == 0)
								{
									shopRow |= 0x80;
									unlocked = true;
									confirmResult = 7;
									confirmChoice = 1;
								}

								screen = unlocked ? 5 : 1;
							}
							else
							{
								screen = 3;
							}

							beginLoading(screen);
							return;
						}
						break stateDone;
					case 22:
					{
						int b = 0;
						int m;
						int v;

						if (hardMode)
						{
							int n1 = players[0].turns + players[2].turns;
							int n2 = players[1].turns + players[3].turns;

							m = n1 > n2 ? n1 : n2;
							// A team tie splits the prize four ways; otherwise it splits between
							// the two team members.
							v = n1 == n2 ? 4 : 2;
						}
						else
						{
							int n = players[totalScores[0]].turns;

							// In difficulty 6 and 7 the match is decided by the score of the last
							// player in totalScores instead of the first.
							m = (difficulty != 6 && difficulty != 7) ? n : players[totalScores[playerCount - 1]].turns;
							v = 1;

							for (int i=1; i<playerCount && players[totalScores[i]].turns == n; i++)
							{
								v++;
							}
						}

						// Until m reaches animTick another game starts, and the prize and
						// dialog below are skipped.
						if (m < animTick)
						{
							startGame();
							break stateDone;
						}

						if (hardMode)
						{
							// In the bonus round seats 0+2 and 1+3 score as teams. The human
							// (index 0) finishing in the last two places of totalScores counts as the
							// losing team, with rank playerCount-1.
							if (totalScores[2] == 0 || totalScores[3] == 0)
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
								if (difficulty != 6 && difficulty != 7 ? players[0].turns < players[i].turns : players[0].turns > players[i].turns)
								{
									b++;
								}
							}
						}

						int d = 0;

						if (loadPhase == 0)
						{
							// The prize is split by the tie count. For example, bonusPayout 100 with
							// 4 players and two tied leaders gives 100*4/2 = 200. It is added to
							// shopPrice only when the human ranks first (b == 0).
							d = bonusPayout(confirmResult, confirmChoice) * playerCount / v;

							if (b == 0)
							{
								shopPrice += d;
							}

							upgradeItem((byte)b);
						}

						String fmt[] = new String[1 + playerCount];
						fmt[0] = formatNumber(d);

						for (int i=0; i<playerCount; i++)
						{
							fmt[1 + i] = players[totalScores[i]].name;
						}

						titleText = formatText(getText(4021 + v - 1), fmt);
						titleText += "\n" + formatText(getText(4072), new String[]{formatNumber(shopPrice), formatNumber(shopBalance)});
						titleText = largeFont.wrapText(titleText, 160);

						setPortrait(backgroundOffset);
						showDialog("", 0, 9, 176, 176, 9, (byte)0, 0);
						setSubState((byte)21);
						break stateDone;
					}
					case 23:
						refreshHands();

						if (moveRules[difficulty][0] == 1 && gameMode == -1)
						{
							finishTurn();
							break stateDone;
						}

						pickFirstPlayer();
						break stateDone;
					case 24:
						if (handleInput())
						{
							nextSubState();
						}
						break stateDone;
					case 25:
						if (handleInput())
						{
							if (menuIndex != 0)
							{
								setSubState((byte)2);
							}
							else
							{
								turnStarted = true;

								saveProfile();

								// Five flag fields sit 8 bits apart, starting at bits 10, 18, 26,
								// 34 and 42, with one bit per difficulty 0..7 (moveRules has 8
								// rows). The 1L literal is required: at difficulty 7 the top shift
								// is 49, and an int shift would wrap that modulo 32 and clear the
								// wrong bit.
								turnStartTime &= ~(1L << (10 + difficulty));
								turnStartTime &= ~(1L << (18 + difficulty));
								turnStartTime &= ~(1L << (26 + difficulty));
								turnStartTime &= ~(1L << (34 + difficulty));
								turnStartTime &= ~(1L << (42 + difficulty));

								if (difficulty == 6)
								{
									turnStartTime &= ~0x100L;
									turnStartTime &= ~0x200L;
								}

								showHintOnce(dealerHand == null ? 34 : 10);
								setSubState((byte)24);
								queueSubState((byte)2);
							}
						}
						break stateDone;
					default:
						break stateDone;
				}

				// This code is reached only from cases 0 and 1. It decides the active player's
				// next step: play a card, draw, or pass.
				System.gc();

				if (loadPhase == 0)
				{
					fillStateBuffer();

					// A record is saved when there is no dealer card yet and the human holds
					// exactly bombCount cards.
					if (dealerHand == null && players[0].board.size == bombCount)
					{
						saveStateRecord();
					}
				}

				if (currentPlayer.markCandidates())
				{
					if (currentPlayerIndex == 0)
					{
						selectedCard = lastPiece != null ? lastPiece : tableCards[0];
						setDialogIds(-1, canRaise(true) ? 4000 : 0);

						if (dealerHand == null || !showHintOnce(10) && !showHintOnce(5))
						{
							setSubState((byte)2);
						}
						else
						{
							setSubState((byte)24);
							queueSubState((byte)2);
						}
					}
					else
					{
						// A computer player picks its card here and then waits out the delay of
						// state 15.
						selectedCard = currentPlayer.chooseMove();
						passCounter = selectedCard.mark;
						setSubState((byte)15);
						queueSubState((byte)5);
					}
				}
				else if (canRaise(false))
				{
					roundNumber = 5;
					setSubState((byte)15);

					if (currentPlayerIndex == 0 && showHintOnce(18))
					{
						queueSubState((byte)24);
					}
					else if (lastPlayer == 0 && tryBonusEvent(currentPlayerIndex, (byte)1, false))
					{
						queueSubState((byte)13);
					}

					queueSubState((byte)7);
				}
				else
				{
					// This is a pass. Once every player has passed in a row, a new turn starts
					// with the chosen player.
					leadPlayer++;
					autoPlay = true;

					if (leadPlayer >= playerCount)
					{
						gameMode = pickNextPlayer();
						layoutRound();
					}
					else
					{
						if (currentPlayerIndex == 0 && showHintOnce(26))
						{
							setSubState((byte)24);
						}
						else
						{
							tryBonusEvent(
								currentPlayerIndex, (byte)6,
								true
							);
							setSubState((byte)13);
							redrawFlags = 0;
						}

						queueSubState((byte)0);
					}
				}

				lastTickTime = -1L;
			}

			if (previousSubState <= 16)
			{
				// hintTimer stays at 0 only while focusIndex's gesture is running, because a
				// failed pick resets it to 200. The else branch depends on this when it indexes
				// playerAnimators[focusIndex].
				if (hintTimer > 0)
				{
					hintTimer--;

					if (hintTimer == 0)
					{
						// Only computer seats 1..playerCount-1 are picked. If the seat is acting
						// or focused, or any seat is busy, it retries after 200 ticks.
						focusIndex = (byte)randomRange(1, playerCount - 1);

						if (focusIndex != currentPlayerIndex && focusIndex != hintIndex && playerFlags == 0)
						{
							byte t = players[focusIndex].extra;
							playerAnimators[focusIndex].play(3, false);
							playerAnimators[focusIndex].setPosition(
								seatLayout[t][0],
								seatLayout[t][1]
							);
							playerFlags |= 1 << focusIndex;
							redrawFlags |= 0x200;
						}
						else
						{
							hintTimer = 200;
							focusIndex = -1;
						}
					}
				}
				else
				{
					if (playerAnimators[focusIndex].finished)
					{
						// The next idle gesture comes after 200..500 ticks.
						hintTimer = randomRange(200, 500);
						playerFlags &= ~(1 << focusIndex);
						redrawFlags |= 0x200;
						focusIndex = -1;
					}
					else
					{
						redrawFlags |= 0xFF;
						playerAnimators[focusIndex].update();
					}
				}

				if (currentPlayerIndex != 0 && !forceStop)
				{
					lastPiece = resolveCardPositions(lastPiece);
				}
			}

			// The shake decays by flipping sign each tick and dropping by one on the positive
			// side. Starting from 4 it runs -4, 3, -3, 2, -2, 1, -1, 0, so one shake lasts eight
			// ticks.
			winnerIndex = -winnerIndex;

			if (winnerIndex > 0)
			{
				winnerIndex--;
			}

			scoreIndex--;

			if (anyKeyPressed())
			{
				scoreX = lastKeyCode;
				scoreIndex = 5;
				return;
			}
		}

		// 그리기
		else if (event == 3)
		{
			if ((0x200 & redrawFlags) == 512)
			{
				paintUnits(bufferGraphics);

				if (previousSubState > 16 && focusIndex > 0)
				{
					playerAnimators[focusIndex].draw(bufferGraphics);
				}

				if (previousSubState == 17 || previousSubState == 21)
				{
					drawHatching(bufferGraphics);
				}

				if (previousSubState == 18)
				{
					drawHatching(bufferGraphics);

					String t = largeFont.wrapText(
						getText(4025), 174
					);
					largeFont.drawTextAligned(bufferGraphics, t, 88, 65, 33, 0);
					drawDialogs(bufferGraphics);
				}
			}

			// The paint pass shifts the back buffer by winnerIndex and forces a full redraw. The
			// opposite translate at the end must stay paired with this one, or every later frame
			// is drawn offset.
			if (winnerIndex != 0)
			{
				backBuffer.translate(0, winnerIndex);
				redrawFlags |= 0xFF;
			}

			// When all low 8 redraw bits are set, the frame is fully redrawn over the background.
			// Paths that need the full background without this flag draw it themselves.
			boolean c = (0xFF & redrawFlags) == 255;

			if (c)
			{
				backBuffer.drawImage(bufferImage, 0, 0, 0);
			}

			// Cases that leave with break paintDone skip the shared drawing of the human hand and
			// the flying card after the switch. Cases 10 (human turn) and 11 fall into it.
			paintDone:
			{
				switch (previousSubState)
				{
					case 2:
						paintUnit(backBuffer, currentPlayerIndex, 2303);

						if (!effectAnimator.finished)
						{
							effectAnimator.draw(backBuffer);
						}
						scoreAnimator.draw(backBuffer);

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
						backBuffer.translate(bottomY, iconX);

						if (previousSubState == 3)
						{
							Node tmp = itemSlots[passCounter].tail;

							if (tmp == null)
							{
								tmp = dealerHand;
							}
							bannerAnimator.draw(backBuffer);

							for (int i=0; i<bonusCount; i++)
							{
								if ((selectedCard.mark & 1 << i) != 0)
								{
									slotAnimators[i].draw(backBuffer);
								}
							}

							// The card already in the chosen slot, or dealerHand if the slot is
							// empty, is drawn over the markers. It is clipped to that slot's 17x31
							// or 31x17 cell, with the orientation taken from bit 0 of column 2.
							if (rectsOverlap(slotLayout[passCounter][0], slotLayout[passCounter][1], slotLayout[passCounter][2], tmp.x, tmp.y))
							{
								if ((slotLayout[passCounter][2] & 1) != 0)
								{
									backBuffer.clipRect(slotLayout[passCounter][0], slotLayout[passCounter][1], 17, 31);
								}
								else
								{
									backBuffer.clipRect(slotLayout[passCounter][0], slotLayout[passCounter][1], 31, 17);
								}

								paintCard(backBuffer, tmp);
							}
						}
						else
						{
							// 깜빡이는 회전 표시
							if (tickCount % 6 >= 3)
							{
								int xa = hoverCard.x - 7;
								int xb;
								int h;

								if ((hoverCard.flags & 1) != 0)
								{
									xb = hoverCard.x + 15 + 7;
									h = 15;
								}
								else
								{
									xb = hoverCard.x + 29 + 7;
									h = 7;
								}

								int ya = hoverCard.y + h;

								iconSprites.drawSprite(backBuffer, 16, xa, ya, 0, 0, 0);
								iconSprites.drawSprite(backBuffer, 18, xb, ya, 0, 0, 0);
							}
						}

						backBuffer.translate(-bottomY, -iconX);
						backBuffer.setClip(0, 0, 176, 195);
						break paintDone;
					}
					case 9:
					{
						if (!c)
						{
							backBuffer.drawImage(bufferImage, 0, 0, 0);
						}

						Animator e = playerAnimators[currentPlayerIndex];

						if (hoverCard != null && e.frameIndex >= lastPlayValue)
						{
							if (bonusCount == 8 && (passCounter == 1 || passCounter == 3 || passCounter == 7 || passCounter == 5) && itemSlots[passCounter].size == 0)
							{
								paintCardSide(backBuffer, hoverCard, passCounter);
							}
							else{
								paintCard(backBuffer, hoverCard);
							}
							
						}

						if (e.finished)
						{
							paintUnit(
								backBuffer, currentPlayerIndex,
								currentPlayerIndex == 0 ? 255 : 1
							);
						}
						else
						{
							if (currentPlayerIndex == 0)
							{
								if (e.animId == 0)
								{
									paintUnit(backBuffer, currentPlayerIndex, 1279);
								}
								else
								{
									paintUnit(backBuffer, currentPlayerIndex, 767);
								}
							}

							e.draw(backBuffer);
						}

						if (currentPlayer.extra == 2)
						{
							paintHud(backBuffer, 255);
						}
						break paintDone;
					}
					case 10:
						if (currentPlayerIndex != 0)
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
							backBuffer.drawImage(bufferImage, 0, 0, 0);
						}

						if ((playerFlags & 1 << hintIndex) != 0)
						{
							playerAnimators[hintIndex].draw(backBuffer);
						}
						else
						{
							paintUnit(
								backBuffer, hintIndex, 1 | (hintIndex == 0 ? 4 : 0)
							);
						}

						if (players[hintIndex].extra == 2)
						{
							paintHud(backBuffer, 255);
						}

						if (blinkCount < 4)
						{
							// 말풍선이 펼쳐지는 중
							int w = panelW * blinkCount / 4;
							int h = panelH * blinkCount / 4;
							// For example, panelW 100 at blinkCount 2 gives w 50, placed 25 in from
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

							switch (players[hintIndex].extra)
							{
								case 0:
									iconSprites.drawSprite(
										backBuffer, 8, panelX + (panelW >> 1), panelY + panelH, 0, 0, 0
									);
									break;
								case 1:
									iconSprites.drawSprite(
										backBuffer, 5, panelX, panelY + (panelH >> 1), 0, 0, 0
									);
									break;
								case 2:
									iconSprites.drawSprite(
										backBuffer, 7, panelX + (panelW >> 1), panelY, 0, 0, 0
									);
									break;
								case 3:
									iconSprites.drawSprite(
										backBuffer, 6, panelX + panelW, panelY + (panelH >> 1), 0, 0, 0
									);
									break;
								default:
									break;
							}

							largeFont.drawText(
								backBuffer, statusText, panelX + 5, panelY + 5, 0x14
							);
						}

						lastTickTime = -1L;
						break paintDone;
					case 14:
					{
						if (currentTurn <= 0)
						{
							paintTable(backBuffer);
							break paintDone;
						}

						backBuffer.setClip(16, 16, 144, 135);
						paintBackground(backBuffer);

						// dealerHand is drawn beneath the slot's cards for selectedCount 3 and for 4
						// (8 slots) or 1 (otherwise). It is drawn above them for 0 and 2.
						if (selectedCount == 3 || selectedCount == (bonusCount == 8 ? 4 : 1))
						{
							paintCard(backBuffer, dealerHand);
						}

						Node tmp = itemSlots[selectedCount].head;

						while (tmp != null)
						{
							if (tmp.colour < currentTurn - 1)
							{
								paintCard(backBuffer, tmp);
							}
							tmp = tmp.next;
						}

						if (selectedCount != 2)
						{
							if (selectedCount == 0)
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
							paintUnit(backBuffer, i, ((playerFlags & 1 << i) != 0 ? 0 : 1) | 4);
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
							paintDialog(bufferGraphics);
							redrawFlags |= 2;
						}

						if ((4 & redrawFlags) == 4)
						{
							for (int i=0; i<playerCount; i++)
							{
								paintHand(bufferGraphics, i, 7);
							}
						}

						if ((2 & redrawFlags) != 2 && (4 & redrawFlags) != 4)
						{
							break paintDone;
						}

						backBuffer.drawImage(bufferImage, 0, 0, 0);

						// 손패가 넘칠 때 스크롤 화살표
						for (int i=0; i<playerCount; i++)
						{
							// The arrows use the same 7-card window as the scroll keys in state
							// 17.
							if (players[i].board.size > 7)
							{
								byte seat = players[i].extra;
								boolean horizontal = seat == 2 || seat == 0;
								boolean hasPrev = tableCards[i].prev != null;
								boolean hasMore = players[i].board.indexOf(tableCards[i]) + 7 < players[i].board.size;

								if (hasPrev)
								{
									iconSprites.drawSprite(backBuffer, horizontal ? 16 : 20, seatLayout[seat][6], seatLayout[seat][7], 0, 0, 0);
								}

								if (hasMore)
								{
									iconSprites.drawSprite(backBuffer, horizontal ? 18 : 22, seatLayout[seat][8], seatLayout[seat][9], 0, 0, 0);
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
								for (int x=28; x<=130 && i<currentTurn; i++, x+=17)
								{
									// The card under the cursor is raised 5 px. Cards appear one
									// index at a time while the index is below currentTurn.
									if (x == animFrame && y == animIndex && currentTurn >= 28)
									{
										buttonSprites.drawFrameAt(
											backBuffer, 2, x, y - 5, 0
										);
									}
									else
									{
										buttonSprites.drawFrameAt(
											backBuffer, 2, x, y, 0
										);
									}
								}
							}
						}
						break paintDone;
					case 19:
					case 20:
						if (previousSubState == 19 || c)
						{
							if (!c)
							{
								backBuffer.drawImage(bufferImage, 0, 0, 0);
							}

							if (moveRules[difficulty][0] == 1 && gameMode == -1)
							{
								if (hoverCard != null)
								{
									buttonSprites.drawFrameAt(backBuffer, 2, animFrame, animIndex, 0);
								}
								else
								{
									Node tmp = activeSlot.head;

									for (int i=0; i<playerCount; i++)
									{
										if (bannerAnimator.frameIndex >= 1)
										{
											paintCard(backBuffer, tmp);
										}
										else
										{
											bannerAnimator.setPosition(tmp.x, tmp.y);
											bannerAnimator.draw(backBuffer);
										}
										tmp = tmp.next;
									}
								}
							}
						}

						if (previousSubState == 20)
						{
							paintDialog(backBuffer);
						}
						break paintDone;
					case 21:
					{
						boolean b = (2 & redrawFlags) == 2;
						paintDialog(backBuffer);

						if (menuTop >= 4)
						{
							if (tickCount % 6 == 0 || b)
							{
								int y = 30;

								for (int i=0; i<playerCount; i++)
								{
									MoveSolver v = players[totalScores[i]];

									smallFont.drawTextAligned(
										backBuffer, v.name, 58, y, 0, 0
									);
									smallFont.drawTextAligned(
										backBuffer, String.valueOf(v.turns),
										168, y, 8, 0
									);
									y += smallFont.lineSpacing;
								}
							}

							// The highlighted row shakeX blinks, showing for 3 frames out of every
							// 6.
							if (tickCount % 6 >= 3)
							{
								backBuffer.setClip(
									58, 30 + shakeX * smallFont.lineSpacing,
									111, smallFont.lineSpacing
								);
								fillTop(backBuffer, 195);
								backBuffer.setClip(0, 0, 176, 195);
							}

							if (b)
							{
								largeFont.drawText(backBuffer, titleText, 88, 142, 3);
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
					backBuffer.drawImage(bufferImage, 0, 0, 0);
				}

				if (currentPlayerIndex == 0)
				{
					paintUnit(backBuffer, currentPlayerIndex, 2303);
				}

				if (effectAnimator.finished)
				{
					// When flag 4 is set, the flying card belongs to a computer seat and is drawn
					// face down.
					if ((hoverCard.flags & 4) != 0)
					{
						paintCardBack(backBuffer, hoverCard);
					}
					else
					{
						paintCard(backBuffer, hoverCard);
					}
				}
				else
				{
					effectAnimator.draw(backBuffer);
					paintHud(backBuffer, 2);
				}

				lastTickTime = -1L;
			}

			if (previousSubState <= 16)
			{
				if (focusIndex > 0)
				{
					playerAnimators[focusIndex].draw(backBuffer);

					if (players[focusIndex].extra == 2)
					{
						paintHud(backBuffer, 255);
					}
				}

				if (currentPlayerIndex != 0)
				{
					paintUnit(backBuffer, 0, 2303);
				}
			}

			if (winnerIndex != 0)
			{
				backBuffer.translate(0, -winnerIndex);
				return;
			}
		}
		else
		{
			// Event 0 marks the game as suspended and restarts it. Event 1 loads resources, sets
			// up the round and saves a record.
			if (event == 0)
			{
				newRecord = true;
				startGame();
				return;
			}

			if (event == 1)
			{
				releaseAssets();
				saveProgress();
				saveStateRecord();
			}
		}
	}

	/**
	 * Sizes the per-player and per-column arrays and builds the animators. players and at least
	 * playerCount entries of characterSprites must already exist. Total score and round points are zeroed
	 * here, so this starts a new match, not just a new round.
	 */
	private static void initBoard()
	{
		deckOrder = new byte[bonusCount];
		playerScores = new int[3];
		slotLayout = new int[bonusCount][4];
		roundScores = new int[playerCount];
		totalScores = new int[playerCount];
		tableCards = new Node[playerCount];

		gameMode = -1;

		playerAnimators = new Animator[playerCount];
		for (int i = 0; i < playerCount; i++)
		{
			playerAnimators[i] = new Animator(characterSprites[i]);
			MoveSolver p = players[i];
			players[i].turns = 0;
			p.score = 0;
		}
		effectAnimator = new Animator(iconSprites);
		bannerAnimator = new Animator(buttonSprites);
		scoreAnimator = new Animator(commonSprites);

		scoreAnimator.play(4, true);

		slotAnimators = new Animator[bonusCount];
		for (int i = 0; i < bonusCount; i++)
		{
		    slotAnimators[i] = new Animator(iconSprites);
		}
		prevPageAnimator = new Animator(iconSprites);
		nextPageAnimator = new Animator(iconSprites);
		prevPageAnimator.play(2, true);
		nextPageAnimator.play(3, true);
	}

	/**
	 * Starts a round. It either restores the single pending snapshot in backupData or shuffles a
	 * fresh stock. resetRoundState runs first and needs tableCards from initBoard.
	 */
	private static void startGame()
	{
		resetRoundState();

		itemSlots = new Board[bonusCount];
		for (int i = 0; i < bonusCount; i++)
		{
			itemSlots[i] = new Board();
			deckOrder[i] = -1;
		}
		activeSlot = new Board();
		for (int i = playerCount; --i >= 0;)
		{
			players[i].board = new Board();
			players[i].score = 0;
			roundScores[i] = players[i].turns;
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
		rightButtonX = 88;
		leftButtonX = 88;
		buttonWidth = 83;
		buttonY = 83;
		textAlign = 0;
		iconX = 0;
		iconY = 0;
		bottomY = 0;

		roundNumber = 30;
		musicEnabled = true;
		forceStop = false;
		cardsToPlay = 0;
		playerFlags = 0;
		winnerIndex = 0;
		hintTimer = GameCanvas.randomRange(200, 500);
		focusIndex = -1;
		setDialogIds(4006, 0);
		playSound(27);
		layoutSlot(0);
		redrawFlags |= 512;
		setSubState((byte) 15);

		if (showHintOnce(4))
		{
			queueSubState((byte) 24);
		}

		// resume a saved round
		if (loadPhase == 0 && backupData != null)
		{
			// Snapshot layout, read in this order. First, one byte each for active player,
			// consecutive turns, actions taken, roundWinner and the hard-mode flag. Then, per
			// player, two shorts (round points, score) and that hand's slot list. Then the stock
			// list. Then one tile index for the centre tile, where a negative value means none.
			// Then, per column, a count followed by tile indices, each with an extra flags byte
			// when isBlackjack is true.
			int i = 0;

			currentPlayerIndex = backupData[i++];
			leadPlayer = backupData[i++];
			lastPlayer = backupData[i++];
			roundWinner = backupData[i++];

			autoPlay = (backupData[i++] == 1);

			for (int j = 0; j < playerCount; j++)
			{
				players[j].score = GameCanvas.readShort2(backupData, i);
				i += 2;
				players[j].turns = GameCanvas.readShort2(backupData, i);
				i += 2;
				roundScores[j] = players[j].turns;

				i = readSlot(backupData, i, players[j].board);
			}

			i = readSlot(backupData, i, activeSlot);

			int countInSlot;

			// Dealing has to happen before tiles are placed back onto the board.
			setCardState(mode, roundWinner);

			if ((countInSlot = backupData[i++]) >= 0)
			{
				Node buttonCard = cards[countInSlot];

				computeSlotTarget(-1, playerScores, null);
				applyStep(buttonCard, -1, deckOrder, playerScores);
				placeCard(buttonCard, -1);
			}

			for (int j = 0; j < bonusCount; j++)
			{
				countInSlot = backupData[i++];
				for (int k = 0; k < countInSlot; k++)
				{
					int n2;
					Node buttonCard = cards[backupData[i++]];

					if (isBlackjack(buttonCard))
					{
						n2 = backupData[i++];
						buttonCard.flags = (byte) n2;
					}
					computeSlotTarget(j, playerScores, buttonCard);
					applyStep(buttonCard, j, deckOrder, playerScores);
					placeCard(buttonCard, j);
				}
			}

			// Dropped so that the snapshot is consumed only once. A later startGame deals a new
			// round.
			backupData = null;
			tableCards[0] = players[0].board.head;

			currentPlayer = players[currentPlayerIndex];
			layoutSlot(0);

			lastPiece = tableCards[0];
			queueSubState((byte) 1);
			roundNumber = 1;
		}
		else
		{
			setCardState(mode, (byte) -1);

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
				activeSlot.add(cards[array[i]], 0);
			}
			leadPlayer = 0;
			lastPlayer = 0;
			if (moveRules[difficulty][0] != 1)
			{
				promptPlayer();
			}
			else
			{
				if (gameMode == -1)
				{
					animFrame = 79;
					animIndex = 75;

					currentTurn = 0;
					layoutSlot(0);

					queueSubState((byte) 18);
				}
				else
				{
					promptPlayer();
				}
			}
		}
	}

	/**
	 * moveRules[difficulty][0] picks the opening rule. 0 means highest double, 1 means a draw from
	 * the stock, and any other value means the highest hand total. A preset gameMode overrides
	 * all three.
	 */
	private static void pickFirstPlayer()
	{
		int hintId = 42 + difficulty;
		int openerHintId = 34 + difficulty;
		choose:
		{
			if (gameMode < 0)
			{
				if (moveRules[difficulty][0] == 0)
				{
					// the player holding the highest double starts
					Node best = null;
					currentPlayerIndex = -1;
					for (byte p = 0; p < playerCount; p++)
					{
						Node tile = players[p].findBest();
						if (best == null && tile != null || tile != null && tile.valueA > best.valueA)
						{
							best = tile;
							currentPlayerIndex = p;
						}
					}
					if (best == null)
					{
						// nobody holds a double: swap the first double of the stock into player 1's hand
						Node tile = activeSlot.head;
						// Needs at least one double in the stock and at least two players, because
						// the swap goes into players[1].
						while (tile.valueA != tile.valueB)
						{
							tile = tile.next;
						}
						activeSlot.remove(tile);
						Node swapped = players[1].board.head;
						players[1].board.remove(swapped);
						players[1].board.add(tile, 1);
						activeSlot.add(swapped, 0);
						currentPlayerIndex = 1;
					}
				}
				else
				{
					if (moveRules[difficulty][0] == 1)
					{
						// each player draws from the stock; the highest tile starts
						Node tile = activeSlot.head;
						// The first playerCount stock tiles are compared without being removed. A
						// higher pip sum wins, and a tie goes to the higher end. A full tie keeps
						// the earlier player.
						int bestSum = -1;
						int bestHigh = -1;
						for (byte p = 0; p < playerCount; p++)
						{
							int sum;
							if ((sum = tile.valueA + tile.valueB) > bestSum)
							{
								bestSum = sum;
								bestHigh = Math.max(tile.valueA, tile.valueB);
								currentPlayerIndex = p;
							}
							else
							{
								int high;
								if (sum == bestSum && (high = Math.max(tile.valueA, tile.valueB)) > bestHigh)
								{
									bestHigh = high;
									currentPlayerIndex = p;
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
						for (Node tile = players[p].board.head; tile != null; tile = tile.next)
						{
							total += tile.valueA + tile.valueB;
						}
						// On an equal total, the first tile of the current leader that outweighs
						// some tile of p is exchanged. The lead then passes to p, and bestTotal is
						// adjusted by the difference.
						if (total == bestTotal)
						{
							Node mine = players[currentPlayerIndex].board.head;
							while (mine != null && currentPlayerIndex != p)
							{
								Node theirs = players[p].board.head;
								while (theirs != null)
								{
									if (mine.valueA + mine.valueB <= theirs.valueA + theirs.valueB)
									{
										theirs = theirs.next;
										continue;
									}
									players[currentPlayerIndex].board.remove(mine);
									players[p].board.remove(theirs);
									players[currentPlayerIndex].board.add(theirs, 1);
									players[p].board.add(mine, 1);
									bestTotal = bestTotal + mine.valueA + mine.valueB - theirs.valueA - theirs.valueB;
									currentPlayerIndex = p;
									break;
								}
								mine = mine.next;
							}
						}
						else if (total > bestTotal)
						{
							bestTotal = total;
							currentPlayerIndex = p;
						}
					}
				}
			}
			else
			{
				currentPlayerIndex = gameMode;
				hintId = 7;
			}
		}
		currentPlayer = players[currentPlayerIndex];
		// turnStartTime works as a bitmask of hints already shown. The shift must be on a long
		// because hint ids reach bit 49. The dialog is skipped once the hint has been seen, and
		// for the human opener the extra opener hint must also have been seen.
		if ((turnStartTime & 1L << hintId) != 0L && ((turnStartTime & 1L << openerHintId) != 0L || currentPlayerIndex != 0 || gameMode != -1))
		{
			if (moveRules[difficulty][0] == 1 && gameMode == -1)
			{
				promptPlayer();
				return;
			}
			finishTurn();
			return;
		}
		String text = format(itemIconIds[hintId], new String[] {currentPlayer.name});
		// The bit is set before the dialog opens, so each hint is shown at most once.
		turnStartTime |= 1L << hintId;
		if (text.charAt(0) == '.')
		{
			text = new StringBuffer().append("|").append(text).toString();
		}
		if (currentPlayerIndex == 0 && gameMode == -1)
		{
			String extra = getText(itemIconIds[openerHintId]);
			turnStartTime |= 1L << openerHintId;
			if (extra.length() > 0)
			{
				text = new StringBuffer().append(text).append("\n").append(extra).toString();
			}
		}
		loadingProgress = backgroundOffset;
		showDialog(text, 0, 42, 176, 110, 9, (byte) 0, 3);
		tableCards[0] = players[0].board.head;
		layoutSlot(0);
		forceSubState((byte) 20);
	}

	private static void promptPlayer()
	{
		if (moveRules[difficulty][0] == 1 && gameMode == -1)
		{
			forceSubState((byte) 23);
		}
		else
		{
			queueSubState((byte) 23);
		}
	}

	private static void finishTurn()
	{
		tableCards[0] = players[0].board.head;
		layoutSlot(0);

		lastPiece = tableCards[0];
		setSubState((byte) 1);
	}

	/**
	 * Clears all per-round references and resets every tile. tableCards must already be allocated.
	 */
	private static void resetRoundState()
	{
		tableCards[0] = null;
		hoverCard = null;
		selectedCard = null;
		dealerHand = null;
		itemSlots = null;
		activeSlot = null;
		currentPlayer = null;
		for (int i = 0; i < playerCount; i++)
		{
			players[i].board = null;
		}
		for (int i = 0; i < cards.length; i++)
		{
			cards[i].reset();
		}

		initialized = false;
	}

	private static void releaseAssets()
	{
		// Must run before players is nulled, because resetRoundState walks players.
		resetRoundState();

		deckOrder = null;
		playerScores = null;
		slotLayout = null;
		players = null;
		roundScores = null;
		totalScores = null;
		background = null;
		backgroundOffset = 0;

		playerAnimators = null;
		effectAnimator = null;
		bannerAnimator = null;
		scoreAnimator = null;
		slotAnimators = null;
		prevPageAnimator = null;
		nextPageAnimator = null;

		if (buttonSprites != null)
		{
			buttonSprites.dispose();
		}
		if (iconSprites != null)
		{
			iconSprites.dispose();
		}
		if (numberSprites != null)
		{
			numberSprites.dispose();
		}
		if (effectSprites != null)
		{
			effectSprites.dispose();
		}
		if (characterSprites != null)
		{
			for (int i = 0; i < characterSprites.length; i++)
			{
				if (characterSprites[i] != null)
				{
					characterSprites[i].dispose();
				}
			}
		}
		buttonSprites = null;
		iconSprites = null;
		numberSprites = null;
		effectSprites = null;

		titleText = null;
		characterSprites = null;
	}

	private static void paintUnits(Graphics Graphics)
	{
		paintBackground(Graphics);
		paintTable(Graphics);

		for (int i = 0; i < playerCount; i++)
		{
			// The human hand is drawn only while that player is active or once previousSubState is past
			// 16. Busy players get cards and score only (6). Player 0 also gets labels (1) but
			// with the right button suppressed (512).
			if (i != 0 || i == currentPlayerIndex || previousSubState > 16)
			{
				if ((playerFlags & 1 << i) != 0)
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
		int[] spots = seatLayout[players[i].extra];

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
				// At most seven tiles of the human hand are visible from tableCards[0]. The slot is
				// one shorter while a tile is animating out on previousSubState 9.
				int count = 7;
				if (((previousSubState == 9 && i == currentPlayerIndex) && hoverCard != null))
				{
					count--;
				}

				paintHand(Graphics, i, count);
			}
			else if (players[i].board.size > 0)
			{
				// Opponent hands show as up to nine bars, whatever their real size.
				paintStackBars(Graphics, spots[10], spots[11], players[i].extra == 2, players[i].board.size < 9 ? players[i].board.size : 9);
			}
		}

		if ((flags & 1) != 0)
		{
			if (i == 0)
			{
				if ((flags & 1024) == 0)
				{
					characterSprites[i].drawSprite(Graphics, 0, scoreDelta, 195, 0, 0, 0);
					drawDigitSprite(Graphics, charIndex, scoreDelta, 195);
				}

				if ((flags & 512) == 0)
				{
					characterSprites[i].drawSprite(Graphics, 1, bonusTotal, 195, 0, 0, 0);
				}

				if (!forceStop)
				{
					// This arrow means the window has scrolled past the first tile.
					if (tableCards[i] != players[i].board.head)
					{
						prevPageAnimator.setPosition(spots[6], spots[7]);
						prevPageAnimator.draw(Graphics);
					}

					// This marker means more than seven tiles remain from the window start onward.
					if (players[i].board.indexOf(tableCards[i]) < players[i].board.size - 7)
					{
						nextPageAnimator.setPosition(spots[8], spots[9]);
						nextPageAnimator.draw(Graphics);
					}
				}

				if (musicEnabled)
				{
					drawDialogs(Graphics);
				}
			}
			else
			{
				characterSprites[i].drawSprite(Graphics, 0, spots[0], spots[1], 0, 0, 0);
			}
		}

		if ((flags & 4) != 0)
		{
			iconSprites.drawSprite(Graphics, 0, spots[2], spots[3], 0, 0, 0);

		    largeFont.drawText(Graphics, "" + roundScores[i], spots[2], spots[3], 3);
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
			barsPanel = iconSprites;
			i = 6;
			width = trueCount * 4 - 1;
			x -= (width >> 1);
			Graphics.setClip(x, y, width, 3);
		}
		else
		{
			barsPanel = iconSprites;
			i = 5;
			width = trueCount * 4 - 1;
			y -= (width >> 1);
			Graphics.setClip(x, y, 3, width);
		}
		
		barsPanel.drawFrameAt(Graphics, i, x, y, 0);
		Graphics.setClip(0, 0, 176, 195);
	}

	private static void paintHud(Graphics Graphics, int flags)
	{
		if (moveRules[difficulty][2] == 0)
		{
			return;
		}

		if ((flags & 8) != 0)
		{
			iconSprites.drawSprite(Graphics, 1, 22, 3, 0, 0, 0);
		}

		if ((flags & 2) != 0)
		{
			paintStackBars(Graphics, 22, 3, true, activeSlot.size >= 9 ? 9 : activeSlot.size);
		}
	}

	private static void paintCard(Graphics Graphics, Node Button)
	{
		buttonSprites.drawFrameAt(Graphics, Button.direction, Button.x, Button.y, 0);

		if (Button.valueA > 0)
		{
			buttonSprites.drawFrameAt(Graphics, Button.valueA + 14, Button.x1, Button.y1, Button.orientation);
		}

		if (Button.valueB > 0)
		{
			buttonSprites.drawFrameAt(Graphics, Button.valueB + 14, Button.x2, Button.y2, Button.orientation);
		}
	}

	private static void paintCardSide(Graphics Graphics, Node Button, int slotIndex)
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
			glyph1 = Button.valueB;
			glyph2 = Button.valueA;
		}
		else
		{
			glyph1 = Button.valueA;
			glyph2 = Button.valueB;
		}
		
		buttonSprites.drawFrameAt(Graphics, skinIdx, Button.x, Button.y, 0);

		if (glyph1 > 0)
		{
			buttonSprites.drawFrameAt(Graphics, glyph1 + 26, Button.x + row1Offset, Button.y + column1Offset, sideFlip);
		}

		if (glyph2 > 0)
		{
			buttonSprites.drawFrameAt(Graphics, glyph2 + 26, Button.x + row2Offset, Button.y + column2Offset, sideFlip);
		}
	}

	private static void paintCardBack(Graphics Graphics, Node Button)
	{
		int skinToDraw = (Button.flags & 1) != 0 ? 2 : 3;
		buttonSprites.drawFrameAt(Graphics, skinToDraw, Button.x, Button.y, 0);
	}

	private static void paintTable(Graphics Graphics)
	{
		// The table is clipped and shifted by the scroll offset. The matching negative translate
		// has to run before the opponents are painted in screen space.
		Graphics.setClip(16, 16, 144, 135);
		paintBackground(Graphics);

		Graphics.translate(bottomY, iconX);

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
		Graphics.translate(-bottomY, -iconX);

		for (int i = 1; i < playerCount; i++)
		{
			paintUnit(Graphics, i, ((playerFlags & 1 << i) != 0 ? 0 : 1) | (players[i].extra == 2 ? 0 : 4));
		}
		Graphics.setClip(0, 0, 176, 195);
	}

	private static void paintStack(Graphics Graphics, int columnIdx)
	{
		Board stack = itemSlots[columnIdx];

		Node topItem = stack.head;
		while (topItem != null)
		{
			// tiles lying crosswise in the side columns of the eight-row layout
			if (bonusCount == 8 && topItem.colour == 0 && (columnIdx == 1 || columnIdx == 3 || columnIdx == 7 || columnIdx == 5))
			{
				// Tiles whose scrolled y lies outside -15..151 are off the table area and are
				// skipped.
				shakeY = topItem.y + iconX;
				if (shakeY >= -15 && shakeY <= 151)
				{
					paintCardSide(Graphics, topItem, columnIdx);
				}
			}
			else
			{
				shakeY = topItem.y + iconX;
				if (shakeY >= -15 && shakeY <= 151)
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
		Node cur = tableCards[playerIndex];
		while (cur != null && drawn > 0)
		{
			paintCard(Graphics, cur);
			cur = cur.next;
			drawn--;
		}
	}

    private static void layoutSlot(int slotIndex) {
        byte seatType;
        boolean faceUp = (seatType = players[slotIndex].extra) == 2 || seatType == 0;
        // Span in pixels at 17 per card, capped at 7 cards (119), so longer hands show a window
        // that starts at tableCards.
        int count = players[slotIndex].board.size < 7 ? players[slotIndex].board.size * 17 : 7 * 17;
        int originX;
        int originY;
        int stepX;
        int stepY;
        if (faceUp) {
            originX = seatLayout[seatType][4] - (count >> 1);
            stepX = 17;
            stepY = 0;
            originY = seatType == 0 ? 163 : 0;
        } else {
            originX = seatType == 1 ? 0 : 145;
            stepX = 0;
            stepY = 17;
            originY = seatLayout[seatType][5] - (count >> 1);
        }
        if (slotIndex == 0) {
            // Spans under 51 pixels (fewer than 3 cards) keep a fixed edge range of 63 to 113.
            if (count < 51) {
                scoreDelta = 63;
                bonusTotal = 113;
            } else {
                scoreDelta = originX;
                bonusTotal = originX + count;
            }
        }
        Node c=tableCards[slotIndex];
        for (; c != null;c=c.next) {
            c.setPosition(originX, originY);
            c.setFlags(faceUp, false);
            originX += stepX;
            originY += stepY;
        }
    }




    private static void alignCard(Node card, int seat) {
        int targetX;
        int targetY;
        if (seat == 0) {
            // Growing a centred row by one card moves its origin left by about half the 17-pixel
            // step. 9 matches that while the row still has fewer than 7 cards.
            int offset = players[seat].board.size < 7 ? 9 : 0;
            targetX = tableCards[seat].x - offset;
            targetY = tableCards[seat].y;
        } else {
            targetX = seatLayout[players[seat].extra][0] - (card.width >> 1);
            targetY = seatLayout[players[seat].extra][1] - (card.height >> 1);
        }
        glideCard(card, 22 - (card.width >> 1), 3 - (card.height >> 1), targetX, targetY);
    }

    private static void moveCard(Node card, int seat, int targetX, int targetY) {
        int startX;
        int startY;
        if (seat == 0) {
            startY = card.y;
            startX = card.x;
        } else {
            startX = seatLayout[players[seat].extra][0] - (card.width >> 1);
            startY = seatLayout[players[seat].extra][1] - (card.height >> 1);
        }
        glideCard(card, startX, startY, targetX, targetY);
    }

    private static void glideCard(Node card, int fromX, int fromY, int toX, int toY) {
        hoverCard = card;
        animFrame = fromX;
        animIndex = fromY;
        animCounter = toX;
        animDelay = toY;
        hoverCard.setPosition(animFrame, animIndex);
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

    private static void computeSlotTarget(int slot, int[] out, Node moving) {
        if (slot == -1) {
            out[0] = 72;
            out[1] = 75;
            out[2] = 0;
            return;
        }

        int size = itemSlots[slot].size;
        int mode = 0;
        Node anchor = size == 0 ? dealerHand : itemSlots[slot].tail;
        short start = effectSprites.animStart[turnCount + slot];
        short count = effectSprites.animFrameCount[turnCount + slot];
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
        int dx = effectSprites.frameOffsetX[to] - effectSprites.frameOffsetX[from];
        int dy = effectSprites.frameOffsetY[to] - effectSprites.frameOffsetY[from];

        if (effectSprites.frameColumn[to] == 0) {
            mode = 1;
        }

        byte stepFlags;
        if (((stepFlags = effectSprites.frameFlags[to]) & 2) != 0 || (stepFlags & 1) != 0) {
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
        if (k + textAlign < 32) {
            // Moves textAlign just enough to bring the span k..k+n into the visible band of 32 to 135.
            // A span already inside leaves textAlign unchanged.
            target = 32 - k;
        } else if (k + n + textAlign > 135)
        {
            target = 135 - k - n;
        } else {
            return;
        }
        textAlign = target;
    }

    private static void applyStep(Node card, int c, byte[] ref, int[] ma) {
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

            card.setFlags(false, false);
        } else {
            boolean firstSide = (ma[2] & 2) == 0;
            boolean turned = (ma[2] & 1) != 0;

            if (isBlackjack(card)) {
                card.setFlags(turned, (card.flags & 2) != 0);
            } else {
                boolean swapped;
                if (firstSide) {
                    swapped = !matchesRank(card.valueA, ref[c]);
                } else {
                    swapped = !matchesRank(card.valueB, ref[c]);
                }
                card.setFlags(turned, swapped);
            }
            // The lane's open end becomes the half left exposed by this card.
            ref[c] = pickFace(card, firstSide);
        }
    }

    private static byte pickFace(Node entry, boolean sc) {
        // Returns valueA when flag bit 1 equals sc, and valueB otherwise.
        return (byte) ((((entry.flags & 2) != 0) == sc) ? entry.valueA : entry.valueB);
    }

    private static void placeCard(Node card, int stack) {

        card.setPosition(playerScores[0], playerScores[1]);

        if (stack == -1) {
            dealerHand = card;
        } else {
            itemSlots[stack].add(card, 2);
        }
        drawSlot(stack, card);

        // Grows the box around all placed cards. The scroll keys and clampScroll keep this box
        // inside the 32 to 135 band.
        if (card.x < leftButtonX) leftButtonX = card.x;
        if (card.x + card.width > rightButtonX) rightButtonX = card.x + card.width;
        if (card.y < buttonY) buttonY = card.y;
        if (card.y + card.height > buttonWidth) buttonWidth = card.y + card.height;

    }

    static final boolean overlaps(Node a, Node b) {
        return rectsOverlap(a.x, a.y, a.flags, b.x, b.y);
    }

    private static boolean rectsOverlap(int ax, int ay, int aflags, int bx, int by) {
        // Flag bit 0 gives a a 15 by 29 box, otherwise 29 by 15. The result is true when b's
        // position is at or past a's far edge on either axis.
        if ((aflags & 1) != 0 && (by >= ay + 29 || bx >= ax + 15)) return true;
        if ((aflags & 1) == 0 && (bx >= ax + 29 || by >= ay + 15)) return true;
        return false;
    }

    private static void advanceStack(int slot, Node playedCard) {
        Board list = players[slot].board;
        // Only hands longer than 7 cards scroll. tableCards holds the first of the 7 visible cards.
        if (list.size > 7) {
            int newVal = list.indexOf(playedCard);
            int currVal = list.indexOf(tableCards[slot]);

            if (newVal < currVal) {
                tableCards[slot] = playedCard;
            } else if (newVal >= currVal + 7) {
                // Shifts the window so the played card is the last visible one. For example, a
                // played position of 10 starts the window at 4, showing 4 to 10.
                tableCards[slot] = list.get(newVal - 7 + 1);
            } else {
                return;
            }
            layoutSlot(slot);
        }
    }

    private static void drawSlot(int slot, Node newest) {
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
            if (slot == 0) slotAnimators[slot].play(4, true);
            if (slot == 1) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 12;
                    topY = slotLayout[slot][1] + 13;
                    slotLayout[slot][3] = 3;
                }
                slotAnimators[slot].play(8, true);
            }
            if (slot == 2) slotAnimators[slot].play(6, true);
            if (slot == 3) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 2;
                    topY = slotLayout[slot][1] + 13;
                    slotLayout[slot][3] = 4;
                }
                slotAnimators[slot].play(9, true);
            }
            if (slot == 4) slotAnimators[slot].play(5, true);
            if (slot == 5) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 2;
                    topY = slotLayout[slot][1] + 3;
                    slotLayout[slot][3] = 3;
                }
                slotAnimators[slot].play(11, true);
            }
            if (slot == 6) slotAnimators[slot].play(7, true);
            if (slot == 7) {
                if (isDealer) {
                    topX = slotLayout[slot][0] + 12;
                    topY = slotLayout[slot][1] + 3;
                    slotLayout[slot][3] = 4;
                }
                slotAnimators[slot].play(10, true);
            }
        } else {
            slotAnimators[slot].play(slot + 4, true);
        }
        // 7 offsets the layer to the centre of the end position.
        slotAnimators[slot].setPosition(topX + 7, topY + 7);
    }



    private static void handleDragKeys() {

        if (isKeyDown(131076) && buttonY + textAlign < 32)
        {
            textAlign += 8;
        }
        if (isKeyDown(1048832) && buttonWidth + textAlign > 135)
        {
            textAlign -= 8;
        }
    }



    private static void assignSeats() {
        // States 0 and 2 lay cards in a row along the bottom and top edges, and 1 and 3 in a
        // column at the left and right. Two players sit opposite. Other counts set only player 0.
        players[0].extra = 0;
        if (playerCount == 2) {
            players[1].extra = 2;
        } else if (playerCount == 3) {
            players[1].extra = 1;
            players[2].extra = 3;
        } else {
            if (playerCount != 4) {
                return;
            }
            players[1].extra = 1;
            players[2].extra = 2;
            players[3].extra = 3;
        }
    }


    private static boolean stepScroll() {
        // Moves toward textAlign by 8 per call without overshooting. Returns true while still moving.
        if (iconX < textAlign) {
            iconX += 8;
            if (iconX > textAlign) iconX = textAlign;
        } else if (iconX > textAlign) {
            iconX -= 8;
            if (iconX < textAlign) iconX = textAlign;
        }
        return iconX != textAlign;
    }

    private static boolean easeToTarget(int ease) {
        // Each call covers 1/ease of the gap, e.g. a gap of 100 with ease 4 moves 25. Integer
        // division stalls once the gap is under ease, so the card snaps to the target there. ease
        // must not be zero.
        animFrame += (animCounter - animFrame) / ease;
        animIndex += (animDelay - animIndex) / ease;
        if (Math.abs(animCounter - animFrame) < ease && Math.abs(animDelay - animIndex) < ease) {
            hoverCard.setPosition(animCounter, animDelay);
            return false;
        }
        hoverCard.setPosition(animFrame, animIndex);
        return true;
    }

    private static byte pickNextPlayer() {
        int bestRank = Integer.MAX_VALUE, minTotal = Integer.MAX_VALUE;
        int bestKey = Integer.MAX_VALUE;
        byte winnerIndex = (byte) -1;
        int[] totals = new int[playerCount];
        Node nRowInProgress;
        for (byte i = 0; i < playerCount; i++) {
            int sum = 0;
            int minCard = Integer.MAX_VALUE;
            int minKey = Integer.MAX_VALUE;
            if ((nRowInProgress = players[i].board.head) == null) {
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
                    players[k].score += totals[k];
                    players[k].turns += totals[k];
                }
                return winnerIndex;
            }

            byte mindex = -1;
            int absorbed = 0;

            if (hardMode)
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
            players[winnerIndex].score += absorbed;
            players[winnerIndex].turns += absorbed;

        }

        return winnerIndex;
    }

    public static int scoreHand(byte[] currentScore, Node flag2, int wrappi) {

        if (difficulty == 2 || difficulty == 3 || difficulty == 4) {
            int rest = 0;
            int z = 0;
            for (int i = 0; i < bonusCount; i++) {
                int currentValue = 0;
                if (itemSlots[i].size > 0) {
                    // A lane ending in a double counts twice, for the lane being played using
                    // flag2. This does not apply when the centre card is a double or with 2 lanes
                    // or fewer. Empty lanes count only as lanes 0 and 1.
                    boolean flag = (itemSlots[i].tail.valueA == itemSlots[i].tail.valueB || (i == wrappi && flag2.valueA == flag2.valueB));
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
        // moveRules is indexed by difficulty. Column 2 caps the actions, and a nonzero column 3
        // blocks delayed raises.
        if (lastPlayer >= moveRules[difficulty][2] || activeSlot.size <= 0 || (delayed && moveRules[difficulty][3] != 0)) {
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
        byte kenar = (currentPlayer.extra);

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


        if (autoPlay) {
            // Hard mode also enables the bit of the previous player's seat.
            kenar = players[wrapIndex(currentPlayerIndex, -1)].extra;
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

    private static boolean canSplit(Node target) {
        if (target == null || bonusCount != 4) return false;
        // Splits exist only in the 4-lane layout, for a double played while the centre card is not
        // a double.
        return (moveRules[difficulty][1] == 1 && target.valueA == target.valueB && dealerHand.valueA != dealerHand.valueB);
    }

    /**
     * Rebuilds lanes 0 and the partner lane around card as the new centre. It moves the chosen
     * lane's remaining cards, then the old centre, then the other lane's cards, all into
     * rebornLaneIndex.
     */
    private static void dealRound(Node card) {
        card.flags &= ~8;
        int listIdx;
        Board handList, otherList;
        // The bounds box collapses to one point and grows again as cards are placed.
        leftButtonX = (rightButtonX = 88);
        buttonY = (buttonWidth = 83);

        textAlign = 0;

        iconX = 0;

        iconY = 0;
        bottomY = 0;
        listIdx = bonusCount == 8 ? 4 : 1;
        handList = itemSlots[0];
        otherList = itemSlots[listIdx];
        // Both lanes start empty, and the old lists stay in locals so their cards can be moved
        // out.
        itemSlots[0] = new Board();
        itemSlots[listIdx] = new Board();
        Board source;
        int rebornLaneIndex;

        if (card == handList.tail) {
            source = handList;
            rebornLaneIndex = (bonusCount == 2 || bonusCount == 8) ? listIdx : 3;
        } else {
            source = otherList;
            rebornLaneIndex = (bonusCount != 2 && bonusCount != 8) ? 2 : 0;

        }
        selectedCount = (byte) rebornLaneIndex;

        // Kept before placeCard(card, -1) replaces dealerHand.
        Node containing = dealerHand;
        source.remove(card);
        computeSlotTarget(-1, playerScores, null);
        applyStep(card, -1, deckOrder, playerScores);
        placeCard(card, -1);
        // Walks from the top down, so detaching a card leaves the lower indices in place.
        for (int i = source.size - 1; i >= 0; --i)
        {
            Node k;
            if ((k = source.findByKey(i)) != null) {

                source.remove(k);
                computeSlotTarget(rebornLaneIndex, playerScores, null);
                applyStep(k, rebornLaneIndex, deckOrder, playerScores);
                placeCard(k, rebornLaneIndex);
            }
        }

        computeSlotTarget(rebornLaneIndex, playerScores, null);
        applyStep(containing, rebornLaneIndex, deckOrder, playerScores);
        placeCard(containing, rebornLaneIndex);

        Board list = source == handList ? otherList : handList;
        for (int i = 0, c = list.size; i < c; ++i)
        {
            Node k;
            if ((k = list.findByKey(i)) != null) {

                list.remove(k);
                computeSlotTarget(rebornLaneIndex, playerScores, null);
                applyStep(k, rebornLaneIndex, deckOrder, playerScores);
                placeCard(k, rebornLaneIndex);
            }
        }
    }

    private static void layoutRound() {
        forceStop = true;
        setDialogIds(0, 0);
        for (int i = 0; i < playerCount; i++) {
            totalScores[i] = i;
            if (i != 0) {
                tableCards[i] = players[i].board.head;
            }
            layoutSlot(i);
        }
        shakeX = playerCount - 1;
        // The handicap flips every comparison, so the lowest score ranks first instead of the
        // highest.
        int handicap = difficulty == 6 || difficulty == 7 ? 1 : 0;
        // In a bonus round, seats 0 and 2 form one team and seats 1 and 3 the other, so exactly
        // four players are assumed. The leading team's seats fill totalScores[0..1] and the other team
        // fills totalScores[2..3].
        if (hardMode) {
            int team1 = players[0].turns + players[2].turns;
            int team2 = players[1].turns + players[3].turns;
            if ((handicap != 0 && team1 <= team2) || (handicap == 0 && team1 >= team2)) {
                totalScores[0] = 0;
                totalScores[1] = 2;
                totalScores[2] = 1;
                totalScores[3] = 3;
            } else {
                totalScores[0] = 1;
                totalScores[1] = 3;
                totalScores[2] = 0;
                totalScores[3] = 2;
            }
            // Each team's two seats are then ranked against each other.
            for (int i = 0; i < 4; i += 2) {
                if ((handicap != 0 && players[totalScores[i]].turns > players[totalScores[i + 1]].turns)
                        || (handicap == 0 && players[totalScores[i]].turns < players[totalScores[i + 1]].turns)) {
                    int temp = totalScores[i];
                    totalScores[i] = totalScores[i + 1];
                    totalScores[i + 1] = temp;
                }
            }
        } else {
            // This is an exchange sort of seat indices by score, descending, or ascending under
            // the handicap. Equal scores keep their earlier positions.
            for (int i = 0; i < playerCount - 1; i++) {
                for (int j = i + 1; j < playerCount; j++) {
                    if ((handicap != 0 && players[totalScores[i]].turns > players[totalScores[j]].turns)
                            || (handicap == 0 && players[totalScores[i]].turns < players[totalScores[j]].turns)) {
                        int tmp = totalScores[i];
                        totalScores[i] = totalScores[j];
                        totalScores[j] = tmp;
                    }
                }
            }
        }
        // shakeX becomes seat 0's rank. If seat 0 is not found in the first playerCount - 1
        // places, it keeps the last rank set above.
        for (int i = 0; i < playerCount - 1; i++) {
            if (totalScores[i] == 0) {
                shakeX = i;
                break;
            }
        }
        String text = "";
        if (gameMode == -1) {
            text = getText(4020);
        } else {
            // The extra line appears only once the forced player has held the turn for a full
            // round of seats.
            if (leadPlayer >= playerCount) {
                text = getText(4019) + "\n";
            }
            int key = difficulty == 6 || difficulty == 7 ? 4018 : 4017;
            text += formatText(getText(key), new String[]{players[gameMode].name, String.valueOf(players[gameMode].score)});
        }
        showDialog(text, 34, 97, 108, -1, 9, (byte) 0, 17);
        setSubState((byte) 15);
        if (gameMode != -1 && focusIndex == -1) {
            // A uniform deck always keeps the forced player as the local one. Otherwise a coin
            // flip may pass the turn to the next seat.
            boolean flag = isUniformDeck() || randomRange(0, 1) == 0;
            currentPlayerIndex = flag ? gameMode : wrapIndex(gameMode, 1);
            currentPlayer = players[currentPlayerIndex];
            if (flag && currentPlayerIndex != 0 && tryBonusEvent(currentPlayerIndex, hardMode ? (byte) 4 : (byte) 2, isUniformDeck())) {
                queueSubState((byte) 13);
            }
            if (!flag && currentPlayerIndex != 0 && tryBonusEvent(currentPlayerIndex, hardMode ? (byte) 5 : (byte) 3, false)) {
                queueSubState((byte) 13);
            }
        }
        queueSubState((byte) 17);
        queueSubState((byte) 12);
        queueSubState((byte) 15);
        queueSubState((byte) 22);
    }

    private static void refreshHands() {
        // Deals bombCount cards to each seat in seat order, always taken from the head of
        // activeSlot. Seat 0 is added with flag 1 and every other seat with flag 0.
        byte count = bombCount;
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < count; j++) {
                Node card = activeSlot.head;
                activeSlot.remove(card);
                if (i == 0) {
                    players[i].board.add(card, 1);
                } else {
                    players[i].board.add(card, 0);
                }
            }
        }
    }

    private static int readBoxValue(int row, int col, int idx) {
        // levelScript is laid out as rows of 5 columns of 9 bytes each. For example, row 1, col 2, idx
        // 3 reads offset 45 + 18 + 3 = 66.
        byte value = levelScript[(row * 5 * 9) + (col * 9) + idx];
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
            // columnPattern holds four entries per level, for kinds 1..4. For example, level 2 and
            // kind 3 read index 10. Its 28 entries cover levels 0..6, the same range as the other
            // tables.
            return columnPattern[(level << 2) + kind - 1];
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
                    ? (byte) (value == 9 ? 0 : randomRange(0, 9))
                    : (bonusCount == 4
                            ? (byte) randomRange(0, 0) : (byte) randomRange(0, 0));
        }
        // The offset layout depends on bonusCount. With 2 it is state * 2. With 4 it is 20 + state
        // * 4. Any other count gives 24 + state * 8. For example, bonusCount 4 and state 1 give
        // 24.
        turnCount = bonusCount == 2 ? 0 + (state << 1) : (bonusCount == 4 ? 0x14 + (state << 2) : 0x18 + (state << 3));
        roundWinner = state;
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
        if (turnEnded && (kind != 6 && kind != 7)) {
            return false;
        }
        // Without a bargain, a roll above 50 skips the event, so it fires only about half the
        // time.
        if (!bargain && randomRange(0, 100) > 50) {
            return false;
        }
        if (difficulty == 6 && kind == 1) {
            return false;
        }
        // Halved on each event, so repeated events quickly drive it to zero.
        roundNumber >>= 1;
        blinkCount = 0;
        hintIndex = seat;
        byte region = players[seat].extra;
        int targetX = seatLayout[region][4];
        int targetY = seatLayout[region][5];
        if (kind == 7) {
            // Ambient lines are taken in turn and wrap back to 3000 after 3118 has been used.
            cardId = loadStep++;
            if (loadStep > 3118) {
                loadStep = 3000;
            }
        } else if (kind == 6) {
            cardId = 3000;
            if (seat != focusIndex) {
                playerFlags |= 1 << seat;
                if (seat == 0) {
                    playerAnimators[seat].play(2, false);
                    playerAnimators[seat].setPosition(bonusTotal, 195);
                } else {
                    playerAnimators[seat].play(4, false);
                    playerAnimators[seat].setPosition(seatLayout[region][0], seatLayout[region][1]);
                }
                lastPlayValue = playerAnimators[seat].findLongFrame();
            }
        } else {
            if ((kind == 2 || kind == 4) && isUniformDeck()) {
                cardId = 3001;
            } else {
                int base = seat == 0 ? (int) nameCursor : priceIndex(seat, 0);
                // Each (base, kind) pair owns two glyphOffsets entries: first text id, then count.
                // For example, base 0 and kind 2 give entry 4, so the text is picked from 3015 to
                // 3021. The table holds 18 pairs, so base * 6 + kind must stay within 0..17.
                int entry = (base * 6 + kind) * 2;
                int start = glyphOffsets[entry];
                int end = start + glyphOffsets[entry + 1] - 1;
                cardId = randomRange(start, end);
            }
        }
        statusText = getText(cardId);
        // The display time grows with text length. For example, a 40-character text holds for 55
        // ticks.
        holdTimer = 1 * statusText.length() + 15;
        statusText = largeFont.wrapText(statusText, 105);
        largeFont.measureText(statusText, -1, -1);
        // The text is wrapped at 105 pixels and padded by 10, so a panel is never wider than 115.
        panelW = SpriteSheet.maxLineWidth < 105 ? SpriteSheet.maxLineWidth + 10 : 115;
        panelH = SpriteSheet.textHeight + 10;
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
        if (!turnStarted) {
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
                if ((buttonWidth - buttonY) > 103) {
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
            if (hintId == 10 && autoPlay) {
                id = 8;
            }
        }
        // Every hint is shown at most once; shown hints are kept as bits
        if (id != -1 && (turnStartTime & (long) (1L << id)) == 0) {
            int textId = itemIconIds[id];
            if (textId == -1) {
                return false;
            }
            String text = getText(textId);
            if (textId == 6028) {
                text = formatText(text, new String[]{playerName});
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
            setPortrait(backgroundOffset);
            showDialog(text, 0, 42, 176, 110, 9, (byte) 0, 3);
            turnStartTime |= (long) (1L << id);
            return true;
        }
        return false;
    }

    private static void drawDigitSprite(Graphics g, int digit, int x, int y) {
        // Digit 0 draws nothing, and digit n uses frame n - 1.
        if (digit > 0) {
            numberSprites.drawFrameAt(g, digit - 1, x - 32, y - 38, 0);
        }
    }

    static boolean isSeatDone(int index) {
        if (!players[wrapIndex(currentPlayerIndex, index)].markCandidates()) {
            return true;
        }
        return false;
    }

    private static final boolean isHintReady(int index) {
        // All three must hold: the key is down, the digit was set on this very tick, and a frame
        // delay is pending.
        if (!isKeyPressed(index) || scoreX != lastKeyCode || scoreIndex <= 0) {
            return false;
        }
        return true;
    }

    private static Node resolveCardPositions(Node card) {
        Node card1 = players[0].board.head;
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
            advanceStack(0, card);
        }
        return card;
    }

    private static int priceIndex(int player, int slot) {
        return glyphMetrics[players[player].type * 3 + slot];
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

    static final boolean isBlackjack(Node card) {
        // Only difficulty 5 uses this rule: pip totals of 7, or a double zero.
        if (difficulty == 5 && ((card.valueA + card.valueB == 7) || (card.valueA == 0 && card.valueB == 0))) {
            return true;
        }
        return false;
    }

    private static void pauseState(int ev) {
        if (ev == 2) {
            if (menuSelection < 2) {
                // Until the opening animation reaches step 4, input goes only to handleInput, so
                // menu keys are ignored.
                if (menuTop < 4) {
                    handleInput();
                    return;
                }
                if (isKeyPressed(16384)) {
                    if (menuSelection == 1) {
                        saveProfile();
                    }
                    if (getPreviousState() == 2) {
                        openMenuState((byte) 1);
                        selectIndex(0);
                        popState();
                        return;
                    }
                    if (menuSelection != 1) {
                        popState();
                        return;
                    } else {
                        setScreen((byte) 0);
                        return;
                    }
                }
                // Toggle items flip on this key set. Setting bit 1 makes the next paint redraw the
                // option rows.
                if (isKeyPressed(2916464)) {
                    if (bonus == 8011) {
                        setActive(!vibrationEnabled);
                    }
                    if (bonus == 8013) {
                        turnStarted = !turnStarted;
                    }
                    if (bonus == 8014) {
                        turnEnded = !turnEnded;
                    }
                    if (bonus == 8018) {
                        roundOver = !roundOver;
                        vibrate2(400);
                    }
                    redrawFlags |= 1;
                }
                if (moveCursor()) {
                    if (bonus == 8005) {
                        popState();
                    }
                    if (bonus == 8009) {
                        setScreen((byte) 3);
                    }
                    if (bonus == 8006) {
                        setScreen((byte) 2);
                    }
                    if (bonus == 8007) {
                        setScreen((byte) 4);
                    }
                    if (bonus == 8019) {
                        setScreen((byte) 6);
                    }
                    if (bonus == 8010) {
                        helpScrolling = getPreviousState() == 4;
                        pushState(7);
                    }
                    if (bonus == 8008) {
                        setScreen((byte) 1);
                    }
                    if (bonus == 8015) {
                        setScreen((byte) 5);
                    }
                    if (bonus == 8016) {
                        pushState(10);
                    }
                }
                return;
            }
            if (handleInput()) {
                if (menuIndex != 0) {
                    if (menuSelection == 5) {
                        setScreen((byte) 1);
                        findItemIndex(8015);
                    } else {
                        setScreen((byte) 0);
                    }
                    return;
                }
                if (menuSelection == 3) {
                    exitRequested = true;
                } else if (menuSelection == 2) {
                    // 150 bytes of the deck are copied only when arriving from screen 4 with no
                    // note pending.
                    if (getPreviousState() == 4 && loadPhase == 0 && recordData != null) {
                        backupData = new byte[150];
                        System.arraycopy(recordData, 0, backupData, 0, 150);
                    }
                    popState();
                    beginLoading(3);
                }
                if (menuSelection == 4) {
                    recordData = null;
                    newRecord = false;
                    popState();
                    beginLoading(1);
                }
                if (menuSelection == 5) {
                    resetGame();
                    popState();
                    openMenuState((byte) 3);
                }
                if (menuSelection == 6) {
                    popState();
                    release();
                    stopSound();
                    System.gc();
                    return;
                }
            }
            return;
        } else if (ev == 3) {
            if ((0xff & redrawFlags) == 0xff) {
                int screen = getPreviousState();
                dispatchStateEvent(screen, 3);
                if (screen != 2) {
                    drawHatching(backBuffer);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 195 - largeFont.lineSpacing, 176, largeFont.lineSpacing);
                }
                drawDialogs(backBuffer);
                redrawFlags |= 0xff;
            }
            if (menuSelection >= 2) {
                paintDialog(backBuffer);
                return;
            }
            if ((redrawFlags & 1) == 1 || (redrawFlags & 2) == 2) {
                redrawFlags |= 3;
                paintDialog(backBuffer);
                if (menuTop >= 4) {
                    titleFont.drawTextAligned(backBuffer, menuTitle, 88, menuScroll, 1, 0);
                    if (getPreviousState() != 2) {
                        backBuffer.setClip(messageY + 3, messageWidth, messageHeight - 6, messageLines);
                    }
                    drawItemList(backBuffer);
                    if (menuSelection == 1) {
                        titleFont.measureText("OOO", -1, -1);
                        int halfWidth = SpriteSheet.maxLineWidth >> 1, halfHeight = SpriteSheet.textHeight >> 1;
                        int col = 104 + 44, start = GameCanvas.currentSlot;
                        // Each toggle row shows its on or off text at x 148, with arrow sprites on
                        // either side of the text's half width.
                        for (int i = 0; i < elapsed; i++) {
                            String s = null;
                            switch (counters[i]) {
                                case 8011:
                                    s = getText(vibrationEnabled ? 8020 : 8021);
                                    break;
                                case 8013:
                                    s = getText(turnStarted ? 8020 : 8021);
                                    break;
                                case 8014:
                                    s = getText(turnEnded ? 8020 : 8021);
                                    break;
                                case 8018:
                                    s = getText(roundOver ? 8020 : 8021);
                                    break;
                            }
                            if (s != null) {
                                titleFont.drawText(backBuffer, s, col, start, 17);
                                commonSprites.drawSprite(backBuffer, 21, col - halfWidth, start + halfHeight, 0, 0, 0);
                                commonSprites.drawSprite(backBuffer, 22, col + halfWidth, start + halfHeight, 0, 0, 0);
                            }
                            start += titleFont.lineSpacing;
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
                menuSelection = -1;
                setDialogIds(4004, 4002);
                byte start;
                // Only previous screens 2 and 4 open a first screen. Any other leaves
                // menuSelection at -1.
                switch (getPreviousState()) {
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
                if (getPreviousState() == 6) {
                    showChoices(confirmResult);
                }
                musicEnabled = true;
                menuTitle = null;
            }
        }
    }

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
                ids = pauseMenuTextIds;
                // This writes into the shared static array, so the id at index 2 stays changed
                // until the next call.
                ids[2] = loadPhase == 0 ? 8007 : 0;
                menuTitle = getText(8000);
            }
            if (screenId == 1) {
                ids = mainMenuTextIds;
                // When coming from screen 2, the last three ids are put back to 8015, 8010 and
                // 8016. Otherwise they are zeroed. Either way the array keeps the change.
                if (getPreviousState() == 2) {
                    ids[mainMenuOptionsIndex] = 8015;
                    ids[mainMenuAboutIndex] = 8016;
                    ids[mainMenuHelpIndex] = 8010;
                    menuTitle = "";
                } else {
                    ids[mainMenuOptionsIndex] = 0;
                    ids[mainMenuAboutIndex] = 0;
                    ids[mainMenuHelpIndex] = 0;
                    menuTitle = getText(8008);
                }
            }
            int gap = getPreviousState() == 2 ? 131 : 97;
            openList(ids, screenId == 1 ? 22 : 88, gap, screenId == 1 ? 20 : 17, ids.length,
                    0, (byte) 0);
            int spanWithGap = layoutItems(getPreviousState() != 2) + titleFont.lineSpacing * 2;
            message = null;
            dialogX = 0;
            // Centres the list block on y = gap. For example, gap 97 with a span of 60 gives a top
            // of 67.
            dialogY = gap - (spanWithGap >> 1);
            textWidth = 176;
            lines = spanWithGap - 4;
            // Mode 8 is used only when no screen has been shown yet (menuSelection is -1).
            mode = menuSelection == -1 ? 8 : 0;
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
            if ((screenId == 2 || screenId == 3) && (getPreviousState() == 4)
                    && loadPhase == 0) {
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
        menuSelection = screenId;
        redrawFlags |= 0xff;
    }

    /**
     * Sound starts or stops only on an actual change. Calling this again with the same value does
     * nothing.
     */
    private static void setActive(boolean value) {
        if (vibrationEnabled && !value) {
            stopSound();
            vibrationEnabled = value;
        }
        if (!vibrationEnabled && value) {
            vibrationEnabled = value;
            playSound(getPreviousState() == 2 ? 38 : 42);
        }
    }

    // phase 0 sets the board up, 1 leaves it, 2 updates it and 3 paints it
    private static void careerMapState(int phase) {
        if (phase == 2) {
            updateSubState();
            switch (previousSubState) {
                case 6:
                    // Moves resultX half the remaining distance each frame and snaps once the gap is
                    // 1 or less. Without the snap, a gap of 1 shifts to 0 and the cursor would
                    // never reach its target, so state 7 would never start. For example, 88 toward
                    // 20 goes 54, 37, 28, 24, 22, 21, 20.
                    resultX = Math.abs(resultScore - resultX) <= 1 ? resultScore
                            : resultX + ((resultScore - resultX) >> 1);
                    resultY = Math.abs(resultBonus - resultY) <= 1 ? resultBonus
                            : resultY + ((resultBonus - resultY) >> 1);
                    if (resultX == resultScore && resultY == resultBonus) setSubState
                            ((byte) 7);
                    trophyAnimator.update();
                    break;
                case 7:
                    checkUnlocks();
                    if (isKeyPressed(16384)) {
                        newRecord = true;
                        beginLoading(3);
                        return;
                    }
                    // 1966420 is the sum of the four masks tested below (262160 + 524352 + 131076
                    // + 1048832), so this only checks that some direction key is down. Each
                    // direction asks costOf(confirmResult, 1..4) for the next section, and a negative
                    // result leaves the view unchanged.
                    if (isKeyPressed(1966420)) {
                        byte newView = -1;
                        if (isKeyPressed(262160)) newView = (byte) costOf
                                (confirmResult, 1);
                        if (isKeyPressed(524352)) newView = (byte) costOf
                                (confirmResult, 2);
                        if (isKeyPressed(131076)) newView = (byte) costOf
                                (confirmResult, 3);
                        if (isKeyPressed(1048832)) newView = (byte) costOf
                                (confirmResult, 4);
                        if (newView >= 0) {
                            focusSection(newView);
                            showTab(newView);
                        }
                    }
                    // Confirm opens the section only if its bit in shopRow is set.
                    if (isKeyPressed(2129952) && (shopRow & 1 << confirmResult)
                            != 0) slideView(true);
                    medalAnimator.update();
                    trophyAnimator.update();
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (handleInput()) {
                        // The upgrade image is dropped once its dialog is answered.
                        if (previousSubState == 4) logoImage = null;
                        if (handleEvent()) return;
                        if (previousSubState == 0)
                            focusItem(confirmChoice);
                        else focusSection
                                    (confirmResult);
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
                    starAnimator.update();
                    // The details are refreshed only when the cursor has moved to another entry.
                    if (confirmChoice != eventCount) focusItem((byte) eventCount);
                    if (isKeyPressed(2129952) && isAvailable(confirmResult, confirmChoice))
                        beginLoading(5);
                    break;
                case 9:
                    if (iconY == bottomY) {
                        nextSubState();
                        return;
                    }
                    // Same easing as the board cursor, but it snaps below a gap of 2. The next
                    // update then sees iconY == bottomY and ends the scroll.
                    bottomY = Math.abs(iconY - bottomY) >= 2 ? bottomY +
                            ((iconY - bottomY) >> 1) : iconY;
                    break;
            }
        } else if (phase == 3) {
            // The footer is repainted only on a full redraw, meaning all low 8 bits of redrawFlags
            // are set, as setScreen does.
            if ((0xff & redrawFlags) == 255 && previousSubState >= 0)
                paintFooter(backBuffer);
            switch (previousSubState) {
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
                        if (previousSubState == 0)
                            backBuffer.drawImage(bufferImage, 0, 0, 0);
                        else drawBoard(backBuffer);
                        drawHatching(backBuffer);
                    }
                    paintDialog(backBuffer);
                    // The image appears only from animation step 4 onward. Anchor 33 is HCENTER |
                    // BOTTOM, so x = 88 centres it on the 176-pixel width.
                    if (previousSubState == 4 && menuTop >= 4) {
                        int bx = 88;
                        int by = messageWidth + messageLines - 8;
                        backBuffer.drawImage(logoImage, bx, by, 33);
                    }
                    break;
                case 8:
                    paintDetails(backBuffer);
                    break;
                case 9:
                    // The board is drawn shifted by bottomY, with the background one screen
                    // width (176) to its right. Translation and clip are then returned to the full
                    // 176x195 screen.
                    backBuffer.translate(bottomY, 0);
                    drawBoard(backBuffer);
                    backBuffer.translate(176, 0);
                    backBuffer.setClip(0, 13, 176, 122);
                    backBuffer.drawImage(bufferImage, 0, 0, 0);
                    backBuffer.translate(-backBuffer.getTranslateX(), 0);
                    backBuffer.setClip(0, 0, 176, 195);
                    break;
            }
        } else if (phase == 0) {
            initGame();
        } else if (phase == 1) {
            // confirmChoice is stored in shopCategory and confirmResult in shopPage before saving. They are read
            // back as the positions to resume from.
            shopCategory = confirmChoice;
            shopPage = confirmResult;
            saveProgress();
            releaseResources();
        }
    }

    private static void focusSection(byte row) {
        confirmResult = row;
        // animStart[5] is the first entry of the section group in the sprite data, and the row is an
        // offset into it. The 13-pixel offset matches the translate(0, 13) in drawBoard.
        int base = medalSprites.animStart[5];
        resultScore = medalSprites.frameOffsetX[base + confirmResult];
        resultBonus = 13 + medalSprites.frameOffsetY[base + confirmResult];
        medalAnimator.setPosition(resultScore, resultBonus);
        resultTimer = 4057;
        forceSubState((byte) 6);
        setDialogIds(4011, 8000);
    }

    private static void focusItem(byte col) {
        confirmChoice = col;
        int item = readBoxValue(confirmResult, confirmChoice, 0);
        showDialog(getText(6000 + item), 0, 35, 176, 71, 48, (byte) 0, 3);
        resultTimer = 4058;
        forceSubState((byte) 8);
        setDialogIds(4005, 4010);
        starAnimator.play(item, true);
        // List entries are 35 pixels apart.
        starAnimator.setPosition(itemCount + eventCount * 35, 110);
    }

    private static void showChoices(int section) {
        int firstSlot = 0;
        int baseId = 0;
        int[] entries = new int[5];
        byte i = 0;
        for (; i < 5; i++) {
            entries[i] = 4049 + (readBoxValue(section, i, firstSlot) - baseId);
            // A negated id marks an entry as not available.
            if (!isAvailable(confirmResult, i)) entries[i] = -entries[i];
        }
        openList(entries, 3, 110, 20, 5, confirmChoice, (byte) 1);
    }

    private static void resetSection(int section) {
        for (int i = 0; i < 5; i++) {
            // The costs of the current results are taken off shopBalance before the levels are
            // cleared. Levels 0..2 reopen as 1, and levels 3 and 4 stay locked until findFreeSlot
            // opens them.
            shopBalance -= levelCost(shopStock[section][i]);
            shopStock[section][i] = i < 3 ? (byte) 1 : (byte) 0;
        }
        confirmChoice = 0;
        if (currentState == 6) {
            String sectionName = getText(4026 + confirmResult);
            Object[] splice = new String[]{sectionName};
            showDialog(format(4065, splice), 6, 97, 164, -1, 9, (byte) 0, 3);
            updateTitle();
            resultBonusText = "0%";
            forceSubState((byte) 2);
        }
    }

    private static void resetGame() {
        // resetSection subtracts from shopBalance, so shopBalance is zeroed after the loop. shopPrice and
        // shopBalance must also be set before the unlock loop, because canUnlock reads them.
        for (int i = 0; i < 7; i++) resetSection(i);
        shopPrice = 500;
        shopBalance = 0;
        aboutPage = 0;
        aboutLine = 0;
        shopRow = 0;
        confirmResult = 0;
        shopPage = confirmResult;
        shopCategory = confirmResult;
        confirmChoice = 0;
        shopColumn = 0;
        turnStartTime = 0L;
        recordData = null;
        backupData = null;
        firstRun = false;
        for (int i = 0; i < 7; i++) {
            if (canUnlock(i, shopPrice, shopBalance)) shopRow |= 1 << i;
        }
        saveProgress();
        saveStateRecord();
    }

    private static void upgradeItem(byte step) {
        byte current = shopStock[confirmResult][confirmChoice];
        // Grid values run from 0 (locked) and 1 (open) up to 2..5 for results, where 2 is best.
        // With playerCount 4, steps 0..3 map to 2, 3, 4, 5, and any step from playerCount - 1
        // upward maps to 5.
        byte desired = step >= playerCount - 1 ? (byte) 5 : (byte) (step + 2);
        // A first result is always stored. A later one replaces the old value only if it is lower,
        // which means better. shopBalance changes by the cost difference, so going from 4 to 2 adds
        // 1500 - 200 = 1300.
        if (current < 2) {
            shopStock[confirmResult][confirmChoice] = desired;
            shopBalance += levelCost(desired);
        } else if (desired < current) {
            shopStock[confirmResult][confirmChoice] = desired;
            shopBalance += levelCost(desired) - levelCost(current);
        }
        recordData = null;
        shopPrice -= bonusPayout(confirmResult, confirmChoice);
        // The budget is charged even when the stored result does not improve, and it never goes
        // below 0.
        if (shopPrice < 0) shopPrice = 0;
    }

    private static final int levelCost(byte value) {
        if (value == 2) return 1500;
        if (value == 3) return 900;
        if (value == 4) return 200;
        return 0;
    }

    private static final int tierRating(byte row, byte col) {
        byte value = shopStock[row][col];
        if (value == 2) return 3;
        if (value == 3) return 2;
        if (value == 4) return 1;
        return 0;
    }

    private static boolean canUnlock(int section, int gold, int power) {
        // Sections unlock in a chain. Section n needs every level of section n - 1 to hold a
        // result of 2 or more.
        if (section >= 1 && !isSectionComplete(section - 1)) return false;
        int entryCost = costOf(section, 0);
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
        if ((shopRow & 1 << section) == 0) return false;
        if (shopStock[section][level] == 0) return false;
        return true;
    }

    private static int findFreeSlot() {
        int progress = 0;
        int required = -1;
        int i = 0;
        for (; i < 5; i++) {
            if (shopStock[confirmResult][i] >= 2) progress++;
        }
        // Level 3 opens once exactly two levels have results. Level 4 opens once level 3 has a
        // result. The method returns -1 if neither applies or the level is already open, and
        // otherwise marks it 1 and returns its index.
        if (progress == 2) required = 3;
        if (shopStock[confirmResult][3] >= 2) required = 4;
        if (required < 0 || shopStock[confirmResult][required] != 0) return -1;
        shopStock[confirmResult][required] = 1;
        return required;
    }

    private static String slotLabel(int slot) {
        Object[] ids = new String[2];
        ids[0] = String.valueOf(slot + 1);
        ids[1] = getText(4049 + (readBoxValue(confirmResult, slot, 0) - 0));
        return format(4062, ids);
    }

    private static boolean unlockNext() {
        // This unlocks at most one section per call: the lowest one that qualifies and is not
        // already unlocked.
        for (int i = 1; i < 7; i++) {
            if (!canUnlock(i, shopPrice, shopBalance) || (shopRow & 1 << i)
                    != 0)
                continue;
            shopRow |= 1 << i;
            switch (i) {
                case 1:
                    resultRank = 0;
                    break;
                case 3:
                    resultRank = 1;
                    break;
                case 5:
                    resultRank = 2;
                    break;
                case 6:
                    resultRank = 3;
                    break;
                default:
                    resultRank = -1;
                    break;
            }
            String name = sectionName((byte) i);
            Object[] ids = new String[1];
            ids[0] = name;
            showDialog(format(4063, ids), 6, 97, 164, -1, 9, (byte) 0, 3);
            confirmChoice = 0;
            shopCategory = 0;
            confirmResult = (byte) i;
            shopPage = (byte) i;
            showTab(confirmResult);
            return true;
        }
        return false;
    }

    private static String collectReward() {
        if (!isSectionComplete(confirmResult)
                || (shopColumn & 1 << confirmResult) != 0) return null;
        // The bit is set before the score check, so a section whose score is 0 still uses up its
        // one reward.
        shopColumn = (byte) (shopColumn | 1 << confirmResult);
        int score = sectionScore(confirmResult);
        if (score <= 0) return null;
        // The reward is a percentage of the score. A score of 60 with a costOf of 500 gives
        // 300.
        int reward = score * costOf(confirmResult, 6) / 100;
        shopPrice += reward;
        updateTitle();
        Object[] ids = new String[3];
        ids[0] = formatNumber(reward);
        ids[1] = sectionName(confirmResult);
        ids[2] = String.valueOf(score);
        return format(4067, ids);
    }

    private static boolean isSectionComplete(int section) {
        for (int i = 0; i < 5; i++) {
            if (shopStock[section][i] < 2) return false;
        }
        return true;
    }

    private static boolean hasProgress(int section) {
        for (int i = 0; i < 5; i++) {
            if (shopStock[section][i] >= 2) return true;
        }
        return false;
    }

    // Each hint is shown only once; the bits of turnStartTime record which were shown.
    private static boolean handleEvent() {
        // The order of priority is: one-time hints, then a newly opened level, then the section
        // reward, then the upgrade notice, then the next section unlock. The first one that
        // applies is shown, and the method returns true.
        int event = -1;
        if ((turnStartTime & 1L) == 0L) {
            event = 0;
        } else if ((turnStartTime & 2L) == 0L) {
            event = 1;
        } else if ((turnStartTime & 4L) == 0L && hasProgress(shopPage)) {
            event = 2;
        } else if ((turnStartTime & 8L) == 0L && isSectionComplete(confirmResult)) {
            event = 3;
        }
        if (event != -1) {
            turnStartTime = turnStartTime | 1L << event;
            showDialog(getText(itemIconIds[event]), 0, 13, 176, 168, 9, (byte) 0,
                    6);
            setSubState((byte) 5);
            redrawFlags |= 0xff;
            return true;
        }
        int slot = findFreeSlot();
        showChoices(confirmResult);
        if (slot != -1) {
            showChoices(confirmResult);
            resultTimer = 4058;
            focusItem(confirmChoice);
            forceSubState((byte) 0);
            setDialogIds(0, 0);
            redrawFlags |= 0xff;
            paintFooter(bufferGraphics);
            paintDetails(bufferGraphics);
            showDialog(slotLabel(slot), 6, 97, 164, -1, 9, (byte) 0, 17);
            return true;
        }
        String reward = collectReward();
        if (reward != null) {
            showDialog(reward, 6, 97, 164, -1, 9, (byte) 0, 3);
            setSubState((byte) 3);
            return true;
        }
        // resultRank comes from unlockNext (0..3 for sections 1, 3, 5 and 6) and picks both the
        // cost and image 63 + resultRank. The aboutPage bit makes the notice appear once, and
        // setting resultRank to -1 stops it from being retried.
        if (resultRank >= 0 && (aboutPage & 1 << resultRank) == 0) {
            aboutPage = (byte) (aboutPage | (1 << resultRank));
            Object[] ids = new String[2];
            ids[0] = getText(8032 + resultRank);
            ids[1] = formatNumber(prizeTable[resultRank]);
            String body = format(4064, ids);
            logoImage = loadImage(63 + resultRank);
            String wrapped = smallFont.wrapText(body, 148);
            smallFont.measureText(wrapped, -1, -1);
            // The dialog is tall enough for the wrapped text plus 32 pixels and the image, and it
            // is centred on y = 97.
            int height = SpriteSheet.textHeight + 32 + logoImage.getHeight();
            showDialog(wrapped, 6, 97 - height / 2, 164, height,
                    9, (byte) 0, 17);
            forceSubState((byte) 4);
            resultRank = -1;
            return true;
        }
        if (!unlockNext()) return false;
        setSubState((byte) 1);
        return true;
    }

    private static void initGame() {
        medalAnimator = new Animator(medalSprites);
        medalAnimator.play(0, true);
        trophyAnimator = new Animator(medalSprites);
        trophyAnimator.play(1, true);
        trophyAnimator.setPosition(15, 27);
        starAnimator = new Animator(trophySprites);
        resultRank = -1;
        previousSubState = -1;
        resultX = 88;
        resultY = 74;
        resultTimer = 4057;
        updateTitle();
        showTab(confirmResult);
        playTrack(37, -1);
        if (!handleEvent()) {
            if (newRecord) {
                focusItem(confirmChoice);
            } else {
                focusSection(confirmResult);
            }
        }
    }

    private static void updateTitle() {
        Object[] params = new String[2];
        params[0] = formatNumber(shopPrice);
        params[1] = formatNumber(shopBalance);
        resultMessage = format(4068, params);
    }

    private static void releaseResources() {
        medalAnimator = trophyAnimator = starAnimator = null;
        if (medalSprites != null) medalSprites.dispose();
        medalSprites = null;
        if (trophySprites != null) trophySprites.dispose();
        trophySprites = null;
        if (resultSprites != null) {
            for (int i = 0; i < resultSprites.length; i++) {
                if (resultSprites[i] != null) {
                    resultSprites[i].dispose();
                    resultSprites[i] = null;
                }
            }
        }
        resultSprites = null;
        resultTitle = resultScoreText = resultMessage = resultBonusText = null;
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
        medalSprites.drawSprite(g, 4, 0, 13, 0, 0, 0);
        int vLine = resultX + 4;
        int hLine = resultY + 4;
        g.setColor(16777215);
        // The crosshair leaves a 2-pixel gap around the 8-pixel cursor at resultX, resultY.
        g.drawLine(vLine, 13, vLine, resultY - 2);
        g.drawLine(vLine, resultY + 8 + 2, vLine, 134);
        g.drawLine(0, hLine, resultX - 2, hLine);
        g.drawLine(resultX + 8 + 2, hLine, 176, hLine);
        medalSprites.drawSprite(g, 3, resultX, resultY, 0, 0, 0);
        int entry = medalSprites.animStart[5];
        int total = medalSprites.animFrameCount[5];
        int base = entry;
        g.translate(0, 13);
        for (int i = 0; i < total; i++) {
            // The first 7 entries show lock state (frame 0 unlocked, 3 locked). The next 7 add 7
            // to the frame for the selected row. Any remaining entries draw as they are.
            if (i < 7) {
                medalSprites.drawFrameAt(g, (shopRow & 1 << i) != 0 ? 0 : 3, medalSprites.frameOffsetX[base], medalSprites.frameOffsetY[base], 0);
            } else if (i < 14) {
                int sel = i - 7;
                medalSprites.drawFrameAt(g, medalSprites.frameIds[base] + (sel == confirmResult ? 7 : 0), medalSprites.frameOffsetX[base], medalSprites.frameOffsetY[base], 0);
            } else {
                medalSprites.drawFrameAt(g, medalSprites.frameIds[base], medalSprites.
                        frameOffsetX[base], medalSprites.frameOffsetY[base], 0);
            }
            base++;
        }
        g.translate(0, -13);
        // The cursor is hidden while it is still moving and on locked sections.
        if (resultX == resultScore && (shopRow & 1 << confirmResult) != 0)
            medalAnimator.draw(g);
        trophyAnimator.draw(g);
        if (loadPhase == 0) {
            largeFont.drawText(g, resultMessage, 3, 109, 20);
        }
        g.setClip(0, 0, 176, 195);
        g.setColor(16770048);
        g.drawRect(0, 13, 175, 121);
        g.setColor(983368);
        g.drawRect(1, 13, 173, 121);
    }

  private static void paintDetails(Graphics g)
  { 
    byte sprite = shopStock[confirmResult][confirmChoice];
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
        largeFont.drawTextAligned(
          g, getText(4049 + readBoxValue(confirmResult, confirmChoice, 0)), 88, 12, 0x11, 0);
        style = ((sprite == 1) ? 4086 : 4087);
        str = "(" + getText(style) + ")";
        largeFont.drawTextAligned(g, str, 88, 22, 0x11, 0);
      }
      drawItemList(g);
      drawDialogs(g);
    }
    paintSlot(g, starAnimator.x, starAnimator.y, confirmChoice, true);
    // Either the blinking icon or the dialog
    if (shopStock[confirmResult][confirmChoice] == 0)
    {
      // The icon of a locked item is shown for 3 of every 6 frames and cleared for the other 3.
      if ((tickCount % 6) >= 3)
      { 
        medalSprites.drawSprite(g, 10, 88, 35, 0, 0, 0);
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
  /// <param name="c">Column in shopStock to get slot data from</param>
  /// <param name="b">Whether to draw the slot as the current selection</param>
  private static void paintSlot(
    Graphics g, int x, int y, byte c, boolean b)
  {
    // Slot values: 0 is locked and drawn as an icon on black, 1 uses panel cell 0, and 2 or more
    // add overlay frame 80 + value - 2 (2 gives 80, 3 gives 81).
    byte slotImg = shopStock[confirmResult][c];
    trophySprites.drawFrameAt(g, slotImg != 1 ? 1 : 0, x, y, 0);
    // Clips to the inside of the 28x20 cell so its border stays visible; the full 176x195 screen
    // clip is restored afterwards.
    g.setClip(x + 1, y + 1, 27, 19);
    if (slotImg == 0)
    {
      g.setColor(0);
      g.fillRect(x, y, 28, 20);
      medalSprites.drawSprite(g, 10, x + 14, y, 0, 0, 0);
    }
    else if (b)
    { starAnimator.draw(g); }
    else
    {
      trophySprites.drawSprite(g,
        readBoxValue(confirmResult, c, 0) + 1, x, y, 0, 0, 0);
    }
    g.setClip(0, 0, 176, 195);
    if (b)
    { trophySprites.drawSprite(g, 0, x, 110, 0, 0, 0); }
    if (slotImg >= 2)
    {
      trophySprites.drawSprite(g, (80 + slotImg) - 2, x, y, 0, 0, 0);
    }
  }
  
  /// <param name="forward">Whether to transition forward or backwards</param>
  private static void slideView(boolean forward)
  { 
    if (forward)
    {
      bottomY = 0;
      // The view slides by one full 176-pixel screen width.
      iconY = -176;
      // Select the first available item of the section
      for (byte x = 0; x < 5; x++)
      { 
        if (isAvailable(confirmResult, x) && shopStock[confirmResult][x] < 2)
        { 
          confirmChoice = x;
          break;
        }
      }
      showChoices(confirmResult);
      focusItem(confirmChoice);
      queueSubState((byte) 8);
    }
    else
    {
      bottomY = -176;
      iconY = 0;
      // The return animation starts from this section's frame in animation 5, shifted 13 down to
      // match the top of the detail area.
      int pos = medalSprites.animStart[5] + confirmResult;
      resultX = medalSprites.frameOffsetX[pos];
      resultY = medalSprites.frameOffsetY[pos] + 13;
      focusSection(confirmResult);
      queueSubState((byte) 7);
    }
    // The detail view is painted into the back buffer before the slide so the transition has both
    // screens ready.
    redrawFlags |= 0x03;
    paintDetails(bufferGraphics);
    setSubState((byte) 9);
  }
  
  private static void paintFooter(Graphics g)
  {
    medalSprites.drawSprite(g, 7, 0, 0, 0, 0, 0);
    medalSprites.drawSprite(g, 7, 0, 135, 0, 0, 0);
    // Palette 0 for an unlocked section, 1 for a locked one.
    resultSprites[confirmResult].setPalette((shopRow & (1 << confirmResult)) != 0 ? 0 : 1);
    resultSprites[confirmResult].drawSprite(g, 0, 0, 149, 0, 0, 0);
    // Section still locked: show its requirement
    if ((shopRow & (1 << confirmResult)) == 0 && loadPhase == 0)
    { 
      largeFont.lineSpacing = 10;
      largeFont.drawTextAligned(g, resultScoreText, 88, 168, 0x03, 0);
      largeFont.setLineSpacing();
    }
    g.setColor(0xf184f2);
    g.drawRect(0, 148, 175, 46);
    g.setColor(0x0f0148);
    g.drawRect(1, 148, 173, 45);
    titleFont.drawText(g, resultTitle, 2, 141, 6);
    // The status is hidden only for an unlocked section shown in a summary mode other than 0.
    if ((shopRow & (1 << confirmResult)) == 0 || loadPhase == 0)
    { titleFont.drawText(g, resultBonusText, 173, 141, 10); }
    titleFont.drawTextAligned(g, getText(resultTimer), 88, 7, 3, 0);
    drawDialogs(g);
  }
  
  /// <param name="index">Index of the tab selected</param>
  private static void showTab(byte index)
  {
    for (int x = 0; x < 7; x++)
    {
      if (x != index)
      { resultSprites[x].dispose(); }
    }
    resultSprites[index].setRange((shopRow & (1 << index)) != 0 ? 0 : 1, 0, 3);
    resultTitle = sectionName(index);
    // An unlocked section shows its score as a percentage; a locked one builds its requirement
    // text, wrapped to 144 pixels.
    if ((shopRow & (1 << index)) != 0)
    { resultBonusText = sectionScore(index) + "%"; }
    else
    {
      // Build string to show requirement
      int err = ((index == 6) ? 4061 : 4060);
      resultScoreText = format(err, new String[] { 
          formatNumber(costOf(index, 0)), formatNumber(35000),
          sectionName((byte) (index - 1)) });
      resultScoreText = smallFont.wrapText(resultScoreText, 144);
      resultBonusText = getText(4059);
    }
  }
  
  /// <param name="phase">0 enter, 1 leave, 2 update, 3 paint</param>
  private static void helpState(int phase)
  {
    switch (phase)
    {
      case 2:
        if (isKeyPressed(0xc0050))
        { 
          if (helpScrolling)
          { helpPage = (byte) cycleIndex(helpPage, 0, 2); }
          else
          { helpPage = (byte) cycleIndex(helpPage, 0, 8); }
          updateTitle2();
        }
        handleInput();
        if (isKeyPressed(0x4000))
        {
          popState();
          // popState runs first, so currentState is read after the pop.
          if (currentState == 5)
          { 
            setScreen(menuSelection);
            if (!helpScrolling) { selectIndex(mainMenuHelpIndex); }
          }
          else
          { setSubState((byte) 1); }
        }
        leftArrow.update();
        backLayer.update();
        break;
      case 3:
        // Only a full redraw clears the screen; otherwise just the dialog and title strip are
        // repainted.
        if (((redrawFlags & 0xff) == 0xff))
        { 
          backBuffer.setColor(0);
          backBuffer.fillRect(0, 0, 176, 195);
          drawDialogs(backBuffer);
        }
        paintDialog(backBuffer); 
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 2, 176, 10);
        smallFont.drawTextAligned(backBuffer, titleText, 88, 7, 3, 0);
        leftArrow.draw(backBuffer);
        backLayer.draw(backBuffer);
        break;
      case 0:
        setDialogIds(0, 4002);
        helpPage = 0;
        updateTitle2();
        smallFont.measureText(titleText, -1, -1);
        // Place the arrows on both sides of the title
        int nHalf = (SpriteSheet.maxLineWidth >> 1) + 5;
        leftArrow.setPosition((88 - nHalf), 7);
        backLayer.setPosition((88 + nHalf), 7);
        break;
      case 1:
        titleText = null;
        subtitleText = null;
        break;
    }
  }
  
  private static void updateTitle2()
  {
    if (helpScrolling)
    {
      if (helpPage == 0)
      { subtitleText = buildSummary(); }
      else if (helpPage == 1)
      { subtitleText = buildHelpText(difficulty); }
      else
      { subtitleText = buildDefaultText(); }
      // In-game help has three pages: the summary, help for the current difficulty and the default
      // text.
      titleText = getText(8010) + " " + (helpPage + 1) + "/3";
    }
    else
    {
      if (helpPage == 0)
      { subtitleText = buildDefaultText(); }
      else
      { subtitleText = buildHelpText(helpPage - 1); }
      // Nine pages: page 0 is the default text and pages 1 to 8 show help pages 0 to 7.
      titleText = (getText(8010) + " " + (helpPage + 1)) + "/" + 9;
    }
    showDialog(subtitleText, 0, 15, 176, 165, 0, (byte) 0, 0x06);
    // All eight low bits set makes the paint phase clear the screen and redraw everything.
    redrawFlags |= 0xff;
  }
  
  private static String buildSummary()
  {
    return formatText(
      getText(4073 + loadPhase),
      new String[] {
        sectionName(confirmResult),
          String.valueOf(confirmChoice + 1),
          formatNumber(bonusPayout(confirmResult, confirmChoice)),
          getText(4049 + difficulty),
          String.valueOf(readBoxValue(confirmResult, confirmChoice, 1)),
          String.valueOf(bonusCount),
          readBoxValue(confirmResult, confirmChoice, 3) + (hardMode ?
          ("\n" + getText(4088)) : ""),
          formatNumber(shopPrice),
          formatNumber(shopBalance),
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
    for (int x = 0; x < menuTextIds[page].length; x++)
    {
      str += "\n\n";
      String addString = getText(menuTextIds[page][x]);
      if (menuTextIds[page][x] == 5018 || menuTextIds[page][x] == 5020)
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
  private static void profileState(int phase)
  {
    switch (phase)
    {
      case 2:
        // Row 6 is the error dialog
        if (nameLength == 6)
        { 
          if ((handleInput()))
          {
            // After the error dialog closes, focus returns to the name row if the name is empty,
            // otherwise to the second row.
            nameLength = (nameBuffer.length() == 0 ?
              (byte) 0 : (byte) 1);
            redrawFlags |= 0xff;
          }
          lastKeyCode = 0;
          break;
        }
        if (tableX > 175)
        {
          tableX -= 5;
          if (tableX < 175)
          { tableX = 175; }
          redrawFlags |= 0x01;
        }
        if (isKeyPressed(0x4000))
        {
          newRecord = true;
          beginLoading(3);
          break;
        }
        else if (isKeyPressed(0x8000))
        { 
          // Attempting to finish the form so check whether data is correct
          if (nameBuffer.toString().trim().length() == 0 || 
            textBuffer.toString().trim().length() == 0)
          {
            nameLength = 6;
            showDialog(getText(4080), 6, 97, 164, -1, 0x09, (byte) 0, 0x03);
            redrawFlags |= 0xff;
          }
          else
          { 
            // Stored trimmed, so leading and trailing spaces typed on the keypad are not saved.
            playerName = nameBuffer.toString().trim();
            editedName = textBuffer.toString().trim();
            nameCursor = maxNameLength;
            lastKeyIndex = caretBlink;
            charIndex = inputMode;
            keyRepeatTimer = inputTimer;
            firstRun = true;
            saveProgress();
            saveStateRecord();
            saveProfile();
            beginLoading(1);
          }
          break;
        }
        else if (!isKeyPressed(0x120000) && (nameLength == 0 || nameLength == 1 ||
          !isKeyPressed(0x104)))
        {
          // Edit the value of the current row
          switch (nameLength)
          {
            case 0:
              applyDigitKey(nameBuffer);
              break;
            case 1:
              applyDigitKey(textBuffer);
              break;
            case 2:
              maxNameLength = (byte) cycleIndex(maxNameLength, 0, 2);
              break;
            case 3:
              caretBlink = (byte) cycleIndex(caretBlink, 0, 4);
              redrawFlags |= 0x01;
              break;
            case 4:
              inputMode = (byte) cycleIndex(inputMode, 0, 4);
              redrawFlags |= 0x01;
              break;
            case 5:
              inputTimer = cycleIndex(inputTimer, 0, 2);
              break;
          }
          highScoreAnimator.update();
          entryCursorAnimator.update();
        }
        else
        {
          // Move to the previous or next row
          if (isKeyPressed(0x20004))
          { 
            nameLength--;
            if (nameLength < 0)
            { nameLength = 5; }
          }
          else
          { 
            nameLength++;
            if (nameLength > 5)
            { nameLength = 0; }
          }
          // Set to 1 so the next applyDigitKey call brings it to 0 and resets multi-tap, so a row
          // change never continues a half-typed letter.
          scoreIndex = 1;
          redrawFlags |= 0xff;
        }
        // The pending key is consumed once per update, so a held key is not typed again next
        // frame.
        lastKeyCode = 0;
        break;
      case 3:
        boolean bRedraw;
        if ((bRedraw = ((redrawFlags & 0xff) == 0xff)))
        {
          backBuffer.setColor(0);
          backBuffer.fillRect(0, 0, 176, 195);
          drawBorder(backBuffer, 0, 5, 176, 175);
          drawDialogs(backBuffer);
          commonSprites.drawSprite(backBuffer, 19, 12, 15, 0, 0, 0);
          commonSprites.drawSprite(backBuffer, 20, 12, 128, 0, 0, 0);
        }
        backBuffer.setClip(3, 8, 170, 169);
        // Top of area that can be redrawn
        int y = 24;
        String str = null;
        for (byte z = 0; z < 6; z++)
        {
          // Outside a full redraw only the focused row is repainted; skipped rows still advance y
          // so row z stays at 24 + 19 * z.
          if (!(nameLength == z || (bRedraw)))
          {
            y += 19;
            continue;
          }
          // Highlight the current row
          if (nameLength == z)
          {
            backBuffer.setColor(0x7dd4);
            backBuffer.fillRect(0, y - 8, 176, 17);
            backBuffer.setColor(0x52baff);
            backBuffer.drawRect(0, y - 8, 176, 17);
          }
          switch (z)
          {
            case 0:
              str = capitalize(nameBuffer);
              break;
            case 1:
              str = capitalize(textBuffer);
              break;
            case 2:
              str = getText(4082 + maxNameLength);
              break;
            case 3:
              str = (caretBlink + 1) + "/" + 5;
              break;
            case 4:
              str = (inputMode == 0 ? getText(4081) :
							inputMode + "/" + 4);
              break;
            case 5:
              str = getText(8022 + inputTimer);
              break;
          }
          titleFont.drawText(backBuffer, getText(4074 + z), 7, y, 6);
          smallFont.drawText(backBuffer, str, 128, y, 3);
          if (z == nameLength)
          {
            if (nameLength == 0 || nameLength == 1)
            { paintCursor(backBuffer, y); }
            else
            { paintButtons(backBuffer, y); }
          }
          y += 19;
        }
        if ((redrawFlags & 0x01) == 0x01)
        {
          backBuffer.setColor(0);
          backBuffer.fillRect(15, 132, 146, 48);
          characterSprites[0].setPalette(caretBlink);
          characterSprites[0].drawSprite(backBuffer,
            0, 78, tableX, 0, 0, 0);
          characterSprites[0].drawSprite(backBuffer,
            1, 98, tableX, 0, 0, 0);
          drawDigitSprite(backBuffer, inputMode, 78, tableX);
        }
        backBuffer.setClip(0, 0, 176, 195);
        if (nameLength == 6)
        {
          if (bRedraw)
          { drawHatching(backBuffer); }
          paintDialog(backBuffer);
        }
        break;
      case 0:
        // The form edits copies; the saved values change only when the form is confirmed, so
        // leaving with 0x4000 discards edits.
        nameBuffer = new StringBuffer(playerName);
        textBuffer = new StringBuffer(editedName);
        maxNameLength = nameCursor;
        caretBlink = lastKeyIndex;
        inputMode = charIndex;
        inputTimer = keyRepeatTimer;
        nameLength = 0;
        scoreIndex = 0;
        scoreX = 0;
        scoreY = 0;
        lastKeyCode = 0;
        // Starts below the 195-pixel screen and rises 5 per frame to 175: (228 - 175) / 5 is 10.6,
        // so it arrives in 11 frames.
        tableX = 228;
        setDialogIds(4003, 8000);
        break;
      case 1:
        // Releases the form's sprites and buffers on leaving; entering rebuilds the buffers.
        characterSprites = null;
        numberSprites = null;
        textBuffer = null;
        nameBuffer = null;
        entryCursorAnimator = highScoreAnimator = null;
        break;
    }
  }
  
  /// <summary>Apply key press to either name or nickname</summary>
  /// <param name="sb">Name or nick name string</param>
  private static void applyDigitKey(StringBuffer sb)
  {
    // Counts down once per update while a text row is edited; reaching exactly 0 ends the current
    // multi-tap letter.
    scoreIndex--;
    if (scoreIndex == 0)
    {
      // Delay expired: the next press starts a new letter
      scoreX = 0;
      scoreY = 0;
    }
    // No key pressed currently
    if (lastKeyCode == 0)
    { return; }
    lastKeyCode = getKeyAction(lastKeyCode);
    if (lastKeyCode == 2)
    { 
      // Delete the last character
      if (sb.length() > 0)
      { sb.deleteCharAt(sb.length() - 1); }
    }
    else
    {
      // At the limit a space is not added; control falls through and returns at the digit range
      // check.
      if (((lastKeyCode == 5) || (lastKeyCode == 42)) && sb.length() < 8)
      {
        // Whitespace character
        sb.append(' ');
        return;
      }
      int c;
      // Multi-tap: pressing the same digit again cycles its letters
      if ((lastKeyCode == scoreX) && (lastKeyCode != 48))
      {
        // c is the digit's value, e.g. key code 50 ('2') gives 2; codes outside '0'..'9', such as
        // '*' (42) or 5, end here without changing the buffer.
        c = scoreX - '0';
        if ((c < 0) || (c > 9))
        { return; }
        scoreY++;
        if (scoreY >= keypadChars[c].length)
        { scoreY = 0; }
        sb.setCharAt(sb.length() - 1, keypadChars[c][scoreY]);
      }
      else
      {
        scoreX = lastKeyCode;
        scoreY = 0;
        c = scoreX - '0';
        if ((c < 0) || (c > 9))
        { return; }
        // Can have up to 8 letters for a name or nickname
        if (sb.length() < 8)
        {
          sb.append(keypadChars[c][scoreY]);
        }
        else
        { sb.setCharAt(sb.length() - 1, keypadChars[c][scoreY]); }
      }
      // Gives 15 update frames to tap the same key again before the letter is committed and the
      // next press starts a new one.
      scoreIndex = 15;
    }
  }
  
  /// <param name="baseY">Y position of element</param>
  private static void paintButtons(Graphics g, int baseY)
  {
    // Takes SpriteSheet.maxLineWidth as the width of the value centred at x 128, so it must be called
    // right after that value is drawn.
    highScoreAnimator.setPosition(128 - (SpriteSheet.maxLineWidth >> 1), baseY);
    highScoreAnimator.draw(g);
    entryCursorAnimator.setPosition(128 + (SpriteSheet.maxLineWidth >> 1), baseY);
    entryCursorAnimator.draw(g);
  }
  
  /// <summary>Paint text cursor after name or nickname</summary>
  /// <param name="g">Graphics to paint to</param>
  private static void paintCursor(Graphics g, int y)
  {
    int x = 128 + (SpriteSheet.maxLineWidth >> 1) + 2;
    // Solid while a letter is still being typed; otherwise on for 3 of every 6 frames.
    if ((scoreIndex > 0) || ((tickCount % 6) >= 3))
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
  private static void introState(int phase)
  {
    switch (phase)
    {
      case 0:
        tableWidth = 54;
        tableY = 54;
        setSubState((byte) 0);
        tableHeight = 0;
        buildTitle();
        playTrack(29 + shopPage, -1);
        break;
      case 1:
        // Drops the frame images on leaving so they can be reclaimed.
        if (flagImages != null)
        {
          for (int x = 0; x < flagImages.length; x++)
          {
            if (flagImages[x] != null)
            { flagImages[x] = null; }
          }
        }
        flagImages = null;
        titleText = null;
        break;
      case 3:
        if ((0xff & redrawFlags) == 255 || previousSubState == 0)
        {
          backBuffer.setColor(0);
          backBuffer.fillRect(0, 0, 176, 195);
          if (previousSubState == 1)
          {
            largeFont.drawTextAligned(backBuffer, sectionName(shopPage), 88, 8, 3, 0);
            drawDialogs(backBuffer);
          }
          // Only the revealed band of the background is drawn
          backBuffer.setClip(0, tableY, 176, tableWidth - tableY + 1);
          backBuffer.drawImage(bufferImage, 0, 0, 0);
          // Once the band opens above y 24, the frame image is kept inside y 25 to 85.
          if (tableY < 24)
          { 
            backBuffer.setClip(0, 25, 176, 61);
          }
          // Anchor 33 is HCENTER | BOTTOM, so the frame is centred on shakeX with its bottom at y
          // 85.
          backBuffer.drawImage(flagImages[tableHeight], shakeX, 85, 33);
          backBuffer.setClip(0, 0, 176, 195);
        }
        if (previousSubState == 1)
        {
          boolean bPaintable = (((redrawFlags & 0x02) == 0x02));
          paintDialog(backBuffer);
          if (bPaintable) 
          {
            smallFont.drawTextAligned(backBuffer, titleText, 5, 101, 6, 0);
          }
        }
        break;
      case 2:
        updateSubState();
        switch (previousSubState)
        {
          case 0:
            // Widen the revealed band until it is fully open
            tableY -= 10;
            tableWidth += 10;
            if (tableY < 16)
            {
              tableY = 15;
              tableWidth = 93;
              setSubState((byte) 1);
              setDialogIds(4003, 0);
            }
            break;
          case 1:
            handleInput();
            if (isKeyPressed(0x208020))
            { 
              tableHeight++;
              // Passing the last frame leaves the sequence. Section 7 marks a return to the saved
              // section and item, and sections 3 and 6 lead to different screens.
              if (tableHeight >= flagImages.length)
              { 
                if (confirmResult == 7)
                {
                  confirmResult = shopPage;
                  confirmChoice = shopCategory;
                  if (confirmResult == 3)
                  { beginLoading(1); }
                  if (confirmResult == 6)
                  { 
                    replaceState(11);
                    break;
                  }
                }
                else
                {
                  beginLoading(2);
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
              if (tableHeight > 0)
              {
                tableHeight--;
                setDialogIds(4003, 
                  ((tableHeight == 0) ? 0 : 4002));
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

    private static void buildTitle()
    {
        titleText = "^" + String.valueOf(0) + getText(4033 + readBoxValue(confirmResult, confirmChoice, 6 + tableHeight));

        // The text ids assume 3 entries per cell and 5 cells per row. For example, row 1, column 2
        // and index 1 give 2000 + 15 + 6 + 1 = 2022.
        String text = getText(2000 + (confirmResult * 5 * 3 + confirmChoice * 3 + tableHeight));
        // With index 0, 1 or 2, this gives x = 48, 88 or 128.
        shakeX = 48 + 40 * tableHeight;
        showDialog(text, 0, 101, 176, smallFont.lineSpacing * 3 + 32, 32, (byte) 0, 20);
        redrawFlags |= 255;
    }

    // Screen handlers take a phase: 0 enter, 1 leave, 2 update, 3 draw.
    private static void endingState(int phase)
    {
        if (phase == 2)
        {
            handleInput();

            // Input advances the dialog only once menuTop has reached 4. After step 4 it leaves
            // for screen 13 or screen 3.
            if (menuTop >= 4 && isKeyPressed(2129952))
            {
                languageIndex++;
                if (languageIndex <= 4)
                {
                    setDialogStep(languageIndex, false);
                    return;
                }
                if (LinkMenu.enabled)
                {
                    replaceState(13);
                    return;
                }
                beginLoading(3);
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
            if (redrawFlags != 0 && languageIndex == 2)
            {
                backBuffer.drawImage(logoImage, 88, 58, 17);
                smallFont.drawText(backBuffer, getText(8036), 88, 136, 33);
                return;
            }
        }
        else if (phase == 0)
        {
            setDialogIds(4003, 0);
            playSound(39);
            backgroundOffset = 1;
            logoImage = loadImage(67);
            // The unlock bit is saved before the first step is shown, so it persists even if the
            // dialog is abandoned.
            aboutPage |= 16;
            saveProgress();
            setDialogStep((byte) 0, true);
            return;
        }
        else if (phase == 1)
        {
            setPortrait(0);
            backgroundOffset = 0;
            logoImage = null;
        }
    }

    private static void setDialogStep(byte step, boolean start)
    {
        languageIndex = step;

        if (step == 1)
        {
            setPortrait(backgroundOffset);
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
            setPortrait(backgroundOffset);
            showDialog(text, 0, 42, 176, 110, 8, (byte) 0, 3);
            saveProgress();
        }

        if (step == 3)
        {
            String text = getText(6035);
            text = formatText(text, new String[]
                    {
                        formatNumber(shopPrice), formatNumber(shopBalance)
                    });
            setPortrait(backgroundOffset);
            showDialog(text, 0, 42, 176, 110, start ? 8 : 0, (byte) 0, 3);
        }
        if (step == 4)
        {
            setPortrait(backgroundOffset);
            showDialog(getText(6036), 0, 42, 176, 110, 0, (byte) 0, 3);
        }
        redrawFlags |= 255;
    }

    private static void prizeRoomState(int phase)
    {
        if (phase == 2)
        {
            updateSubState();
            checkUnlocks();
            switch (previousSubState)
            {
                case 0:
                    if (isKeyPressed(16384))
                    {
                        beginLoading(3);
                    }
                    if (moveCursor())
                    {
                        showPrizeStep((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (isKeyPressed(16384))
                    {
                        showPrizeStep((byte) 0);
                    }
                    if (isKeyPressed(32768) && (aboutLine & (1 << eventCount)) == 0)
                    {
                        aboutHeight = shopPrice;
                        showPrizeStep((byte) 2);
                        return;
                    }
                    break;
                case 2:
                {
                    // The purchase commits only once the animated counter reaches budget plus the
                    // item's cost. Until then each frame only advances aboutHeight.
                    int stat = shopPrice + prizeTable[eventCount];
                    if (aboutHeight >= stat)
                    {
                        // The item's bit in aboutLine is what state 1 checks, so an item can
                        // be bought only once. eventCount indexes prizeTable, so it must stay
                        // within 0..4.
                        shopPrice += prizeTable[eventCount];
                        aboutLine |= (1 << eventCount);
                        showPrizeStep((byte) 1);
                        saveProgress();
                        return;
                    }
                    // count the coins up by half the remaining gap each frame
                    int change = (stat - aboutHeight) >> 1;
                    // Adding 1 keeps the counter moving when the gap is 1, because 1 >> 1 is 0.
                    // For example, a budget of 0 and a cost of 500 give 251, 376, 439, and so on,
                    // then clamp to 500.
                    aboutHeight += change + 1;
                    if (aboutHeight > stat)
                    {
                        aboutHeight = stat;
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
                fillTop(backBuffer, 195);
                digitFont.drawSprite(backBuffer, 0, 0, 0, 0, 0, 0);
                digitFont.drawSprite(backBuffer, 1, 0, 195, 0, 0, 0);
                drawDialogs(backBuffer);
                switch (previousSubState)
                {
                    case 0:
                        titleFont.drawTextAligned(backBuffer, titleText, 17, menuScroll, 20, 0);
                        drawItemList(backBuffer);
                        break;
                    case 1:
                    case 2:
                        backBuffer.drawImage(logoImage, 88 - (logoImage.getWidth() >> 1), aboutScroll, 0);
                        break;
                    default:
                        break;
                }
            }
            if ((previousSubState == 1 && redrawFlags != 0) || previousSubState == 2)
            {
                backBuffer.setClip(0, aboutTimer, 176, largeFont.lineSpacing * 5);
                fillTop(backBuffer, 195);
                largeFont.drawTextAligned(backBuffer, formatText(titleText, new String[]
                            {
                                formatNumber(aboutHeight)
                            }), 88, aboutTimer, 17, 0);
                backBuffer.setClip(0, 0, 176, 195);
                return;
            }
        }
        else if (phase == 0)
        {
            openList(languageTextIds, 17, 97, 20, languageTextIds.length, 0, (byte) 0);
            layoutItems(true);

            // Entries whose bit is not set in aboutPage keep their place in the list but show a
            // masked label. Bit 4, set when the reward dialog opens, unlocks the fifth entry.
            for (int i = 0; i < elapsed; i++)
            {
                if ((aboutPage & (1 << i)) == 0)
                {
                    markItemUsed(8032 + i);
                    labels[i] = "?????";
                }
            }
            showPrizeStep((byte) 0);
            return;
        }
        else if (phase == 1)
        {
            logoImage = null;
            titleText = null;
            newRecord = true;
        }
    }

    private static void showPrizeStep(byte state)
    {
        if (state == 0)
        {
            titleText = getText(8017);
            setDialogIds(4008, 4002);
            logoImage = null;
            // Dropping the image before collecting lets its memory be reclaimed. State 1 reloads
            // it through the null check.
            System.gc();
        }
        else
        {
            // The image is reused while moving between states 1 and 2, and is loaded only when
            // state 0 has dropped it.
            if (logoImage == null)
                logoImage = loadImage(63 + eventCount);
            titleText = getText(8032 + eventCount) + '\n' + '$'
                + formatNumber(prizeTable[eventCount]) + '\n';

            titleText += "\n" + getText(4071);

            largeFont.measureText(titleText, -1, -1);
            // This centres the image, a 10 px gap and one text line around y 97, half the 195 px
            // play height. For example, an image height of 40 and a textHeight of 12 give 97 - 31
            // = 66, and the text then starts at 116.
            aboutScroll = 97 - ((logoImage.getHeight() + SpriteSheet.textHeight + 10) >> 1);
            aboutTimer = aboutScroll + logoImage.getHeight() + 10;
            aboutHeight = shopPrice;
            setDialogIds(4009, 4002);
        }
        setSubState(state);
    }

    private static void logoState(int phase)
    {
        if (phase == 2)
        {
            if (logoAnimator.finished)
            {
                beginLoading(0);
                return;
            }
            logoAnimator.update();
            return;
        }
        if (phase == 3)
        {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 195);
            logoAnimator.draw(backBuffer);
            return;
        }
        if (phase == 0)
        {
            logoSprites = loadSpriteSheet(6);
            logoSprites.setRange(0, -1, -1);
            logoAnimator = new Animator(logoSprites);
            logoAnimator.play(0, false);
            logoAnimator.setPosition(88, 97);
        }
    }

    private static void aboutState(int phase)
    {
        if (phase == 2)
        {
            if (menuTop >= 4)
            {
                if (isKeyPressed(262160))
                    setBonusLevel(logoTimer - 1);
                if (isKeyPressed(524352))
                    setBonusLevel(logoTimer + 1);
                if (isKeyPressed(16384))
                {
                    // Back restores the previous screen and puts the selection on the extra button
                    // slot.
                    popState();
                    setScreen(menuSelection);
                    selectIndex(mainMenuAboutIndex);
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
                backBuffer.drawImage(bufferImage, 0, 0, 0);
                drawDialogs(backBuffer);
            }
            if ((2 & redrawFlags) == 2)
            {
                paintDialog(backBuffer);
                redrawFlags |= 255;
            }
            if (menuTop >= 4)
            {
                fillDialogBackground(backBuffer, messageY, 26, messageHeight, 10);
                smallFont.drawTextAligned(backBuffer, getText(8016), 88, 31, 3, 0);
                if (logoTimer > 0)
                    leftArrow.draw(backBuffer);
                if (logoTimer < 9)
                    backLayer.draw(backBuffer);
                if (redrawFlags != 0)
                {
                    smallFont.drawText(backBuffer, versionText, 88, 104, 3);
                    return;
                }
            }
        }
        else if (phase == 0)
        {
            setBonusLevel(0);

            showDialog(null, 0, 19, 176, 156, 8, (byte) 0, 0);
            setDialogIds(0, 4002);
            smallFont.measureText(getText(8016), -1, -1);
            // The two arrows sit symmetrically around the 88 px centre, half the text spacing plus
            // 5 px on each side.
            int sz = (SpriteSheet.maxLineWidth >> 1) + 5;
            leftArrow.setPosition(88 - sz, 31);
            backLayer.setPosition(88 + sz, 31);
            return;
        }
        else if (phase == 1)
        {
            versionText = null;
        }
    }

    private static void setBonusLevel(int level)
    {
        logoTimer = level;
        // The level is clamped to 0..9, so text ids run from 1000 to 1009. The arrows below are
        // hidden at either end.
        if (logoTimer >= 10)
            logoTimer = 10 - 1;
        if (logoTimer < 0)
            logoTimer = 0;
        versionText = getText(1000 + logoTimer);
        versionText = formatText(versionText, new String[]
                {
                    String.valueOf(0), appName
                });

        redrawFlags |= 255;
    }

    private static void moreGamesState(int phase)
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

            boolean purchased = LinkMenu.handleKey(key);
            if (purchased)
            {
                newRecord = true;
                beginLoading(3);
            }
            if (LinkMenu.selectedValue != null)
            {
                try
                {
                    ((MIDlet) midlet).platformRequest(LinkMenu.selectedValue);
                }
                catch (Exception e)
                {
                }
                // The request is cleared even if platformRequest throws, so it is not retried on
                // every frame.
                LinkMenu.selectedValue = null;
                return;
            }
        }
        else if (phase == 3)
        {
            redrawFlags |= 255;
            LinkMenu.paint(backBuffer);
            return;
        }
        else if (phase == 0)
        {
            splashTimer = -1;
            // The profile is saved only once per raised flag, and the flag is cleared first.
            if (loadingDone)
            {
                loadingDone = false;
                saveProfile();
            }
            titleText = getText(7000);
            LinkMenu.open(titleText);
        }
    }

    protected GameCanvas()
    {
        running = false;
        exitRequested = false;
        // midlet must already be set here. The render loop then runs on its own thread.
        appName = midlet.getAppProperty("MIDlet-Version");
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run()
    {
        loadResourceIndex();
        pushState(0);
        tickCount = 0;
        while (!exitRequested)
        {
            Thread.yield();
            try
            {
                // While paused, the loop only yields and rechecks, so no frames are painted.
                if (running)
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
        resetStateStack(-1);
        cursorSprite = null;
        bottomCursor = null;
        backLayer = null;
        leftArrow = null;
        bufferImage = null;
        bufferGraphics = null;
        smallFont = null;
        largeFont = null;
        titleFont = null;
        scoreFont = null;
        digitFont = null;
        SpriteSheet.scratch = null;
        commonSprites = null;
        cards = null;
        release();
        System.gc();
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics graphics)
    {
        if (running)
        {
            return;
        }
        if (currentState != 1)
        {
            // -1 marks that no paint has been timed yet. State 1 keeps it reset, so the gap check
            // is skipped there.
            if (lastTickTime == -1L)
            {
                lastTickTime = System.currentTimeMillis();
            }
            // a long gap between paints means the app was interrupted
            if (System.currentTimeMillis() - lastTickTime > 600L)
            {
                canvasRef.hideNotify();
                canvasRef.showNotify();
            }
        }
        else
        {
            lastTickTime = -1L;
        }
        try
        {
            tickCount++;
            // The update phase runs before backBuffer is assigned, so updates must not draw. The
            // draw phase then uses this frame's Graphics.
            updateKeys();
            dispatchStateEvent(currentState, 2);
            backBuffer = graphics;
            dispatchStateEvent(currentState, 3);
            // Flags set during update reach the draw phase, and are then cleared for the next
            // frame.
            redrawFlags = 0;
            if (currentState == 4 || currentState == 7 || currentState == 10 || currentState == 13 || currentState == 6 || currentState == 9)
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
        lastTickTime = System.currentTimeMillis();
    }

    public final void show()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static void pause()
    {
        // Repeated calls are harmless, because resetSound runs only on the change into the paused
        // state.
        if (!running)
        {
            running = true;
            resetSound();
        }
    }

    protected final void showNotify()
    {
        Thread.yield();
        running = false;
        redrawFlags |= 255;
        clearKeys();
        // In state 4 with a game running, a press and release of the 32768 key are injected
        // instead of resuming the screen.
        if (currentState == 4 && musicEnabled)
        {
            queueKeyEvent(32768, 1);
            queueKeyEvent(32768, 0);
        }
        if (currentState != 4)
        {
            menuIndex = 1;
        }
        if (currentState == 5)
        {
            selectIndex(0);
        }
        // replaySound is skipped exactly in the two cases handled above: an active game in state
        // 4, and state 5.
        if ((currentState != 4 || !musicEnabled) && currentState != 5)
        {
            replaySound();
        }
    }

    protected final void hideNotify()
    {
        pause();
    }

    static int getSoundIndex()
    {
        return soundCount;
    }

    static Player getPlayer()
    {
        return musicPlayer;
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
        GameCanvas.musicPlayer = player;
        return player;
    }

    /**
     * Returning the argument lets the assignment be used inside an expression.
     */
    static int setSoundIndex(int soundIndex)
    {
        GameCanvas.soundCount = soundIndex;
        return soundIndex;
    }
}
