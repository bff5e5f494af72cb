/*
 * Checks the export path for marks: conversion to normalized AnnotationData and back, its JSON
 * form, and the fallback for an unusable image size. It also checks the pixels of the PNG that
 * exportBakedImage draws. One shared list of five marks on a 256×128 image covers every Annotation
 * kind, including one arrow with a colour and one without.
 */
package io.telvetor.annotation

import kotlinx.serialization.json.Json
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnotationExportTest {
    /**
     * Coordinates are multiples of 16, so normalized values are exact binary fractions, e.g. 32 /
     * 256 = 0.125 and 32 / 128 = 0.25.
     */
    private val marks = listOf(
        Annotation.Arrow(32f, 32f, 224f, 32f, "slow", 0xFF2196F3.toInt()),
        Annotation.Arrow(32f, 64f, 128f, 64f),
        Annotation.Rect(144f, 48f, 48f, 16f, "here"),
        Annotation.Blur(192f, 80f, 48f, 32f),
        Annotation.TextLabel(64f, 112f, "typo"),
    )

    @Test
    fun annotationDataNormalizesRoundTripsAndEncodesAsJson() {
        val data = marks.mapIndexed { i, mark -> mark.toAnnotationData(256f, 128f, "$i") }
        // From (32, 32) to (224, 32) gives 32/256, 32/128, 224/256, 32/128; the alpha byte is
        // dropped from the hex colour.
        assertEquals(AnnotationData("0", AnnotationDataType.ARROW, "#2196F3", NormalizedGeometry(0.125f, 0.25f, 0.875f, 0.25f), "slow"), data[0])
        assertEquals(null, data[1].color)
        // A text label is a single point, so the normalized point (64/256, 112/128) fills both
        // pairs of the geometry.
        assertEquals(NormalizedGeometry(0.25f, 0.875f, 0.25f, 0.875f), data[4].geometry)
        // Converting back must rebuild every mark exactly, colour and labels included; the ids are
        // not part of Annotation.
        assertEquals(marks, data.map { it.toAnnotation(256f, 128f) })

        val json = Json.encodeToString(data)
        // The type enum serializes as lower-case names.
        assertTrue(listOf("\"arrow\"", "\"rect\"", "\"blur\"", "\"text\"").all { it in json })
        assertEquals(data, Json.decodeFromString<List<AnnotationData>>(json))
    }

    @Test
    fun zeroOrNonFiniteImageSizeNormalizesToZero() {
        val rect = Annotation.Rect(10f, 20f, 30f, 40f)
        // A zero, NaN, infinite or negative size yields all-zero geometry rather than dividing by
        // it.
        assertEquals(NormalizedGeometry(0f, 0f, 0f, 0f), rect.toAnnotationData(0f, Float.NaN, "r").geometry)
        assertEquals(NormalizedGeometry(0f, 0f, 0f, 0f), rect.toAnnotationData(Float.POSITIVE_INFINITY, -5f, "r").geometry)
    }

    @Test
    fun bakedImageDrawsArrowsRectanglesAndBlurButNoText() {
        val surface = Surface.makeRasterN32Premul(256, 128)
        surface.canvas.clear(Color.WHITE)
        val black = Paint().apply { color = Color.BLACK }
        // Two-pixel black stripes every 4 px from y = 72 down give the blur hard edges to smooth
        // and the text area known contents.
        for (x in 0 until 256 step 4) surface.canvas.drawRect(Rect.makeXYWH(x.toFloat(), 72f, 2f, 56f), black)
        val original = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes

        val baked = exportBakedImage(original, marks.map { it.toAnnotationData(256f, 128f, "") }, 256, 128)!!
        val image = Image.makeFromEncoded(baked)
        assertEquals(256 to 128, image.width to image.height)
        val pixels = Bitmap.makeFromImage(image)
        // (128, 32) lies on the first arrow's shaft, so its own colour is drawn there.
        assertEquals(0xFF2196F3.toInt(), pixels.getColor(128, 32))
        // (80, 64) lies on the uncoloured second arrow, which is drawn red.
        assertEquals(Color.RED, pixels.getColor(80, 64))
        // Rect spans x 144–192, y 48–64: its edge at x = 144 is red while the inside point (168,
        // 56) stays white, so only the outline is drawn.
        assertEquals(Color.RED, pixels.getColor(144, 56))
        assertEquals(Color.WHITE, pixels.getColor(168, 56))
        // Blur spans x 192–240, y 80–112; unblurred stripes would swing from 0 to 255 across these
        // 20 samples, so a spread under 60 shows smoothing.
        val blurred = (205 until 225).map { Color.getR(pixels.getColor(it, 96)) }
        assertTrue(blurred.max() - blurred.min() < 60)
        // x 176–179 lies left of the blur: x % 4 of 0 or 1 is black, 2 or 3 is white, unchanged.
        assertEquals(listOf(0, 0, 255, 255), (176 until 180).map { Color.getR(pixels.getColor(it, 96)) })
        // The TextLabel at (64, 112) sits inside this area, which holds only stripe colours, so
        // text is not baked in.
        assertTrue((60 until 100).all { x -> (74 until 128).all { y -> pixels.getColor(x, y) in listOf(Color.WHITE, Color.BLACK) } })
    }

    @Test
    fun bytesThatAreNoImageGiveNull() {
        // Bytes that cannot be decoded give null instead of throwing.
        assertNull(exportBakedImage(byteArrayOf(1, 2, 3), emptyList(), 10, 10))
    }
}
