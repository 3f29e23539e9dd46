/*
 * Puts the shared switches content in a Material 3 card as a lazy-list item, just as
 * StartupCardItem does.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fendaren.smsdesktop.data.Settings

@Composable
fun LazyItemScope.SwitchesCardItem(viewModel: AppViewModel, settings: State<Settings>) {
    Card {
        // The content reads the settings state itself, so this card only passes it along.
        SwitchesCardContent(viewModel, settings)
    }
}
