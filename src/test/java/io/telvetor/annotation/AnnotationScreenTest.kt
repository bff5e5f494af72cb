package io.telvetor.annotation

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Rule
import org.junit.Test

class AnnotationScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun dragDrawsAnArrowThatTheListShows() {
        val annotations = mutableStateListOf<Annotation>()
        rule.setContent {
            AnnotationScreen(ImageBitmap(400, 300), annotations, onAnnotationsDone = {}, onBack = {})
        }
        rule.onNodeWithText("Tap anywhere to start").performClick()
        rule.onNodeWithContentDescription("Screenshot").performTouchInput {
            swipe(center, center + Offset(120f, 60f))
        }
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("#1 Arrow").assertExists()
    }
}
