package com.bradelor.app.ui.import_

/** Click handler that picks the "other files" source. */
internal class PickOthersAction(
    private val onPickOthers: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * onDismiss goes first and onPickOthers second, matching sourceChoiceSheetPick's parameter
     * order.
     */
    override fun invoke() = sourceChoiceSheetPick(onDismiss, onPickOthers)
}
