/*
 * Builds navigation route strings: plain names for standalone screens, and slash-separated paths
 * filled with type, ids or names, where free text is URI-encoded so it stays one path segment.
 */
package com.bradelor.app.ui

import android.net.Uri

object Routes {
    const val SETTINGS = "settings"
    const val DIARY = "diary"
    const val REMINDERS = "reminders"
    const val HEALTH = "health"

    fun search(type: String) = "search/$type"
    fun folders(type: String) = "folders/$type"
    /**
     * The folder name is encoded, so "a/b" becomes "a%2Fb" and does not add a segment.
     */
    fun list(type: String, folderId: String, folderName: String): String =
        "list/$type/$folderId/${Uri.encode(folderName)}"
    fun create(type: String, folderId: String) = "create/$type/$folderId"
    fun edit(type: String, id: String) = "edit/$type/$id"
    /**
     * A null or blank member is sent as "-", so the segment is never empty.
     */
    fun createVisit(member: String?): String =
        "create-visit/${Uri.encode(if (member.isNullOrBlank()) "-" else member)}"
    fun viewer(id: String) = "viewer/$id"

    /** 模块进入：日记 / 健康是独立首页，其余走目录树 */
    fun moduleHome(type: String): String = when (type) {
        "diary" -> DIARY
        "health" -> HEALTH
        else -> folders(type)
    }
}
