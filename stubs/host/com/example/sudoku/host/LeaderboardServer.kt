package com.example.sudoku.host

import com.example.sudoku.data.LeaderboardEntry
import com.example.sudoku.data.OnlineSession
import com.example.sudoku.data.SubmitResult
import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType
import com.example.sudoku.domain.ScoreCalculator
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the leaderboard server, on 127.0.0.1 at a free port: it hands out guest and
 * Play Games sessions, scores submitted games with ScoreCalculator and ranks them per game type
 * and level. Everything it is sent stays in memory until it stops.
 */
class LeaderboardServer private constructor(private val server: HttpServer) {
    private data class RankedGame(val gameType: GameType, val difficulty: Difficulty, val playerName: String, val score: Int, val elapsedSeconds: Int)

    private val gson = Gson()
    private val sessions = ConcurrentHashMap<String, OnlineSession>()
    private val guests = ConcurrentHashMap<String, OnlineSession>()
    private val games = CopyOnWriteArrayList<RankedGame>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/auth/guest") { exchange ->
            val installationId = body(exchange).get("installationId").asString
            // The same installation keeps its player; a new one gets the next guest number.
            respond(exchange, 200, guests.computeIfAbsent(installationId) { newSession("Gast ${guests.size + 1}", guest = true) })
        }
        server.createContext("/auth/play-games") { exchange ->
            val code = body(exchange).get("serverAuthCode").asString
            respond(exchange, 200, newSession("Speler ${code.takeLast(4)}", guest = false))
        }
        server.createContext("/games/") { exchange ->
            val session = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                ?: return@createContext respond(exchange, 401, mapOf("message" to "Onbekende sessie"))
            val game = body(exchange)
            val difficulty = Difficulty.valueOf(game.get("difficulty").asString)
            val seconds = game.get("elapsedSeconds").asInt
            // Games with automatic notes are kept off the ranking and get no score.
            if (game.get("automaticNotesUsed").asBoolean) return@createContext respond(exchange, 200, SubmitResult(null))
            val breakdown = ScoreCalculator.calculate(difficulty, seconds, game.get("hintsUsed").asInt, game.get("mistakes").asInt)
            val type = if (exchange.requestURI.path.endsWith("/mini")) GameType.MINI else GameType.CLASSIC
            games += RankedGame(type, difficulty, session.playerName, breakdown.total, seconds)
            respond(exchange, 200, SubmitResult(breakdown))
        }
        server.createContext("/leaderboard") { exchange ->
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val entries = games
                .filter { it.gameType.name == query["gameType"] && it.difficulty.name == query["difficulty"] }
                .sortedWith(compareByDescending<RankedGame> { it.score }.thenBy { it.elapsedSeconds })
                .mapIndexed { index, game -> LeaderboardEntry(index + 1, game.playerName, game.score, game.elapsedSeconds) }
            respond(exchange, 200, entries)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun newSession(playerName: String, guest: Boolean) =
        OnlineSession(UUID.randomUUID().toString(), playerName, guest).also { sessions[it.token] = it }

    private fun body(exchange: HttpExchange): JsonObject =
        exchange.requestBody.reader().use { gson.fromJson(it, JsonObject::class.java) }

    private fun respond(exchange: HttpExchange, status: Int, value: Any) {
        val bytes = gson.toJson(value).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server and points the app's LeaderboardApi at it through sudoku.apiBaseUrl. */
        fun start(): LeaderboardServer =
            LeaderboardServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
                .also { System.setProperty("sudoku.apiBaseUrl", it.baseUrl) }
    }
}
