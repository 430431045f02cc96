package com.ralvotia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import io.realm.SyncUser

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {

    @Test
    fun anonymousSignInReachesTheMainScreen() {
        val main = Driver.signInAnonymously("alice")
        assertEquals(MainActivity::class.java, main.javaClass)
        println("main: " + screenshot(main, "main") + " " + SyncUser.current().identity)
    }
}
