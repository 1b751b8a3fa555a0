/*
 * Checks worked scores: medium at 100 seconds with one hint and two mistakes gives 3000 + 1700 −
 * 100 − 100 = 4500, and large penalties floor the total at zero.
 */
package com.example.sudoku.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ScoreCalculatorTest {
    @Test
    fun scoreAddsLevelAndTimeBonusLessPenaltiesNeverBelowZero() {
        assertEquals(ScoreBreakdown(3000, 1700, 100, 100, 4500), ScoreCalculator.calculate(Difficulty.MEDIUM, 100, 1, 2))
        assertEquals(0, ScoreCalculator.calculate(Difficulty.BEGINNER, 4000, 10, 2).total)
    }
}
