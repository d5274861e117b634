/*
 * Follows the launch chain the way the KDoc below describes it. It resolves the leanback launcher
 * activity from the package manager and builds it. It then keeps building whatever activity the
 * last one started, until nothing more is started, so the final one is the screen in front. That
 * activity's shown texts are collected by walking its view tree, and its decor view is drawn into
 * a bitmap. The companion main runs this class through JUnit and turns the outcome into the
 * process exit code.
 */
package `in`.miriren.tvusagelambass

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start, not a test: launches the app from its manifest as the TV's launcher does, on a fresh
 * install, prints the activity in front with its visible texts and writes target/start.png.
 * Run with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class Start {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<TVUsageApp>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        // first() throws NoSuchElementException when no activity in the package answers MAIN with
        // the leanback launcher category.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // setClassName makes the intent explicit, so it can be handed to
        // Robolectric.buildActivity. It is a var because the loop below replaces it with each
        // intent the current activity starts.
        var intent: Intent? = launch.setClassName(launcher.packageName, launcher.name)
        var front: Activity? = null
        while (intent != null) {
            // setup() runs create, start and resume. asSubclass throws ClassCastException if the
            // started component is not an Activity.
            front = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
            // Idling runs work posted to the main looper, so a startActivity call made from posted
            // code is recorded before nextStartedActivity is read.
            ShadowLooper.idleMainLooper()
            // nextStartedActivity is null once nothing more was started, which ends the loop.
            // front then holds the last activity built.
            intent = shadowOf(app).nextStartedActivity
        }
        // A last idle lets posted layout and UI updates of the front activity finish before its
        // views are read and drawn.
        ShadowLooper.idleMainLooper()
        val root = front!!.window.decorView
        println("In front: ${front.javaClass.name}")
        visibleTexts(root).forEach { println("  $it") }
        // The size comes from the laid-out decor view. A width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality argument
        // of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    /**
     * Walks depth-first in child order. isShown is false when the view or any ancestor is not
     * visible, which prunes hidden subtrees. TextView is tested before ViewGroup, so TextView
     * subclasses such as buttons count as texts. Blank texts are dropped.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // runClasses runs the single @Test. Each failure's stack trace is printed, and the
            // exit status is 0 only when nothing failed.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
