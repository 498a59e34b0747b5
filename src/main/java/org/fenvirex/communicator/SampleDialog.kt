/*
 * Names four dialog kinds: contact, attachments, notification, block confirmation.
 */
package org.fenvirex.communicator

enum class SampleDialog { CONTACT, ATTACHMENTS, NOTIFICATION, CONFIRM_BLOCK }
