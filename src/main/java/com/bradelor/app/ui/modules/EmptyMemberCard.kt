package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 还没有家庭成员时的引导卡片。
@Composable
internal fun EmptyMemberCard(onAdd: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp)) {
            Text("还没有家庭成员", style = MaterialTheme.typography.titleSmall)
            Text("先添加成员，再记录档案和就诊。", style = MaterialTheme.typography.bodySmall)
            FilledTonalButton(onClick = onAdd, modifier = Modifier.padding(top = 8.dp)) { Text("添加成员") }
        }
    }
}
