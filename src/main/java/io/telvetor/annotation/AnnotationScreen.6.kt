package io.telvetor.annotation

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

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
    canvasSize: MutableState<IntSize>,
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    dragStart: MutableState<Offset?>,
    dragEnd: MutableState<Offset?>,
    imageBitmap: ImageBitmap,
    showArrowLabelDialog: Boolean,
    textMeasurer: TextMeasurer,
    textDialogPosition: MutableState<Offset?>,
    showTextDialog: MutableState<Boolean>,
    selectedAnnotationIndex: MutableState<Int>,
    isDraggingSelected: MutableState<Boolean>,
    skipLabelDialog: MutableState<Boolean>,
    pendingAnnotation: MutableState<Annotation?>,
    labelInput: MutableState<String>,
    showLabelDialogState: MutableState<Boolean>,
    editLabelIndex: MutableState<Int?>,
    editLabelInput: MutableState<String>,
    showEditLabelDialog: MutableState<Boolean>,
    showFirstTimeHint: MutableState<Boolean>,
) {
    // Also a remember key for onDraw below, so a theme change rebuilds the draw lambda.
    val themeColors = AnnotationTheme.colors
    // The outer Box lets the first-time hint sit over the whole Column instead of taking a slot in
    // it.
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
            // Passed false, so the close chip never shows as selected.
            ToolChip("✕", false, onDismiss)
            Spacer(Modifier.weight(1f))
            ToolChip("↗", currentToolOf(currentTool) == AnnotationTool.ARROW) {
                setCurrentTool(currentTool, AnnotationTool.ARROW)
            }
            ToolChip("▭", currentToolOf(currentTool) == AnnotationTool.RECT) {
                setCurrentTool(currentTool, AnnotationTool.RECT)
            }
            ToolChip("T", currentToolOf(currentTool) == AnnotationTool.TEXT) {
                setCurrentTool(currentTool, AnnotationTool.TEXT)
            }
            Spacer(Modifier.weight(1f))
            // The guard makes undo a no-op on an empty list, where removeAt(lastIndex) would
            // throw.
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
            // A swatch counts as selected only when it equals the current colour, which then gets
            // the thicker 3 dp border.
            annotationUiColors.forEach { color ->
                val isSelected = color == selectedColorOf(selectedColor)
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

        // One shape for both clip and border, so the outline follows the rounded corners.
        val screenshotShape = RoundedCornerShape(18.dp)
        // Takes the full height until annotations exist, then shares it with the list.
        val hasAnnotations = annotations.isNotEmpty()
        // With annotations the canvas takes 0.65 and the list 0.35 of the remaining height, a
        // 65/35 split. With none, the list is not composed and the canvas takes it all.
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
                        // Keyed on Unit and remembered with no keys, so this gesture coroutine is
                        // never restarted. It works because it holds the MutableState objects and
                        // reads their current values on each event.
                        ViewportPointerHandler(
                            viewScale = viewScale,
                            viewOffset = viewOffset,
                            dragStart = dragStart,
                            dragEnd = dragEnd,
                        )
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Remembered so the graphicsLayer block keeps the same identity across recompositions.
            // Scale and offset are read inside the layer block, so pan and zoom update the layer
            // without recomposing this Box.
            val layerBlock = remember {
                { scope: GraphicsLayerScope -> applyViewTransform(viewScale, viewOffset, scope) }
            }
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer(layerBlock),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "Screenshot",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
            // Pointer handling for the active tool
            val dragPointerModifier = if (currentToolOf(currentTool) == AnnotationTool.TEXT) {
                val tool = currentToolOf(currentTool)
                // Remembered with no keys; it needs none because it only holds state objects.
                val textHandler = remember {
                    TextDragPointerHandler(textDialogPosition, showTextDialog)
                }
                // The pointerInput key is the tool, so the text handler restarts if the tool
                // changes while this branch is active.
                Modifier.pointerInput(tool, textHandler)
            } else {
                // Rebuilt when the screenshot changes, since it captures imageBitmap directly.
                val imageHandler = remember(imageBitmap) {
                    ImageDragPointerHandler(imageBitmap, annotations, canvasSize, selectedAnnotationIndex)
                }
                // showArrowLabelDialog is a plain Boolean captured by value, so it is a key here:
                // the handler is rebuilt whenever it flips, while the MutableState arguments are
                // read live and need no key.
                val arrowHandler = remember(imageBitmap, showArrowLabelDialog) {
                    ArrowDragPointerHandler(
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
                        showLabelDialog = showLabelDialogState,
                    )
                }
                // Both handlers share this modifier chain. The keys restart their coroutines when
                // the tool, annotation count or selection changes, so no gesture keeps acting on a
                // stale index. The image handler also restarts on count changes; the arrow handler
                // does not.
                Modifier
                    .pointerInput(
                        currentToolOf(currentTool),
                        annotations.size,
                        selectedIndexOf(selectedAnnotationIndex),
                        block = imageHandler,
                    )
                    .pointerInput(
                        currentToolOf(currentTool),
                        selectedIndexOf(selectedAnnotationIndex),
                        block = arrowHandler,
                    )
            }
            // Kept separate from layerBlock because the drawing canvas uses
            // applyDragViewTransform, not applyViewTransform. Both read the same viewScale and
            // viewOffset.
            val layerBlockDrag = remember {
                { scope: GraphicsLayerScope -> applyDragViewTransform(viewScale, viewOffset, scope) }
            }
            // Declared after the screenshot, so annotations draw on top of it and receive its
            // pointer events.
            Canvas(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer(layerBlockDrag)
                    .then(dragPointerModifier),
                onDraw = remember(imageBitmap, textMeasurer, themeColors) {
                    {
                        // Only imageBitmap, textMeasurer and themeColors are remember keys.
                        // Everything else is passed as a state holder and read during drawing, so
                        // changes to annotations, selection or the drag points redraw without
                        // rebuilding this lambda.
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
                            drawScope = this,
                        )
                    }
                }
            )
        }

        // Annotations list, shown once annotations exist
        if (annotations.isNotEmpty()) {
            // Receives the selected index as a plain Int, so the list recomposes when the
            // selection changes.
            AnnotationList(
                annotations = annotations,
                strings = strings,
                selectedAnnotationIndex = selectedIndexOf(selectedAnnotationIndex),
                listState = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.35f),
                onEditLabel = remember {
                    { index ->
                        editAnnotationLabel(annotations, editLabelIndex, editLabelInput, showEditLabelDialog, index)
                    }
                },
                onSelectAnnotation = remember {
                    { index -> selectAnnotationAt(annotations, selectedAnnotationIndex, index) }
                },
                onDeselectAnnotation = remember {
                    { index -> deselectAnnotation(selectedAnnotationIndex, index) }
                },
            )
        }

        // Receives the live annotation list, so it sees additions and undo as they happen.
        bottomBar(annotations)
    }

    // Placed after the Column inside the Box, so the hint draws above every control.
    if (showFirstTimeHintOf(showFirstTimeHint)) {
        FirstTimeArrowHintOverlay(
            strings = strings,
            onDismiss = remember {
                { setShowFirstTimeHint(showFirstTimeHint, false) }
            },
        )
    }
    }
}
