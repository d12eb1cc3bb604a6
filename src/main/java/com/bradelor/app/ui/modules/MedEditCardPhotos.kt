/*
 * Adds one 56dp photo thumbnail to a lazy list for each path in item.photos, each with its own
 * small close button in the top-end corner. Tapping the image calls onPreview with the whole photo
 * list and the tapped index, so a viewer can open at that photo. Tapping the button calls
 * onRemovePhoto with that photo's path. The class keeps no state, so it must be invoked inside a
 * lazy list's content block, and it shows whatever item.photos holds at that moment.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.util.attachmentModel

class MedEditCardPhotos(
    private val item: MedItem,
    private val onRemovePhoto: (String) -> Unit,
    private val onPreview: (List<String>, Int) -> Unit
) {
    operator fun invoke(lazyListScope: LazyListScope) = with(lazyListScope) {
        // Items are addressed by position only, and an empty list adds nothing; with duplicate
        // paths each still gets a thumbnail, but removal reports just the path.
        items(item.photos.size) { i ->
            val path = item.photos[i]
            Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
                // Crop fills the square, and clickable comes after clip so the touch feedback
                // follows the 8dp rounded corners.
                AsyncImage(
                    model = attachmentModel(path),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onPreview(item.photos, i) }
                )
                // 右上角独立移除按钮——不干扰预览点击
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable { onRemovePhoto(path) },
                    contentAlignment = Alignment.Center
                ) {
                    // Only the remove button has a description; the thumbnail passes null.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "移除照片",
                        tint = Color.White,
                        modifier = Modifier.size(12.dp)
                    )
                }
            }
        }
    }
}
