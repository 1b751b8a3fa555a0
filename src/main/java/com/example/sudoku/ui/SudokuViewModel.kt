/*
 * Holds the whole Sudoku screen state in one StateFlow and turns each user action into a new
 * immutable SavedGame copy. Every game change ends in updateGame, which publishes the copy and
 * saves it through the repository in a coroutine. Moves that change the board first pass through
 * applyMove, which records undo history and detects a solved board; on a win it updates
 * statistics, builds a score preview and submits the result online. The game clock is stored as
 * accumulated milliseconds plus an optional start timestamp, and pause, menu, background and
 * foreground handling fold it in or restart it. A Google Play or guest session drives leaderboard
 * fetches and score submission.
 */
package com.example.sudoku.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.sudoku.data.GameRepository
import com.example.sudoku.data.LeaderboardApi
import com.example.sudoku.domain.AppScreen
import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType
import com.example.sudoku.domain.LeaderboardFilters
import com.example.sudoku.domain.MoveSnapshot
import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.ScoreCalculator
import com.example.sudoku.domain.Settings
import com.example.sudoku.domain.SudokuEngine
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every coroutine here runs in viewModelScope, so all of them are cancelled when the view model is
 * cleared, including the endless tick loop started in init.
 */
class SudokuViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = GameRepository(application)
    private val leaderboardApi = LeaderboardApi()
    /**
     * All writes go through update, which applies each change atomically, so coroutines writing at
     * the same time do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(SudokuUiState())
    val state: StateFlow<SudokuUiState> = _state.asStateFlow()
    /**
     * Set only by onAppBackgrounded when it paused a running game on the game screen.
     * onAppForegrounded restarts the clock only in that case, and returnToMenu clears it.
     */
    private var resumeAfterBackground = false
    /**
     * Captured in openSettings so closeSettings goes back to where settings were opened; it starts
     * as the menu.
     */
    private var settingsReturnScreen: AppScreen = AppScreen.MENU

    init {
        viewModelScope.launch {
            val settings = repository.loadSettings()
            val statistics = repository.loadStatistics()
            // A stored game that is already completed is dropped, so after start-up state.game
            // holds only an unfinished game or null.
            val saved = repository.loadGame()?.takeUnless { it.completed }
            val onlineSession = repository.loadOnlineSession()
            val guestMode = repository.loadGuestMode()
            _state.update {
                it.copy(
                    settings = settings,
                    statistics = statistics,
                    game = saved,
                    loading = false,
                    onlineSession = onlineSession,
                    guestMode = guestMode,
                )
            }
            // A guest session is requested when nothing is stored or the user chose guest mode;
            // ensureGuestSession launches its own coroutine, so this one does not wait for it.
            if (onlineSession == null || guestMode) ensureGuestSession()
        }
        // Writes the current time every 500 ms, so the state emits a new value twice a second even
        // when the game does not change; the loop stops only when the scope is cancelled.
        viewModelScope.launch {
            while (true) {
                _state.update { it.copy(lastUpdatedMs = System.currentTimeMillis()) }
                delay(500)
            }
        }
    }

    fun startNewGame(gameType: GameType, difficulty: Difficulty) {
        // The flag is set before launching, so a second call made while generation runs returns
        // here instead of starting a parallel generation.
        if (_state.value.generating) return
        _state.update { it.copy(generating = true) }
        viewModelScope.launch {
            val generated = SudokuEngine.generate(difficulty, gameType)
            val nextGame = SavedGame(
                difficulty = difficulty,
                gameType = gameType,
                puzzle = generated.puzzle,
                solution = generated.solution,
                board = generated.puzzle,
                automaticNotesAvailableAtStart = _state.value.settings.automaticNotes,
            )
            // Saved directly rather than through updateGame, then published together with the
            // screen switch and a cleared score preview.
            repository.saveGame(nextGame)
            _state.update {
                it.copy(game = nextGame, screen = AppScreen.GAME, generating = false, scorePreview = null)
            }
        }
    }

    fun continueGame() {
        val saved = _state.value.game ?: return
        // Only a paused game gets a new start stamp; a clock that is already running keeps its
        // stamp, so no time is lost or counted twice.
        val resumed = if (saved.runningSinceEpochMs == null) {
            saved.copy(runningSinceEpochMs = System.currentTimeMillis())
        } else {
            saved
        }
        updateGame(resumed)
        _state.update { it.copy(screen = AppScreen.GAME) }
    }

    fun showScreen(screen: AppScreen) {
        _state.update { it.copy(screen = screen) }
        if (screen == AppScreen.LEADERBOARD) refreshLeaderboard()
    }

    fun openSettings() {
        settingsReturnScreen = _state.value.screen
        _state.update { it.copy(screen = AppScreen.SETTINGS) }
    }

    fun closeSettings() {
        _state.update { it.copy(screen = settingsReturnScreen) }
    }

    fun returnToMenu() {
        val current = _state.value.game
        // Pausing folds the running interval into elapsedBeforeRunMs and clears the stamp.
        // Example: 40 000 ms stored, started at 100 000, now 115 000 gives 55 000 ms and a stopped
        // clock; coerceAtLeast(0) stops a clock set backwards from subtracting time.
        if (current != null && current.runningSinceEpochMs != null) {
            val now = System.currentTimeMillis()
            updateGame(
                current.copy(
                    elapsedBeforeRunMs = current.elapsedBeforeRunMs +
                            (now - current.runningSinceEpochMs).coerceAtLeast(0),
                    runningSinceEpochMs = null,
                ),
            )
        }
        // Leaving to the menu cancels any resume that was pending from a background pause.
        resumeAfterBackground = false
        _state.update { it.copy(screen = AppScreen.MENU) }
    }

    fun onAppBackgrounded() {
        val current = _state.value.game
        // Only a game that is on screen and running counts as interrupted; a game the user had
        // paused stays paused after the app returns.
        resumeAfterBackground = _state.value.screen == AppScreen.GAME && current?.runningSinceEpochMs != null
        if (resumeAfterBackground && current != null) {
            val now = System.currentTimeMillis()
            updateGame(
                current.copy(
                    elapsedBeforeRunMs = current.elapsedBeforeRunMs +
                            (now - current.runningSinceEpochMs!!).coerceAtLeast(0),
                    runningSinceEpochMs = null,
                ),
            )
        }
    }

    fun onAppForegrounded() {
        val current = _state.value.game
        // The clock restarts only if this view model paused it on backgrounding, the game screen
        // is still shown and the game is unfinished.
        if (resumeAfterBackground && _state.value.screen == AppScreen.GAME && current != null && !current.completed) {
            updateGame(current.copy(runningSinceEpochMs = System.currentTimeMillis()))
        }
        // Cleared in every case, so a later foreground event does not restart the clock again.
        resumeAfterBackground = false
    }

    fun selectCell(index: Int) {
        val current = _state.value.game ?: return
        updateGame(current.copy(selectedCell = index))
    }

    fun enterNumber(number: Int) {
        val current = _state.value.game ?: return
        // Digits run from 1 to the grid size, so a size of 9 accepts 1 to 9; anything else is
        // ignored.
        if (number !in 1..current.gameType.size) return
        val index = current.selectedCell ?: return
        // Given cells, a paused clock and a finished game all block input.
        if (index in current.fixedCells || current.runningSinceEpochMs == null || current.completed) return

        // In note mode the digit toggles a pencil mark instead of being placed.
        if (current.noteMode) {
            toggleNote(index, number)
            return
        }

        val board = current.board.toMutableList().also { it[index] = number }
        // Placing a digit removes it from notes in the same row, column and box, and clears this
        // cell's own notes.
        val notes = removePeerNotes(current.notes, index, number, current.gameType).toMutableMap().also { it.remove(index) }
        var updated = current
        // A wrong digit is counted as a mistake but is still placed; it is checked against the
        // stored solution.
        if (number != current.solution[index]) {
            updated = updated.copy(mistakes = updated.mistakes + 1)
        }
        applyMove(updated, board, notes)
    }

    fun erase() {
        val current = _state.value.game ?: return
        val index = current.selectedCell ?: return
        if (index in current.fixedCells || current.runningSinceEpochMs == null) return
        // The cell is set to 0 and loses its notes; going through applyMove makes the erase
        // undoable.
        val board = current.board.toMutableList().also { it[index] = 0 }
        val notes = current.notes.toMutableMap().also { it.remove(index) }
        applyMove(current, board, notes)
    }

    fun undo() {
        // A finished game has been counted and submitted, so it is not undone.
        val current = _state.value.game?.takeUnless { it.completed } ?: return
        // Each snapshot holds the board and notes from before a move, so the last one restores
        // that position; selection, mistakes and hints are not rolled back.
        val previous = current.history.lastOrNull() ?: return
        updateGame(
            current.copy(
                board = previous.board,
                notes = previous.notes,
                history = current.history.dropLast(1),
                completed = false,
            ),
        )
    }

    fun toggleNoteMode() {
        val current = _state.value.game ?: return
        val enabling = !current.noteMode
        // Turning note mode on while the automatic-notes setting is active replaces all notes with
        // the candidates of every empty cell and marks the game as having used them. Turning note
        // mode off keeps the existing notes.
        val automaticNotesApplied = enabling && _state.value.settings.automaticNotes
        updateGame(
            current.copy(
                noteMode = enabling,
                notes = if (automaticNotesApplied) candidatesForAll(current.board, current.gameType) else current.notes,
                automaticNotesUsed = current.automaticNotesUsed || automaticNotesApplied,
            ),
        )
    }

    fun useHint() {
        val state = _state.value
        val current = state.game ?: return
        // A hint needs the cooldown to be over and the clock to be running.
        if (state.hintSecondsRemaining > 0 || current.runningSinceEpochMs == null) return
        val selected = current.selectedCell
        // Fills the selected cell if it is empty, otherwise the first empty cell in board order; a
        // selected cell that already holds a digit, right or wrong, is not changed.
        val index = when {
            selected != null && current.board[selected] == 0 -> selected
            else -> current.board.indexOfFirst { it == 0 }
        }
        // A board with no empty cell has nothing to reveal.
        if (index < 0) return
        val board = current.board.toMutableList().also { it[index] = current.solution[index] }
        val notes = removePeerNotes(current.notes, index, current.solution[index], current.gameType).toMutableMap()
            .also { it.remove(index) }
        // The selection moves to the revealed cell, the hint is counted and the next hint is
        // allowed 30 000 ms from now. Because it goes through applyMove, a hint that fills the
        // last cell finishes the game.
        val updated = current.copy(
            selectedCell = index,
            hintsUsed = current.hintsUsed + 1,
            hintAvailableAtEpochMs = System.currentTimeMillis() + 30_000L,
        )
        applyMove(updated, board, notes)
    }

    fun togglePause() {
        // A finished game keeps its clock stopped.
        val current = _state.value.game?.takeUnless { it.completed } ?: return
        val now = System.currentTimeMillis()
        // A null stamp means paused, so this starts the clock; otherwise the running interval is
        // folded in and the stamp cleared, as in returnToMenu.
        val updated = if (current.runningSinceEpochMs == null) {
            current.copy(runningSinceEpochMs = now)
        } else {
            current.copy(
                elapsedBeforeRunMs = current.elapsedBeforeRunMs +
                        (now - current.runningSinceEpochMs).coerceAtLeast(0),
                runningSinceEpochMs = null,
            )
        }
        updateGame(updated)
    }

    fun updateSettings(settings: Settings) {
        _state.update { it.copy(settings = settings) }
        // The state changes at once, while the write to storage happens in the background.
        viewModelScope.launch { repository.saveSettings(settings) }
    }

    fun authenticationStarted() {
        // Marks sign-in as in progress and clears the old message while the Google Play flow runs
        // outside this class.
        _state.update { it.copy(authenticating = true, statusMessage = null) }
    }

    fun authenticateWithGooglePlay(serverAuthCode: String) {
        viewModelScope.launch {
            _state.update { it.copy(authenticating = true, statusMessage = null) }
            runCatching {
                leaderboardApi.authenticateGooglePlay(serverAuthCode)
            }.onSuccess { session ->
                repository.saveOnlineSession(session)
                repository.saveGuestMode(false)
                // The refresh clears the old message before this one is set, so this one stays.
                refreshLeaderboard()
                _state.update {
                    it.copy(
                        onlineSession = session,
                        guestMode = false,
                        statusMessage = "Verbonden met Google Play Games",
                        authenticating = false,
                    )
                }
            }.onFailure {
                // A failed Google Play sign-in falls back to a guest session, passing the error
                // text along as the status message.
                ensureGuestSession("Google Play-login mislukt: ${it.message}")
            }
        }
    }

    fun activateGuestMode() {
        viewModelScope.launch {
            repository.saveGuestMode(true)
            _state.update { it.copy(guestMode = true) }
            ensureGuestSession("Je speelt nu als gast")
        }
    }

    /**
     * Called from init, from guest mode and after a failed Google Play sign-in; the guest session
     * is tied to an installation id from the repository. On failure a given message wins over the
     * offline error text, and any session already in state is left in place.
     */
    fun ensureGuestSession(message: String? = null) {
        viewModelScope.launch {
            _state.update { it.copy(authenticating = true, statusMessage = message) }
            runCatching {
                leaderboardApi.authenticateGuest(repository.getOrCreateInstallationId())
            }.onSuccess { session ->
                repository.saveOnlineSession(session)
                _state.update {
                    it.copy(onlineSession = session, authenticating = false, statusMessage = message)
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        authenticating = false,
                        statusMessage = message ?: "Offline: ${error.message}",
                    )
                }
            }
        }
    }

    fun setLeaderboardFilters(filters: LeaderboardFilters) {
        _state.update { it.copy(leaderboardFilters = filters) }
        refreshLeaderboard()
    }

    fun refreshLeaderboard() {
        // The filters are read before launching, so the fetch uses the filters current at call
        // time; starting a fetch also clears any status message.
        val filters = _state.value.leaderboardFilters
        viewModelScope.launch {
            _state.update { it.copy(leaderboardLoading = true, statusMessage = null) }
            runCatching { leaderboardApi.getLeaderboard(filters) }.onSuccess { entries ->
                _state.update { it.copy(leaderboardEntries = entries, leaderboardLoading = false) }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        leaderboardLoading = false,
                        statusMessage = "Leaderboard niet beschikbaar: ${error.message}",
                    )
                }
            }
        }
    }

    /**
     * Adds the digit if it is absent and removes it if present. A cell left without notes loses
     * its map key, and the cell's digit is set to 0 so it holds only notes.
     */
    private fun toggleNote(index: Int, number: Int) {
        val current = _state.value.game ?: return
        val cellNotes = current.notes[index].orEmpty().toMutableSet()
        if (!cellNotes.add(number)) cellNotes.remove(number)
        val notes = current.notes.toMutableMap()
        if (cellNotes.isEmpty()) notes.remove(index) else notes[index] = cellNotes
        val board = current.board.toMutableList().also { it[index] = 0 }
        applyMove(current, board, notes)
    }

    private fun applyMove(game: SavedGame, board: List<Int>, notes: Map<Int, Set<Int>>) {
        // The snapshot is the position before this move; history keeps only the last 50, so undo
        // reaches back at most 50 moves.
        val snapshot = MoveSnapshot(game.board, game.notes)
        val history = (game.history + snapshot).takeLast(50)
        val now = System.currentTimeMillis()
        var updated = game.copy(board = board, notes = notes, history = history)
        // A win is an exact match of the whole board with the solution; the completed flag makes
        // the win branch run once per game.
        if (board == game.solution && !game.completed) {
            // The time at completion is frozen into elapsedBeforeRunMs with the clock stopped, and
            // whole seconds are used for statistics and scoring.
            val elapsed = game.elapsedMs(now)
            updated = updated.copy(
                completed = true,
                runningSinceEpochMs = null,
                elapsedBeforeRunMs = elapsed,
            )
            val seconds = elapsed / 1000
            val oldStats = _state.value.statistics
            // Mini and classic games keep separate fastest-time maps; only the map for this game's
            // type is replaced below.
            val oldFastestTimes = if (game.gameType == GameType.MINI) oldStats.miniFastestTimes else oldStats.fastestTimes
            val oldFastest = oldFastestTimes[game.difficulty]
            // The smaller of the old and new time is kept for the difficulty, and the new time is
            // used when none is stored. Example: old 300 s and new 280 s stores 280, while old 250
            // s keeps 250.
            val fastestMap = oldFastestTimes + (game.difficulty to min(oldFastest ?: seconds, seconds))
            val newStats = oldStats.copy(
                gamesWon = oldStats.gamesWon + 1,
                totalWinningTimeSeconds = oldStats.totalWinningTimeSeconds + seconds,
                totalHints = oldStats.totalHints + updated.hintsUsed,
                automaticNotesWins = oldStats.automaticNotesWins + if (updated.automaticNotesUsed) 1 else 0,
                fastestTimes = if (game.gameType == GameType.CLASSIC) fastestMap else oldStats.fastestTimes,
                miniFastestTimes = if (game.gameType == GameType.MINI) fastestMap else oldStats.miniFastestTimes,
            )
            _state.update { it.copy(statistics = newStats) }
            viewModelScope.launch { repository.saveStatistics(newStats) }
            // Only classic games get a local score preview; other types clear it.
            val preview = if (game.gameType == GameType.CLASSIC) {
                ScoreCalculator.calculate(game.difficulty, seconds.toInt(), updated.hintsUsed, updated.mistakes)
            } else {
                null
            }
            _state.update { it.copy(scorePreview = preview) }
            // Submission uses the completed copy, with its clock already stopped, before
            // updateGame publishes it.
            submitCompletedGame(updated)
        }
        updateGame(updated)
    }

    private fun submitCompletedGame(completed: SavedGame) {
        viewModelScope.launch {
            // Without an online session nothing is sent and no message is shown.
            val session = _state.value.onlineSession ?: return@launch
            // Milliseconds are truncated to whole seconds, so 83 999 ms is sent as 83.
            val elapsedSeconds = (completed.elapsedMs(System.currentTimeMillis()) / 1000).toInt()
            runCatching {
                // Mini games and every other type go to separate API calls that take the same
                // fields.
                if (completed.gameType == GameType.MINI) {
                    leaderboardApi.submitMiniGame(
                        token = session.token,
                        difficulty = completed.difficulty,
                        elapsedSeconds = elapsedSeconds,
                        hintsUsed = completed.hintsUsed,
                        mistakes = completed.mistakes,
                        automaticNotesUsed = completed.automaticNotesUsed,
                    )
                } else {
                    leaderboardApi.submitClassicGame(
                        token = session.token,
                        difficulty = completed.difficulty,
                        elapsedSeconds = elapsedSeconds,
                        hintsUsed = completed.hintsUsed,
                        mistakes = completed.mistakes,
                        automaticNotesUsed = completed.automaticNotesUsed,
                    )
                }
            }.onSuccess { result ->
                refreshLeaderboard()
                // The server's breakdown replaces the local preview, and the leaderboard refresh
                // started above does not clear this message, because that refresh clears the
                // message at its start.
                _state.update { it.copy(scorePreview = result.breakdown, statusMessage = "Score verstuurd") }
            }.onFailure { error ->
                _state.update { it.copy(statusMessage = "Score lokaal voltooid, online opslaan mislukte: ${error.message}") }
            }
        }
    }

    private fun updateGame(game: SavedGame) {
        // Every game change is published here with a fresh timestamp and then saved in its own
        // coroutine.
        _state.update { it.copy(game = game, lastUpdatedMs = System.currentTimeMillis()) }
        viewModelScope.launch { repository.saveGame(game) }
    }

    /**
     * Builds notes for every empty cell from the engine's valid candidates; cells with no
     * candidates get no entry.
     */
    private fun candidatesForAll(board: List<Int>, gameType: GameType): Map<Int, Set<Int>> =
        board.indices
            .filter { board[it] == 0 }
            .associateWith { index -> SudokuEngine.validCandidates(board, index, gameType) }
            .filterValues { it.isNotEmpty() }

    private fun removePeerNotes(
        notes: Map<Int, Set<Int>>,
        index: Int,
        number: Int,
        gameType: GameType,
    ): Map<Int, Set<Int>> {
        // Cells are numbered row by row, so index / size gives the row and index % size the
        // column. Example with size 9 and boxes of 3 by 3: index 40 is row 4, column 4, in the box
        // of rows 3 to 5 and columns 3 to 5.
        val size = gameType.size
        val row = index / size
        val column = index % size
        // Only cells that already have notes are checked. A peer shares the row, the column, or
        // the box found by dividing row and column by the box dimensions. The cell itself also
        // matches, and callers then remove its entry.
        val related = notes.keys.filter { other ->
            val otherRow = other / size
            val otherColumn = other % size
            otherRow == row ||
                    otherColumn == column ||
                    (otherRow / gameType.boxRows == row / gameType.boxRows &&
                            otherColumn / gameType.boxColumns == column / gameType.boxColumns)
        }
        return notes.toMutableMap().also { map ->
            related.forEach { cell ->
                val updated = map[cell].orEmpty() - number
                // Sets emptied by the removal are dropped, so the map never holds an empty set.
                if (updated.isEmpty()) map.remove(cell) else map[cell] = updated
            }
        }
    }
}
