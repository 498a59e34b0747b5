/*
 * Theme choice: follow the system setting, or force light or dark.
 */
package org.fenvirex.communicator

enum class AppTheme { SYSTEM, LIGHT, DARK }
