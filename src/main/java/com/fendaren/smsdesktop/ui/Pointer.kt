package com.fendaren.smsdesktop.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent

// ── אינטראקציה של עכבר ───────────────────────────────────────────────
//
// מטפלים ב-PointerEventType.Press ובודקים את ה-buttons: הפעולה נורית ברגע הלחיצה
// על הכפתור המשני (ימני) בלבד.

/** Run [action] on right mouse-button press. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onSecondaryClick(action: () -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) {
        // Checks which buttons are held, not which one changed, so a primary press while right is
        // held also fires the action.
        if (it.buttons.isSecondaryPressed) action()
    }
