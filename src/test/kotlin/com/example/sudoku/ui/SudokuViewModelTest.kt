/*
 * Drives SudokuViewModel in a Robolectric application against a local LeaderboardServer, with a
 * new expert mini game per test. Each test reads the state's game after every call to check
 * placement, mistakes, notes, erase and undo, hints, pausing and completion. Setup order matters:
 * the server starts first, so the sudoku.apiBaseUrl property it sets is in place before the view
 * model exists. The main looper is then idled so anything startNewGame queued on it has run before
 * a test reads the game.
 */
package com.example.sudoku.ui

import android.os.Looper
import com.example.sudoku.data.GameRepository
import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType
import com.example.sudoku.domain.ScoreCalculator
import com.example.sudoku.domain.Settings
import com.example.sudoku.domain.SudokuEngine
import com.example.sudoku.host.LeaderboardServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SudokuViewModelTest {
    private lateinit var server: LeaderboardServer
    private lateinit var viewModel: SudokuViewModel
    /**
     * This is read anew on each use, so it always shows the latest state, and the !! assumes a
     * game has started.
     */
    private val game get() = viewModel.state.value.game!!

    @Before
    fun startGame() {
        server = LeaderboardServer.start()
        viewModel = SudokuViewModel(RuntimeEnvironment.getApplication())
        viewModel.startNewGame(GameType.MINI, Difficulty.EXPERT)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stopServer() = server.stop()

    private fun emptyCells() = game.board.indices.filter { game.board[it] == 0 }

    @Test
    fun rightDigitIsPlacedAndWrongDigitCountsAMistake() {
        val cell = emptyCells().first()
        val right = game.solution[cell]
        viewModel.selectCell(cell)
        // right % 6 + 1 is the next digit in the cycle and never right itself: for right = 6 it
        // gives 1, and for 3 it gives 4.
        viewModel.enterNumber(right % 6 + 1)
        assertEquals(right % 6 + 1, game.board[cell])
        // A wrong digit is still placed, and it counts one mistake.
        assertEquals(1, game.mistakes)
        viewModel.enterNumber(right)
        assertEquals(right, game.board[cell])
        // The correction replaces the wrong digit without adding a mistake.
        assertEquals(1, game.mistakes)

        val fixed = game.fixedCells.first()
        viewModel.selectCell(fixed)
        viewModel.enterNumber(game.solution[fixed] % 6 + 1)
        // A fixed clue ignores input and keeps the puzzle's digit.
        assertEquals(game.puzzle[fixed], game.board[fixed])
    }

    @Test
    fun notesToggleAndPeersLoseAPlacedDigit() {
        // Groups empty cells by row (index / 6) and takes two from the first row that has at least
        // two, so cell and peer share a row.
        val (cell, peer) = emptyCells().groupBy { it / 6 }.values.first { it.size > 1 }
        val digit = game.solution[peer]
        viewModel.toggleNoteMode()
        viewModel.selectCell(cell)
        viewModel.enterNumber(digit)
        viewModel.enterNumber(digit % 6 + 1)
        // Entering the same digit a second time in note mode removes that note again, so only
        // digit is left.
        viewModel.enterNumber(digit % 6 + 1)
        assertEquals(mapOf(cell to setOf(digit)), game.notes)
        viewModel.toggleNoteMode()
        viewModel.selectCell(peer)
        viewModel.enterNumber(digit)
        // Placing digit in the peer clears it from cell's notes, and the emptied entry is removed,
        // not kept as an empty set.
        assertEquals(emptyMap<Int, Set<Int>>(), game.notes)

        viewModel.updateSettings(Settings(automaticNotes = true))
        // Note mode was switched off again, so this toggle turns it back on. With automatic notes
        // enabled, this fills cell with its valid candidates and marks the game as having used
        // them.
        viewModel.toggleNoteMode()
        assertTrue(game.automaticNotesUsed)
        assertEquals(SudokuEngine.validCandidates(game.board, cell), game.notes[cell])
    }

    @Test
    fun eraseAndUndoRestoreTheBoard() {
        val cell = emptyCells().first()
        viewModel.selectCell(cell)
        viewModel.enterNumber(game.solution[cell])
        viewModel.erase()
        assertEquals(0, game.board[cell])
        // Undo steps back one move at a time: first the erase, then the placement, leaving the
        // puzzle and an empty history.
        viewModel.undo()
        assertEquals(game.solution[cell], game.board[cell])
        viewModel.undo()
        assertEquals(game.puzzle, game.board)
        assertEquals(emptyList<Any>(), game.history)
    }

    @Test
    fun hintFillsTheFirstEmptyCellThenCoolsDown() {
        val cell = emptyCells().first()
        // With a fixed cell selected, the hint ignores the selection and fills the first empty
        // cell.
        viewModel.selectCell(game.fixedCells.first())
        viewModel.useHint()
        assertEquals(game.solution[cell], game.board[cell])
        assertEquals(1, game.hintsUsed)
        // A hint starts a 30-second cooldown, and a second hint during it changes nothing.
        assertEquals(30, viewModel.state.value.hintSecondsRemaining)
        viewModel.useHint()
        assertEquals(1, game.hintsUsed)
    }

    @Test
    fun completionStopsTheClockAndUpdatesStatisticsAndScore() {
        // A new classic beginner game replaces the mini one. The empty cells are listed once,
        // before filling starts, and filling each with its solution digit finishes the game.
        viewModel.startNewGame(GameType.CLASSIC, Difficulty.BEGINNER)
        emptyCells().forEach {
            viewModel.selectCell(it)
            viewModel.enterNumber(game.solution[it])
        }
        assertTrue(game.completed)
        // On completion runningSinceEpochMs is cleared, which stops the clock.
        assertNull(game.runningSinceEpochMs)
        val statistics = viewModel.state.value.statistics
        assertEquals(1, statistics.gamesWon)
        assertEquals(setOf(Difficulty.BEGINNER), statistics.fastestTimes.keys)
        // The statistics are persisted: a fresh repository reads back the same values.
        assertEquals(statistics, GameRepository(RuntimeEnvironment.getApplication()).loadStatistics())
        // This takes whole seconds from elapsedMs, so 65_400 ms gives 65.
        val seconds = (game.elapsedMs() / 1000).toInt()
        assertEquals(ScoreCalculator.calculate(Difficulty.BEGINNER, seconds, 0, 0), viewModel.state.value.scorePreview)

        // After completion, a different digit (% 9 + 1 gives one in 1..9) in the still-selected
        // cell is rejected.
        viewModel.enterNumber(game.solution[game.selectedCell!!] % 9 + 1)
        assertEquals(game.solution, game.board)
        viewModel.undo()
        viewModel.togglePause()
        viewModel.enterNumber(game.solution[game.selectedCell!!])
        // Whatever the undo and pause do after the win, entering the right digit again leaves
        // gamesWon at 1.
        assertEquals(1, viewModel.state.value.statistics.gamesWon)
    }

    @Test
    fun pausedGameTakesNoInput() {
        val cell = emptyCells().first()
        viewModel.selectCell(cell)
        viewModel.togglePause()
        viewModel.enterNumber(game.solution[cell])
        // While the game is paused, input is dropped; after resuming, the same entry is accepted.
        assertEquals(0, game.board[cell])
        viewModel.togglePause()
        viewModel.enterNumber(game.solution[cell])
        assertEquals(game.solution[cell], game.board[cell])
    }
}
