/*
 * Fixed set of categories an Expense can be filed under.
 */
package com.alvolor.model

enum class ExpenseCategory {
    PLUMBING, ELECTRICITY, RENOVATION, OTHER
}
