package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the welcome screen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$WelcomeScreenKt` {
    /**
     * Unchecked cast: arity and types must match the lambda's parameters, or failure appears only
     * when invoked.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-405591155, false, WelcomeScreenLambda1) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver makes this a three-argument function.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Any?> =
        composableLambdaInstance(685940258, false, WelcomeScreenLambda2)
}
