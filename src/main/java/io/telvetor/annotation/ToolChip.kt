/*
 * Three pill-shaped clickable buttons for the annotation UI, each taking its colors from
 * AnnotationTheme.colors. Each one is a Box that clips to its shape, paints a fill, handles the
 * click, adds padding and centers a 15sp semibold label. ToolChip switches its colors on isActive,
 * while the other two take a caller modifier and keep at least 44dp of height.
 */
package io.telvetor.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared pill/button primitives for the annotation UI.
 */

@Composable
internal fun ToolChip(
    text: String,
    isActive: Boolean,
    onClick: () -> Unit,
) {
    val colors = AnnotationTheme.colors
    val shape = RoundedCornerShape(10.dp)

    // When active, the fill and the outline share activeTool, so the 1dp border blends into the
    // fill.
    val background = if (isActive) colors.activeTool else colors.surface
    val outline = if (isActive) colors.activeTool else colors.outline
    val textColor = if (isActive) colors.onActiveTool else colors.onSurface

    // Clip comes first so that the fill and the click ripple follow the rounded shape. Clickable
    // sits before padding, so the padded area is part of the touch target too.
    Box(
        modifier = Modifier
            .clip(shape)
            .background(background)
            .border(1.dp, outline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Solid pill for the AI action, single-line label. */
@Composable
internal fun AiPillButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = AnnotationTheme.colors
    // The caller's modifier is applied before the clip. The 44dp minimum comes before padding, so
    // it counts the 10dp top and bottom padding.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colors.aiAccent)
            .clickable(onClick = onClick)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels are held to one line instead of wrapping.
        Text(
            text = text,
            color = colors.onAiAccent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** Pill button with the four-stop CTA gradient. */
@Composable
internal fun GradientPillButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = AnnotationTheme.colors
    // ctaGradient needs at least four entries, or the indexing throws. The stops run from top to
    // bottom, so the second color sits at 28% of the height.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(
                brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                    colorStops = arrayOf(
                        0.00f to colors.ctaGradient[0],
                        0.28f to colors.ctaGradient[1],
                        0.60f to colors.ctaGradient[2],
                        1.00f to colors.ctaGradient[3],
                    ),
                ),
            )
            .clickable(onClick = onClick)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // No maxLines is set here, so a long label can wrap and make the pill taller than 44dp.
        Text(
            text = text,
            color = colors.onCta,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
