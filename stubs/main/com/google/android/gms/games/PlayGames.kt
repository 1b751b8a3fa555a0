package com.google.android.gms.games

import android.app.Activity
import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Stand-in for the Google Play Games sign-in service, which is not rebuilt here: the player on
 * this device counts as signed in, and each request hands back a fresh one-time server auth code.
 */
object PlayGames {
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient()
}

class GamesSignInClient {
    /**
     * Ignores forceRefreshToken and returns an already finished Task, unlike Play Games.
     */
    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> =
        if (serverClientId.isBlank()) {
            Task(null, IllegalArgumentException("geen web-client-id"))
        } else {
            Task("auth-" + UUID.randomUUID(), null)
        }
}
