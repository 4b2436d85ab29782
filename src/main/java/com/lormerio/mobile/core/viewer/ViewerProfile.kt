/*
 * Checks a viewer profile when it is built and throws IllegalArgumentException for a bad id. It
 * also throws for a name that is blank, padded, longer than 32 characters or contains control
 * characters, more than 12 assignments, or an invalid list id. The fixed primary id must carry no
 * assignments, and isPrimary compares against that id.
 */
package com.lormerio.mobile.core.viewer

data class ViewerProfile(
    val id: String,
    val name: String,
    val avatar: ViewerAvatar = ViewerAvatar.PERSON,
    /**
     * Lists assigned to this viewer. Primary must leave it empty because its
     * access is derived from the account.
     */
    val assignedListIds: Set<String> = emptySet(),
) {
    init {
        require(id.matches(ID_PATTERN)) { "Invalid viewer identifier" }
        // The name == name.trim() check rejects padding such as " Ann", so callers must trim
        // first, as the store does.
        require(name.isNotBlank() && name == name.trim() && name.length <= 32) {
            "Invalid viewer name"
        }
        require(name.none { it.isISOControl() }) { "Invalid viewer name" }
        require(assignedListIds.size <= MAX_LISTS)
        require(assignedListIds.all { it.matches(ID_PATTERN) }) { "Invalid viewer assignment" }
        require(!isPrimary || assignedListIds.isEmpty()) {
            "The primary viewer derives access from the account"
        }
    }

    val isPrimary: Boolean
        get() = id == PRIMARY_ID

    companion object {
        const val PRIMARY_ID = "00000000-0000-4000-8000-000000000001"
        const val MAX_LISTS = 12
        internal val ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,80}$")
        val PRIMARY = ViewerProfile(PRIMARY_ID, "Principal")
    }
}
