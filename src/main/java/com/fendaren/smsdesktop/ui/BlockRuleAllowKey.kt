/*
 * Key function for compareBy that yields a block rule's allow value.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.BlockRule

internal object BlockRuleAllowKey : (BlockRule) -> Comparable<*> {
    override fun invoke(it: BlockRule): Comparable<*> = it.allow
}
