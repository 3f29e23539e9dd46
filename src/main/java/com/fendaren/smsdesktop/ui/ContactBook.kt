package com.fendaren.smsdesktop.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.fendaren.smsdesktop.data.ContactInfo

/** Contact names by normalized number, provided by [AppRoot] (empty: there is no contact source). */
val LocalContactBook = staticCompositionLocalOf<Map<String, ContactInfo>> { emptyMap() }
