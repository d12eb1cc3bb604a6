package com.bradelor.app.ui.import_

/** Click handler that picks the camera source. */
internal class PickCameraAction(
    private val onPickCamera: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * onDismiss goes first and onPickCamera second, matching sourceChoiceSheetPick's parameter
     * order.
     */
    override fun invoke() = sourceChoiceSheetPick(onDismiss, onPickCamera)
}
