/**
 * Computer player: marks the nodes it may play and scores each candidate move
 * with randomly enabled, level-dependent goals.
 */
public final class MoveSolver {

    // Random percentage thresholds for each goal flag, seven per level.
    private static final byte[] chanceTable = {
        0, 30, 30, 30, 20, 70, 0,
        40, 50, 60, 60, 50, 90, 40,
        100, 100, 90, 100, 90, 100, 100,
    };

    /**
     * Checked against -1 below to choose the default name instead of a looked-up one.
     */
    public byte type;       // -1 for the player, else the opponent type
    public byte level;
    public String name;
    public Board board;
    public int score;
    public int totalScore;
    public byte side;

    /**
     * Both counters start at zero; markCandidates treats every solver having no points as the
     * first move of the game.
     */
    public MoveSolver(byte solverType, byte solverLevel) {
        type = solverType;
        name = solverType == -1 ? GameCanvas.playerName : GameCanvas.getText(4033 + solverType);
        level = solverLevel;
        totalScore = 0;
        score = 0;
    }

    // Returns the node with matching values that has the highest value.
    public final Node findBest() {
        Node nodeWithHighestValue = null;
        Node node = board.head;

        // The loop reads board.head before testing it, so the board needs at least one node.
        do {
            // Only doubles qualify; a later double replaces the kept one only with a strictly
            // higher value, so ties keep the earlier node.
            if (node.valueA == node.valueB
                && (nodeWithHighestValue == null || node.valueA > nodeWithHighestValue.valueA))
                nodeWithHighestValue = node;
        } while ((node = node.next) != null);

        return nodeWithHighestValue;
    }

    // Sets each node's mark to the lanes it can be played on; returns whether any node was marked.
    public final boolean markCandidates() {
        boolean marked = false;
        // Bit i of this mask allows play on lane i; 0xFF marks a node as playable anywhere.
        int allowedLanes = GameCanvas.getPlayableLaneMask();

        Node node = board.head;
        if (GameCanvas.centreTile == null) {
            // Highest-value double for the first move of the game
            Node best = findBest();
            // Stays 1 only while no solver has any points.
            int playsFirst = 1;
            for (int i = 0; i < GameCanvas.playerCount; i++) {
                if (GameCanvas.players[i].totalScore > 0) {
                    playsFirst = 0;
                    break;
                }
            }

            for (; node != null; node = node.next) {
                node.mark = 0;
                // On the opening move, with the variant's moveRules column 0 at zero, only the highest double is
                // playable; if there is no double, nothing is marked.
                if (playsFirst != 0
                    && GameCanvas.moveRules[GameCanvas.ruleVariant][0] == 0) {
                    if (node != best) continue;
                    node.mark |= 0xFF;
                } else if (GameCanvas.ruleVariant == 6) {
                    // Variant 6 may only open with doubles.
                    if (node.valueA != node.valueB) continue;
                    node.mark |= allowedLanes;
                } else {
                    node.mark |= 0xFF;
                }
                marked = true;
            }
        }
        else {
            // Mark every node that can be played
            for (; node != null; node = node.next) {
                node.mark = 0;
                // Wild tiles count as playable on every lane without the touch test.
                if (GameCanvas.isWildTile(node)) {
                    marked = true;
                    node.mark |= 0xFF;
                    continue;
                }

                // A node gets a lane bit only when that lane is allowed and either of its values
                // touches the lane's open end.
                for (int i = 0; i < GameCanvas.laneCount; i++) {
                    if ((allowedLanes & (1 << i)) != 0
                        && (GameCanvas.pipsMatch(node.valueA, GameCanvas.laneEnds[i])
                            || GameCanvas.pipsMatch(node.valueB, GameCanvas.laneEnds[i]))) {
                        marked = true;
                        node.mark |= (1 << i);
                    }
                }
            }
        }

        return marked;
    }

