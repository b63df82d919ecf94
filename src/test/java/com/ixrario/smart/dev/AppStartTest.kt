/*
 * Launches the app's launcher intent under Robolectric, lets the splash screen's delay pass, then
 * checks which activity and dialog come next. The test prints a description of the resulting
 * screen.
 */
package com.ixrario.smart.dev

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the manifest's launcher activity, past the splash delay. Prints what shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherLeadsToLoginWithTheAgreement() {
        val app = RuntimeEnvironment.getApplication()
        val splash = Screens.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals("SplashActivity", splash.javaClass.simpleName)
        // Advances by 1500 ms so the splash delay has elapsed before the next screen is read.
        Screens.idle(1500)
        val screen = Screens.next(splash)
        println(Screens.describe(screen))
        assertEquals("LoginActivity", screen.javaClass.simpleName)
        // The !! fails the test when no dialog is showing; the dialog is matched by class name
        // only.
        assertTrue(Screens.dialog()!!.javaClass.simpleName.contains("Agreement"))
    }
}
