/*
 * Builds, solves and checks Sudoku boards of any GameType, stored as flat row-major arrays where 0
 * marks an empty cell. generate fills a complete board at random, then blanks cells while
 * countSolutions still finds exactly one solution, scores the result and keeps the best of its
 * attempts. Filling, solving, counting and scoring all use the same depth-first backtracking:
 * bestEmptyCell picks the most constrained cell and isAllowed checks row, column and box.
 * Overloads without a GameType pick it from the board size and return null, 0 or an empty set when
 * no type matches.
 */
package com.example.sudoku.domain

import kotlin.random.Random

object SudokuEngine {
    fun generate(
        difficulty: Difficulty,
        random: Random = Random.Default,
    ): GeneratedPuzzle = generate(difficulty, GameType.CLASSIC, random)

    fun generate(
        difficulty: Difficulty,
        gameType: GameType,
        random: Random = Random.Default,
    ): GeneratedPuzzle {
        // Higher levels evaluate several boards and keep the best candidate.
        val attempts = if (difficulty >= Difficulty.HARD) 3 else 1
        var best: GeneratedPuzzle? = null

        repeat(attempts) {
            val solution = IntArray(gameType.cellCount)
            // check throws IllegalStateException if random filling ever fails to complete the
            // board.
            check(fillBoard(solution, gameType, random))

            val puzzle = solution.copyOf()
            val indexes = puzzle.indices.shuffled(random)
            // Each shuffled index is followed by its point mirror, skipping cells already queued;
            // on an 81-cell board, index 10 pairs with 70, while centre index 40 mirrors itself
            // and appears once.
            val removalOrder = buildList {
                indexes.forEach { index ->
                    if (index !in this) {
                        add(index)
                        val mirror = gameType.cellCount - 1 - index
                        if (mirror != index) add(mirror)
                    }
                }
            }

            for (index in removalOrder) {
                // Removal stops once the clue count reaches the difficulty's target, but the
                // target may never be reached if every further removal breaks uniqueness.
                if (puzzle.count { it != 0 } <= difficulty.targetClues(gameType)) break
                val removed = puzzle[index]
                puzzle[index] = 0
                // A limit of 2 is enough to tell a unique puzzle from an ambiguous one; the cell
                // is restored when uniqueness would be lost.
                if (countSolutions(puzzle, gameType, limit = 2) != 1) puzzle[index] = removed
            }

            val candidate = GeneratedPuzzle(
                puzzle = puzzle.toList(),
                solution = solution.toList(),
                score = complexityScore(puzzle, gameType),
            )
            best?.let {
                val candidateClues = candidate.puzzle.count { value -> value != 0 }
                val bestClues = it.puzzle.count { value -> value != 0 }
                // Fewer clues win; solving complexity only breaks ties between
                // equally clued candidate boards.
                if (candidateClues > bestClues) return@repeat
                if (candidateClues == bestClues && candidate.score <= it.score) return@repeat
            }
            best = candidate
        }

        // attempts is at least 1 and the first candidate is always stored, so best is set here.
        return requireNotNull(best)
    }

    fun solve(values: List<Int>): List<Int>? {
        val gameType = inferGameType(values.size) ?: return null
        return solve(values, gameType)
    }

    fun solve(values: List<Int>, gameType: GameType): List<Int>? {
        if (values.size != gameType.cellCount) return null
        val board = values.toIntArray()
        // solveInternal fills the copied board in place and returns the first solution found by
        // trying values in ascending order.
        return if (solveInternal(board, gameType)) board.toList() else null
    }

    fun countSolutions(values: List<Int>, limit: Int = 2): Int {
        val gameType = inferGameType(values.size) ?: return 0
        return countSolutions(values.toIntArray(), gameType, limit)
    }

    fun countSolutions(values: List<Int>, gameType: GameType, limit: Int = 2): Int {
        if (values.size != gameType.cellCount) return 0
        return countSolutions(values.toIntArray(), gameType, limit)
    }

    fun validCandidates(board: List<Int>, index: Int): Set<Int> {
        val gameType = inferGameType(board.size) ?: return emptySet()
        return validCandidates(board, index, gameType)
    }

    fun validCandidates(board: List<Int>, index: Int, gameType: GameType): Set<Int> {
        // Filled cells, out-of-range indexes and size mismatches all yield no candidates.
        if (board.size != gameType.cellCount || index !in board.indices || board[index] != 0) {
            return emptySet()
        }
        return (1..gameType.size).filterTo(linkedSetOf()) { value ->
            board.isAllowed(index, value, gameType)
        }
    }

    fun conflictingCells(board: List<Int>): Set<Int> {
        val gameType = inferGameType(board.size) ?: return emptySet()
        return conflictingCells(board, gameType)
    }

