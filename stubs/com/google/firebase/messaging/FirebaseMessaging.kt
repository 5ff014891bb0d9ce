// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google Play services on the
// device and Google's servers, neither of which can be had here. It holds only what the app calls:
// getInstance() and token, a Task from the served play-services-tasks that completes with a random
// registration token, the same for the whole run.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * The task is already complete here, while the real getToken() completes later, after reaching
     * the messaging servers.
     */
    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {

        private val registrationToken = UUID.randomUUID().toString()

        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
