package com.alvolor.model

/**
 * Contract has no field of this type, so a status is kept apart from it.
 */
enum class ContractStatus {
    UPCOMING,   // not started yet
    ACTIVE,     // in force
    EXPIRED     // ended
}
