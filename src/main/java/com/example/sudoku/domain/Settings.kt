/*
 * User preferences, stored as JSON by GameRepository; automatic notes start off.
 */
package com.example.sudoku.domain

data class Settings(
    val automaticNotes: Boolean = false,
)
