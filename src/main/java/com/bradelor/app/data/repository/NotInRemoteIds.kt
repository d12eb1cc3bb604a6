package com.bradelor.app.data.repository

internal class NotInRemoteIds(private val remoteIds: Set<String>) : (String) -> Boolean {
    /**
     * True for ids absent from remoteIds; an empty set accepts every id.
     */
    override fun invoke(it: String) = it !in remoteIds
}
