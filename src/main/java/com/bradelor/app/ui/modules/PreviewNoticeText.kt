/*
 * Composable notice shown above a text-only preview. It tells the user that layout, images and
 * formulas are hidden, that the extracted text can be searched and copied, and that edits need the
 * button above.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelor.app.util.DocPreview

internal class PreviewNoticeText(private val path: State<String?>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Reading path.value inside the composable makes the label recompose whenever the path
        // state changes.
        Text(
            "${DocPreview.label(path.value)} 文字预览（只读）：排版、图片和公式不显示，正文文字已完整抽出，可直接搜索和复制。要改内容请用上面的按钮。",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
