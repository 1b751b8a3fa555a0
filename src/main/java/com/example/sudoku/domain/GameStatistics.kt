/*
 * Holds running play totals and fastest times per difficulty, with mini-board records kept in a
 * separate map.
 */
package com.example.sudoku.domain

data class GameStatistics(
    val gamesPlayed: Int = 0,
    val gamesWon: Int = 0,
    val totalWinningTimeSeconds: Long = 0L,
    val totalHints: Int = 0,
    val automaticNotesWins: Int = 0,
    val fastestTimes: Map<Difficulty, Long> = emptyMap(),
    val miniFastestTimes: Map<Difficulty, Long> = emptyMap(),
) {
    /**
     * Integer division drops the remainder, and with no wins it returns 0 rather than dividing by
     * zero.
     */
    val averageTimeSeconds: Long
        get() = if (gamesWon == 0) 0L else totalWinningTimeSeconds / gamesWon
}
