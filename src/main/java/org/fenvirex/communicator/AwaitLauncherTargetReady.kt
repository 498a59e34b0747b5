package org.fenvirex.communicator

import kotlinx.coroutines.delay

// Polls until the view model behind the target's route has finished loading.
internal suspend fun awaitLauncherTargetReady(
    activity: MainActivity,
    target: LauncherTarget
): Boolean {
    // Sms routes wait out loading and refreshing; every other route waits for veilid readiness.
    while (
        when (target.route) {
            is InboxRoute.Sms -> activity.sms.state.loading ||
                activity.sms.state.refreshing
            else -> !activity.veilid.ready
        }
    ) {
        delay(25)
    }
    // Always true; a target that never loads keeps suspending until the coroutine is cancelled.
    return true
}
