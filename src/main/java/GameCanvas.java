/*
 * Runs a complete domino game on a MIDP canvas. A thread started by the constructor calls repaint
 * and serviceRepaints about every 66 ms, and each paint first reads the queued keys, then sends
 * the current state event 2 (update) and event 3 (draw) through dispatchStateEvent. Screens are
 * numbered states kept on a small stack; each is entered with event 0 and left with event 1, and
 * the busier screens step through byte sub-states fed from an eight-slot ring. Almost all data
 * lives in static fields shared by every handler, so a handler's enter event must set up whatever
 * its update and draw events read. Art, text and sound come from numbered resources packed into
 * files indexed by /0. Career progress, the interrupted round and the player profile are kept in
 * three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Four rows, one per table side 0..3, of twelve coordinates each. Pairs 0-1 anchor the
     * character sprite, 2-3 the score panel, 4-5 the centre of the hand and the chat bubble, 6-7
     * and 8-9 the previous and next page arrows, and 10-11 the face-down stack bars. Side 0 holds
     * the human hand, which never draws stack bars, so its last pair is -1.
     */
    static final int[][] seatLayout = { { 88, 163, 13, 160, 88, 135, 21, 178, 155, 178, -1, -1 }, { 0, 83, 13, 28, 24, 83, 15, 16, 15, 150, 7, 83 }, { 88, 0, 150, 5, 88, 32, 21, 15, 155, 15, 88, 7 }, { 176, 83, 163, 145, 152, 83, 161, 16, 161, 150, 166, 83 } };

    /**
     * One row per ruleVariant 0..7. Column 0 is the opening rule read by pickFirstPlayer and
     * startGame. Column 1 lets a double be split and the lanes rebuilt around it. Column 2 caps
     * draws from the stock per turn; 127 is more than any stock holds, and 0 also hides the stock
     * in paintHud. Column 3 forbids drawing while a move exists.
     */
    static final byte[][] moveRules = { { 0, 1, 127, 1 }, { 0, 1, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 0, 1, 1, 0 }, { 1, 0, 1, 1 }, { 2, 1, 0, 1 } };

    /**
     * Indexed by an opponent's personality (opponentTrait slot 0). In sub-state 6, a roll of
     * randomRange(0, 100) at or above this value is one of the ways an opponent gets a plain play
     * animation (0 or 1) instead of animation 2, the one that shakes the screen on landing.
     */
    static final int[] levelCosts = { 70, 80, 90 };

    /**
     * Also indexed by personality. The second roll in sub-state 6 must reach this value, or the
     * opponent uses animation 2 regardless of the first test, so a larger value makes that
     * animation more frequent.
     */
    static final int[] bonusValues = { 5, 10, 20 };

    /**
     * Pairs of first text id and count: eighteen pairs, three personality bases times six chat
     * kinds. tryChat picks a random id within the chosen range.
     */
    private static final int[] chatTextRanges = { 3002, 6, 3008, 7, 3015, 7, 3022, 8, 3030, 6, 3036, 7, 3043, 5, 3048, 6, 3054, 9, 3063, 7, 3070, 6, 3076, 5, 3081, 4, 3085, 6, 3091, 8, 3099, 9, 3108, 4, 3112, 7 };
    /**
     * Three ints per opponent type. Slot 0 is the personality base 0..2 used by levelCosts,
     * bonusValues and chatTextRanges, slot 1 the sprite sheet resource, and slot 2 the palette of
     * that sheet. The 48 entries give sixteen types.
     */
    private static final int[] opponentTraits = new int[] { 0, 7, 0, 1, 8, 1, 1, 9, 1, 2, 7, 1, 0, 10, 1, 0, 10, 0, 2, 7, 4, 0, 8, 2, 2, 9, 1, 1, 9, 4, 0, 10, 1, 1, 10, 1, 2, 7, 3, 1, 8, 1, 1, 10, 0, 2, 9, 0 };

    /**
     * Entry price of sections 0..6 (sectionValue kind 0). canUnlock requires at least this much
     * money, and the unlock cheats set money to it.
     */
    static final int[] sectionPrices = new int[] { 0, 500, 1000, 3000, 12000, 60000, 230000 };

    /**
     * Base stake per section (sectionValue kind 5); each value is three times the one before.
     * matchStake doubles it for two-player matches, recordResult charges it after every match, and
     * the winnings multiply it by the player count.
     */
    static final int[] matchStakes = new int[] { 50, 150, 450, 1350, 4050, 12150, 36450 };

    /**
     * Percentage applied to a section's completion score when its reward is collected
     * (sectionValue kind 6). collectReward divides the product by 100.
     */
    static final int[] rewardPercents = new int[] { 2500, 5000, 7500, 30000, 100000, 200000, 500000 };

    /**
     * Read four per section in the order careerMapState tests the keys: left or 4, right or 6, up
     * or 2, down or 8.
     */
    static final byte[] sectionNeighbours = { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 4, 5, 5, 4, 2, 6, 6, 2, 3, 3, 3, 6, 0, 5, 4, 0, 0 };

    /**
     * Nine bytes per match and five matches per section, read only through readMatchSetting. Key 0
     * is the rule variant, 1 the highest pip, 2 the lane count, 3 the target score in tens, 4 the
     * player count (5 meaning four players in teams), 5 the hand size, and 6..8 the types of seats
     * 1..3 (-1 for an empty seat). currentSection 7, used for the special intros, also reads rows
     * here.
     */
    static final byte[] matchSettings = { 1, 6, 2, 2, 4, 5, 0, 1, 2, 0, 6, 2, 2, 4, 5, 1, 4, 0, 3, 6, 2, 5, 4, 5, 0, 1, 2, 0, 9, 4,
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

    /**
     * Maps a bit of shownHints to a text id, with -1 for a bit that has no text. Bits 0..3 are
     * career-map notices. Hints with one text per rule variant take eight consecutive entries
     * starting at 10, 18, 26, 34 and 42.
     */
    private static final int[] hintTextIds = { 6030, 6031, 6032, 6033, 6028, 6026, 6027, 6022, 6029, 6025, 6009, 6009, 6010, 6010,
            6011, 6012, 6013, 6014, 6015, -1, 6015, 6015, 6015, 6016, 6016, -1, 6024, 6023, 6024, 6024, 6024, 6024,
            6024, 6023, 6017, 6017, -1, -1, -1, 6017, 6018, -1, 6019, 6019, 6020, 6020, 6020, 6019, 6020, 6021 };

    /**
     * Money value of each of the five prizes, paired by index with text 8032 + i and image 63 + i.
     */
    static final int[] prizeTable = { 500, 700, 1000, 20000, 300000 };

    /**
     * Ten slots, so at most ten states can be stacked.
     */
    static int[] stateStack = new int[10];

    /**
     * -1 while the stack is empty; the first pushState in run makes it 0.
     */
    static int stateStackTop = -1;

    /**
     * The state whose handler receives every update and draw event. After a push, pop or replace
     * it equals stateStack[stateStackTop].
     */
    static int currentState = 0;

    /**
     * Redraw requests, cleared after every paint. 0xFF in the low byte asks for a full repaint,
     * bit 0 for the item list, bit 1 for the dialog, bit 2 for the hands, and 0x200 for a rebuild
     * of the match back buffer.
     */
    static int redrawFlags = 0;

    /**
     * Write position in subStateQueue; setSubState resets it to 0.
     */
    static int subStateTail;

    /**
     * Read position in subStateQueue, advanced by nextSubState.
     */
    static int subStateHead;

    /**
     * Created by the first setSubState; eight slots used as a ring.
     */
    static byte[] subStateQueue;

    /**
     * The sub-state the handlers act on. -1 makes the next updateSubState treat any request as
     * new.
     */
    static byte activeSubState;

    /**
     * The sub-state asked for; updateSubState copies it into activeSubState once per update.
     */
    static byte requestedSubState;

    /**
     * Time of the last paint. -1 tells the next paint to restart the interruption timer instead of
     * measuring a gap, which is why long match steps set it.
     */
    static long lastTickTime = -1L;

    /**
     * Number of entries in the resource index read from /0.
     */
    static int resourceCount;

    // size/offset pairs, one pair per resource
    static int[] resourceTable;

    // file number of each resource
    static byte[] resourceFiles;

    // start offset of each resource file
    static int[] fileOffsets;

    /**
     * Number of text tables; a text id whose table falls outside this count returns an empty
     * string.
     */
    static int textTableCount;

    /**
     * Each table is filled on first use by getText and kept until exit.
     */
    static String[][] textTables;

    /**
     * Open only during a single read; loadResourceIndex and readResource close and clear it.
     */
    static DataInputStream resourceInput;

    /**
     * Added to every text id as a multiple of 8000 by getText; saved as byte 0 of the profile
     * record.
     */
    static int textBank;

    /**
     * heldKeys as it was before the last updateKeys, used to find keys that went down this frame.
     */
    static int previousKeys;

    /**
     * Mask of keys held after the last updateKeys, built from the bits given by getKeyMask.
     */
    static int heldKeys;

    /**
     * Read position in keyQueue. It wraps at 16 with & 0xf, and equal read and write positions
     * mean empty.
     */
    static int keyQueueHead;

    /**
     * Write position in keyQueue, wrapping the same way.
     */
    static int keyQueueTail;

    // bit 31 set for a press, clear for a release; low bits hold the key mask
    static int[] keyQueue = new int[16];

    static int tappedKeys;

    /**
     * Raw code of the latest key press, used by text entry and the repeat window. profileState
     * clears it after each update.
     */
    static int lastKeyCode;

    /**
     * Created on first use by randomRange.
     */
    static Random random;

    /**
     * Shared sheet loaded by the start-up loader. It also feeds the arrow, highlight and selection
     * animators.
     */
    static SpriteSheet commonSprites;

    /**
     * The four arrow animators loop from start-up on and are shared by lists, dialogs, help and
     * about screens; each caller moves them where it needs them.
     */
    static Animator upArrow;

    static Animator downArrow;

    static Animator leftArrow;

    static Animator rightArrow;

    /**
     * Text drawn for each list row, parallel to listItemIds. Both arrays hold ten rows.
     */
    static String[] labels = new String[10];

    /**
     * Text id of each list row. A negative id is still shown but cannot be chosen.
     */
    static int[] listItemIds = new int[10];

    /**
     * Key mask that moves the cursor forward, set by openList from the list style.
     */
    static int listNextKey;

    /**
     * Key mask that moves the cursor back.
     */
    static int listPrevKey;

    /**
     * Anchor x of the row text.
     */
    static int listLeft;

    /**
     * y of the first row; layoutItems moves it when it centres the list.
     */
    static int listTop;

    /**
     * Text anchor of the rows: 17 centres them and 20 aligns them left, which also changes where
     * the cursor marker goes.
     */
    static int listAlign;

    /**
     * Number of rows built by addItem; zero ids are not counted.
     */
    static int listSize;

    /**
     * Position of the row under the cursor.
     */
    static int listIndex;

    /**
     * Id of the row under the cursor, as stored, so negative when that row is disabled.
     */
    static int listSelectedId;

    /**
     * First row drawn, the top of the scroll window.
     */
    static int listFirstRow;

    /**
     * Number of rows drawn at once.
     */
    static int listVisibleRows;

    /**
     * Style 1 draws the five match slots side by side instead of text rows and moves with left and
     * right.
     */
    static byte listStyle;

    /**
     * Where the highlight marker was last drawn beside the selected row; alignment 17 also draws
     * it a second time at listCursorX2.
     */
    static int listCursorX;

    static int listCursorX2;

    static int listCursorY;

    /**
     * Looping marker drawn beside the selected row.
     */
    static Animator highlightAnimator;

    /**
     * Font of the list rows; openList always sets it to titleFont.
     */
    static SpriteSheet listFont;

    /**
     * Set by completing cheat sequence 0. The other sequences are not tracked until then.
     */
    private static boolean cheatsEnabled = false;

    /**
     * While set, chat bubbles never time out, and each closed bubble opens the next seat's bubble.
     */
    private static boolean endlessChat = false;

    /**
     * Next text id shown by chat kind 7, cycling from 3000 to 3118.
     */
    private static int nextChatTextId;

    /**
     * Each row is a series of key masks to press in order. Row 0 is keypad 7, 3, 9, 1, 1, and
     * every other row is star, 0 and one more key.
     */
    private static final int[][] cheatSequences = new int[][] { { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 }, { 2048, 1, 8 }, { 2048, 1, 16 }, { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 }, { 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 } };

    /**
     * One counter per row of cheatSequences, so the two must stay the same length.
     */
    private static int[] cheatProgress = new int[GameCanvas.cheatSequences.length];

    /**
     * The latest round snapshot of 150 bytes, rebuilt by fillStateBuffer after each turn step;
     * null when there is none.
     */
    private static byte[] recordData;

    /**
     * A snapshot waiting for startGame to restore it. It is filled from the GLDFI record or copied
     * from recordData, and cleared once used.
     */
    private static byte[] backupData;

    /**
     * Saved soft key ids, two per push; softKeyStackTop is the next free slot.
     */
    private static int[] softKeyStack = new int[10];

    private static int softKeyStackTop = 0;

    /**
     * Text id of the left soft key label; 0 draws nothing.
     */
    private static int leftSoftKeyId = 0;

    /**
     * Text id of the right soft key label; 0 draws nothing.
     */
    private static int rightSoftKeyId = 0;

    /**
     * Button chosen in a two-button dialog: 0 the left one, 1 the right one.
     */
    private static byte dialogChoice;

    /**
     * Opening animation progress 0..4; at 4 the dialog is fully open and accepts input.
     */
    private static byte dialogOpenStep;

    /**
     * Wrapped dialog text, or null for a box without text.
     */
    private static String messageText;

    /**
     * Flags given to showDialog: 1 or 2 make the dialog closable, 2 adds two buttons, 8 animates
     * the opening, 16 picks the large font, 32 fills the box flat, and 64 repaints the background
     * image behind it.
     */
    private static int dialogFlags;

    /**
     * Left edge of the box, including the portrait area when there is one.
     */
    private static int dialogLeft;

    private static int dialogTop;

    private static int dialogWidth;

    private static int dialogHeight;

    /**
     * Number of text lines visible at once; scrolling moves by this many.
     */
    private static int dialogVisibleLines;

    /**
     * x of the centre of each button label and their shared y.
     */
    private static int dialogLeftButtonX;

    private static int dialogRightButtonX;

    private static int dialogButtonY;

    /**
     * Index of the first visible text line.
     */
    private static int dialogFirstLine;

    /**
     * Text anchor built from the align argument of showDialog.
     */
    private static int dialogTextAnchor;

    private static int dialogTextX;

    private static int dialogTextY;

    /**
     * Number of lines in the wrapped text.
     */
    private static int dialogLineCount;

    /**
     * Position of the scroll arrows; the background under them is cleared before each draw.
     */
    private static int dialogArrowX;

    private static int dialogUpArrowY;

    private static int dialogDownArrowY;

    /**
     * Font chosen for the current dialog text.
     */
    private static SpriteSheet dialogFont;

    /**
     * Top-left corner of the 50x75 portrait area.
     */
    private static int portraitX;

    private static int portraitY;

    /**
     * 0 for no portrait; 1, 2 and 3 load image 60, 61 or 59. Confirming a closable dialog resets
     * it to 0.
     */
    private static int dialogPortrait = 0;

    /**
     * Set when the last closable dialog was confirmed. The match uses it before allowing the pause
     * soft key.
     */
    private static boolean dialogClosed;

    /**
     * Chosen on the start-up question; playTrack does nothing while it is false.
     */
    private static boolean soundOn;

    /**
     * One stream per sound: 0..15 from resources 27..42 and 16..18 from 84..86.
     */
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[19];

    /**
     * Index into soundStreams of the sound the current Player was built from; -1 when none.
     */
    private static int soundIndex;

    /**
     * The single Player in use; playTrack closes the old one before building a new one.
     */
    private static Player musicPlayer;

    /**
     * Last track and loop count asked for, which replaySound restarts after a resume.
     */
    private static int currentSound = -1;

    private static int currentSoundLoops = -1;

    /**
     * Number of loading steps of each loader screen 0..6.
     */
    private static final byte[] loaderStepCounts = { 16, 10, 12, 4, 7, 6, 8 };

    /**
     * Loader sequence being run, 0..6; moreGamesState sets it to -1.
     */
    private static int loaderScreen;

    /**
     * Step about to run; beginLoading starts it at -1 so one frame is drawn before the first load.
     */
    private static int loaderStep;

    private static int loaderStepCount;

    /**
     * Shared caption slot: several screens keep their title text here and clear it when they
     * leave.
     */
    private static String titleText;

    /**
     * Second shared caption slot, used for loading tips, the match summary and help pages.
     */
    private static String subtitleText;

    /**
     * Set after the first loading tip, so later tips are picked at random.
     */
    private static boolean tipShown = false;

    /**
     * Main menu entries. Entry 0 becomes continue (8001) or new game (8002), and the more-games
     * entry may be zeroed.
     */
    static int[] mainMenuTextIds = { 8002, 8017, 8004, 8008, 8009 };

    /**
     * With 5 main menu texts this is 2.
     */
    private static final int moreGamesIndex = GameCanvas.mainMenuTextIds.length - 3;

    /**
     * Position of the blinking badge beside the more-games entry.
     */
    private static int newBadgeX;

    private static int newBadgeY;

    private static Image newBadgeImage;

    /**
     * Saved as profile flag 8 and cleared the first time the more-games screen opens.
     */
    private static boolean showNewBadge;

    /**
     * True when a saved career exists; without it saveProgress and saveStateRecord delete their
     * records.
     */
    private static boolean hasCareer;

    /**
     * Picks the match summary text (4073 + loadPhase). Career saving, prizes and the money line
     * run only when it is 0.
     */
    private static byte loadPhase;

    /**
     * Saved as profile flag 1; showHintOnce shows nothing while it is false.
     */
    private static boolean hintsOn;

    /**
     * Saved as profile flag 2. It shortens the waits between moves and suppresses most chat.
     */
    private static boolean fastPlay;

    private static boolean vibrationOn;

    /**
     * One bit per hint or notice already shown, up to bit 49. It is saved with progress and
     * cleared by resetGame.
     */
    private static long shownHints;

    private static SpriteSheet menuBackdrop;

    /**
     * All 91 tiles, created once at start-up. Boards and lanes link these same objects, and
     * resetRoundState resets them all.
     */
    private static Node[] cards;

    /**
     * The first tile played, from which the lanes grow; null before the opening play.
     */
    static Node centreTile;

    /**
     * Pip value open at the end of each lane; -1 while a lane is not opened.
     */
    static byte[] laneEnds;

    /**
     * One solver per seat; seat 0 is the human, built with type -1.
     */
    static MoveSolver[] players;

    private static MoveSolver currentPlayer;

    static Board[] lanes;

    /**
     * Face-down tiles to draw from. Every draw and deal takes its head.
     */
    private static Board stock;

    private static byte currentPlayerIndex;

    /**
     * For each seat, the first tile of the visible window of that hand.
     */
    private static Node[] handFirstShown;

    /**
     * Updates left in sub-state 15 before the queued sub-state runs.
     */
    private static int delayTicks;

    /**
     * First animation of pathSprites for the current layout; lane i uses animation pathBase + i.
     */
    private static int pathBase;

    /**
     * Lane the selected tile goes to, or -1 for the centre.
     */
    private static int selectedLane;

    /**
     * Animation frame at which the played tile leaves the hand and starts flying.
     */
    private static int landingFrame;

    /**
     * One bit per seat that is playing an animation; such seats are drawn by their animator
     * instead of their still sprite.
     */
    private static int playerFlags;

    /**
     * Vertical screen shake in pixels. It flips sign every update and shrinks toward 0.
     */
    private static int shakeOffset;

    /**
     * x of the human's left and right arm sprites along the bottom edge.
     */
    private static int leftArmX;

    private static int rightArmX;

    /**
     * Consecutive passes; reset by any play, and equal to playerCount when the round is blocked.
     */
    private static byte passesInRow;

    /**
     * Tiles drawn by the current player this turn, compared against moveRules column 2.
     */
    private static byte drawsThisTurn;

    /**
     * Progress counter shared by the reveal in sub-state 14 and the face-down pick in sub-state
     * 18.
     */
    private static byte revealStep;

    /**
     * Chosen path layout. It is saved in the snapshot so a resumed round lays tiles on the same
     * paths.
     */
    private static byte pathLayout;

    /**
     * Seat that won the last round, or -1 before the first round of a match.
     */
    private static byte winnerSeat;

    /**
     * Presses on an unplayable tile in a row; three open the hint question.
     */
    private static byte missesInRow;

    /**
     * Lane rebuilt in sub-state 14, shown tile by tile.
     */
    private static byte revealLane;

    /**
     * Open end of the lane before the human's last play, restored if that play is cancelled in
     * sub-state 4.
     */
    private static byte savedLaneEnd;

    /**
     * x, y and mode of the next position, filled by computeSlotTarget. Mode bit 0 turns the tile
     * and bit 1 flips its ends.
     */
    private static int[] slotTarget;

    /**
     * Scores shown on screen, stepped toward the real totals one point per update.
     */
    private static int[] shownScores;

    /**
     * Seat indices sorted by rank, filled by layoutRound.
     */
    private static int[] rankOrder;

    /**
     * Per lane, the next free position from computeSlotTarget, with the marker animation id in
     * column 3.
     */
    private static int[][] slotLayout;

    private static Node selectedCard;

    /**
     * Tile the hand cursor starts on at the human's next turn.
     */
    private static Node lastPiece;

    /**
     * Set by layoutRound once the round result is being shown.
     */
    private static boolean roundFinished;

    /**
     * Set by a pass or, in variant 6, by a draw; cleared by the next play.
     */
    private static boolean lastTurnPassed;

    /**
     * Set for four-player team matches, where seats 0 and 2 play against 1 and 3.
     */
    static boolean teamPlay;

    /**
     * Wrapped text of the chat bubble.
     */
    private static String bubbleText;

    /**
     * Box of the chat bubble.
     */
    private static int panelX;

    private static int panelY;

    private static int panelW;

    private static int panelH;

    /**
     * Opening step of the bubble, 0..4; it closes two steps at a time.
     */
    private static int bubbleStep;

    /**
     * Updates left before the bubble starts closing.
     */
    private static int bubbleTimer;

    /**
     * Seat that speaks in the bubble; -1 when none.
     */
    private static byte speakerSeat;

    /**
     * Updates until the next idle gesture by a random opponent.
     */
    private static int gestureTimer;

    /**
     * Opponent playing an idle gesture, or -1.
     */
    private static byte gestureSeat;

    /**
     * Lane count of the match: 2, 4 or 8.
     */
    static byte laneCount;

    static byte playerCount;

    /**
     * Tiles dealt to each player.
     */
    static byte handSize;

    static byte seat1Type;

    static byte seat2Type;

    static byte seat3Type;

    /**
     * Rule variant 0..7; it indexes moveRules and picks scoring and hint texts.
     */
    static byte ruleVariant;

    /**
     * Highest pip of the set: 6, 9 or 12.
     */
    static byte maxPips;

    /**
     * Score that ends the match, read from the settings in tens.
     */
    static int targetScore;

    /**
     * Current position of the flying tile, or the cursor of the pick grid in sub-state 18.
     */
    private static int flyX;

    private static int flyY;

    /**
     * Where the flying tile is heading.
     */
    private static int flyToX;

    private static int flyToY;

    /**
     * Tile moved by easeToTarget; null when none is flying.
     */
    private static Node flyingCard;

    /**
     * Pixel bounds of all placed tiles, grown by placeCard. The scroll keys only move while the
     * board reaches past the visible band.
     */
    private static int boardLeft;

    private static int boardRight;

    private static int boardTop;

    private static int boardBottom;

    /**
     * Current scroll of the table.
     */
    private static int viewX;

    private static int viewY;

    /**
     * Scroll the view is moving toward.
     */
    private static int viewTargetX;

    private static int viewTargetY;

    private static Image background;

    /**
     * Portrait used by the hint dialogs, chosen from the section while loading.
     */
    private static int tutorPortrait = 0;

    private static SpriteSheet tileSprites;

    private static SpriteSheet iconSprites;

    private static SpriteSheet pathSprites;

    private static SpriteSheet badgeSprites;

    private static SpriteSheet[] characterSprites;

    private static Animator[] playerAnimators;

    private static Animator effectAnimator;

    private static Animator tileAnimator;

    private static Animator selectionMarker;

    private static Animator[] slotAnimators;

    private static Animator prevPageAnimator;

    private static Animator nextPageAnimator;

    /**
     * Off-screen 176x195 image. Several screens build their background here and copy it to the
     * screen each frame.
     */
    static Image bufferImage;

    static Graphics bufferGraphics;

    /**
     * Reused by several screens: the portrait x in the intro and the human's row in the match
     * result.
     */
    private static int shakeX;

    /**
     * Screen y of the tile paintLane is testing.
     */
    private static int tileScreenY;

    /**
     * Pause list entries; setScreen zeroes entry 2 when loadPhase is not 0.
     */
    static final int[] pauseMenuTextIds = { 8005, 8019, 8007, 8006, 8008, 8010, 8009 };

    /**
     * Options list entries; setScreen swaps the last three between their ids and 0.
     */
    static final int[] optionsMenuTextIds = { 8011, 8013, 8014, 8018, 8015, 8010, 8016 };

    /**
     * With 7 options menu texts, the reset, help and about entries are indexes 4, 5 and 6, always
     * the last three.
     */
    private static final int optionsResetIndex = GameCanvas.optionsMenuTextIds.length - 3;

    /**
     * Position of the help entry in the options list.
     */
    private static final int optionsHelpIndex = GameCanvas.optionsResetIndex + 1;

    /**
     * Position of the about entry in the options list.
     */
    private static final int optionsAboutIndex = GameCanvas.optionsHelpIndex + 1;

    /**
     * Pause-overlay screen: 0 the pause list, 1 the options, 2..6 yes/no questions, -1 before the
     * first one.
     */
    private static byte menuScreen;

    /**
     * y of the list title, set by layoutItems.
     */
    private static int menuTitleY;

    private static String menuTitle;

    /**
     * Result of each match, seven sections by five matches. 0 is locked, 1 open, and 2..5 a
     * finishing place with 2 the best.
     */
    private static byte[][] levelGrid = new byte[7][5];

    /**
     * One bit per unlocked section. Bit 7 is set once the final match of section 6 is won.
     */
    private static byte unlockedSections;

    /**
     * One bit per section whose completion reward was paid.
     */
    private static byte rewardsTaken;

    /**
     * Section and match to resume from, saved when the map is left.
     */
    private static byte savedSection;

    private static byte savedMatch;

    /**
     * Career money; stakes are charged from it and prizes and rewards added to it.
     */
    private static int money;

    /**
     * Career points, changed only by the result points of recordResult and resetSection.
     */
    private static int points;

    private static byte currentMatch;

    private static byte currentSection;

    /**
     * Current position of the map cursor.
     */
    private static int mapCursorX;

    private static int mapCursorY;

    /**
     * Target of the map cursor.
     */
    private static int mapCursorToX;

    private static int mapCursorToY;

    /**
     * Text id of the map title: 4057 for the section view, 4058 for the match list.
     */
    private static int mapTitleId;

    /**
     * Prize announced by the next handleEvent, 0..3, or -1 for none.
     */
    private static byte pendingPrize;

    /**
     * Set when a menu or map is reached by going back, so it opens on its list instead of its
     * first screen.
     */
    private static boolean returning;

    /**
     * Texts of the map footer, built by showTab and updateMapStatus.
     */
    private static String sectionTitle;

    private static String mapStatusText;

    private static String requirementText;

    private static String sectionProgressText;

    private static SpriteSheet[] sectionSprites;

    private static SpriteSheet mapSprites;

    private static SpriteSheet matchSlotSprites;

    private static Animator sectionMarker;

    private static Animator trophyAnimator;

    private static Animator matchMarker;

    /**
     * Page shown by the help screen.
     */
    private static byte helpPage;

    /**
     * True when help was opened from the match, which shows three pages about that match.
     */
    private static boolean inGameHelp;

    /**
     * Paragraph text ids of each help page. Rows 0..7 belong to the rule variants, so the row for
     * variant 6 is reused.
     */
    private static final int[][] helpTextIds = { { 5000, 5001, 5019, 5017, 5002, 5006, 5007, 5003, 5004 },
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

    /**
     * Name shown in the profile and used by hint texts.
     */
    static String playerName;

    private static String nickname;

    /**
     * Profile choice 0..2, used as the chat base for seat 0.
     */
    private static byte personality;

    /**
     * Palette 0..4 of the human's character sheet.
     */
    private static byte avatarPalette;

    /**
     * Badge 0..4 drawn on the human's arm; 0 draws none.
     */
    private static byte badge;

    /**
     * Profile value 0..2 added to the section's difficulty level.
     */
    private static int difficultySetting;

    /**
     * Row of the profile form, 0..5, or 6 while the error dialog is open.
     */
    private static byte formRow;

    private static byte formPersonality;

    private static byte formAvatar;

    private static byte formBadge;

    private static int formDifficulty;

    /**
     * Working copies of the name and nickname while the form is open.
     */
    private static StringBuffer nameBuffer;

    private static StringBuffer nicknameBuffer;

    /**
     * Key of the last letter typed; pressing it again within repeatTimer changes that letter.
     */
    private static int repeatKeyCode;

    /**
     * Position within the key's character list of the letter being typed.
     */
    private static int tapCharIndex;

    /**
     * Updates left in the multi-tap window; it counts down in applyDigitKey and in the match
     * update.
     */
    private static int repeatTimer;

    private static Animator formLeftArrow;

    private static Animator formRightArrow;

    /**
     * y of the avatar preview, sliding from 228 up to 175.
     */
    private static int formFooterY;

    /**
     * Top and bottom of the revealed band of the intro background.
     */
    private static int revealTop;

    private static int revealBottom;

    /**
     * Opponent shown by the intro, indexing opponentPortraits.
     */
    private static int introIndex;

    private static Image[] opponentPortraits;

    /**
     * Step of the ending sequence, 0..4.
     */
    private static byte endingStep;

    /**
     * Names of the five prizes, listed in the prize room.
     */
    private static final int[] prizeTextIds = { 8032, 8033, 8034, 8035, 8036 };

    /**
     * One bit per prize that can be viewed. handleEvent sets bits 0..3 and the ending sets bit 4.
     */
    private static byte prizesRevealed;

    /**
     * One bit per prize already cashed.
     */
    private static byte prizesCashed;

    /**
     * y of the prize image and of its text block.
     */
    private static int prizeImageY;

    private static int prizeTextY;

    /**
     * Money value shown while the prize counter animates.
     */
    private static int shownMoney;

    private static Image prizeImage;

    private static SpriteSheet logoSprites;

    private static Animator logoAnimator;

    private static int aboutPage;

    private static String aboutText;

    /**
     * Must be assigned before the constructor runs.
     */
    static GloftDOFE midlet;

    /**
     * Used by static code for getGameAction and for the notify calls in paint.
     */
    static GameCanvas canvasRef;

    static String appVersion;

    /**
     * True while hidden; the loop and paint skip frames.
     */
    static boolean suspended;

    /**
     * Ends the loop in run.
     */
    static boolean exitRequested;

    static long frameStartMs;

    /**
     * Graphics of the current paint, valid only during the draw event.
     */
    static Graphics screenGraphics;

    /**
     * Frames painted so far. Blinking items test tickCount % 6 >= 3, so they show for three frames
     * of every six.
     */
    static int tickCount;

    private static SpriteSheet smallFont;

    private static SpriteSheet largeFont;

    private static SpriteSheet titleFont;

    private static SpriteSheet dialogCorners;

    private static SpriteSheet frameSprites;

    /**
     * Saves the soft keys, stacks the new state and enters it with event 0. The state underneath
     * gets no leave event, so its data stays in place for popState to return to.
     */
    private static void pushState(final int state) {
        pushSoftKeys();
        stateStack[++stateStackTop] = state;
        GameCanvas.currentState = state;
        // Runs after currentState is set, so the new handler sees itself as current and
        // getPreviousState returns the state it was pushed over.
        dispatchStateEvent(GameCanvas.currentState, 0);
        redrawFlags |= 0xff;
        System.gc();
    }

    /**
     * Leaves the top state and resumes the one below without sending it an enter event, then
     * restores the soft keys the matching pushState saved.
     */
    private static void popState() {
        dispatchStateEvent(currentState, 1);
        currentState = stateStack[--stateStackTop];
        popSoftKeys();
        redrawFlags |= 0xff;
        System.gc();
    }

    /**
     * Swaps the top state for another without changing the stack depth. The old state gets its
     * leave event, sound stops and both soft keys are cleared before the new state is entered.
     */
    private static void replaceState(final int state) {
        dispatchStateEvent(GameCanvas.currentState, 1);
        stopSound();
        setSoftKeys(0, 0);
        GameCanvas.currentState = state;
        stateStack[stateStackTop] = state;
        dispatchStateEvent(GameCanvas.currentState, 0);
        redrawFlags |= 0xff;
        System.gc();
    }

    /**
     * Sends every stacked state its leave event, from the top down, then starts a one-state stack.
     * run passes -1, which dispatchStateEvent ignores.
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
     * Returns -1 while only one state is stacked.
     */
    private static int getPreviousState() {
        if (stateStackTop <= 0) {
            return -1;
        }
        return stateStack[stateStackTop - 1];
    }

    // sub-states are kept in a ring of eight entries
    private static void queueSubState(final byte value) {
        subStateTail++;
        if (subStateTail >= 8) {
            subStateTail = 0;
        }
        subStateQueue[subStateTail] = value;
    }

    /**
     * Steps the read position without comparing it to the write position, so each call must match
     * an earlier queueSubState.
     */
    private static void nextSubState() {
        subStateHead++;
        if (subStateHead >= 8) {
            subStateHead = 0;
        }
        requestedSubState = subStateQueue[subStateHead];
    }

    /**
     * Starts a fresh sequence: value sits in slot 0, and the next queueSubState writes slot 1.
     * activeSubState only changes at the next updateSubState.
     */
    private static void setSubState(final byte value) {
        if (subStateQueue == null) {
            subStateQueue = new byte[8];
        }
        subStateHead = 0;
        subStateTail = 0;
        subStateQueue[subStateHead] = value;
        GameCanvas.requestedSubState = value;
    }

    /**
     * Makes updateSubState treat value as a change even when it equals the active sub-state, so
     * the full redraw and entry actions run again.
     */
    private static void forceSubState(final byte value) {
        setSubState(value);
        activeSubState = -1;
    }

    /**
     * Applies a requested sub-state once per update. In the match it also marks the back buffer
     * for a rebuild and runs the entry actions of sub-states 9, 17 and 4.
     */
    private static void updateSubState() {
        if (requestedSubState != activeSubState) {
            if (currentState == 4) {
                redrawFlags |= 0x200;
                if (requestedSubState == 9) {
                    // Entering sub-state 9 marks the current seat as animating, so its animator
                    // draws it.
                    playerFlags |= 1 << currentPlayerIndex;
                }
                if (requestedSubState == 17) {
                    // Sound 39 plays when winnerSeat is 0, or in team play with winnerSeat 2. Sound 36
                    // plays otherwise.
                    playSound(winnerSeat != 0 && (!teamPlay || winnerSeat != 2) ? 36 : 39);
                }
                if (requestedSubState == 4) {
                    // Only the right soft key changes, to the cancel label of the orientation
                    // step.
                    setSoftKeys(-1, 4001);
                }
                // Leaving sub-state 13 clears the speaker (chat bubble).
                if (activeSubState == 13) {
                    speakerSeat = -1;
                }
            }
            activeSubState = requestedSubState;
            redrawFlags |= 0xff;
        }
    }

    // event 0 enters a state, event 1 leaves it
    private static void dispatchStateEvent(final int state, final int event) {
        // States 0..13 each have one handler; any other number is ignored.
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
     * Reads the index at the start of /0: an int giving the number of index bytes after it, the
     * resource count, the text table count, then per resource a name (skipped), a 16-bit size and
     * a file number. Offsets are counted as if all files were joined end to end, and fileOffsets
     * records where each file starts so readResource can seek within one file. A failure leaves
     * the tables partly filled.
     */
    private static void loadResourceIndex() {
        try {
            int entry = 0;
            resourceInput = new DataInputStream("".getClass().getResourceAsStream("/0"));
            // The first resource follows the index inside /0; +4 covers the length int itself.
            int offset = resourceInput.readInt() + 4;
            resourceCount = resourceInput.readUnsignedShort();
            textTableCount = resourceInput.readUnsignedByte();
            resourceTable = new int[resourceCount << 1];
            resourceFiles = new byte[resourceCount];
            textTables = new String[textTableCount][];
            int lastFile = 0;
            for (int n = 0; n < resourceCount; n++) {
                resourceInput.readUTF();
                final int size = resourceInput.readUnsignedShort();
                final int file = resourceInput.read();
                // Size and joined offset sit side by side at 2*id and 2*id + 1.
                resourceTable[(entry << 1) + 0] = size;
                resourceTable[(entry << 1) + 1] = offset;
                resourceFiles[entry] = (byte) file;
                if (file > lastFile) {
                    lastFile = file;
                }
                offset += size;
                entry++;
            }
            resourceInput.close();
            resourceInput = null;
            // One slot more than the highest file number seen.
            fileOffsets = new int[lastFile + 2];
            int fileIndex = 0;
            fileOffsets[0] = 0;
            for (int n = 0; n < resourceCount; n++) {
                // Example: sizes 100 and 200 in file 0, then 50 in file 1, after a 10-byte index.
                // The offsets are 14, 114 and 314, so fileOffsets[1] becomes 314.
                if (resourceFiles[n] != fileIndex) {
                    // Each change of file steps fileIndex by one only, so resources must be listed
                    // in file order with no file number skipped.
                    fileIndex++;
                    fileOffsets[fileIndex] = resourceTable[(n << 1) + 1];
                }
            }
            textBank = 0;
        }
        catch (Exception ex) {
        }
    }

    /**
     * Opens /N for the resource's file, skips to the resource's place in that file and reads
     * exactly its size. Every call reopens the file, and any failure returns null.
     */
    private static byte[] readResource(final int id) {
        final int size = GameCanvas.resourceTable[(id << 1) + 0];
        final int offset = GameCanvas.resourceTable[(id << 1) + 1];
        final byte file = GameCanvas.resourceFiles[id];
        final byte[] data = new byte[size];
        try {
            GameCanvas.resourceInput = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(file).toString()));
            // Example: a resource at joined offset 314 in a file that starts at 314 skips nothing.
            final int skipCount = offset - GameCanvas.fileOffsets[file];
            if (skipCount > 0) GameCanvas.resourceInput.skip(skipCount);
            GameCanvas.resourceInput.readFully(data);
            GameCanvas.resourceInput.close();
            GameCanvas.resourceInput = null;
            return data;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * The whole resource is read into memory, so reading from this stream does not touch the file
     * again.
     */
    private static DataInputStream resourceStream(final int id) {
        return new DataInputStream(new ByteArrayInputStream(readResource(id)));
    }

    private static Image loadImage(int id) {
        final byte[] data = readResource(id);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Text ids carry the table in the thousands and the entry in the low three digits. The bank
     * chosen by setTextBank shifts the table by 8 per bank.
     */
    public static String getText(final int id) {
        // Example: bank 1 and id 4017 give 12017, so table 11 and entry 17; bank 0 leaves the id
        // alone, giving table 3.
        final int bankedId = (GameCanvas.textBank << 3) * 1000 + id;
        final int table = bankedId / 1000 - 1;
        final int entry = bankedId % 1000;
        if (table < 0 || table >= GameCanvas.textTableCount) return "";
        // Each table is loaded only on first use, from resource 76 plus its number, and then stays
        // cached in textTables.
        if (GameCanvas.textTables[table] == null) try {
            // Each entry of a table is a 16-bit length followed by that many ISO-8859-1 bytes.
            final DataInputStream in = resourceStream(76 + table);
            final short count = in.readShort();
            GameCanvas.textTables[table] = new String[count];
            for (int j = 0; j < count; ++j) {
                final byte[] bytes = new byte[in.readShort()];
                in.readFully(bytes);
                GameCanvas.textTables[table][j] = new String(bytes, "ISO-8859-1");
            }
        }
        catch (Exception ex) {}
        return GameCanvas.textTables[table][entry];
    }

    /**
     * Callers that change the bank do not clear textTables; getText shifts the table index
     * instead.
     */
    private static void setTextBank(final int bank) {
        GameCanvas.textBank = bank;
    }

    /**
     * Remembers the raw code for text entry and queues a press of the key's mask.
     */
    protected final void keyPressed(final int keyCode) {
        GameCanvas.lastKeyCode = keyCode;
        queueKeyEvent(getKeyMask(keyCode), 1);
        // soft keys count as released at once
        if (keyCode == -7 || keyCode == -6) {
            keyReleased(keyCode);
        }
    }

    /**
     * Releases go through the same queue, so updateKeys sees presses and releases in order.
     */
    protected final void keyReleased(final int keyCode) {
        queueKeyEvent(getKeyMask(keyCode), 0);
    }

    /**
     * A full ring (sixteen slots with one left free) discards every pending and held key instead
     * of dropping only this event.
     */
    private static void queueKeyEvent(final int mask, final int pressed) {
        if ((keyQueueTail + 1 & 0xf) == keyQueueHead) {
            clearKeys();
            return;
        }
        // Zero (an unmapped key) and masks reaching bit 23 are not queued, which keeps bit 31 free
        // for the press flag.
        if (mask > 0 && mask < 8388608) {
            keyQueue[keyQueueTail] = pressed << 31 | mask;
            keyQueueTail = keyQueueTail + 1 & 0xf;
        }
    }

    /**
     * Replays the queued events once per frame. toggled collects keys whose state changes; a key
     * pressed and released within one frame toggles twice, so it never shows as held but is
     * reported in tappedKeys. Example: a press and release of FIRE between frames gives pressed =
     * released = 2097152 and toggled 0, so heldKeys stays as it was and tappedKeys is 2097152.
     */
    private static void updateKeys() {
        int toggled = 0;
        int pressed = 0;
        int released = 0;
        while (keyQueueHead != keyQueueTail) {
            final int isPress = keyQueue[keyQueueHead] >>> 31;
            final int mask = keyQueue[keyQueueHead] & 0x7fffffff;
            if (isPress == 1) {
                // A press counts only for a key not already held, taking earlier events of this
                // frame into account, so repeated press events for a held key change nothing.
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
        previousKeys = heldKeys;
        heldKeys ^= toggled;
    }

    /**
     * Soft keys are matched on their raw codes -6 and -7 before any game action lookup. Each key
     * gets one bit: digits bits 0..9, pound 10, star 11, the soft keys 14 and 15, and the
     * directions and fire bits 17..21. Checks elsewhere often OR a direction with its digit:
     * 131076 is up or 2, 1048832 down or 8, 262160 left or 4, 524352 right or 6, and 2097184 fire
     * or 5.
     */
    private static int getKeyMask(final int keyCode) {
        if (keyCode == -6) {
            return 32768;
        }
        if (keyCode == -7) {
            return 16384;
        }
        switch (getKeyAction(keyCode)) {
            case UP:
                return 131072;
            case LEFT:
                return 262144;
            case RIGHT:
                return 524288;
            case DOWN:
                return 1048576;
            case FIRE:
                return 2097152;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True while the key is held, and also for a key tapped within the frame.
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
     * True only on the frame the key went down, or for a key tapped within the frame.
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
     * True when any key went down this frame, or any was tapped.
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
     * Drops queued events by moving the write position back to the read position, and forgets
     * every held key.
     */
    private static void clearKeys() {
        keyQueueTail = keyQueueHead;
        heldKeys = 0;
        previousKeys = 0;
        tappedKeys = 0;
    }

    /**
     * Codes of keys 1..9 are returned as they are so the KEY_NUM cases of getKeyMask match them.
     * Other codes, including 0, star and pound, go through the game action first, and a key
     * without one falls back to its absolute code.
     */
    private static final int getKeyAction(final int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        int gameAction = canvasRef.getGameAction(keyCode);
        if (gameAction == 0) {
            gameAction = Math.abs(keyCode);
        }
        return gameAction;
    }

    private static SpriteSheet loadSpriteSheet(final int id) {
        final SpriteSheet spritesheet = new SpriteSheet();
        spritesheet.load(readResource(id), 0);
        return spritesheet;
    }

  /**
   * Replaces each %0..%9 with the entry of info at that digit, scanning left to right. A digit at
   * or beyond info.length leaves the marker in place, and a % in the last position is never
   * examined. Example: "%0 has %1" with {"Red", "12"} becomes "Red has 12".
   */
  private static final String formatText(String s, Object[] info) {
    StringBuffer buffer = new StringBuffer(s);
    for (int i = 0; i < buffer.length() - 1; ++i) {
      if (buffer.charAt(i) == '%') {
        // Subtracting 48 ('0') turns a digit character into its index; any other character falls
        // outside 0..9.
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
   * Groups digits in threes with commas. Example: 1234567 has seven characters, so k = (7 - 1) / 3
   * = 2 commas, inserted at 4 and then 1, giving 1,234,567. For -1234 the sign is left out of the
   * count: k = (5 - 2) / 3 = 1 and the comma goes at 2, giving -1,234.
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
   * Returns a value from min to max inclusive. Example: randomRange(2, 10) takes the absolute
   * random int modulo 9 and adds 2.
   */
  static int randomRange(int min, int max) {
    if (random == null) {
      random = new Random();
    }
    return min + Math.abs(random.nextInt()) % (max - min + 1);
  }

  /**
   * Vibrates only while vibrationOn is set. That flag is saved as flag 4 of the profile flags.
   */
  private static void vibrate(int duration) {
    if (!vibrationOn) {
      return;
    }
    Display.getDisplay(midlet).vibrate(duration);
  }

  /**
   * Darkens the screen behind dialogs with black diagonal lines two pixels apart. Starting x at
   * -195 lets the lines that begin left of the screen still cross its lower left part.
   */
  private static final void drawHatching(Graphics g) {
    int x = -195;
    g.setColor(0);
    while (x < 176) {
      x += 2;
      g.drawLine(x, 0, 195 + x, 195);
    }
  }

  /**
   * Fills rows 0..height-1 with the dialog colour; 195 covers the whole screen.
   */
  private static void fillTop(Graphics g, int height) {
    g.setColor(66608);
    g.fillRect(0, 0, 176, height);
  }

  /**
   * Only the count is reset; addItem overwrites the old entries.
   */
  private static void clearItems() {
    listSize = 0;
  }

  private static void setVisibleRows(int rows) {
    listVisibleRows = rows;
  }

  /**
   * Id 0 means no entry, so zeroed menu ids drop out of the list. The label is looked up with the
   * absolute id, so a disabled (negative) entry keeps its text.
   */
  private static void addItem(int id) {
    if (id == 0) {
      return;
    }
    listItemIds[listSize] = id;
    labels[listSize++] = getText(Math.abs(id));
  }

  /**
   * Moves the cursor to a row by position; scrolling is left to the caller.
   */
  private static int selectIndex(int index) {
    listIndex = index;
    listSelectedId = listItemIds[index];
    return listSelectedId;
  }

  /**
   * Selects the row holding id and returns its position, or returns -1 and leaves the selection as
   * it was.
   */
  private static int findItemIndex(int id) {
    for (int i = 0; i < listSize; ++i) {
      if (listItemIds[i] == id) {
        listIndex = i;
        listSelectedId = id;
        return i;
      }
    }
    return -1;
  }

  /**
   * Negates the first row with this id, which keeps the row visible but makes moveCursor refuse
   * it.
   */
  private static void markItemUsed(int id) {
    for (int i = 0; i < listSize; ++i) {
      if (listItemIds[i] == id) {
        listItemIds[i] = -id;
        return;
      }
    }
  }

  /**
   * Restores the first row disabled by markItemUsed for this id.
   */
  private static void unmarkItem(int id) {
    for (int i = 0; i < listSize; ++i) {
      if (listItemIds[i] == -id) {
        listItemIds[i] = id;
        return;
      }
    }
  }

  /**
   * Returns true only when the select key is pressed on a non-negative id. Negative ids, set by
   * markItemUsed, stay visible but cannot be chosen. Next wraps from the last item to 0 and resets
   * scrolling. Previous wraps from 0 to the last item, and the window jumps to the final rows: for
   * example, 10 items with 4 rows gives listFirstRow 6.
   */
  private static boolean moveCursor() {
    // When the cursor is on the last visible row, the window scrolls one row before the cursor
    // moves.
    if (isKeyPressed(listNextKey)) {
      if (listIndex - listFirstRow >= listVisibleRows - 1) {
        listFirstRow++;
      }
      // The modulo wraps from the last row back to row 0.
      listIndex = (listIndex + 1) % listSize;
      if (listIndex == 0) {
        listFirstRow = 0;
      }
    }
    else if (isKeyPressed(listPrevKey)) {
      if (listIndex == listFirstRow) {
        listFirstRow = (listFirstRow == 0) ? listSize - listVisibleRows : listFirstRow - 1;
      }
      if (listIndex == 0) {
        listIndex = listSize - 1;
      }
      else {
        --listIndex;
      }
    }
    else if (isKeyPressed(2129952)) {
      // 2129952 is fire, 5 or the left soft key, so any of them selects the row.
      if (listItemIds[listIndex] >= 0) {
        return true;
      }
    }
    // Style 1, the match slots, keeps its highlight running; other styles restart it and ask for a
    // list redraw on every call, whether the cursor moved or not.
    if (listStyle != 1) {
      highlightAnimator.reset();
      redrawFlags |= 1;
    }
    listSelectedId = listItemIds[listIndex];
    return false;
  }

  /**
   * Draws only when redraw bit 0 is set and clears that bit afterwards, so callers ask for a list
   * redraw by setting it. Style 1 draws four of the five match slots 35 pixels apart and leaves
   * the selected one to paintDetails.
   */
  private static void drawItemList(Graphics g) {
    if ((redrawFlags & 1) != 1) {
      return;
    }
    if (listStyle == 1) {
      int x = listLeft;
      for (byte i = 0; i < 5; ++i) {
        if (i != listIndex) {
          // Match slots always sit at y 110.
          paintSlot(g, x, 110, i, false);
        }
        x += 35;
      }
    }
    else {
      int x = listLeft;
      int y = listTop;
      int h = listFont.lineSpacing;
      // Draws rows listFirstRow to listFirstRow + listVisibleRows - 1, each one font line high.
      for (int i = listFirstRow; i < listFirstRow + listVisibleRows; ++i) {
        if (i == listIndex) {
          g.setColor(32212);
          g.fillRect(0, y, 176, h);
          g.setColor(5421823);
          g.drawRect(0, y, 175, h - 1);
          // Alignment 20 puts the cursor just left of listLeft. Any other alignment places it at x
          // 16, and alignment 17 also repeats it at x 160.
          if (listAlign == 20) {
            listCursorX = listLeft - 8 - 2;
          }
          else {
            listCursorX = 16;
            listCursorX2 = 160;
          }
          // The marker is centred vertically on the selected row.
          listCursorY = y + (h >> 1);
          highlightAnimator.setPosition(listCursorX, listCursorY);
          highlightAnimator.draw(g);
          if (listAlign == 17) {
            highlightAnimator.setPosition(listCursorX2, listCursorY);
            highlightAnimator.draw(g);
          }
        }
        listFont.drawTextAligned(g, labels[i], x, y, listAlign, 0);
        y += h;
      }
    }
    redrawFlags &= ~1;
  }

  /**
   * selectedIndex is an index into the built list, not an item id. visibleRows -1 means all items.
   * When the selection is past the first window it is centred: with 4 rows and index 6,
   * listFirstRow becomes 4.
   */
  private static void openList(int[] ids, int x, int y, int alignment, int visibleRows, int selectedIndex, byte style) {
    listAlign = alignment;
    listLeft = x;
    listTop = y;
    listStyle = style;
    // Style 1 moves with right or 6 and left or 4; the others move with down or 8 and up or 2.
    if (listStyle == 1) {
      listNextKey = 524352;
      listPrevKey = 262160;
    }
    else {
      listNextKey = 1048832;
      listPrevKey = 131076;
    }
    // Lists always use the title font, whose line spacing sets the row height.
    listFont = titleFont;
    clearItems();
    for (int i = 0; i < ids.length; ++i) {
      addItem(ids[i]);
    }
    // -1, or more rows than items, shows every item.
    if (visibleRows == -1 || visibleRows > listSize) {
      visibleRows = listSize;
    }
    setVisibleRows(visibleRows);
    selectIndex(selectedIndex);
    if (listIndex >= listVisibleRows) {
      listFirstRow = listIndex - (listVisibleRows >> 1);
      if (listFirstRow < 0) {
        listFirstRow = 0;
      }
    }
    else {
      listFirstRow = 0;
    }
    // The scroll arrows sit at the list's x, just above the first row and just below the last
    // visible row.
    int left = x;
    int top = listTop - 1;
    int bottom = listTop + listVisibleRows * listFont.lineSpacing - 2;
    upArrow.setPosition(left, top);
    downArrow.setPosition(left, bottom);
  }

  /**
   * Centres the menu on listTop and changes listTop, so calling this twice shifts the list again.
   * Example: 4 rows of height 20 with a header gives height 80 + 30 = 110, menuTitleY = listTop - 55,
   * and the first row at menuTitleY + 30.
   */
  private static int layoutItems(boolean withHeader) {
    int itemCount = (listSize > listVisibleRows) ? listVisibleRows : listSize;
    int height = itemCount * listFont.lineSpacing
                     + (withHeader ? 3 : 0) * listFont.lineSpacing / 2;
    menuTitleY = listTop - (height >> 1);
    listTop = menuTitleY + (withHeader ? 3 * listFont.lineSpacing / 2 : 2);
    return height;
  }

  /**
   * Sequence 0 is always checked first. While it is incomplete, the method returns before any
   * other sequence is tried. A wrong key resets only that sequence's progress. Completing a
   * sequence resets it and every later one, and returns true even when the currentState check inside the
   * case fails.
   */
  private static boolean checkCheats() {
    if (!anyKeyPressed()) {
      return false;
    }
    for (int i = 0; i < cheatSequences.length; ++i) {
      if (i > 0 && !cheatsEnabled) {
        return false;
      }
      // cheatProgress[i] is the position of the key expected next in sequence i.
      if (isKeyPressed(cheatSequences[i][cheatProgress[i]])) {
        ++cheatProgress[i];
        if (cheatProgress[i] >= cheatSequences[i].length) {
          for (int j = i; j < cheatSequences.length; ++j) {
            cheatProgress[j] = 0;
          }
          switch (i) {
            case 0: {
              // Sequence 0 only enables the others and confirms with a vibration.
              cheatsEnabled = true;
              vibrate(400);
              break;
            }
            case 1:
            case 2: {
              if (currentState == 4) {
                // Sequences 1 and 2 give a quarter or a full targetScore. Sequences 3 and 4 give a
                // half or a full targetScore to the opposite side. Either way the amount is added to
                // that player's total score.
                int value = (i == 1) ? targetScore / 4 : targetScore;
                for (byte p = 0; p < playerCount; ++p) {
                  if (ruleVariant == 6 || ruleVariant == 7) {
                    players[p].score = (p != 0) ? value : 0;
                  }
                  else {
                    players[p].score = (p == 0) ? value : 0;
                  }
                  players[p].totalScore += players[p].score;
                }
                winnerSeat = 0;
                layoutRound();
              }
              break;
            }
            case 3:
            case 4: {
              if (currentState == 4) {
                int value = (i == 3) ? targetScore >> 1 : targetScore;
                for (byte p = 0; p < playerCount; ++p) {
                  if (ruleVariant == 6 || ruleVariant == 7) {
                    players[p].score = (p != 0) ? 0 : value;
                  }
                  else {
                    players[p].score = (p != 0) ? value : 0;
                  }
                  players[p].totalScore += players[p].score;
                }
                winnerSeat = 1;
                layoutRound();
              }
              break;
            }
            case 5: {
              if (currentState == 4) {
                startGame();
                // Sequence 5 restarts the round; marking the effect finished lets the hand accept
                // input at once.
                effectAnimator.finished = true;
              }
              break;
            }
            case 6: {
              // Sequence 6 opens every locked match of an unlocked section and rebuilds the match
              // list.
              if (currentState == 6 && (unlockedSections & 1 << currentSection) != 0) {
                for (int j = 0; j < 5; ++j) {
                  if (levelGrid[currentSection][j] == 0) {
                    levelGrid[currentSection][j] = 1;
                  }
                }
                showChoices(currentSection);
                focusMatch(currentMatch);
                redrawFlags |= 1;
              }
              break;
            }
            case 7: {
              if (currentState == 12) {
                // Sequence 7 reveals every prize in the list and rebuilds the prize room.
                for (int j = 0; j < listSize; ++j) {
                  prizesRevealed |= 1 << j;
                  unmarkItem(8032 + j);
                }
                prizeRoomState(0);
              }
              break;
            }
            case 8: {
              if (currentState == 6 && activeSubState == 7) {
                if ((unlockedSections & 1 << currentSection) == 0) {
                  money = sectionValue(currentSection, 0);
                  // Unlocking section 6 or above raises points to at least 35000.
                  if (currentSection >= 6 && points < 35000) {
                    points = 35000;
                  }
                  unlockedSections |= 1 << currentSection;
                }
                focusSection(currentSection);
                showTab(currentSection);
                updateMapStatus();
              }
              break;
            }
            case 9: {
              if (currentState == 6) {
                for (int j = 0; j < 7; ++j) {
                  if ((unlockedSections & 1 << j) == 0) {
                    money = sectionValue(j, 0);
                    if (j >= 6 && points < 35000) {
                      points = 35000;
                    }
                    unlockedSections |= 1 << j;
                  }
                }
                focusSection(currentSection);
                updateMapStatus();
              }
              break;
            }
            case 10: {
              if (currentState == 4) {
                // Sequence 10 toggles endless chat and opens a bubble for the current seat.
                endlessChat = !endlessChat;
                nextChatTextId = 3000;
                tryChat(currentPlayerIndex, (byte)7, true);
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
        cheatProgress[i] = 0;
      }
    }
    return false;
  }

  private static void saveProgress() {
    // Without a career (hasCareer false), the progress record is deleted instead of written. Every failure is
    // swallowed.
    if (!hasCareer) {
      try {
        RecordStore.deleteRecordStore("GLDFP");
      }
      catch (Exception ex) {
      }
      return;
    }
    try {
      // Record layout: 0 unlockedSections, 1 savedSection, 2 savedMatch, 3..37 levelGrid row by row (7x5 = 35
      // bytes), 38..41 money, 42..45 points, 46..53 shownHints, 54 prizesRevealed, 55
      // prizesCashed, 56 rewardsTaken. The loops and offsets in loadProgress must match.
      byte[] data = new byte[57];
      data[0] = unlockedSections;
      data[1] = savedSection;
      data[2] = savedMatch;
      data[54] = prizesRevealed;
      data[55] = prizesCashed;
      data[56] = rewardsTaken;
      writeLong(data, 46, shownHints);
      writeInt(data, 38, money);
      writeInt(data, 42, points);
      int pos = 3;
      for (int i = 0; i < 7; ++i) {
        for (int j = 0; j < 5; ++j) {
          data[pos++] = levelGrid[i][j];
        }
      }
      writeRecord("GLDFP", data);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Restores the career record written by saveProgress at the same offsets. A missing record or
   * any read failure returns false, possibly with some fields already set.
   */
  private static boolean loadProgress() {
    try {
      byte[] data = readRecord("GLDFP");
      unlockedSections = data[0];
      savedSection = data[1];
      savedMatch = data[2];
      prizesRevealed = data[54];
      prizesCashed = data[55];
      rewardsTaken = data[56];
      shownHints = readLong(data, 46);
      money = readInt(data, 38);
      points = readInt(data, 42);
      int pos = 3;
      for (int i = 0; i < 7; ++i) {
        for (int j = 0; j < 5; ++j) {
          levelGrid[i][j] = data[pos++];
        }
      }
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Layout: five state bytes; per player, 16-bit score and total score followed by their cards; then
   * stock, the centre tile's id (-1 when there is none), and laneCount lanes. Score and
   * total score are cut to 16 bits. Everything must fit the fixed 150 bytes, or an index exception
   * escapes, because this method catches nothing.
   */
  private static void fillStateBuffer() {
    if (recordData == null) {
      recordData = new byte[150];
    }
    int pos = 0;
    recordData[pos++] = currentPlayerIndex;
    recordData[pos++] = passesInRow;
    recordData[pos++] = drawsThisTurn;
    recordData[pos++] = pathLayout;
    recordData[pos++] = (byte)(lastTurnPassed ? 1 : 0);
    for (int i = 0; i < playerCount; ++i) {
      MoveSolver p = players[i];
      writeShort(recordData, pos, (short)p.score);
      pos += 2;
      writeShort(recordData, pos, (short)p.totalScore);
      pos += 2;
      pos = writeBoard(recordData, pos, p.board, false);
    }
    pos = writeBoard(recordData, pos, stock, false);
    // The centre tile is stored as its index in cards, which startGame uses to find it again.
    recordData[pos++] = (centreTile == null) ? -1 : centreTile.index;
    for (int i = 0; i < laneCount; ++i) {
      pos = writeBoard(recordData, pos, lanes[i], true);
    }
  }

  private static void saveStateRecord() {
    // The stored state is kept only while hasCareer is set and after fillStateBuffer has run. Otherwise the
    // record is removed, so readStateRecord will fail.
    if (hasCareer && recordData != null) {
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

  /**
   * Loads the stored snapshot into backupData for startGame; returns false and leaves null when
   * there is none.
   */
  private static boolean readStateRecord() {
    try {
      backupData = readRecord("GLDFI");
    } catch (Exception e) {
      backupData = null;
      return false;
    }
    return true;
  }

  /**
   * Writes the options and identity to GLDFC. The two lengths are single bytes taken from the
   * string lengths, and any failure leaves the previous record as it was.
   */
  private static void saveProfile() {
    try {
      byte[] nameBytes = playerName.getBytes();
      byte[] textBytes = nickname.getBytes();
      byte nameLen = (byte)playerName.length();
      byte textLen = (byte)nickname.length();
      byte flags = 0;
      if (hintsOn) {
        flags |= 1;
      }
      if (fastPlay) {
        flags |= 2;
      }
      if (vibrationOn) {
        flags |= 4;
      }
      if (showNewBadge) {
        flags |= 8;
      }
      // Layout: textBank, flag bits (1 hintsOn, 2 fastPlay, 4 vibrationOn, 8 showNewBadge),
      // difficultySetting, personality, avatarPalette, badge, the two lengths, then the name and
      // text bytes. loadProfile reads the same order.
      byte[] data = new byte[8 + nameLen + textLen];
      data[0] = (byte)textBank;
      data[1] = flags;
      data[2] = (byte)difficultySetting;
      data[3] = personality;
      data[4] = avatarPalette;
      data[5] = badge;
      data[6] = nameLen;
      data[7] = textLen;
      System.arraycopy(nameBytes, 0, data, 8, nameLen);
      System.arraycopy(textBytes, 0, data, 8 + nameLen, textLen);
      writeRecord("GLDFC", data);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Reads GLDFC in saveProfile's order and applies its text bank. Returns false when the record is
   * missing or too short, and the start-up loader then writes defaults.
   */
  private static boolean loadProfile() {
    try {
      byte[] data = readRecord("GLDFC");
      textBank = data[0];
      byte flags = data[1];
      difficultySetting = data[2];
      personality = data[3];
      avatarPalette = data[4];
      badge = data[5];
      byte nameLen = data[6];
      byte textLen = data[7];
      playerName = new String(data, 8, nameLen);
      nickname = new String(data, 8 + nameLen, textLen);
      hintsOn = (flags & 1) != 0;
      fastPlay = (flags & 2) != 0;
      vibrationOn = (flags & 4) != 0;
      showNewBadge = (flags & 8) != 0;
      setTextBank(textBank);
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Each card is inserted at the front, so bytes are read back in reverse. writeBoard without
   * keepOrder stores the head last, so a round trip keeps the order: list A,B,C is stored as
   * C,B,A, and inserting C, then B, then A at the front gives A,B,C again. Each byte is used as an
   * index into cards.
   */
  private static int readBoard(byte[] data, int pos, Board board) {
    byte count = data[pos++];
    for (int i = 0; i < count; ++i) {
      board.add(cards[data[pos++]], 0);
    }
    return pos;
  }

  /**
   * With keepOrder false the cards are written back to front. With keepOrder true, indices are
   * scanned until count non-null cards are found, so gaps are skipped, and a card that needs it is
   * followed by its extra byte. readBoard does not read that extra byte, so this layout is only
   * read by other code.
   */
  private static int writeBoard(byte[] data, int pos, Board board, boolean keepOrder) {
    int count = board.size;
    data[pos++] = (byte)count;
    if (!keepOrder) {
      int end = pos + count;
      for (Node c = board.head; c != null; c = c.next) {
        data[--end] = c.index;
      }
      pos = end + count;
    }
    else {
      int found = 0;
      for (int idx = 0; found < count; ++idx) {
        Node c = board.findByKey(idx);
        if (c != null) {
          data[pos++] = c.index;
          if (isWildTile(c)) {
            data[pos++] = c.flags;
          }
          ++found;
        }
      }
    }
    return pos;
  }

  /**
   * Keeps one record per store: the first write adds record 1 and later writes replace it. The
   * store is created when missing.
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

  /**
   * Throws when the store does not exist, which the callers treat as no saved data.
   */
  private static byte[] readRecord(String name) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  /**
   * Little-endian, lowest byte first, matching writeLong.
   */
  private static final long readLong(byte[] b, int pos) {
    return (b[pos] & 0xFF) | (long)(b[pos + 1] & 0xFF) << 8 |
           (long)(b[pos + 2] & 0xFF) << 16 | (long)(b[pos + 3] & 0xFF) << 24 |
           (long)(b[pos + 4] & 0xFF) << 32 | (long)(b[pos + 5] & 0xFF) << 40 |
           (long)(b[pos + 6] & 0xFF) << 48 | (long)(b[pos + 7] & 0xFF) << 56;
  }

  /**
   * Little-endian; example: writeInt of 500 stores 0xF4, 0x01, 0, 0, and readInt gives 500 back.
   */
  private static final int readInt(byte[] b, int pos) {
    return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8 |
           (b[pos + 2] & 0xFF) << 16 | (b[pos + 3] & 0xFF) << 24;
  }

  /**
   * Read back as a signed value in -32768..32767.
   */
  private static final short readShort(byte[] b, int pos) {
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
   * An argument of -1 leaves that field unchanged. 0 hides that soft key label in drawSoftKeys.
   */
  private static void setSoftKeys(int leftId, int rightId) {
    if (leftId != -1) {
      leftSoftKeyId = leftId;
    }
    if (rightId != -1) {
      rightSoftKeyId = rightId;
    }
  }

  /**
   * Draws the right label at the bottom right and the left label at the bottom left of the
   * 195-pixel screen. Left id 4006 is drawn as an icon instead of text.
   */
  private static void drawSoftKeys(Graphics g) {
    if (rightSoftKeyId != 0) {
      largeFont.drawTextAligned(g, getText(rightSoftKeyId), 175, 195, 40, 0);
    }
    if (leftSoftKeyId != 0) {
      if (leftSoftKeyId == 4006) {
        commonSprites.drawSprite(g, 8, 9, 195, 0, 0, 0);
      }
      else {
        int palette = 0;
        // Palette 3 (greyed) is used when the labelled action does not apply to the current section,
        // match or prize. Otherwise palette 0 is used.
        if ((leftSoftKeyId == 4005 && !isAvailable(currentSection, currentMatch))
            || (leftSoftKeyId == 4008 && (prizesRevealed & 1 << listIndex) == 0)
            || (leftSoftKeyId == 4009 && (prizesCashed & 1 << listIndex) != 0)
            || (leftSoftKeyId == 4011 && (unlockedSections & 1 << currentSection) == 0)) {
          palette = 3;
        }
        largeFont.drawTextAligned(g, getText(leftSoftKeyId), 1, 195, 36, palette);
      }
    }
  }

    /**
     * Saves the current soft key ids so popSoftKeys can restore them. The stack holds 10 ints, so at
     * most five saves can be nested.
     */
    private static void pushSoftKeys() {
        softKeyStack[softKeyStackTop++] = rightSoftKeyId;
        softKeyStack[softKeyStackTop++] = leftSoftKeyId;
    }

    /**
     * Undoes the last pushSoftKeys.
     */
    private static void popSoftKeys() {
        --softKeyStackTop;
        // Arguments are evaluated left to right, so the first argument is the value pushed last
        // (leftSoftKeyId) and the second is rightSoftKeyId.
        setSoftKeys(softKeyStack[softKeyStackTop], softKeyStack[--softKeyStackTop]);
    }

    /**
     * Lays out a dialog and resets the state handleInput and paintDialog use. A negative x centres
     * the box on x 88, and a height of 0 or less sizes the box to the text and treats y as its
     * centre. Example: text 36 pixels tall with buttons gives 36 + 32 + 26 = 94, so the top is y -
     * 47. Null text leaves an empty box of height h.
     */
    private static void showDialog(String text, int x, int y, int w, int h, int flags, byte initialChoice, int align) {
        boolean hasButtons;
        int textHeight;
        SpriteSheet font;

        // State 2, or state 5 reached from state 2, forces a fixed full-width box. Bit 8 is
        // cleared so it skips the opening animation, and bit 64 is set so it is painted over the
        // background image.
        if (currentState == 2 || getPreviousState() == 2 && currentState == 5) {
            flags = flags & -9 | 64;
            x = 0;
            y = 73;
            w = 176;
            h = 116;
        }
        dialogLeft = x >= 0 ? x : 88 - (w >> 1);
        dialogTop = y;
        dialogWidth = w;
        dialogFlags = flags;
        GameCanvas.dialogChoice = initialChoice;
        dialogFirstLine = 0;
        dialogLineCount = 0;
        redrawFlags |= 2;
        // A portrait takes 50 pixels on the left, so the text is laid out in the narrower area and
        // the box is widened back at the end.
        if (dialogPortrait != 0) {
            dialogLeft += 50;
            dialogWidth -= 50;
            font = largeFont;
        } else {
            font = (dialogFlags & 16) != 0 ? largeFont : smallFont;
        }

        dialogFont = font;
        hasButtons = (flags & 2) != 0;
        // Without flag 8 the dialog starts fully open.
        dialogOpenStep = (flags & 8) != 0 ? 0 : (byte) 4;
        if (text != null) {
            // Text wraps 8 pixels inside each side.
            messageText = dialogFont.wrapText(text, dialogWidth - 16);
            dialogFont.measureText(messageText, -1, -1);
            dialogLineCount = SpriteSheet.lineCount;
            if (h > 0) {
                // A box is at least 32 pixels tall.
                dialogHeight = h > 32 ? h : 32;
                // dialogVisibleLines is the number of visible lines. With h = 116, no buttons and a 12-pixel
                // line height, that is (116 - 32) / 12 = 7.
                dialogVisibleLines = ((textHeight = hasButtons ? h - 26 : h) - 32) / dialogFont.lineSpacing;
            } else {
                dialogHeight = (textHeight = SpriteSheet.textHeight) + 32 + (hasButtons ? 26 : 0);
                if (dialogHeight < 32) {
                    dialogHeight = 32;
                }

                dialogVisibleLines = dialogLineCount;
                dialogTop -= dialogHeight >> 1;
            }
            dialogTextAnchor = 16;
            // Align bits: 4 left, 8 right, 1 centred horizontally; bit 2 centres vertically only
            // when every line fits.
            if ((align & 4) != 0) {
                dialogTextAnchor |= 4;
                dialogTextX = dialogLeft + 8;
            }
            if ((align & 8) != 0) {
                dialogTextAnchor |= 8;
                dialogTextX = dialogLeft + dialogWidth - 8;
            }
            if ((align & 1) != 0) {
                dialogTextAnchor |= 1;
                dialogTextX = dialogLeft + (dialogWidth >> 1);
            }
            dialogTextY = ((align & 2) != 0 && dialogLineCount <= dialogVisibleLines ? dialogTop + (textHeight - SpriteSheet.textHeight >> 1) : dialogTop) + 16;
            dialogArrowX = dialogLeft + (dialogWidth >> 1);
            dialogUpArrowY = dialogTextY - 1;
            dialogDownArrowY = dialogTextY + dialogVisibleLines * dialogFont.lineSpacing + 1;
            upArrow.setPosition(dialogArrowX, dialogUpArrowY);
            downArrow.setPosition(dialogArrowX, dialogDownArrowY);
            dialogArrowX -= 5;
            dialogUpArrowY -= 10;
            // Closable dialogs save the current soft key ids and install their own; popSoftKeys
            // restores them when the dialog closes.
            if ((dialogFlags & 3) != 0) {
                pushSoftKeys();
                setSoftKeys((dialogFlags & 2) != 0 ? 4004 : 4012, 0);
            }
        } else {
            dialogHeight = h;
            messageText = null;
        }
        // Buttons sit 21 pixels above the bottom edge and 25 pixels either side of the centre.
        dialogButtonY = dialogTop + dialogHeight - 16 - 5;
        if ((flags & 2) != 0) {
            dialogLeftButtonX = dialogLeft + (dialogWidth >> 1) - 25;
            dialogRightButtonX = dialogLeft + (dialogWidth >> 1) + 25;
        }
        if (dialogPortrait != 0) {
            dialogLeft -= 50;
            dialogWidth += 50;
            portraitX = dialogLeft + 4;
            portraitY = dialogTop + 16;
        }
        dialogClosed = false;
    }

    private static void setPortrait(int portrait) {
        GameCanvas.dialogPortrait = portrait;
    }

    /**
     * Returns true only when a closable dialog is confirmed. Scrolling moves by whole pages of
     * dialogVisibleLines lines.
     */
    private static boolean handleInput() {
        // The opening animation takes four updates, during which keys are ignored.
        if (dialogOpenStep < 4) {
            dialogOpenStep++;
            redrawFlags |= 2;

        } else if (messageText != null) {
            // Up or 2 and down or 8 page by whole screens of lines.
            if (isKeyPressed(131076) && dialogFirstLine > 0) {
                dialogFirstLine -= dialogVisibleLines;
            } else if (isKeyPressed(1048832) && dialogFirstLine + dialogVisibleLines < dialogLineCount) {
                dialogFirstLine += dialogVisibleLines;
            }
            // Confirm (fire, 5 or the left soft key) closes only closable dialogs. The chosen
            // button stays in dialogChoice for the caller to read.
            if (isKeyPressed(2129952) && (dialogFlags & 3) != 0) {
                popSoftKeys();
                dialogClosed = true;
                setPortrait(0);
                return true;
            }
            if ((dialogFlags & 2) != 0) {
                // Left or 4 picks the left button, right or 6 the right one.
                if (isKeyPressed(262160)) {
                    dialogChoice = 0;
                }
                if (isKeyPressed(524352)) {
                    dialogChoice = 1;
                }
            }
            if (isKeyPressed(1966420)) {
                redrawFlags |= 2;
            }
            if (dialogFirstLine > 0 || dialogFirstLine + dialogVisibleLines < dialogLineCount) {
                upArrow.update();
                downArrow.update();
            }
        }
        return false;
    }

    /**
     * Draws the dialog as it opens and then when bit 1 of redrawFlags asks for it; the scroll
     * arrows are drawn every frame.
     */
    private static void paintDialog(Graphics graphics) {
        int w;
        int h;
        Image image;

        // While opening, a box scaled to dialogOpenStep quarters is drawn around the centre.
        // Example: step 2 of a 164-wide box is 82 wide, placed 41 pixels in.
        if (dialogOpenStep > 0 && dialogOpenStep < 4) {
            w = dialogOpenStep * dialogWidth / 4;
            h = dialogOpenStep * dialogHeight / 4;
            fillDialogBackground(graphics, dialogLeft + (dialogWidth - w >> 1), dialogTop + (dialogHeight - h >> 1), w, h);
            drawSoftKeys(graphics);
        }
        if (dialogOpenStep >= 4) {
            if ((2 & redrawFlags) == 2) {
                fillDialogBackground(graphics, dialogLeft, dialogTop, dialogWidth, dialogHeight);
                if (dialogPortrait != 0) {
                    // The portrait image is loaded again on every body redraw, clipped to 50x75
                    // and centred horizontally in that area.
                    image = loadImage(dialogPortrait == 1 ? 60 : dialogPortrait == 2 ? 61 : 59);
                    graphics.setClip(portraitX, portraitY, 50, 75);
                    if (image != null) {
                        graphics.drawImage(image, portraitX - (image.getWidth() - 50 >> 1), portraitY, 0);
                    }
                    graphics.setClip(0, 0, 176, 195);
                }
                if (messageText != null) {
                    graphics.setClip(dialogLeft, dialogTextY, dialogWidth, dialogVisibleLines * dialogFont.lineSpacing);
                    dialogFont.drawText(graphics, messageText, dialogTextX, dialogTextY - dialogFirstLine * dialogFont.lineSpacing, dialogTextAnchor);
                    graphics.setClip(0, 0, 176, 195);
                }
                // Markers 21 and 22 go at the two ends of the chosen label, using the width
                // measured when it was drawn.
                if ((dialogFlags & 2) != 0) {
                    int selectedX = 0;
                    int selectedWidth = 0;
                    smallFont.drawTextAligned(graphics, getText(4013), dialogLeftButtonX, dialogButtonY, 3, 0);
                    if (dialogChoice == 0) {
                        selectedX = dialogLeftButtonX;
                        selectedWidth = SpriteSheet.maxLineWidth;
                    }
                    smallFont.drawTextAligned(graphics, getText(4014), dialogRightButtonX, dialogButtonY, 3, 0);
                    if (dialogChoice == 1) {
                        selectedX = dialogRightButtonX;
                        selectedWidth = SpriteSheet.maxLineWidth;
                    }
                    commonSprites.drawSprite(graphics, 21, selectedX - (selectedWidth >> 1), dialogButtonY, 0, 0, 0);
                    commonSprites.drawSprite(graphics, 22, selectedX + (selectedWidth >> 1), dialogButtonY, 0, 0, 0);
                }
                drawSoftKeys(graphics);
                redrawFlags &= -3;
            }
            if (dialogFirstLine > 0) {// can scroll up
                fillDialogBackground(graphics, dialogArrowX, dialogUpArrowY, 13, 7);
                upArrow.draw(graphics);
            }
            if (dialogFirstLine + dialogVisibleLines < dialogLineCount) {
                fillDialogBackground(graphics, dialogArrowX, dialogDownArrowY + 3, 13, 7);
                downArrow.draw(graphics);
            }
        }
    }

    /**
     * Restores the area (x, y, w, h), one pixel larger on each side, in the style the dialog flags
     * choose: the back buffer, a flat fill, or a full-screen fill with the border.
     */
    private static void fillDialogBackground(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x - 1, y - 1, w + 2, h + 2);
        if ((dialogFlags & 64) != 0) {
            graphics.drawImage(bufferImage, 0, 0, 0);
        } else if ((dialogFlags & 32) != 0) {
            graphics.setColor(66608);
            graphics.fillRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
        } else {
            fillTop(graphics, 195);
            // The border is drawn only once the box reaches full size.
            if (dialogOpenStep >= 4) {
                drawBorder(graphics, dialogLeft, dialogTop, dialogWidth, dialogHeight);
            }
        }
        graphics.setClip(0, 0, 176, 195);
    }

    /**
     * Two nested rectangles plus four corner sprites.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x4DFF);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(0x4DFF);
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
        dialogCorners.drawSprite(graphics, 0, x, y, 0, 0, 0);
        dialogCorners.drawSprite(graphics, 2, x, y + h, 0, 0, 0);
        dialogCorners.drawSprite(graphics, 1, x + w, y, 0, 0, 0);
        dialogCorners.drawSprite(graphics, 3, x + w, y + h, 0, 0, 0);
    }

    /**
     * Stream index 0..15 comes from resources 27..42 and 16..18 from 84..86, the same mapping
     * playTrack uses.
     */
    private static void loadSounds() {
        for (int index = 0; index < 19; index++) {
            int resource = index < 16 ? 27 + index : 84 + index - 16;
            soundStreams[index] = new ByteArrayInputStream(readResource(resource));
        }
    }

    /**
     * Plays a resource once.
     */
    private static void playSound(final int resource) {
        playTrack(resource, 0);
    }

    /**
     * Plays a sound on a new thread. Resources below 84 are MIDI tracks that always replace the
     * current sound. The others are WAV clips, skipped while anything is still playing; a clip
     * equal to the last one restarts its existing Player. A loop count of 0 keeps the Player's
     * single play, and the music passes -1, which loops without end.
     */
    private static void playTrack(final int resource, final int loops) {
        if (soundOn && resource >= 0) {
            // resources below 84 are MIDI tracks, the rest are WAV clips
            final boolean midiFlag = resource < 84;
            // Example: resource 38 maps to stream 11 and resource 85 to stream 17.
            final int clipIndex = midiFlag ? resource - 27 : 16 + resource - 84;
            // Remembered before the thread starts, so replaySound can restart it after a resume
            // even if this playback fails.
            GameCanvas.currentSound = resource;
            GameCanvas.currentSoundLoops = loops;
            new Thread(new Runnable() {
                int trackIndex = clipIndex;
                int loopCount = loops;
                boolean midi = midiFlag;

                public final void run() {
                    try {
                        if (!midi && GameCanvas.isSoundPlaying()) {
                            return;
                        }
                        if (!midi && trackIndex == GameCanvas.getSoundIndex() && GameCanvas.getPlayer() != null) {
                            if (loopCount != 0) {
                                GameCanvas.getPlayer().setLoopCount(loopCount);
                            }
                            GameCanvas.getPlayer().start();
                            return;
                        }
                        GameCanvas.stopSound();
                        // The stream is rewound before a new Player is built from it.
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

    /**
     * Stops and closes the Player and ignores errors, so the next playTrack builds a new one.
     */
    static void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }
        } catch (Exception exception) {
        }

        musicPlayer = null;
        soundIndex = -1;
    }

    /**
     * True only while a Player exists and is in the STARTED state.
     */
    static boolean isSoundPlaying() {
        return (soundIndex < 0 || musicPlayer == null || musicPlayer.getState() != Player.STARTED) ? false : true;
    }

    /**
     * Used when quitting; the streams are dropped, so nothing can play afterwards.
     */
    private static void release() {
        stopSound();
        soundStreams = null;
        musicPlayer = null;
    }

    /**
     * Called when the canvas is hidden. A track that already ended is forgotten so it does not
     * replay on resume, and any playing sound stops.
     */
    private static void resetSound() {
        if (!isSoundPlaying()) {
            currentSound = -1;
            currentSoundLoops = -1;
        }
        stopSound();
    }

    /**
     * Restarts the remembered track with its loop count.
     */
    private static void replaySound() {
        if (currentSound >= 0) {
            playTrack(currentSound, currentSoundLoops);
        }
    }

    /**
     * Start-up question. Button 0 turns sound on, the other turns it off, and the main menu then
     * replaces this state.
     */
    private static void soundPromptState(int phase) {
        if (phase == 2) {
            if (handleInput()) {
                soundOn = dialogChoice == 0;
                replaceState(2);
            }
        } else if (phase == 3) {
            if ((0xFF & redrawFlags) == 255) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 195);
            }

            paintDialog(screenGraphics);
        } else if (phase == 0) {
            // Flags 10 give two buttons and the opening animation. initialChoice 1 preselects the
            // second button, and align 3 centres the text both ways.
            showDialog(getText(4015), 6, 97, 164, -1, 10, (byte) 1, 3);
        }
    }

    // Loading screen handler. Phase 2 loads one resource per call for the current
    // screen and switches screens once all are loaded, phase 3 draws the screen
    // with its progress bar, phases 0 and 1 drop the screen's texts.
    private static void loadingState(int phase) {
        if (phase == 2) {
            // beginLoading sets loaderStep to -1, so the first phase-2 call after a screen switch
            // only advances it to 0. One frame of the loading screen is drawn before any resource
            // is loaded.
            if (loaderStep < 0) {
                ++loaderStep;
                return;
            }
            switch (loaderScreen) {
                case 0:
                    switch (loaderStep) {
                        case 0:
                            // The back buffer comes first because later steps draw into it.
                            bufferGraphics = (bufferImage = Image.createImage(176, 195)).getGraphics();
                            break;
                        case 1:
                            (frameSprites = GameCanvas.loadSpriteSheet(24)).setRange(0, -1, -1);
                            frameSprites.prepare();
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
                            (upArrow = new Animator(commonSprites)).play(0, true);
                            (downArrow = new Animator(commonSprites)).play(1, true);
                            (leftArrow = new Animator(commonSprites)).play(2, true);
                            (rightArrow = new Animator(commonSprites)).play(3, true);
                            (highlightAnimator = new Animator(commonSprites)).play(5, true);
                            break;
                        case 7:
                            (dialogCorners = GameCanvas.loadSpriteSheet(1)).setRange(0, -1, -1);
                            dialogCorners.prepare();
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
                            if (!loadProfile()) {
                                hintsOn = true;
                                fastPlay = false;
                                vibrationOn = true;
                                showNewBadge = true;
                                setTextBank(0);
                                playerName = getText(4069);
                                nickname = getText(4070);
                                personality = 0;
                                avatarPalette = 0;
                                badge = 0;
                                saveProfile();
                            }
                            // hasCareer records whether a saved game was read. openMenuState uses it
                            // to pick 8001 or 8002 as the first menu entry and to show the
                            // progress percentage.
                            if ((hasCareer = loadProgress())) {
                                readStateRecord();
                                break;
                            }
                            resetGame();
                            break;
                        case 12:
                            LinkMenu.load();
                            break;
                        case 13:
                            menuBackdrop = GameCanvas.loadSpriteSheet(26);
                            break;
                        case 14:
                            // menuBackdrop is painted into bufferImage once. The menu later copies
                            // that image instead of repainting the sheet.
                            menuBackdrop.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                            break;
                        case 15:
                            newBadgeImage = GameCanvas.loadImage(62);
                            break;
                        default:
                            // After the sixteen steps the logo sheet is freed and the sound
                            // question replaces the loader.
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
                    // Case 2 creates the 7-entry array and falls through. loaderStep 2..8 then
                    // fills sections 0..6 from resources 15..21, with both section and resource derived from
                    // loaderStep.
                    final int section = loaderStep - 2;
                    switch (loaderStep) {
                        case 0:
                            mapSprites = GameCanvas.loadSpriteSheet(14);
                            break;
                        case 1:
                            mapSprites.setRange(0, -1, -1);
                            mapSprites.prepare();
                            break;
                        case 2:
                            sectionSprites = new SpriteSheet[7];
                            // falls through to load the first section sheet
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            sectionSprites[section] = GameCanvas.loadSpriteSheet(15 + section);
                            break;
                        case 9:
                            matchSlotSprites = GameCanvas.loadSpriteSheet(11);
                            matchSlotSprites.setRange(0, -1, -1);
                            matchSlotSprites.prepare();
                            break;
                        default:
                            // 2097184 is fire or 5: the map loader waits here until the player
                            // confirms.
                            if (isKeyPressed(2097184)) {
                                replaceState(6);
                                break;
                            }
                            break;
                    }
                    break;
                }
                case 2:
                    switch (loaderStep) {
                        case 0:
                            // Each section has its own table background, image 68 + section.
                            background = GameCanvas.loadImage(68 + currentSection);
                            break;
                        case 1:
                            (tileSprites = GameCanvas.loadSpriteSheet(0)).setRange(0, 0, 20);
                            // maxPips 9 and above add a setRange call for 21..23, and maxPips 12 and
                            // above one for 24 onward. All of these calls are made before
                            // prepare().
                            if (maxPips >= 9) {
                                tileSprites.setRange(0, 21, 23);
                            }
                            if (maxPips >= 12) {
                                tileSprites.setRange(0, 24, -1);
                            }
                            tileSprites.prepare();
                            break;
                        case 2:
                            (iconSprites = GameCanvas.loadSpriteSheet(12)).setRange(0, -1, -1);
                            iconSprites.prepare();
                            break;
                        case 3:
                            // The previous level's panels are disposed before loadSeatSprites(0)
                            // replaces the array.
                            if (characterSprites != null) {
                                for (int l = 0; l < characterSprites.length; ++l) {
                                    if (characterSprites[l] != null) {
                                        characterSprites[l].dispose();
                                    }
                                }
                                characterSprites = null;
                            }
                            loadSeatSprites(0);
                            break;
                        case 4:
                            loadSeatSprites(1);
                            break;
                        case 5:
                            // Seats 2 and 3 get sprite sheets only when the level has that many players.
                            // Otherwise the step does nothing, so the step count stays fixed.
                            if (playerCount >= 3) {
                                loadSeatSprites(2);
                                break;
                            }
                            break;
                        case 6:
                            if (playerCount >= 4) {
                                loadSeatSprites(3);
                                break;
                            }
                            break;
                        case 7:
                            // Sections 0-2 use tutor portrait 3, sections 3-5 portrait 2, and section 6
                            // and above portrait 1.
                            if (currentSection >= 6) {
                                tutorPortrait = 1;
                                break;
                            }
                            if (currentSection >= 3) {
                                tutorPortrait = 2;
                                break;
                            }
                            tutorPortrait = 3;
                            break;
                        case 8:
                            badgeSprites = GameCanvas.loadSpriteSheet(25);
                            badgeSprites.setRange(0, -1, -1);
                            badgeSprites.prepare();
                            break;
                        case 9:
                            pathSprites = GameCanvas.loadSpriteSheet(13);
                            pathSprites.prepare();
                            break;
                        case 10:
                            // initBoard needs characterSprites and the other sheets loaded in the
                            // steps before it.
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
                    switch (loaderStep) {
                        case 0:
                            // Screen 3 rebuilds the main menu background in the back buffer.
                            menuBackdrop = GameCanvas.loadSpriteSheet(26);
                            break;
                        case 1:
                            // Palette 0 covers the whole background. Palette 1 is then repainted only
                            // below y 81, and the clip is reset to the full 176x195 screen.
                            menuBackdrop.setPalette(0);
                            menuBackdrop.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                            bufferGraphics.setClip(0, 81, 176, 195);
                            menuBackdrop.setPalette(1);
                            menuBackdrop.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                            bufferGraphics.setClip(0, 0, 176, 195);
                            break;
                        case 2:
                            newBadgeImage = GameCanvas.loadImage(62);
                            break;
                        default:
                            replaceState(2);
                            break;
                    }
                    break;
                case 4:
                    switch (loaderStep) {
                        // The profile form loads the character sheet and prepares one palette per
                        // step, five in all.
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
                            badgeSprites = GameCanvas.loadSpriteSheet(25);
                            badgeSprites.setRange(0, -1, -1);
                            badgeSprites.prepare();
                            break;
                        case 6:
                            formLeftArrow = new Animator(commonSprites);
                            formRightArrow = new Animator(commonSprites);
                            formLeftArrow.play(2, true);
                            formRightArrow.play(3, true);
                            break;
                        default:
                            replaceState(8);
                            break;
                    }
                    break;
                case 5: {
                    // loaderStep 2..4 maps to portrait slots 0..2 and to configuration keys 6..8,
                    // the second to fourth player types.
                    final int portraitSlot = loaderStep - 2;
                    switch (loaderStep) {
                        case 0: {
                            // The sheet is drawn into bufferImage and disposed in the same
                            // step, so only the painted pixels outlive it.
                            final SpriteSheet sectionArt = GameCanvas.loadSpriteSheet(15 + savedSection);
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 176, 195);
                            sectionArt.drawSprite(bufferGraphics, 1, 0, 24, 0, 0, 0);
                            sectionArt.dispose();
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
                            // Player count of the match; without the human, that gives up to three
                            // portraits.
                            final int seatCount = readMatchSetting(currentSection, currentMatch, 4);
                            opponentPortraits = new Image[(seatCount - 1 < 3) ? (seatCount - 1) : 3];
                            // falls through to load the first portrait
                        }
                        case 3:
                        case 4: {
                            final int opponentType = readMatchSetting(currentSection, currentMatch, 6 + portraitSlot);
                            if (opponentType >= 0) {
                                opponentPortraits[portraitSlot] = GameCanvas.loadImage(43 + opponentType);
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
                    // Screen 6 has nothing to load; its eight steps only fill the bar before the
                    // prize room waits for a key.
                    switch (loaderStep) {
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
            // One loading step runs per call. loaderStepCount is loaderStepCounts[loaderScreen], and it only sizes
            // the progress bar and drives the finished test. A default branch runs as soon as the
            // case labels run out, which for screens 2 and 5 is one step before loaderStepCount. While a
            // default branch waits for a key, loaderStep keeps rising, so the equality test below
            // sets the finished message once only.
            ++loaderStep;
            if (currentState == 1 && loaderStep == loaderStepCount) {
                titleText = getText(7001);
            }
            // Frees memory after each step, since one step can load a large sheet.
            System.gc();
        }
        else if (phase == 3) {
            // A full redraw clears the screen to black first.
            if ((0xFF & redrawFlags) == 0xFF) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 195);
            }
            switch (loaderScreen) {
                default: {
                    drawProgressBar(screenGraphics, loaderStep, loaderStepCount);
                    break;
                }
                case 0: {
                    if (logoSprites != null) {
                        logoSprites.drawSprite(screenGraphics, 54, 88, 97, 0, 0, 0);
                        drawProgressBar(screenGraphics, loaderStep, loaderStepCount);
                        break;
                    }
                    break;
                }
                case 1:
                case 2:
                case 6: {
                    if ((0xFF & redrawFlags) == 0xFF) {
                        fillTop(screenGraphics, 171);
                        frameSprites.drawSprite(screenGraphics, 0, 0, 0, 0, 0, 0);
                        frameSprites.drawSprite(screenGraphics, 1, 0, 171, 0, 0, 0);
                        if (loaderScreen == 2) {
                            largeFont.drawText(screenGraphics, subtitleText, 5, 85, 6);
                            for (int line = 0; line < SpriteSheet.lines.length; ++line) {
                                // Finds the first wrapped line of the summary that starts with
                                // '.', and draws icon 15 ten pixels after its end.
                                if (SpriteSheet.lines[line].length() > 0 && SpriteSheet.lines[line].charAt(0) == '.') {
                                    commonSprites.drawModule(screenGraphics, 15, 5 + SpriteSheet.lineWidths[line] + 10, 85 - SpriteSheet.textHeight / 2 + line * largeFont.lineSpacing, 0);
                                    break;
                                }
                            }
                        }
                        else {
                            smallFont.drawText(screenGraphics, subtitleText, 88, 85, 3);
                        }
                    }
                    if (loaderStep < loaderStepCount) {
                        drawProgressBar(screenGraphics, loaderStep, loaderStepCount);
                        break;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 171, 176, 24);
                    // Once loading is done the bar is replaced by the blinking finished message.
                    if (tickCount % 6 >= 3) {
                        largeFont.drawText(screenGraphics, titleText, 88, 183, 3);
                        break;
                    }
                    break;
                }
            }
        }
        else if (phase == 0 || phase == 1) {
            // Enter and leave both drop the captions; beginLoading sets new ones after
            // replaceState, so they survive the enter event.
            subtitleText = null;
            titleText = null;
            System.gc();
        }
    }

    /**
     * progress is the index of the step in hand, so one is added before scaling to the 88 px bar.
     * loaderStep 4 of 10 gives 5 * 88 / 10 = 44 px. Multiplying before dividing keeps the integer
     * result to the pixel. At or past total the bar is full, and loaderStep -1 gives an empty bar.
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
        graphics.fillRect(44, 188, progress, 3);
        graphics.setColor(16777215);
        graphics.drawRect(44, 186, 88, 6);
        if (loaderScreen != 0 && (0xFF & redrawFlags) == 0xFF) {
            largeFont.drawText(graphics, titleText, 88, 172, 1);
        }
    }

    /**
     * Switches to the loading state and picks its sequence: 0 start-up, 1 career map, 2 match, 3
     * main menu, 4 profile form, 5 intro portraits, 6 prize room. Each sequence ends by replacing
     * the loader with its target state.
     */
    private static void beginLoading(int screen) {
        replaceState(1);
        if (screen == 1) {
            // The first tip is always text 7003. Later calls pick 7003 plus randomRange(0, 14).
            subtitleText = getText(7003 + (tipShown ? randomRange(0, 14) : 0));
            tipShown = true;
        }
        if (screen == 2) {
            // The match settings are read now so the summary shown while loading can quote them.
            configureLevel();
            subtitleText = buildSummary();
        }
        if (screen == 6) {
            subtitleText = getText(7002);
        }
        if (subtitleText != null) {
            // Captions are wrapped to 166 pixels.
            subtitleText = smallFont.wrapText(subtitleText, 166);
        }
        loaderScreen = screen;
        loaderStep = -1;
        // loaderStepCounts has seven entries, so screen must be 0..6.
        loaderStepCount = loaderStepCounts[screen];
        titleText = getText(7000);
    }

    /**
     * Seat 0 allocates characterSprites sized to playerCount, so it must run before seats 1..3; the loader
     * calls it at step 3 and the others at steps 4..6. Seat 0 uses resource 23 with the profile's
     * avatarPalette. Other seats take resource and palette from opponentTrait keys 1 and 2, and a side
     * outside 1..3 gets no setRange call.
     */
    private static void loadSeatSprites(int seat) {
        SpriteSheet panel;
        int paletteIndex;
        if (seat == 0) {
            characterSprites = new SpriteSheet[playerCount];
            characterSprites[seat] = GameCanvas.loadSpriteSheet(23);
            characterSprites[seat].setRange(avatarPalette, -1, -1);
            panel = characterSprites[seat];
            paletteIndex = avatarPalette;
        } else {
            byte side = players[seat].side;
            int palette = opponentTrait(seat, 2);
            characterSprites[seat] = GameCanvas.loadSpriteSheet(opponentTrait(seat, 1));
            if (side == 1) {
                characterSprites[seat].setRange(palette, -1, -1);
            }
            if (side == 2) {
                characterSprites[seat].setRangeWithMode(palette, -1, -1, 4);
            }
            if (side == 3) {
                characterSprites[seat].setRangeWithMode(palette, -1, -1, 3);
            }
            panel = characterSprites[seat];
            paletteIndex = palette;
        }
        panel.setPalette(paletteIndex);
        characterSprites[seat].prepare();
    }

    /**
     * Copies the settings of the current section and match into the match fields and builds one
     * MoveSolver per seat.
     */
    private static void configureLevel() {
        byte row = currentSection;
        byte col = currentMatch;
        GameCanvas.ruleVariant = (byte) readMatchSetting(row, col, 0);
        maxPips = (byte) readMatchSetting(row, col, 1);
        laneCount = (byte) readMatchSetting(row, col, 2);
        playerCount = (byte) readMatchSetting(row, col, 4);
        handSize = (byte) readMatchSetting(row, col, 5);
        seat1Type = (byte) readMatchSetting(row, col, 6);
        seat2Type = (byte) readMatchSetting(row, col, 7);
        seat3Type = (byte) readMatchSetting(row, col, 8);
        targetScore = readMatchSetting(row, col, 3);
        boolean fivePlayers;
        // A count of 5 keeps four seats and sets teamPlay instead.
        if (playerCount == 5) {
            playerCount = 4;
            fivePlayers = true;
        } else {
            fivePlayers = false;
        }
        teamPlay = fivePlayers;
        int level = 0;
        if (currentSection >= 3) {
            level = 1;
        }
        if (currentSection >= 5) {
            level = 2;
        }
        byte difficulty;
        // Difficulty is 0 for rows 0-2, 1 for rows 3-4 and 2 from row 5, plus difficultySetting,
        // capped at 2. Row 5 with bonus 1 gives 3, which is stored as 2.
        if ((difficulty = (byte) (level + difficultySetting)) > 2) {
            difficulty = 2;
        }
        players = new MoveSolver[playerCount];
        players[0] = new MoveSolver((byte) -1, difficulty);
        players[1] = new MoveSolver(seat1Type, difficulty);
        if (playerCount >= 3) {
            players[2] = new MoveSolver(seat2Type, difficulty);
        }
        if (playerCount >= 4) {
            players[3] = new MoveSolver(seat3Type, difficulty);
        }
        // players must be filled before assignSeats() runs.
        assignSeats();
    }

    /**
     * Phase 2 updates, phase 3 draws, phase 0 sets up the menu and phase 1 releases the menuBackdrop
     * sheet.
     */
    private static void menuState(int phase) {
        // Sub-state 0 is the title with a blinking prompt, 1 the main list, 2 the exit question,
        // and 3 the notice after a career reset.
        if (phase == 2) {
            updateSubState();
            switch (activeSubState) {
                case 0:
                    if (anyKeyPressed()) {
                        // The key press repaints menuBackdrop in palette 1 into the lower part of
                        // bufferImage before the menu opens.
                        bufferGraphics.setClip(0, 81, 176, 195);
                        menuBackdrop.setPalette(1);
                        menuBackdrop.drawSprite(bufferGraphics, 0, 0, 0, 0, 0, 0);
                        bufferGraphics.setClip(0, 0, 176, 195);
                        openMenuState((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (moveCursor()) {
                        // 8001 continues the saved career; with a stored round it goes straight to
                        // the match loader, otherwise to the map loader.
                        if (listSelectedId == 8001) {
                            currentMatch = savedMatch;
                            currentSection = savedSection;
                            loadPhase = 0;
                            // Continue restores the chosen cell and loads the level directly when
                            // backupData is present.
                            beginLoading(backupData != null ? 2 : 1);
                        }
                        // 8002 starts a new career through the profile form.
                        if (listSelectedId == 8002) {
                            startFromBeginning();
                        }
                        // 8009 opens the exit question.
                        if (listSelectedId == 8009) {
                            openMenuState((byte) 2);
                        }
                        // 8008 opens the options overlay on top of the menu.
                        if (listSelectedId == 8008) {
                            pushState(5);
                        }
                        if (listSelectedId == 8008) {
                            pushState(5);
                        }
                        // 8017 opens the prize room loader, and 8004 the more-games state.
                        if (listSelectedId == 8017) {
                            beginLoading(6);
                        }
                        if (listSelectedId == 8004) {
                            replaceState(13);
                        }
                    }
                    // With showNewBadge set, a full redraw is requested every 6th frame so the
                    // blinking "new" badge drawn in phase 3 gets repainted.
                    if (showNewBadge && tickCount % 6 == 0) {
                        redrawFlags |= 0xFF;
                        return;
                    }
                    break;
                case 2:
                    if (handleInput()) {
                        // A non-zero dialogChoice returns to menu state 1; zero sets
                        // exitRequested.
                        if (dialogChoice != 0) {
                            forceSubState((byte) 1);
                            return;
                        }
                        exitRequested = true;
                        return;
                    }
                    break;
                case 3:
                    // Closing the reset notice returns to the list on its first entry.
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
            switch (activeSubState) {
                case 0:
                    // The title screen copies the back buffer and blinks the prompt.
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
                    if (tickCount % 6 >= 3) {
                        smallFont.drawTextAligned(screenGraphics, titleText, 88, 145, 3, 0);
                        return;
                    }
                    break;
                case 1:
                    if ((1 & redrawFlags) == 1) {
                        screenGraphics.drawImage(bufferImage, 0, 0, 0);
                        if (currentState == 2) {
                            drawItemList(screenGraphics);
                            drawSoftKeys(screenGraphics);
                        }
                    }
                    if (showNewBadge && tickCount % 6 >= 3 && currentState == 2 && LinkMenu.enabled) {
                        screenGraphics.drawImage(newBadgeImage, newBadgeX, newBadgeY, 0);
                        return;
                    }
                    break;
                case 2:
                case 3:
                    if ((0xFF & redrawFlags) == 0xFF) {
                        screenGraphics.drawImage(bufferImage, 0, 0, 0);
                    }
                    paintDialog(screenGraphics);
                    break;
                default:
                    break;
            }
            return;
        }
        if (phase == 0) {
            playSound(38);
            // returning is one-shot: it skips state 0 on this entry only.
            openMenuState(returning ? (byte) 1 : (byte) 0);
            returning = false;
            return;
        }
        if (phase == 1) {
            if (menuBackdrop != null) {
                menuBackdrop.dispose();
            }
            menuBackdrop = null;
        }
    }

    /**
     * Sets up menu sub-state state: 1 the main list, 0 the title prompt, 2 the exit question, 3
     * the reset notice.
     */
    private static void openMenuState(byte state) {
        if (state == 1) {
            mainMenuTextIds[0] = hasCareer ? 8001 : 8002;
            if (!LinkMenu.enabled) {
                // The more games entry is zeroed in the shared mainMenuTextIds array, so it stays zero on every
                // later call.
                mainMenuTextIds[moreGamesIndex] = 0;
            }
            openList(mainMenuTextIds, 88, 131, 17, 10, 0, (byte) 2);
            layoutItems(false);
            if (hasCareer) {
                // The progress is averaged over the 7 sections with integer division, so a total of
                // 250 gives 35%.
                int total = 0;
                for (byte level = 0; level < 7; level++) {
                    total += sectionScore(level);
                }
                labels[0] = new StringBuffer().append(labels[0]).append(" ").append(String.valueOf(total / 7)).append("%").toString();
            }
            if (LinkMenu.enabled) {
                titleFont.measureText(labels[moreGamesIndex], -1, -1);
                newBadgeX = 88 + (SpriteSheet.maxLineWidth >> 1) + 4;
                newBadgeY = listTop + titleFont.lineSpacing * moreGamesIndex + 3;
                labels[moreGamesIndex] = new StringBuffer().append("^").append(String.valueOf(1)).append(labels[moreGamesIndex]).toString();
            }
            setSoftKeys(4004, 0);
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
     * Resets the resume position to the first match of section 0 and opens the profile form
     * loader.
     */
    private static void startFromBeginning() {
        currentMatch = 0;
        savedMatch = 0;
        currentSection = 0;
        savedSection = 0;
        loadPhase = 0;
        beginLoading(4);
    }

	/**
	 * Event 2 advances the play state machine in activeSubState by one tick, and event 3 paints it.
	 * Event 0 enters the match and event 1 leaves it.
	 */
	private static void matchState(int event)
	{
		// State update
		if (event == 2)
		{
			updateSubState();

			// The left soft key (32768) opens the pause overlay only when no dialog is open and a
			// left label is shown.
			if (isKeyPressed(32768) && dialogClosed && leftSoftKeyId != 0)
			{
				stopSound();
				pushState(5);
				return;
			}

			stateDone:
			{
				switch (activeSubState)
				{
					// Sub-state 0 passes the turn to the next seat. While that seat is playing an
					// idle gesture, this step waits and is retried next update.
					case 0:
						if (wrapIndex(currentPlayerIndex, 1) == gestureSeat)
						{
							break stateDone;
						}

						currentPlayerIndex = wrapIndex(currentPlayerIndex, 1);
						currentPlayer = players[currentPlayerIndex];
						drawsThisTurn = 0;

						// Counts back passesInRow+1 seats from the new active player. That is
						// the seat that moved just before the current run of passes. In team
						// play this is skipped when exactly two seats have passed.
						if (passesInRow > 0 && (!teamPlay || passesInRow != 2) && tryChat(wrapIndex(currentPlayerIndex, -passesInRow - 1), (byte)0, false))
						{
							setSubState((byte)13);
							queueSubState((byte)1);
							break stateDone;
						}
						break;
					// Sub-state 1 does nothing itself. Like sub-state 0, it falls through to the
					// move decision after the switch, and only these two reach it.
					case 1:
						break;
					// Sub-state 2: the human picks a tile in the hand. The chosen tile rises and
					// the view can be scrolled.
					case 2:
					{
						selectedCard = resolveCardPositions(selectedCard);
						handleScrollKeys();
						stepScroll();

						if (checkCheats())
						{
							return;
						}

						// Fire or 5 plays the selected tile, but only after any miss animation has
						// finished.
						if (isKeyPressed(2097184) && effectAnimator.finished)
						{
							// The low 8 bits of mark mark the slots this card may go to. If
							// none are set, the press counts as a miss, and three misses in a row
							// open a hint dialog once the miss animation ends.
							if ((selectedCard.mark & 0xFF) != 0)
							{
								missesInRow = 0;
								setSoftKeys(-1, 0);

								// Without a centre tile the tile opens the table, so no lane
								// choice is needed.
								if (centreTile == null)
								{
									delayTicks = 5;
									setSubState((byte)15);
									queueSubState((byte)5);
								}
								else
								{
									// Drops the tile to y 155 while a lane is chosen.
									selectedCard.setPosition(selectedCard.x, 155);

									// Number of lanes the tile can go on, and the first of them
									int count = 0;
									int first = -1;

									for (int i=0; i<laneCount; i++)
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

									selectedLane = first;

									if (count == 1)
									{
										setSoftKeys(-1, 0);
										delayTicks = 5;
										setSubState((byte)15);
										queueSubState((byte)5);
									}
									else
									{
										// Several lanes fit, so the first is shown and sub-state 3
										// waits for a choice.
										clampScroll(slotAnimators[selectedLane].y, 0);
										tileAnimator.play(slotLayout[selectedLane][3], true);
										tileAnimator.setPosition(slotLayout[selectedLane][0], slotLayout[selectedLane][1]);
										setSubState((byte)3);
										setSoftKeys(-1, 4001);
									}
								}
							}
							else
							{
								missesInRow++;
								effectAnimator.play(1, false);
								effectAnimator.setPosition(selectedCard.x + 7 + 1, selectedCard.y + 15);
								vibrate(200);
								playSound(41);
								lastTickTime = -1L;
							}
						}

						// The right soft key draws a tile when a voluntary draw is allowed.
						if (isKeyPressed(16384) && canDraw(true))
						{
							setSubState((byte)7);
						}

						if (!effectAnimator.finished)
						{
							effectAnimator.update();

							if (effectAnimator.finished && missesInRow >= 3)
							{
								missesInRow = 0;
								setPortrait(tutorPortrait);
								showDialog(getText(6008), 0, 42, 176, 110, 10, (byte)0, 20);
								setSubState((byte)25);
							}
						}

						selectionMarker.setPosition(selectedCard.x + 8, 151);
						selectionMarker.update();
						prevPageAnimator.update();
						nextPageAnimator.update();
						break stateDone;
					}
					// Sub-state 3: the human chooses among the lanes marked in the tile's mark
					// bits.
					case 3:
					{
						int lane = -1;

						// With eight lanes any direction steps to the next or previous marked
						// lane. With fewer, each direction names a lane directly.
						if (laneCount == 8 && anyKeyPressed())
						{
							lane = selectedLane;

							// 655428 is right, 6, up or 2, and steps forward.
							if (isKeyPressed(655428))
							{
								// The walk starts at selectedLane, whose bit is always set in this
								// state, so it stops at the latest when it comes back to selectedLane.
								do
								{
									if (++lane >= 8)
									{
										lane = 0;
									}
								}
								while ((selectedCard.mark & 1 << lane) == 0);
							}

							// 1310992 is left, 4, down or 8, and steps back.
							if (isKeyPressed(1310992))
							{
								do
								{
									if (--lane < 0)
									{
										lane = 7;
									}
								}
								while ((selectedCard.mark & 1 << lane) == 0);
							}
						}
						else
						{
							if (isKeyPressed(262160))
							{
								lane = 0;
							}

							if (isKeyPressed(524352))
							{
								lane = 1;
							}

							// Up picks lane 2 and down lane 3 with four lanes; with two lanes they
							// pick lanes 0 and 1.
							if (isKeyPressed(131076))
							{
								lane = laneCount == 2 ? 0 : 2;
							}

							if (isKeyPressed(1048832))
							{
								lane = laneCount == 2 ? 1 : 3;
							}
						}

						if (lane >= 0 && (selectedCard.mark & 1 << lane) != 0)
						{
							selectedLane = lane;

							clampScroll(slotAnimators[selectedLane].y, 0);
							tileAnimator.play(slotLayout[selectedLane][3], true);
							tileAnimator.setPosition(
								slotLayout[selectedLane][0], slotLayout[selectedLane][1]
							);
						}
						else
						{
							lane = -1;
						}

						for (int i=0; i<laneCount; i++)
						{
							slotAnimators[i].update();
						}

						tileAnimator.update();
						handleScrollKeys();
						stepScroll();

						// The right soft key cancels back to the hand.
						if (isKeyPressed(16384))
						{
							selectedCard.setPosition(
								selectedCard.x, selectedCard.y + 4
							);
							setSubState((byte)2);
							setSoftKeys(
								-1, canDraw(true) ? 4000 : 0
							);
						}

						// Fire confirms. With fewer than eight lanes, a direction that named a
						// playable lane also confirms.
						if (!isKeyPressed(2097184) && (laneCount >= 8 || !isKeyDown(1966420) || lane < 0))
						{
							break stateDone;
						}

						delayTicks = 5;
						setSubState((byte)15);
						queueSubState((byte)5);
						setSoftKeys(-1, 0);
						break stateDone;
					}
					// Sub-state 4: in variant 5 the human may turn the tile just placed before
					// confirming.
					case 4:
						flyingCard = lanes[selectedLane].tail;

						// Left or right (786512, including 4 and 6) flips the tile end for end and
						// recomputes the open end.
						if (isKeyPressed(786512))
						{
							flyingCard.setFlags(
								(flyingCard.flags & 1) != 0,
								(flyingCard.flags & 2) == 0
							);
							laneEnds[selectedLane] = pickFace(flyingCard, (slotTarget[2] & 2) == 0);
						}

						// Fire keeps the orientation and goes on to scoring.
						if (isKeyPressed(2097184))
						{
							setSubState((byte)8);
							setSoftKeys(-1, 0);
						}

						if (isKeyPressed(16384))
						{
							// Restores the lane end saved in case 9 and returns the card to the
							// front of the hand.
							laneEnds[selectedLane] = savedLaneEnd;

							selectedCard = lanes[selectedLane].tail;
							lanes[selectedLane].remove(selectedCard);
							players[0].board.add(selectedCard, 1);
							handFirstShown[0] = selectedCard;
							lastPiece = selectedCard;

							layoutHand(0);
							placeLaneMarker(selectedLane, null);
							selectedCard.setPosition(
								selectedCard.x, selectedCard.y + 4
							);
							setSubState((byte)2);
							setSoftKeys(-1, canDraw(true) ? 4000 : 0);
						}
						break stateDone;
					// Sub-state 5 finds where the tile lands, scrolls there (16), then starts the
					// play animation (6).
					case 5:
						if (centreTile == null)
						{
							selectedLane = -1;
						}

						if (centreTile != null && canSplit(selectedCard))
						{
							// Flag 8 marks a double split across the centre; computeSlotTarget
							// then lays it crosswise.
							selectedCard.flags |= 0x8;
						}

						computeSlotTarget(selectedLane, slotTarget, selectedCard);
						setSubState((byte)16);
						queueSubState((byte)6);

						if ((slotTarget[2] & 1) != 0)
						{
							// Bit 0 of slotTarget[2] selects the 31 or 17 pixel extent. These are
							// the same cell sizes the slot clip uses when painting.
							clampScroll(slotTarget[1], 31);
							break stateDone;
						}

						clampScroll(slotTarget[1], 17);
						break stateDone;
					// Sub-state 6 starts the play animation. The human's tile stays in the hand
					// until the landing frame in sub-state 9, while an opponent's tile is placed
					// at once and flies from the seat.
					case 6:
						if (currentPlayerIndex == 0)
						{
							// Holding fire, or playing the last tile, picks animation 3, which
							// shakes the screen on landing; otherwise animation 1 lands at frame
							// 6.
							if (!isKeyDown(2097184) && players[currentPlayerIndex].board.size != 1)
							{
								playerAnimators[currentPlayerIndex].play(1, false);
								landingFrame = 6;
							}
							else
							{
								playerAnimators[currentPlayerIndex].play(3, false);
								landingFrame = playerAnimators[currentPlayerIndex].findLongFrame();
							}

							playerAnimators[currentPlayerIndex].setPosition(rightArmX, 195);
							flyingCard = null;
						}
						else
						{
							currentPlayer.board.remove(selectedCard);
							applyStep(selectedCard, selectedLane, laneEnds, slotTarget);
							moveCard(
								selectedCard, currentPlayerIndex,
								slotTarget[0] + viewX, slotTarget[1] + viewY
							);

							int seatPersonality = opponentTrait(currentPlayerIndex, 0);
							int anim;

							// See levelCosts and bonusValues for how the two rolls pick the
							// animation.
							if ((!isSeatBlocked(1) && currentPlayer.board.size != 0 || randomRange(0, 100) >= levelCosts[seatPersonality] && !allEndsEqual())
									&& randomRange(0, 100) >= bonusValues[seatPersonality])
							{
								anim = randomRange(0, 1);
							}
							else
							{
								anim = 2;
							}

							playerAnimators[currentPlayerIndex].play(anim, false);
							playerAnimators[currentPlayerIndex].setPosition(seatLayout[currentPlayer.side][0], seatLayout[currentPlayer.side][1]);
							landingFrame = playerAnimators[currentPlayerIndex].findLongFrame();
						}

						setSubState((byte)9);

						// The orientation step of state 4 is offered only to the human, only for a
						// card whose two values differ, and only once a centre tile exists and
						// more cards remain in the hand.
						if (isWildTile(selectedCard) && selectedCard.valueA != selectedCard.valueB && currentPlayerIndex == 0 && centreTile != null && currentPlayer.board.size > 1)
						{
							queueSubState((byte)4);
							break stateDone;
						}

						queueSubState((byte)8);
						break stateDone;
					// Sub-state 7 draws a tile: it plays the draw effect and sound, then 11 flies
					// the tile and 10 adds it to the hand.
					case 7:
						effectAnimator.setPosition(22, 3);
						effectAnimator.play(0, false);
						setSubState((byte)11);
						queueSubState((byte)10);
						playSound(40);
						break stateDone;
					// Sub-state 8 finishes a play. It scores the open ends, counts the scores up
					// in 12, may rebuild the lanes around a new double in 14, and then moves on.
					case 8:
					{
						if (currentPlayerIndex == 0)
						{
							lastPiece = handFirstShown[0];
						}

						passesInRow = 0;
						lastTurnPassed = false;

						// Variants 2, 3 and 4 score the open ends in multiples of 5 or 3; the
						// others score 0 here.
						int n = scoreLaneEnds(laneEnds, null, -1);

						currentPlayer.totalScore += n;

						// Animation 2 by an opponent can trigger hint 6 the first time.
						if (currentPlayerIndex != 0 && playerAnimators[currentPlayerIndex].animId == 2 && showHintOnce(6))
						{
							setSubState((byte)24);
							queueSubState((byte)12);
						}
						else
						{
							setSubState((byte)12);
						}

						// An empty hand leaves only sub-state 12 queued, which then ends the
						// round.
						if (currentPlayer.board.size == 0)
						{
							break stateDone;
						}

						// A double played against a non-double centre, in a variant that allows it
						// and with more than two lanes, recentres the view and rebuilds the lanes
						// around the double.
						if (selectedCard != null && centreTile != null &&
								selectedCard.valueA == selectedCard.valueB &&
								centreTile.valueA != centreTile.valueB &&
								moveRules[ruleVariant][1] == 1 && laneCount > 2)
						{
							viewTargetX = 72 - selectedCard.x;
							viewTargetY = 75 - selectedCard.y;
							revealStep = 0;

							queueSubState((byte)14);
						}

						queueSubState(ruleVariant == 7 ? (byte)1 : (byte)0);

						if (currentPlayer.board.size == 1)
						{
							playSound(28);
						}

						lastTickTime = -1L;
						break stateDone;
					}
					// Sub-state 9 runs the play animation. For the human, the tile leaves the hand
					// at landingFrame and the arm moves over the tile and back.
					case 9:
					{
						Animator e = playerAnimators[currentPlayerIndex];
						e.update();

						if (currentPlayerIndex == 0 && e.frameTick == 0)
						{
							if (e.frameIndex == landingFrame)
							{
								// Keeps the hand window valid when the played tile was its first
								// shown tile.
								if (selectedCard == handFirstShown[0])
								{
									handFirstShown[0] = handFirstShown[0].next;

									if (handFirstShown[0] == null)
									{
										handFirstShown[0] = selectedCard.prev;
									}
								}

								currentPlayer.board.remove(selectedCard);

								if (selectedLane != -1)
								{
									// This value is saved so that case 4's cancel can restore
									// laneEnds to what it was before applyStep.
									savedLaneEnd = laneEnds[selectedLane];
								}

								applyStep(selectedCard, selectedLane, laneEnds, slotTarget);
								moveCard(selectedCard, currentPlayerIndex, slotTarget[0] + viewX, slotTarget[1] + viewY);
								paintUnit(bufferGraphics, 0, 2048);
							}

							// At frame 4 the arm moves over the tile; four frames before the end
							// it returns to its rest x.
							if (e.frameIndex == 4)
							{
								e.setPosition(selectedCard.x, 195);
							}

							if (e.frameIndex == characterSprites[0].animFrameCount[e.animId] - 4)
							{
								e.setPosition(rightArmX, 195);
							}
						}

						if (e.frameIndex >= landingFrame)
						{
							if ((currentPlayerIndex == 0 && e.animId == 3 || currentPlayerIndex != 0 && e.animId == 2) && e.frameIndex == landingFrame && e.frameTick == 0)
							{
								shakeOffset = 4;
								vibrate(200);
								playSound(84);
								lastTickTime = -1L;
							}

							// The tile eases toward its place; when it arrives it joins its lane
							// and the table is redrawn into the back buffer.
							if (flyingCard != null && !easeToTarget(2))
							{
								if (currentPlayerIndex == 0)
								{
									handFirstShown[0] = currentPlayer.board.head;
									layoutHand(currentPlayerIndex);
									paintUnit(bufferGraphics, 0, 2048);
								}

								placeCard(selectedCard, selectedLane);
								paintTable(bufferGraphics);
								flyingCard = null;

								if (currentPlayerIndex == 0 && e.animId != 3 || currentPlayerIndex != 0 && e.animId != 2)
								{
									playSound(85);
								}
							}
						}

						// Ends once the tile has landed and the animation has finished.
						if (flyingCard == null && e.finished)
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
							// The human hand takes the card at its front and resets the shown window
							// to the head. Computer hands insert at the front too.
							currentPlayer.board.add(flyingCard, 1);
							handFirstShown[0] = currentPlayer.board.head;
							lastPiece = handFirstShown[0];
							layoutHand(currentPlayerIndex);
						}
						else
						{
							currentPlayer.board.add(flyingCard, 0);
							flyingCard.flags &= ~4;
						}

						// After a draw, variant 6 ends the turn. Otherwise the same player decides
						// again in sub-state 1, sometimes after a chat from the previous seat.
						drawsThisTurn++;

						if (ruleVariant == 6)
						{
							setSubState((byte)0);
							lastTurnPassed = true;
						}
						else if (drawsThisTurn == randomRange(1, 5) && tryChat(wrapIndex(currentPlayerIndex, -1), (byte)0, true))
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
					// Sub-state 11: the draw effect plays first, then the stock head is taken and
					// flies to the hand.
					case 11:
						if (effectAnimator.finished)
						{
							if (!easeToTarget(2))
							{
								nextSubState();
							}

							Node card;

							// Slide the human hand right to make room for the drawn tile
							if (currentPlayerIndex == 0 && (card = handFirstShown[0]).x < flyToX + 17)
							{
								while (card != null)
								{
									card.setPosition(card.x + 2, card.y);
									card = card.next;
								}

								if (leftArmX > flyToX)
								{
									leftArmX -= 2;
								}

								if (rightArmX < flyToX + 119)
								{
									rightArmX += 2;
								}
							}
						}
						else
						{
							effectAnimator.update();

							if (effectAnimator.finished)
							{
								Node drawn = stock.head;
								stock.remove(drawn);

								if (currentPlayerIndex != 0)
								{
									drawn.flags |= 4;
								}

								glideFromStock(drawn, currentPlayerIndex);
								paintHud(bufferGraphics, 255);
							}
						}

						lastTickTime = -1L;
						break stateDone;
					// Sub-state 12 steps each shown score toward its total by one point per
					// update; any key jumps to the end.
					case 12:
					{
						boolean done = true;

						if (anyKeyPressed())
						{
							for (int i=0; i<playerCount; i++)
							{
								shownScores[i] = players[i].totalScore;
							}
						}
						else
						{
							// Move each shown score one step towards the real score
							for (int i=0; i<playerCount; i++)
							{
								if (shownScores[i] > players[i].totalScore)
								{
									shownScores[i]--;
								}

								if (shownScores[i] < players[i].totalScore)
								{
									shownScores[i]++;
								}

								if (shownScores[i] != players[i].totalScore)
								{
									done = false;
								}
							}
						}

						if (done)
						{
							// An empty hand ends the game here unless roundFinished is set; otherwise
							// play moves on.
							if (currentPlayer.board.size == 0 && !roundFinished)
							{
								winnerSeat = scoreRound();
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
					// Sub-state 13 shows a chat bubble. It opens over four steps, stays for
					// bubbleTimer updates, and closes two steps at a time, but cannot close while
					// the speaker's animation runs.
					case 13:
					{
						boolean busy = (playerFlags & 1 << speakerSeat) != 0;

						if (bubbleStep < 4 && bubbleTimer > 0)
						{
							bubbleStep++;
							redrawFlags |= 2;
						}
						else
						{
							if (isKeyPressed(2097184))
							{
								bubbleTimer = 0;
							}
							else if (endlessChat)
							{
								// In endlessChat this +1 cancels the decrement below, so the bubble
								// never times out. Only the confirm key, which zeroes the timer,
								// closes it.
								bubbleTimer = bubbleTimer + 1;
							}

							if (--bubbleTimer <= 0 && !busy)
							{
								redrawFlags |= 2;

								// From step 4 the bubble closes in two updates: 4, 2, 0.
								if ((bubbleStep -= 2) <= 0)
								{
									if (endlessChat)
									{
										do
										{
											currentPlayerIndex = wrapIndex(currentPlayerIndex, 1);
										}
										while (currentPlayerIndex == gestureSeat);

										currentPlayer = players[currentPlayerIndex];
										tryChat(currentPlayerIndex, (byte)7, true);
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
							if (playerAnimators[speakerSeat].finished)
							{
								playerFlags &= ~(1 << speakerSeat);
							}
							else
							{
								playerAnimators[speakerSeat].update();

								// Sound 86 plays on the speaker's landing frame.
								if (playerAnimators[speakerSeat].frameIndex == landingFrame && playerAnimators[speakerSeat].frameTick == 0)
								{
									playSound(86);
								}
							}
						}

						lastTickTime = -1L;
						break stateDone;
					}
					// Sub-state 14 first eases the view toward the new double by a fifth of the
					// gap per update, then rebuilds the lanes and reveals them.
					case 14:
						// After the card is centred, one more card of revealLane appears every
						// third frame. The reveal ends at count+1 steps, which matches the paint
						// test order < revealStep-1.
						if (revealStep > 0)
						{
							if (tickCount % 3 == 0)
							{
								revealStep++;

								if (revealStep >= lanes[revealLane].size + 1)
								{
									nextSubState();
								}
							}
							break stateDone;
						}

						viewX += (viewTargetX - viewX) / 5;
						viewY += (viewTargetY - viewY) / 5;

						if (Math.abs(viewTargetX - viewX) < 5 && Math.abs(viewTargetY - viewY) < 5)
						{
							revealStep = 1;
							rebuildAroundCentre(selectedCard);
						}
						break stateDone;
					// Sub-state 15 waits delayTicks updates, then reloads it for the next wait: 2
					// with fast play, otherwise a random 2..10.
					case 15:
						if (delayTicks <= 0)
						{
							delayTicks = fastPlay ? 2 : randomRange(2, 10);
							nextSubState();
							break stateDone;
						}

						delayTicks--;
						break stateDone;
					// Sub-state 16 waits for the view scroll to finish.
					case 16:
						if (!stepScroll())
						{
							nextSubState();
						}
						break stateDone;
					// Sub-state 17 shows the round result with every hand face up. Directions
					// scroll the hands that hold more than seven tiles.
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
								byte side = players[i].side;
								int pos = players[i].board.indexOf(handFirstShown[i]);

								// Each hand shows a window of 7 cards starting at handFirstShown[i], and
								// the window start stays within 0..count-7. Side seats 1 and 3
								// scroll with the vertical keys; seats 0 and 2 scroll with the
								// horizontal keys.
								if ((isKeyPressed(131076) && (side == 1 || side == 3) || isKeyPressed(262160) && (side == 0 || side == 2))
										&& pos > 0)
								{
									handFirstShown[i] = handFirstShown[i].prev;
									layoutHand(i);
								}

								if ((isKeyPressed(1048832) && (side == 1 || side == 3) || isKeyPressed(524352) && (side == 0 || side == 2))
										&& pos < players[i].board.size - 7)
								{
									handFirstShown[i] = handFirstShown[i].next;
									layoutHand(i);
								}
							}

							redrawFlags |= 4;
						}
						break stateDone;
					case 18:
						// The pick grid has 7 columns (x 28..130 in steps of 17) and 2 rows (y 75
						// and 116), giving 14 cards, and moves wrap around. Input opens only once
						// revealStep, counting up 2 per tick, reaches 28.
						if (revealStep >= 28)
						{
							if (isKeyPressed(262160))
							{
								flyX -= 17;

								if (flyX < 28)
								{
									flyX = 130;
								}
							}
							else if (isKeyPressed(524352))
							{
								flyX += 17;

								if (flyX > 130)
								{
									flyX = 28;
								}
							}
							else if (isKeyPressed(131076))
							{
								flyY -= 41;

								if (flyY < 75)
								{
									flyY = 116;
								}
							}
							else if (isKeyPressed(1048832))
							{
								flyY += 41;

								if (flyY > 116)
								{
									flyY = 75;
								}
							}
							else if (isKeyPressed(2097184))
							{
								// The chosen face-down tile flies to the human's edge.
								glideCard(stock.head, flyX, flyY, seatLayout[players[0].side][4] - 8, 163);
								setSubState((byte)19);
							}

							if (isKeyPressed(1966420))
							{
								redrawFlags |= 0xFF;
							}
							break stateDone;
						}

						revealStep += 2;
						redrawFlags |= 0xFF;
						break stateDone;
					// Sub-state 19 flies the picked tile, then lays the first playerCount stock
					// tiles along the players' edges and turns them over. pickFirstPlayer compares
					// them once the turn animation ends.
					case 19:
						if (flyingCard != null)
						{
							if (!easeToTarget(2))
							{
								flyingCard = null;
								tileAnimator.play(0, false);

								Node card = stock.head;

								// Lay each player's tile towards that player's side
								for (int i=0; i<playerCount; i++)
								{
									byte side = players[i].side;
									// Every picked tile is set upright and unswapped before being
									// placed by its player's side.
									card.setFlags(true, false);

									if (side == 0)
									{
										card.setPosition(seatLayout[side][0] - 8, 163);
									}

									if (side == 2)
									{
										card.setPosition(seatLayout[side][0] - 8, 0);
									}

									if (side == 1)
									{
										card.setPosition(0, seatLayout[side][1] - 15);
									}

									if (side == 3)
									{
										card.setPosition(159, seatLayout[side][1] - 15);
									}

									card = card.next;
								}
							}
							break stateDone;
						}

						tileAnimator.update();

						if (tileAnimator.finished)
						{
							pickFirstPlayer();
						}
						break stateDone;
					// Sub-state 20 waits for the opener dialog. In the pick rule of the first
					// round the hands are dealt only now.
					case 20:
						if (handleInput())
						{
							if (moveRules[ruleVariant][0] == 1 && winnerSeat == -1)
							{
								scheduleDeal();
							}
							else
							{
								beginTurn();
							}
						}
						break stateDone;
					// Sub-state 21 is the match result. Closing it loads the next screen: a
					// special intro, the map, or the main menu.
					case 21:
						if (handleInput())
						{
							int screen;

							if (loadPhase == 0)
							{
								boolean unlocked = false;

								// << binds looser than +, so this tests bit currentSection+1, which is
								// bit 4 for row 3.
								if (currentSection == 3 && canUnlock(currentSection + 1, money, points) && (unlockedSections & 1 << currentSection + 1) == 0)
								{
									unlocked = true;
									// Section 7 holds the special intros; currentMatch picks which
									// of its rows is used.
									currentSection = 7;
									currentMatch = 0;
								}

								if (currentSection == 6 && currentMatch == 4 && levelGrid[currentSection][currentMatch] == 2 && (unlockedSections & 0x80) == 0)
								{
									unlockedSections |= 0x80;
									unlocked = true;
									currentSection = 7;
									currentMatch = 1;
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
					// Sub-state 22 checks for the match end after each round.
					case 22:
					{
						int rank = 0;
						int decidingScore;
						int winners;

						if (teamPlay)
						{
							int team1 = players[0].totalScore + players[2].totalScore;
							int team2 = players[1].totalScore + players[3].totalScore;

							decidingScore = team1 > team2 ? team1 : team2;
							winners = team1 == team2 ? 4 : 2;
						}
						else
						{
							int topScore = players[rankOrder[0]].totalScore;

							// In variant 6 and 7 the match is decided by the score of the last
							// player in rankOrder instead of the first.
							decidingScore = (ruleVariant != 6 && ruleVariant != 7) ? topScore : players[rankOrder[playerCount - 1]].totalScore;
							winners = 1;

							for (int i=1; i<playerCount && players[rankOrder[i]].totalScore == topScore; i++)
							{
								winners++;
							}
						}

						// Until decidingScore reaches targetScore another game starts, and the prize and
						// dialog below are skipped.
						if (decidingScore < targetScore)
						{
							startGame();
							break stateDone;
						}

						if (teamPlay)
						{
							// In team play seats 0+2 and 1+3 score as teams. The human
							// (index 0) finishing in the last two places of rankOrder counts as the
							// losing team, with rank playerCount-1.
							if (rankOrder[2] == 0 || rankOrder[3] == 0)
							{
								rank = (byte)(playerCount - 1);
							}
						}
						else
						{
							for (int i=1; i<playerCount; i++)
							{
								// rank counts the players ranked above the human. In variant 6 and
								// 7 the lower score ranks higher, matching how decidingScore is chosen above.
								if (ruleVariant != 6 && ruleVariant != 7 ? players[0].totalScore < players[i].totalScore : players[0].totalScore > players[i].totalScore)
								{
									rank++;
								}
							}
						}

						int prize = 0;

						if (loadPhase == 0)
						{
							// The prize is split by the tie count. For example, matchStake 100 with
							// 4 players and two tied leaders gives 100*4/2 = 200. It is added to
							// money only when the human ranks first (rank == 0).
							prize = matchStake(currentSection, currentMatch) * playerCount / winners;

							if (rank == 0)
							{
								money += prize;
							}

							recordResult((byte)rank);
						}

						// Arguments of the result text: the prize, then the names in rank order.
						String fmt[] = new String[1 + playerCount];
						fmt[0] = formatNumber(prize);

						for (int i=0; i<playerCount; i++)
						{
							fmt[1 + i] = players[rankOrder[i]].name;
						}

						// Texts 4021 onward differ by the number of tied winners.
						titleText = formatText(getText(4021 + winners - 1), fmt);
						titleText += "\n" + formatText(getText(4072), new String[]{formatNumber(money), formatNumber(points)});
						titleText = largeFont.wrapText(titleText, 160);

						setPortrait(tutorPortrait);
						showDialog("", 0, 9, 176, 176, 9, (byte)0, 0);
						setSubState((byte)21);
						break stateDone;
					}
					// Sub-state 23 deals the hands. In the pick rule the opener is already known,
					// so play starts at once.
					case 23:
						dealHands();

						if (moveRules[ruleVariant][0] == 1 && winnerSeat == -1)
						{
							beginTurn();
							break stateDone;
						}

						pickFirstPlayer();
						break stateDone;
					// Sub-state 24 waits for a hint dialog, then runs the queued sub-state.
					case 24:
						if (handleInput())
						{
							nextSubState();
						}
						break stateDone;
					// Sub-state 25 asks, after three misses, whether to show hints. Button 0 turns
					// hints on and clears this variant's hint bits so they show again.
					case 25:
						if (handleInput())
						{
							if (dialogChoice != 0)
							{
								setSubState((byte)2);
							}
							else
							{
								hintsOn = true;

								saveProfile();

								// Five flag fields sit 8 bits apart, starting at bits 10, 18, 26,
								// 34 and 42, with one bit per variant 0..7 (moveRules has 8
								// rows). The 1L literal is required: at variant 7 the top shift
								// is 49, and an int shift would wrap that modulo 32 and clear the
								// wrong bit.
								shownHints &= ~(1L << (10 + ruleVariant));
								shownHints &= ~(1L << (18 + ruleVariant));
								shownHints &= ~(1L << (26 + ruleVariant));
								shownHints &= ~(1L << (34 + ruleVariant));
								shownHints &= ~(1L << (42 + ruleVariant));

								if (ruleVariant == 6)
								{
									shownHints &= ~0x100L;
									shownHints &= ~0x200L;
								}

								showHintOnce(centreTile == null ? 34 : 10);
								setSubState((byte)24);
								queueSubState((byte)2);
							}
						}
						break stateDone;
					default:
						break stateDone;
				}

				// From here on runs only for sub-states 0 and 1, where the current seat decides
				// its move.
				System.gc();

				if (loadPhase == 0)
				{
					fillStateBuffer();

					// A record is saved when there is no centre tile yet and the human holds
					// exactly handSize cards.
					if (centreTile == null && players[0].board.size == handSize)
					{
						saveStateRecord();
					}
				}

				// When markCandidates returns true the seat has a play.
				if (currentPlayer.markCandidates())
				{
					if (currentPlayerIndex == 0)
					{
						// The human starts from the last tile used, or from the first shown tile.
						selectedCard = lastPiece != null ? lastPiece : handFirstShown[0];
						setSoftKeys(-1, canDraw(true) ? 4000 : 0);

						if (centreTile == null || !showHintOnce(10) && !showHintOnce(5))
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
						// An opponent's chosen tile carries its lane in mark.
						selectedCard = currentPlayer.chooseMove();
						selectedLane = selectedCard.mark;
						setSubState((byte)15);
						queueSubState((byte)5);
					}
				}
				else if (canDraw(false))
				{
					delayTicks = 5;
					setSubState((byte)15);

					if (currentPlayerIndex == 0 && showHintOnce(18))
					{
						queueSubState((byte)24);
					}
					else if (drawsThisTurn == 0 && tryChat(currentPlayerIndex, (byte)1, false))
					{
						queueSubState((byte)13);
					}

					queueSubState((byte)7);
				}
				else
				{
					// This is a pass. Once every player has passed in a row the round is blocked:
					// scoreRound picks the winner and layoutRound ends the round.
					passesInRow++;
					lastTurnPassed = true;

					if (passesInRow >= playerCount)
					{
						winnerSeat = scoreRound();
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
							tryChat(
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

			// Idle gestures of random opponents run only while the table is in play, sub-states up
			// to 16.
			if (activeSubState <= 16)
			{
				// gestureTimer stays at 0 only while gestureSeat's gesture is running, because a
				// failed pick resets it to 200. The else branch depends on this when it indexes
				// playerAnimators[gestureSeat].
				if (gestureTimer > 0)
				{
					gestureTimer--;

					if (gestureTimer == 0)
					{
						// Picks a random opponent seat 1..playerCount-1. It gestures only when it
						// is not moving, not speaking, and no seat is animating.
						gestureSeat = (byte)randomRange(1, playerCount - 1);

						if (gestureSeat != currentPlayerIndex && gestureSeat != speakerSeat && playerFlags == 0)
						{
							byte side = players[gestureSeat].side;
							playerAnimators[gestureSeat].play(3, false);
							playerAnimators[gestureSeat].setPosition(
								seatLayout[side][0],
								seatLayout[side][1]
							);
							playerFlags |= 1 << gestureSeat;
							redrawFlags |= 0x200;
						}
						else
						{
							gestureTimer = 200;
							gestureSeat = -1;
						}
					}
				}
				else
				{
					if (playerAnimators[gestureSeat].finished)
					{
						gestureTimer = randomRange(200, 500);
						playerFlags &= ~(1 << gestureSeat);
						redrawFlags |= 0x200;
						gestureSeat = -1;
					}
					else
					{
						redrawFlags |= 0xFF;
						playerAnimators[gestureSeat].update();
					}
				}

				if (currentPlayerIndex != 0 && !roundFinished)
				{
					lastPiece = resolveCardPositions(lastPiece);
				}
			}

			// shakeOffset flips sign and loses 1 every other update. Starting at 4 after a landing
			// shake, the painted offsets are -4, 3, -3, 2, -2, 1, -1, 0.
			shakeOffset = -shakeOffset;

			if (shakeOffset > 0)
			{
				shakeOffset--;
			}

			// Keeps the last key and a five-update window for isRepeatTap.
			repeatTimer--;

			if (anyKeyPressed())
			{
				repeatKeyCode = lastKeyCode;
				repeatTimer = 5;
				return;
			}
		}

		// Painting
		else if (event == 3)
		{
			// Bit 0x200 rebuilds the whole table into the back buffer before anything is copied to
			// the screen.
			if ((0x200 & redrawFlags) == 512)
			{
				paintUnits(bufferGraphics);

				if (activeSubState > 16 && gestureSeat > 0)
				{
					playerAnimators[gestureSeat].draw(bufferGraphics);
				}

				if (activeSubState == 17 || activeSubState == 21)
				{
					drawHatching(bufferGraphics);
				}

				if (activeSubState == 18)
				{
					drawHatching(bufferGraphics);

					String t = largeFont.wrapText(
						getText(4025), 174
					);
					largeFont.drawTextAligned(bufferGraphics, t, 88, 65, 33, 0);
					drawSoftKeys(bufferGraphics);
				}
			}

			// The paint pass shifts the back buffer by shakeOffset and forces a full redraw. The
			// opposite translate at the end must stay paired with this one, or every later frame
			// is drawn offset.
			if (shakeOffset != 0)
			{
				screenGraphics.translate(0, shakeOffset);
				redrawFlags |= 0xFF;
			}

			// With the full low byte set, the back buffer is copied first and the sub-state only
			// draws on top of it.
			boolean fullRedraw = (0xFF & redrawFlags) == 255;

			if (fullRedraw)
			{
				screenGraphics.drawImage(bufferImage, 0, 0, 0);
			}

			paintDone:
			{
				switch (activeSubState)
				{
					// Draws the active hand and selection. The table is redrawn when up or down is
					// held (1179908) or on a full redraw.
					case 2:
						paintUnit(screenGraphics, currentPlayerIndex, 2303);

						if (!effectAnimator.finished)
						{
							effectAnimator.draw(screenGraphics);
						}
						selectionMarker.draw(screenGraphics);

						if (!isKeyDown(1179908) && !fullRedraw)
						{
							break paintDone;
						}

						paintTable(screenGraphics);
						break paintDone;
					// The marked lanes, slot markers and turning arrows are drawn in scrolled
					// table space, inside the table clip.
					case 3:
					case 4:
					{
						paintTable(screenGraphics);
						screenGraphics.setClip(16, 16, 144, 135);
						screenGraphics.translate(viewX, viewY);

						if (activeSubState == 3)
						{
							Node endTile = lanes[selectedLane].tail;

							if (endTile == null)
							{
								endTile = centreTile;
							}
							tileAnimator.draw(screenGraphics);

							for (int i=0; i<laneCount; i++)
							{
								if ((selectedCard.mark & 1 << i) != 0)
								{
									slotAnimators[i].draw(screenGraphics);
								}
							}

							// The card already in the chosen slot, or centreTile if the slot is
							// empty, is drawn over the markers. It is clipped to that slot's 17x31
							// or 31x17 cell, with the orientation taken from bit 0 of column 2.
							if (isBeyondBox(slotLayout[selectedLane][0], slotLayout[selectedLane][1], slotLayout[selectedLane][2], endTile.x, endTile.y))
							{
								if ((slotLayout[selectedLane][2] & 1) != 0)
								{
									screenGraphics.clipRect(slotLayout[selectedLane][0], slotLayout[selectedLane][1], 17, 31);
								}
								else
								{
									screenGraphics.clipRect(slotLayout[selectedLane][0], slotLayout[selectedLane][1], 31, 17);
								}

								paintCard(screenGraphics, endTile);
							}
						}
						else
						{
							// Blinking rotation marker
							if (tickCount % 6 >= 3)
							{
								int xa = flyingCard.x - 7;
								int xb;
								int h;

								if ((flyingCard.flags & 1) != 0)
								{
									xb = flyingCard.x + 15 + 7;
									h = 15;
								}
								else
								{
									xb = flyingCard.x + 29 + 7;
									h = 7;
								}

								int ya = flyingCard.y + h;

								iconSprites.drawSprite(screenGraphics, 16, xa, ya, 0, 0, 0);
								iconSprites.drawSprite(screenGraphics, 18, xb, ya, 0, 0, 0);
							}
						}

						screenGraphics.translate(-viewX, -viewY);
						screenGraphics.setClip(0, 0, 176, 195);
						break paintDone;
					}
					// Draws the flying tile once the landing frame is reached, crosswise when it
					// is the first tile of a side lane in the eight-lane layout.
					case 9:
					{
						if (!fullRedraw)
						{
							screenGraphics.drawImage(bufferImage, 0, 0, 0);
						}

						Animator e = playerAnimators[currentPlayerIndex];

						if (flyingCard != null && e.frameIndex >= landingFrame)
						{
							if (laneCount == 8 && (selectedLane == 1 || selectedLane == 3 || selectedLane == 7 || selectedLane == 5) && lanes[selectedLane].size == 0)
							{
								paintCardSide(screenGraphics, flyingCard, selectedLane);
							}
							else{
								paintCard(screenGraphics, flyingCard);
							}
							
						}

						if (e.finished)
						{
							paintUnit(
								screenGraphics, currentPlayerIndex,
								currentPlayerIndex == 0 ? 255 : 1
							);
						}
						else
						{
							if (currentPlayerIndex == 0)
							{
								if (e.animId == 0)
								{
									paintUnit(screenGraphics, currentPlayerIndex, 1279);
								}
								else
								{
									paintUnit(screenGraphics, currentPlayerIndex, 767);
								}
							}

							e.draw(screenGraphics);
						}

						if (currentPlayer.side == 2)
						{
							paintHud(screenGraphics, 255);
						}
						break paintDone;
					}
					// Sub-state 10 for the human and sub-state 11 end with a plain break and so
					// reach the shared drawing after the switch.
					case 10:
						if (currentPlayerIndex != 0)
						{
							break paintDone;
						}
						break;
					case 11:
						break;
					// Sub-state 12 redraws only the score panels.
					case 12:
						for (int i=0; i<playerCount; i++)
						{
							paintUnit(screenGraphics, i, 4);
						}
						break paintDone;
					// Sub-state 13 draws the speaker, either animating or still, then the bubble.
					case 13:
						if (!fullRedraw)
						{
							screenGraphics.drawImage(bufferImage, 0, 0, 0);
						}

						if ((playerFlags & 1 << speakerSeat) != 0)
						{
							playerAnimators[speakerSeat].draw(screenGraphics);
						}
						else
						{
							paintUnit(
								screenGraphics, speakerSeat, 1 | (speakerSeat == 0 ? 4 : 0)
							);
						}

						if (players[speakerSeat].side == 2)
						{
							paintHud(screenGraphics, 255);
						}

						if (bubbleStep < 4)
						{
							// The speech bubble is opening
							int w = panelW * bubbleStep / 4;
							int h = panelH * bubbleStep / 4;
							// For example, panelW 100 at bubbleStep 2 gives w 50, placed 25 in from
							// panelX, so the box grows from its centre.
							int xa = panelX + ((panelW - w) >> 1);
							int ya = panelY + ((panelH - h) >> 1);

							screenGraphics.setColor(0);
							screenGraphics.fillRect(xa + 1, ya + 1, w, h);

							screenGraphics.setColor(0x80FF);
							screenGraphics.drawRect(xa, ya, w, h);
						}
						else
						{
							screenGraphics.setColor(0);
							screenGraphics.fillRect(panelX + 1, panelY + 1, panelW, panelH);
							screenGraphics.setColor(0x80FF);
							screenGraphics.drawRect(panelX, panelY, panelW, panelH);

							// A tail sprite on the edge facing the speaker's side.
							switch (players[speakerSeat].side)
							{
								case 0:
									iconSprites.drawSprite(
										screenGraphics, 8, panelX + (panelW >> 1), panelY + panelH, 0, 0, 0
									);
									break;
								case 1:
									iconSprites.drawSprite(
										screenGraphics, 5, panelX, panelY + (panelH >> 1), 0, 0, 0
									);
									break;
								case 2:
									iconSprites.drawSprite(
										screenGraphics, 7, panelX + (panelW >> 1), panelY, 0, 0, 0
									);
									break;
								case 3:
									iconSprites.drawSprite(
										screenGraphics, 6, panelX + panelW, panelY + (panelH >> 1), 0, 0, 0
									);
									break;
								default:
									break;
							}

							largeFont.drawText(
								screenGraphics, bubbleText, panelX + 5, panelY + 5, 0x14
							);
						}

						lastTickTime = -1L;
						break paintDone;
					case 14:
					{
						if (revealStep <= 0)
						{
							paintTable(screenGraphics);
							break paintDone;
						}

						screenGraphics.setClip(16, 16, 144, 135);
						paintBackground(screenGraphics);

						// centreTile is drawn beneath the slot's cards for revealLane 3 and for 4
						// (8 slots) or 1 (otherwise). It is drawn above them for 0 and 2.
						if (revealLane == 3 || revealLane == (laneCount == 8 ? 4 : 1))
						{
							paintCard(screenGraphics, centreTile);
						}

						Node card = lanes[revealLane].head;

						while (card != null)
						{
							if (card.order < revealStep - 1)
							{
								paintCard(screenGraphics, card);
							}
							card = card.next;
						}

						if (revealLane != 2)
						{
							if (revealLane == 0)
							{
								paintCard(screenGraphics, centreTile);
							}
						}
						else
						{
							paintCard(screenGraphics, centreTile);
						}

						for (int i=0; i<playerCount; i++)
						{
							paintUnit(screenGraphics, i, ((playerFlags & 1 << i) != 0 ? 0 : 1) | 4);
						}

						screenGraphics.setClip(0, 0, 176, 195);
						break paintDone;
					}
					// Sub-state 16 redraws the table while it scrolls.
					case 16:
						paintTable(screenGraphics);
						break paintDone;
					// Sub-state 17 draws the dialog and hands into the back buffer, copies it, and
					// puts arrows beside hands longer than seven tiles.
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

						screenGraphics.drawImage(bufferImage, 0, 0, 0);

						// Scroll arrows when a hand overflows
						for (int i=0; i<playerCount; i++)
						{
							if (players[i].board.size > 7)
							{
								byte side = players[i].side;
								boolean horizontal = side == 2 || side == 0;
								boolean hasPrev = handFirstShown[i].prev != null;
								boolean hasMore = players[i].board.indexOf(handFirstShown[i]) + 7 < players[i].board.size;

								if (hasPrev)
								{
									iconSprites.drawSprite(screenGraphics, horizontal ? 16 : 20, seatLayout[side][6], seatLayout[side][7], 0, 0, 0);
								}

								if (hasMore)
								{
									iconSprites.drawSprite(screenGraphics, horizontal ? 18 : 22, seatLayout[side][8], seatLayout[side][9], 0, 0, 0);
								}
							}
						}
						break paintDone;
					// Sub-state 18 draws the face-down tiles only on full redraws, which every
					// cursor move requests.
					case 18:
						if (fullRedraw)
						{
							int i = 0;

							for (int y=75; y<=116; y+=41)
							{
								for (int x=28; x<=130 && i<revealStep; i++, x+=17)
								{
									// The card under the cursor is raised 5 px. Cards appear one
									// index at a time while the index is below revealStep.
									if (x == flyX && y == flyY && revealStep >= 28)
									{
										tileSprites.drawModule(
											screenGraphics, 2, x, y - 5, 0
										);
									}
									else
									{
										tileSprites.drawModule(
											screenGraphics, 2, x, y, 0
										);
									}
								}
							}
						}
						break paintDone;
					// Sub-states 19 and 20 redraw the picked tiles over the back buffer; sub-state
					// 20 adds the opener dialog.
					case 19:
					case 20:
						if (activeSubState == 19 || fullRedraw)
						{
							if (!fullRedraw)
							{
								screenGraphics.drawImage(bufferImage, 0, 0, 0);
							}

							if (moveRules[ruleVariant][0] == 1 && winnerSeat == -1)
							{
								if (flyingCard != null)
								{
									tileSprites.drawModule(screenGraphics, 2, flyX, flyY, 0);
								}
								else
								{
									Node card = stock.head;

									for (int i=0; i<playerCount; i++)
									{
										if (tileAnimator.frameIndex >= 1)
										{
											paintCard(screenGraphics, card);
										}
										else
										{
											tileAnimator.setPosition(card.x, card.y);
											tileAnimator.draw(screenGraphics);
										}
										card = card.next;
									}
								}
							}
						}

						if (activeSubState == 20)
						{
							paintDialog(screenGraphics);
						}
						break paintDone;
					// Sub-state 21 lists names and totals in rank order beside the result dialog,
					// redrawn every sixth frame, and blinks the human's row by painting over it.
					case 21:
					{
						boolean dialogDirty = (2 & redrawFlags) == 2;
						paintDialog(screenGraphics);

						if (dialogOpenStep >= 4)
						{
							if (tickCount % 6 == 0 || dialogDirty)
							{
								int y = 30;

								for (int i=0; i<playerCount; i++)
								{
									MoveSolver player = players[rankOrder[i]];

									smallFont.drawTextAligned(
										screenGraphics, player.name, 58, y, 0, 0
									);
									smallFont.drawTextAligned(
										screenGraphics, String.valueOf(player.totalScore),
										168, y, 8, 0
									);
									y += smallFont.lineSpacing;
								}
							}

							// The highlighted row shakeX blinks, showing for 3 frames out of every
							// 6.
							if (tickCount % 6 >= 3)
							{
								screenGraphics.setClip(
									58, 30 + shakeX * smallFont.lineSpacing,
									111, smallFont.lineSpacing
								);
								fillTop(screenGraphics, 195);
								screenGraphics.setClip(0, 0, 176, 195);
							}

							if (dialogDirty)
							{
								largeFont.drawText(screenGraphics, titleText, 88, 142, 3);
							}
						}
						break paintDone;
					}
					// Hint dialogs draw over the last frame.
					case 24:
					case 25:
						paintDialog(screenGraphics);
						break paintDone;
					default:
						break paintDone;
				}

				// Shared drawing for sub-states 10 and 11: the hand, then the flying tile face
				// down for an opponent (flag 4), or the draw effect while it runs.
				if (!fullRedraw)
				{
					screenGraphics.drawImage(bufferImage, 0, 0, 0);
				}

				if (currentPlayerIndex == 0)
				{
					paintUnit(screenGraphics, currentPlayerIndex, 2303);
				}

				if (effectAnimator.finished)
				{
					if ((flyingCard.flags & 4) != 0)
					{
						paintCardBack(screenGraphics, flyingCard);
					}
					else
					{
						paintCard(screenGraphics, flyingCard);
					}
				}
				else
				{
					effectAnimator.draw(screenGraphics);
					paintHud(screenGraphics, 2);
				}

				lastTickTime = -1L;
			}

			if (activeSubState <= 16)
			{
				if (gestureSeat > 0)
				{
					playerAnimators[gestureSeat].draw(screenGraphics);

					if (players[gestureSeat].side == 2)
					{
						paintHud(screenGraphics, 255);
					}
				}

				// When it is not the human's turn, the human's hand and arms are drawn last.
				if (currentPlayerIndex != 0)
				{
					paintUnit(screenGraphics, 0, 2303);
				}
			}

			// Undoes the shake translation before the next frame.
			if (shakeOffset != 0)
			{
				screenGraphics.translate(0, -shakeOffset);
				return;
			}
		}
		else
		{
			// Event 0 (enter) sets returning and starts a round. Event 1 (leave) frees the match
			// assets and saves progress and the round snapshot.
			if (event == 0)
			{
				// Entering sets returning so the map opens on the match list after the match.
				returning = true;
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
	 * Sizes the per-player and per-lane arrays and builds the animators. players and at least
	 * playerCount entries of characterSprites must already exist. Total score and round points are zeroed
	 * here, so this starts a new match, not just a new round.
	 */
	private static void initBoard()
	{
		laneEnds = new byte[laneCount];
		slotTarget = new int[3];
		slotLayout = new int[laneCount][4];
		shownScores = new int[playerCount];
		rankOrder = new int[playerCount];
		handFirstShown = new Node[playerCount];

		winnerSeat = -1;

		playerAnimators = new Animator[playerCount];
		for (int i = 0; i < playerCount; i++)
		{
			playerAnimators[i] = new Animator(characterSprites[i]);
			players[i].totalScore = 0;
			players[i].score = 0;
		}
		effectAnimator = new Animator(iconSprites);
		tileAnimator = new Animator(tileSprites);
		selectionMarker = new Animator(commonSprites);

		selectionMarker.play(4, true);

		slotAnimators = new Animator[laneCount];
		for (int i = 0; i < laneCount; i++)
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
	 * fresh stock. resetRoundState runs first and needs handFirstShown from initBoard.
	 */
	private static void startGame()
	{
		// Clears the previous round, then either restores the single pending snapshot in
		// backupData or shuffles a fresh stock.
		resetRoundState();

		// New lanes have no open end (-1).
		lanes = new Board[laneCount];
		for (int i = 0; i < laneCount; i++)
		{
			lanes[i] = new Board();
			laneEnds[i] = -1;
		}
		stock = new Board();
		for (int i = playerCount; --i >= 0;)
		{
			// Round points start at 0 while the shown scores start at the match totals.
			players[i].board = new Board();
			players[i].score = 0;
			shownScores[i] = players[i].totalScore;
		}

		// A set with a highest double of n holds (n+1)(n+2)/2 tiles: 28 for n=6, 55 for n=9 (maxPips
		// 9), 91 for n=12 (maxPips 12).
		int number = 28;
		if (maxPips == (byte) 9)
		{
			number = 55;
		}

		if (maxPips == (byte) 12)
		{
			number = 91;
		}
		boardRight = 88;
		boardLeft = 88;
		boardBottom = 83;
		boardTop = 83;
		viewTargetY = 0;
		viewY = 0;
		viewTargetX = 0;
		viewX = 0;

		// A 30-update wait in sub-state 15 before the first step.
		delayTicks = 30;
		dialogClosed = true;
		roundFinished = false;
		missesInRow = 0;
		playerFlags = 0;
		shakeOffset = 0;
		gestureTimer = GameCanvas.randomRange(200, 500);
		gestureSeat = -1;
		// During play the left soft key shows the menu icon (4006).
		setSoftKeys(4006, 0);
		playSound(27);
		layoutHand(0);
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
			// passes in a row, draws this turn, pathLayout and the lastTurnPassed flag. Then, per
			// player, two shorts (round points, total score) and that hand's slot list. Then the stock
			// list. Then one tile index for the centre tile, where a negative value means none.
			// Then, per lane, a count followed by tile indices, each with an extra flags byte
			// when isWildTile is true.
			int i = 0;

			currentPlayerIndex = backupData[i++];
			passesInRow = backupData[i++];
			drawsThisTurn = backupData[i++];
			pathLayout = backupData[i++];

			lastTurnPassed = (backupData[i++] == 1);

			for (int j = 0; j < playerCount; j++)
			{
				players[j].score = GameCanvas.readShort(backupData, i);
				i += 2;
				players[j].totalScore = GameCanvas.readShort(backupData, i);
				i += 2;
				shownScores[j] = players[j].totalScore;

				i = readBoard(backupData, i, players[j].board);
			}

			i = readBoard(backupData, i, stock);

			int countInSlot;

			// The path layout has to be set before tiles are placed back, since
			// computeSlotTarget reads pathBase.
			setPathLayout(maxPips, pathLayout);

			// Each tile is replayed through computeSlotTarget, applyStep and placeCard as if
			// played, which rebuilds positions, open ends and markers.
			if ((countInSlot = backupData[i++]) >= 0)
			{
				Node card = cards[countInSlot];

				computeSlotTarget(-1, slotTarget, null);
				applyStep(card, -1, laneEnds, slotTarget);
				placeCard(card, -1);
			}

			for (int j = 0; j < laneCount; j++)
			{
				countInSlot = backupData[i++];
				for (int k = 0; k < countInSlot; k++)
				{
					Node card = cards[backupData[i++]];

					if (isWildTile(card))
					{
						card.flags = backupData[i++];
					}
					computeSlotTarget(j, slotTarget, card);
					applyStep(card, j, laneEnds, slotTarget);
					placeCard(card, j);
				}
			}

			backupData = null;
			handFirstShown[0] = players[0].board.head;

			currentPlayer = players[currentPlayerIndex];
			layoutHand(0);

			lastPiece = handFirstShown[0];
			// Resumes with the saved player deciding (sub-state 1) after a one-update wait.
			queueSubState((byte) 1);
			delayTicks = 1;
		}
		else
		{
			setPathLayout(maxPips, (byte) -1);

			// shuffle the tiles into the stock
			int[] array = new int[number];
			for (int i = 0; i < number; i++)
			{
				array[i] = i;
			}
			// Swaps each position with a random position.
			for (int i = 0; i < number; i++)
			{
				int n2 = GameCanvas.randomRange(0, number - 1);
				int n3 = array[i];
				array[i] = array[n2];
				array[n2] = n3;
			}
			for (int i = 0; i < number; i++)
			{
				stock.add(cards[array[i]], 0);
			}
			passesInRow = 0;
			drawsThisTurn = 0;
			// Rules 0 and 2 deal at once. Rule 1 first has each player pick a face-down tile in
			// sub-state 18, but only before the first round, since later rounds start with the
			// last winner.
			if (moveRules[ruleVariant][0] != 1)
			{
				scheduleDeal();
			}
			else
			{
				if (winnerSeat == -1)
				{
					flyX = 79;
					flyY = 75;

					revealStep = 0;
					layoutHand(0);

					queueSubState((byte) 18);
				}
				else
				{
					scheduleDeal();
				}
			}
		}
	}

	/**
	 * moveRules[ruleVariant][0] picks the opening rule. 0 means highest double, 1 means a draw from
	 * the stock, and any other value means the highest hand total. A preset winnerSeat overrides
	 * all three.
	 */
	private static void pickFirstPlayer()
	{
		// Hint 42 + variant announces the opener, and hint 34 + variant adds the text for a human
		// opener.
		int hintId = 42 + ruleVariant;
		int openerHintId = 34 + ruleVariant;
		choose:
		{
			if (winnerSeat < 0)
			{
				if (moveRules[ruleVariant][0] == 0)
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
						Node tile = stock.head;
						// Every set built by startGame holds doubles, so when no hand has one the
						// stock does.
						while (tile.valueA != tile.valueB)
						{
							tile = tile.next;
						}
						stock.remove(tile);
						Node swapped = players[1].board.head;
						players[1].board.remove(swapped);
						players[1].board.add(tile, 1);
						stock.add(swapped, 0);
						currentPlayerIndex = 1;
					}
				}
				else
				{
					if (moveRules[ruleVariant][0] == 1)
					{
						// each player draws from the stock; the highest tile starts
						Node tile = stock.head;
						// Ties on sum go to the tile with the higher half, and a full tie keeps
						// the earlier player. Example: 6|1 and 4|3 both sum 7, and 6|1 wins on its
						// 6.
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
						// Example: when two hands both total 40, a tile of the leader is swapped
						// for a lower-summed tile of the other hand, and the other player becomes
						// the opener with the larger total.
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
				// After the first round the last winner opens, announced with hint 7.
				currentPlayerIndex = winnerSeat;
				hintId = 7;
			}
		}
		currentPlayer = players[currentPlayerIndex];
		// shownHints works as a bitmask of hints already shown. The shift must be on a long
		// because hint ids reach bit 49. The dialog is skipped once the hint has been seen, and
		// for the human opener the extra opener hint must also have been seen.
		if ((shownHints & 1L << hintId) != 0L && ((shownHints & 1L << openerHintId) != 0L || currentPlayerIndex != 0 || winnerSeat != -1))
		{
			if (moveRules[ruleVariant][0] == 1 && winnerSeat == -1)
			{
				scheduleDeal();
				return;
			}
			beginTurn();
			return;
		}
		String text = format(hintTextIds[hintId], new String[] {currentPlayer.name});
		shownHints |= 1L << hintId;
		// A text starting with '.' gets '|' in front of it.
		if (text.charAt(0) == '.')
		{
			text = new StringBuffer().append("|").append(text).toString();
		}
		if (currentPlayerIndex == 0 && winnerSeat == -1)
		{
			String extra = getText(hintTextIds[openerHintId]);
			shownHints |= 1L << openerHintId;
			if (extra.length() > 0)
			{
				text = new StringBuffer().append(text).append("\n").append(extra).toString();
			}
		}
		dialogPortrait = tutorPortrait;
		showDialog(text, 0, 42, 176, 110, 9, (byte) 0, 3);
		handFirstShown[0] = players[0].board.head;
		layoutHand(0);
		forceSubState((byte) 20);
	}

	/**
	 * In the pick rule of the first round, the deal runs at once; otherwise it is queued behind
	 * the current sub-state.
	 */
	private static void scheduleDeal()
	{
		if (moveRules[ruleVariant][0] == 1 && winnerSeat == -1)
		{
			forceSubState((byte) 23);
		}
		else
		{
			queueSubState((byte) 23);
		}
	}

	/**
	 * Shows the human hand from its start and lets the current seat decide in sub-state 1.
	 */
	private static void beginTurn()
	{
		handFirstShown[0] = players[0].board.head;
		layoutHand(0);

		lastPiece = handFirstShown[0];
		setSubState((byte) 1);
	}

	/**
	 * Clears all per-round references and resets every tile. handFirstShown must already be allocated.
	 */
	private static void resetRoundState()
	{
		handFirstShown[0] = null;
		flyingCard = null;
		selectedCard = null;
		centreTile = null;
		lanes = null;
		stock = null;
		currentPlayer = null;
		for (int i = 0; i < playerCount; i++)
		{
			players[i].board = null;
		}
		for (int i = 0; i < cards.length; i++)
		{
			cards[i].reset();
		}

		endlessChat = false;
	}

	/**
	 * Frees everything initBoard and the match loader created; called when the match state is
	 * left.
	 */
	private static void releaseAssets()
	{
		resetRoundState();

		laneEnds = null;
		slotTarget = null;
		slotLayout = null;
		players = null;
		shownScores = null;
		rankOrder = null;
		background = null;
		tutorPortrait = 0;

		playerAnimators = null;
		effectAnimator = null;
		tileAnimator = null;
		selectionMarker = null;
		slotAnimators = null;
		prevPageAnimator = null;
		nextPageAnimator = null;

		if (tileSprites != null)
		{
			tileSprites.dispose();
		}
		if (iconSprites != null)
		{
			iconSprites.dispose();
		}
		if (badgeSprites != null)
		{
			badgeSprites.dispose();
		}
		if (pathSprites != null)
		{
			pathSprites.dispose();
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
		tileSprites = null;
		iconSprites = null;
		badgeSprites = null;
		pathSprites = null;

		titleText = null;
		characterSprites = null;
	}

	/**
	 * Rebuilds the whole table into g: background, lanes and opponents, each seat's hand or stack,
	 * then the HUD.
	 */
	private static void paintUnits(Graphics g)
	{
		paintBackground(g);
		paintTable(g);

		for (int i = 0; i < playerCount; i++)
		{
			// The human hand is drawn only while that player is active or once activeSubState is past
			// 16. Busy players get cards and score only (6). Player 0 also gets labels (1) but
			// with the right arm suppressed (512).
			if (i != 0 || i == currentPlayerIndex || activeSubState > 16)
			{
				if ((playerFlags & 1 << i) != 0)
				{
					paintUnit(g, i, 6 | (i == 0 ? 513 : 0));
				}
				else
				{
					paintUnit(g, i, 255);
				}
			}
		}

		paintHud(g, 255);
	}

	/**
	 * Table image plus the dark strip along the bottom with the stock bar frame.
	 */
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
	 * hide the right / left arm, 2048 = repaint the bottom strip first.
	 */
	private static void paintUnit(Graphics g, int seat, int flags)
	{
		int[] spots = seatLayout[players[seat].side];

		if ((flags & 2048) != 0 && seat == 0)
		{
			g.setClip(0, 151, 176, 45);
			paintBackground(g);

			g.setClip(0, 0, 176, 195);
		}

		if ((flags & 2) != 0)
		{
			if (seat == 0)
			{
				// At most seven tiles of the human hand are visible from handFirstShown[0]. The window is
				// one shorter while a tile is animating out on activeSubState 9.
				int count = 7;
				if (((activeSubState == 9 && seat == currentPlayerIndex) && flyingCard != null))
				{
					count--;
				}

				paintHand(g, seat, count);
			}
			else if (players[seat].board.size > 0)
			{
				// Opponents show one stack bar per tile, at most nine.
				paintStackBars(g, spots[10], spots[11], players[seat].side == 2, players[seat].board.size < 9 ? players[seat].board.size : 9);
			}
		}

		if ((flags & 1) != 0)
		{
			if (seat == 0)
			{
				if ((flags & 1024) == 0)
				{
					characterSprites[seat].drawSprite(g, 0, leftArmX, 195, 0, 0, 0);
					drawBadge(g, badge, leftArmX, 195);
				}

				if ((flags & 512) == 0)
				{
					characterSprites[seat].drawSprite(g, 1, rightArmX, 195, 0, 0, 0);
				}

				if (!roundFinished)
				{
					if (handFirstShown[seat] != players[seat].board.head)
					{
						prevPageAnimator.setPosition(spots[6], spots[7]);
						prevPageAnimator.draw(g);
					}

					// The next-page arrow shows while tiles remain after the seven shown.
					if (players[seat].board.indexOf(handFirstShown[seat]) < players[seat].board.size - 7)
					{
						nextPageAnimator.setPosition(spots[8], spots[9]);
						nextPageAnimator.draw(g);
					}
				}

				if (dialogClosed)
				{
					drawSoftKeys(g);
				}
			}
			else
			{
				characterSprites[seat].drawSprite(g, 0, spots[0], spots[1], 0, 0, 0);
			}
		}

		if ((flags & 4) != 0)
		{
			iconSprites.drawSprite(g, 0, spots[2], spots[3], 0, 0, 0);

		    // The score is centred on the panel.
		    largeFont.drawText(g, "" + shownScores[seat], spots[2], spots[3], 3);
		}
	}

	/**
	 * Bars have a 4-pixel stride and the clip cuts one full strip down to barCount bars. With 9
	 * bars the width is 35 px, centred on x or y. The clip is restored to the full screen
	 * afterwards.
	 */
	private static void paintStackBars(Graphics g, int x, int y, boolean horiz, int barCount)
	{
		if (barCount == 0)
		{
			return;
		}

		int width;
		SpriteSheet barsPanel;
		int module;
		
		if (horiz)
		{
			barsPanel = iconSprites;
			module = 6;
			width = barCount * 4 - 1;
			x -= (width >> 1);
			g.setClip(x, y, width, 3);
		}
		else
		{
			barsPanel = iconSprites;
			module = 5;
			width = barCount * 4 - 1;
			y -= (width >> 1);
			g.setClip(x, y, 3, width);
		}
		
		barsPanel.drawModule(g, module, x, y, 0);
		g.setClip(0, 0, 176, 195);
	}

	/**
	 * Hidden in variants that never draw (moveRules column 2 is 0). Flag 8 draws the stock icon
	 * and flag 2 the stock bars, at most nine.
	 */
	private static void paintHud(Graphics g, int flags)
	{
		if (moveRules[ruleVariant][2] == 0)
		{
			return;
		}

		if ((flags & 8) != 0)
		{
			iconSprites.drawSprite(g, 1, 22, 3, 0, 0, 0);
		}

		if ((flags & 2) != 0)
		{
			paintStackBars(g, 22, 3, true, stock.size >= 9 ? 9 : stock.size);
		}
	}

	/**
	 * The tile body is module direction, and each end is module value + 14, so a blank end (0)
	 * draws nothing.
	 */
	private static void paintCard(Graphics g, Node tile)
	{
		tileSprites.drawModule(g, tile.direction, tile.x, tile.y, 0);

		if (tile.valueA > 0)
		{
			tileSprites.drawModule(g, tile.valueA + 14, tile.x1, tile.y1, tile.orientation);
		}

		if (tile.valueB > 0)
		{
			tileSprites.drawModule(g, tile.valueB + 14, tile.x2, tile.y2, tile.orientation);
		}
	}

	/**
	 * Draws a tile lying across a side lane of the eight-lane layout, with its own skin and end
	 * modules (value + 26). Lanes 1 and 5 use skin 4 and no transform; the others use skin 5 with
	 * transform 4.
	 */
	private static void paintCardSide(Graphics g, Node tile, int lane)
	{
		int skinIdx;
		int sideFlip;
		int pip2Dy;
		int pip1Dy;
		int pip2Dx;
		int pip1Dx;

		if (lane == 1 || lane == 5)
		{
			skinIdx = 4;
			sideFlip = 0;
			pip1Dx = 2;
			pip1Dy = 3;
			pip2Dx = 12;
			pip2Dy = 13;
		}
		else
		{
			skinIdx = 5;
			sideFlip = 4;
			pip1Dx = 3;
			pip1Dy = 12;
			pip2Dx = 13;
			pip2Dy = 2;
		}

		int glyph1;
		int glyph2;
		
		// Flag bit 1 swaps which end is drawn first. A pip value of 0 draws no glyph.
		if ((tile.flags & 2) != 0)
		{
			glyph1 = tile.valueB;
			glyph2 = tile.valueA;
		}
		else
		{
			glyph1 = tile.valueA;
			glyph2 = tile.valueB;
		}
		
		tileSprites.drawModule(g, skinIdx, tile.x, tile.y, 0);

		if (glyph1 > 0)
		{
			tileSprites.drawModule(g, glyph1 + 26, tile.x + pip1Dx, tile.y + pip1Dy, sideFlip);
		}

		if (glyph2 > 0)
		{
			tileSprites.drawModule(g, glyph2 + 26, tile.x + pip2Dx, tile.y + pip2Dy, sideFlip);
		}
	}

	/**
	 * Face-down tile: skin 2 when flag bit 0 is set, skin 3 otherwise.
	 */
	private static void paintCardBack(Graphics g, Node tile)
	{
		int skinToDraw = (tile.flags & 1) != 0 ? 2 : 3;
		tileSprites.drawModule(g, skinToDraw, tile.x, tile.y, 0);
	}

	/**
	 * Redraws the table area in scrolled space, then the opponents' sprites and score panels on
	 * top.
	 */
	private static void paintTable(Graphics g)
	{
		g.setClip(16, 16, 144, 135);
		paintBackground(g);

		g.translate(viewX, viewY);

		// Paint order sets the overlap: the centre tile sits above the first half of the lanes
		// and below the rest.
		if (laneCount == 2)
		{
			paintLane(g, 0);
			if (centreTile != null)
			{
				paintCard(g, centreTile);
			}
			paintLane(g, 1);
		}
		else if (laneCount == 4)
		{
			paintLane(g, 0);
			paintLane(g, 2);
			if (centreTile != null)
			{
				paintCard(g, centreTile);
			}
			paintLane(g, 1);
			paintLane(g, 3);
		}
		else if (laneCount == 8)
		{
			paintLane(g, 0);
			paintLane(g, 1);
			paintLane(g, 2);
			paintLane(g, 3);
			if (centreTile != null)
			{
				paintCard(g, centreTile);
			}
			paintLane(g, 7);
			paintLane(g, 6);
			paintLane(g, 5);
			paintLane(g, 4);
		}
		g.translate(-viewX, -viewY);

		for (int i = 1; i < playerCount; i++)
		{
			paintUnit(g, i, ((playerFlags & 1 << i) != 0 ? 0 : 1) | (players[i].side == 2 ? 0 : 4));
		}
		g.setClip(0, 0, 176, 195);
	}

	/**
	 * Tiles whose screen y after scrolling is above -15 or below 151 are skipped.
	 */
	private static void paintLane(Graphics g, int lane)
	{
		Board stack = lanes[lane];

		Node tile = stack.head;
		while (tile != null)
		{
			// tiles lying crosswise in the side lanes of the eight-lane layout
			if (laneCount == 8 && tile.order == 0 && (lane == 1 || lane == 3 || lane == 7 || lane == 5))
			{
				tileScreenY = tile.y + viewY;
				if (tileScreenY >= -15 && tileScreenY <= 151)
				{
					paintCardSide(g, tile, lane);
				}
			}
			else
			{
				tileScreenY = tile.y + viewY;
				if (tileScreenY >= -15 && tileScreenY <= 151)
				{
					paintCard(g, tile);
				}
			}

			tile = tile.next;
		}
	}

	/**
	 * Draws up to limit tiles from the start of the seat's window.
	 */
	private static void paintHand(Graphics g, int playerIndex, int limit)
	{
		int drawn = limit;
		Node cur = handFirstShown[playerIndex];
		while (cur != null && drawn > 0)
		{
			paintCard(g, cur);
			cur = cur.next;
			drawn--;
		}
	}

    /**
     * Positions the tiles of a hand from its window start: sides 0 and 2 in a row centred on
     * seatLayout column 4, sides 1 and 3 in a column centred on column 5, 17 pixels apart.
     */
    private static void layoutHand(int seat) {
        byte side;
        boolean upright = (side = players[seat].side) == 2 || side == 0;
        // Span in pixels at 17 per card, capped at 7 cards (119), so longer hands show a window
        // that starts at handFirstShown.
        int span = players[seat].board.size < 7 ? players[seat].board.size * 17 : 7 * 17;
        int originX;
        int originY;
        int stepX;
        int stepY;
        if (upright) {
            originX = seatLayout[side][4] - (span >> 1);
            stepX = 17;
            stepY = 0;
            originY = side == 0 ? 163 : 0;
        } else {
            originX = side == 1 ? 0 : 145;
            stepX = 0;
            stepY = 17;
            originY = seatLayout[side][5] - (span >> 1);
        }
        if (seat == 0) {
            // With fewer than three tiles the arms stay at fixed x 63 and 113; otherwise they sit
            // at the two ends of the hand.
            if (span < 51) {
                leftArmX = 63;
                rightArmX = 113;
            } else {
                leftArmX = originX;
                rightArmX = originX + span;
            }
        }
        Node c=handFirstShown[seat];
        for (; c != null;c=c.next) {
            // Every tile from the window start on gets a position, while paintHand draws only the
            // first seven.
            c.setPosition(originX, originY);
            c.setFlags(upright, false);
            originX += stepX;
            originY += stepY;
        }
    }




    /**
     * Flies a drawn tile from the stock icon at (22, 3). For the human it goes just left of the
     * first shown tile, 9 pixels left while the hand holds fewer than seven tiles, and sub-state
     * 11 slides the hand to make room; for an opponent it goes to the seat anchor.
     */
    private static void glideFromStock(Node card, int seat) {
        int targetX;
        int targetY;
        if (seat == 0) {
            int offset = players[seat].board.size < 7 ? 9 : 0;
            targetX = handFirstShown[seat].x - offset;
            targetY = handFirstShown[seat].y;
        } else {
            targetX = seatLayout[players[seat].side][0] - (card.width >> 1);
            targetY = seatLayout[players[seat].side][1] - (card.height >> 1);
        }
        glideCard(card, 22 - (card.width >> 1), 3 - (card.height >> 1), targetX, targetY);
    }

    /**
     * A human tile starts where it sits in the hand; an opponent's starts centred on the seat
     * anchor.
     */
    private static void moveCard(Node card, int seat, int targetX, int targetY) {
        int startX;
        int startY;
        if (seat == 0) {
            startY = card.y;
            startX = card.x;
        } else {
            startX = seatLayout[players[seat].side][0] - (card.width >> 1);
            startY = seatLayout[players[seat].side][1] - (card.height >> 1);
        }
        glideCard(card, startX, startY, targetX, targetY);
    }

    /**
     * Only one tile flies at a time; easeToTarget moves it.
     */
    private static void glideCard(Node card, int fromX, int fromY, int toX, int toY) {
        flyingCard = card;
        flyX = fromX;
        flyY = fromY;
        flyToX = toX;
        flyToY = toY;
        flyingCard.setPosition(flyX, flyY);
    }

    private static byte wrapIndex(int seat, int offset) {
        int next = seat + offset;
        if (next >= playerCount) {
            // A single correction only, so this is valid only while seat is a player index and |offset| is
            // below playerCount.
            next -= playerCount;
        }

        if (next < 0) {
            next += playerCount;
        }
        return (byte) next;
    }

    /**
     * Gives the position of the next tile in a lane. Animation pathBase + slot of pathSprites
     * lists the lane's path as frame offsets, and the step from frame size to size + 1, added to
     * the lane's last tile (the centre tile for an empty lane), places the new one. A zero frame
     * duration turns the tile (mode bit 0), and frame flag 1 or 2 flips its ends (mode bit 1).
     * Slot -1 is the centre at (72, 75).
     */
    private static void computeSlotTarget(int slot, int[] out, Node moving) {
        if (slot == -1) {
            out[0] = 72;
            out[1] = 75;
            out[2] = 0;
            return;
        }

        int size = lanes[slot].size;
        int mode = 0;
        Node anchor = size == 0 ? centreTile : lanes[slot].tail;
        short start = pathSprites.animStart[pathBase + slot];
        short count = pathSprites.animFrameCount[pathBase + slot];
        int frame = size;
        int nextFrame = size + 1;
        // Beyond the end of the path, the steps from the fourth one onwards repeat
        if (frame >= count) {
            // Example: with 10 frames and 12 tiles, frame = 3 + 9 % 7 = 5, so the step is frame 5
            // to 6.
            nextFrame = (frame = 3 + (frame - 3) % (count - 3)) + 1;
        }
        if (nextFrame >= count) {
            frame = (nextFrame = 3 + (nextFrame - 3) % (count - 3)) - 1;
        }
        int from = frame + start;
        int to = nextFrame + start;
        int dx = pathSprites.frameOffsetX[to] - pathSprites.frameOffsetX[from];
        int dy = pathSprites.frameOffsetY[to] - pathSprites.frameOffsetY[from];

        if (pathSprites.frameDuration[to] == 0) {
            mode = 1;
        }

        byte stepFlags;
        if (((stepFlags = pathSprites.frameFlags[to]) & 2) != 0 || (stepFlags & 1) != 0) {
            mode |= 2;
        }

        // A split double (flag 8) lies crosswise against its anchor instead, 7 pixels back and
        // past the end the path heads toward.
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


    private static void clampScroll(int y, int height) {
        int target = 0;
        if (y + viewTargetY < 32) {
            // Moves viewTargetY just enough to bring the span y..y+height into the visible band of 32 to 135.
            // A span already inside leaves viewTargetY unchanged.
            target = 32 - y;
        } else if (y + height + viewTargetY > 135)
        {
            target = 135 - y - height;
        } else {
            return;
        }
        viewTargetY = target;
    }

    /**
     * Updates the lane's open end for a tile played there and sets the tile's flags: bit 0 from
     * the slot mode, bit 1 so the matching end faces the lane. Lane -1 is the opening tile.
     */
    private static void applyStep(Node card, int lane, byte[] openEnds, int[] target) {
        if (lane == -1) {
            byte pipA = card.valueA;
            byte pipB = card.valueB;
            // Example: opening 5|5 on four lanes opens all four with 5; opening 3|5 opens lane 0
            // with 3 and lane 1 (lane 4 with eight lanes) with 5.
            if (laneCount > 2 && pipA == pipB)
            {
                for (int i = 0; i < laneCount; i++) {
                    openEnds[i] = pipA;
                }
            } else {
                openEnds[0] = pipA;
                openEnds[laneCount == 8 ? 4 : 1] = pipB;
            }

            card.setFlags(false, false);
        } else {
            boolean firstSide = (target[2] & 2) == 0;
            boolean turned = (target[2] & 1) != 0;

            if (isWildTile(card)) {
                card.setFlags(turned, (card.flags & 2) != 0);
            } else {
                boolean swapped;
                if (firstSide) {
                    // Example: with open end 4 and tile 4|6 placed on the first side, valueA
                    // matches, so swapped is false and the lane's end becomes 6.
                    swapped = !pipsMatch(card.valueA, openEnds[lane]);
                } else {
                    swapped = !pipsMatch(card.valueB, openEnds[lane]);
                }
                card.setFlags(turned, swapped);
            }
            openEnds[lane] = pickFace(card, firstSide);
        }
    }

    private static byte pickFace(Node tile, boolean firstSide) {
        // Returns valueA when flag bit 1 equals firstSide, and valueB otherwise.
        return (((tile.flags & 2) != 0) == firstSide) ? tile.valueA : tile.valueB;
    }

    /**
     * Puts the tile at slotTarget, links it to the centre or the end of its lane, moves that
     * lane's marker and grows the board bounds used by scrolling.
     */
    private static void placeCard(Node card, int lane) {

        card.setPosition(slotTarget[0], slotTarget[1]);

        if (lane == -1) {
            centreTile = card;
        } else {
            lanes[lane].add(card, 2);
        }
        placeLaneMarker(lane, card);

        if (card.x < boardLeft) boardLeft = card.x;
        if (card.x + card.width > boardRight) boardRight = card.x + card.width;
        if (card.y < boardTop) boardTop = card.y;
        if (card.y + card.height > boardBottom) boardBottom = card.y + card.height;

    }

    /**
     * Tests b's corner against a's box.
     */
    static final boolean liesBeyond(Node a, Node b) {
        return isBeyondBox(a.x, a.y, a.flags, b.x, b.y);
    }

    /**
     * True when point (bx, by) lies past the far edge of a tile box at (ax, ay): 15 wide and 29
     * tall with flag bit 0, 29 wide and 15 tall otherwise. Points above or left of the box return
     * false.
     */
    private static boolean isBeyondBox(int ax, int ay, int aflags, int bx, int by) {
        if ((aflags & 1) != 0 && (by >= ay + 29 || bx >= ax + 15)) return true;
        if ((aflags & 1) == 0 && (bx >= ax + 29 || by >= ay + 15)) return true;
        return false;
    }

    /**
     * Example: 10 tiles with the window at 0; playing index 8 moves the window to start at index
     * 2.
     */
    private static void scrollHandTo(int seat, Node playedCard) {
        Board list = players[seat].board;
        // Only hands longer than 7 cards scroll. handFirstShown holds the first of the 7 visible cards.
        if (list.size > 7) {
            int playedIndex = list.indexOf(playedCard);
            int windowIndex = list.indexOf(handFirstShown[seat]);

            if (playedIndex < windowIndex) {
                handFirstShown[seat] = playedCard;
            } else if (playedIndex >= windowIndex + 7) {
                handFirstShown[seat] = list.get(playedIndex - 7 + 1);
            } else {
                return;
            }
            layoutHand(seat);
        }
    }

    /**
     * Stores the lane's next free position in slotLayout and places its marker inside that cell.
     * Column 3 holds the outline animation: 1 for an upright cell, 2 for a flat one, 3 or 4 for
     * the first cell of a side lane next to the centre in the eight-lane layout. Lane -1 refreshes
     * every lane.
     */
    private static void placeLaneMarker(int lane, Node newest) {
        if (lane == -1){
            for (int i=0;i<laneCount;i++){
                placeLaneMarker(i, centreTile);
            }
            return;
        }
        computeSlotTarget(lane, slotLayout[lane], null);
        int topX = slotLayout[lane][0];
        int topY = slotLayout[lane][1];

        if ((slotLayout[lane][2] & 1) != 0) {
            slotLayout[lane][3] = 1;
            ++topX;
            if ((slotLayout[lane][2] & 2) != 0) {
                topY += 15;
            } else {
                ++topY;
            }
        } else {
            slotLayout[lane][3] = 2;
            ++topY;
            if ((slotLayout[lane][2] & 2) != 0) {
                topX += 15;
            } else {
                ++topX;
            }
        }


        if (laneCount == 8) {
            boolean isCentre = (newest == centreTile);
            if (lane == 0) slotAnimators[lane].play(4, true);
            if (lane == 1) {
                if (isCentre) {
                    topX = slotLayout[lane][0] + 12;
                    topY = slotLayout[lane][1] + 13;
                    slotLayout[lane][3] = 3;
                }
                slotAnimators[lane].play(8, true);
            }
            if (lane == 2) slotAnimators[lane].play(6, true);
            if (lane == 3) {
                if (isCentre) {
                    topX = slotLayout[lane][0] + 2;
                    topY = slotLayout[lane][1] + 13;
                    slotLayout[lane][3] = 4;
                }
                slotAnimators[lane].play(9, true);
            }
            if (lane == 4) slotAnimators[lane].play(5, true);
            if (lane == 5) {
                if (isCentre) {
                    topX = slotLayout[lane][0] + 2;
                    topY = slotLayout[lane][1] + 3;
                    slotLayout[lane][3] = 3;
                }
                slotAnimators[lane].play(11, true);
            }
            if (lane == 6) slotAnimators[lane].play(7, true);
            if (lane == 7) {
                if (isCentre) {
                    topX = slotLayout[lane][0] + 12;
                    topY = slotLayout[lane][1] + 3;
                    slotLayout[lane][3] = 4;
                }
                slotAnimators[lane].play(10, true);
            }
        } else {
            slotAnimators[lane].play(lane + 4, true);
        }
        // The marker is drawn 7 pixels inside the cell's adjusted corner.
        slotAnimators[lane].setPosition(topX + 7, topY + 7);
    }



    /**
     * Holding up or down moves the target view 8 pixels per update while the board still reaches
     * past the band 32..135.
     */
    private static void handleScrollKeys() {

        if (isKeyDown(131076) && boardTop + viewTargetY < 32)
        {
            viewTargetY += 8;
        }
        if (isKeyDown(1048832) && boardBottom + viewTargetY > 135)
        {
            viewTargetY -= 8;
        }
    }



    /**
     * Sets each solver's table side from the player count.
     */
    private static void assignSeats() {
        // Sides 0 and 2 lay cards in a row along the bottom and top edges, and 1 and 3 in a
        // column at the left and right. Two players sit opposite. Other counts set only player 0.
        players[0].side = 0;
        if (playerCount == 2) {
            players[1].side = 2;
        } else if (playerCount == 3) {
            players[1].side = 1;
            players[2].side = 3;
        } else {
            if (playerCount != 4) {
                return;
            }
            players[1].side = 1;
            players[2].side = 2;
            players[3].side = 3;
        }
    }


    private static boolean stepScroll() {
        // Moves toward viewTargetY by 8 per call without overshooting. Returns true while still moving.
        if (viewY < viewTargetY) {
            viewY += 8;
            if (viewY > viewTargetY) viewY = viewTargetY;
        } else if (viewY > viewTargetY) {
            viewY -= 8;
            if (viewY < viewTargetY) viewY = viewTargetY;
        }
        return viewY != viewTargetY;
    }

    /**
     * Moves the flying tile by 1/ease of the remaining distance. Example with ease 2 and x from 0
     * to 40: 20, 30, 35, 37, 38, 39, then it snaps to 40 and returns false.
     */
    private static boolean easeToTarget(int ease) {
        flyX += (flyToX - flyX) / ease;
        flyY += (flyToY - flyY) / ease;
        if (Math.abs(flyToX - flyX) < ease && Math.abs(flyToY - flyY) < ease) {
            flyingCard.setPosition(flyToX, flyToY);
            return false;
        }
        flyingCard.setPosition(flyX, flyY);
        return true;
    }

    /**
     * Finds the round winner and adds the round's points. The lowest hand total wins, and an empty
     * hand counts -1 so a player who went out beats any player holding tiles; ties go to the
     * smaller lowest tile, then to its smaller end.
     */
    private static byte scoreRound() {
        int bestSum = Integer.MAX_VALUE, bestMinPips = Integer.MAX_VALUE;
        int bestKey = Integer.MAX_VALUE;
        byte winnerIndex = -1;
        int[] totals = new int[playerCount];
        Node tile;
        for (byte i = 0; i < playerCount; i++) {
            int sum = 0;
            int minPips = Integer.MAX_VALUE;
            int minKey = Integer.MAX_VALUE;
            if ((tile = players[i].board.head) == null) {
                sum = -1;
            } else {
                for (; tile != null; tile = tile.next) {
                    int pips = (tile.valueA + tile.valueB);
                    sum += pips;
                    if (minPips > pips) {
                        minPips = pips;
                        minKey = (tile.valueA < tile.valueB) ? tile.valueA : tile.valueB;
                    }
                }
            }
            if (sum < bestSum || (sum == bestSum && (minPips < bestMinPips || (minPips == bestMinPips && minKey < bestKey)))) {
                winnerIndex = i;
                bestSum = sum;
                bestMinPips = minPips;
                bestKey = minKey;
            }
            totals[i] = sum < 0 ? 0 : sum;
        }
        {

            // Variants 6 and 7 give every player their own hand total, so lower totals are better
            // there.
            if (ruleVariant == 6 || ruleVariant == 7) {
                for (byte k = 0; k < playerCount; k++) {
                    players[k].score += totals[k];
                    players[k].totalScore += totals[k];
                }
                return winnerIndex;
            }

            byte skippedSeat = -1;
            int absorbed = 0;

            if (teamPlay)
                skippedSeat = wrapIndex(winnerIndex, 2);

            for (byte k = 0; k < playerCount; k++) {
                if (k == skippedSeat) continue;
                // The winner collects every other total and loses its own. In team play the
                // player two seats after the winner is left out of the sum.
                absorbed += (k == winnerIndex) ? -totals[k] : totals[k];
            }

            // Example: the others hold 12 and 9 and the winner 0, so 21 becomes (21 + 2) / 5 * 5 =
            // 20 in variant 2 and stays 21 in variant 3.
            if (ruleVariant == 2 || ruleVariant == 3) {
                int quantum = ruleVariant == 2 ? 5 : 3;
                absorbed = ((absorbed + quantum / 2) / quantum) * quantum;
            }
            players[winnerIndex].score += absorbed;
            players[winnerIndex].totalScore += absorbed;

        }

        return winnerIndex;
    }

    /**
     * Returns points for the current open ends: their total when it is a multiple of 5 (variants 2
     * and 4) or of 3 (variants 3 and 4). Example: ends 4 and 6 on two lanes total 10, which scores
     * 10 in variant 2 and 0 in variant 3.
     */
    public static int scoreLaneEnds(byte[] openEnds, Node played, int playedLane) {

        if (ruleVariant == 2 || ruleVariant == 3 || ruleVariant == 4) {
            int endPoints = 0;
            int endsTotal = 0;
            for (int i = 0; i < laneCount; i++) {
                int currentValue = 0;
                if (lanes[i].size > 0) {
                    // A lane ending in a double counts twice, for the lane being played using
                    // played. This does not apply when the centre card is a double or with 2 lanes
                    // or fewer. Empty lanes count only as lanes 0 and 1.
                    boolean doubledEnd = (lanes[i].tail.valueA == lanes[i].tail.valueB || (i == playedLane && played.valueA == played.valueB));
                    if ((centreTile.valueA == centreTile.valueB) || (!doubledEnd) || laneCount <= 2) {
                        currentValue = openEnds[i];
                    } else {
                        currentValue = openEnds[i] << 1;
                    }
                } else {
                    if (i == 0 || i == 1)
                        currentValue = openEnds[i];
                }
                endsTotal += currentValue;
            }

            // Variant 4 applies both tests, so a total of 15 scores 30 there.
            if ((ruleVariant == 2 || ruleVariant == 4) && (endsTotal % 5 == 0)) {
                endPoints += endsTotal;
            }

            if ((ruleVariant == 3 || ruleVariant == 4) && (endsTotal % 3 == 0)) {
                endPoints += endsTotal;
            }
            return endPoints;
        } else
            return 0;

    }

    private static boolean canDraw(boolean voluntary) {
        // moveRules is indexed by ruleVariant. Column 2 caps the draws per turn, and a nonzero
        // column 3 forbids a voluntary draw (one made while a move exists).
        if (drawsThisTurn >= moveRules[ruleVariant][2] || stock.size <= 0 || (voluntary && moveRules[ruleVariant][3] != 0)) {
            return false;
        }
        return true;
    }

    public static final boolean pipsMatch(int pip, int end) {
        if (ruleVariant == 5) {
            // Variant 5 pairs values that sum to 7, e.g. 3 and 4.
            if (pip + end == 7) return true;
            else return false;
        } else {
            if (pip == end) return true;
            else return false;
        }
    }






    /**
     * Outside variant 6 every lane is allowed. In variant 6 a player may only use the lane facing
     * their side: with two players side 2 owns bit 0 and side 0 bit 1; with more, sides 1, 3, 2
     * and 0 own bits 0..3.
     */
    public static final int getPlayableLaneMask() {


        if (ruleVariant != 6) {
            // Every bit set, so all options are allowed outside variant 6.
            return 0xff;
        }

        int mask = 0;
        byte side = (currentPlayer.side);

        if (playerCount == 2) {
            if (side == 2) {
                mask += 1;
            }

            if (side == 0) {
                mask += 2;
            }
        } else {
            if (side == 1) {
                mask += 1;
            }

            if (side == 3) {
                mask += 2;
            }

            if (side == 2) {
                mask += 4;
            }

            if (side == 0) {
                mask += 8;
            }
        }


        if (lastTurnPassed) {
            // A pass on the last turn also enables the bit of the previous player's seat.
            side = players[wrapIndex(currentPlayerIndex, -1)].side;
            if (playerCount == 2) {
                if (side == 2) {
                    mask |= 1;
                }

                if (side != 0) {
                    return mask;
                }

                return mask | 2;
            }


            if (side == 1) {
                mask |= 1;
            }

            if (side == 3) {
                mask |= 2;
            }

            if (side == 2) {
                mask |= 4;
            }

            if (side != 0) {
                return mask;
            }

            return mask | 8;
        }
        return mask;
    }

    /**
     * True for a double, in a four-lane game that allows splits, played against a centre that is
     * not a double.
     */
    private static boolean canSplit(Node target) {
        if (target == null || laneCount != 4) return false;
        return (moveRules[ruleVariant][1] == 1 && target.valueA == target.valueB && centreTile.valueA != centreTile.valueB);
    }

    /**
     * Makes the played double the new centre. Lanes 0 and its partner are emptied; the rest of the
     * double's lane (in reverse key order), then the old centre, then the other lane's tiles are
     * replayed into one lane, revealLane, so the former line now hangs from the double. The view
     * is reset to the unscrolled table.
     */
    private static void rebuildAroundCentre(Node card) {
        card.flags &= ~8;
        int partnerIndex;
        Board firstLane, partnerLane;
        boardLeft = (boardRight = 88);
        boardTop = (boardBottom = 83);

        viewTargetY = 0;

        viewY = 0;

        viewTargetX = 0;
        viewX = 0;
        partnerIndex = laneCount == 8 ? 4 : 1;
        firstLane = lanes[0];
        partnerLane = lanes[partnerIndex];
        lanes[0] = new Board();
        lanes[partnerIndex] = new Board();
        Board source;
        int rebornLaneIndex;

        if (card == firstLane.tail) {
            source = firstLane;
            rebornLaneIndex = (laneCount == 2 || laneCount == 8) ? partnerIndex : 3;
        } else {
            source = partnerLane;
            rebornLaneIndex = (laneCount != 2 && laneCount != 8) ? 2 : 0;

        }
        revealLane = (byte) rebornLaneIndex;

        // Kept before placeCard(card, -1) replaces centreTile.
        Node oldCentre = centreTile;
        source.remove(card);
        computeSlotTarget(-1, slotTarget, null);
        applyStep(card, -1, laneEnds, slotTarget);
        placeCard(card, -1);
        for (int i = source.size - 1; i >= 0; --i)
        {
            Node tile;
            if ((tile = source.findByKey(i)) != null) {

                source.remove(tile);
                computeSlotTarget(rebornLaneIndex, slotTarget, null);
                applyStep(tile, rebornLaneIndex, laneEnds, slotTarget);
                placeCard(tile, rebornLaneIndex);
            }
        }

        computeSlotTarget(rebornLaneIndex, slotTarget, null);
        applyStep(oldCentre, rebornLaneIndex, laneEnds, slotTarget);
        placeCard(oldCentre, rebornLaneIndex);

        Board list = source == firstLane ? partnerLane : firstLane;
        for (int i = 0, c = list.size; i < c; ++i)
        {
            Node tile;
            if ((tile = list.findByKey(i)) != null) {

                list.remove(tile);
                computeSlotTarget(rebornLaneIndex, slotTarget, null);
                applyStep(tile, rebornLaneIndex, laneEnds, slotTarget);
                placeCard(tile, rebornLaneIndex);
            }
        }
    }

    private static void layoutRound() {
        roundFinished = true;
        // Both soft keys are cleared while the result shows.
        setSoftKeys(0, 0);
        for (int i = 0; i < playerCount; i++) {
            rankOrder[i] = i;
            if (i != 0) {
                handFirstShown[i] = players[i].board.head;
            }
            layoutHand(i);
        }
        shakeX = playerCount - 1;
        int handicap = ruleVariant == 6 || ruleVariant == 7 ? 1 : 0;
        // In team play, seats 0 and 2 form one team and seats 1 and 3 the other, so exactly
        // four players are assumed. The leading team's seats fill rankOrder[0..1] and the other team
        // fills rankOrder[2..3].
        if (teamPlay) {
            int team1 = players[0].totalScore + players[2].totalScore;
            int team2 = players[1].totalScore + players[3].totalScore;
            if ((handicap != 0 && team1 <= team2) || (handicap == 0 && team1 >= team2)) {
                rankOrder[0] = 0;
                rankOrder[1] = 2;
                rankOrder[2] = 1;
                rankOrder[3] = 3;
            } else {
                rankOrder[0] = 1;
                rankOrder[1] = 3;
                rankOrder[2] = 0;
                rankOrder[3] = 2;
            }
            for (int i = 0; i < 4; i += 2) {
                if ((handicap != 0 && players[rankOrder[i]].totalScore > players[rankOrder[i + 1]].totalScore)
                        || (handicap == 0 && players[rankOrder[i]].totalScore < players[rankOrder[i + 1]].totalScore)) {
                    int temp = rankOrder[i];
                    rankOrder[i] = rankOrder[i + 1];
                    rankOrder[i + 1] = temp;
                }
            }
        } else {
            for (int i = 0; i < playerCount - 1; i++) {
                for (int j = i + 1; j < playerCount; j++) {
                    if ((handicap != 0 && players[rankOrder[i]].totalScore > players[rankOrder[j]].totalScore)
                            || (handicap == 0 && players[rankOrder[i]].totalScore < players[rankOrder[j]].totalScore)) {
                        int tmp = rankOrder[i];
                        rankOrder[i] = rankOrder[j];
                        rankOrder[j] = tmp;
                    }
                }
            }
        }
        // shakeX becomes seat 0's rank. If seat 0 is not found in the first playerCount - 1
        // places, it keeps the last rank set above.
        for (int i = 0; i < playerCount - 1; i++) {
            if (rankOrder[i] == 0) {
                shakeX = i;
                break;
            }
        }
        String text = "";
        if (winnerSeat == -1) {
            text = getText(4020);
        } else {
            // The extra line appears only when every player passed in a row (the game is
            // blocked).
            if (passesInRow >= playerCount) {
                text = getText(4019) + "\n";
            }
            int key = ruleVariant == 6 || ruleVariant == 7 ? 4018 : 4017;
            text += formatText(getText(key), new String[]{players[winnerSeat].name, String.valueOf(players[winnerSeat].score)});
        }
        showDialog(text, 34, 97, 108, -1, 9, (byte) 0, 17);
        setSubState((byte) 15);
        if (winnerSeat != -1 && gestureSeat == -1) {
            // When all lane ends are equal the winner always takes the turn. Otherwise a coin
            // flip may pass it to the next seat.
            boolean flag = allEndsEqual() || randomRange(0, 1) == 0;
            currentPlayerIndex = flag ? winnerSeat : wrapIndex(winnerSeat, 1);
            currentPlayer = players[currentPlayerIndex];
            if (flag && currentPlayerIndex != 0 && tryChat(currentPlayerIndex, teamPlay ? (byte) 4 : (byte) 2, allEndsEqual())) {
                queueSubState((byte) 13);
            }
            if (!flag && currentPlayerIndex != 0 && tryChat(currentPlayerIndex, teamPlay ? (byte) 5 : (byte) 3, false)) {
                queueSubState((byte) 13);
            }
        }
        // After the result dialog (17) the scores count up (12), a pause runs (15), and sub-state
        // 22 checks for the match end.
        queueSubState((byte) 17);
        queueSubState((byte) 12);
        queueSubState((byte) 15);
        queueSubState((byte) 22);
    }

    private static void dealHands() {
        // Deals handSize cards to each seat in seat order, always taken from the head of
        // stock. Seat 0 is added with flag 1 and every other seat with flag 0.
        byte count = handSize;
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < count; j++) {
                Node card = stock.head;
                stock.remove(card);
                if (i == 0) {
                    players[i].board.add(card, 1);
                } else {
                    players[i].board.add(card, 0);
                }
            }
        }
    }

    private static int readMatchSetting(int section, int match, int key) {
        // matchSettings is laid out as sections of 5 matches of 9 bytes each. For example, section 1,
        // match 2, key 3 reads offset 45 + 18 + 3 = 66.
        byte value = matchSettings[(section * 5 * 9) + (match * 9) + key];
        // Key 3 is stored in tens, so a stored 7 comes back as 70.
        if (key == 3) {
            return value * 10;
        }
        return value;
    }

    /**
     * Looks up a per-section value by kind: 0 entry price, 1..4 neighbour section, 5 stake, 6
     * reward percent; any other kind returns -1.
     */
    private static int sectionValue(int section, int kind) {
        if (kind == 0) {
            return sectionPrices[section];
        } else if (kind >= 1 && kind <= 4) {
            // sectionNeighbours holds four entries per section, for kinds 1..4. For example, section 2 and
            // kind 3 read index 10. Its 28 entries cover sections 0..6, the same range as the other
            // tables.
            return sectionNeighbours[(section << 2) + kind - 1];
        } else if (kind == 5) {
            return matchStakes[section];
        } else if (kind == 6) {
            return rewardPercents[section];
        } else {
            return -1;
        }
    }

    private static void setPathLayout(int maxPip, byte layout) {
        // A negative layout picks one at random
        if (layout < 0) {
            // With two lanes, maxPip 9 forces layout 0. Other lane counts always resolve to 0.
            layout = laneCount == 2
                    ? (byte) (maxPip == 9 ? 0 : randomRange(0, 9))
                    : (laneCount == 4
                            ? (byte) randomRange(0, 0) : (byte) randomRange(0, 0));
        }
        // The offset layout depends on laneCount. With 2 it is layout * 2. With 4 it is 20 + layout
        // * 4. Any other count gives 24 + layout * 8. For example, laneCount 4 and layout 1 give
        // 24.
        pathBase = laneCount == 2 ? (layout << 1) : (laneCount == 4 ? 0x14 + (layout << 2) : 0x18 + (layout << 3));
        pathLayout = layout;
    }

    private static final int matchStake(byte section, byte match) {
        // The stake is doubled when match setting 4 equals 2. For example, section 2 gives
        // 450, or 900 when doubled.
        if (readMatchSetting(section, match, 4) == 2) {
            return sectionValue(section, 5) << 1;
        }
        return sectionValue(section, 5);
    }

    /**
     * Opens a chat bubble for seat and returns true, or returns false without one. Kind 6 is a
     * pass with a gesture, 7 the endless sequence, 2 and 4 a round win (text 3001 when all ends
     * are equal), and the rest pick random lines from chatTextRanges. Fast play skips every kind
     * but 6 and 7, and variant 6 never chats before a draw.
     */
    private static boolean tryChat(byte seat, byte kind, boolean forced) {
        int textId = 0;
        if (fastPlay && (kind != 6 && kind != 7)) {
            return false;
        }
        // Unless forced, a roll above 50 skips the chat, so it fires only about half the
        // time.
        if (!forced && randomRange(0, 100) > 50) {
            return false;
        }
        if (ruleVariant == 6 && kind == 1) {
            return false;
        }
        // Halved on each chat, so repeated chats quickly drive it to zero.
        delayTicks >>= 1;
        bubbleStep = 0;
        speakerSeat = seat;
        byte side = players[seat].side;
        int targetX = seatLayout[side][4];
        int targetY = seatLayout[side][5];
        if (kind == 7) {
            textId = nextChatTextId++;
            if (nextChatTextId > 3118) {
                nextChatTextId = 3000;
            }
        } else if (kind == 6) {
            textId = 3000;
            if (seat != gestureSeat) {
                playerFlags |= 1 << seat;
                if (seat == 0) {
                    playerAnimators[seat].play(2, false);
                    playerAnimators[seat].setPosition(rightArmX, 195);
                } else {
                    playerAnimators[seat].play(4, false);
                    playerAnimators[seat].setPosition(seatLayout[side][0], seatLayout[side][1]);
                }
                landingFrame = playerAnimators[seat].findLongFrame();
            }
        } else {
            if ((kind == 2 || kind == 4) && allEndsEqual()) {
                textId = 3001;
            } else {
                int base = seat == 0 ? personality : opponentTrait(seat, 0);
                // Each (base, kind) pair owns two chatTextRanges entries: first text id, then count.
                // For example, base 0 and kind 2 give entry 4, so the text is picked from 3015 to
                // 3021. The table holds 18 pairs, so base * 6 + kind must stay within 0..17.
                int entry = (base * 6 + kind) * 2;
                int start = chatTextRanges[entry];
                int end = start + chatTextRanges[entry + 1] - 1;
                textId = randomRange(start, end);
            }
        }
        bubbleText = getText(textId);
        // The bubble stays 15 updates plus one per character; a 20-character line stays 35.
        bubbleTimer = bubbleText.length() + 15;
        bubbleText = largeFont.wrapText(bubbleText, 105);
        largeFont.measureText(bubbleText, -1, -1);
        // Width is the widest line plus 10, capped at 115.
        panelW = SpriteSheet.maxLineWidth < 105 ? SpriteSheet.maxLineWidth + 10 : 115;
        panelH = SpriteSheet.textHeight + 10;
        // The panel is placed around the seat's anchor point. On side 1 it sits to the right,
        // vertically centred. On side 3 it sits to the left. On side 2 it sits below,
        // horizontally centred. On side 0 it sits above.
        if (side == 1) {
            panelX = targetX;
            panelY = targetY - (panelH >> 1);
        }
        if (side == 3) {
            panelX = targetX - panelW;
            panelY = targetY - (panelH >> 1);
        }
        if (side == 2) {
            panelX = targetX - (panelW >> 1);
            panelY = targetY;
        }
        if (side == 0) {
            panelX = targetX - (panelW >> 1);
            panelY = targetY - panelH;
        }
        return true;
    }

    /**
     * Shows a hint dialog the first time its bit is reached and returns true. It returns false
     * when hints are off, when the hint was already seen, or when it has no text.
     */
    private static boolean showHintOnce(int hintId) {
        if (!hintsOn) {
            return false;
        }
        int id = -1;
        switch (hintId) {
            case 10:
            // These four hints have one version per rule variant, stored at consecutive ids.
            case 18:
            case 26:
            case 34:
                id = hintId + ruleVariant;
                break;
            case 5:
                // Hint 5 applies only once the board is more than 103 pixels tall.
                if ((boardBottom - boardTop) > 103) {
                    id = 5;
                }
                break;
            default:
                id = hintId;
                break;
        }

        // Variant 6 uses hint 9 before the opening play and hint 8 after a pass.
        if (ruleVariant == 6) {
            if (hintId == 18 && centreTile == null) {
                id = 9;
            }
            if (hintId == 10 && lastTurnPassed) {
                id = 8;
            }
        }
        // Every hint is shown at most once; shown hints are kept as bits
        if (id != -1 && (shownHints & 1L << id) == 0) {
            int textId = hintTextIds[id];
            if (textId == -1) {
                return false;
            }
            String text = getText(textId);
            if (textId == 6028) {
                text = formatText(text, new String[]{playerName});
            }
            if (textId == 6010) {
                int value = ruleVariant == 2 ? 5 : 3;
                text = formatText(text, new String[]{String.valueOf(value)});
            }
            if (textId == 6010 || textId == 6011 || textId == 6014
                    || textId == 6013 || textId == 6029) {
                text = new StringBuffer().append(getText(6009)).append("\n").append(text).toString();
            }
            setPortrait(tutorPortrait);
            showDialog(text, 0, 42, 176, 110, 9, (byte) 0, 3);
            shownHints |= 1L << id;
            return true;
        }
        return false;
    }

    private static void drawBadge(Graphics g, int badgeValue, int x, int y) {
        // Badge 0 draws nothing, and badge n uses module n - 1.
        if (badgeValue > 0) {
            badgeSprites.drawModule(g, badgeValue - 1, x - 32, y - 38, 0);
        }
    }

    /**
     * True when the seat offset from the current one has no play, as reported by its
     * markCandidates.
     */
    static boolean isSeatBlocked(int offset) {
        if (!players[wrapIndex(currentPlayerIndex, offset)].markCandidates()) {
            return true;
        }
        return false;
    }

    /**
     * True when the same key is pressed again within the five-update window set at the end of the
     * match update.
     */
    private static final boolean isRepeatTap(int keyMask) {
        if (!isKeyPressed(keyMask) || repeatKeyCode != lastKeyCode || repeatTimer <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Moves the selected human tile up toward y 159 and the others down toward 163, 2 pixels per
     * update. Left or right moves the selection and scrolls the hand window to it.
     */
    private static Node resolveCardPositions(Node card) {
        Node card1 = players[0].board.head;
        while (card1 != null) {
            if (card1 == card) {
                if (card1.y > 159) {
                    card1.setPosition(card1.x, card1.y - 2);
                }
            } else if (card1.y < 163) {
                card1.setPosition(card1.x, card1.y + 2);
            }
            card1 = card1.next;
        }
        // 786512 is left, right, 4 or 6.
        if (isKeyPressed(786512)) {
            if (isKeyPressed(262160) && card.prev != null) {
                card = card.prev;
            }
            if (isKeyPressed(524352) && card.next != null) {
                card = card.next;
            }
            scrollHandTo(0, card);
        }
        return card;
    }

    /**
     * Reads slot 0..2 of the seat's row in opponentTraits, chosen by the solver's type.
     */
    private static int opponentTrait(int player, int slot) {
        return opponentTraits[players[player].type * 3 + slot];
    }

    private static boolean allEndsEqual() {
        // Only variants 0 and 1 test this. With laneCount of 1 or less, the
        // loop is empty and the deck counts as uniform.
        if (ruleVariant == 0 || ruleVariant == 1) {
            byte first = laneEnds[0];
            for (int i = 1; i < laneCount; i++) {
                if (laneEnds[i] != first) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    static final boolean isWildTile(Node card) {
        // Only variant 5 uses this rule: pip totals of 7, or a double zero.
        if (ruleVariant == 5 && ((card.valueA + card.valueB == 7) || (card.valueA == 0 && card.valueB == 0))) {
            return true;
        }
        return false;
    }

    /**
     * Pause and options overlay, pushed over the match (previous state 4) or the main menu (2).
     * menuScreen picks the content: list screens 0 and 1, or yes/no screens 2..6.
     */
    private static void pauseState(int ev) {
        if (ev == 2) {
            if (menuScreen < 2) {
                if (dialogOpenStep < 4) {
                    handleInput();
                    return;
                }
                // The right soft key goes back: options return to the pause list, otherwise the
                // overlay closes. Options changes are saved first.
                if (isKeyPressed(16384)) {
                    if (menuScreen == 1) {
                        saveProfile();
                    }
                    if (getPreviousState() == 2) {
                        openMenuState((byte) 1);
                        selectIndex(0);
                        popState();
                        return;
                    }
                    if (menuScreen != 1) {
                        popState();
                        return;
                    } else {
                        setScreen((byte) 0);
                        return;
                    }
                }
                // 2916464 is left, right, 4, 6, fire, 5 or the left soft key; each toggles the
                // selected option.
                if (isKeyPressed(2916464)) {
                    if (listSelectedId == 8011) {
                        setSoundOn(!soundOn);
                    }
                    if (listSelectedId == 8013) {
                        hintsOn = !hintsOn;
                    }
                    if (listSelectedId == 8014) {
                        fastPlay = !fastPlay;
                    }
                    if (listSelectedId == 8018) {
                        vibrationOn = !vibrationOn;
                        vibrate(400);
                    }
                    redrawFlags |= 1;
                }
                if (moveCursor()) {
                    // 8005 closes the overlay. 8009, 8006, 8007, 8019, 8008 and 8015 open screens
                    // 3, 2, 4, 6, 1 and 5. 8010 opens help and 8016 the about state.
                    if (listSelectedId == 8005) {
                        popState();
                    }
                    if (listSelectedId == 8009) {
                        setScreen((byte) 3);
                    }
                    if (listSelectedId == 8006) {
                        setScreen((byte) 2);
                    }
                    if (listSelectedId == 8007) {
                        setScreen((byte) 4);
                    }
                    if (listSelectedId == 8019) {
                        setScreen((byte) 6);
                    }
                    if (listSelectedId == 8010) {
                        inGameHelp = getPreviousState() == 4;
                        pushState(7);
                    }
                    if (listSelectedId == 8008) {
                        setScreen((byte) 1);
                    }
                    if (listSelectedId == 8015) {
                        setScreen((byte) 5);
                    }
                    if (listSelectedId == 8016) {
                        pushState(10);
                    }
                }
                return;
            }
            // On a question, any answer other than button 0 returns to the list, onto the reset
            // entry when coming from screen 5.
            if (handleInput()) {
                if (dialogChoice != 0) {
                    if (menuScreen == 5) {
                        setScreen((byte) 1);
                        findItemIndex(8015);
                    } else {
                        setScreen((byte) 0);
                    }
                    return;
                }
                // Button 0 confirms. Screen 3 exits, 2 keeps a copy of the round and loads the
                // main menu, 4 drops the round and loads the map, 5 resets the career, and 6
                // closes the overlay and releases the sounds.
                if (menuScreen == 3) {
                    exitRequested = true;
                } else if (menuScreen == 2) {
                    // 150 bytes of recordData are backed up only when arriving from state 4 (the
                    // match) with a round record.
                    if (getPreviousState() == 4 && loadPhase == 0 && recordData != null) {
                        backupData = new byte[150];
                        System.arraycopy(recordData, 0, backupData, 0, 150);
                    }
                    popState();
                    beginLoading(3);
                }
                if (menuScreen == 4) {
                    recordData = null;
                    returning = false;
                    popState();
                    beginLoading(1);
                }
                if (menuScreen == 5) {
                    resetGame();
                    popState();
                    openMenuState((byte) 3);
                }
                if (menuScreen == 6) {
                    popState();
                    release();
                    stopSound();
                    System.gc();
                    return;
                }
            }
            return;
        } else if (ev == 3) {
            // A full redraw first paints the state underneath, then darkens it unless that state
            // is the main menu.
            if ((0xff & redrawFlags) == 0xff) {
                int previousState = getPreviousState();
                dispatchStateEvent(previousState, 3);
                if (previousState != 2) {
                    drawHatching(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 195 - largeFont.lineSpacing, 176, largeFont.lineSpacing);
                }
                drawSoftKeys(screenGraphics);
                redrawFlags |= 0xff;
            }
            if (menuScreen >= 2) {
                paintDialog(screenGraphics);
                return;
            }
            if ((redrawFlags & 1) == 1 || (redrawFlags & 2) == 2) {
                redrawFlags |= 3;
                paintDialog(screenGraphics);
                if (dialogOpenStep >= 4) {
                    titleFont.drawTextAligned(screenGraphics, menuTitle, 88, menuTitleY, 1, 0);
                    if (getPreviousState() != 2) {
                        screenGraphics.setClip(dialogLeft + 3, dialogTop, dialogWidth - 6, dialogHeight);
                    }
                    drawItemList(screenGraphics);
                    if (menuScreen == 1) {
                        // The on/off values sit in a column at x 148, with markers either side
                        // spaced by the width of "OOO".
                        titleFont.measureText("OOO", -1, -1);
                        int halfWidth = SpriteSheet.maxLineWidth >> 1, halfHeight = SpriteSheet.textHeight >> 1;
                        int col = 104 + 44, start = GameCanvas.listTop;
                        for (int i = 0; i < listSize; i++) {
                            String s = null;
                            switch (listItemIds[i]) {
                                case 8011:
                                    s = getText(soundOn ? 8020 : 8021);
                                    break;
                                case 8013:
                                    s = getText(hintsOn ? 8020 : 8021);
                                    break;
                                case 8014:
                                    s = getText(fastPlay ? 8020 : 8021);
                                    break;
                                case 8018:
                                    s = getText(vibrationOn ? 8020 : 8021);
                                    break;
                            }
                            if (s != null) {
                                titleFont.drawText(screenGraphics, s, col, start, 17);
                                commonSprites.drawSprite(screenGraphics, 21, col - halfWidth, start + halfHeight, 0, 0, 0);
                                commonSprites.drawSprite(screenGraphics, 22, col + halfWidth, start + halfHeight, 0, 0, 0);
                            }
                            start += titleFont.lineSpacing;
                        }
                    }
                    screenGraphics.setClip(0, 0, 176, 195);
                }
            }
            return;
        } else {
            if (ev == 0) {
                // The overlay opens on the options when pushed over the main menu, and on the
                // pause list when pushed over the match.
                menuScreen = -1;
                setSoftKeys(4004, 4002);
                byte start;
                // Only previous states 2 and 4 open a first screen. Any other leaves
                // menuScreen at -1.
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
                    showChoices(currentSection);
                }
                dialogClosed = true;
                menuTitle = null;
            }
        }
    }

    /**
     * Opens pause screen screenId. Screens 0 and 1 build a list inside a full-width box sized to
     * it; screens 2..6 show a yes/no question centred at y 97 with the second button preselected.
     */
    private static void setScreen(byte screenId) {
        String message;
        int dialogX;
        int dialogY;
        int width;
        int height;
        int flags;
        byte defaultButton;
        int anchor;
        if (screenId < 2) {
            int[] ids = null;
            if (screenId == 0) {
                ids = pauseMenuTextIds;
                ids[2] = loadPhase == 0 ? 8007 : 0;
                menuTitle = getText(8000);
            }
            if (screenId == 1) {
                ids = optionsMenuTextIds;
                // When coming from state 2, the last three ids are put back to 8015, 8010 and
                // 8016. Otherwise they are zeroed. Either way the array keeps the change.
                if (getPreviousState() == 2) {
                    ids[optionsResetIndex] = 8015;
                    ids[optionsAboutIndex] = 8016;
                    ids[optionsHelpIndex] = 8010;
                    menuTitle = "";
                } else {
                    ids[optionsResetIndex] = 0;
                    ids[optionsAboutIndex] = 0;
                    ids[optionsHelpIndex] = 0;
                    menuTitle = getText(8008);
                }
            }
            int centreY = getPreviousState() == 2 ? 131 : 97;
            openList(ids, screenId == 1 ? 22 : 88, centreY, screenId == 1 ? 20 : 17, ids.length,
                    0, (byte) 0);
            int spanWithGap = layoutItems(getPreviousState() != 2) + titleFont.lineSpacing * 2;
            message = null;
            dialogX = 0;
            // Centres the list block on y = centreY. For example, centreY 97 with a span of 60 gives a top
            // of 67.
            dialogY = centreY - (spanWithGap >> 1);
            width = 176;
            height = spanWithGap - 4;
            // Flag 8 (the opening animation) is used only when no screen has been shown yet (menuScreen is -1).
            flags = menuScreen == -1 ? 8 : 0;
            defaultButton = 0;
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
            // Questions asked during a career match add text 8031.
            if ((screenId == 2 || screenId == 3) && (getPreviousState() == 4)
                    && loadPhase == 0) {
                message = new StringBuffer().append(message).append(" ").append
                        (getText(8031)).toString();
            }
            dialogX = 6;
            dialogY = 97;
            width = 164;
            height = -1;
            flags = 2;
            defaultButton = 1;
            anchor = 3;
        }
        showDialog(message, dialogX, dialogY, width, height, flags, defaultButton,
                anchor);
        menuScreen = screenId;
        redrawFlags |= 0xff;
    }

    /**
     * Turning sound off stops it at once. Turning it on plays a sound: 38 over the main menu, 42
     * elsewhere.
     */
    private static void setSoundOn(boolean value) {
        if (soundOn && !value) {
            stopSound();
            soundOn = value;
        }
        if (!soundOn && value) {
            soundOn = value;
            playSound(getPreviousState() == 2 ? 38 : 42);
        }
    }

    // phase 0 sets the map up, 1 leaves it, 2 updates it and 3 paints it
    private static void careerMapState(int phase) {
        if (phase == 2) {
            updateSubState();
            switch (activeSubState) {
                // Sub-state 6 eases the cursor to the selected section.
                case 6:
                    // Moves mapCursorX half the remaining distance each frame and snaps once the gap is
                    // 1 or less. Without the snap, a gap of 1 shifts to 0 and the cursor would
                    // never reach its target, so state 7 would never start. For example, 88 toward
                    // 20 goes 54, 37, 28, 24, 22, 21, 20.
                    mapCursorX = Math.abs(mapCursorToX - mapCursorX) <= 1 ? mapCursorToX
                            : mapCursorX + ((mapCursorToX - mapCursorX) >> 1);
                    mapCursorY = Math.abs(mapCursorToY - mapCursorY) <= 1 ? mapCursorToY
                            : mapCursorY + ((mapCursorToY - mapCursorY) >> 1);
                    if (mapCursorX == mapCursorToX && mapCursorY == mapCursorToY) setSubState
                            ((byte) 7);
                    trophyAnimator.update();
                    break;
                // Sub-state 7 browses the sections; the right soft key returns to the main menu.
                case 7:
                    checkCheats();
                    if (isKeyPressed(16384)) {
                        returning = true;
                        beginLoading(3);
                        return;
                    }
                    // 1966420 is the sum of the four masks tested below (262160 + 524352 + 131076
                    // + 1048832), so this only checks that some direction key is down. Each
                    // direction asks sectionValue(currentSection, 1..4) for the next section, and a negative
                    // result leaves the view unchanged.
                    if (isKeyPressed(1966420)) {
                        byte nextSection = -1;
                        if (isKeyPressed(262160)) nextSection = (byte) sectionValue
                                (currentSection, 1);
                        if (isKeyPressed(524352)) nextSection = (byte) sectionValue
                                (currentSection, 2);
                        if (isKeyPressed(131076)) nextSection = (byte) sectionValue
                                (currentSection, 3);
                        if (isKeyPressed(1048832)) nextSection = (byte) sectionValue
                                (currentSection, 4);
                        if (nextSection >= 0) {
                            focusSection(nextSection);
                            showTab(nextSection);
                        }
                    }
                    // Confirm opens the section only if its bit in unlockedSections is set.
                    if (isKeyPressed(2129952) && (unlockedSections & 1 << currentSection)
                            != 0) slideView(true);
                    sectionMarker.update();
                    trophyAnimator.update();
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Sub-states 0..5 are notices. After each one handleEvent shows the next
                    // pending notice; otherwise the map returns to the match list or the section
                    // view and progress is saved.
                    if (handleInput()) {
                        // The prize image is dropped once its dialog is answered.
                        if (activeSubState == 4) prizeImage = null;
                        if (handleEvent()) return;
                        if (activeSubState == 0)
                            focusMatch(currentMatch);
                        else focusSection
                                    (currentSection);
                        saveProgress();
                    }
                    break;
                // Sub-state 8 is the match list of the open section. The right soft key slides
                // back to the map, and confirm loads the intro when the match is open.
                case 8:
                    checkCheats();
                    if (isKeyPressed(16384)) {
                        slideView(false);
                        return;
                    }
                    moveCursor();
                    handleInput();
                    matchMarker.update();
                    // Keeps the details in step with the list cursor.
                    if (currentMatch != listIndex) focusMatch((byte) listIndex);
                    if (isKeyPressed(2129952) && isAvailable(currentSection, currentMatch))
                        beginLoading(5);
                    break;
                // Sub-state 9 slides the view, then runs the queued 7 or 8.
                case 9:
                    if (viewTargetX == viewX) {
                        nextSubState();
                        return;
                    }
                    // Same easing as the map cursor, but it snaps below a gap of 2. The next
                    // update then sees viewTargetX == viewX and ends the scroll.
                    viewX = Math.abs(viewTargetX - viewX) >= 2 ? viewX +
                            ((viewTargetX - viewX) >> 1) : viewTargetX;
                    break;
            }
        } else if (phase == 3) {
            // The footer is redrawn on every full redraw.
            if ((0xff & redrawFlags) == 255 && activeSubState >= 0)
                paintFooter(screenGraphics);
            switch (activeSubState) {
                case 6:
                case 7:
                    drawMap(screenGraphics);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if ((0xff & redrawFlags) == 255) {
                        if (activeSubState == 0)
                            screenGraphics.drawImage(bufferImage, 0, 0, 0);
                        else drawMap(screenGraphics);
                        drawHatching(screenGraphics);
                    }
                    paintDialog(screenGraphics);
                    if (activeSubState == 4 && dialogOpenStep >= 4) {
                        int bx = 88;
                        int by = dialogTop + dialogHeight - 8;
                        screenGraphics.drawImage(prizeImage, bx, by, 33);
                    }
                    break;
                case 8:
                    paintDetails(screenGraphics);
                    break;
                case 9:
                    // The map is drawn shifted by viewX, with the background one screen
                    // width (176) to its right. Translation and clip are then returned to the full
                    // 176x195 screen.
                    screenGraphics.translate(viewX, 0);
                    drawMap(screenGraphics);
                    screenGraphics.translate(176, 0);
                    screenGraphics.setClip(0, 13, 176, 122);
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
                    screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                    screenGraphics.setClip(0, 0, 176, 195);
                    break;
            }
        } else if (phase == 0) {
            enterCareerMap();
        } else if (phase == 1) {
            // currentMatch is stored in savedMatch and currentSection in savedSection before saving. They are read
            // back as the positions to resume from.
            savedMatch = currentMatch;
            savedSection = currentSection;
            saveProgress();
            releaseResources();
        }
    }

    /**
     * Selects a section on the map. The cursor target comes from frame row of animation 5 in
     * mapSprites, and the map restarts in sub-state 6 with the section soft keys.
     */
    private static void focusSection(byte row) {
        currentSection = row;
        // animStart[5] is the first entry of the section group in the sprite data, and the row is an
        // offset into it. The 13-pixel offset matches the translate(0, 13) in drawMap.
        int base = mapSprites.animStart[5];
        mapCursorToX = mapSprites.frameOffsetX[base + currentSection];
        mapCursorToY = 13 + mapSprites.frameOffsetY[base + currentSection];
        sectionMarker.setPosition(mapCursorToX, mapCursorToY);
        mapTitleId = 4057;
        forceSubState((byte) 6);
        setSoftKeys(4011, 8000);
    }

    /**
     * Selects a match in the list. It shows the variant's description (text 6000 + variant) and
     * moves the match marker under slot listIndex, 35 pixels apart.
     */
    private static void focusMatch(byte match) {
        currentMatch = match;
        int variant = readMatchSetting(currentSection, currentMatch, 0);
        showDialog(getText(6000 + variant), 0, 35, 176, 71, 48, (byte) 0, 3);
        mapTitleId = 4058;
        forceSubState((byte) 8);
        setSoftKeys(4005, 4010);
        matchMarker.play(variant, true);
        matchMarker.setPosition(listLeft + listIndex * 35, 110);
    }

    /**
     * Builds the five-slot match list of a section. Matches that are not available get negative
     * ids so they cannot be chosen.
     */
    private static void showChoices(int section) {
        int[] entries = new int[5];
        byte i = 0;
        for (; i < 5; i++) {
            entries[i] = 4049 + readMatchSetting(section, i, 0);
            if (!isAvailable(currentSection, i)) entries[i] = -entries[i];
        }
        openList(entries, 3, 110, 20, 5, currentMatch, (byte) 1);
    }

    private static void resetSection(int section) {
        for (int i = 0; i < 5; i++) {
            // The points of the current results are taken off points before the levels are
            // cleared. Levels 0..2 reopen as 1, and levels 3 and 4 stay locked until openNextMatch
            // opens them.
            points -= resultPoints(levelGrid[section][i]);
            levelGrid[section][i] = i < 3 ? (byte) 1 : (byte) 0;
        }
        currentMatch = 0;
        if (currentState == 6) {
            Object[] args = new String[]{getText(4026 + currentSection)};
            showDialog(format(4065, args), 6, 97, 164, -1, 9, (byte) 0, 3);
            updateMapStatus();
            sectionProgressText = "0%";
            forceSubState((byte) 2);
        }
    }

    private static void resetGame() {
        // resetSection subtracts from points, so points is zeroed after the loop. money and
        // points must also be set before the unlock loop, because canUnlock reads them.
        for (int i = 0; i < 7; i++) resetSection(i);
        money = 500;
        points = 0;
        prizesRevealed = 0;
        prizesCashed = 0;
        unlockedSections = 0;
        currentSection = 0;
        savedSection = currentSection;
        savedMatch = currentSection;
        currentMatch = 0;
        rewardsTaken = 0;
        shownHints = 0L;
        recordData = null;
        backupData = null;
        hasCareer = false;
        for (int i = 0; i < 7; i++) {
            if (canUnlock(i, money, points)) unlockedSections |= 1 << i;
        }
        saveProgress();
        saveStateRecord();
    }

    /**
     * Stores the human's place for the current match, adjusts points and charges the stake.
     */
    private static void recordResult(byte place) {
        byte current = levelGrid[currentSection][currentMatch];
        // Grid values run from 0 (locked) and 1 (open) up to 2..5 for results, where 2 is best.
        // With playerCount 4, places 0..3 map to 2, 3, 4, 5, and any place from playerCount - 1
        // upward maps to 5.
        byte desired = place >= playerCount - 1 ? (byte) 5 : (byte) (place + 2);
        // A first result is always stored. A later one replaces the old value only if it is lower,
        // which means better. points changes by the difference of the result points, so going from 4 to 2 adds
        // 1500 - 200 = 1300.
        if (current < 2) {
            levelGrid[currentSection][currentMatch] = desired;
            points += resultPoints(desired);
        } else if (desired < current) {
            levelGrid[currentSection][currentMatch] = desired;
            points += resultPoints(desired) - resultPoints(current);
        }
        recordData = null;
        money -= matchStake(currentSection, currentMatch);
        // The stake is charged even when the stored result does not improve, and it never goes
        // below 0.
        if (money < 0) money = 0;
    }

    /**
     * Points for a stored result: 1500 for 2 (first), 900 for 3, 200 for 4, and nothing for 5 or
     * an unplayed match.
     */
    private static final int resultPoints(byte result) {
        if (result == 2) return 1500;
        if (result == 3) return 900;
        if (result == 4) return 200;
        return 0;
    }

    /**
     * Stars for a result, from 3 for first down to 0.
     */
    private static final int tierRating(byte row, byte col) {
        byte value = levelGrid[row][col];
        if (value == 2) return 3;
        if (value == 3) return 2;
        if (value == 4) return 1;
        return 0;
    }

    /**
     * A section opens when the previous one is complete and the player has its entry price, plus
     * 35000 points for section 6.
     */
    private static boolean canUnlock(int section, int availableMoney, int availablePoints) {
        if (section >= 1 && !isSectionComplete(section - 1)) return false;
        int entryCost = sectionValue(section, 0);
        int pointsRequired;
        // Only section 6 and above also needs points.
        if (section >= 6)
            pointsRequired = 35000;
        else pointsRequired = 0;
        if (availableMoney >= entryCost && availablePoints >= pointsRequired) return true;
        return false;
    }

    /**
     * Open means the section is unlocked and the match is not locked.
     */
    private static boolean isAvailable(byte section, byte level) {
        if ((unlockedSections & 1 << section) == 0) return false;
        if (levelGrid[section][level] == 0) return false;
        return true;
    }

    /**
     * Matches 0..2 start open. Exactly two results open match 3, and a result in match 3 opens
     * match 4. Returns the match opened now, or -1.
     */
    private static int openNextMatch() {
        int progress = 0;
        int required = -1;
        int i = 0;
        for (; i < 5; i++) {
            if (levelGrid[currentSection][i] >= 2) progress++;
        }
        if (progress == 2) required = 3;
        if (levelGrid[currentSection][3] >= 2) required = 4;
        if (required < 0 || levelGrid[currentSection][required] != 0) return -1;
        levelGrid[currentSection][required] = 1;
        return required;
    }

    /**
     * Notice text for a newly opened match: its number counted from 1 and its variant name.
     */
    private static String slotLabel(int slot) {
        Object[] args = new String[2];
        args[0] = String.valueOf(slot + 1);
        args[1] = getText(4049 + readMatchSetting(currentSection, slot, 0));
        return format(4062, args);
    }

    /**
     * Opens the first locked section 1..6 that canUnlock allows and picks the prize it brings
     * (sections 1, 3, 5 and 6 give prizes 0..3). It announces the section and moves the map there;
     * returns false when none opens.
     */
    private static boolean unlockNext() {
        for (int i = 1; i < 7; i++) {
            if (!canUnlock(i, money, points) || (unlockedSections & 1 << i)
                    != 0)
                continue;
            unlockedSections |= 1 << i;
            switch (i) {
                case 1:
                    pendingPrize = 0;
                    break;
                case 3:
                    pendingPrize = 1;
                    break;
                case 5:
                    pendingPrize = 2;
                    break;
                case 6:
                    pendingPrize = 3;
                    break;
                default:
                    pendingPrize = -1;
                    break;
            }
            Object[] args = new String[1];
            args[0] = sectionName((byte) i);
            showDialog(format(4063, args), 6, 97, 164, -1, 9, (byte) 0, 3);
            currentMatch = 0;
            savedMatch = 0;
            currentSection = (byte) i;
            savedSection = (byte) i;
            showTab(currentSection);
            return true;
        }
        return false;
    }

    private static String collectReward() {
        if (!isSectionComplete(currentSection)
                || (rewardsTaken & 1 << currentSection) != 0) return null;
        rewardsTaken = (byte) (rewardsTaken | 1 << currentSection);
        int score = sectionScore(currentSection);
        if (score <= 0) return null;
        // The reward is a percentage of the score. A score of 60 with a rewardPercents entry of 500 gives
        // 300.
        int reward = score * sectionValue(currentSection, 6) / 100;
        money += reward;
        updateMapStatus();
        Object[] args = new String[3];
        args[0] = formatNumber(reward);
        args[1] = sectionName(currentSection);
        args[2] = String.valueOf(score);
        return format(4067, args);
    }

    /**
     * Complete means all five matches have a result.
     */
    private static boolean isSectionComplete(int section) {
        for (int i = 0; i < 5; i++) {
            if (levelGrid[section][i] < 2) return false;
        }
        return true;
    }

    /**
     * True once any match of the section has a result.
     */
    private static boolean hasProgress(int section) {
        for (int i = 0; i < 5; i++) {
            if (levelGrid[section][i] >= 2) return true;
        }
        return false;
    }

    // Each hint is shown only once; the bits of shownHints record which were shown.
    private static boolean handleEvent() {
        // The order of priority is: one-time hints, then a newly opened level, then the section
        // reward, then the prize notice, then the next section unlock. The first one that
        // applies is shown, and the method returns true.
        int event = -1;
        if ((shownHints & 1L) == 0L) {
            event = 0;
        } else if ((shownHints & 2L) == 0L) {
            event = 1;
        } else if ((shownHints & 4L) == 0L && hasProgress(savedSection)) {
            event = 2;
        } else if ((shownHints & 8L) == 0L && isSectionComplete(currentSection)) {
            event = 3;
        }
        if (event != -1) {
            shownHints = shownHints | 1L << event;
            showDialog(getText(hintTextIds[event]), 0, 13, 176, 168, 9, (byte) 0,
                    6);
            setSubState((byte) 5);
            redrawFlags |= 0xff;
            return true;
        }
        int slot = openNextMatch();
        showChoices(currentSection);
        if (slot != -1) {
            showChoices(currentSection);
            mapTitleId = 4058;
            focusMatch(currentMatch);
            forceSubState((byte) 0);
            setSoftKeys(0, 0);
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
        // pendingPrize comes from unlockNext (0..3 for sections 1, 3, 5 and 6) and picks both the
        // prize value and image 63 + pendingPrize. The prizesRevealed bit makes the notice appear once, and
        // setting pendingPrize to -1 stops it from being retried.
        if (pendingPrize >= 0 && (prizesRevealed & 1 << pendingPrize) == 0) {
            prizesRevealed = (byte) (prizesRevealed | (1 << pendingPrize));
            Object[] args = new String[2];
            args[0] = getText(8032 + pendingPrize);
            args[1] = formatNumber(prizeTable[pendingPrize]);
            String body = format(4064, args);
            prizeImage = loadImage(63 + pendingPrize);
            String wrapped = smallFont.wrapText(body, 148);
            smallFont.measureText(wrapped, -1, -1);
            int height = SpriteSheet.textHeight + 32 + prizeImage.getHeight();
            showDialog(wrapped, 6, 97 - height / 2, 164, height,
                    9, (byte) 0, 17);
            forceSubState((byte) 4);
            pendingPrize = -1;
            return true;
        }
        if (!unlockNext()) return false;
        setSubState((byte) 1);
        return true;
    }

    /**
     * Sets up the map animators and status, starts the map music looping, then shows the first
     * pending notice. Without one it opens the match list when returning from a match, or the
     * section view otherwise.
     */
    private static void enterCareerMap() {
        sectionMarker = new Animator(mapSprites);
        sectionMarker.play(0, true);
        trophyAnimator = new Animator(mapSprites);
        trophyAnimator.play(1, true);
        trophyAnimator.setPosition(15, 27);
        matchMarker = new Animator(matchSlotSprites);
        pendingPrize = -1;
        activeSubState = -1;
        mapCursorX = 88;
        mapCursorY = 74;
        mapTitleId = 4057;
        updateMapStatus();
        showTab(currentSection);
        playTrack(37, -1);
        if (!handleEvent()) {
            if (returning) {
                focusMatch(currentMatch);
            } else {
                focusSection(currentSection);
            }
        }
    }

    private static void updateMapStatus() {
        Object[] params = new String[2];
        params[0] = formatNumber(money);
        params[1] = formatNumber(points);
        mapStatusText = format(4068, params);
    }

    private static void releaseResources() {
        sectionMarker = trophyAnimator = matchMarker = null;
        if (mapSprites != null) mapSprites.dispose();
        mapSprites = null;
        if (matchSlotSprites != null) matchSlotSprites.dispose();
        matchSlotSprites = null;
        if (sectionSprites != null) {
            for (int i = 0; i < sectionSprites.length; i++) {
                if (sectionSprites[i] != null) {
                    sectionSprites[i].dispose();
                    sectionSprites[i] = null;
                }
            }
        }
        sectionSprites = null;
        sectionTitle = requirementText = mapStatusText = sectionProgressText = null;
    }

    /**
     * Completion percent: three stars for five matches makes 15. Example: ratings 3, 3, 2, 1, 0
     * give 9 * 100 / 15 = 60.
     */
    private static int sectionScore(byte section) {
        int sum = 0;
        for (byte i = 0; i < 5; i++) {
            sum += tierRating(section, i);
        }
        return sum * 100 / 15;
    }

    private static String sectionName(byte section) {
        return getText(4026 + section);
    }

    /**
     * Draws the map, a crosshair through the cursor, the section markers of animation 5, the
     * current section highlighted, and the status line.
     */
    private static void drawMap(Graphics g) {
        g.setClip(2, 14, 172, 120);
        mapSprites.drawSprite(g, 4, 0, 13, 0, 0, 0);
        int vLine = mapCursorX + 4;
        int hLine = mapCursorY + 4;
        g.setColor(16777215);
        // The crosshair leaves a 2-pixel gap around the 8-pixel cursor at mapCursorX, mapCursorY.
        g.drawLine(vLine, 13, vLine, mapCursorY - 2);
        g.drawLine(vLine, mapCursorY + 8 + 2, vLine, 134);
        g.drawLine(0, hLine, mapCursorX - 2, hLine);
        g.drawLine(mapCursorX + 8 + 2, hLine, 176, hLine);
        mapSprites.drawSprite(g, 3, mapCursorX, mapCursorY, 0, 0, 0);
        int base = mapSprites.animStart[5];
        int total = mapSprites.animFrameCount[5];
        g.translate(0, 13);
        for (int i = 0; i < total; i++) {
            if (i < 7) {
                // Frames 0..6 are section markers (module 3 when locked), 7..13 section shapes
                // with a +7 module for the current one, and later frames are drawn as they are.
                mapSprites.drawModule(g, (unlockedSections & 1 << i) != 0 ? 0 : 3, mapSprites.frameOffsetX[base], mapSprites.frameOffsetY[base], 0);
            } else if (i < 14) {
                int sel = i - 7;
                mapSprites.drawModule(g, mapSprites.frameIds[base] + (sel == currentSection ? 7 : 0), mapSprites.frameOffsetX[base], mapSprites.frameOffsetY[base], 0);
            } else {
                mapSprites.drawModule(g, mapSprites.frameIds[base], mapSprites.
                        frameOffsetX[base], mapSprites.frameOffsetY[base], 0);
            }
            base++;
        }
        g.translate(0, -13);
        if (mapCursorX == mapCursorToX && (unlockedSections & 1 << currentSection) != 0)
            sectionMarker.draw(g);
        trophyAnimator.draw(g);
        if (loadPhase == 0) {
            largeFont.drawText(g, mapStatusText, 3, 109, 20);
        }
        g.setClip(0, 0, 176, 195);
        g.setColor(16770048);
        g.drawRect(0, 13, 175, 121);
        g.setColor(983368);
        g.drawRect(1, 13, 173, 121);
    }

  /**
   * Match list screen. On a list redraw it draws the match title, its status (4086 open, 4087
   * played) and the slots; each frame it draws the selected slot and either a blinking lock for a
   * locked match or the description dialog.
   */
  private static void paintDetails(Graphics g)
  { 
    byte slotValue = levelGrid[currentSection][currentMatch];
    int statusTextId;
    String str;
    if ((redrawFlags & 0x01) == 0x01)
    { 
      g.setColor(0x010430);
      g.fillRect(0, 13, 176, 122);
      if (slotValue != 0)
      {
        largeFont.drawTextAligned(
          g, getText(4049 + readMatchSetting(currentSection, currentMatch, 0)), 88, 12, 0x11, 0);
        statusTextId = ((slotValue == 1) ? 4086 : 4087);
        str = "(" + getText(statusTextId) + ")";
        largeFont.drawTextAligned(g, str, 88, 22, 0x11, 0);
      }
      drawItemList(g);
      drawSoftKeys(g);
    }
    paintSlot(g, matchMarker.x, matchMarker.y, currentMatch, true);
    // Either the blinking icon or the dialog
    if (levelGrid[currentSection][currentMatch] == 0)
    {
      if ((tickCount % 6) >= 3)
      { 
        mapSprites.drawSprite(g, 10, 88, 35, 0, 0, 0);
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
  
  /**
   * @param g Graphics to use when painting
   * @param x X position of square to paint in
   * @param y Y position of square
   * @param match Column in levelGrid to get slot data from
   * @param selected Whether to draw the slot as the current selection
   */
  private static void paintSlot(
    Graphics g, int x, int y, byte match, boolean selected)
  {
    byte slotValue = levelGrid[currentSection][match];
    matchSlotSprites.drawModule(g, slotValue != 1 ? 1 : 0, x, y, 0);
    g.setClip(x + 1, y + 1, 27, 19);
    if (slotValue == 0)
    {
      g.setColor(0);
      g.fillRect(x, y, 28, 20);
      mapSprites.drawSprite(g, 10, x + 14, y, 0, 0, 0);
    }
    else if (selected)
    { matchMarker.draw(g); }
    else
    {
      matchSlotSprites.drawSprite(g,
        readMatchSetting(currentSection, match, 0) + 1, x, y, 0, 0, 0);
    }
    g.setClip(0, 0, 176, 195);
    if (selected)
    { matchSlotSprites.drawSprite(g, 0, x, 110, 0, 0, 0); }
    if (slotValue >= 2)
    {
      // Results 2..5 add sprite 80..83.
      matchSlotSprites.drawSprite(g, (80 + slotValue) - 2, x, y, 0, 0, 0);
    }
  }
  
  /**
   * @param forward Whether to transition forward or backwards
   */
  private static void slideView(boolean forward)
  { 
    if (forward)
    {
      viewX = 0;
      viewTargetX = -176;
      // Select the first available item of the section
      for (byte x = 0; x < 5; x++)
      { 
        if (isAvailable(currentSection, x) && levelGrid[currentSection][x] < 2)
        { 
          currentMatch = x;
          break;
        }
      }
      showChoices(currentSection);
      focusMatch(currentMatch);
      queueSubState((byte) 8);
    }
    else
    {
      viewX = -176;
      viewTargetX = 0;
      int pos = mapSprites.animStart[5] + currentSection;
      mapCursorX = mapSprites.frameOffsetX[pos];
      mapCursorY = mapSprites.frameOffsetY[pos] + 13;
      focusSection(currentSection);
      queueSubState((byte) 7);
    }
    redrawFlags |= 0x03;
    paintDetails(bufferGraphics);
    // The slide runs in sub-state 9, then continues with the queued 8 or 7.
    setSubState((byte) 9);
  }
  
  /**
   * Draws the frame rows, the section image (palette 1 when locked), its name with its percent or
   * requirement, and the title at the top.
   */
  private static void paintFooter(Graphics g)
  {
    mapSprites.drawSprite(g, 7, 0, 0, 0, 0, 0);
    mapSprites.drawSprite(g, 7, 0, 135, 0, 0, 0);
    sectionSprites[currentSection].setPalette((unlockedSections & (1 << currentSection)) != 0 ? 0 : 1);
    sectionSprites[currentSection].drawSprite(g, 0, 0, 149, 0, 0, 0);
    // Section still locked: show its requirement
    if ((unlockedSections & (1 << currentSection)) == 0 && loadPhase == 0)
    { 
      // The requirement is drawn with 10-pixel lines, then the font's normal spacing is restored.
      largeFont.lineSpacing = 10;
      largeFont.drawTextAligned(g, requirementText, 88, 168, 0x03, 0);
      largeFont.resetLineSpacing();
    }
    g.setColor(0xf184f2);
    g.drawRect(0, 148, 175, 46);
    g.setColor(0x0f0148);
    g.drawRect(1, 148, 173, 45);
    titleFont.drawText(g, sectionTitle, 2, 141, 6);
    if ((unlockedSections & (1 << currentSection)) == 0 || loadPhase == 0)
    { titleFont.drawText(g, sectionProgressText, 173, 141, 10); }
    titleFont.drawTextAligned(g, getText(mapTitleId), 88, 7, 3, 0);
    drawSoftKeys(g);
  }
  
  /**
   * @param index Index of the tab selected
   */
  private static void showTab(byte index)
  {
    // Every other section sheet is disposed, and only the shown one gets its range prepared.
    for (int x = 0; x < 7; x++)
    {
      if (x != index)
      { sectionSprites[x].dispose(); }
    }
    sectionSprites[index].setRange((unlockedSections & (1 << index)) != 0 ? 0 : 1, 0, 3);
    sectionTitle = sectionName(index);
    if ((unlockedSections & (1 << index)) != 0)
    { sectionProgressText = sectionScore(index) + "%"; }
    else
    {
      // Build string to show requirement
      int requirementTextId = ((index == 6) ? 4061 : 4060);
      requirementText = format(requirementTextId, new String[] { 
          formatNumber(sectionValue(index, 0)), formatNumber(35000),
          sectionName((byte) (index - 1)) });
      requirementText = smallFont.wrapText(requirementText, 144);
      sectionProgressText = getText(4059);
    }
  }
  
  /**
   * @param phase 0 enter, 1 leave, 2 update, 3 paint
   */
  private static void helpState(int phase)
  {
    switch (phase)
    {
      case 2:
        // 0xc0050 is left, right, 4 or 6: it pages through 3 match pages or 9 menu pages, wrapping
        // at both ends.
        if (isKeyPressed(0xc0050))
        { 
          if (inGameHelp)
          { helpPage = (byte) cycleIndex(helpPage, 0, 2); }
          else
          { helpPage = (byte) cycleIndex(helpPage, 0, 8); }
          showHelpPage();
        }
        handleInput();
        // 0x4000 is the right soft key.
        if (isKeyPressed(0x4000))
        {
          popState();
          // popState runs first, so currentState is read after the pop.
          if (currentState == 5)
          { 
            setScreen(menuScreen);
            if (!inGameHelp) { selectIndex(optionsHelpIndex); }
          }
          else
          { setSubState((byte) 1); }
        }
        leftArrow.update();
        rightArrow.update();
        break;
      case 3:
        if (((redrawFlags & 0xff) == 0xff))
        { 
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 176, 195);
          drawSoftKeys(screenGraphics);
        }
        paintDialog(screenGraphics); 
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 2, 176, 10);
        smallFont.drawTextAligned(screenGraphics, titleText, 88, 7, 3, 0);
        leftArrow.draw(screenGraphics);
        rightArrow.draw(screenGraphics);
        break;
      case 0:
        setSoftKeys(0, 4002);
        helpPage = 0;
        showHelpPage();
        smallFont.measureText(titleText, -1, -1);
        // Place the arrows on both sides of the title
        int nHalf = (SpriteSheet.maxLineWidth >> 1) + 5;
        leftArrow.setPosition((88 - nHalf), 7);
        rightArrow.setPosition((88 + nHalf), 7);
        break;
      case 1:
        titleText = null;
        subtitleText = null;
        break;
    }
  }
  
  /**
   * Builds the text of the current help page and shows it in a full-width dialog.
   */
  private static void showHelpPage()
  {
    if (inGameHelp)
    {
      if (helpPage == 0)
      { subtitleText = buildSummary(); }
      else if (helpPage == 1)
      { subtitleText = buildHelpText(ruleVariant); }
      else
      { subtitleText = buildDefaultText(); }
      // In-game help has three pages: the summary, help for the current variant and the default
      // text.
      titleText = getText(8010) + " " + (helpPage + 1) + "/3";
    }
    else
    {
      if (helpPage == 0)
      { subtitleText = buildDefaultText(); }
      else
      { subtitleText = buildHelpText(helpPage - 1); }
      // Nine pages: page 0 is the default text and pages 1 to 8 show the help of variants 0 to 7.
      titleText = (getText(8010) + " " + (helpPage + 1)) + "/" + 9;
    }
    showDialog(subtitleText, 0, 15, 176, 165, 0, (byte) 0, 0x06);
    redrawFlags |= 0xff;
  }
  
  /**
   * Match summary from text 4073 + loadPhase with eleven values: section, match number, stake,
   * variant name, highest pip, lanes, target score (plus the team note), money, points and a
   * format prefix.
   */
  private static String buildSummary()
  {
    return formatText(
      getText(4073 + loadPhase),
      new String[] {
        sectionName(currentSection),
          String.valueOf(currentMatch + 1),
          formatNumber(matchStake(currentSection, currentMatch)),
          getText(4049 + ruleVariant),
          String.valueOf(readMatchSetting(currentSection, currentMatch, 1)),
          String.valueOf(laneCount),
          readMatchSetting(currentSection, currentMatch, 3) + (teamPlay ?
          ("\n" + getText(4088)) : ""),
          formatNumber(money),
          formatNumber(points),
          ("^" + 0) });
  }
  
  /**
   * @param variant Rule variant to build the help string for
   */
  private static String buildHelpText(int variant)
  {
    String str = "^" + 0 + getText(4049 + variant);
    String[] values = null;
    if (variant == 2)
    {
      // Variants 2 and 3 fill the placeholders of texts 5018 and 5020 with their own value sets.
      values = new String[] { "5", "10", "15", "20" };
    }
    if (variant == 3)
    {
      values = new String[] { "3", "6", "9", "12" };
    }
    for (int x = 0; x < helpTextIds[variant].length; x++)
    {
      str += "\n\n";
      String addString = getText(helpTextIds[variant][x]);
      if (helpTextIds[variant][x] == 5018 || helpTextIds[variant][x] == 5020)
      { addString = formatText(addString, values); }
      str += addString;
    }
    return str;
  }
  
  /**
   * Text 5025 with both placeholders set to 0.
   */
  private static String buildDefaultText()
  { 
    getText(5026);
    getText(5027);
    return formatText(
      getText(5025),
      new String[] { String.valueOf(0), String.valueOf(0) });
  }
  
  /**
   * @param phase 0 enter, 1 leave, 2 update, 3 paint
   */
  private static void profileState(int phase)
  {
    switch (phase)
    {
      case 2:
        // Row 6 is the error dialog
        if (formRow == 6)
        { 
          if ((handleInput()))
          {
            formRow = (nameBuffer.length() == 0 ?
              (byte) 0 : (byte) 1);
            redrawFlags |= 0xff;
          }
          lastKeyCode = 0;
          break;
        }
        // The avatar preview slides up 5 pixels per update until it reaches y 175.
        if (formFooterY > 175)
        {
          formFooterY -= 5;
          if (formFooterY < 175)
          { formFooterY = 175; }
          redrawFlags |= 0x01;
        }
        // The right soft key returns to the main menu without saving.
        if (isKeyPressed(0x4000))
        {
          returning = true;
          beginLoading(3);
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
            playerName = nameBuffer.toString().trim();
            nickname = nicknameBuffer.toString().trim();
            personality = formPersonality;
            avatarPalette = formAvatar;
            badge = formBadge;
            difficultySetting = formDifficulty;
            // Saving the form starts a career, so the career and round records are written before
            // the map loads.
            hasCareer = true;
            saveProgress();
            saveStateRecord();
            saveProfile();
            beginLoading(1);
          }
          break;
        }
        else if (!isKeyPressed(0x120000) && (formRow == 0 || formRow == 1 ||
          !isKeyPressed(0x104)))
        {
          // Edit the value of the current row
          switch (formRow)
          {
            // Name rows edit with the keypad. 0x120000 (up or down) moves between rows, and on
            // rows 2..5 so does 0x104 (2 or 8).
            case 0:
              applyDigitKey(nameBuffer);
              break;
            case 1:
              applyDigitKey(nicknameBuffer);
              break;
            case 2:
              formPersonality = (byte) cycleIndex(formPersonality, 0, 2);
              break;
            case 3:
              formAvatar = (byte) cycleIndex(formAvatar, 0, 4);
              redrawFlags |= 0x01;
              break;
            case 4:
              formBadge = (byte) cycleIndex(formBadge, 0, 4);
              redrawFlags |= 0x01;
              break;
            case 5:
              formDifficulty = cycleIndex(formDifficulty, 0, 2);
              break;
          }
          formLeftArrow.update();
          formRightArrow.update();
        }
        else
        {
          // Move to the previous or next row
          if (isKeyPressed(0x20004))
          { 
            // 0x20004 is up or 2; any other row key moves down. Both wrap over rows 0..5.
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
          // A timer of 1 makes the next applyDigitKey end any pending multi-tap.
          repeatTimer = 1;
          redrawFlags |= 0xff;
        }
        lastKeyCode = 0;
        break;
      case 3:
        boolean bRedraw;
        if ((bRedraw = ((redrawFlags & 0xff) == 0xff)))
        {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 176, 195);
          drawBorder(screenGraphics, 0, 5, 176, 175);
          drawSoftKeys(screenGraphics);
          commonSprites.drawSprite(screenGraphics, 19, 12, 15, 0, 0, 0);
          commonSprites.drawSprite(screenGraphics, 20, 12, 128, 0, 0, 0);
        }
        screenGraphics.setClip(3, 8, 170, 169);
        // Top of area that can be redrawn
        int y = 24;
        String str = null;
        // Only the current row is redrawn unless the whole screen is.
        for (byte z = 0; z < 6; z++)
        {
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
              str = getText(4082 + formPersonality);
              break;
            case 3:
              // The avatar shows as n/5 and the badge as none or n/4.
              str = (formAvatar + 1) + "/" + 5;
              break;
            case 4:
              str = (formBadge == 0 ? getText(4081) :
							formBadge + "/" + 4);
              break;
            case 5:
              str = getText(8022 + formDifficulty);
              break;
          }
          titleFont.drawText(screenGraphics, getText(4074 + z), 7, y, 6);
          smallFont.drawText(screenGraphics, str, 128, y, 3);
          if (z == formRow)
          {
            if (formRow == 0 || formRow == 1)
            { paintCursor(screenGraphics, y); }
            else
            { paintFormArrows(screenGraphics, y); }
          }
          y += 19;
        }
        if ((redrawFlags & 0x01) == 0x01)
        {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(15, 132, 146, 48);
          characterSprites[0].setPalette(formAvatar);
          characterSprites[0].drawSprite(screenGraphics,
            0, 78, formFooterY, 0, 0, 0);
          characterSprites[0].drawSprite(screenGraphics,
            1, 98, formFooterY, 0, 0, 0);
          drawBadge(screenGraphics, formBadge, 78, formFooterY);
        }
        screenGraphics.setClip(0, 0, 176, 195);
        if (formRow == 6)
        {
          if (bRedraw)
          { drawHatching(screenGraphics); }
          paintDialog(screenGraphics);
        }
        break;
      case 0:
        // Entering copies the saved profile into the form.
        nameBuffer = new StringBuffer(playerName);
        nicknameBuffer = new StringBuffer(nickname);
        formPersonality = personality;
        formAvatar = avatarPalette;
        formBadge = badge;
        formDifficulty = difficultySetting;
        formRow = 0;
        repeatTimer = 0;
        repeatKeyCode = 0;
        tapCharIndex = 0;
        lastKeyCode = 0;
        formFooterY = 228;
        setSoftKeys(4003, 8000);
        break;
      case 1:
        characterSprites = null;
        badgeSprites = null;
        nicknameBuffer = null;
        nameBuffer = null;
        formRightArrow = formLeftArrow = null;
        break;
    }
  }
  
  /**
   * Apply key press to either name or nickname.
   * @param sb Name or nick name string
   */
  private static void applyDigitKey(StringBuffer sb)
  {
    repeatTimer--;
    if (repeatTimer == 0)
    {
      // Delay expired: the next press starts a new letter
      repeatKeyCode = 0;
      tapCharIndex = 0;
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
      if (((lastKeyCode == 5) || (lastKeyCode == 42)) && sb.length() < 8)
      {
        // Whitespace character
        sb.append(' ');
        return;
      }
      int c;
      // Multi-tap: pressing the same digit again cycles its letters
      if ((lastKeyCode == repeatKeyCode) && (lastKeyCode != 48))
      {
        c = repeatKeyCode - '0';
        if ((c < 0) || (c > 9))
        { return; }
        tapCharIndex++;
        if (tapCharIndex >= keypadChars[c].length)
        { tapCharIndex = 0; }
        sb.setCharAt(sb.length() - 1, keypadChars[c][tapCharIndex]);
      }
      else
      {
        repeatKeyCode = lastKeyCode;
        tapCharIndex = 0;
        c = repeatKeyCode - '0';
        if ((c < 0) || (c > 9))
        { return; }
        // Can have up to 8 letters for a name or nickname
        if (sb.length() < 8)
        {
          sb.append(keypadChars[c][tapCharIndex]);
        }
        else
        { sb.setCharAt(sb.length() - 1, keypadChars[c][tapCharIndex]); }
      }
      repeatTimer = 15;
    }
  }
  
  /**
   * @param baseY Y position of element
   */
  private static void paintFormArrows(Graphics g, int baseY)
  {
    // Takes SpriteSheet.maxLineWidth as the width of the value centred at x 128, so it must be called
    // right after that value is drawn.
    formLeftArrow.setPosition(128 - (SpriteSheet.maxLineWidth >> 1), baseY);
    formLeftArrow.draw(g);
    formRightArrow.setPosition(128 + (SpriteSheet.maxLineWidth >> 1), baseY);
    formRightArrow.draw(g);
  }
  
  /**
   * Paint text cursor after name or nickname.
   * @param g Graphics to paint to
   */
  private static void paintCursor(Graphics g, int y)
  {
    int x = 128 + (SpriteSheet.maxLineWidth >> 1) + 2;
    if ((repeatTimer > 0) || ((tickCount % 6) >= 3))
    {
      g.setColor(0xffffff);
      g.drawLine(x, y - 5, x, y + 4);
    }
  }
  
  /**
   * Cycle between moving forward and backwards.
   * @param i Current index
   * @param min Minimum value
   * @param max Maximum value
   * @return New index
   */
  private static int cycleIndex(int i, int min, int max)
  {
    // Move index backwards, wrap to the maximum if necessary
    if (isKeyPressed(262160) && --i < min)
    { i = max; }
    // Move forward, wrap to the minimum if necessary
    if (isKeyPressed(0x80040) && ++i > max)
    { i = min; }
    return i;
  }
  
  /**
   * Capitalize the first letter of each word in place.
   * @param sb String to edit and return
   */
  private static String capitalize(StringBuffer sb)
  {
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
  
  /**
   * @param phase 0 enter, 1 leave, 2 update, 3 paint
   */
  private static void introState(int phase)
  {
    switch (phase)
    {
      case 0:
        revealBottom = 54;
        revealTop = 54;
        setSubState((byte) 0);
        introIndex = 0;
        buildTitle();
        playTrack(29 + savedSection, -1);
        break;
      case 1:
        // Drops the portrait images on leaving so they can be reclaimed.
        if (opponentPortraits != null)
        {
          for (int x = 0; x < opponentPortraits.length; x++)
          {
            if (opponentPortraits[x] != null)
            { opponentPortraits[x] = null; }
          }
        }
        opponentPortraits = null;
        titleText = null;
        break;
      case 3:
        if ((0xff & redrawFlags) == 255 || activeSubState == 0)
        {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 176, 195);
          if (activeSubState == 1)
          {
            largeFont.drawTextAligned(screenGraphics, sectionName(savedSection), 88, 8, 3, 0);
            drawSoftKeys(screenGraphics);
          }
          // Only the revealed band of the background is drawn
          screenGraphics.setClip(0, revealTop, 176, revealBottom - revealTop + 1);
          screenGraphics.drawImage(bufferImage, 0, 0, 0);
          // Once the band opens above y 24, the portrait is kept inside y 25 to 85.
          if (revealTop < 24)
          { 
            screenGraphics.setClip(0, 25, 176, 61);
          }
          // Anchor 33 is HCENTER | BOTTOM, so the portrait is centred on shakeX with its bottom at y
          // 85.
          screenGraphics.drawImage(opponentPortraits[introIndex], shakeX, 85, 33);
          screenGraphics.setClip(0, 0, 176, 195);
        }
        if (activeSubState == 1)
        {
          boolean bPaintable = (((redrawFlags & 0x02) == 0x02));
          paintDialog(screenGraphics);
          if (bPaintable) 
          {
            smallFont.drawTextAligned(screenGraphics, titleText, 5, 101, 6, 0);
          }
        }
        break;
      case 2:
        updateSubState();
        switch (activeSubState)
        {
          case 0:
            // Widen the revealed band until it is fully open
            revealTop -= 10;
            revealBottom += 10;
            if (revealTop < 16)
            {
              revealTop = 15;
              revealBottom = 93;
              setSubState((byte) 1);
              setSoftKeys(4003, 0);
            }
            break;
          case 1:
            handleInput();
            if (isKeyPressed(0x208020))
            { 
              introIndex++;
              // Passing the last portrait leaves the sequence. Section 7 marks a return to the saved
              // section and match, and sections 3 and 6 lead to different screens.
              if (introIndex >= opponentPortraits.length)
              { 
                if (currentSection == 7)
                {
                  currentSection = savedSection;
                  currentMatch = savedMatch;
                  if (currentSection == 3)
                  { beginLoading(1); }
                  if (currentSection == 6)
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
                setSoftKeys(4003, 4002);
              }
            }
            else if (isKeyPressed(0x4000))
            {
              // Going back stops at the first portrait without wrapping. On portrait 0 the right soft
              // key is cleared.
              if (introIndex > 0)
              {
                introIndex--;
                setSoftKeys(4003, 
                  ((introIndex == 0) ? 0 : 4002));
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
        titleText = "^" + String.valueOf(0) + getText(4033 + readMatchSetting(currentSection, currentMatch, 6 + introIndex));

        String text = getText(2000 + (currentSection * 5 * 3 + currentMatch * 3 + introIndex));
        shakeX = 48 + 40 * introIndex;
        showDialog(text, 0, 101, 176, smallFont.lineSpacing * 3 + 32, 32, (byte) 0, 20);
        redrawFlags |= 255;
    }

    // Screen handlers take a phase: 0 enter, 1 leave, 2 update, 3 draw.
    private static void endingState(int phase)
    {
        if (phase == 2)
        {
            handleInput();

            // Input advances the dialog only once dialogOpenStep has reached 4. After step 4 it leaves
            // for state 13 or loader screen 3.
            if (dialogOpenStep >= 4 && isKeyPressed(2129952))
            {
                endingStep++;
                if (endingStep <= 4)
                {
                    showEndingStep(endingStep, false);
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
            if ((255 & redrawFlags) == 255)
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 195);
            }
            if ((2 & redrawFlags) == 2)
            {
                redrawFlags |= 255;
            }
            paintDialog(screenGraphics);
            if (redrawFlags != 0 && endingStep == 2)
            {
                screenGraphics.drawImage(prizeImage, 88, 58, 17);
                smallFont.drawText(screenGraphics, getText(8036), 88, 136, 33);
                return;
            }
        }
        else if (phase == 0)
        {
            setSoftKeys(4003, 0);
            playSound(39);
            tutorPortrait = 1;
            prizeImage = loadImage(67);
            prizesRevealed |= 16;
            saveProgress();
            showEndingStep((byte) 0, true);
            return;
        }
        else if (phase == 1)
        {
            setPortrait(0);
            tutorPortrait = 0;
            prizeImage = null;
        }
    }

    private static void showEndingStep(byte step, boolean start)
    {
        endingStep = step;

        if (step == 1)
        {
            setPortrait(tutorPortrait);
            showDialog(getText(6034), 0, 42, 176, 110, start ? 8 : 0, (byte) 0, 3);
        }
        if (step == 2)
        {
            setPortrait(0);
            showDialog(null, 0, 42, 176, 110, 0, (byte) 0, 0);
        }
        if (step == 0)
        {
            String text = collectReward();
            if (text == null)
            {
                showEndingStep((byte) 1, true);
                return;
            }
            setPortrait(tutorPortrait);
            showDialog(text, 0, 42, 176, 110, 8, (byte) 0, 3);
            saveProgress();
        }

        if (step == 3)
        {
            String text = getText(6035);
            text = formatText(text, new String[]
                    {
                        formatNumber(money), formatNumber(points)
                    });
            setPortrait(tutorPortrait);
            showDialog(text, 0, 42, 176, 110, start ? 8 : 0, (byte) 0, 3);
        }
        if (step == 4)
        {
            setPortrait(tutorPortrait);
            showDialog(getText(6036), 0, 42, 176, 110, 0, (byte) 0, 3);
        }
        redrawFlags |= 255;
    }

    private static void prizeRoomState(int phase)
    {
        if (phase == 2)
        {
            updateSubState();
            checkCheats();
            switch (activeSubState)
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
                    if (isKeyPressed(32768) && (prizesCashed & (1 << listIndex)) == 0)
                    {
                        shownMoney = money;
                        showPrizeStep((byte) 2);
                        return;
                    }
                    break;
                case 2:
                {
                    // The prize is cashed only once the animated counter reaches money plus the
                    // prize. Until then each frame only advances shownMoney.
                    int targetMoney = money + prizeTable[listIndex];
                    if (shownMoney >= targetMoney)
                    {
                        // The prize's bit in prizesCashed is what state 1 checks, so a prize can
                        // be cashed only once. listIndex indexes prizeTable, so it must stay
                        // within 0..4.
                        money += prizeTable[listIndex];
                        prizesCashed |= (1 << listIndex);
                        showPrizeStep((byte) 1);
                        saveProgress();
                        return;
                    }
                    // count the coins up by half the remaining gap each frame
                    int change = (targetMoney - shownMoney) >> 1;
                    // Adding 1 keeps the counter moving when the gap is 1, because 1 >> 1 is 0.
                    // For example, money of 0 and a prize of 500 give 251, 376, 439, and so on,
                    // then clamp to 500.
                    shownMoney += change + 1;
                    if (shownMoney > targetMoney)
                    {
                        shownMoney = targetMoney;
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
                fillTop(screenGraphics, 195);
                frameSprites.drawSprite(screenGraphics, 0, 0, 0, 0, 0, 0);
                frameSprites.drawSprite(screenGraphics, 1, 0, 195, 0, 0, 0);
                drawSoftKeys(screenGraphics);
                switch (activeSubState)
                {
                    case 0:
                        titleFont.drawTextAligned(screenGraphics, titleText, 17, menuTitleY, 20, 0);
                        drawItemList(screenGraphics);
                        break;
                    case 1:
                    case 2:
                        screenGraphics.drawImage(prizeImage, 88 - (prizeImage.getWidth() >> 1), prizeImageY, 0);
                        break;
                    default:
                        break;
                }
            }
            if ((activeSubState == 1 && redrawFlags != 0) || activeSubState == 2)
            {
                screenGraphics.setClip(0, prizeTextY, 176, largeFont.lineSpacing * 5);
                fillTop(screenGraphics, 195);
                largeFont.drawTextAligned(screenGraphics, formatText(titleText, new String[]
                            {
                                formatNumber(shownMoney)
                            }), 88, prizeTextY, 17, 0);
                screenGraphics.setClip(0, 0, 176, 195);
                return;
            }
        }
        else if (phase == 0)
        {
            openList(prizeTextIds, 17, 97, 20, prizeTextIds.length, 0, (byte) 0);
            layoutItems(true);

            // Entries whose bit is not set in prizesRevealed keep their place in the list but show a
            // masked label. Bit 4, set when the reward dialog opens, unlocks the fifth entry.
            for (int i = 0; i < listSize; i++)
            {
                if ((prizesRevealed & (1 << i)) == 0)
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
            prizeImage = null;
            titleText = null;
            returning = true;
        }
    }

    private static void showPrizeStep(byte state)
    {
        if (state == 0)
        {
            titleText = getText(8017);
            setSoftKeys(4008, 4002);
            prizeImage = null;
            System.gc();
        }
        else
        {
            if (prizeImage == null)
                prizeImage = loadImage(63 + listIndex);
            titleText = getText(8032 + listIndex) + '\n' + '$'
                + formatNumber(prizeTable[listIndex]) + '\n';

            titleText += "\n" + getText(4071);

            largeFont.measureText(titleText, -1, -1);
            // This centres the image, a 10 px gap and one text line around y 97, half the 195 px
            // play height. For example, an image height of 40 and a textHeight of 12 give 97 - 31
            // = 66, and the text then starts at 116.
            prizeImageY = 97 - ((prizeImage.getHeight() + SpriteSheet.textHeight + 10) >> 1);
            prizeTextY = prizeImageY + prizeImage.getHeight() + 10;
            shownMoney = money;
            setSoftKeys(4009, 4002);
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
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 195);
            logoAnimator.draw(screenGraphics);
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
            if (dialogOpenStep >= 4)
            {
                if (isKeyPressed(262160))
                    setAboutPage(aboutPage - 1);
                if (isKeyPressed(524352))
                    setAboutPage(aboutPage + 1);
                if (isKeyPressed(16384))
                {
                    // Back restores the previous screen and puts the selection on the About
                    // entry.
                    popState();
                    setScreen(menuScreen);
                    selectIndex(optionsAboutIndex);
                }

                leftArrow.update();
                rightArrow.update();
                return;
            }
            handleInput();
            return;
        }
        if (phase == 3)
        {
            if ((255 & redrawFlags) == 255)
            {
                screenGraphics.drawImage(bufferImage, 0, 0, 0);
                drawSoftKeys(screenGraphics);
            }
            if ((2 & redrawFlags) == 2)
            {
                paintDialog(screenGraphics);
                redrawFlags |= 255;
            }
            if (dialogOpenStep >= 4)
            {
                fillDialogBackground(screenGraphics, dialogLeft, 26, dialogWidth, 10);
                smallFont.drawTextAligned(screenGraphics, getText(8016), 88, 31, 3, 0);
                if (aboutPage > 0)
                    leftArrow.draw(screenGraphics);
                if (aboutPage < 9)
                    rightArrow.draw(screenGraphics);
                if (redrawFlags != 0)
                {
                    smallFont.drawText(screenGraphics, aboutText, 88, 104, 3);
                    return;
                }
            }
        }
        else if (phase == 0)
        {
            setAboutPage(0);

            showDialog(null, 0, 19, 176, 156, 8, (byte) 0, 0);
            setSoftKeys(0, 4002);
            smallFont.measureText(getText(8016), -1, -1);
            // The two arrows sit symmetrically around the 88 px centre, half the title width plus
            // 5 px on each side.
            int sz = (SpriteSheet.maxLineWidth >> 1) + 5;
            leftArrow.setPosition(88 - sz, 31);
            rightArrow.setPosition(88 + sz, 31);
            return;
        }
        else if (phase == 1)
        {
            aboutText = null;
        }
    }

    private static void setAboutPage(int page)
    {
        aboutPage = page;
        // The page is clamped to 0..9, so text ids run from 1000 to 1009. The arrows below are
        // hidden at either end.
        if (aboutPage >= 10)
            aboutPage = 10 - 1;
        if (aboutPage < 0)
            aboutPage = 0;
        aboutText = getText(1000 + aboutPage);
        aboutText = formatText(aboutText, new String[]
                {
                    String.valueOf(0), appVersion
                });

        redrawFlags |= 255;
    }

    private static void moreGamesState(int phase)
    {
        if (phase == 2)
        {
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

            if (LinkMenu.handleKey(key))
            {
                returning = true;
                beginLoading(3);
            }
            if (LinkMenu.selectedValue != null)
            {
                try
                {
                    midlet.platformRequest(LinkMenu.selectedValue);
                }
                catch (Exception e)
                {
                }
                LinkMenu.selectedValue = null;
                return;
            }
        }
        else if (phase == 3)
        {
            redrawFlags |= 255;
            LinkMenu.paint(screenGraphics);
            return;
        }
        else if (phase == 0)
        {
            loaderScreen = -1;
            if (showNewBadge)
            {
                showNewBadge = false;
                saveProfile();
            }
            titleText = getText(7000);
            LinkMenu.open(titleText);
        }
    }

    protected GameCanvas()
    {
        suspended = false;
        exitRequested = false;
        // midlet must already be set here. The render loop then runs on its own thread.
        appVersion = midlet.getAppProperty("MIDlet-Version");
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
                if (suspended)
                {
                    continue;
                }
                frameStartMs = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                // keep a frame at about 66 ms
                long sleepMs = 66L - (System.currentTimeMillis() - frameStartMs);
                if (sleepMs > 0L)
                {
                    Thread.sleep(sleepMs);
                }
            }
            catch (Exception e)
            {
            }
        }
        resetStateStack(-1);
        downArrow = null;
        upArrow = null;
        rightArrow = null;
        leftArrow = null;
        bufferImage = null;
        bufferGraphics = null;
        smallFont = null;
        largeFont = null;
        titleFont = null;
        dialogCorners = null;
        frameSprites = null;
        SpriteSheet.scratch = null;
        commonSprites = null;
        cards = null;
        release();
        System.gc();
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics graphics)
    {
        if (suspended)
        {
            return;
        }
        if (currentState != 1)
        {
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
            // The update phase runs before screenGraphics is assigned, so updates must not draw. The
            // draw phase then uses this frame's Graphics.
            updateKeys();
            dispatchStateEvent(currentState, 2);
            screenGraphics = graphics;
            dispatchStateEvent(currentState, 3);
            redrawFlags = 0;
            if (currentState == 4 || currentState == 7 || currentState == 10 || currentState == 13 || currentState == 6 || currentState == 9)
            {
                graphics.setClip(0, 0, 176, 205);
                graphics.setColor(13290186);
                graphics.drawLine(0, 0, 176, 0);
            }
        }
        catch (Exception e)
        {
        }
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
        if (!suspended)
        {
            suspended = true;
            resetSound();
        }
    }

    protected final void showNotify()
    {
        Thread.yield();
        suspended = false;
        redrawFlags |= 255;
        clearKeys();
        // In state 4 with no dialog open, a press and release of the 32768 key are injected
        // instead of resuming the screen.
        if (currentState == 4 && dialogClosed)
        {
            queueKeyEvent(32768, 1);
            queueKeyEvent(32768, 0);
        }
        if (currentState != 4)
        {
            dialogChoice = 1;
        }
        if (currentState == 5)
        {
            selectIndex(0);
        }
        // replaySound is skipped exactly in the two cases handled above: state 4 with no dialog
        // open, and state 5.
        if ((currentState != 4 || !dialogClosed) && currentState != 5)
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
        return soundIndex;
    }

    static Player getPlayer()
    {
        return musicPlayer;
    }

    static ByteArrayInputStream[] getSoundStreams()
    {
        return soundStreams;
    }

    static Player setPlayer(Player player)
    {
        GameCanvas.musicPlayer = player;
        return player;
    }

    static int setSoundIndex(int index)
    {
        GameCanvas.soundIndex = index;
        return index;
    }
}
