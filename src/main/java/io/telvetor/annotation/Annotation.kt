/*
 * Models the four kinds of mark as a closed hierarchy in image pixels; only Arrow stores a colour,
 * and the others report 0 through the base getter.
 */
package io.telvetor.annotation

/**
 * One mark on the screenshot, in image pixel coordinates. [colorArgb] of 0 means unset.
 */
sealed class Annotation {
    open val colorArgb: Int get() = 0

    /**
     * A colorArgb of 0xFF2196F3 exports as "#2196F3"; 0 exports as a null colour.
     */
    data class Arrow(
        val fromX: Float,
        val fromY: Float,
        val toX: Float,
        val toY: Float,
        val label: String? = null,
        override val colorArgb: Int = 0,
    ) : Annotation()

    data class Rect(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val label: String? = null,
    ) : Annotation()

    data class Blur(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    ) : Annotation()

    data class TextLabel(
        val x: Float,
        val y: Float,
        val text: String,
    ) : Annotation()
}
