/*
 * Captures one game's puzzle, solution, current board, notes and timers so play can be resumed.
 */
package com.example.sudoku.domain

import java.util.UUID

data class SavedGame(
    val completionId: String = UUID.randomUUID().toString(),
    val difficulty: Difficulty,
    val gameType: GameType = GameType.CLASSIC,
    val puzzle: List<Int>,
    val solution: List<Int>,
    val board: List<Int>,
    val notes: Map<Int, Set<Int>> = emptyMap(),
    val history: List<MoveSnapshot> = emptyList(),
    val selectedCell: Int? = null,
    val elapsedBeforeRunMs: Long = 0L,
    val runningSinceEpochMs: Long? = System.currentTimeMillis(),
    val hintAvailableAtEpochMs: Long = 0L,
    val hintsUsed: Int = 0,
    val mistakes: Int = 0,
    val automaticNotesUsed: Boolean = false,
    val automaticNotesAvailableAtStart: Boolean = false,
    val noteMode: Boolean = false,
    val completed: Boolean = false,
) {
    /**
     * Indexes whose puzzle value is nonzero count as fixed; the set is rebuilt on every access.
     */
    val fixedCells: Set<Int> get() = puzzle.indices.filterTo(mutableSetOf()) { puzzle[it] != 0 }

    /**
     * Adds banked time to the open run. A null start adds nothing, and a clock before the start
     * adds 0: banked 5000, start 1000, now 3000 gives 7000.
     */
    fun elapsedMs(now: Long = System.currentTimeMillis()): Long =
        elapsedBeforeRunMs + (runningSinceEpochMs?.let { (now - it).coerceAtLeast(0L) } ?: 0L)
}
