package com.bradelor.app.data.remote

/** key: "kind|stableId|yyyy-MM-dd". */
data class DismissReminderRequest(val key: String)
