/*
 * Holds one country's code, name and free value, built by ResiOffer.from.
 */
package cc.hk2026.glasswing.core

data class ResiCountry(val code: String, val name: String, val free: Int)
