package com.bradelor.app.ui.main

import androidx.compose.ui.graphics.Color

/** 提醒行的配色与文案：底色、前景色、倒计时文字、第二行说明。 */
data class ReminderStyle(val bg: Color, val fg: Color, val whenText: String, val detail: String)
