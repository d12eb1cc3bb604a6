/*
 * A top-bar back button that passes its click straight to the caller's onBack callback, with a
 * localized content description.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun DocViewerBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") }
}
