/*
 * Allowed channels through which a payment can be made.
 */
package com.alvolor.model

enum class PaymentMethod {
    BANK, CASH, CHEQUE, APP_TRANSFER
}
