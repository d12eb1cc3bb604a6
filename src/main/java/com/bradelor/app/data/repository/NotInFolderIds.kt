/*
 * A predicate that is true for any id absent from the given folder-id set.
 */
package com.bradelor.app.data.repository

internal class NotInFolderIds(private val folderIds: Set<String>) : (String) -> Boolean {
    override fun invoke(id: String) = id !in folderIds
}
