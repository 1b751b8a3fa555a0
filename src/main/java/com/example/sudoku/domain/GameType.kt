/*
 * Describes board variants by side length and box shape; MINI's 2×3 boxes give 36 cells.
 */
package com.example.sudoku.domain

enum class GameType(val label: String, val shortLabel: String, val size: Int, val boxRows: Int, val boxColumns: Int) {
    CLASSIC("Klassieke Sudoku", "9×9", 9, 3, 3),
    MINI("Mini Sudoku", "6×6", 6, 2, 3);

    val cellCount: Int get() = size * size
}
