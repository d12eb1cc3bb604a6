package com.bradelor.app.data.repository

/** Fetches the tag names for [type] from the server. */
internal suspend fun HomeRepository.fetchRemoteTags(type: String): List<String> =
        api.listTags(type).tags.map { it.name }
