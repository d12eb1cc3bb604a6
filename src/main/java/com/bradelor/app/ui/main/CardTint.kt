package com.bradelor.app.ui.main

import androidx.compose.ui.graphics.Color

/** 首页卡片的底色与描边色。 */
data class CardTint(val container: Color, val border: Color)
