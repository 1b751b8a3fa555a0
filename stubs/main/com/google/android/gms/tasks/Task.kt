package com.google.android.gms.tasks

/** Stand-in for the Play services Task: an already finished result, handed to each listener at once. */
class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    /**
     * Runs the listener at once on the caller's thread, whereas real Tasks post it to the main
     * thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = also { listener.onComplete(it) }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
