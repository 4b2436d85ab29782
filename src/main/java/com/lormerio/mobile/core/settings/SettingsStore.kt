/*
 * Settings persistence contract: read through the settings StateFlow and change through the setter
 * methods.
 */
package com.lormerio.mobile.core.settings

import kotlinx.coroutines.flow.StateFlow

interface SettingsStore {
    val settings: StateFlow<AppSettings>

    fun completeOnboarding()
    fun setActiveProfile(profileId: String?)
    fun setFreeActiveList(listId: String?)
    fun setLanguage(language: String)
    fun setAutoplayNextEpisode(enabled: Boolean)
}