    fun conflictingCells(board: List<Int>, gameType: GameType): Set<Int> {
        if (board.size != gameType.cellCount) return emptySet()
        val result = linkedSetOf<Int>()
        // For each index, the first group is row index and the second is column index.
        for (index in 0 until gameType.size) {
            markGroup(result, board, (0 until gameType.size).map { index * gameType.size + it })
            markGroup(result, board, (0 until gameType.size).map { it * gameType.size + index })
        }
        for (boxRow in 0 until gameType.size / gameType.boxRows) {
            for (boxColumn in 0 until gameType.size / gameType.boxColumns) {
                val block = buildList {
                    for (row in 0 until gameType.boxRows) {
                        for (column in 0 until gameType.boxColumns) {
                            // With 3x3 boxes on a 9-wide board, boxRow 1, boxColumn 2, row 0,
                            // column 0 gives (3 + 0) * 9 + 6 + 0 = 33.
                            add((boxRow * gameType.boxRows + row) * gameType.size + boxColumn * gameType.boxColumns + column)
                        }
                    }
                }
                markGroup(result, board, block)
            }
        }
        return result
    }

    /**
     * Every cell holding a non-zero value that appears more than once in the group is added, so
     * all copies of a duplicate are reported.
     */
    private fun markGroup(result: MutableSet<Int>, board: List<Int>, indexes: List<Int>) {
        indexes
            .groupBy { board[it] }
            .filterKeys { it != 0 }
            .filterValues { it.size > 1 }
            .values
            .forEach(result::addAll)
    }

    /**
     * Values are shuffled so each call yields a different full grid; a failed branch resets its
     * cell to 0 before the next value is tried.
     */
    private fun fillBoard(board: IntArray, gameType: GameType, random: Random): Boolean {
        val index = board.bestEmptyCell(gameType) ?: return true
        for (value in (1..gameType.size).shuffled(random)) {
            if (board.isAllowed(index, value, gameType)) {
                board[index] = value
                if (fillBoard(board, gameType, random)) return true
                board[index] = 0
            }
        }
        return false
    }

    private fun solveInternal(board: IntArray, gameType: GameType): Boolean {
        val index = board.bestEmptyCell(gameType) ?: return true
        for (value in 1..gameType.size) {
            if (board.isAllowed(index, value, gameType)) {
                board[index] = value
                if (solveInternal(board, gameType)) return true
                board[index] = 0
            }
        }
        return false
    }

    private fun countSolutions(board: IntArray, gameType: GameType, limit: Int): Int {
        // A board with no empty cell counts as exactly one solution.
        val index = board.bestEmptyCell(gameType) ?: return 1
        var count = 0
        for (value in 1..gameType.size) {
            if (board.isAllowed(index, value, gameType)) {
                board[index] = value
                // Passing limit - count lets deeper calls stop as soon as the overall total would
                // reach the limit.
                count += countSolutions(board, gameType, limit - count)
                // The cell is cleared before any return, so the caller's board is left unchanged;
                // generate depends on this because it passes its puzzle array directly.
                board[index] = 0
                if (count >= limit) return count
            }
        }
        return count
    }

    private fun complexityScore(source: IntArray, gameType: GameType): Int {
        // Work happens on a copy, so the generated puzzle keeps its blanks.
        val board = source.copyOf()
        var nodes = 0

        fun solve(): Boolean {
            val index = board.bestEmptyCell(gameType) ?: return true
            val candidates = (1..gameType.size).filter { board.isAllowed(index, it, gameType) }
            // The cost grows with the square of the branching: a cell with 3 candidates adds 1 + 9
            // = 10, and each wrong guess undone below adds 25 more.
            nodes += 1 + candidates.size * candidates.size
            for (value in candidates) {
                board[index] = value
                if (solve()) return true
                board[index] = 0
                nodes += 25
            }
            return false
        }

        solve()
        return nodes
    }

    private fun IntArray.bestEmptyCell(gameType: GameType): Int? {
        var bestIndex: Int? = null
        // Starting above the maximum candidate count lets any empty cell win the first comparison.
        var bestCount = gameType.size + 1
        for (index in indices) {
            if (this[index] != 0) continue
            val count = (1..gameType.size).count { value -> isAllowed(index, value, gameType) }
            if (count < bestCount) {
                bestCount = count
                bestIndex = index
                // A count of 0 returns at once, so callers reach a dead end immediately: their
                // value loop finds nothing allowed and they backtrack.
                if (count <= 1) return index
            }
        }
        return bestIndex
    }

    private fun IntArray.isAllowed(
        index: Int,
        value: Int,
        gameType: GameType,
    ): Boolean {
        // Row-major layout: on a 9-wide board, index 40 is row 4, column 4.
        val row = index / gameType.size
        val column = index % gameType.size
        for (cell in 0 until gameType.size) {
            if (this[row * gameType.size + cell] == value) return false
            if (this[cell * gameType.size + column] == value) return false
        }
        // Integer division rounds down to the box origin, so row 4 with 3-row boxes starts at row
        // 3.
        val boxRow = row / gameType.boxRows * gameType.boxRows
        val boxColumn = column / gameType.boxColumns * gameType.boxColumns
        for (cellRow in boxRow until boxRow + gameType.boxRows) {
            for (cellColumn in boxColumn until boxColumn + gameType.boxColumns) {
                if (this[cellRow * gameType.size + cellColumn] == value) return false
            }
        }
        return true
    }

    private fun List<Int>.isAllowed(
        index: Int,
        value: Int,
        gameType: GameType,
    ): Boolean = toIntArray().isAllowed(index, value, gameType)

    private fun inferGameType(cellCount: Int): GameType? =
        GameType.entries.firstOrNull { it.cellCount == cellCount }
}
