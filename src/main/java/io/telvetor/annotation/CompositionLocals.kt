package io.telvetor.annotation

import androidx.compose.runtime.staticCompositionLocalOf

/** Strings of the Telvetor UI; [annotation] are the annotation screen's. */
data class TelveTorStrings(val annotation: AnnotationScreenStrings = AnnotationScreenStrings())

/** Dialog style; null [colors] means the dialogs follow the current Material theme. */
data class TelveTorDialogStyle(val colors: AnnotationColorScheme? = null)

val LocalAnnotationColors = staticCompositionLocalOf { AnnotationColorScheme() }

val LocalTelveTorStrings = staticCompositionLocalOf { TelveTorStrings() }

val LocalTelveTorDialogStyle = staticCompositionLocalOf { TelveTorDialogStyle() }
