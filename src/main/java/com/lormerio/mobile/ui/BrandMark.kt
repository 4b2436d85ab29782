/*
 * Draws a square brand logo as four filled polygons on a Compose canvas, all sized from one Dp
 * value. BrandMark sets up the box and its accessibility label. The private DrawScope extension
 * then computes every vertex as a fraction of the canvas width and height, so the shape scales
 * with whatever size is passed.
 */
package com.lormerio.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lormerio.mobile.ui.theme.NtCoral
import com.lormerio.mobile.ui.theme.NtCoralSoft

@Composable
fun BrandMark(
    modifier: Modifier = Modifier,
    size: Dp = 42.dp,
    contentDescription: String? = "NexIPTV",
) {
    // A null description adds no semantics modifier, so screen readers skip the mark; any non-null
    // string, including the default, is exposed as its content description.
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (contentDescription == null) Modifier
                else Modifier.semantics { this.contentDescription = contentDescription },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize gives the canvas the box's final size, which the drawing reads through
        // size.width and size.height.
        Canvas(modifier = Modifier.matchParentSize()) {
            drawFacetedMark()
        }
    }
}

// Draws four faceted polygons, slightly tilted around the center.
private fun DrawScope.drawFacetedMark() {
    val w = size.width
    val h = size.height
    // Everything drawn inside this block is rotated 2 degrees counterclockwise about the canvas
    // center.
    withTransform({ rotate(-2f, center) }) {
        // At the default 42 dp with density 1, topLeft lands near (7.6, 5.0) px and rightTop near
        // (36.5, 21.0) px.
        val topLeft = Offset(w * 0.18f, h * 0.12f)
        val topRight = Offset(w * 0.58f, h * 0.32f)
        val rightTop = Offset(w * 0.87f, h * 0.50f)
        val leftBottom = Offset(w * 0.18f, h * 0.90f)
        val inner = Offset(w * 0.47f, h * 0.53f)
        val lowerInner = Offset(w * 0.56f, h * 0.64f)

        drawPath(Path().apply {
            moveTo(topLeft.x, topLeft.y)
            lineTo(topRight.x, topRight.y)
            lineTo(inner.x, inner.y)
            // This point also starts the third facet, so the two left faces share one edge.
            lineTo(topLeft.x, h * 0.42f)
            close()
        }, NtCoralSoft)

        drawPath(Path().apply {
            moveTo(topRight.x, topRight.y)
            lineTo(rightTop.x, rightTop.y)
            lineTo(lowerInner.x, lowerInner.y)
            lineTo(inner.x, inner.y)
            close()
        }, NtCoral)

        drawPath(Path().apply {
            moveTo(topLeft.x, h * 0.42f)
            lineTo(inner.x, inner.y)
            lineTo(lowerInner.x, lowerInner.y)
            lineTo(leftBottom.x, leftBottom.y)
            close()
        }, Color(0xFFE8534D))

        // Drawn last, this triangle paints over the part of the second facet that lies left of its
        // topRight to lowerInner diagonal.
        drawPath(Path().apply {
            moveTo(inner.x, inner.y)
            lineTo(topRight.x, topRight.y)
            lineTo(lowerInner.x, lowerInner.y)
            close()
        }, Color(0xFFFFD3CD))
    }
}
