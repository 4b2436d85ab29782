/*
 * Exposes viewer profile state as a StateFlow and declares the operations that change it. select,
 * update and remove report their outcome as a Boolean, while create returns a nullable
 * ViewerProfile.
 */
package com.lormerio.mobile.core.viewer

import kotlinx.coroutines.flow.StateFlow

interface ViewerProfileStore {
    val state: StateFlow<ViewerProfileState>
    fun select(viewerId: String): Boolean
    fun create(name: String, avatar: ViewerAvatar, assignedListIds: Set<String>, ownedListIds: Set<String>): ViewerProfile?
    fun update(viewerId: String, name: String, avatar: ViewerAvatar, assignedListIds: Set<String>, ownedListIds: Set<String>): Boolean
    fun remove(viewerId: String): Boolean
    fun removeList(listId: String)
    fun visibleListIds(viewerId: String, activeListIds: Set<String>): Set<String>
}
