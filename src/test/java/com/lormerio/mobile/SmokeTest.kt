package com.lormerio.mobile

import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun launches() {
        ActivityScenario.launch(MainActivity::class.java).use { }
    }
}
