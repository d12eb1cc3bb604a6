package com.bradelor.app.ui.components

/** No-op callback for the rich folder card. */
internal object RichFolderCardAction : () -> Unit { override fun invoke() = Unit }
