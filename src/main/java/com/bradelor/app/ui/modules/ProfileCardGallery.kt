/*
 * Opens a photo viewer by storing the photo list and start index in two caller-owned states; it
 * fits MedEditCardPhotos' onPreview.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class ProfileCardGallery(
    private val gallery: MutableState<List<String>>,
    private val galleryStart: MutableState<Int>
) {
    operator fun invoke(photos: List<String>, index: Int) {
        gallery.value = photos
        galleryStart.value = index
    }
}
