package com.lormerio.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The brand's main coral, drawn by BrandMark's right facet. */
val NtCoral = Color(0xFFF0635A)

/** The lighter coral of BrandMark's upper facet. */
val NtCoralSoft = Color(0xFFFF9E93)

@Composable
fun LormeRioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = NtCoral, secondary = NtCoralSoft, onPrimary = Color.White)
        } else {
            lightColorScheme(primary = NtCoral, secondary = NtCoralSoft, onPrimary = Color.White)
        },
        content = content,
    )
}
