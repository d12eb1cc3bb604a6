package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.bradelor.app.util.attachmentModel

// 照片查看：一次一张，上一张/下一张切换。
@Composable
internal fun PhotoGallery(photos: List<String>, start: Int, onClose: () -> Unit) {
    val index = remember(photos) { mutableStateOf(start.coerceIn(0, photos.lastIndex)) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${index.value + 1} / ${photos.size}") },
        text = {
            Column {
                AsyncImage(
                    model = attachmentModel(photos[index.value]), contentDescription = "照片",
                    contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().height(360.dp),
                )
                Row {
                    TextButton(enabled = index.value > 0, onClick = { index.value-- }) { Text("上一张") }
                    TextButton(enabled = index.value < photos.lastIndex, onClick = { index.value++ }) { Text("下一张") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}
