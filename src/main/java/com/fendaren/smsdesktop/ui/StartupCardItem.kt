/*
 * Puts the shared switches content in a Material 3 card as a lazy-list item.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fendaren.smsdesktop.data.Settings

@Composable
fun LazyItemScope.StartupCardItem(viewModel: AppViewModel, settings: State<Settings>) {
    Card {
        // SwitchesCardItem uses the same content, so any change there shows in both cards.
        SwitchesCardContent(viewModel, settings)
    }
}
