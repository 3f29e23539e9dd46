package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the welcome screen.
internal object WelcomeScreenLambdas {
    /**
     * With no receiver this is a two-argument function: the composer and the changed flags.
     */
    internal val heading: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-405591155, false, WelcomeHeading)

    /**
     * The RowScope receiver makes this a three-argument function.
     */
    internal val addAccountButton: Function3<RowScope, Composer, Int, Any?> =
        composableLambdaInstance(685940258, false, AddAccountButtonContent)
}
