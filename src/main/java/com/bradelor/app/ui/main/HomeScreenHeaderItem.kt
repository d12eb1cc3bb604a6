/*
 * Draws the home screen's banner as a lazy-list item: a full-width rounded card filled with a
 * gradient picked by `dark`, two faint white circles pushed partly past its right edges, and a
 * padded column with the `todayLine()` text above a bold two-line headline. It keeps no state, so
 * each recomposition rebuilds it from `dark` alone.
 */
package com.bradelor.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeScreenHeaderItem(dark: Boolean) {
    // Each branch is a fixed two-stop `linearGradient`; with default start and end points it runs
    // diagonally from the top-left to the bottom-right of the card.
    val heroBrush =
        if (dark) {
            Brush.linearGradient(listOf(Color(0xFF1D4A7B), Color(0xFF2B6399)))
        } else {
            Brush.linearGradient(listOf(Color(0xFF2F6DB0), Color(0xFF5EA1DC)))
        }
    // `clip` comes before `background`, so both the gradient and the child circles are cut to the
    // 24.dp corners, which hides the parts of the circles offset past the edges.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(heroBrush),
        contentAlignment = Alignment.TopStart,
    ) {
        // The offset moves this 140.dp circle 36.dp right and 44.dp up from the top-end corner
        // without changing its measured size, so the card still sizes to at least 140.dp tall.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 36.dp, y = (-44).dp)
                    .size(140.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.10f)),
        )
        // The same trick is used at the bottom-end corner: a 92.dp circle shifted 28.dp right and
        // 48.dp down, with lower alpha, so it looks fainter than the top one.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 28.dp, y = 48.dp)
                    .size(92.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.07f)),
        )
        // The column has no `align`, so it falls back to the box's `TopStart` content alignment
        // and draws above the circles because it is declared after them.
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                todayLine(),
                style = MaterialTheme.typography.labelLarge,
                color = Color.White.copy(alpha = 0.85f),
            )
            Spacer(Modifier.height(8.dp))
            // The embedded `\n` forces the headline break after the comma whatever the width.
            Text(
                "把家的重要资料，\n安心收好",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
