package com.lorvinor.wordmate

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Builds Hilt's component, which the push service's injected fields rely on.
 */
@HiltAndroidApp(Application::class)
class WordmateApplication : Hilt_WordmateApplication() {
    override fun onCreate() {
        super.onCreate()
        // Create the channel at startup so pushes have a channel to land in.
        PushNotifications.createChannel(this)
    }
}
