/*
 * Shows one statistics row with a two-line label on the left and, on the right, the number of wins
 * with automatic notes, read from the given GameStatistics.
 */
package com.example.sudoku.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sudoku.domain.GameStatistics

@Composable
internal fun StatisticsWinsContent(
    statistics: GameStatistics
) {
    Row(
        modifier = Modifier.padding(18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label column all the width the count does not need. The number
        // therefore sits at the row's end, and long labels wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text("Gewonnen met automatische notities", fontWeight = FontWeight.SemiBold)
            Text("Deze spellen tellen niet mee voor het online leaderboard", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Text(statistics.automaticNotesWins.toString(), color = MaterialTheme.colorScheme.primary, fontSize = 25.sp, fontWeight = FontWeight.Bold)
    }
}
