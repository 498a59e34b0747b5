/*
 * Actions a conversation screen takes, produced by KeyboardNavigation.conversationKey.
 */
package org.fenvirex.hardware.api

enum class ConversationInput { SWITCH_PANE, PREVIOUS, NEXT, FIRST, LAST, PAGE_BACK, PAGE_FORWARD, SEARCH, REPLY, ATTACH, UNREAD, MENU }
