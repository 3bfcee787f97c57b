package com.lanmetra.util

import kotlin.math.max

/**
 * Parses a dot-separated version string such as 'x.y.z' or 'x' and compares
 * versions part by part, treating missing parts as 0.
 */
class Version(versionString: String) : Comparable<Version>{

    /**
     * Throws NumberFormatException for parts that aren't numbers, such as "1.2-beta" or "".
     */
    private val parts = versionString.split(".").map { it.toInt() }

    fun compareVersion(other: Version): Int {

        // Missing parts count as 0, so "1.2" equals "1.2.0" and "1.10" is greater than "1.9".
        val max = max(parts.size, other.parts.size)

        (0 until max).forEach { i ->

            val left = if(i < parts.size) parts[i] else 0

            val right = if(i < other.parts.size) other.parts[i] else 0

            val diff = left.compareTo(right)

            if(diff != 0) return diff

        }

        return 0
    }

    override fun compareTo(other: Version): Int {
        return compareVersion(other)
    }


    companion object {

        @JvmStatic
        fun isAtLeast(version: String, otherVersion: String): Boolean {
            val version1 = Version(version)
            val version2 = Version(otherVersion)

            // Equal versions count: isAtLeast("2.0", "2") is true.
            return version1.compareVersion(version2) >= 0
        }
    }

}
