package com.ralvotia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (job A1): Android starts TQApplication, then the manifest's launcher activity. Signed out, that is the
 * login form. Writes a picture of the screen to target/start.png and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun startsOnTheLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(TQApplication::class.java, app.javaClass)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        assertEquals(LoginActivity::class.java, activity.javaClass)
        for (id in listOf(R.id.login_mailAddress, R.id.login_psw, R.id.forgot_password, R.id.login_button,
                R.id.login_anonymously, R.id.change_form_textView)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.register_button).visibility)
        println("screen: " + screenshot(activity, "start"))
    }
}

/** Draws the activity's window into target/NAME.png and gives its path. */
fun screenshot(activity: Activity, name: String): String {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target/$name.png").absoluteFile
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
}
