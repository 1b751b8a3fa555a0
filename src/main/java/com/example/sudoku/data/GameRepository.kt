/*
 * Persists settings, statistics, the current game, the online session, the guest flag and an
 * installation id in one private SharedPreferences file. Values are written with apply, so calls
 * return before the disk write finishes.
 */
package com.example.sudoku.data

import android.app.Application
import android.content.Context
import com.example.sudoku.domain.GameStatistics
import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.Settings
import com.google.gson.Gson
import java.util.UUID

/**
 * Keeps each value as one JSON string in the app's SharedPreferences; a value never saved loads
 * as its default, and a missing game as null.
 */
class GameRepository(application: Application) {
    private val preferences = application.getSharedPreferences("sudoku", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun loadSettings(): Settings = load("settings") ?: Settings()

    fun saveSettings(settings: Settings) = save("settings", settings)

    fun loadStatistics(): GameStatistics = load("statistics") ?: GameStatistics()

    fun saveStatistics(statistics: GameStatistics) = save("statistics", statistics)

    fun loadGame(): SavedGame? = load("game")

    fun saveGame(game: SavedGame) = save("game", game)

    fun loadOnlineSession(): OnlineSession? = load("onlineSession")

    fun saveOnlineSession(session: OnlineSession) = save("onlineSession", session)

    fun loadGuestMode(): Boolean = preferences.getBoolean("guestMode", false)

    fun saveGuestMode(guestMode: Boolean) {
        preferences.edit().putBoolean("guestMode", guestMode).apply()
    }

    /**
     * The first call stores a random UUID, and later calls return that same stored string, so the
     * id stays fixed across calls.
     */
    fun getOrCreateInstallationId(): String =
        preferences.getString("installationId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("installationId", it).apply() }

    /**
     * Reified T supplies the class Gson decodes into; a key never written yields null rather than
     * an exception.
     */
    private inline fun <reified T> load(key: String): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, T::class.java) }

    private fun save(key: String, value: Any) {
        preferences.edit().putString(key, gson.toJson(value)).apply()
    }
}
