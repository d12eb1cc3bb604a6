/*
 * Fills a save button row: a small spinner while the save state is Loading, otherwise a text label
 * that depends on isEdit.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelor.app.util.Resource

internal class SaveButtonContent(private val isEdit: Boolean, private val state: androidx.compose.runtime.State<Resource<Unit>?>) {
    @Composable
    fun RowScope.Content() {
        // Reading state.value here lets the content switch when the state changes; null and
        // non-Loading results show the text.
        if (state.value is Resource.Loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else Text(if (isEdit) "保存修改" else "保存")
    }
}
