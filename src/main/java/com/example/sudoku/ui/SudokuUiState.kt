/*
 * A single immutable snapshot of everything the UI draws, which SudokuApp collects from the view
 * model's state flow and recomposes from.
 */
package com.example.sudoku.ui

import com.example.sudoku.data.LeaderboardEntry
import com.example.sudoku.data.OnlineSession
import com.example.sudoku.domain.AppScreen
import com.example.sudoku.domain.GameStatistics
import com.example.sudoku.domain.LeaderboardFilters
import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.ScoreBreakdown
import com.example.sudoku.domain.Settings

data class SudokuUiState(
    val loading: Boolean = true,
    val screen: AppScreen = AppScreen.MENU,
    val settings: Settings = Settings(),
    val statistics: GameStatistics = GameStatistics(),
    val game: SavedGame? = null,
    val generating: Boolean = false,
    val scorePreview: ScoreBreakdown? = null,
    val lastUpdatedMs: Long = System.currentTimeMillis(),
    val onlineSession: OnlineSession? = null,
    val guestMode: Boolean = false,
    val authenticating: Boolean = false,
    val statusMessage: String? = null,
    val leaderboardFilters: LeaderboardFilters = LeaderboardFilters(),
    val leaderboardEntries: List<LeaderboardEntry> = emptyList(),
    val leaderboardLoading: Boolean = false,
) {
    /**
     * Rounded up and never below 0: 1 ms left shows 1, a past cooldown shows 0.
     */
    val hintSecondsRemaining: Int
        get() = game?.let { ((it.hintAvailableAtEpochMs - lastUpdatedMs + 999) / 1000).coerceAtLeast(0).toInt() } ?: 0
}
