/*
 * Looks up a launcher target by id, yielding null when get does.
 */
package org.fenvirex.communicator

internal suspend fun loadLauncherTarget(
    activity: MainActivity,
    id: String
): LauncherTarget? = LauncherTargets(activity).get(id)
