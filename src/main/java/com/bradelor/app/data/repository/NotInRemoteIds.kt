/*
 * A predicate that is true for any id absent from the given remote-id set.
 */
package com.bradelor.app.data.repository

internal class NotInRemoteIds(private val remoteIds: Set<String>) : (String) -> Boolean {
    override fun invoke(id: String) = id !in remoteIds
}
