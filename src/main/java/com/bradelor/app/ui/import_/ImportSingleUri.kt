package com.bradelor.app.ui.import_

import android.net.Uri
import com.bradelor.app.data.repository.HomeRepository

/** Delegate a single-URI import to [runImport] with a list of one. */
internal suspend fun importSingleUri(
    uri: Uri,
    repo: HomeRepository,
    folderId: String,
    onResult: (inserted: Int, skippedDup: Int, error: String?) -> Unit,
) = runImport(repo, folderId, onResult, listOf(uri))
