package io.telvetor.annotation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the annotation screen: a single-line label text field, and a
// clickable row with a checkbox for the "don't ask again" option.
@Composable
private fun AnnotationScreenContent(
    labelInput: MutableState<String>,
    strings: AnnotationScreenStrings,
    dontAskChecked: MutableState<Boolean>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // singleLine keeps the label on one line in the field.
        OutlinedTextField(
            value = AnnotationScreenLabelValue(labelInput),
            onValueChange = { AnnotationScreenLabelChange(labelInput, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                AnnotationScreenLabelPlaceholder(strings)
            },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping anywhere on the row, including the text, writes the negation of the
                    // value currently read, so the whole row acts as one toggle.
                    AnnotationScreenSetDontAskValue(
                        dontAskChecked,
                        !AnnotationScreenDontAskValue(dontAskChecked)
                    )
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reads the same state the row click writes, so the box and the row stay in step; a
            // tap on the box itself goes through its own change handler instead.
            Checkbox(
                checked = AnnotationScreenDontAskValue(dontAskChecked),
                onCheckedChange = { AnnotationScreenDontAskChange(dontAskChecked, it) }
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = strings.dontAskAgain,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
