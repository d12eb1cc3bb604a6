/*
 * Reads the media snapshot for an external edit session's uri and returns null when FileHelper
 * gives none.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.util.FileHelper
import com.bradelor.app.util.MediaSnapshot

private suspend fun readMediaSnapshot(
    fileHelper: FileHelper,
    session: ExternalEditSession
): MediaSnapshot? = fileHelper.mediaSnapshot(session.uri)

/** 外部编辑回来时的当前快照。 */
internal suspend fun currentSnapshot(helper: FileHelper, session: ExternalEditSession): MediaSnapshot? =
    readMediaSnapshot(helper, session)
