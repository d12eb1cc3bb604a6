/*
 * Optional folder details; each field defaults to null when not supplied.
 */
package com.bradelor.app.data.repository

data class FolderStat(
    val cover: String? = null,
    val updated: String? = null,
    val docType: String? = null,
    val count: Int? = null
)
