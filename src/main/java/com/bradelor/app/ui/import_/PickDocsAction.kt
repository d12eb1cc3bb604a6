package com.bradelor.app.ui.import_

/** Click handler that picks the documents source. */
internal class PickDocsAction(
    private val onPickDocs: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * onDismiss goes first and onPickDocs second, matching sourceChoiceSheetPick's parameter
     * order.
     */
    override fun invoke() = sourceChoiceSheetPick(onDismiss, onPickDocs)
}
