package com.calbevo.sdk.communication

class FirmwareVersion(private val version : String) : Comparable<FirmwareVersion?> {

    /**
     * Set from the second dot-separated part; a missing or non-numeric part gives 0, so "3" has
     * minor 0.
     */
    val minor : Int

    init {
        val splitVersion = version.split(".")

        minor = splitVersion.getOrNull(1)?.toIntOrNull() ?: 0
    }

    override fun compareTo(other: FirmwareVersion?): Int {
        return when (other) {
            // Any version compares greater than null.
            null -> 1
            else -> {
                val v1 = version.split(".")
                val v2 = other.version.split(".")
                val maxSize = maxOf(v1.size, v2.size)
                for (i in 0 until maxSize) {
                    // Parts past the end of the shorter version count as 0, so "1.2" equals
                    // "1.2.0". A part that is not a number counts as 0, as in init.
                    val currentV1 = if (i < v1.size) v1[i].toIntOrNull() ?: 0 else 0
                    val currentV2 = if (i < v2.size) v2[i].toIntOrNull() ?: 0 else 0
                    if (currentV1 < currentV2) return -1
                    if (currentV1 > currentV2) return 1
                }
                0
            }
        }
    }

    /**
     * Equality uses the numeric comparison, so "1.2" equals "1.2.0" even though the strings
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when {
            other == null -> false
            FirmwareVersion::class.java != other.javaClass -> false
            else -> compareTo(other as FirmwareVersion) == 0
        }
    }

    // Trailing zero parts are dropped so that equal versions, such as "1.2" and "1.2.0", hash alike.
    override fun hashCode(): Int = version.split(".").map { it.toIntOrNull() ?: 0 }.dropLastWhile { it == 0 }.hashCode()
}
