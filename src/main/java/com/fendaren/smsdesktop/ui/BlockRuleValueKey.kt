/*
 * Key function for compareBy that yields a block rule's value.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.BlockRule

internal object BlockRuleValueKey : (BlockRule) -> Comparable<*> {
    override fun invoke(it: BlockRule): Comparable<*> = it.value
}
