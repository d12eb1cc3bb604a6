/*
 * Builds a click callback that opens the export picker by setting its flag true.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

private fun showExportPicker(showExportPicker: MutableState<Boolean>): () -> Unit =
    { showExportPicker.value = true }
