/*
 * Builds the screenshot annotation editor. AnnotationScreen remembers each piece of editor state
 * as a MutableState holder and passes the same holders to AnnotationScreenContent, the canvas
 * pointer handlers and three dialogs, so every part reads and writes shared state rather than
 * keeping copies. Canvas pointer input goes to handlers that receive the drag positions,
 * selection, pending annotation and dialog flags. The dialog buttons then add or edit entries in
 * the caller's annotations list, move the swatch to the next colour and clear their inputs.
 * Drawing maps stored image coordinates onto the fitted canvas through computeImageMapping, and
 * canvasToImage maps canvas positions back the other way.
 */
package io.telvetor.annotation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * The annotation editor: toolbar, colour swatches, screenshot canvas, annotation list and Done.
 * Hosts the label, edit-label and text-comment dialogs. The caller owns annotations, and this
 * screen changes that list in place.
 */
@Composable
fun AnnotationScreen(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    onAnnotationsDone: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pixel size of the screenshot box as last laid out. It stays Size.Zero until the first layout
    // pass, and every image/canvas mapping below is computed from it.
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    // Swatch colour for the next annotation. It starts at red and moves to the next palette entry
    // after each annotation is added through addAnnotationAndAdvance.
    val selectedColor = remember { mutableStateOf(Color.Red) }
    val showLabelDialogState = remember { mutableStateOf(false) }
    // The drawn annotation that waits for the label dialog's Add or Skip. Both buttons dereference
    // it with !!, so it must be non-null while that dialog is shown.
    val pendingAnnotation = remember { mutableStateOf<Annotation?>(null) }
    val labelInput = remember { mutableStateOf("") }
    // Once true, it stays true for as long as this state is remembered. It is set only from the
    // label dialog when "don't ask again" is ticked.
    val skipLabelDialog = remember { mutableStateOf(false) }
    val dontAskChecked = remember { mutableStateOf(false) }
    val showEditLabelDialog = remember { mutableStateOf(false) }
    // Index into annotations of the entry being relabelled. It is -1 until editAnnotationLabel
    // sets it.
    val editLabelIndex = remember { mutableStateOf(-1) }
    val editLabelInput = remember { mutableStateOf("") }
    val showTextDialog = remember { mutableStateOf(false) }
    val textDialogPosition = remember { mutableStateOf(Offset.Zero) }
    val textDialogInput = remember { mutableStateOf("") }
    val currentTool = remember { mutableStateOf(AnnotationTool.ARROW) }
    // Zoom and pan applied by applyViewTransform to both the screenshot and the annotation canvas,
    // so the two stay aligned.
    val viewScale = remember { mutableStateOf(1f) }
    val viewOffset = remember { mutableStateOf(Offset.Zero) }
    // Canvas positions of the gesture in progress. The semi-transparent preview is drawn only
    // while both are non-null.
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val dragEnd = remember { mutableStateOf<Offset?>(null) }
    // Index of the highlighted annotation, or -1 for none. Only arrows get a drawn highlight.
    val selectedAnnotationIndex = remember { mutableStateOf(-1) }
    val isDraggingSelected = remember { mutableStateOf(false) }
    // Starts true each time the screen enters composition, so the hint shows again after the
    // screen is left and reopened.
    val showFirstTimeHint = remember { mutableStateOf(true) }
    val textMeasurer = rememberTextMeasurer()
    val listState = rememberLazyListState()

    // System back does the same as the ✕ chip, because onDismiss is also wired to onBack.
    BackHandler(onBack = onBack)

    // When the injected dialog style has no colours, the dialog colours fall back to the current
    // MaterialTheme scheme, with primary used as the accent.
    val dialogStyle = LocalTelveTorDialogStyle.current
    val dialogColors =
        dialogStyle.colors
            ?: AnnotationColorScheme(
                surface = MaterialTheme.colorScheme.surface,
                onSurface = MaterialTheme.colorScheme.onSurface,
                onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant,
                outline = MaterialTheme.colorScheme.outline,
                accent = MaterialTheme.colorScheme.primary,
                error = MaterialTheme.colorScheme.error,
            )
    val strings = LocalTelveTorStrings.current.annotation
    // The content is wrapped in a Box so the caller's modifier applies to the editor. The dialogs
    // are emitted outside it as separate windows.
    Box(modifier) {
        AnnotationScreenContent(
            strings = strings,
            annotations = annotations,
            listState = listState,
            bottomBar = {
                GradientPillButton(strings.done, Modifier.fillMaxWidth().padding(16.dp), onAnnotationsDone)
            },
            onDismiss = onBack,
            currentTool = currentTool,
            selectedColor = selectedColor,
            canvasSize = canvasSize,
            viewScale = viewScale,
            viewOffset = viewOffset,
            dragStart = dragStart,
            dragEnd = dragEnd,
            imageBitmap = imageBitmap,
            showArrowLabelDialog = true,
            textMeasurer = textMeasurer,
            textDialogPosition = textDialogPosition,
            showTextDialog = showTextDialog,
            selectedAnnotationIndex = selectedAnnotationIndex,
            isDraggingSelected = isDraggingSelected,
            skipLabelDialog = skipLabelDialog,
            pendingAnnotation = pendingAnnotation,
            labelInput = labelInput,
            showLabelDialogState = showLabelDialogState,
            editLabelIndex = editLabelIndex,
            editLabelInput = editLabelInput,
            showEditLabelDialog = showEditLabelDialog,
            showFirstTimeHint = showFirstTimeHint,
        )
    }
    // onDismissRequest is empty, so tapping outside or pressing back does not close this dialog.
    // The user must pick Add or Skip, and either one resolves the pending annotation.
    if (showLabelDialogState.showLabelDialog) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                LabelDialogConfirmButton(
                    pendingAnnotation, labelInput, annotations, selectedColor, dontAskChecked,
                    skipLabelDialog, showLabelDialogState, strings, dialogColors,
                )
            },
            dismissButton = {
                LabelDialogSkipButton(
                    pendingAnnotation, annotations, selectedColor, dontAskChecked, skipLabelDialog,
                    showLabelDialogState, labelInput, strings, dialogColors,
                )
            },
            title = { ArrowCommentTitle(strings) },
            text = { LabelDialogContent(labelInput, strings, dontAskChecked) },
        )
    }

    // Dismissing by tapping outside behaves like Cancel: it closes the dialog and clears the typed
    // text without touching the annotation.
    if (showEditLabelDialog.showEditLabelDialog) {
        AlertDialog(
            onDismissRequest = {
                showEditLabelDialog.showEditLabelDialog = false
                editLabelInput.editLabelInput = ""
            },
            confirmButton = {
                EditLabelSaveButton(annotations, editLabelIndex, editLabelInput, showEditLabelDialog, strings, dialogColors)
            },
            dismissButton = { EditLabelCancelButton(showEditLabelDialog, editLabelInput, strings, dialogColors) },
            title = { EditCommentTitle(strings) },
            text = { EditLabelField(editLabelInput, strings) },
        )
    }

    // Dismissing by tapping outside behaves like Cancel, and nothing is added.
    if (showTextDialog.showTextDialog) {
        AlertDialog(
            onDismissRequest = {
                showTextDialog.showTextDialog = false
                textDialogInput.textDialogInput = ""
            },
            confirmButton = {
                TextDialogAddButton(
                    imageBitmap, annotations, textDialogInput, textDialogPosition, canvasSize,
                    showTextDialog, strings, dialogColors,
                )
            },
            dismissButton = { TextDialogCancelButton(showTextDialog, textDialogInput, strings, dialogColors) },
            title = { AddTextTitle(strings) },
            text = { TextDialogField(textDialogInput, strings) },
        )
    }

}

