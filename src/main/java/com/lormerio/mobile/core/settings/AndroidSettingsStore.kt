/*
 * Persists app settings in a private SharedPreferences file and exposes them as a StateFlow. Each
 * setter validates its input and writes one key. The change listener then rereads every key
 * through readSettings and publishes a new AppSettings, so setters never touch the flow directly.
 */
package com.lormerio.mobile.core.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidSettingsStore(context: Context) : SettingsStore {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Seeded synchronously from disk, so collectors see the stored values before any change event
     * arrives.
     */
    private val mutableSettings = MutableStateFlow(readSettings(preferences))
    override val settings: StateFlow<AppSettings> = mutableSettings.asStateFlow()

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, so an inline
     * lambda could be garbage-collected and updates would stop.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, _ ->
        mutableSettings.value = readSettings(prefs)
    }

    /**
     * Must stay below the listener field, because initializers run in declaration order and moving
     * it up would register an uninitialized listener.
     */
    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun completeOnboarding() {
        preferences.edit().putBoolean(KEY_ONBOARDING, true).apply()
    }

    override fun setActiveProfile(profileId: String?) {
        // Throws IllegalArgumentException before anything is written; null removes the key, so
        // readSettings yields null.
        require(profileId == null || PROFILE_ID.matches(profileId))
        preferences.edit().apply {
            if (profileId == null) remove(KEY_ACTIVE_PROFILE) else putString(KEY_ACTIVE_PROFILE, profileId)
        }.apply()
    }

    override fun setFreeActiveList(listId: String?) {
        require(listId == null || PROFILE_ID.matches(listId))
        preferences.edit().apply {
            if (listId == null) remove(KEY_FREE_ACTIVE_LIST) else putString(KEY_FREE_ACTIVE_LIST, listId)
        }.apply()
    }

    override fun setLanguage(language: String) {
        require(language in AppSettings.SUPPORTED_LANGUAGES)
        preferences.edit().putString(KEY_LANGUAGE, language).apply()
    }

    override fun setAutoplayNextEpisode(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_AUTOPLAY, enabled).apply()
    }

    /**
     * Sanitizes stored values: an id that fails PROFILE_ID becomes null, and a language such as
     * "xx" becomes DEFAULT_LANGUAGE, so the AppSettings init checks cannot throw here.
     */
    private fun readSettings(prefs: SharedPreferences): AppSettings = AppSettings(
        onboardingComplete = prefs.getBoolean(KEY_ONBOARDING, false),
        activeProfileId = prefs.getString(KEY_ACTIVE_PROFILE, null)?.takeIf { PROFILE_ID.matches(it) },
        freeActiveListId = prefs.getString(KEY_FREE_ACTIVE_LIST, null)?.takeIf { PROFILE_ID.matches(it) },
        language = prefs.getString(KEY_LANGUAGE, AppSettings.DEFAULT_LANGUAGE)
            ?.takeIf { it in AppSettings.SUPPORTED_LANGUAGES } ?: AppSettings.DEFAULT_LANGUAGE,
        autoplayNextEpisode = prefs.getBoolean(KEY_AUTOPLAY, true)
    )

    private companion object {
        const val PREFERENCES_NAME = "lormerio.settings"
        const val KEY_ONBOARDING = "onboarding_complete"
        const val KEY_ACTIVE_PROFILE = "active_profile_id"
        const val KEY_FREE_ACTIVE_LIST = "free_active_list_id"
        const val KEY_LANGUAGE = "language"
        const val KEY_AUTOPLAY = "autoplay_next_episode"
        val PROFILE_ID = Regex("^[A-Za-z0-9_-]{1,80}$")
    }
}
