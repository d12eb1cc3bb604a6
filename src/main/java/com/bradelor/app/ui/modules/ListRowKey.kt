package com.bradelor.app.ui.modules

/** Lazy-list keys for mixed rows: headers get an "h:" prefix on their label,
 *  entries use their id. */
internal val ListRowKey: (ListRow) -> String = { r ->
    when (r) { is ListRow.Header -> "h:${r.label}"; is ListRow.Item -> r.entry.id }
}
