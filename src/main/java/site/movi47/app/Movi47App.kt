/*
 * Initialises networking, then analytics and its crash catcher, when the app process starts.
 */
package site.movi47.app

import android.app.Application
import site.movi47.app.data.Analytics
import site.movi47.app.data.Net

class Movi47App : Application() {
    override fun onCreate() {
        super.onCreate()
        Net.init(this)
        Analytics.init(this)
        Analytics.installCrashCatcher(this)
    }
}
