/*
 * Draws every screen of the app with Compose from a single SudokuUiState. SudokuApp collects the
 * view model's state and routes on state.screen; each screen reads the state it needs and sends
 * every user action back as a view model call, so nothing here changes game data directly. The
 * only local state is whether the new-game dialog is open and which game type it has selected. The
 * game screen derives its clock from state.lastUpdatedMs, and the board places cells box by box
 * with index arithmetic that must match the row-major board list.
 */
package com.example.sudoku.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sudoku.BuildConfig
import com.example.sudoku.domain.AppScreen
import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType
import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.SudokuEngine

/**
 * Root of the app: a loading sign until the saved data is in, then the screen that
 * state.screen names.
 */
@Composable
fun SudokuApp(viewModel: SudokuViewModel, onPlayGamesSignIn: () -> Unit) {
    // Each new state value recomposes the tree below, so all screens draw from the same snapshot.
    val state by viewModel.state.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            if (state.loading) {
                Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // Leaves the Surface lambda early, so no screen is drawn while loading is true.
                return@Surface
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each AppScreen value has a branch; a new value needs one here too.
                when (state.screen) {
                    AppScreen.MENU -> MenuScreen(viewModel, state, onPlayGamesSignIn)
                    AppScreen.GAME -> GameScreen(viewModel, state)
                    AppScreen.STATISTICS -> StatisticsScreen(viewModel, state)
                    AppScreen.SETTINGS -> SettingsScreen(viewModel, state)
                    AppScreen.LEADERBOARD -> LeaderboardScreen(viewModel, state)
                }
            }
        }
    }
}

@Composable
private fun MenuScreen(viewModel: SudokuViewModel, state: SudokuUiState, onPlayGamesSignIn: () -> Unit) {
    // Kept in the composable, not in the view model, so the dialog closes whenever the menu leaves
    // the composition.
    val dialogOpen = remember { mutableStateOf(false) }
    Text("Sudoku", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
    val session = state.onlineSession
    // A null session reads as not connected; otherwise the name is tagged as guest or Play Games
    // according to session.guest.
    Text(
        when {
            session == null -> "Niet verbonden"
            session.guest -> "${session.playerName} · gast"
            else -> "${session.playerName} · Google Play Games"
        },
    )
    // One spinner covers both sign-in and puzzle generation.
    if (state.authenticating || state.generating) CircularProgressIndicator()
    // Compares with false, so a null game, like a finished one, hides the continue button.
    if (state.game?.completed == false) {
        Button(viewModel::continueGame, Modifier.fillMaxWidth()) { Text("Doorgaan") }
    }
    Button({ dialogOpen.value = true }, Modifier.fillMaxWidth()) { Text("Nieuw spel") }
    OutlinedButton({ viewModel.showScreen(AppScreen.STATISTICS) }, Modifier.fillMaxWidth()) { Text("Statistieken") }
    OutlinedButton({ viewModel.showScreen(AppScreen.LEADERBOARD) }, Modifier.fillMaxWidth()) { Text("Leaderboard") }
    OutlinedButton(viewModel::openSettings, Modifier.fillMaxWidth()) { Text("Instellingen") }
    OutlinedButton(viewModel::activateGuestMode, Modifier.fillMaxWidth()) { Text("Speel als gast") }
    // Build-time flag: without Play Games configured, the sign-in button is not offered at all.
    if (BuildConfig.PLAY_GAMES_CONFIGURED) {
        OutlinedButton(onPlayGamesSignIn, Modifier.fillMaxWidth()) { Text("Inloggen met Google Play Games") }
    }
    // statusMessage is shared state, so a message set from another screen can still show here.
    state.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    if (dialogOpen.value) NewGameDialog(viewModel) { dialogOpen.value = false }
}

@Composable
private fun NewGameDialog(viewModel: SudokuViewModel, onDismiss: () -> Unit) {
    // Reset to CLASSIC each time the dialog opens, since the remembered state leaves with the
    // dialog.
    val selectedType = remember { mutableStateOf(GameType.CLASSIC) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Annuleren") } },
        title = { Text("Nieuw spel") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button per GameType, filled with the primary colour when it is the
                    // selected one.
                    GameType.entries.forEach { type ->
                        val selected = type == selectedType.value
                        Button(
                            SelectGameTypeAction(type, selectedType),
                            Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        ) { DifficultyOptionContent(type, selectedType)() }
                    }
                }
                // Every difficulty gets a full-width button, and its action is given the level,
                // the selected type holder and viewModel::startNewGame.
                Difficulty.entries.forEach { level ->
                    OutlinedButton(
                        DifficultyChooseAction(viewModel::startNewGame, level, selectedType),
                        Modifier.fillMaxWidth(),
                    ) { Text(level.label) }
                }
            }
        },
    )
}

