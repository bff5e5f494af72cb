/*
 * Drives AnnotationScreen through Compose UI tests on a blank 400×300 image, checking what
 * gestures, toolbar buttons, dialogs and the side list do to the shared annotations list. Each
 * test composes once: open seeds marks, sets the screen with counting callbacks, and by default
 * dismisses the start hint so later gestures reach the canvas. Touch positions are canvas pixels
 * relative to the screenshot's centre, which shows image point (200, 150). Expected image
 * coordinates divide canvas distances by fit(), e.g. a 100 px drag becomes 100 / fit image pixels.
 */
package io.telvetor.annotation

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class AnnotationScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The screen edits this very list, so assertions read it directly after each gesture.
     */
    private val annotations = mutableStateListOf<Annotation>()
    /**
     * Counts onDone and onBack calls, which the screen receives as plain lambdas.
     */
    private var doneCalls = 0
    private var backCalls = 0

    /**
     * Marks are added before composing, so the screen starts with them in its list.
     */
    private fun open(vararg marks: Annotation, dismissHint: Boolean = true, image: ImageBitmap = ImageBitmap(400, 300)) {
        annotations.addAll(marks)
        rule.setContent {
            AnnotationScreen(image, annotations, { doneCalls++ }, { backCalls++ })
        }
        // The start hint covers the screen until tapped; tests of the hint itself pass false.
        if (dismissHint) rule.onNodeWithText("Tap anywhere to start").performClick()
    }

    private val screenshot get() = rule.onNodeWithContentDescription("Screenshot")

    /** Canvas pixels per image pixel, as ContentScale.Fit shows the 400×300 image. */
    private fun fit(): Float = screenshot.fetchSemanticsNode().size.let { minOf(it.width / 400f, it.height / 300f) }

    /** A drag that starts [from] away from the canvas centre and moves by [by]. */
    private fun drag(from: Offset = Offset.Zero, by: Offset) =
        screenshot.performTouchInput { swipe(center + from, center + from + by) }

    /**
     * Samples the pixel 3 rows down at mid-width of a list row, read as that row's background
     * colour to detect selection.
     */
    private fun rowBackground(text: String): Int =
        rule.onNodeWithText(text).captureToImage().toPixelMap().let { it[it.width / 2, 3].toArgb() }

    /** Equal up to float rounding in the coordinates. */
    private fun assertNear(expected: Annotation, actual: Annotation) {
        // Compares data-class toString output with every decimal rounded to two places, so
        // 233.33334 and 233.33333 match.
        val rounded = { a: Annotation -> Regex("-?\\d+\\.\\d+").replace(a.toString()) { "%.2f".format(it.value.toFloat()) } }
        assertEquals(rounded(expected), rounded(actual))
    }

    @Test
    fun dragDrawsAnArrowThatTheListShows() {
        open()
        // The arrow tool is active at start; a drag opens the comment dialog, and Skip adds the
        // arrow with no label.
        drag(by = Offset(120f, 60f))
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("#1 Arrow").assertExists()
    }

    @Test
    fun arrowTakesTheLabelAndColourThenDontAskAgainAddsWithoutDialog() {
        open()
        val fit = fit()
        // A horizontal drag from the centre: the arrow runs from image (200, 150) to (200 + 100 /
        // fit, 150), and this first arrow is red.
        drag(by = Offset(100f, 0f))
        rule.onNode(hasSetTextAction()).performTextInput("login")
        rule.onNodeWithText("Add").performClick()
        assertNear(Annotation.Arrow(200f, 150f, 200f + 100f / fit, 150f, "login", Color.Red.toArgb()), annotations[0])

        // After "Don't ask again", Skip still records this arrow, unlabelled and in
        // AnnotationUiColors[1].
        drag(by = Offset(0f, 60f))
        rule.onNodeWithText("Don't ask again").performClick()
        rule.onNodeWithText("Skip").performClick()
        assertEquals(null, (annotations[1] as Annotation.Arrow).label)
        assertEquals(AnnotationUiColors[1].toArgb(), annotations[1].colorArgb)

        // Later drags add arrows directly, with no dialog.
        drag(by = Offset(-60f, 0f))
        rule.onNodeWithText("Arrow comment").assertDoesNotExist()
        assertEquals(3, annotations.size)

        // A 19 px drag adds no mark, while the 60 px drags above do.
        drag(by = Offset(0f, 19f))
        assertEquals(3, annotations.size)
    }

    @Test
    fun rectangleDraggedUpAndLeftHasPositiveSize() {
        open()
        // "▭" switches to the rectangle tool.
        rule.onNodeWithText("▭").performClick()
        val fit = fit()
        // Dragging up and left stores the origin at the drag's end, with a positive size of 80 /
        // fit by 40 / fit.
        drag(by = Offset(-80f, -40f))
        // Ticking the dialog's only toggle suppresses the dialog for the next rectangle, as the
        // check after the second drag shows.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Skip").performClick()
        assertNear(Annotation.Rect(200f - 80f / fit, 150f - 40f / fit, 80f / fit, 40f / fit), annotations.single())
        drag(by = Offset(30f, 30f))
        rule.onNodeWithText("Arrow comment").assertDoesNotExist()
        assertEquals(2, annotations.size)
    }

    @Test
    fun textToolAddsTheTypedTextAtTheTappedImagePoint() {
        open()
        // "T" switches to the text tool, where a tap opens a text dialog instead of drawing.
        rule.onNodeWithText("T").performClick()
        val fit = fit()
        val tap = { screenshot.performTouchInput { click(center + Offset(40f, -20f)) } }
        tap()
        // Whitespace-only text with Add, and typed text with Cancel, both add nothing (size stays
        // 0).
        rule.onNode(hasSetTextAction()).performTextInput("  ")
        rule.onNodeWithText("Add").performClick()
        tap()
        rule.onNode(hasSetTextAction()).performTextInput("typo")
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(0, annotations.size)
        tap()
        rule.onNode(hasSetTextAction()).performTextInput(" Slow page ")
        rule.onNodeWithText("Add").performClick()
        // The text is stored untrimmed, at the tapped image point (200 + 40 / fit, 150 − 20 /
        // fit).
        assertNear(Annotation.TextLabel(200f + 40f / fit, 150f - 20f / fit, " Slow page "), annotations.single())
    }

    @Test
    fun tappedSwatchColoursTheNextArrow() {
        open()
        // Swatches are the clickable nodes without text; index 5 is expected to pick
        // AnnotationUiColors[5].
        val swatches = rule.onAllNodes(hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config })
        swatches[5].performClick()
        drag(by = Offset(60f, 60f))
        rule.onNodeWithText("Skip").performClick()
        assertEquals(AnnotationUiColors[5].toArgb(), annotations.single().colorArgb)
    }

    @Test
    fun tapSelectsAnArrowAndADragFromItMovesIt() {
        // From (150, 150) to (250, 150) passes through the image centre (200, 150), so the canvas
        // centre lies on the arrow.
        open(Annotation.Arrow(150f, 150f, 250f, 150f))
        val fit = fit()
        // A tap 10 canvas px off the shaft still selects the arrow.
        screenshot.performTouchInput { click(center + Offset(0f, 10f)) }
        // Selection shows as the list row's background in selectionHighlight.
        assertEquals(AnnotationColorScheme().selectionHighlight.toArgb(), rowBackground("#1 Arrow"))
        // A drag starting on the selected arrow moves both ends by the same image delta and opens
        // no dialog.
        drag(from = Offset(0f, 10f), by = Offset(60f, 30f))
        assertNear(Annotation.Arrow(150f + 60f / fit, 150f + 30f / fit, 250f + 60f / fit, 150f + 30f / fit), annotations.single())
        rule.onNodeWithText("Arrow comment").assertDoesNotExist()
    }

    @Test
    fun dragAwayFromTheSelectedArrowDrawsANewOne() {
        open(Annotation.Arrow(150f, 150f, 250f, 150f))
        screenshot.performTouchInput { click(center + Offset(0f, 10f)) }
        // A drag starting far from the selected arrow draws a new arrow, with its dialog, instead
        // of moving it.
        drag(from = Offset(-100f, -80f), by = Offset(60f, 0f))
        rule.onNodeWithText("Skip").performClick()
        assertEquals(2, annotations.size)
    }

    @Test
    fun undoRemovesTheLastMarkAndDoesNothingOnAnEmptyList() {
        open(Annotation.TextLabel(1f, 1f, "a"), Annotation.TextLabel(2f, 2f, "b"))
        // "↶" removes the last mark only.
        rule.onNodeWithText("↶").performClick()
        assertEquals(listOf<Annotation>(Annotation.TextLabel(1f, 1f, "a")), annotations.toList())
        rule.onNodeWithText("↶").performClick()
        // The third undo on an empty list must not throw.
        rule.onNodeWithText("↶").performClick()
        assertEquals(0, annotations.size)
    }

    @Test
    fun listEditDialogSavesClearsOrKeepsTheLabel() {
        // The list shows its count in the title, rows as "#n Kind", and a label's text.
        open(Annotation.Arrow(0f, 0f, 10f, 10f, "old"), Annotation.TextLabel(5f, 5f, "note"))
        rule.onNodeWithText("Annotations (2)").assertExists()
        rule.onNodeWithText("#2 Text").assertExists()
        rule.onNodeWithText("note").assertExists()
        // onNodeWithText needs a single match, so the text row has no Edit button.
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).assertTextEquals("old")
        rule.onNode(hasSetTextAction()).performTextReplacement("kept")
        // Cancel discards the replaced text.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals("old", (annotations[0] as Annotation.Arrow).label)
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("new")
        rule.onNodeWithText("Save").performClick()
        assertEquals("new", (annotations[0] as Annotation.Arrow).label)
        rule.onNodeWithText("Edit").performClick()
        // Saving blank text clears the label to null, and the row's button then reads "Add label".
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        rule.onNodeWithText("Save").performClick()
        assertEquals(null, (annotations[0] as Annotation.Arrow).label)
        rule.onNodeWithText("Add label").assertExists()
    }

    @Test
    fun listRowTapSelectsAndDeletingTheSelectedRowClearsTheSelection() {
        val centred = Annotation.Arrow(150f, 150f, 250f, 150f)
        open(Annotation.Arrow(0f, 0f, 10f, 10f), centred)
        val fit = fit()
        // Tapping a list row selects that mark, so the drag starting 5 px below centre moves the
        // centred arrow.
        rule.onNodeWithText("#2 Arrow").performClick()
        drag(from = Offset(0f, 5f), by = Offset(30f, 0f))
        assertNear(centred.copy(fromX = 150f + 30f / fit, toX = 250f + 30f / fit), annotations[1])

        rule.onNodeWithText("#1 Arrow").performClick()
        // Index 0 is the screen's close "✕", so index 1 deletes the first row, which is the
        // selected one.
        rule.onAllNodesWithText("✕")[1].performClick()
        assertEquals(1, annotations.size)
        // This drag starts on the remaining arrow, yet opens the comment dialog: the deletion left
        // nothing selected.
        drag(from = Offset(30f, 5f), by = Offset(0f, 40f))
        rule.onNodeWithText("Arrow comment").assertExists()
    }

    @Test
    fun listKeepsItsScrollWhenASelectionRecomposesIt() {
        // Selection is held in state, so onSelect recomposes the list.
        var selected by mutableStateOf(-1)
        rule.setContent {
            // 30 rows in a 200 dp list put most rows off screen.
            AnnotationList(List(30) { Annotation.Arrow(0f, 0f, 1f, 1f) }, AnnotationScreenStrings(), selected,
                modifier = Modifier.height(200.dp), onEditLabel = {}, onDelete = {}, onSelect = { selected = it })
        }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        rule.onNodeWithText("#21 Arrow").performClick()
        // Row 21 stays visible after the recomposition, so the list did not scroll back to the
        // top.
        rule.onNodeWithText("#21 Arrow").assertIsDisplayed()
    }

    @Test
    fun hintShowsOnOpenAndATapDismissesIt() {
        open(dismissHint = false)
        rule.onNodeWithText("Draw an arrow").assertExists()
        // A tap anywhere, even at the corner (5, 5), dismisses the hint.
        rule.onRoot().performTouchInput { click(Offset(5f, 5f)) }
        rule.onNodeWithText("Draw an arrow").assertDoesNotExist()
    }

    @Test
    fun closeCallsOnBackAndDoneHandsOverTheMarks() {
        open()
        // onBack only counts here, so the screen stays composed and drawing still works
        // afterwards.
        rule.onNodeWithText("✕").performClick()
        assertEquals(1, backCalls)
        drag(by = Offset(50f, 50f))
        rule.onNodeWithText("Skip").performClick()
        // Done calls onDone once and leaves the list intact.
        rule.onNodeWithText("Done").performClick()
        assertEquals(1, doneCalls)
        assertEquals(1, annotations.size)
    }

    @Test
    fun pinchZoomsTheScreenshotAndItsMarksTogether() {
        // An all-blue image, so any pixel from the image reads blue.
        val blue = ImageBitmap(400, 300).also { Canvas(it).drawRect(0f, 0f, 400f, 300f, Paint().apply { color = Color.Blue }) }
        open(Annotation.Arrow(150f, 150f, 250f, 150f, colorArgb = Color.Red.toArgb()), image = blue)
        val fit = fit()
        // Samples the middle row at 3 px from the left edge and at 75 image px right of centre,
        // i.e. image x 275.
        val pixels = { screenshot.captureToImage().toPixelMap().let { listOf(it[3, it.height / 2], it[it.width / 2 + (75 * fit).toInt(), it.height / 2]) } }
        // Before zoom, the left edge is letterbox in surfaceVariant, and image x 275 lies past the
        // arrow's end at 250.
        assertEquals(listOf(AnnotationColorScheme().surfaceVariant, Color.Blue), pixels())
        screenshot.performTouchInput {
            // Fingers move from ±60 to ±120 px about the centre, doubling the zoom there.
            pinch(center - Offset(60f, 0f), center - Offset(120f, 0f), center + Offset(60f, 0f), center + Offset(120f, 0f))
        }
        // At ×2, the edge pixel falls inside the image, and the same canvas offset now shows image
        // x 200 + 37.5 = 237.5, on the red arrow.
        assertEquals(listOf(Color.Blue, Color.Red), pixels())
        // A pinch adds no mark.
        assertEquals(1, annotations.size)
    }

    @Test
    fun stringsAndColoursComeFromTheCompositionLocals() {
        // Only these strings are overridden; all others keep their defaults.
        val strings = AnnotationScreenStrings(hintDismiss = "Los", skip = "Weiter", typeArrow = "Pfeil", done = "Fertig")
        rule.setContent {
            CompositionLocalProvider(
                LocalTelveTorStrings provides TelveTorStrings(strings),
                LocalAnnotationColors provides AnnotationColorScheme(background = Color.Magenta),
                LocalTelveTorDialogStyle provides TelveTorDialogStyle(AnnotationColorScheme(onSurfaceVariant = Color.Cyan)),
            ) {
                AnnotationScreen(ImageBitmap(400, 300), annotations, {}, {})
            }
        }
        rule.onNodeWithText("Los").performClick()
        rule.onNodeWithText("Fertig").assertExists()
        // The corner pixel shows the background from LocalAnnotationColors.
        assertEquals(Color.Magenta, rule.onRoot().captureToImage().toPixelMap()[2, 2])
        drag(by = Offset(50f, 50f))
        val skip = rule.onNodeWithText("Weiter").captureToImage().toPixelMap()
        // A cyan pixel in the Skip button shows dialogs take colours from
        // LocalTelveTorDialogStyle's scheme.
        assertTrue((0 until skip.width).any { x -> (0 until skip.height).any { y -> skip[x, y].let { it.red < 0.2f && it.green > 0.8f && it.blue > 0.8f } } })
        rule.onNodeWithText("Weiter").performClick()
        // Row titles use typeArrow, so the list reads "#1 Pfeil".
        rule.onNodeWithText("#1 Pfeil").assertExists()
    }
}
