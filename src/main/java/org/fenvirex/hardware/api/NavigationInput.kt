/*
 * List navigation actions, produced by KeyboardNavigation.key.
 */
package org.fenvirex.hardware.api

enum class NavigationInput { FOCUS_NEXT, FOCUS_PREVIOUS, SEARCH, NEW_MESSAGE, PAGE_FORWARD, PAGE_BACKWARD, START, END }
