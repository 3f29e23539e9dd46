/*
 * Key function for compareBy that yields a block rule's type.
 */
package com.fendaren.smsdesktop.ui

import com.fendaren.smsdesktop.data.BlockRule

internal object BlockRuleTypeKey : (BlockRule) -> Comparable<*> {
    override fun invoke(it: BlockRule): Comparable<*> = it.type
}
