/*
 * Defines one shared palette of fixed Compose colors, each a packed 0xAARRGGBB literal that is
 * fully opaque unless the top byte is below FF.
 */
package io.telvetor.tokens

import androidx.compose.ui.graphics.Color

object TelvetorColors {
    val surface = Color(0xFFF8F9FF)
    val onSurface = Color(0xFF0D1C2E)
    val surfaceContainerLowest = Color(0xFFFFFFFF)
    val surfaceContainerLow = Color(0xFFEFF4FF)
    val surfaceContainer = Color(0xFFE4EAF5)
    val surfaceContainerHigh = Color(0xFFD9DFEB)
    val surfaceContainerHighest = Color(0xFFCDD4E0)
    val primary = Color(0xFFEFF4FF)
    val onPrimary = Color(0xFF0D1C2E)
    val primaryContainer = Color(0xFF22C55E)
    val secondary = Color(0xFFDCE9FF)
    val onSecondary = Color(0xFF3D4A3D)
    val secondaryContainer = Color(0xFFE2DFFF)
    val tertiary = Color(0xFFE2DFFF)
    val onTertiary = Color(0xFF1A0099)
    val accent = Color(0xFF006E2F)
    val onAccent = Color(0xFFFFFFFF)
    val error = Color(0xFFBA1A1A)
    val onError = Color(0xFFFFFFFF)
    val exceptions = Color(0xFF732EE4)
    /**
     * The alpha byte 0x33 is 51 of 255, so this is onSurface's RGB at about 20% opacity.
     */
    val outlineVariant = Color(0x330D1C2E)
    /**
     * Same value as primaryContainer, and statusDisconnected matches error; these are separate
     * fields, so changing one leaves the other as is.
     */
    val statusConnected = Color(0xFF22C55E)
    val statusDisconnected = Color(0xFFBA1A1A)
    val statusReconnecting = Color(0xFFF59E0B)
    /**
     * Repeats accent's value as a separate field.
     */
    val statusSent = Color(0xFF006E2F)
    val statusSentContainer = Color(0xFFE7F6ED)
    val statusLocal = Color(0xFFB26A00)
    val statusLocalContainer = Color(0xFFFFF3E0)
}
