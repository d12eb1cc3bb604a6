/*
 * Shows the profile's blood type as small label text with a little padding, reading
 * profile.bloodType as-is with no formatting and holding no state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelor.app.data.model.HealthProfile

class ProfileCardBloodType(private val profile: HealthProfile) {
    @Composable
    operator fun invoke() {
        // 血型标签
        Text(profile.bloodType, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}
