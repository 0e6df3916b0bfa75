/*
 * Room type converters that store dates, UUIDs and four enum types as text and read them back.
 * Each pair round-trips its value and maps null to null.
 */
package com.alvolor.database

import androidx.room.TypeConverter
import com.alvolor.model.ContractStatus
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import java.util.Date
import java.util.UUID

class Converters {

    @TypeConverter
    fun fromTimestamp(value: String?): Date? {
        // Dates are stored as epoch milliseconds in decimal text, so Date(1700000000000) is stored
        // as "1700000000000" and read back the same. Non-numeric text throws
        // NumberFormatException. Because the columns are TEXT, SQL ORDER BY compares these values
        // as strings, which matches time order only while the values have equal digit counts.
        return value?.let { Date(it.toLong()) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): String? {
        return date?.time?.toString()
    }

    @TypeConverter
    fun uuidToString(uuid: UUID?): String? {
        return uuid?.toString()
    }

    @TypeConverter
    fun stringToUuid(value: String?): UUID? {
        // UUID.fromString throws IllegalArgumentException when the stored text is malformed.
        return value?.let { UUID.fromString(it) }
    }

    @TypeConverter
    fun contractStatusToString(status: ContractStatus?): String? {
        return status?.name
    }

    @TypeConverter
    fun stringToContractStatus(status: String?): ContractStatus? {
        // valueOf throws IllegalArgumentException for a name that is not one of the constants.
        // Renaming a constant therefore makes rows stored under the old name unreadable, and the
        // same holds for the other enum readers.
        return status?.let { ContractStatus.valueOf(it) }
    }

    @TypeConverter
    fun paymentMethodToString(method: PaymentMethod?): String? {
        return method?.name
    }

    @TypeConverter
    fun stringToPaymentMethod(method: String?): PaymentMethod? {
        return method?.let { PaymentMethod.valueOf(it) }
    }

    @TypeConverter
    fun paymentFrequencyToString(frequency: PaymentFrequency?): String? {
        return frequency?.name
    }

    @TypeConverter
    fun stringToPaymentFrequency(frequency: String?): PaymentFrequency? {
        return frequency?.let { PaymentFrequency.valueOf(it) }
    }

    @TypeConverter
    fun expenseCategoryToString(category: ExpenseCategory?): String? {
        return category?.name
    }

    @TypeConverter
    fun stringToExpenseCategory(category: String?): ExpenseCategory? {
        return category?.let { ExpenseCategory.valueOf(it) }
    }
}
