/*
 * Checks under Robolectric that R ids resolve to the expected compiled resources: the app name
 * string and the entry names of a raw file, a style and an xml file.
 */
package com.obberio.cq

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsResolveInTheCompiledResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("CQ", context.getString(R.string.app_name))
        assertEquals("ptt_on", context.resources.getResourceEntryName(R.raw.ptt_on))
        assertEquals("Theme.CQ", context.resources.getResourceEntryName(R.style.Theme_CQ))
        assertEquals("file_paths", context.resources.getResourceEntryName(R.xml.file_paths))
        // The raw sound is actually opened and read; more than 1000 bytes shows it holds real
        // content.
        assertTrue(context.resources.openRawResource(R.raw.ptt_off).use { it.readBytes() }.size > 1000)
    }
}
