/*
 * Launches MainActivity once under Robolectric against the stub server. The intent depends on an
 * optional first argument: a link opens as a view intent, any other text becomes a push kind, and
 * no argument starts the app as the launcher would. main() cannot hand arguments to a JUnit test
 * directly, so it stores them in system properties and runs StartApp through JUnitCore. The single
 * test then reads them back, prints every text in the semantics tree and saves the window as a
 * PNG.
 */
package com.lorvinor.wordmate

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (`mvn exec:exec@start`, README): starts the Supabase stand-in and
 * launches the real MainActivity under Robolectric, as Android would from the launcher, an invite
 * link (wordmate://invite/CODE) or a push tap (its kind), given as the first argument. It prints the
 * screen's visible texts and writes a PNG screenshot (the second argument, or target/start.png).
 */
fun main(args: Array<String>) {
    // System properties carry the arguments because JUnitCore builds StartApp itself in this JVM.
    System.setProperty("wordmate.start.arg", args.getOrNull(0).orEmpty())
    System.setProperty("wordmate.start.png", args.getOrNull(1) ?: "target/start.png")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 1 if the test failed, after its stack traces are printed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Starts the server and clears stored sessions, so the app starts signed out.
        TestBackend.client()
        val arg = System.getProperty("wordmate.start.arg").orEmpty()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        when {
            arg.contains("://") -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(arg))
            arg.isNotEmpty() -> intent.putExtra(PushNotifications.EXTRA_KIND, arg)
            else -> intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(20_000) { texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).isNotEmpty() }
            println("Visible texts:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val png = File(System.getProperty("wordmate.start.png"))
            // absoluteFile gives a bare name such as "start.png" a parent to create.
            png.absoluteFile.parentFile.mkdirs()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // NATIVE graphics mode makes view.draw produce real pixels for this bitmap.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }

    /**
     * Walks the unmerged tree depth first, parent before children, collecting each node's own text
     * and any non-empty field input.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { if (it.isNullOrEmpty()) emptyList() else listOf(it) } +
            node.children.flatMap(::texts)
}
