/*
 * Suspending callable that ignores its CoroutineScope argument and awaits the view model's goBack.
 */
package com.lormerio.mobile.ui

import kotlinx.coroutines.CoroutineScope

class GoBackRef(private val model: LormeRioViewModel) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    model.goBack()
  }
}
