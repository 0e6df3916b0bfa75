/*
 * Pins down the date and money rules using contracts whose dates are offsets from today, so the
 * expected results hold on whatever day the suite runs. A local helper fixes every contract field
 * except dates, unit, rent, frequency and id. Each test passes contracts and payments straight to
 * BusinessRules, with no database or Android involved.
 */
package com.alvolor.business

import com.alvolor.model.Contract
import com.alvolor.model.ContractStatus
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.PropertyUnit
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BusinessRulesTest {
    /**
     * Every date below is built from this value, so statuses, day counts and begun periods come
     * out the same on any run date.
     */
    private val today = LocalDate.now()
    private val propertyId = UUID.randomUUID()
    private val unitA = PropertyUnit(idProperty = propertyId, unitName = "A")
    private val unitB = PropertyUnit(idProperty = propertyId, unitName = "B")

    /**
     * Dates go in as LocalDate and are stored as ISO strings through toString, the format
     * parseDateOrNull accepts.
     */
    private fun contract(
        start: LocalDate, end: LocalDate, unit: PropertyUnit = unitA, rent: Double = 1000.0,
        frequency: PaymentFrequency = PaymentFrequency.MONTHLY, id: UUID = UUID.randomUUID(),
    ) = Contract(
        id = id, idUnit = unit.id, tenantName = "t", rentAmount = rent, paymentMethod = PaymentMethod.CASH,
        paymentFrequency = frequency, startDate = start.toString(), endDate = end.toString(),
    )

    @Test
    fun parsesIsoDatesOnly() {
        assertEquals(LocalDate.of(2025, 3, 9), BusinessRules.parseDateOrNull("2025-03-09"))
        // Day-first text with slashes gives null rather than throwing.
        assertNull(BusinessRules.parseDateOrNull("09/03/2025"))
        assertNull(BusinessRules.parseDateOrNull(""))
    }

    @Test
    fun statusAroundStartAndEnd() {
        fun status(start: LocalDate, end: LocalDate) = BusinessRules.calculateContractStatus(contract(start, end))
        assertEquals(ContractStatus.UPCOMING, status(today.plusDays(1), today.plusDays(30)))
        // The start day and the end day both count as active, so the range is inclusive at each
        // end.
        assertEquals(ContractStatus.ACTIVE, status(today, today.plusDays(30)))
        assertEquals(ContractStatus.ACTIVE, status(today.minusDays(30), today))
        assertEquals(ContractStatus.EXPIRED, status(today.minusDays(30), today.minusDays(1)))
        // Counts from today to the end: a contract ending in 5 days gives 5.
        assertEquals(5L, BusinessRules.calculateDaysRemaining(contract(today.minusDays(3), today.plusDays(5))))
        // Before the start the result is negative and measured to the start, not the end: a start
        // 4 days ahead gives -4, although the end is 30 days away.
        assertEquals(-4L, BusinessRules.calculateDaysRemaining(contract(today.plusDays(4), today.plusDays(30))))
        // After the end it is the negative of the days since the end: a contract that ended 2 days
        // ago gives -2.
        assertEquals(-2L, BusinessRules.calculateDaysRemaining(contract(today.minusDays(30), today.minusDays(2))))
    }

    @Test
    fun statsAndIncomeCountOnlyActiveContractsOfTheGivenUnits() {
        val otherUnit = PropertyUnit(idProperty = UUID.randomUUID(), unitName = "X")
        val contracts = listOf(
            contract(today.minusMonths(1), today.plusMonths(11), unitA, rent = 1000.0),
            contract(today.minusYears(2), today.minusYears(1), unitB, rent = 5000.0),
            contract(today.minusMonths(1), today.plusMonths(11), otherUnit, rent = 7000.0),
        )
        // Stats cover only the two units passed in, and only unitA has a contract running today.
        // The 7000 contract sits on a unit outside the list, so it does not count.
        assertEquals(PropertyStats(2, 1, 1), BusinessRules.calculatePropertyStats(listOf(unitA, unitB), contracts))
        // Only unitA's active monthly rent counts, giving 1000 × 12 = 12000. The expired 5000
        // contract on B and the 7000 contract on the other unit are left out.
        assertEquals(12_000.0, BusinessRules.calculateTotalAnnualIncome(listOf(unitA, unitB), contracts), 0.001)
    }

    @Test
    fun yearlyIncomeByFrequency() {
        // Annual income is rent times the periods in a year: 1000 monthly gives 12000, quarterly
        // 4000, half-yearly 2000 and yearly 1000.
        val expected = mapOf(
            PaymentFrequency.MONTHLY to 12_000.0, PaymentFrequency.QUARTERLY to 4_000.0,
            PaymentFrequency.HALFYEARLY to 2_000.0, PaymentFrequency.YEARLY to 1_000.0,
        )
        expected.forEach { (frequency, income) ->
            val c = contract(today.minusDays(1), today.plusYears(1), frequency = frequency)
            // The frequency name is the failure message, so a mismatch reports which frequency
            // broke.
            assertEquals(frequency.name, income, BusinessRules.calculateTotalAnnualIncome(listOf(unitA), listOf(c)), 0.001)
        }
    }

    @Test
    fun outstandingOverTheTermAndLateUpToToday() {
        // Started three months and a day ago, one year long: four monthly periods have begun.
        val c = contract(today.minusMonths(3).minusDays(1), today.minusMonths(3).minusDays(1).plusYears(1))
        val payments = listOf(Payment(idContract = c.id, amount = 1000.0, date = today.toString()),
            Payment(idContract = c.id, amount = 500.0, date = today.toString()))
        // Outstanding spans the whole term: twelve monthly periods of 1000, less 1500 paid, leaves
        // 10500.
        assertEquals(12_000.0 - 1500.0, BusinessRules.calculateOutstanding(c, payments), 0.001)
        // The late amount counts only periods begun by today: 4 × 1000 − 1500 = 2500.
        assertEquals(4_000.0 - 1500.0, BusinessRules.calculateLateOutstanding(c, payments), 0.001)
        val upcoming = contract(today.plusDays(10), today.plusYears(1))
        // A contract that has not started owes nothing late, even with no payments at all.
        assertEquals(0.0, BusinessRules.calculateLateOutstanding(upcoming, emptyList()), 0.001)
    }

    @Test
    fun overlapIncludesTheSharedBoundaryDayButNotTheSameContract() {
        val existing = contract(LocalDate.of(2025, 1, 1), LocalDate.of(2025, 12, 31))
        // Starts on the very day the existing contract ends, and that single shared day is enough
        // to count as an overlap.
        val touching = contract(LocalDate.of(2025, 12, 31), LocalDate.of(2026, 12, 31))
        val after = contract(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 12, 31))
        assertTrue(BusinessRules.hasOverlappingContracts(touching, listOf(existing)))
        // Starting the day after the existing end is not an overlap.
        assertFalse(BusinessRules.hasOverlappingContracts(after, listOf(existing)))
        // Keeps the id of existing and extends into 2026. It would overlap that contract by date,
        // but a contract with the same id is not counted against itself.
        val edited = existing.copy(endDate = "2026-06-30")
        assertFalse(BusinessRules.hasOverlappingContracts(edited, listOf(existing)))
    }
}
