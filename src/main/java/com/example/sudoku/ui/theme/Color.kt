/*
 * One named green, given as an opaque ARGB hex value.
 */
package com.example.sudoku.ui.theme

import androidx.compose.ui.graphics.Color

val SuccessGreen = Color(0xFF2E9E5B)
