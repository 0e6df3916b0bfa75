/*
 * Key function that identifies each contract row by its contract's id.
 */
package com.alvolor.ui

import com.alvolor.viewmodel.ContractWithNames
import java.util.UUID

private object ContractKeySelector : (ContractWithNames) -> UUID {
    override fun invoke(it: ContractWithNames): UUID = it.contract.id
}
