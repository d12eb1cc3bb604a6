/*
 * Bundles a Uri with a MediaSnapshot, and equality compares both fields.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import com.bradelor.app.util.MediaSnapshot

data class ExternalEditSession(
    val uri: Uri,
    val snapshot: MediaSnapshot,
)
