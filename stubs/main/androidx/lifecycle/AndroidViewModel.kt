package androidx.lifecycle

import android.app.Application

/** Stand-in for the Android-only androidx.lifecycle.AndroidViewModel: a ViewModel built with the Application. */
open class AndroidViewModel(application: Application) : ViewModel()
