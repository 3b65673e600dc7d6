/*
 * Keeps up with other apps' active media sessions while this listener is connected. On connect it
 * registers for session changes and syncs the current list, on each change it syncs again, and on
 * disconnect it syncs an empty list. PlaybackCallback also resyncs when a session it watches ends.
 * All syncing runs in coroutines on one main scope.
 */
package com.rrrrz.tinyvow.service.media

import android.content.ComponentName
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.service.notification.NotificationListenerService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.ControllerCallback
import unnamed.CoroutineTask
import unnamed.runInScope

/** Follows the media sessions of other apps, with a callback on each. */
class MediaAppPlaybackListenerService : NotificationListenerService() {
    private val scope = MainScope()

    @JvmField
    val controllerCallbacks = LinkedHashMap<MediaSession.Token, ControllerCallback>()

    /**
     * A null list from the platform is synced as an empty one.
     */
    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { syncControllers(it.orEmpty()) }

    /**
     * Looked up again on each use; !! throws if the service is missing.
     */
    private val sessionManager get() = getSystemService(MediaSessionManager::class.java)!!

    override fun onListenerConnected() {
        // Registers before the first read, so a change that falls between the two is not lost.
        sessionManager.addOnActiveSessionsChangedListener(sessionsListener, ComponentName(this, javaClass))
        syncActiveSessions()
    }

    override fun onListenerDisconnected() {
        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener)
        syncControllers(emptyList())
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the sync that onListenerDisconnected launched, so that it lets go of every callback.
        scope.launch { scope.cancel() }
    }

    fun syncActiveSessions() = syncControllers(sessionManager.getActiveSessions(ComponentName(this, javaClass)))

    /**
     * Copies the list first, so later changes the caller makes to it do not reach the launched
     * task.
     */
    fun syncControllers(controllers: List<MediaController>) =
        scope.launch { CoroutineTask(this@MediaAppPlaybackListenerService, ArrayList(controllers), null, 17).runInScope<Unit>() }
}
