/*
 * Binds one folder to an open callback, giving a no-argument action that calls
 * onOpenFolder(folder).
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Folder

class OpenFolderAction(
    private val onOpenFolder: (Folder) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() = onOpenFolder(folder)
}
