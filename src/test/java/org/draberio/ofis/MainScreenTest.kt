package org.draberio.ofis

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun emptyListTextAndIntroCardStaysDismissed() {
        val main = launchMain()
        assertTrue(main.findViewById<View>(R.id.emptyRecent).isShown)
        main.findViewById<View>(R.id.btnDismissIntro).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.introCard).visibility)
        assertEquals(View.GONE, launchMain().findViewById<View>(R.id.introCard).visibility)
    }
}
