/*
 * Hands a launcher target to a new LauncherTargets and returns create's string.
 */
package org.fenvirex.communicator

internal suspend fun createLauncherTargetId(
    activity: MainActivity,
    target: LauncherTarget
): String = LauncherTargets(activity).create(target)
