/*
 * Owns the process-wide AppContainer, built in onCreate and not reassignable from outside.
 */
package com.lormerio.mobile

import android.app.Application

class LormeRioApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
