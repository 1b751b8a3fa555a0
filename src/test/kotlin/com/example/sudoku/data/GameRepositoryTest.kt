/*
 * Checks that a SavedGame written by one GameRepository reads back equal from a second
 * GameRepository built on the same Robolectric application, so the game must be kept beyond the
 * first instance's memory. Every field is set, including nested notes and a history snapshot, so
 * any field dropped or altered on the way fails the equality check.
 */
package com.example.sudoku.data

import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType
import com.example.sudoku.domain.MoveSnapshot
import com.example.sudoku.domain.SavedGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameRepositoryTest {
    @Test
    fun gameIsSavedAndLoadedWhole() {
        val repository = GameRepository(RuntimeEnvironment.getApplication())
        // A fresh Robolectric application starts with nothing saved, so loadGame must give null
        // before the first save.
        assertNull(repository.loadGame())
        val game = SavedGame(
            difficulty = Difficulty.HARD,
            gameType = GameType.MINI,
            puzzle = List(36) { if (it < 6) it + 1 else 0 },
            solution = List(36) { it % 6 + 1 },
            board = List(36) { if (it < 7) it % 6 + 1 else 0 },
            notes = mapOf(7 to setOf(2, 3), 20 to setOf(5)),
            history = listOf(MoveSnapshot(List(36) { 0 }, mapOf(7 to setOf(2)))),
            selectedCell = 7,
            elapsedBeforeRunMs = 42_000L,
            runningSinceEpochMs = null,
            hintAvailableAtEpochMs = 1_000L,
            hintsUsed = 1,
            mistakes = 2,
            automaticNotesAvailableAtStart = true,
        )
        repository.saveGame(game)
        assertEquals(game, GameRepository(RuntimeEnvironment.getApplication()).loadGame())
    }
}
