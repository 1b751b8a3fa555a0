/*
 * Bundles a fixed level into a no-argument callback that forwards it to onChoose.
 */
package com.example.sudoku.ui

import androidx.compose.runtime.MutableState

import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType

internal class DifficultyChooseAction(
    private val onChoose: (GameType, Difficulty) -> Unit,
    private val level: Difficulty,
    private val selectedType: MutableState<GameType>,
) : () -> Unit {
    override fun invoke() {
        // Reads the selected type when invoked, not when constructed.
        onChoose(selectedType.value, level)
    }
}
