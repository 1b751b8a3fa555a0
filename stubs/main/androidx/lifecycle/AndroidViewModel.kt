package androidx.lifecycle

import android.app.Application

/** Stand-in for the Android-only androidx.lifecycle.AndroidViewModel: a ViewModel holding the Application. */
open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
