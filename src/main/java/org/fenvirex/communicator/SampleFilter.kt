/*
 * Three views that visible() in SampleData uses to select conversations.
 */
package org.fenvirex.communicator

enum class SampleFilter { INBOX, ARCHIVED, BLOCKED }
