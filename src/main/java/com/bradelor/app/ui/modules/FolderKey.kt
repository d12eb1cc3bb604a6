/*
 * Maps a folder to its id, for any place that needs a (Folder) -> Any? key.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Folder

object FolderKey : (Folder) -> Any? {
    override fun invoke(folder: Folder): Any? {
        return folder.id
    }
}
