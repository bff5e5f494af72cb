/*
 * Renders a list of annotations as a titled column of selectable cards. AnnotationList holds no
 * state of its own: it reads the caller's selectedIndex and list state and turns each card's plain
 * callbacks into callbacks that carry the row's position. Each card shows a colour dot, the type
 * icon, a numbered type name, an optional subtitle, a label button only for types whose
 * supportsLabel is true, and a delete button. Text comes from AnnotationScreenStrings and colours
 * from AnnotationTheme.
 */
package io.telvetor.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The default selectedIndex of -1 never equals a row index, so no card is highlighted. Passing
 * listState in lets the caller scroll the list or read its position.
 */
@Composable
fun AnnotationList(
    annotations: List<Annotation>,
    strings: AnnotationScreenStrings,
    selectedIndex: Int = -1,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
    onEditLabel: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onSelect: (Int) -> Unit = {}
) {
    val colors = AnnotationTheme.colors
    Column(
        modifier = modifier
            .background(colors.background)
            .padding(top = 4.dp)
    ) {
        // The header text depends on the count, so it updates whenever an annotation is added or
        // removed.
        Text(
            text = strings.annotationListTitle(annotations.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = colors.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Callbacks report the row's current position, not an identity. After a deletion,
            // later rows shift down by one, so callers must treat these indices as positions in
            // the list they passed in.
            itemsIndexed(annotations) { index, annotation ->
                AnnotationListItem(
                    index = index,
                    annotation = annotation,
                    isSelected = index == selectedIndex,
                    strings = strings,
                    onEditLabel = { onEditLabel(index) },
                    onDelete = { onDelete(index) },
                    onSelect = { onSelect(index) }
                )
            }
        }
    }
}

@Composable
fun AnnotationListItem(
    index: Int,
    annotation: Annotation,
    strings: AnnotationScreenStrings,
    isSelected: Boolean = false,
    onEditLabel: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit = {}
) {
    // The same colour fills the dot and, when the card is selected, draws its border.
    val color = Color(annotation.effectiveColorArgb(FALLBACK_ANNOTATION_ARGB))
    // display yields the icon, the type name and a possibly null subtitle, in that order.
    val (typeIcon, typeName, subtitle) = annotation.display(strings)
    val colors = AnnotationTheme.colors

    val cardShape = RoundedCornerShape(10.dp)
    // clip comes before background and clickable so both the fill and the touch area follow the
    // rounded corners. padding comes after clickable so the padded edge is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(if (isSelected) colors.selectionHighlight else colors.surface)
            .border(1.dp, if (isSelected) color else colors.outline, cardShape)
            .clickable(onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = typeIcon,
            color = colors.onSurfaceVariant,
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.width(8.dp))

        Column(modifier = Modifier.weight(1f)) {
            // Numbering is one-based, so index 0 shows as "#1" followed by the type name.
            Text(
                text = "#${index + 1} $typeName",
                color = colors.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A null, empty or whitespace-only subtitle drops the second line entirely, so the
            // card is shorter.
            if (subtitle != null && subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = if (isSelected) colors.accent else colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }

        if (annotation.supportsLabel) {
            // Only Arrow and Rect have a label read here. Any other type with supportsLabel gets
            // null, so its button shows the add text.
            val currentLabel = when (annotation) {
                is Annotation.Arrow -> annotation.label
                is Annotation.Rect -> annotation.label
                else -> null
            }
            // Label button: "add" when there is no label yet, otherwise "edit"
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.surfaceVariant)
                    .clickable(onClick = onEditLabel)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // A label that is only whitespace counts as missing, so the button shows "add"
                // rather than "edit".
                Text(
                    text = if (currentLabel.isNullOrBlank()) strings.addLabel else strings.edit,
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // This gap exists only when the label button is shown, so without it the delete button
            // sits directly after the text column.
            Spacer(modifier = Modifier.width(8.dp))
        }

        // Delete button
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surfaceVariant)
                .clickable(onClick = onDelete)
                .padding(horizontal = 10.dp, vertical = 5.dp)
        ) {
            // The delete glyph is fixed here rather than taken from strings.
            Text("✕", color = colors.error, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
