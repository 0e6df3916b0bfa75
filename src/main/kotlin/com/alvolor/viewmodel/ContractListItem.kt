/*
 * Holds a contract together with its unit's name as one value.
 */
package com.alvolor.viewmodel

import com.alvolor.model.Contract

data class ContractListItem(val contract: Contract, val unitName: String)
