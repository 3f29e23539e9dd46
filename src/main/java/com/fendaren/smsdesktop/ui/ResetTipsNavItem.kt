/*
 * Adds a lazy-list row that gives NavRow an info icon and Hebrew labels.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ResetTipsNavItem(viewModel: AppViewModel) {
    NavRow(
        icon = Icons.Outlined.Info,
        title = "הצגה מחדש של הודעות שהוסתרו",
        summary = "מחזיר את כל ההודעות שסומנו ״אל תציג שוב״",
        onClick = { viewModel.resetTips() }
    )
}
