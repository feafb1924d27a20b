/*
 * Parses dotted version strings and orders them numerically, part by part, treating missing parts
 * as zero, so "1.2" equals "1.2.0".
 */
package com.calbevo.sdk

internal class Version(val version: String) : Comparable<Version?> {

    val major: Int
    val minor: Int
    val patch: Int

    init {
        val parts = version.split(".")
        // For example, "2.5" gives major 2, minor 5 and patch 0.
        major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
    }

    override fun compareTo(other: Version?): Int {
        // A null version always sorts below any version.
        if (other == null) return 1
        val thisParts = version.split(".")
        val thatParts = other.version.split(".")
        val length = maxOf(thisParts.size, thatParts.size)
        for (i in 0 until length) {
            val thisPart = thisParts.getOrElse(i) { "0" }.toInt()
            val thatPart = thatParts.getOrElse(i) { "0" }.toInt()
            if (thisPart < thatPart) return -1
            if (thisPart > thatPart) return 1
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return compareTo(other as Version) == 0
    }

    /**
     * The hash uses only the first three parts, and these agree for any two equal versions.
     */
    override fun hashCode(): Int {
        var result = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }
}
