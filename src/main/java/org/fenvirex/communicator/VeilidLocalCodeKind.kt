/*
 * Kinds of local code that the mailbox assigns to each stored card.
 */
package org.fenvirex.communicator

enum class VeilidLocalCodeKind { Contact, Invitation, Request, Grant }
