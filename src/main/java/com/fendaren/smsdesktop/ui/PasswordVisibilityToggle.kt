/*
 * Renders an icon button that inverts a caller-owned boolean state, so the caller reads that same
 * state to decide whether a secret is shown.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Toggle button for visibility of secret fields.
@Composable
fun PasswordVisibilityToggle(
    showSecret: MutableState<Boolean>,
) {
    // The click lambda is remembered with showSecret as its key, so recompositions reuse it until
    // a different state object is passed.
    IconButton(onClick = remember(showSecret) { { showSecret.value = !showSecret.value } }) {
        // Icon and description follow the current value: VisibilityOff while shown, Visibility
        // while hidden.
        Icon(
            imageVector = if (showSecret.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (showSecret.value) "הסתרה" else "הצגה",
        )
    }
}
