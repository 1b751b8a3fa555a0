/*
 * Turns a finished game's difficulty, time, hints and mistakes into the point breakdown.
 */
package com.example.sudoku.domain

data class ScoreBreakdown(
    val basePoints: Int,
    val timeBonus: Int,
    val hintPenalty: Int,
    val mistakePenalty: Int,
    val total: Int,
)

object ScoreCalculator {
    /**
     * 1000 points per level (BEGINNER 1000, EXPERT 5000), plus one point for every second under
     * 30 minutes, minus 100 per hint and 50 per mistake; the total never drops below 0.
     */
    fun calculate(difficulty: Difficulty, seconds: Int, hintsUsed: Int, mistakes: Int): ScoreBreakdown {
        val basePoints = (difficulty.ordinal + 1) * 1000
        // Example: BEGINNER in 600 s with 2 hints and 3 mistakes gives 1000 + 1200 - 200 - 150 =
        // 1850; at 2000 s the bonus is 0.
        val timeBonus = (1800 - seconds).coerceAtLeast(0)
        val hintPenalty = hintsUsed * 100
        val mistakePenalty = mistakes * 50
        return ScoreBreakdown(
            basePoints = basePoints,
            timeBonus = timeBonus,
            hintPenalty = hintPenalty,
            mistakePenalty = mistakePenalty,
            total = (basePoints + timeBonus - hintPenalty - mistakePenalty).coerceAtLeast(0),
        )
    }
}
