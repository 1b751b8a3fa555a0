package androidx.activity

import androidx.compose.runtime.Composable

/** Renderer stand-in for androidx.activity.ComponentActivity: a plain Activity that keeps its Compose content for a host to draw. */
open class ComponentActivity : android.app.Activity() {
    /**
     * composeContent has no counterpart in androidx's ComponentActivity.
     */
    var composeContent: (@Composable () -> Unit)? = null
}
