/*
 * Passes one profile id to the model's local library clearList call.
 */
package com.lormerio.mobile.ui

private class DeleteActiveProfileAction(
    private val model: LormeRioViewModel,
    private val profileId: String,
) {
    suspend operator fun invoke() = model.localLibrary.clearList(profileId)
}
