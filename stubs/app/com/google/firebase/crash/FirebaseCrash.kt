// Stand-in for the crash-report service's client, which no registry here serves: a report is
// written to the log instead of being sent.
package com.google.firebase.crash

import android.util.Log

object FirebaseCrash {
    fun report(throwable: Throwable) {
        Log.e("FirebaseCrash", "reported", throwable)
    }
}