@Composable
private fun GameScreen(viewModel: SudokuViewModel, state: SudokuUiState) {
    // Draws nothing when the state has no game.
    val game = state.game ?: return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton(viewModel::returnToMenu) { Text("Menu") }
        Text("${game.gameType.shortLabel} · ${game.difficulty.label}", fontWeight = FontWeight.Bold)
        TextButton(viewModel::openSettings) { Text("Instellingen") }
    }
    // Milliseconds become whole seconds by truncation: 65999 ms shows as 1:05.
    val elapsedSeconds = game.elapsedMs(state.lastUpdatedMs) / 1000
    // A finished game replaces the clock, board and controls with the completion content and
    // returns early; its restart action starts a fresh game of the same type and difficulty.
    if (game.completed) {
        // CompletionOverlayContent gives back a composable lambda, which the trailing () invokes.
        CompletionOverlayContent(
            game,
            state.scorePreview,
            state.statusMessage,
            { viewModel.startNewGame(game.gameType, game.difficulty) },
            elapsedSeconds,
        )()
        return
    }
    // A null start time means the clock is stopped, and that also decides the pause button label.
    val paused = game.runningSinceEpochMs == null
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Tijd ${formatTime(elapsedSeconds)}")
        Text("Fouten ${game.mistakes}")
        // The same action pauses and resumes; the label follows runningSinceEpochMs once the state
        // updates.
        OutlinedButton(viewModel::togglePause) { Text(if (paused) "Hervatten" else "Pauze") }
    }
    // Cell taps pass the board index to selectCell; the digit buttons below carry no index, so
    // they rely on that selection.
    Board(game, viewModel::selectCell)
    // One digit button per value from 1 to gameType.size; the digit-N test tags are what the UI
    // tests press.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        (1..game.gameType.size).forEach { number ->
            Button(
                { viewModel.enterNumber(number) },
                Modifier.weight(1f).testTag("digit-$number"),
                contentPadding = PaddingValues(0.dp),
            ) { Text("$number", fontSize = 18.sp) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedButton(viewModel::erase) { Text("Wissen") }
        OutlinedButton(viewModel::undo) { Text("Ongedaan maken") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label reflects game.noteMode, so it flips only once the toggled state comes back.
        OutlinedButton(viewModel::toggleNoteMode) { Text(if (game.noteMode) "Notities: aan" else "Notities: uit") }
        // While the cooldown runs, the button shows the seconds left instead of taking a hint.
        val wait = state.hintSecondsRemaining
        OutlinedButton(viewModel::useHint) { Text(if (wait > 0) "Hint over $wait s" else "Hint") }
    }
}

/**
 * Cells are laid out box by box, so each box gets its own thicker border.
 */
