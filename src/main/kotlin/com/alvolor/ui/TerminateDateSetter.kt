/*
 * Writes a picked date into the shared terminate-date text in yyyy-MM-dd form, which
 * TerminateContractAction later trims and submits.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class TerminateDateSetter(
    private val terminateDate: MutableState<String>,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) { terminateDate.value = date.toString() }
}
