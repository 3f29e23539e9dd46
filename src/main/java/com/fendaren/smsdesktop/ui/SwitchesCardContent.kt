/*
 * Shows three switch rows, each reading its checked value from the shared Settings state and
 * sending changes back through the view model.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fendaren.smsdesktop.data.Settings

@Composable
fun SwitchesCardContent(viewModel: AppViewModel, settings: State<Settings>) {
    SwitchRow(
        title = "הפעלה עם Windows",
        summary = "התוכנה עולה אוטומטית כשהמחשב נדלק",
        checked = settings.value.startWithWindows
    ) { v -> viewModel.setStartWithWindows(v) }

    SwitchRow(
        title = "להתחיל ממוזער",
        summary = "בהפעלה אוטומטית התוכנה עולה ישר לאזור ההתראות ליד השעון",
        checked = settings.value.startMinimized
    ) { v -> viewModel.updateSettings { it.copy(startMinimized = v) } }

    SwitchRow(
        title = "סגירת החלון ממשיכה ברקע",
        summary = "לחיצה על X מסתירה את החלון; ליציאה מלאה: קליק ימני על האייקון ליד השעון ← יציאה",
        checked = settings.value.closeToTray
    ) { v -> viewModel.updateSettings { it.copy(closeToTray = v) } }
}
