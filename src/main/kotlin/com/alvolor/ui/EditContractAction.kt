/*
 * When invoked, passes the current contract's id to the edit callback.
 */
package com.alvolor.ui

import com.alvolor.model.Contract
import java.util.UUID

internal class EditContractAction(
    private val onEditContract: (UUID) -> Unit,
    private val currentContract: Contract,
) : () -> Unit {
    override fun invoke() = onEditContract(currentContract.id)
}
