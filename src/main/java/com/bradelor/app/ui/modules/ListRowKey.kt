package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Entry

/** A row of a mixed list: a group header or an entry. */
internal sealed class ListRow {
    data class Header(val label: String) : ListRow()
    data class Item(val entry: Entry) : ListRow()
}

/** Lazy-list keys for mixed rows: headers get an "h:" prefix on their label,
 *  entries use their id. */
internal val ListRowKey: (ListRow) -> String = { r ->
    when (r) { is ListRow.Header -> "h:${r.label}"; is ListRow.Item -> r.entry.id }
}
