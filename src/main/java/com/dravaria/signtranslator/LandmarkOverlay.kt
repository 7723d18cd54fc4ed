/*
 * Draws each hand's points as gold circles on a Canvas, with a larger white circle over each
 * hand's first point.
 */
package com.dravaria.signtranslator

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.dravaria.signtranslator.ui.IesGold

/** Draws the hand landmarks of the latest frame over the preview, scaled to its size. */
@Composable
fun LandmarkOverlay(overlay: HandFrame?, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Nothing is drawn while overlay or its result is null.
        val hands = overlay?.result?.landmarks() ?: return@Canvas
        for (hand in hands) {
            for (point in hand) {
                // x and y are scaled by the canvas size. For example, x 0.5 on a 1080-pixel-wide
                // canvas is drawn at 540.
                drawCircle(IesGold, radius = 6f, center = Offset(point.x() * size.width, point.y() * size.height))
            }
            // This circle is drawn after the gold points, so it sits on top of hand[0]'s gold
            // circle.
            drawCircle(Color.White, radius = 8f, center = Offset(hand[0].x() * size.width, hand[0].y() * size.height))
        }
    }
}
