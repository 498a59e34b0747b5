/*
 * Data holder pairing a MIME type and name with raw bytes.
 */
package org.fenvirex.communicator

data class MmsPart(val mime: String, val name: String, val data: ByteArray)
