package com.lormerio.mobile.support

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.lormerio.mobile.LormeRioApplication
import com.lormerio.mobile.MainActivity
import com.lormerio.mobile.ui.LormeRioViewModel

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val AppRule.container get() = (activity.application as LormeRioApplication).container

/** The one ViewModel that MainActivity's screens use. */
val AppRule.viewModel: LormeRioViewModel get() = ViewModelProvider(activity)[LormeRioViewModel::class.java]

fun AppRule.exists(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Lets the app run, its clock too, until [done]: compose frames, the main looper and ExoPlayer. */
fun AppRule.runUntil(maxSteps: Int = 3_000, done: () -> Boolean) = idleUntil(maxSteps) {
    waitForIdle()
    done()
}

fun AppRule.click(text: String) {
    // Brings the node into view when it lies in the screen's one scrolling list.
    if (onAllNodes(hasScrollAction()).fetchSemanticsNodes().size == 1) {
        runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
    }
    onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
}

/** From the welcome screen, adds the fixture's M3U link as a new user would and waits for its library. */
fun AppRule.addM3uList(provider: ProviderFixture, name: String = "Mi lista") {
    if (exists("Continuar sin cuenta")) click("Continuar sin cuenta")
    onNodeWithText("Nombre de la lista").performTextInput(name)
    onNodeWithText("Dirección M3U").performTextInput(provider.m3uUrl)
    click("Permitir HTTP sin cifrar")
    click("Añadir y cargar")
    runUntil { exists("Canal Uno") }
}

/** The seconds of the player's "mm:ss / mm:ss" label, or null while it is not shown. */
fun AppRule.playerPositionSeconds(): Int? = onAllNodes(androidx.compose.ui.test.hasText(" / ", substring = true))
    .fetchSemanticsNodes()
    .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
    .map { it.text }
    .firstNotNullOfOrNull { Regex("""^(\d\d):(\d\d) / \d\d:\d\d$""").find(it) }
    ?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