/* ─────────────────────────────── Dialog actions ─────────────────────────── */

private fun saveEditedLabel(
    annotations: SnapshotStateList<Annotation>,
    editLabelIndex: MutableState<Int>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
) {
    // Precondition: the index must be a valid position in annotations. editAnnotationLabel sets it
    // just before opening the dialog, and an out-of-range index would throw on the lookup.
    val idx = editLabelIndex.editLabelIndex
    // A blank or whitespace-only entry clears the label to null rather than storing spaces.
    val newLabel = editLabelInput.editLabelInput.ifBlank { null }
    // The annotation is replaced by an updated copy in the same slot, which keeps its list
    // position and notifies observers of the SnapshotStateList. Other annotation kinds are left as
    // they are.
    when (val ann = annotations[idx]) {
        is Annotation.Arrow -> annotations[idx] = ann.copy(label = newLabel)
        is Annotation.Rect -> annotations[idx] = ann.copy(label = newLabel)
        else -> {}
    }
    // The dialog is closed and its field cleared on every save, so the next edit starts empty
    // until it is pre-filled again.
    showEditLabelDialog.showEditLabelDialog = false
    editLabelInput.editLabelInput = ""
}

/**
 * Handles the label dialog's Skip button and mirrors LabelDialogConfirmButton, except that the
 * label is never applied.
 */
private fun skipLabelDialogAction(
    pendingAnnotation: MutableState<Annotation?>,
    annotations: SnapshotStateList<Annotation>,
    selectedColor: MutableState<Color>,
    dontAskChecked: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    showLabelDialogState: MutableState<Boolean>,
    labelInput: MutableState<String>,
) {
    // The annotation is stored as drawn, without a label, whatever was typed.
    addAnnotationAndAdvance(annotations, selectedColor, pendingAnnotation.value!!)
    // The "don't ask again" choice is honoured on Skip as well as on Add.
    if (dontAskChecked.value) skipLabelDialog.skipLabelDialog = true
    pendingAnnotation.value = null
    showLabelDialogState.showLabelDialog = false
    labelInput.labelInput = ""
}

