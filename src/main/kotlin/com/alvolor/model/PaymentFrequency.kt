/*
 * Allowed payment intervals, from monthly up to yearly.
 */
package com.alvolor.model

enum class PaymentFrequency {
    MONTHLY, QUARTERLY, HALFYEARLY, YEARLY
}
