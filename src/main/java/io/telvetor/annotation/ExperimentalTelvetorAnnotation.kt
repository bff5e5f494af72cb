package io.telvetor.annotation

/** Marks annotation APIs that may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTelvetorAnnotation
