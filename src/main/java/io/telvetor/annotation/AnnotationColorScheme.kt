package io.telvetor.annotation

import androidx.compose.ui.graphics.Color
import io.telvetor.tokens.TelvetorColors

/**
 * A flat palette of color roles for the annotation UI.
 *
 * Every field has a default; callers can override individual fields to match
 * their own theme.
 */
public data class AnnotationColorScheme(
    val background: Color = TelvetorColors.surface,
    val surface: Color = TelvetorColors.surfaceContainerLowest,
    val surfaceVariant: Color = TelvetorColors.surfaceContainer,
    val outline: Color = TelvetorColors.outlineVariant,
    val divider: Color = TelvetorColors.outlineVariant,
    val activeTool: Color = TelvetorColors.accent,
    val onActiveTool: Color = TelvetorColors.onAccent,
    val selectionHighlight: Color = TelvetorColors.statusSentContainer,
    /** Default foreground on [surface]. */
    val onSurface: Color = TelvetorColors.onSurface,
    /** Muted foreground ([TelvetorColors.onSurface] at 60% alpha). */
    val onSurfaceVariant: Color = TelvetorColors.onSurface.copy(alpha = 0.6f),
    /**
     * Accent color. Identical to [activeTool] by default; exposed separately
     * so the two can be themed apart.
     */
    val accent: Color = TelvetorColors.accent,
    /** Error color. */
    val error: Color = TelvetorColors.error,
    /** Background behind text labels, at 80% alpha. */
    val textLabelBg: Color = Color(0xCC0D1C2E),
    /** Border of the active color swatch. Same as [onSurface] by default. */
    val colorPickerBorder: Color = TelvetorColors.onSurface,
    /** Inactive color-swatch border. Matches [TelvetorColors.outlineVariant]. */
    val colorPickerBorderInactive: Color = TelvetorColors.outlineVariant,
    /** Gradient stops for call-to-action buttons. */
    val ctaGradient: List<Color> = listOf(
        Color(0xFF6EE7A0),
        Color(0xFF22C55E),
        Color(0xFF16A34A),
        Color(0xFF006E2F),
    ),
    /** Foreground (label + icon) on top of [ctaGradient]. */
    val onCta: Color = TelvetorColors.onAccent,
    /** Accent used by AI surfaces. */
    val aiAccent: Color = Color(0xFF6C63FF),
    /** Foreground on top of [aiAccent]. */
    val onAiAccent: Color = Color.White,
)
