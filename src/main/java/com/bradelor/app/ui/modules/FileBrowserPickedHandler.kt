/*
 * Takes picked URIs, passes false to setShowFileBrowser, then sends the URIs on according to the
 * picker target string.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class FileBrowserPickedHandler(
    private val vm: CreateEntryViewModel,
    private val showFileBrowserState: MutableState<Boolean>,
    private val pickerForState: MutableState<String>
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        setShowFileBrowser(showFileBrowserState, false)
        // Only an exact match with "location" sends the URIs to addLocationPhotos; every other
        // value sends them to addAttachments.
        if (getPickerFor(pickerForState) == "location") vm.addLocationPhotos(
            uris
        ) else vm.addAttachments(uris)
    }
}
