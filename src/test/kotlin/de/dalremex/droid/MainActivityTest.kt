package de.dalremex.droid

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsOnLoginWithoutSession() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainActivity.Screen.LOGIN, act.screen)
    }
}
