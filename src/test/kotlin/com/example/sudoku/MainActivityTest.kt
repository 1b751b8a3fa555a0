/*
 * Runs the real activity under Robolectric against a local LeaderboardServer and drives it through
 * the visible Compose UI. Every test gets a fresh server and activity; the activity's composable
 * is hosted in the test's compose rule, and helpers tap by text or tag and poll until the expected
 * text appears.
 */
package com.example.sudoku

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.sudoku.data.GameRepository
import com.example.sudoku.host.LeaderboardServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LeaderboardServer
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Holds the activity's content; changing it after a relaunch makes the key below restart the
     * composition for the new activity.
     */
    private val content = mutableStateOf<(@Composable () -> Unit)?>(null)
    /**
     * Reads the live view model state each time, and fails if no game exists yet.
     */
    private val game get() = activity.get().viewModel.state.value.game!!

    @Before
    fun launch() {
        // Started before the activity, so the guest sign-in at launch has a server to reach.
        server = LeaderboardServer.start()
        launchActivity()
        compose.setContent { key(content.value) { content.value?.invoke() } }
    }

    @After
    fun stopServer() = server.stop()

    private fun launchActivity() {
        // setup() runs create, start and resume, so onStart has already told the view model that
        // the app is in front.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        content.value = activity.get().composeContent
    }

    /** Lets the view model's coroutines and the server's answers come in until the text shows. */
    private fun waitFor(text: String, substring: Boolean = false) {
        val deadline = System.currentTimeMillis() + 10_000
        while (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" is not shown" }
            // Runs posted main-thread work such as coroutine resumptions and then lets Compose
            // settle; the sleep gives IO-thread requests time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun startGame(type: String, level: String = "Beginner") {
        tap("Nieuw spel")
        tap(type)
        tap(level)
        waitFor("Fouten 0")
    }

    private fun tapCellAndDigit(cell: Int, digit: Int) {
        compose.onNodeWithTag("cell-$cell").performClick()
        compose.onNodeWithTag("digit-$digit").performClick()
    }

    private fun solveByTapping() {
        // Empty cells are listed once up front, then each gets its solution digit from the current
        // game.
        game.board.indices.filter { game.board[it] == 0 }.forEach { tapCellAndDigit(it, game.solution[it]) }
        waitFor("Gefeliciteerd!")
    }

    @Test
    fun miniGameFromTheMenuIsSolvedAndCountedAsAWin() {
        startGame("6×6")
        solveByTapping()
        tap("Nieuwe puzzel")
        waitFor("Fouten 0")
        assertFalse(game.completed)
        tap("Menu")
        tap("Statistieken")
        waitFor("Gewonnen: 1")
    }

    @Test
    fun savedGameIsContinuedInASecondActivity() {
        startGame("9×9")
        val cell = game.board.indexOf(0)
        tapCellAndDigit(cell, game.solution[cell])
        tap("Menu")
        // The first activity is fully torn down, so the second can continue only from what was
        // saved.
        activity.pause().stop().destroy()
        launchActivity()
        tap("Doorgaan")
        waitFor("Fouten 0")
        compose.onNodeWithTag("cell-$cell").assertTextEquals("${game.solution[cell]}")
    }

    @Test
    fun stopPausesTheClockAndStartResumesIt() {
        startGame("6×6")
        waitFor("Pauze")
        // Stopping calls onAppBackgrounded, which must pause the clock for the label to read
        // Hervatten.
        activity.pause().stop()
        waitFor("Hervatten")
        activity.start().resume()
        waitFor("Pauze")
    }

    @Test
    fun notesAndHintFillTheSelectedCell() {
        startGame("6×6")
        val cell = game.board.indexOf(0)
        tap("Notities: uit")
        tapCellAndDigit(cell, 2)
        compose.onNodeWithTag("digit-1").performClick()
        // With note mode on, 2 and then 1 become notes on the cell, drawn sorted as "12".
        waitFor("12")
        tap("Notities: aan")
        tap("Hint")
        // A hint starts a 30-second cooldown and fills the selected cell with its solution digit.
        waitFor("Hint over 30 s")
        compose.onNodeWithTag("cell-$cell").assertTextEquals("${game.solution[cell]}")
    }

    @Test
    fun settingsSwitchIsSavedAndClosingReturnsToTheGame() {
        startGame("6×6")
        tap("Instellingen")
        compose.onNodeWithTag("automaticNotes").performClick()
        tap("Terug")
        waitFor("Notities: uit")
        // A new repository reads the same preferences, which proves the setting reached storage.
        assertTrue(GameRepository(RuntimeEnvironment.getApplication()).loadSettings().automaticNotes)
    }

    @Test
    fun launchGetsAGuestSession() {
        // The local server names the first guest Gast 1.
        waitFor("Gast 1 · gast")
    }

    @Test
    fun wonClassicGameIsRankedForItsFilterOnly() {
        startGame("9×9")
        solveByTapping()
        tap("Menu")
        tap("Leaderboard")
        waitFor("1. Gast 1")
        tap("6×6")
        waitFor("Nog geen scores")
        // The 9×9 win must not appear under the 6×6 filter.
        compose.onNodeWithText("1. Gast 1").assertDoesNotExist()
    }

    @Test
    fun playGamesSignInEndsGuestMode() {
        tap("Speel als gast")
        waitFor("Je speelt nu als gast")
        tap("Inloggen met Google Play Games")
        waitFor("· Google Play Games", substring = true)
        // Play Games sign-in must also clear the stored guest flag.
        assertFalse(GameRepository(RuntimeEnvironment.getApplication()).loadGuestMode())
    }

    @Test
    fun serverDownShowsLeaderboardMessageAndSignInFallsBack() {
        waitFor("Gast 1 · gast")
        // With the server gone, both the leaderboard load and the Play Games sign-in must fail
        // into visible messages.
        server.stop()
        tap("Leaderboard")
        waitFor("Leaderboard niet beschikbaar", substring = true)
        tap("Terug")
        tap("Inloggen met Google Play Games")
        waitFor("Google Play-login mislukt", substring = true)
    }
}
