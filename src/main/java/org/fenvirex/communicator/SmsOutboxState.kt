/*
 * States an outbox message can be in, stored by name in SmsOutbox's JSON.
 */
package org.fenvirex.communicator

enum class SmsOutboxState { QUEUED, PREPARING, HANDOFF, SENT, DELIVERED, FAILED, UNKNOWN, CANCELLED, HELD }