@Composable
private fun Board(game: SavedGame, onSelect: (Int) -> Unit) {
    val type = game.gameType
    // Recomputed on every recomposition from the whole board, so conflict highlighting always
    // matches the current entries.
    val conflicts = SudokuEngine.conflictingCells(game.board, type)
    val fixed = game.fixedCells
    Column(Modifier.border(2.dp, Color.Black)) {
        repeat(type.size / type.boxRows) { boxRow ->
            Row {
                repeat(type.size / type.boxColumns) { boxColumn ->
                    Column(Modifier.border(1.dp, Color.Black)) {
                        repeat(type.boxRows) { row ->
                            Row {
                                // Row-major index from the box and the position inside it: with
                                // size 9 and 3-by-3 boxes, boxRow 1, row 2, boxColumn 2 and column
                                // 0 give (3 + 2) * 9 + 6 = 51, which is row 5, column 6.
                                repeat(type.boxColumns) { column ->
                                    val index = (boxRow * type.boxRows + row) * type.size + boxColumn * type.boxColumns + column
                                    // Membership in fixedCells and in the conflict result decides
                                    // each cell's font weight and colours.
                                    Cell(game, index, index in fixed, index in conflicts, onSelect)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Cell(game: SavedGame, index: Int, fixed: Boolean, conflict: Boolean, onSelect: (Int) -> Unit) {
    // Selection takes precedence over conflict for the background, but a conflicting value still
    // turns red.
    val background = when {
        index == game.selectedCell -> Color(0xFFBBDEFB)
        conflict -> Color(0xFFFFCDD2)
        else -> Color.White
    }
    Box(
        Modifier
            .size(36.dp)
            .border(0.5.dp, Color.LightGray)
            .background(background)
            .clickable { onSelect(index) }
            .testTag("cell-$index"),
        contentAlignment = Alignment.Center,
    ) {
        val value = game.board[index]
        // Text colour is red for a conflict, black for given digits and blue for entered ones;
        // given digits are also extra bold.
        when {
            // 0 is an empty cell, which shows its notes sorted and joined, so notes {2, 1} read
            // "12".
            value != 0 -> Text(
                "$value",
                fontSize = 20.sp,
                fontWeight = if (fixed) FontWeight.ExtraBold else FontWeight.Normal,
                color = if (conflict) Color(0xFFC62828) else if (fixed) Color.Black else Color(0xFF1565C0),
            )
            else -> Text(game.notes[index].orEmpty().sorted().joinToString(""), fontSize = 9.sp, color = Color.DarkGray)
        }
    }
}

@Composable
private fun StatisticsScreen(viewModel: SudokuViewModel, state: SudokuUiState) {
    val statistics = state.statistics
    Text("Statistieken", fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Text("Gewonnen: ${statistics.gamesWon}")
    // averageTimeSeconds goes through formatTime, so averages over an hour show h:mm:ss.
    Text("Gemiddelde tijd: ${formatTime(statistics.averageTimeSeconds)}")
    Text("Hints gebruikt: ${statistics.totalHints}")
    // Each game type is paired with its own best-times map; a difficulty with no entry shows a
    // dash.
    listOf(GameType.CLASSIC to statistics.fastestTimes, GameType.MINI to statistics.miniFastestTimes).forEach { (type, times) ->
        Text("Snelste tijden ${type.shortLabel}", fontWeight = FontWeight.Bold)
        Difficulty.entries.forEach { level ->
            Text("${level.label}: ${times[level]?.let(::formatTime) ?: "–"}")
        }
    }
    StatisticsWinsContent(statistics)
    Button({ viewModel.showScreen(AppScreen.MENU) }) { Text("Terug") }
}

@Composable
private fun SettingsScreen(viewModel: SudokuViewModel, state: SudokuUiState) {
    Text("Instellingen", fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Automatische notities")
        // The switch is controlled: it shows state.settings and moves only once updateSettings
        // produces a new state.
        Switch(
            state.settings.automaticNotes,
            { viewModel.updateSettings(state.settings.copy(automaticNotes = it)) },
            Modifier.testTag("automaticNotes"),
        )
    }
    // Uses closeSettings rather than showScreen, so the view model picks the screen to go back to;
    // from a game it returns to that game.
    Button(viewModel::closeSettings) { Text("Terug") }
}

@Composable
private fun LeaderboardScreen(viewModel: SudokuViewModel, state: SudokuUiState) {
    val filters = state.leaderboardFilters
    Text("Leaderboard", fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip replaces only its own field of the current filters and keeps the other choice.
        GameType.entries.forEach { type ->
            FilterChip(
                filters.gameType == type,
                { viewModel.setLeaderboardFilters(filters.copy(gameType = type)) },
                { Text(type.shortLabel) },
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Difficulty.entries.forEach { level ->
            FilterChip(
                filters.difficulty == level,
                { viewModel.setLeaderboardFilters(filters.copy(difficulty = level)) },
                { Text(level.label, fontSize = 11.sp) },
            )
        }
    }
    if (state.leaderboardLoading) CircularProgressIndicator()
    // The shared statusMessage is shown here in the error colour.
    state.statusMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Checked together with loading, so an empty list during a refresh does not claim there are no
    // scores.
    if (state.leaderboardEntries.isEmpty() && !state.leaderboardLoading) Text("Nog geen scores")
    state.leaderboardEntries.forEach { entry ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${entry.rank}. ${entry.playerName}")
            // Entries carry seconds as Int, widened to Long for formatTime.
            Text("${entry.score} · ${formatTime(entry.elapsedSeconds.toLong())}")
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(viewModel::refreshLeaderboard) { Text("Vernieuwen") }
        Button({ viewModel.showScreen(AppScreen.MENU) }) { Text("Terug") }
    }
}
