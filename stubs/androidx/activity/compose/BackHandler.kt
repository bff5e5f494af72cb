// Stand-in for androidx.activity.compose.BackHandler, which has no desktop build: it hands on to
// Compose Multiplatform's BackHandler from ui-backhandler.
@file:Suppress("DEPRECATION")

package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}
