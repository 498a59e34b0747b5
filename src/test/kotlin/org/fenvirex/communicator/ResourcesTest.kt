/*
 * Checks that the generated R ids, the string and plural resources, and the manifest's launcher
 * entry resolve as expected under Robolectric.
 */
package org.fenvirex.communicator

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun givenIdsResolveToTheirResources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(0x7f0a001a, R.string.app_name)
        assertEquals("Fenvirex", context.getString(R.string.app_name))
        // Quantity 2 selects the plural form, and the two format arguments fill it.
        assertEquals("2 of 160 characters", context.resources.getQuantityString(R.plurals.character_limit, 2, 2, 160))
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity in this package answers the MAIN/LAUNCHER
        // intent.
        assertEquals("org.fenvirex.communicator.MainActivity", context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
    }
}
