/*
 * Opens the photo viewer by writing the photo list and the starting position into two separate
 * shared states.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class GalleryOpenedAction(
    private val galleryState: MutableState<List<String>>,
    private val galleryStartState: MutableState<Int>
) : (List<String>, Int) -> Unit {
    override fun invoke(photos: List<String>, start: Int) {
                                // 打开相册查看：照片列表与起始位置
                                galleryState.value = photos
                                // The start index is stored as given, with no check against the
                                // size of photos.
                                galleryStartState.value = start
                            }
}
