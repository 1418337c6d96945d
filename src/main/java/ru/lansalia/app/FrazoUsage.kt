/*
 * Holds a plan's limits and millisecond balances, and derives minute values from them by dividing
 * by 60000.
 */
package ru.lansalia.app

data class FrazoUsage(
    val planCode: String,
    val planName: String,
    val maxFileMinutes: Int,
    val includedPlanMinutes: Double,
    val availableMs: Long,
    val reservedMs: Long,
    val totalBalanceMs: Long,
    val includedBalanceMs: Long,
    val addonBalanceMs: Long
) {
    /**
     * 90000 ms gives 1.5 minutes; the fraction is kept until display formatting drops it.
     */
    val availableMinutes: Double get() = availableMs / 60000.0
    val reservedMinutes: Double get() = reservedMs / 60000.0
    val totalBalanceMinutes: Double get() = totalBalanceMs / 60000.0
    val includedBalanceMinutes: Double get() = includedBalanceMs / 60000.0
    val addonBalanceMinutes: Double get() = addonBalanceMs / 60000.0
    /**
     * Matching ignores case, so "PRO" yields 300; any other code yields 30.
     */
    val planMinutes: Int get() = when (planCode.lowercase()) {
        "frazo" -> 60
        "pro" -> 300
        else -> 30
    }
}

/**
 * Whole minutes for display; the fraction is dropped as on the profile screen, so 59.9 shows "59".
 */
fun Double.formatFrazoMinutes(): String = toInt().toString()
