/*
 * Immutable draft-screen state: the draft list, the draft open in the editor, progress and dialog
 * flags, any problem, and display settings. It starts out loading.
 */
package org.fenvirex.communicator

data class DraftUiState(
    val drafts: List<Draft> = emptyList(),
    val editor: Draft? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val autosaving: Boolean = false,
    val dirty: Boolean = false,
    val problem: DraftProblem? = null,
    val confirmingDelete: Boolean = false,
    val settingsOpen: Boolean = false,
    val theme: AppTheme = AppTheme.SYSTEM,
    val screenPrivacy: Boolean = true,
)
