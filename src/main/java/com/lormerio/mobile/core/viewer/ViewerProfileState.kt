/*
 * A validated snapshot of the viewer profiles and the active viewer. DEFAULT holds only the
 * primary viewer, and that viewer is active.
 */
package com.lormerio.mobile.core.viewer

data class ViewerProfileState(
    val version: Int = CURRENT_VERSION,
    val profiles: List<ViewerProfile> = listOf(ViewerProfile.PRIMARY),
    val activeViewerId: String = ViewerProfile.PRIMARY_ID
) {
    /**
     * A failed rule throws IllegalArgumentException. For example, nine profiles, two profiles
     * sharing one id, or no primary all fail.
     */
    init {
        require(version == CURRENT_VERSION)
        require(profiles.size in 1..MAX_VIEWERS)
        require(profiles.distinctBy(ViewerProfile::id).size == profiles.size)
        require(profiles.count(ViewerProfile::isPrimary) == 1)
        require(profiles.any { it.id == activeViewerId })
    }

    companion object {
        const val CURRENT_VERSION = 1
        const val MAX_VIEWERS = 8
        val DEFAULT = ViewerProfileState()
    }
}
