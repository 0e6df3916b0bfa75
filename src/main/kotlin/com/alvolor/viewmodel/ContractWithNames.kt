/*
 * Bundles a contract with its resolved unit and property names.
 */
package com.alvolor.viewmodel

import com.alvolor.model.Contract

data class ContractWithNames(val contract: Contract, val unitName: String, val propertyName: String)
