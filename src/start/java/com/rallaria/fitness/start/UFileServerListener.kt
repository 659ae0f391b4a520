package com.rallaria.fitness.start

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import ufile.UFileServer

/**
 * Brings up the UFile stand-in server before any Robolectric sandbox exists, so that the JDK's own
 * TLS provider is set up first (a sandbox puts Conscrypt first, which breaks it for the JVM).
 */
class UFileServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        UFileServer.start(System.getProperty("ufile.keystore"), "changeit")
    }
}
