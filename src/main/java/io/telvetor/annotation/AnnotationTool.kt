/*
 * Names the four drawing modes a user can choose between.
 */
package io.telvetor.annotation

enum class AnnotationTool {
    ARROW,
    RECT,
    TEXT,
    BLUR,
}