/**
 * Adds a text annotation at the tapped spot when the dialog's text is not blank, then closes the
 * dialog in every case.
 */
private fun addTextLabel(
    annotations: SnapshotStateList<Annotation>,
    textDialogInput: MutableState<String>,
    textDialogPosition: MutableState<Offset>,
    imageBitmap: ImageBitmap,
    canvasSize: MutableState<Size>,
    showTextDialog: MutableState<Boolean>,
) {
    if (textDialogInput.textDialogInput.isNotBlank()) {
        // The tap position is stored in image coordinates, so the label stays attached to the same
        // pixel when the canvas size changes.
        val imgPos = canvasToImage(imageBitmap, canvasSize, textDialogPosition.textDialogPosition)
        // Null means there is no image mapping yet, for example before layout. In that case the
        // text is dropped silently.
        if (imgPos != null) {
            annotations.add(Annotation.TextLabel(imgPos.x, imgPos.y, textDialogInput.textDialogInput))
        }
    }
    // Closing and clearing happen even when nothing was added, so a blank Add acts like Cancel.
    showTextDialog.showTextDialog = false
    textDialogInput.textDialogInput = ""
}

/* ─────────────────────────────── Dialog texts ───────────────────────────── */

@Composable
private fun LabelDialogConfirmButtonText(strings: AnnotationScreenStrings, dialogColors: AnnotationColorScheme) {
    Text(strings.add, color = dialogColors.accent)
}

@Composable
private fun LabelDialogSkipButtonText(strings: AnnotationScreenStrings, dialogColors: AnnotationColorScheme) {
    Text(strings.skip, color = dialogColors.onSurfaceVariant)
}

@Composable
private fun AnnotationScreenLabelPlaceholder(strings: AnnotationScreenStrings) {
    Text(strings.addCommentPlaceholder)
}

@Composable
private fun EditLabelSaveButtonText(strings: AnnotationScreenStrings, dialogColors: AnnotationColorScheme) {
    Text(strings.save, color = dialogColors.accent)
}

@Composable
private fun EditLabelCancelButtonText(strings: AnnotationScreenStrings, dialogColors: AnnotationColorScheme) {
    Text(strings.cancel, color = dialogColors.onSurfaceVariant)
}

@Composable
private fun EditLabelFieldPlaceholder(strings: AnnotationScreenStrings) {
    Text(strings.commentPlaceholder)
}

@Composable
private fun TextDialogAddButtonText(strings: AnnotationScreenStrings, dialogColors: AnnotationColorScheme) {
    // Reuses the label dialog's Add text, so both dialogs show the same word in the accent colour.
    LabelDialogConfirmButtonText(strings, dialogColors)
}

@Composable
private fun TextDialogCancelButtonText(strings: AnnotationScreenStrings, dialogColors: AnnotationColorScheme) {
    // Reuses the edit dialog's Cancel text and its muted colour.
    EditLabelCancelButtonText(strings, dialogColors)
}

