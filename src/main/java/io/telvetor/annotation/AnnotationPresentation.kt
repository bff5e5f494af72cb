/*
 * Maps each annotation kind to a glyph, a localized type name and its visible text, and says which
 * kinds carry an editable label. A colour of 0 means unset and is replaced by a fallback.
 */
package io.telvetor.annotation

const val FALLBACK_ANNOTATION_ARGB = 0xFFFF0000.toInt()

internal fun Annotation.display(strings: AnnotationScreenStrings): AnnotationDisplay = when (this) {
    is Annotation.Arrow -> AnnotationDisplay("↗", strings.typeArrow, label)
    is Annotation.Rect -> AnnotationDisplay("▭", strings.typeRectangle, label)
    is Annotation.Blur -> AnnotationDisplay("▓", strings.typeBlur, null)
    is Annotation.TextLabel -> AnnotationDisplay("T", strings.typeText, text)
}

internal val Annotation.editableLabel: String?
    get() = when (this) {
        is Annotation.Arrow -> label
        is Annotation.Rect -> label
        else -> null
    }

internal val Annotation.supportsLabel: Boolean
    get() = this is Annotation.Arrow || this is Annotation.Rect

/**
 * For example, a colour of 0 with FALLBACK_ANNOTATION_ARGB gives 0xFFFF0000, while any nonzero
 * value is kept unchanged.
 */
internal fun Annotation.effectiveColorArgb(fallbackArgb: Int): Int =
    colorArgb.takeIf { it != 0 } ?: fallbackArgb
