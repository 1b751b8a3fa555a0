package com.example.sudoku.domain

/**
 * Zero marks an empty cell in puzzle; score is the solving complexity used to rank candidates.
 */
data class GeneratedPuzzle(
    val puzzle: List<Int>,
    val solution: List<Int>,
    val score: Int,
)
