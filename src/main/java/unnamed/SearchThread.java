/*
 * Chooses the computer's move by iterative-deepening alpha-beta search on a worker thread.
 * findBestMove starts the worker, waits up to the difficulty time limit on
 * ChessGameCanvas.moveThread, then sets stopped and joins; run keeps deepening and keeps the last
 * completed root result. Each search step pushes a move onto the shared UndoHistory before
 * recursing and pops it on every exit path, including interruption, so the history matches
 * position between calls. Scores are shorts where 32767 and -32768 are returned for positions with
 * no legal moves while in check.
 */
package unnamed;

public final class SearchThread implements Runnable {

    private int timeLimit;
    public ChessBoard position;
    public UndoHistory board;
    public boolean isMaximizing;
    public int depth;
    public long nodeCount;
    private volatile Thread worker;
    /**
     * Checked in every move loop of the search; once true, any depth beyond 1 aborts with
     * InterruptedException.
     */
    private volatile boolean stopped;
    private Slot bestMove = null;
    private MoveGenerator moveGenerator;
    private Evaluator evaluator;


    public SearchThread(UndoHistory board, ChessBoard position, boolean isMaximizing) {
        this.board = board;
        this.position = position;
        this.isMaximizing = isMaximizing;
        this.timeLimit = ((ChessGameCanvas)GameMain.instance).getDifficultyTime();

        this.moveGenerator = new MoveGenerator(board);
        this.evaluator = new Evaluator(board, moveGenerator);
        // The generator uses the evaluator as its checker, and both work on the same board
        // history.
        moveGenerator.checker = evaluator;
    }

    /**
     * Depth 1 is never interrupted, so a first result exists whenever the root has a move scoring
     * inside the window. An interrupted depth is discarded by keeping the previous bestMove; the
     * loop ends when stopped, or when bestMove is still null after a completed depth.
     */
    public final void run() {
        Slot bestSlot;

        depth = 0;
        while(true) {
            depth++;
            bestSlot = null;
            try {
                bestSlot = searchRoot(isMaximizing);
            } catch (InterruptedException e) {
                // Leaves depth at the last fully searched level.
                depth--;
            }

            if(bestSlot != null) {
                bestMove = bestSlot;
            }

            if(stopped || bestMove == null) {
                break;
            }
        }

    }

    /**
     * The maximizing root starts with alpha -32768 and only raises it; a move scoring 32767 ends
     * the loop early since nothing can beat it. The minimizing branch mirrors this with beta.
     * Returns null when there are no moves or, for max, when every move scores -32768.
     */
    private Slot searchRoot(boolean isMax) throws InterruptedException {
        Slot bestMove;
        short alpha = -32768;
        short beta = 32767;
        int bestIndex = -1;
        short score = 0;
        Connection2[] moves = moveGenerator.generate(position, isMax);
        int i;
        if(isMax) {
            for(i = 0; i < moves.length; i++) {
                if(stopped && depth > 1) {
                    throw new InterruptedException("Search interrupted at depth " + depth);
                }

                // Push before recursing and pop on every path out, including the rethrow below, so
                // the history stays aligned with position.
                board.push(moves[i]);
                try {
                    score = alphaBeta(moves[i], position.withMove(moves[i]), false, 1, alpha, (short)32767);
                } catch(InterruptedException e) {
                    board.pop();
                    throw e;
                }

                if(score > alpha) {
                    alpha = score;
                    bestIndex = i;
                }

                if(alpha >= 32767) {
                    board.pop();
                    break;
                }

                board.pop();
            }

            if(bestIndex != -1) {
                bestMove = new Slot(moves[bestIndex], alpha);
            } else {
                return null;
            }
        } else {
            for(i = 0; i < moves.length; i++) {
                if(stopped && depth > 1) {
                    throw new InterruptedException("Search interrupted at depth " + depth);
                }

                board.push(moves[i]);
                try {
                    score = alphaBeta(moves[i], position.withMove(moves[i]), true, 1, (short)-32768, beta);
                } catch(InterruptedException e) {
                    board.pop();
                    throw e;
                }

                if(score < beta) {
                    beta = score;
                    bestIndex = i;
                }

                if(beta <= -32768) {
                    board.pop();
                    break;
                }

                board.pop();
            }

            if(bestIndex != -1) {
                bestMove = new Slot(moves[bestIndex], beta);
            } else {
                return null;
            }
        }

        return bestMove;
    }

