package com.example.sudoku.domain

/**
 * Board and notes as they were before one move, so undo can put both back.
 */
data class MoveSnapshot(
    val board: List<Int>,
    val notes: Map<Int, Set<Int>>,
)
