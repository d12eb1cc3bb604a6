/*
 * Sets pickerFor to attachment before running takePhoto, so the flag precedes the capture.
 */
package com.bradelor.app.ui.modules

internal class TakePhotoAction(
    private val takePhoto: () -> Unit,
    private val pickerFor: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pickerFor.value = "attachment"
        takePhoto()
    }
}
