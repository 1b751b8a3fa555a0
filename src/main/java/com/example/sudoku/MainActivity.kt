/*
 * Hosts the whole app in one activity: it builds the view model, hands it to SudokuApp along with
 * the Play Games sign-in action, and tells the view model when the app comes to the foreground or
 * goes to the background. Sign-in runs asynchronously and reports its outcome back to the view
 * model.
 */
package com.example.sudoku

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.sudoku.ui.SudokuApp
import com.example.sudoku.ui.SudokuViewModel
import com.google.android.gms.games.PlayGames

class MainActivity : ComponentActivity() {
    lateinit var viewModel: SudokuViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built directly, not through a ViewModelProvider, so every new activity instance gets its
        // own view model.
        viewModel = SudokuViewModel(application)
        setContent { SudokuApp(viewModel, onPlayGamesSignIn = ::signInWithPlayGames) }
    }

    override fun onStart() {
        super.onStart()
        viewModel.onAppForegrounded()
    }

    override fun onStop() {
        viewModel.onAppBackgrounded()
        super.onStop()
    }

    /**
     * The sign-in client hands back a server auth code for the leaderboard server; when the client
     * itself fails, play goes on as a guest with the failure shown.
     */
    private fun signInWithPlayGames() {
        viewModel.authenticationStarted()
        PlayGames.getGamesSignInClient(this)
            .requestServerSideAccess(BuildConfig.GOOGLE_WEB_CLIENT_ID, false)
            .addOnCompleteListener { task ->
                val code = task.result
                if (task.isSuccessful && code != null) {
                    viewModel.authenticateWithGooglePlay(code)
                } else {
                    viewModel.ensureGuestSession("Google Play-login mislukt: ${task.exception?.message}")
                }
            }
    }
}
