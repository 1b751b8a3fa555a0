/*
 * Renders one game-type option as a centered two-line label, with a bold short label above a
 * smaller name, both colored by whether this option's type matches the shared selection. Reading
 * selectedType.value during composition makes Compose redraw the option when the selection
 * changes.
 */
package com.example.sudoku.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sudoku.domain.GameType

internal class DifficultyOptionContent(
    private val type: GameType,
    private val selectedType: MutableState<GameType>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the option equal to selectedType's value gets the onPrimary colors.
        val selected = type == selectedType.value
        Column(
            modifier = Modifier.padding(vertical = 11.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                type.shortLabel,
                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                if (type == GameType.MINI) "Mini" else "Klassiek",
                color = if (selected) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
    }
}
