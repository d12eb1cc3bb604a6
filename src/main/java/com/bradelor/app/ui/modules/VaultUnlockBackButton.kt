/*
 * A composable lambda object that draws the top-bar back arrow button and calls the supplied
 * callback when tapped.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 顶栏返回按钮 */
internal class VaultUnlockBackButton(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts. The content description
            // gives the button a spoken label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
