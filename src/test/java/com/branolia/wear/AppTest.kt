package com.branolia.wear

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun signInShowsTheErrorAndRetryWhenTheCloudIsDown() {
        System.setProperty("branolia.cloud", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(screen.texts().toString(), screen.runUntil { "повторить" in texts() })
        assertTrue("дверь не ответила" in screen.texts())
    }
}
