package io.telvetor.annotation

/**
 * Preset annotation colors, as ARGB ints.
 */
public val AnnotationColorPalette: List<Int> = listOf(
    0xFFFF0000.toInt(), // red
    0xFFFF5722.toInt(), // deep orange
    0xFFFF9800.toInt(), // orange
    0xFFFFFF00.toInt(), // yellow
    0xFF4CAF50.toInt(), // green
    0xFF2196F3.toInt(), // blue
    0xFF9C27B0.toInt(), // purple
    0xFFE91E63.toInt(), // pink
    0xFFFFFFFF.toInt(), // white
    0xFF000000.toInt(), // black
    0xFF00BCD4.toInt(), // cyan
    0xFF795548.toInt(), // brown
)
