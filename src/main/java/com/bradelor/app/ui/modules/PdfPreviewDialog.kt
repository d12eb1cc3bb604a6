package com.bradelor.app.ui.modules

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 导出的 PDF 预览：逐页渲染成图片；渲染失败时只显示文件位置。
@Composable
internal fun PdfPreviewDialog(path: String, onClose: () -> Unit) {
    val file = File(path)
    val pages by produceState(emptyList<Bitmap>(), path) { value = withContext(Dispatchers.IO) { renderPdf(file) } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(file.name) },
        text = {
            if (pages.isEmpty()) {
                Text("已导出到 ${file.absolutePath}")
            } else {
                LazyColumn(Modifier.heightIn(max = 480.dp)) {
                    items(pages) { Image(it.asImageBitmap(), "PDF 页面", Modifier.fillMaxWidth()) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}

private fun renderPdf(file: File): List<Bitmap> = runCatching {
    PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { r ->
        (0 until minOf(r.pageCount, 10)).map { i ->
            r.openPage(i).use { page ->
                Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
}.getOrDefault(emptyList())
