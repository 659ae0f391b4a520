package com.rallaria.fitness.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start: Robolectric creates MyApplication, and the script named by -Dscript launches
 * MainActivity and plays the Dart side (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        DartScript().run(File(System.getProperty("script")).readLines())
    }
}
