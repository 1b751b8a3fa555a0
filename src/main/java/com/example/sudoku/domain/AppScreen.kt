/*
 * Screens SudokuApp switches between; state.screen always holds exactly one.
 */
package com.example.sudoku.domain

enum class AppScreen {
    MENU,
    GAME,
    SETTINGS,
    LEADERBOARD,
    STATISTICS,
}
