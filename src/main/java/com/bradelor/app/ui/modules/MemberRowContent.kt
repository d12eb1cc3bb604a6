/*
 * Builds a horizontally scrolling row of filter chips for picking which member's entries to show.
 * An "All" chip comes first, followed by one chip per name in members. Each label carries an entry
 * count taken from visits. Every click writes its choice into the shared selectedMember state,
 * which decides which chip is drawn as selected.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.HealthProfile

@OptIn(ExperimentalMaterial3Api::class)
private fun LazyListScope.memberChipsHeader(
    selected: MutableState<String>,
    visits: State<List<Entry>>,
) {
    // The "All" count is the size of the whole visits list with no filtering, and choosing this
    // chip stores the literal string "All" as the selection.
    item {
        FilterChip(
            selected = selected.value == "All",
            onClick = { selected.value = "All" },
            label = { Text("All (${visits.value.size})") },
            leadingIcon = { Icon(Icons.Filled.Group, null, modifier = Modifier.size(14.dp)) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun memberChipLabel(member: String, count: Int) {
    Text("$member ($count)")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun memberChipIcon(member: String, profiles: State<Map<String, HealthProfile>>) {
    Icon(
        Icons.Filled.Person,
        null,
        modifier = Modifier.size(14.dp),
        tint = memberAccent(member, profiles.value)
    )
}

private fun memberChipClick(
    member: String,
    selected: MutableState<String>,
) {
    selected.value = member
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MemberRow(
    selectedMember: MutableState<String>,
    visits: State<List<Entry>>,
    members: State<List<String>>,
    profiles: State<Map<String, HealthProfile>>,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        memberChipsHeader(selectedMember, visits)
        items(members.value) { member ->
            val memberCount = visits.value.count { it.metadata?.get("member") as? String == member }
            FilterChip(
                selected = selectedMember.value == member,
                onClick = { memberChipClick(member, selectedMember) },
                label = { memberChipLabel(member, memberCount) },
                leadingIcon = { memberChipIcon(member, profiles) },
            )
        }
    }
}
