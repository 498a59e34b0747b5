/*
 * IllegalArgumentException that carries an integer reason code and no message.
 */
package org.fenvirex.communicator

class MmsShareException(val reason: Int) : IllegalArgumentException()
