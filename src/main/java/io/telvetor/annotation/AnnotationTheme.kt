package io.telvetor.annotation

import androidx.compose.runtime.Composable

/**
 * Accessor for the active [AnnotationColorScheme], read from [LocalAnnotationColors].
 *
 * ```
 * val colors = AnnotationTheme.colors
 * ```
 */
object AnnotationTheme {
    val colors: AnnotationColorScheme
        /**
         * Reading a CompositionLocal requires composition, so call this only from composables.
         */
        @Composable
        get() = LocalAnnotationColors.current
}
