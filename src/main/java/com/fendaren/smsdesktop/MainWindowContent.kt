package com.fendaren.smsdesktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fendaren.smsdesktop.ui.AppRoot
import com.fendaren.smsdesktop.ui.AppTheme
import com.fendaren.smsdesktop.ui.AppViewModel

/**
 * The main window's content. While the window is hidden in the tray nothing is composed, so an
 * open chat does not mark arriving messages read unseen.
 */
@Composable
fun MainWindowContent(visible: Boolean, vm: AppViewModel) {
    AppTheme {
        Surface(Modifier.fillMaxSize()) {
            if (visible) AppRoot(vm)
        }
    }
}
