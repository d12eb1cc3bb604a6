package com.bradelor.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Colour, icon and short label of a cover. */
data class CoverStyle(val color: Color, val icon: ImageVector, val short: String)
