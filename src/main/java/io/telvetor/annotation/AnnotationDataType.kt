/*
 * Enumerates annotation kinds; kotlinx.serialization writes and reads each as its lowercase
 * SerialName string, not the constant name.
 */
package io.telvetor.annotation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AnnotationDataType {
    @SerialName("arrow") ARROW,
    @SerialName("rect") RECT,
    @SerialName("blur") BLUR,
    @SerialName("text") TEXT;
}
