/*
 * Pairs a package name, which may be null, with a time-used value.
 */
package `in`.miriren.tvusagelambass.repo

data class UsageData(val packageName: String?, val timeUsed: Long)
