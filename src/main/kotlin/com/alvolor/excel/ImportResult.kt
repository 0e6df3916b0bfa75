/*
 * Holds the entity lists produced by one import, plus a count of rows that were skipped.
 */
package com.alvolor.excel

import com.alvolor.model.Contract
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.Payment
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit

/**
 * skippedRows defaults to zero when the caller passes no count.
 */
data class ImportResult(
    val properties: List<Property>,
    val units: List<PropertyUnit>,
    val contracts: List<Contract>,
    val expenses: List<Expense>,
    val documents: List<Document>,
    val payments: List<Payment>,
    val skippedRows: Int = 0,
)
