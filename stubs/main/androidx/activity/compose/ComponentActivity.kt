package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext

/** Renderer stand-in for androidx.activity.compose.setContent: stores the content for a host (test or launcher) to render. */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // Ignores parent and attaches no view, unlike androidx, which sets a ComposeView as the
    // content view.
    composeContent = content
}