    // Scores every candidate move with the current level's goal-biased random flags and returns the best node.
    public final Node chooseMove() {
        Node best = null;
        byte bestLane = -1;
        int bestScore = Integer.MIN_VALUE;
        byte[] ends = GameCanvas.laneEnds;
        // Current level's moods
        boolean blockOpponents = rollChance((byte) 0);
        boolean achieveHighestTotal = rollChance((byte) 1);
        boolean preferDoubles = rollChance((byte) 2);
        boolean matchForNeighbors = rollChance((byte) 3);
        boolean saveWildTiles = rollChance((byte) 4);
        boolean aimForPoints = rollChance((byte) 5);
        // The seventh roll is unused but still draws a random number.
        rollChance((byte) 6);

        Node node = board.head;
        while (node != null) {
            // Only the low eight bits hold lane flags.
            if ((node.mark & 255) == 0) {
                node = node.next;
                continue;
            }

            // Evaluate score if we play each of its marked sides
            for (byte lane = 0; lane < GameCanvas.laneCount; lane++) {
                if ((node.mark & (1 << lane)) == 0)
                    continue;

                // Each node and lane pair is scored separately, so one node can win through any of
                // its sides.
                int moveScore = 0;
                // Save the lane end before simulating the move
                byte savedEnd = ends[lane];
                // Simulate playing on the node
                ends[lane] = ends[lane] == node.valueA ? node.valueB : node.valueA;

                if (blockOpponents) {
                    if (GameCanvas.isSeatBlocked(1))
                        moveScore += 10;

                    // These extra checks apply only with four solvers, and are gated by level, so
                    // level 0 gets only the first bonus.
                    if (GameCanvas.playerCount == 4) {
                        if (level >= 1) {
                            if (GameCanvas.isSeatBlocked(-1))
                                moveScore += 2;
                        }

                        if (level >= 2) {
                            if (GameCanvas.isSeatBlocked(2)) {
                                if (GameCanvas.teamPlay)
                                    moveScore -= 5;
                                else
                                    moveScore += 5;
                            }
                        }
                    }
                }

                if (preferDoubles) {
                    if (node.valueA == node.valueB)
                        moveScore += 10;
                }

                // One point for every other node sharing a value with this one
                if (matchForNeighbors) {
                    Node it = board.head;
                    while (it != null) {
                        if (it != node
                            && (it.valueA == node.valueA
                                || it.valueB == node.valueA
                                || it.valueA == node.valueB
                                || it.valueB == node.valueB)) {
                            moveScore++;
                        }
                        it = it.next;
                    }
                }

                if (saveWildTiles) {
                    // Consider wild tiles bad
                    if (GameCanvas.isWildTile(node))
                        moveScore -= 10;
                }

                if (aimForPoints)
                    moveScore += GameCanvas.scoreLaneEnds(ends, node, lane);

                // Doubles get a large bonus with more than two lanes unless the centre tile is a double
                if (GameCanvas.laneCount > 2
                    && node.valueA == node.valueB
                    && (GameCanvas.centreTile == null || GameCanvas.centreTile.valueA != GameCanvas.centreTile.valueB))
                    moveScore += 100;

                // Random bonus in eight-lane mode when the lane is still empty
                if (GameCanvas.laneCount == 8
                    && GameCanvas.lanes[lane].size == 0)
                    moveScore += 10 * GameCanvas.randomRange(5, 10);

                // Reset to original value
                ends[lane] = savedEnd;

                // Ties prefer the larger pip total when that goal is on, and otherwise keep or
                // replace at random.
                if (moveScore > bestScore || (moveScore == bestScore && achieveHighestTotal
                        && best.valueA + best.valueB < node.valueA + node.valueB)
                    || (moveScore == bestScore && GameCanvas.randomRange(0, 1) == 0)
                ) {
                    best = node;
                    bestScore = moveScore;
                    bestLane = lane;
                }
            }

            node = node.next;
        }

        // Remember the chosen lane in the node's mark
        if (best != null)
            best.mark = bestLane;

        return best;
    }

    /**
     * Reads entry level * 7 + goal; for example level 1, goal 2 reads index 9, giving 60.
     * Level must be 0 to 2 to stay inside the 21 entries.
     */
    private boolean rollChance(byte goal) {
        if (GameCanvas.randomRange(0, 100) < chanceTable[level * 7 + goal])
            return true;
        else
            return false;
    }
}
