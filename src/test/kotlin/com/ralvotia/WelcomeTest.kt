/*
 * Checks when WelcomeActivity shows its tutorial and where it leads, and also the About screen's
 * two links. Each Welcome run is built from an intent and ends by starting MainActivity and
 * finishing. When the tutorial shows, that happens only once its go-on button is tapped. The About
 * test follows the tutorial link into a new WelcomeActivity, then taps the privacy link and
 * expects a browser intent.
 */
package com.ralvotia

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

/** Jobs B1 (WelcomeActivity) and B2 (About). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WelcomeTest {

    /**
     * A null argument leaves the extra out, which is tested separately from an explicit false.
     */
    private fun welcome(watchTutorial: Boolean?): WelcomeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
        watchTutorial?.let { intent.putExtra("watchTutorial", it) }
        return Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
    }

    private fun assertGoesToMain(activity: WelcomeActivity) {
        // nextStartedActivity removes the intent it returns, so each check sees only the next
        // start.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInShowsTheTutorialOnlyOnTheFirstLaunch() {
        // The very first launch: sign-in hands watchTutorial false, the tutorial shows; "go on" leads to the main screen.
        val login = Driver.launchLogin()
        login.findViewById<Button>(R.id.login_anonymously).performClick()
        Driver.idle()
        Driver.press(Driver.dialog())
        Driver.chooseUserName("welcome_b1")
        val intent = shadowOf(login).nextStartedActivity
        // The default of true makes this pass only when the extra is present and false.
        assertEquals(false, intent.getBooleanExtra("watchTutorial", true))
        val first = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        val goOn = first.findViewById<Button>(R.id.button_welcome_go_on)
        // The same false extra gives no tutorial on later launches, so the extra alone does not
        // decide; the first launch does.
        assertEquals(View.VISIBLE, goOn.visibility)
        // Nothing is started until go on is tapped.
        assertNull(shadowOf(first).nextStartedActivity)
        goOn.performClick()
        assertGoesToMain(first)

        // Later launches: false, or no extra, go straight on without the tutorial.
        for (extra in listOf(false, null)) {
            val later = welcome(extra)
            // The go-on button is absent from the view tree, not merely hidden.
            assertNull(later.findViewById<View>(R.id.button_welcome_go_on))
            assertGoesToMain(later)
        }
        // true shows it again.
        val again = welcome(true)
        again.findViewById<Button>(R.id.button_welcome_go_on).performClick()
        assertGoesToMain(again)
    }

    @Test
    fun aboutOpensTheTutorialAndThePrivacyLink() {
        val main = Driver.signInAnonymously("welcome_b2")
        main.onOptionsItemSelected(RoboMenuItem(R.id.about))
        main.supportFragmentManager.executePendingTransactions()
        val about = main.supportFragmentManager.findFragmentById(R.id.flContent)!!
        assertEquals(About::class.java, about.javaClass)

        about.requireView().findViewById<TextView>(R.id.link_tutorial).performClick()
        val tutorial = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, tutorial.component!!.className)
        // The default of false means the extra must be set to true.
        assertEquals(true, tutorial.getBooleanExtra("watchTutorial", false))
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, tutorial).setup().get()
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.button_welcome_go_on).visibility)

        // The first tap on the privacy link opens the policy in the browser.
        val privacy = about.requireView().findViewById<TextView>(R.id.link_privacy)
        Driver.idle()
        // The link text holds exactly one URLSpan, and its url is what the browser intent must
        // carry.
        val url = (privacy.text as Spanned).getSpans(0, privacy.text.length, URLSpan::class.java).single().url
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up 4 px inside the text's padding land on its first characters, which
            // must lie on the link.
            privacy.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    privacy.totalPaddingLeft + 4f, privacy.totalPaddingTop + 4f, 0))
        }
        Driver.idle()
        assertTrue(privacy.movementMethod is LinkMovementMethod)
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        // The tap leads to an ACTION_VIEW intent for that same url.
        assertEquals(url, browse.dataString)
    }
}
