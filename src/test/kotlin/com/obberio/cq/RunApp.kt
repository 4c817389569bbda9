/*
 * Launches MainActivity with native graphics on a screen set by the w411dp-h891dp-xhdpi qualifier,
 * waits for the server list to finish loading, checks that Connections is the selected tab and
 * that every CqTab label exists, then prints all semantics text and saves a PNG of the window.
 * texts walks the unmerged semantics tree so nested labels are printed too.
 */
package com.obberio.cq

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.obberio.cq.data.SettingsRepository
import com.obberio.cq.ui.nav.CqTab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run command (see the README): starts App and MainActivity, waits for the first screen, prints
 * its text and writes target/cq-start.png. -Dcq.directory=ADDRESS points the Connections tab at a
 * directory; without it an empty stand-in is used. Also the start test: Connections with its bar.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Created even when cq.directory is set, so the use block below always has a server to
        // close.
        val standIn = DirectoryStandIn(mapOf("/servers" to "[]".toByteArray()))
        // Stored before the launch so the first screen already loads from this address.
        runBlocking { SettingsRepository.setDirectoryAddress(System.getProperty("cq.directory") ?: standIn.address) }
        standIn.use {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitUntil(30_000) { rule.onAllNodesWithText("Loading servers...").fetchSemanticsNodes().isEmpty() }
                rule.onNodeWithText(CqTab.Connections.label).assertIsSelected()
                CqTab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }

                println("---- CQ screen ----")
                // The unmerged tree keeps child texts separate instead of folding them into their
                // parent, so every label is printed.
                rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { it.texts() }.forEach(::println)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's laid-out size; with the NATIVE graphics
                    // mode, drawing into it produces real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/cq-start.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("---- screenshot ${bitmap.width}x${bitmap.height}: ${png.absolutePath}")
                    // A file over 1000 bytes shows the drawing was written, not just an empty
                    // image.
                    assertTrue(png.length() > 1000)
                }
            }
        }
    }

    /**
     * Depth first: a node's own texts, then its content descriptions in brackets, then those of
     * each child in order.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            children.flatMap { it.texts() }
}
