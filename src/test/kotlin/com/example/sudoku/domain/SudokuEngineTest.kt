/*
 * Tests SudokuEngine on generated puzzles and on a hand-built 6x6 board. Generation runs for every
 * game type at two levels with a fixed seed, so any failure repeats. The board test pins conflict
 * and candidate rules for rows, columns and 2x3 boxes. A board of the wrong size must give empty
 * or null results instead of throwing.
 */
package com.example.sudoku.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class SudokuEngineTest {
    @Test
    fun generatedPuzzlesHaveOneConsistentSolutionWithinTheTarget() {
        for (type in GameType.entries) {
            for (level in listOf(Difficulty.BEGINNER, Difficulty.HARD)) {
                val generated = SudokuEngine.generate(level, type, Random(7))
                assertTrue(generated.solution.all { it in 1..type.size })
                assertEquals(emptySet<Int>(), SudokuEngine.conflictingCells(generated.solution, type))
                // Each clue must equal the solution's digit in that cell, and 0 marks an empty
                // cell.
                assertTrue(generated.puzzle.indices.all { generated.puzzle[it] in setOf(0, generated.solution[it]) })
                // Exactly one solution is what lets solve, on the next line, be expected to return
                // the generated solution itself.
                assertEquals(1, SudokuEngine.countSolutions(generated.puzzle, type))
                assertEquals(generated.solution, SudokuEngine.solve(generated.puzzle))
                assertTrue(generated.puzzle.count { it != 0 } <= level.targetClues(type))
            }
        }
    }

    @Test
    fun conflictsAndCandidatesFollowRowsColumnsAndBoxes() {
        val board = MutableList(36) { 0 }
        board[0] = 1 // row 0, column 0
        board[8] = 1 // row 1, column 2: same 2x3 box as cell 0
        board[33] = 2 // row 5, column 3
        // Cells 0 and 8 share only their box, so both are flagged, while the 2 at 33 clashes with
        // nothing.
        assertEquals(setOf(0, 8), SudokuEngine.conflictingCells(board))
        // Cell 3 sees the 1s in its row and the 2 in its column; cell 0 is filled.
        assertEquals(setOf(3, 4, 5, 6), SudokuEngine.validCandidates(board, 3))
        assertEquals(emptySet<Int>(), SudokuEngine.validCandidates(board, 0))

        val wrongSize = List(40) { 0 }
        assertNull(SudokuEngine.solve(wrongSize))
        assertEquals(0, SudokuEngine.countSolutions(wrongSize))
        assertEquals(emptySet<Int>(), SudokuEngine.conflictingCells(wrongSize))
        assertEquals(emptySet<Int>(), SudokuEngine.validCandidates(wrongSize, 0))
    }
}
