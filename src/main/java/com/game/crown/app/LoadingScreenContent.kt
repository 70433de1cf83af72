/*
 * Splash screen built from three composable lambdas: backgroundContent fills its parent box and
 * centers a column holding goalTitleContent and a card filled by loadingCardContent. The title
 * sits inside AnimatedVisibility, driven by a remembered flag that starts false and is set true by
 * a LaunchedEffect after the first composition, so the title fades in over 1200 ms. The loading
 * card then shows an indeterminate progress bar above a white label.
 */
package com.game.crown.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Title shown while the splash screen fades in.
internal val goalTitleContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        "Goal Pinko Ball",
        fontSize = 42.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}

// Card body with an indeterminate progress bar and a loading label.
internal val loadingCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No progress value is passed, so the bar animates indeterminately; its track is white at
        // 20% alpha so it shows against the card's translucent black.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            trackColor = Color.White.copy(alpha = 0.2f)
        )
        // Separates the bar from the label by 12 dp.
        Spacer(Modifier.height(12.dp))
        Text("Loading...", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Splash layout placed on the background: fading title above the loading card.
internal val backgroundContent: @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The flag must start false so AnimatedVisibility sees a hidden-to-visible change and runs
        // its enter animation; remember keeps it true across recompositions, so the fade plays
        // once.
        var visible by remember { mutableStateOf(false) }
        // Becomes visible on first composition so the title fades in.
        LaunchedEffect(Unit) { visible = true }
        AnimatedVisibility(
            visible,
            enter = fadeIn(animationSpec = tween(1200)),
            content = goalTitleContent
        )
        // Fixed 24 dp gap between the title and the loading card.
        Spacer(Modifier.height(24.dp))
        // Card style: 20 dp rounded corners, black at 30% alpha and 6 dp elevation.
        val shape = RoundedCornerShape(20.dp)
        val colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.3f))
        val elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        // The 0.7 fraction applies to the column's width after its 32 dp padding: on a 400 dp wide
        // screen that is 336 dp, giving a card about 235 dp wide.
        Card(
            modifier = Modifier.fillMaxWidth(0.7f),
            shape = shape,
            colors = colors,
            elevation = elevation,
            content = loadingCardContent
        )
    }
}
