package com.bradelor.app.data.vault

/** 一条旧密码记录：被替换的密码与替换时间。 */
data class PassHistoryItem(val pass: String = "", val at: String = "")
