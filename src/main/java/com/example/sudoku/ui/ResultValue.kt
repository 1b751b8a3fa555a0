/*
 * Small shared UI helpers: a time formatter used for clocks, statistics and leaderboard rows, a
 * stacked value-over-label pair, and a table that lays out a ScoreBreakdown line by line.
 */
package com.example.sudoku.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sudoku.domain.ScoreBreakdown

/**
 * m:ss below one hour, h:mm:ss from then on: 125 gives 2:05, 3725 gives 1:02:05.
 */
internal fun formatTime(seconds: Long): String {
    // Hours are not capped, so 90000 gives 25:00:00.
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val rest = seconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest) else "%d:%02d".format(minutes, rest)
}

@Composable
internal fun ResultValue(label: String, value: String) {
    // The value sits above its label, bold and larger, with the label in the muted variant colour.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

@Composable
internal fun ScoreBreakdownContent(score: ScoreBreakdown) {
    Column(Modifier.padding(14.dp)) {
        // Signs are added as text: penalties are stored as positive numbers, so a 200-point hint
        // penalty shows as -200.
        listOf(
            "Basispunten" to "${score.basePoints}",
            "Tijdbonus" to "+${score.timeBonus}",
            "Hints" to "-${score.hintPenalty}",
            "Fouten" to "-${score.mistakePenalty}",
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = MaterialTheme.colorScheme.onPrimaryContainer)
                Text(value, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The total row shows score.total as given rather than summing the rows above, so a
            // total floored at 0 can be smaller than the rows suggest.
            Text("Score", fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text("${score.total}", fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}
