/*
 * Talks to the leaderboard server. Guest or Play Games sign-in returns an OnlineSession, whose
 * token is later sent as a bearer token when finished games are submitted; the leaderboard read
 * needs no token. Every call goes through request, which runs on the IO dispatcher, serialises any
 * body with Gson and decodes the reply into the caller's type.
 */
package com.example.sudoku.data

import com.example.sudoku.BuildConfig
import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.LeaderboardFilters
import com.example.sudoku.domain.ScoreBreakdown
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decoded straight from the auth replies; token is the string that the submit calls pass on as a
 * bearer token.
 */
data class OnlineSession(
    val token: String,
    val playerName: String,
    val guest: Boolean,
)

data class LeaderboardEntry(
    val rank: Int,
    val playerName: String,
    val score: Int,
    val elapsedSeconds: Int,
)

/**
 * A null breakdown means the server did not rank the game, as for games with automatic notes.
 */
data class SubmitResult(
    val breakdown: ScoreBreakdown?,
)

/**
 * JSON over HTTP to the leaderboard server at the JVM property sudoku.apiBaseUrl, else
 * BuildConfig.API_BASE_URL. An error status throws with the message the server sent.
 */
class LeaderboardApi {
    private val gson = Gson()
    /**
     * A getter, so the system property is read on every request and can be changed at runtime.
     */
    private val baseUrl: String
        get() = System.getProperty("sudoku.apiBaseUrl") ?: BuildConfig.API_BASE_URL

    suspend fun authenticateGuest(installationId: String): OnlineSession =
        request("POST", "/auth/guest", mapOf("installationId" to installationId))

    suspend fun authenticateGooglePlay(serverAuthCode: String): OnlineSession =
        request("POST", "/auth/play-games", mapOf("serverAuthCode" to serverAuthCode))

    suspend fun getLeaderboard(filters: LeaderboardFilters): List<LeaderboardEntry> =
        request(
            "GET",
            "/leaderboard?gameType=${filters.gameType.name}&difficulty=${filters.difficulty.name}",
            type = object : TypeToken<List<LeaderboardEntry>>() {}.type,
        )

    suspend fun submitClassicGame(
        token: String,
        difficulty: Difficulty,
        elapsedSeconds: Int,
        hintsUsed: Int,
        mistakes: Int,
        automaticNotesUsed: Boolean,
    ): SubmitResult = submitGame("/games/classic", token, difficulty, elapsedSeconds, hintsUsed, mistakes, automaticNotesUsed)

    suspend fun submitMiniGame(
        token: String,
        difficulty: Difficulty,
        elapsedSeconds: Int,
        hintsUsed: Int,
        mistakes: Int,
        automaticNotesUsed: Boolean,
    ): SubmitResult = submitGame("/games/mini", token, difficulty, elapsedSeconds, hintsUsed, mistakes, automaticNotesUsed)

    private suspend fun submitGame(
        path: String,
        token: String,
        difficulty: Difficulty,
        elapsedSeconds: Int,
        hintsUsed: Int,
        mistakes: Int,
        automaticNotesUsed: Boolean,
    ): SubmitResult = request(
        "POST",
        path,
        mapOf(
            "difficulty" to difficulty,
            "elapsedSeconds" to elapsedSeconds,
            "hintsUsed" to hintsUsed,
            "mistakes" to mistakes,
            "automaticNotesUsed" to automaticNotesUsed,
        ),
        token,
    )

    private suspend inline fun <reified T> request(
        method: String,
        path: String,
        body: Any? = null,
        token: String? = null,
        type: java.lang.reflect.Type = T::class.java,
    ): T = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both timeouts are 10 s, so an unreachable server fails the call rather than hanging
            // indefinitely.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            // Connection failures throw IOException from here or from the write above, and they
            // reach the caller unchanged.
            if (connection.responseCode >= 400) {
                val error = connection.errorStream?.reader()?.use { it.readText() }.orEmpty()
                // Expects an error body like {"message": ...}; a non-JSON body or a missing
                // message field throws inside runCatching, and the message falls back to, say,
                // "HTTP 503".
                val message = runCatching { gson.fromJson(error, JsonObject::class.java).get("message").asString }.getOrNull()
                throw IOException(message ?: "HTTP ${connection.responseCode}")
            }
            connection.inputStream.reader().use { gson.fromJson<T>(it, type) }
        } finally {
            // Runs on both success and error, after the stream has been read.
            connection.disconnect()
        }
    }
}
