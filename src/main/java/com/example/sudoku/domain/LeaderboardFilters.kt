/*
 * Type and level a leaderboard query asks for; starts classic beginner.
 */
package com.example.sudoku.domain

data class LeaderboardFilters(
    val gameType: GameType = GameType.CLASSIC,
    val difficulty: Difficulty = Difficulty.BEGINNER,
)
