/*
 * Pairs a numeric subscription id with a text label.
 */
package org.fenvirex.communicator

data class SmsSubscription(val id: Int, val label: String)
