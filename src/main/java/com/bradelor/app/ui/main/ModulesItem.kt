package com.bradelor.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Modules card for the main list. It is a callable so it can be passed directly as a lazy item's
 * content.
 */
internal class ModulesItem(
    private val dark: Boolean,
    private val onModuleClick: (String) -> Unit,
    private val onOpenReminders: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope
    ) {
        // The theme picks one tint, which supplies both the card's container color and its border
        // color.
        val tint =
            if (dark) {
                ModuleTintDark
            }
            else {
                ModuleTintLight
            }

        // With zero elevation, only the 1dp tinted border separates the card from the background.
        Card(
            modifier = Modifier
                .fillMaxWidth(),

            shape = RoundedCornerShape(20.dp),

            colors = CardDefaults.cardColors(
                containerColor = tint.container
            ),

            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp
            ),

            border = BorderStroke(
                1.dp,
                tint.border
            ),

            content = ModulesItemContent(
                dark = dark,

                onModuleClick =
                    onModuleClick,

                onOpenReminders =
                    onOpenReminders
            )
        )
    }
}
