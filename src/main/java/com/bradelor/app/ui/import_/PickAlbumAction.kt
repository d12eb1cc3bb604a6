package com.bradelor.app.ui.import_

/** Click handler that picks the album source. */
internal class PickAlbumAction(
    private val onPickAlbum: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * onDismiss goes first and onPickAlbum second, matching sourceChoiceSheetPick's parameter
     * order.
     */
    override fun invoke() = sourceChoiceSheetPick(onDismiss, onPickAlbum)
}
