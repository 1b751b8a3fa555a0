/*
 * Draws the card shown after a puzzle is solved. It shows a celebration icon, a heading, the game
 * type and difficulty, and a row of four results taken from the saved game. Below that come a
 * notice when automatic notes were used, a score breakdown when one is given, and an online
 * message when one is given. A full-width button at the bottom calls onNewGame.
 */
package com.example.sudoku.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.ScoreBreakdown
import com.example.sudoku.ui.theme.SuccessGreen

internal class CompletionOverlayContent(
    private val game: SavedGame,
    private val score: ScoreBreakdown?,
    private val onlineMessage: String?,
    private val onNewGame: () -> Unit,
    private val elapsedSeconds: Long
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Rounded.Celebration,
                null,
                Modifier.size(62.dp),
                tint = SuccessGreen
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Gefeliciteerd!",
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                game.gameType.label + " · " + game.difficulty.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(22.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The time comes from elapsedSeconds rather than from game, so the caller decides
                // which duration is shown. Each ResultValue gets a label and an already formatted
                // string.
                ResultValue("Tijd", formatTime(elapsedSeconds))
                ResultValue("Niveau", game.difficulty.label)
                ResultValue("Hints", game.hintsUsed.toString())
                ResultValue("Fouten", game.mistakes.toString())
            }
            // The spacer sits inside the condition, so no gap is left when the notice is hidden.
            if (game.automaticNotesUsed) {
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(13.dp)
                ) {
                    Text(
                        "Oplossing verschijnt automatisch na 30 minuten zonder zet; dit spel krijgt geen OpenJudge-score.",
                        modifier = Modifier.padding(11.dp),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                }
            }
            // A null score skips the whole block, including its 18.dp spacer.
            // ScoreBreakdownContent is only reached with a non-null breakdown.
            if (score != null) {
                Spacer(Modifier.height(18.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = RoundedCornerShape(15.dp)
                ) {
                    ScoreBreakdownContent(score)
                }
            }
            // let renders the text only when onlineMessage is not null. There is no spacer before
            // it, so the 8.dp top padding is the only gap.
            onlineMessage?.let {
                Text(
                    it,
                    Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(24.dp))
            // onNewGame is passed as the onClick handler. This class changes no state itself, so
            // starting a new puzzle depends entirely on that callback.
            Button(
                onNewGame,
                Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                content = { Text("Nieuwe puzzel") }
            )
        }
    }
}
