/*
 * Watches window changes through the accessibility framework and, when the app in front is blocked
 * under the current settings, performs a global action and shows an optional toast. Each window
 * event records the front package and calls refreshBlocking, which reads the fields that
 * applySettings writes. updateSettings and onRulesChanged hand their work to coroutines on the
 * service's main scope, and the static instanceRef is how MainActivity reaches the running
 * service.
 */
package com.rrrrz.tinyvow.service.block

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.AppFilter
import unnamed.CoroutineTask
import unnamed.LimitSettings
import unnamed.runInScope
import java.lang.ref.WeakReference

/** Sends the user away from an app while it is blocked. */
class AppLimitAccessibilityService : AccessibilityService() {
    private val scope = MainScope()

    @JvmField
    var currentPackage: String? = null

    private var blockedPackage: String? = null
    private var enabled = false
    private var blockedPackages = emptySet<String>()
    private var strictFocus = false
    private var focusPackages = emptySet<String>()
    private var exemptPackages = emptySet<String>()
    private var unlockedUntil = 0L
    private var blockAction = GLOBAL_ACTION_HOME
    private var blockMessage: String? = null

    override fun onCreate() {
        super.onCreate()
        // Weak, so the static field does not keep a destroyed service alive; MainActivity checks
        // get() for null before using it.
        instanceRef = WeakReference(this)
    }

    override fun onDestroy() {
        instanceRef = null
        // Cancels any updateSettings or onRulesChanged work still pending.
        scope.cancel()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // An event without a package name returns before the assignment, so it keeps the previous
        // front app and skips the refresh.
        currentPackage = event.packageName?.toString() ?: return
        refreshBlocking(false)
    }

    override fun onInterrupt() {}

    /**
     * Launched and not awaited: callers get the Job back, and the task starts on the main thread.
     */
    fun updateSettings(settings: LimitSettings) = scope.launch { CoroutineTask(this@AppLimitAccessibilityService, settings, null, 0).runInScope<Unit>() }

    /** Blocks the current app again if its rules are among the changed ones. */
    fun onRulesChanged(filter: AppFilter) = scope.launch { CoroutineTask(this@AppLimitAccessibilityService, filter, null, 1).runInScope<Unit>() }

    fun applySettings(
        enabled: Boolean,
        blockedPackages: Set<String>,
        strictFocus: Boolean,
        focusPackages: Set<String>,
        exemptPackages: Set<String>,
        unlockedUntil: Long,
        blockAction: Int,
        blockMessage: String?,
    ) {
        this.enabled = enabled
        this.blockedPackages = blockedPackages
        this.strictFocus = strictFocus
        this.focusPackages = focusPackages
        this.exemptPackages = exemptPackages
        this.unlockedUntil = unlockedUntil
        this.blockAction = blockAction
        this.blockMessage = blockMessage
    }

    /**
     * Blocks the current app when it is over its limit, or outside the focus apps while a strict
     * focus runs. An app already blocked is blocked again only when [force] is set.
     */
    fun refreshBlocking(force: Boolean) {
        val packageName = currentPackage ?: return
        // Example: a strict focus with focusPackages holding only this app, nothing exempt and
        // unlockedUntil 0. A switch to any other app gives blocked true, because the clock is
        // always at least 0 and that app is outside the focus set.
        val blocked = enabled && packageName !in exemptPackages && System.currentTimeMillis() >= unlockedUntil &&
            (packageName in blockedPackages || (strictFocus && packageName !in focusPackages))
        if (blocked && (force || packageName != blockedPackage)) {
            performGlobalAction(blockAction)
            blockMessage?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        }
        // Cleared when the front app is not blocked, so coming back to a blocked app after
        // visiting another one acts again.
        blockedPackage = if (blocked) packageName else null
    }

    companion object {
        /** The running service, if any. */
        @JvmField
        var instanceRef: WeakReference<AppLimitAccessibilityService>? = null
    }
}
