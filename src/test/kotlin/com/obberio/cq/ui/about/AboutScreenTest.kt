/*
 * Tests the update check on the About screen against a local directory that serves the files map
 * at directory.address. checkForUpdate writes an APK and a JSON manifest with the given
 * versionCode, APK URL and SHA-256, points SettingsRepository at that directory, and taps Check
 * for updates. The outcomes checked are: up to date for a lower version, a permission prompt when
 * installs are not allowed, a downloaded file plus an install intent when the digest matches, and
 * a failure that deletes the file when it does not.
 */
package com.obberio.cq.ui.about

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.obberio.cq.DirectoryStandIn
import com.obberio.cq.MainActivity
import com.obberio.cq.data.SettingsRepository
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The bytes that the download must reproduce exactly.
     */
    private val apk = "stand-in APK bytes".toByteArray()
    private val files = mutableMapOf<String, ByteArray>()
    private val directory = DirectoryStandIn(files)
    /**
     * Where the version 2 update is expected in the cache, matching the path in the install URI.
     */
    private val downloaded get() = File(app.cacheDir, "updates/cq-2.apk")

    @After fun closeDirectory() = directory.close()

    /** Opens About from the Settings tab and checks against a manifest of [versionCode]. */
    private fun checkForUpdate(versionCode: Long, canInstall: Boolean = true, sha256: String = sha256(apk)) {
        // Set every time: Robolectric carries this flag over from one test to the next.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        files["/cq.apk"] = apk
        // sha256 defaults to the digest of apk, so the manifest matches unless a test passes
        // another value.
        files["/update"] = ("""{"versionCode":$versionCode,"versionName":"9.9",""" +
            """"apkUrl":"${directory.address}/cq.apk","sha256":"$sha256"}""").toByteArray()
        // The launch check has read the old address by now, so only About's check sees this one.
        rule.waitForIdle()
        // setDirectoryAddress suspends, so it is run blocking on the test thread.
        runBlocking { SettingsRepository.setDirectoryAddress(directory.address) }
        rule.onNodeWithText("Settings").performClick()
        // Robolectric's screen is small (320x470 dp), so rows and buttons are scrolled to.
        rule.onNodeWithText("About").performScrollTo().performClick()
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
    }

    private fun awaitText(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Waits up to 10 s for the text and then requires it to be on screen.
        rule.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun showsVersionAndLowerVersionIsUpToDate() {
        checkForUpdate(versionCode = 0)
        rule.onNodeWithText("Version 1.0").performScrollTo().assertIsDisplayed()
        awaitText("Up to date")
    }

    @Test
    fun higherVersionWithoutInstallPermissionAsksForIt() {
        checkForUpdate(versionCode = 2, canInstall = false)
        awaitText("Permission needed")
    }

    @Test
    fun matchingChecksumIsDownloadedAndInstalled() {
        // FileProvider caches its roots for the process, but each Robolectric test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        checkForUpdate(versionCode = 2)
        var install: Intent? = null
        rule.waitUntil(10_000) {
            rule.waitForIdle() // runs the main looper, where the install call resumes
            // generateSequence drains every activity start queued so far and stops at the first
            // null. Any VIEW start among them ends the wait.
            install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        // The file's URI goes through the app's FileProvider authority and its updates path.
        assertEquals("content://com.obberio.cq.fileprovider/updates/cq-2.apk", install!!.dataString)
        // Only the read-grant bit is compared, so other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, downloaded.readBytes())
    }

    @Test
    fun wrongChecksumFailsAndDeletesTheFile() {
        checkForUpdate(versionCode = 2, sha256 = sha256("other bytes".toByteArray()))
        awaitText("Update failed")
        rule.onNodeWithText("The downloaded update failed its SHA-256 check.").assertIsDisplayed()
        // The file that failed its check must not be left in the cache.
        assertFalse(downloaded.exists())
    }

    /**
     * Lowercase hex with two digits per byte, giving 64 characters for a SHA-256 digest.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
