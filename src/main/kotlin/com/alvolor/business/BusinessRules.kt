package com.alvolor.business

import com.alvolor.model.Contract
import com.alvolor.model.ContractStatus
import com.alvolor.model.Expense
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PropertyUnit
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The contract, rent and property rules. Dates are the app's ISO strings (yyyy-MM-dd); a contract
 * runs from its start to its end date inclusive, and rentAmount is the price of one payment period.
 */
object BusinessRules {

    fun parseDateOrNull(text: String): LocalDate? = runCatching { LocalDate.parse(text) }.getOrNull()

    fun calculateContractStatus(contract: Contract): ContractStatus {
        val today = LocalDate.now()
        val start = parseDateOrNull(contract.startDate)
        val end = parseDateOrNull(contract.endDate)
        return when {
            start != null && today.isBefore(start) -> ContractStatus.UPCOMING
            end != null && today.isAfter(end) -> ContractStatus.EXPIRED
            else -> ContractStatus.ACTIVE
        }
    }

    /**
     * Days from today to the end date: 0 on the last day, negative once it has passed. Before the
     * start it is the days until the start, negated (UnitDetailScreen shows -5 as "starts in 5 days").
     */
    fun calculateDaysRemaining(contract: Contract): Long {
        val today = LocalDate.now()
        val start = parseDateOrNull(contract.startDate)
        if (start != null && today.isBefore(start)) return -ChronoUnit.DAYS.between(today, start)
        val end = parseDateOrNull(contract.endDate) ?: return 0
        return ChronoUnit.DAYS.between(today, end)
    }

    /** Only contracts on the given units count; a unit is occupied while one of them is ACTIVE. */
    fun calculatePropertyStats(units: List<PropertyUnit>, contracts: List<Contract>): PropertyStats {
        val occupied = activeUnitContracts(units, contracts).map { it.idUnit }.toSet().size
        return PropertyStats(units.size, occupied, units.size - occupied)
    }

    fun calculateTotalAnnualIncome(units: List<PropertyUnit>, contracts: List<Contract>): Double =
        activeUnitContracts(units, contracts).sumOf { it.rentAmount * (12 / monthsPerPeriod(it.paymentFrequency)) }

    fun calculateTotalExpenses(expenses: List<Expense>): Double = expenses.sumOf { it.amount }

    /** The rent of every period of the whole term less what was paid; negative when overpaid. */
    fun calculateOutstanding(contract: Contract, payments: List<Payment>): Double =
        periodsDueBy(contract, parseDateOrNull(contract.endDate)) * contract.rentAmount - payments.sumOf { it.amount }

    /** The rent of the periods that have begun by today less what was paid; negative when paid ahead. */
    fun calculateLateOutstanding(contract: Contract, payments: List<Payment>): Double =
        periodsDueBy(contract, LocalDate.now()) * contract.rentAmount - payments.sumOf { it.amount }

    /** True when a contract of [others] with another id shares at least one day with [contract]. */
    fun hasOverlappingContracts(contract: Contract, others: List<Contract>): Boolean {
        val start = parseDateOrNull(contract.startDate) ?: return false
        val end = parseDateOrNull(contract.endDate) ?: return false
        return others.any { other ->
            val otherStart = parseDateOrNull(other.startDate)
            val otherEnd = parseDateOrNull(other.endDate)
            other.id != contract.id && otherStart != null && otherEnd != null &&
                !otherStart.isAfter(end) && !start.isAfter(otherEnd)
        }
    }

    private fun activeUnitContracts(units: List<PropertyUnit>, contracts: List<Contract>): List<Contract> {
        val unitIds = units.map { it.id }.toSet()
        return contracts.filter { it.idUnit in unitIds && calculateContractStatus(it) == ContractStatus.ACTIVE }
    }

    private fun monthsPerPeriod(frequency: PaymentFrequency): Int = when (frequency) {
        PaymentFrequency.MONTHLY -> 1
        PaymentFrequency.QUARTERLY -> 3
        PaymentFrequency.HALFYEARLY -> 6
        PaymentFrequency.YEARLY -> 12
    }

    /**
     * Periods begin at the start date and every period length after it, while before the end date
     * (a term of exactly one year holds 12 monthly periods). Counts those begun on or before [day].
     */
    private fun periodsDueBy(contract: Contract, day: LocalDate?): Int {
        val start = parseDateOrNull(contract.startDate) ?: return 0
        val end = parseDateOrNull(contract.endDate) ?: return 0
        if (day == null || day.isBefore(start)) return 0
        val months = monthsPerPeriod(contract.paymentFrequency).toLong()
        var count = 1
        while (true) {
            val next = start.plusMonths(months * count)
            if (!next.isBefore(end) || next.isAfter(day)) return count
            count++
        }
    }
}