    /**
     * The max side returns currentAlpha, which stays the incoming alpha when no child beats it;
     * the min side does the same with beta. With no legal moves the side to move gets -32768 for
     * max or 32767 for min when in check, and 0 otherwise. Leaves increment nodeCount and always
     * evaluate with isMaximizing, not the side to move.
     */
    private final short alphaBeta(Connection2 move, ChessBoard position, boolean isMax, int ply, short alpha, short beta) throws InterruptedException {
        short currentAlpha;
        int i;
        int moveIndex;
        // keeps searching below the depth limit while the move leaves the opponent in check
        if(ply < depth || move.crossed && move instanceof ByteEntry && evaluator.isInCheck(position, isMax)) {
            Connection2[] moves = moveGenerator.generate(position, isMax);
            currentAlpha = alpha;
            short currentBeta = beta;
            i = -1;
            if(isMax) {
                for(moveIndex = 0; moveIndex < moves.length; moveIndex++) {
                    if(stopped && depth > 1) {
                        throw new InterruptedException("Search interrupted at depth " + depth);
                    }

                    board.push(moves[moveIndex]);
                    short score;
                    try {
                        score = alphaBeta(moves[moveIndex], position.withMove(moves[moveIndex]), false, ply + 1, currentAlpha, currentBeta);
                    } catch(InterruptedException e) {
                        board.pop();
                        throw e;
                    }

                    if(score > currentAlpha) {
                        currentAlpha = score;
                        i = moveIndex;
                    }

                    // Cut-off: once currentAlpha reaches currentBeta, the remaining moves cannot
                    // change the value the caller will use.
                    if(currentAlpha >= currentBeta) {
                        board.pop();
                        break;
                    }

                    board.pop();
                }

                if(i == -1 && moves.length == 0) {
                    if(evaluator.isInCheck(position, isMax)) {
                        return -32768;
                    }

                    return 0;
                } else {
                    return currentAlpha;
                }
            } else {
                for(moveIndex = 0; moveIndex < moves.length; moveIndex++) {
                    if(stopped && depth > 1) {
                        throw new InterruptedException("Search interrupted at depth " + depth);
                    }

                    board.push(moves[moveIndex]);

                    short score;
                    try {
                        score = alphaBeta(moves[moveIndex], position.withMove(moves[moveIndex]), true, ply + 1, currentAlpha, currentBeta);
                    } catch(InterruptedException e) {
                        board.pop();
                        throw e;
                    }

                    if(score < currentBeta) {
                        currentBeta = score;
                        i = moveIndex;
                    }

                    if(currentBeta <= currentAlpha) {
                        board.pop();
                        break;
                    }

                    board.pop();
                }

                if(i == -1 && moves.length == 0) {
                    if(evaluator.isInCheck(position, isMax)) {
                        return 32767;
                    }

                    return 0;
                } else {
                    return currentBeta;
                }
            }
        } else {
            ++nodeCount;
            return evaluator.evaluate(position, isMaximizing);
        }
    }

    /**
     * Accepts the user's move only if it matches one generated for the side opposite the computer
     * in the current position; a rejection is logged.
     */
    public final boolean validateUserPly(Connection2 move) {
        Connection2[] moves = moveGenerator.generate(position, !isMaximizing);

        for(int i = 0; i < moves.length; ++i) {
            if(moves[i].matches(move)) {
                return true;
            }
        }

        DebugLog.addMessage("validateUserPly() return false");
        return false;
    }

    /**
     * Returns 2 for threefold repetition, a move counter of exactly 50, or when isDrawByMaterial
     * holds for both colours. Otherwise it checks the side given by isUserTurn: in check gives 3
     * with moves and 4 without, not in check gives 1 with moves and 2 without.
     */
    public final byte getGameStatus(boolean isUserTurn) {
        if(position.isThreefoldRepetition()) {
            return 2;
        } else if(position.moveCounter == 50) {
            return 2;
        } else if(position.isDrawByMaterial(true) && position.isDrawByMaterial(false)) {
            return 2;
        } else {
            boolean inCheck = evaluator.isInCheck(position, isUserTurn);
            boolean anyMoves = moveGenerator.generate(position, isUserTurn).length > 0;
            if(inCheck) {
                return anyMoves ? (byte)3 : (byte)4;
            } else {
                return anyMoves ? (byte)1 : (byte)2;
            }
        }
    }

    /**
     * Blocks the caller for up to timeLimit milliseconds unless moveThread is notified earlier;
     * join then waits for the running depth to stop at its next check. Returns null when no move
     * was found.
     */
    public final Connection2 findBestMove() {
        bestMove = null;
        startWorker();
        try {
            synchronized (ChessGameCanvas.moveThread) {
                ChessGameCanvas.moveThread.wait(timeLimit);
            }
        } catch (java.lang.InterruptedException e) {}
        stopped = true;
        try {
            worker.join();
        } catch (java.lang.InterruptedException e) {}
        worker = null;

        if(bestMove != null) {
            return bestMove.move;
        } else {
            return null;
        }
    }

    /**
     * A worker still referenced is not restarted; findBestMove clears the reference after join so
     * the next call starts a new thread.
     */
    private void startWorker() {
        if (worker == null) {
            stopped = false;
            worker = new Thread(this);
            worker.start();
        }
    }
}