// Content of the label dialog: a single-line label text field, and a
// clickable row with a checkbox for the "don't ask again" option.
@Composable
private fun LabelDialogContent(
    labelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dontAskChecked: MutableState<Boolean>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = labelInput.labelInput,
            onValueChange = { labelInput.labelInput = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                AnnotationScreenLabelPlaceholder(strings)
            },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Tapping anywhere on the row, including the caption, flips the flag. The checkbox sets it
        // directly through onCheckedChange.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    dontAskChecked.value = !dontAskChecked.value
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = dontAskChecked.value,
                onCheckedChange = { dontAskChecked.value = it }
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = strings.dontAskAgain,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun EnterTextPlaceholder(strings: AnnotationScreenStrings) {
    Text(text = strings.enterTextPlaceholder)
}

/* ────────────────────────────────── Colors ───────────────────────────── */

private fun selectColor(color: Color, selectedColor: MutableState<Color>) {
    selectedColor.value = color
}

/* ────────────────────────────────── Helpers ──────────────────────────── */

private fun updateCanvasSize(canvasSize: MutableState<Size>, coords: LayoutCoordinates) {
    // Layout size is in whole pixels. It is widened to Float because computeImageMapping and
    // Offset work in floats.
    canvasSize.value = Size(coords.size.width.toFloat(), coords.size.height.toFloat())
}

/**
 * Copies zoom and pan into a graphics layer. Scale is uniform on both axes and, with no origin
 * set, is applied about the layer's centre.
 */
private fun applyViewTransform(
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.scaleX = viewScale.value
    graphicsLayer.scaleY = viewScale.value
    graphicsLayer.translationX = viewOffset.value.x
    graphicsLayer.translationY = viewOffset.value.y
}

/**
 * Draws every stored annotation, then a preview of the drag in progress. All annotation
 * coordinates are in image space and are mapped onto this canvas through the same fit mapping.
 */
private fun DrawScope.drawAnnotations(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    textMeasurer: TextMeasurer,
    canvasSize: MutableState<Size>,
    themeColors: AnnotationColorScheme,
    selectedColor: MutableState<Color>,
    selectedAnnotationIndex: MutableState<Int>,
    dragStart: MutableState<Offset?>,
    dragEnd: MutableState<Offset?>,
    currentTool: MutableState<AnnotationTool>,
) {
    // The mapping is computed once per draw and shared by all annotations and the preview. It is
    // derived from the bitmap size and the last measured canvas size.
    val mapping = computeImageMapping(imageBitmap.width, imageBitmap.height, canvasSize.value)

    // Draw existing annotations
    annotations.forEachIndexed { index, annotation ->
        val color = if (annotation.colorArgb != 0) {
            Color(annotation.colorArgb)
        } else {
            selectedColor.value
        }
        // Draw selection highlight behind selected arrows
        val isSelected = index == selectedAnnotationIndex.value
        // The selected arrow is drawn twice: first as a wide 12px stroke at 30% alpha as a halo,
        // then normally on top, so the halo sits behind the arrow.
        if (isSelected && annotation is Annotation.Arrow) {
            drawAnnotationMapped(annotation, color.copy(alpha = 0.3f), textMeasurer, mapping, strokeWidth = 12f, textLabelBgColor = themeColors.textLabelBg)
        }
        drawAnnotationMapped(annotation, color, textMeasurer, mapping, textLabelBgColor = themeColors.textLabelBg)
    }

    // Draw in-progress gesture preview (semi-transparent)
    val ds = dragStart.value
    val de = dragEnd.value
    // The text tool has no drag preview; text is placed by a tap and a dialog instead.
    if (ds != null && de != null && currentTool.value != AnnotationTool.TEXT) {
        // The preview uses the current swatch at half alpha, so it reads as unfinished next to the
        // stored annotations.
        val previewColor = selectedColor.value.copy(alpha = 0.5f)
        // Both ends are converted to image space so the preview goes through the same drawing path
        // as stored annotations. If either conversion gives null, no preview is drawn.
        val imgStart = canvasToImage(imageBitmap, canvasSize, ds)
        val imgEnd = canvasToImage(imageBitmap, canvasSize, de)
        if (imgStart != null && imgEnd != null) {
            when (currentTool.value) {
                AnnotationTool.ARROW -> {
                    drawAnnotationMapped(
                        Annotation.Arrow(imgStart.x, imgStart.y, imgEnd.x, imgEnd.y,
                            colorArgb = selectedColor.value.toArgb()),
                        previewColor, textMeasurer, mapping,
                    )
                }
                // The rectangle is normalised so any drag direction works. For example, a start of
                // (100, 50) and an end of (40, 80) give x = 40, y = 50, width 60 and height 30.
                AnnotationTool.RECT -> {
                    drawAnnotationMapped(
                        Annotation.Rect(
                            minOf(imgStart.x, imgEnd.x), minOf(imgStart.y, imgEnd.y),
                            abs(imgEnd.x - imgStart.x), abs(imgEnd.y - imgStart.y),
                        ),
                        previewColor, textMeasurer, mapping,
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * Returns the index of the arrow under the tap, or -1. Only arrows are hit-tested, so taps on
 * rectangles and text labels never select anything.
 */
fun findAnnotationAtTap(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    canvasSize: MutableState<Size>,
    tapOffset: Offset,
): Int {
    // Hit threshold in canvas pixels
    val threshold = ARROW_TAP_THRESHOLD
    // Without a mapping, such as before the first layout, nothing can be hit.
    val mapping = computeImageMapping(imageBitmap.width, imageBitmap.height, canvasSize.value) ?: return -1

    // Search in reverse order (topmost annotation first)
    for (i in annotations.indices.reversed()) {
        val ann = annotations[i]
        if (ann is Annotation.Arrow) {
            // Arrow endpoints are mapped into canvas space so the distance is measured in canvas
            // pixels, the same unit as the tap offset.
            val from = Offset(mapping.imageToCanvasX(ann.fromX), mapping.imageToCanvasY(ann.fromY))
            val to = Offset(mapping.imageToCanvasX(ann.toX), mapping.imageToCanvasY(ann.toY))
            val dist = pointToSegmentDistance(tapOffset, from, to)
            // Distance to the whole segment is used, not to its endpoints, and the comparison is
            // strict. A tap exactly at the threshold distance misses.
            if (dist < threshold) return i
        }
    }
    return -1
}

// This part of the annotation screen's top-level declarations holds
// the read and write helpers for the screen's remembered state, and the helpers that edit,
// select, remove and map annotations between canvas and image coordinates.

internal fun editAnnotationLabel(
    annotations: SnapshotStateList<Annotation>,
    editLabelIndex: MutableState<Int>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
    index: Int,
) {
    // index must be within annotations, or the lookup throws.
    val ann = annotations[index]
    val currentLabel = when (ann) {
        is Annotation.Arrow -> ann.label
        is Annotation.Rect -> ann.label
        else -> null
    }
    // Only arrows and rectangles carry a label that can be edited.
    if (ann !is Annotation.Arrow && ann !is Annotation.Rect) {
        return
    }
    // The dialog is pre-filled with the current label, or left empty when the label is null. Save
    // then replaces the label at this same index.
    editLabelIndex.value = index
    editLabelInput.value = currentLabel ?: ""
    showEditLabelDialog.value = true
}

internal fun removeAnnotationAt(
    annotations: SnapshotStateList<Annotation>,
    selectedAnnotationIndex: MutableState<Int>,
    index: Int,
) {
    // Clears the highlight only when the removed entry was the selected one.
    if (selectedAnnotationIndex.value == index) {
        selectedAnnotationIndex.value = -1
    }
    annotations.removeAt(index)
}

/**
 * Stores the index as given; no range check is made here.
 */
internal fun selectAnnotation(
    selectedAnnotationIndex: MutableState<Int>,
    index: Int,
) {
    selectedAnnotationIndex.value = index
}

/**
 * The extension properties below are named accessors over a holder's value, so code can write, for
 * example, showTextDialog.showTextDialog = false. Reading or writing through them is the same as
 * reading or writing value.
 */
internal var MutableState<Boolean>.showFirstTimeHint: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<AnnotationTool>.currentTool: AnnotationTool
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset?>.dragStart: Offset?
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset?>.dragEnd: Offset?
    get() = value
    set(value) { this.value = value }

/**
 * The setter is private, so only this file writes through the canvasSize name. Other files can
 * still use value.
 */
internal var MutableState<Size>.canvasSize: Size
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Color>.selectedColor: Color
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Float>.viewScale: Float
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset>.viewOffset: Offset
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.showTextDialog: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<Offset>.textDialogPosition: Offset
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.textDialogInput: String
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Boolean>.showLabelDialog: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<Annotation>.pendingAnnotation: Annotation
    get() = value
    set(value) { this.value = value }

internal var MutableState<String>.labelInput: String
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.skipLabelDialog: Boolean
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Boolean>.showEditLabelDialog: Boolean
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Int>.editLabelIndex: Int
    get() = value
    private set(value) { this.value = value }

internal var MutableState<String>.editLabelInput: String
    get() = value
    private set(value) { this.value = value }

internal var MutableState<Int>.selectedAnnotationIndex: Int
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.isDraggingSelected: Boolean
    get() = value
    set(value) { this.value = value }

private fun MutableState<Color>.advanceColor() {
    // Finds the current swatch in the palette and steps to the next, wrapping around. With a
    // palette of n colours, index n-1 goes back to 0. A colour that is not in the palette gives
    // -1, and (-1 + 1) % n picks the first entry.
    val idx = AnnotationUiColors.indexOf(selectedColor)
    selectedColor = AnnotationUiColors[(idx + 1) % AnnotationUiColors.size]
}

/**
 * Every finished annotation goes through here, so the swatch advances after each addition and
 * consecutive annotations get different colours unless the user picks one.
 */
internal fun addAnnotationAndAdvance(
    annotations: SnapshotStateList<Annotation>,
    selectedColor: MutableState<Color>,
    annotation: Annotation,
) {
    // The annotation is appended, which puts it on top in drawing order and makes it the first
    // candidate in findAnnotationAtTap's reverse search.
    annotations.add(annotation)
    selectedColor.advanceColor()
}

internal fun canvasToImage(
    imageBitmap: ImageBitmap,
    canvasSize: MutableState<Size>,
    offset: Offset,
): Offset? {
    // Returns null when computeImageMapping yields no mapping. Only the fit mapping is inverted
    // here; pan and zoom are not undone.
    val mapping = computeImageMapping(imageBitmap.width, imageBitmap.height, canvasSize.canvasSize) ?: return null
    return Offset(mapping.canvasToImageX(offset.x), mapping.canvasToImageY(offset.y))
}

@Composable
private fun EditLabelSaveButton(
    annotations: SnapshotStateList<Annotation>,
    editLabelIndex: MutableState<Int>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // Save is the only place the edited label is written back into annotations.
    TextButton(
        onClick = {
            saveEditedLabel(
                annotations = annotations,
                editLabelIndex = editLabelIndex,
                editLabelInput = editLabelInput,
                showEditLabelDialog = showEditLabelDialog,
            )
        },
    ) {
        EditLabelSaveButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun EditLabelCancelButton(
    showEditLabelDialog: MutableState<Boolean>,
    editLabelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // Cancel closes the dialog and clears the field; the annotation keeps its previous label.
    TextButton(
        onClick = {
            showEditLabelDialog.value = false
            editLabelInput.value = ""
        },
    ) {
        EditLabelCancelButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun EditCommentTitle(strings: AnnotationScreenStrings) {
    Text(strings.editCommentTitle)
}

@Composable
private fun EditLabelField(
    editLabelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
) {
    // The field is single-line, so Enter cannot add line breaks to the label.
    OutlinedTextField(
        value = editLabelInput.value,
        onValueChange = { editLabelInput.value = it },
        placeholder = { EditLabelFieldPlaceholder(strings = strings) },
        singleLine = true,
    )
}

@Composable
private fun LabelDialogConfirmButton(
    pendingAnnotation: MutableState<Annotation?>,
    labelInput: MutableState<String>,
    annotations: SnapshotStateList<Annotation>,
    selectedColor: MutableState<androidx.compose.ui.graphics.Color>,
    dontAskChecked: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    showLabelDialogState: MutableState<Boolean>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // Adds the pending annotation with the typed label and closes the dialog.
    TextButton(
        onClick = {
            val pending = pendingAnnotation.value!!
            // A blank input stores the annotation without a label.
            val newLabel = labelInput.value.ifBlank { null }
            val withLabel =
                when (pending) {
                    is Annotation.Arrow -> pending.copy(label = newLabel)
                    is Annotation.Rect -> pending.copy(label = newLabel)
                    else -> pending
                }
            addAnnotationAndAdvance(annotations, selectedColor, withLabel)
            if (dontAskChecked.value) {
                // From now on the label dialog is not shown.
                skipLabelDialog.value = true
            }
            pendingAnnotation.value = null
            showLabelDialogState.value = false
            labelInput.value = ""
        },
    ) {
        LabelDialogConfirmButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun LabelDialogSkipButton(
    pendingAnnotation: MutableState<Annotation?>,
    annotations: SnapshotStateList<Annotation>,
    selectedColor: MutableState<androidx.compose.ui.graphics.Color>,
    dontAskChecked: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    showLabelDialogState: MutableState<Boolean>,
    labelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme,
) {
    // Delegates to skipLabelDialogAction so the Skip logic lives outside the composable.
    TextButton(
        onClick = {
            skipLabelDialogAction(
                pendingAnnotation,
                annotations,
                selectedColor,
                dontAskChecked,
                skipLabelDialog,
                showLabelDialogState,
                labelInput,
            )
        },
    ) {
        LabelDialogSkipButtonText(strings = strings, dialogColors = dialogColors)
    }
}

@Composable
private fun ArrowCommentTitle(strings: AnnotationScreenStrings) {
    Text(strings.arrowCommentTitle)
}

@Composable
private fun TextDialogAddButton(
    imageBitmap: ImageBitmap,
    annotations: SnapshotStateList<Annotation>,
    textDialogInput: MutableState<String>,
    textDialogPosition: MutableState<Offset>,
    canvasSize: MutableState<Size>,
    showTextDialog: MutableState<Boolean>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme
) {
    // The click lambda is rebuilt only when the bitmap changes. The other arguments are state
    // holders that are read at click time, so a reused lambda still sees the current text,
    // position and canvas size.
    val onClick = remember(imageBitmap) { {
        addTextLabel(
            annotations,
            textDialogInput,
            textDialogPosition,
            imageBitmap,
            canvasSize,
            showTextDialog
        )
    } }
    TextButton(
        onClick = onClick,
        content = { TextDialogAddButtonText(strings, dialogColors) }
    )
}

@Composable
private fun TextDialogCancelButton(
    showTextDialog: MutableState<Boolean>,
    textDialogInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dialogColors: AnnotationColorScheme
) {
    // Created once. It captures only holders, whose current values are written on each click.
    val onClick = remember { {
        showTextDialog.showTextDialog = false
        textDialogInput.textDialogInput = ""
    } }
    TextButton(
        onClick = onClick,
        content = { TextDialogCancelButtonText(strings, dialogColors) }
    )
}

@Composable
private fun AddTextTitle(strings: AnnotationScreenStrings) {
    Text(text = strings.addTextTitle)
}

@Composable
private fun TextDialogField(textDialogInput: MutableState<String>, strings: AnnotationScreenStrings) {
    // Created once. Each keystroke writes straight into the shared holder, which recomposes the
    // field with the new text.
    val onValueChange = remember { {
        value: String -> textDialogInput.textDialogInput = value
    } }
    OutlinedTextField(
        value = textDialogInput.textDialogInput,
        onValueChange = onValueChange,
        placeholder = { EnterTextPlaceholder(strings) },
        singleLine = true
    )
}

// Content of the annotation editor: toolbar, colour swatches, screenshot canvas,
// annotation list, bottom bar and first-time hint.
@Composable
private fun AnnotationScreenContent(
    strings: AnnotationScreenStrings,
    annotations: SnapshotStateList<Annotation>,
    listState: LazyListState,
    bottomBar: @Composable (List<Annotation>) -> Unit,
    onDismiss: () -> Unit,
    currentTool: MutableState<AnnotationTool>,
    selectedColor: MutableState<Color>,
    canvasSize: MutableState<Size>,
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    dragStart: MutableState<Offset?>,
    dragEnd: MutableState<Offset?>,
    imageBitmap: ImageBitmap,
    showArrowLabelDialog: Boolean,
    textMeasurer: TextMeasurer,
    textDialogPosition: MutableState<Offset>,
    showTextDialog: MutableState<Boolean>,
    selectedAnnotationIndex: MutableState<Int>,
    isDraggingSelected: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    pendingAnnotation: MutableState<Annotation?>,
    labelInput: MutableState<String>,
    showLabelDialogState: MutableState<Boolean>,
    editLabelIndex: MutableState<Int>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
    showFirstTimeHint: MutableState<Boolean>,
) {
    // Colours for the screen body come from AnnotationTheme. The dialogs use the separate
    // dialogColors resolved in AnnotationScreen.
    val themeColors = AnnotationTheme.colors
    // The outer Box lets the first-time hint be layered above the whole column.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(themeColors.background)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top toolbar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Closes the editor through onDismiss without calling onAnnotationsDone.
            ToolChip("✕", false, onDismiss)
            Spacer(Modifier.weight(1f))
            // Each tool chip shows as active when it matches the current tool. Tapping it switches
            // the tool, which restarts the keyed pointer handlers below.
            ToolChip("↗", currentTool.currentTool == AnnotationTool.ARROW) {
                currentTool.currentTool = AnnotationTool.ARROW
            }
            ToolChip("▭", currentTool.currentTool == AnnotationTool.RECT) {
                currentTool.currentTool = AnnotationTool.RECT
            }
            ToolChip("T", currentTool.currentTool == AnnotationTool.TEXT) {
                currentTool.currentTool = AnnotationTool.TEXT
            }
            Spacer(Modifier.weight(1f))
            // Undo removes the most recently added annotation. It does nothing when the list is
            // empty.
            ToolChip("↶", false) {
                if (annotations.isNotEmpty()) annotations.removeAt(annotations.lastIndex)
            }
        }

        // Color picker — scrollable
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The selected swatch gets a thick border and the others a thin one. Selection is
            // decided by colour equality with the current swatch.
            AnnotationUiColors.forEach { color ->
                val isSelected = color == selectedColor.selectedColor
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(color)
                        .then(
                            if (isSelected) {
                                Modifier.border(3.dp, themeColors.colorPickerBorder, CircleShape)
                            } else {
                                Modifier.border(1.dp, themeColors.colorPickerBorderInactive, CircleShape)
                            }
                        )
                        .clickable { selectColor(color, selectedColor) }
                )
            }
        }

        val screenshotShape = RoundedCornerShape(18.dp)
        // Takes the full height until annotations exist, then shares it with the list.
        val hasAnnotations = annotations.isNotEmpty()
        // The screenshot box supplies the canvas size and carries the view gesture handler. Both
        // the screenshot and the annotation canvas fill it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(if (hasAnnotations) 0.65f else 1f)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(screenshotShape)
                .background(themeColors.surfaceVariant)
                .border(1.dp, themeColors.outline, screenshotShape)
                .onGloballyPositioned { coordinates -> updateCanvasSize(canvasSize, coordinates) }
                .pointerInput(
                    Unit,
                    remember {
                        // Keyed on Unit and remembered once, so this handler is never restarted.
                        // It keeps the same zoom, pan and drag holders for the life of the screen.
                        annotationGestureHandler(
                            viewScale = viewScale,
                            viewOffset = viewOffset,
                            dragStart = dragStart,
                            dragEnd = dragEnd,
                        )
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Created once. The layer block reads viewScale and viewOffset when the layer is
            // updated, so a pan or zoom changes the layer without rebuilding this lambda.
            val layerBlock = remember {
                { scope: GraphicsLayerScope -> applyViewTransform(viewScale, viewOffset, scope) }
            }
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer(layerBlock),
                contentAlignment = Alignment.Center
            ) {
                // ContentScale.Fit letterboxes the screenshot inside the box. computeImageMapping
                // models that same fit so annotations line up with the image pixels.
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "Screenshot",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
            // Pointer handling for the active tool
            val dragPointerModifier = if (currentTool.currentTool == AnnotationTool.TEXT) {
                // The text tool needs only a tap handler. Keying on the tool restarts it when the
                // user switches tools.
                val tool = currentTool.currentTool
                // Remembered without keys; it captures only the position and dialog flag holders.
                val textHandler = remember {
                    textDialogTapHandler(textDialogPosition, showTextDialog)
                }
                Modifier.pointerInput(tool, textHandler)
            } else {
                // Rebuilt when the bitmap changes, because it captures the bitmap for hit-testing.
                val imageHandler = remember(imageBitmap) {
                    annotationTapHandler(imageBitmap, annotations, canvasSize, selectedAnnotationIndex)
                }
                // showArrowLabelDialog is always true from AnnotationScreen. It is still a key so
                // another caller passing a different value gets a fresh handler.
                val arrowHandler = remember(imageBitmap, showArrowLabelDialog) {
                    DragPointerInputHandler(
                        imageBitmap = imageBitmap,
                        annotations = annotations,
                        selectedAnnotationIndex = selectedAnnotationIndex,
                        canvasSize = canvasSize,
                        isDraggingSelected = isDraggingSelected,
                        dragStart = dragStart,
                        dragEnd = dragEnd,
                        showArrowLabelDialog = showArrowLabelDialog,
                        currentTool = currentTool,
                        selectedColor = selectedColor,
                        skipLabelDialog = skipLabelDialog,
                        pendingAnnotation = pendingAnnotation,
                        labelInput = labelInput,
                        showLabelDialogState = showLabelDialogState,
                    )
                }
                // Both handlers share this modifier chain. The keys restart their coroutines when
                // the tool changes; the image handler also restarts on count or selection changes,
                // so no tap acts on a stale index. The arrow handler reads the selection live and
                // clears it itself mid-drag, so a selection key would cancel that drag.
                Modifier
                    .pointerInput(
                        currentTool.currentTool,
                        annotations.size,
                        selectedAnnotationIndex.selectedAnnotationIndex,
                        block = imageHandler,
                    )
                    .pointerInput(
                        currentTool.currentTool,
                        block = arrowHandler,
                    )
            }
            // Declared after the screenshot, so annotations draw on top of it and receive its
            // pointer events.
            // It shares the screenshot's layerBlock, so the annotations pan and zoom with it.
            Canvas(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer(layerBlock)
                    .then(dragPointerModifier),
                onDraw = remember(imageBitmap, textMeasurer, themeColors) {
                    {
                        // All state is read inside the draw lambda, so changes to annotations,
                        // colour, selection or drag positions invalidate drawing without
                        // recreating the lambda.
                        drawAnnotations(
                            imageBitmap = imageBitmap,
                            annotations = annotations,
                            textMeasurer = textMeasurer,
                            canvasSize = canvasSize,
                            themeColors = themeColors,
                            selectedColor = selectedColor,
                            selectedAnnotationIndex = selectedAnnotationIndex,
                            dragStart = dragStart,
                            dragEnd = dragEnd,
                            currentTool = currentTool,
                        )
                    }
                }
            )
        }

        // Annotations list, shown once annotations exist
        if (annotations.isNotEmpty()) {
            // The list gets the remaining 35% of the height, matching the screenshot's 0.65
            // weight. All three callbacks are remembered once and act on the shared holders by
            // index.
            AnnotationList(
                annotations = annotations,
                strings = strings,
                selectedIndex = selectedAnnotationIndex.selectedAnnotationIndex,
                listState = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.35f),
                onEditLabel = remember {
                    { index ->
                        editAnnotationLabel(annotations, editLabelIndex, editLabelInput, showEditLabelDialog, index)
                    }
                },
                onSelect = remember {
                    { index -> selectAnnotation(selectedAnnotationIndex, index) }
                },
                onDelete = remember {
                    { index -> removeAnnotationAt(annotations, selectedAnnotationIndex, index) }
                },
            )
        }

        // Emitted last in the column, so the bottom bar sits below the canvas and the list.
        bottomBar(annotations)
    }

    // Declared after the column inside the outer Box, so the hint draws over the whole editor
    // until it is dismissed.
    if (showFirstTimeHint.showFirstTimeHint) {
        FirstTimeArrowHintOverlay(
            strings = strings,
            onDismiss = remember {
                { showFirstTimeHint.showFirstTimeHint = false }
            },
        )
    }
    }
}
