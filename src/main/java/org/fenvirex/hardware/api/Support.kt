/*
 * Lists four support states, including unknown and needing user configuration.
 */
package org.fenvirex.hardware.api

enum class Support { SUPPORTED, UNSUPPORTED, UNKNOWN, REQUIRES_USER_CONFIGURATION }
