/*
 * Immutable value of icon, type name and nullable subtitle, compared field by field.
 */
package io.telvetor.annotation

data class AnnotationDisplay(
    val typeIcon: String,
    val typeName: String,
    val subtitle: String?,
)
