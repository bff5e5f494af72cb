/*
 * Opens the single PNG named on the command line in an AnnotationScreen window. On Done, it writes
 * the marks baked into a copy of the image and as JSON, both beside the input, then exits. The
 * same decoded bytes feed the on-screen bitmap and the export. The state list is shared: the
 * screen edits it and Done reads it. Done normalizes each mark against the bitmap's pixel size
 * before both writes.
 */
package io.telvetor.example

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.AnnotationScreen
import io.telvetor.annotation.exportBakedImage
import io.telvetor.annotation.toAnnotationData
import kotlinx.serialization.json.Json
import org.jetbrains.skia.Image
import java.io.File

/**
 * Example: opens the PNG named on the command line in AnnotationScreen. Done writes
 * NAME.annotated.png (the marks baked in) and NAME.annotations.json beside it and closes;
 * ✕ or back (Esc) closes without writing.
 */
fun main(args: Array<String>) {
    // singleOrNull fails with the usage message both when no argument and when more than one
    // argument is given.
    val input = File(args.singleOrNull() ?: error("usage: AnnotationExample <screenshot.png>"))
    // The encoded bytes are kept because exportBakedImage takes the encoded image, not the Compose
    // bitmap.
    val bytes = input.readBytes()
    val imageBitmap = Image.makeFromEncoded(bytes).toComposeImageBitmap()
    // A snapshot state list lets the screen recompose on every edit, and lets onAnnotationsDone
    // read exactly what the user left.
    val annotations = mutableStateListOf<Annotation>()
    application {
        // Closing the window exits without writing anything, like onBack.
        Window(onCloseRequest = ::exitApplication, title = "Annotate ${input.name}") {
            MaterialTheme {
                // On Done, ids are 1-based strings ("1", "2", …), matching the screen's #1, #2
                // rows. If exportBakedImage returns null, no PNG is written, but the JSON still
                // is.
                AnnotationScreen(
                    imageBitmap = imageBitmap,
                    annotations = annotations,
                    onAnnotationsDone = {
                        val data = annotations.mapIndexed { i, annotation ->
                            annotation.toAnnotationData(imageBitmap.width.toFloat(), imageBitmap.height.toFloat(), "${i + 1}")
                        }
                        val baked = exportBakedImage(bytes, data, imageBitmap.width, imageBitmap.height)
                        val base = input.nameWithoutExtension
                        baked?.let { File(input.absoluteFile.parentFile, "$base.annotated.png").writeBytes(it) }
                        File(input.absoluteFile.parentFile, "$base.annotations.json").writeText(Json.encodeToString(data))
                        exitApplication()
                    },
                    onBack = ::exitApplication,
                )
            }
        }
    }
}
