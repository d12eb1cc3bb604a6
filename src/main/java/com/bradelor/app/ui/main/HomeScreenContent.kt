/*
 * Adds the home screen's items to a lazy list scope in a fixed order: a header, an optional
 * reminders card, then the module grid card. The dark flag picks the light or dark CardTint for
 * each card. TintedCard turns that tint into the card's background and a 1 dp border. Navigation
 * arrives as callbacks. Each reminder row gets a click action built from the three navigation
 * callbacks, plus a dismiss that hands the item back to the caller.
 */
package com.bradelor.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradelor.app.data.model.ReminderItem

/** 首页列表：顶部日期卡，有可见提醒时显示提醒卡，最后是模块方块。 */
internal fun LazyListScope.HomeScreenContent(
    visible: List<ReminderItem>,
    dark: Boolean,
    onOpenReminders: () -> Unit,
    onModuleClick: (String) -> Unit,
    onOpenEntry: (String, String) -> Unit,
    onDismiss: (ReminderItem) -> Unit,
) {
    // Fixed keys let the lazy list keep each item's state when the reminders card appears or
    // disappears between frames.
    item(key = "hero") { HomeScreenHeaderItem(dark) }
    // With no visible reminders the item is not added at all, so the modules card follows the
    // header directly.
    if (visible.isNotEmpty()) {
        item(key = "reminders") {
            val tint = if (dark) ReminderTintDark else ReminderTintLight
            TintedCard(tint) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the free width, which pushes the "all
                        // reminders" button to the right edge.
                        Text("近期提醒", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        TextButton(onClick = onOpenReminders) { Text("全部提醒") }
                    }
                    // Each visible reminder becomes one row. style() supplies its background and
                    // foreground colors, the countdown text and the detail line, and
                    // displayTitle() supplies the title.
                    visible.forEach { item ->
                        val s = item.style()
                        ReminderRow(
                            kindLabel = item.kindLabel,
                            title = item.displayTitle(),
                            extra = s.detail,
                            whenText = s.whenText,
                            bg = s.bg,
                            fg = s.fg,
                            onClick = ReminderItemClickAction(item, onOpenReminders, onModuleClick, onOpenEntry),
                            onDismiss = { onDismiss(item) },
                        )
                    }
                }
            }
        }
    }
    item(key = "modules") {
        val tint = if (dark) ModuleTintDark else ModuleTintLight
        TintedCard(tint) {
            // A new ModuleGridContent is built on each recomposition of this item, and its Content
            // is drawn inside the card's column scope.
            with(ModuleGridContent(dark, onModuleClick, onOpenReminders)) { Content() }
        }
    }
}

/** 首页的圆角卡片：底色与描边取自 [tint]。 */
@Composable
private fun TintedCard(tint: CardTint, content: @Composable ColumnScope.() -> Unit) {
    // Zero elevation plus a 1 dp border gives a flat card outlined in the tint's border color,
    // with 20 dp rounded corners.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = tint.container),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, tint.border),
        content = content,
    )
}
