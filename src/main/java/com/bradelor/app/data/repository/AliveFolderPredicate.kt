/*
 * Returns true only when the id has a non-null folder id in folderMap and that folder id is in
 * liveRemoteFolders.
 */
package com.bradelor.app.data.repository

internal class AliveFolderPredicate(
    private val folderMap: Map<String, String?>,
    private val liveRemoteFolders: Set<String>
) : (String) -> Boolean {
    override fun invoke(id: String): Boolean {
        val cid = folderMap[id]
        return cid != null && cid in liveRemoteFolders
    }
}
