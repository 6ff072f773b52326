/*
 * Pairs a payment method's numeric id with its display name.
 */
package cc.hk2026.glasswing.core

data class PaymentMethod(val id: Int, val name: String)
