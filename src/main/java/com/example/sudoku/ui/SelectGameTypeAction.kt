/*
 * When invoked, writes a fixed game type into a shared MutableState, so it can serve as a click
 * handler.
 */
package com.example.sudoku.ui

import androidx.compose.runtime.MutableState
import com.example.sudoku.domain.GameType

internal class SelectGameTypeAction(
    private val type: GameType,
    private val gameTypeState: MutableState<GameType>
) : () -> Unit {
    override fun invoke() {
        gameTypeState.value = type
    }
}
