/*
 * Adds a lazy-list row for message filtering by giving NavRow a block icon, Hebrew labels and a
 * click handler.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.BlockingNavItem(viewModel: AppViewModel) {
    NavRow(
        icon = Icons.Outlined.Block,
        title = "סינון הודעות",
        summary = "רשימה שחורה ולבנה לפי שולח, קידומת ותוכן",
        onClick = { viewModel.navigate(Screen.Blocking) }
    )
}
