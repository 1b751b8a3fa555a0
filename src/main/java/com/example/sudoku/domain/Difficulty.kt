/*
 * Gives each difficulty a label, a colour value and clue counts for both board types.
 */
package com.example.sudoku.domain

enum class Difficulty(
    val label: String,
    val targetClues: Int,
    val color: Long,
) {
    BEGINNER("Beginner", 48, 0xFF_58A66AFF),
    EASY("Easy", 42, 0xFF_45A5E5FF),
    MEDIUM("Medium", 36, 0xFF_F2A93BFF),
    HARD("Hard", 31, 0xFF_EE735DFF),
    EXPERT("Expert", 27, 0xFF_7E66D8FF);

    /**
     * MINI ignores the stored count, so HARD yields 31 clues on CLASSIC but 16 on MINI.
     */
    fun targetClues(gameType: GameType): Int = when (gameType) {
        GameType.CLASSIC -> targetClues
        GameType.MINI -> when (this) {
            BEGINNER -> 25
            EASY -> 22
            MEDIUM -> 19
            HARD -> 16
            EXPERT -> 14
        }
    }
}
