package com.bradelor.app.ui.import_

/**
 * Bundle of launchers used by the import flows.
 *
 * [takePhoto] defaults to a no-op.
 */
data class ImportLauncher(
    val importAlbum: () -> Unit,
    val importFiles: () -> Unit,
    val takePhoto: () -> Unit = {},
)
