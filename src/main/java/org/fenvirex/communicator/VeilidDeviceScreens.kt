/*
 * Renders the device-management part of a Compose screen: a list of known devices with remove and
 * history controls, buttons for each pairing step, and the dialogs those steps need. Every action
 * is built as a JSONObject with an "op" key; some go to model.reviewDevice and others to the
 * caller's onAuthorize callback. Local remembered state (entryStep, reviewedId, historyDeviceId)
 * decides which input or history dialog is open. model.state.deviceReview drives the ready-stage
 * confirmation dialog. model.busy disables almost every control while an operation runs.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Review stages that are confirmed through the review dialog instead of the summary line.
private val readyStages = setOf("ready_to_approve", "ready_to_complete", "ready_to_revoke")

/**
 * Two layouts are chosen by whether state.identity is empty: with an identity, this device invites
 * and reviews other devices; without one, it joins through an invitation or delivers a grant.
 * Requests that go through onAuthorize are pairing_invitation, pairing_prepare_request, the
 * approve/complete/revoke confirmations and set_device_history. Review, revoke-review,
 * resume-grant and history-disable go straight to the model. startLink asks the section to open
 * the link flow once, and onLinkShown reports that this has happened.
 */
@Composable
internal fun VeilidDeviceSection(
    model: VeilidViewModel,
    onAuthorize: (JSONObject) -> Unit,
    startLink: Boolean = false,
    onLinkShown: () -> Unit = {}
) {
    // Read once per composition; review is the snapshot that every branch below compares against.
    val state = model.state
    val review = state.deviceReview
    // null means no entry dialog is open; "prepare", "request" and "grant" pick the dialog's
    // title, fields and op, and any other non-null value behaves like "grant".
    var entryStep by remember { mutableStateOf<String?>(null) }
    var entryText by remember { mutableStateOf("") }
    val thisDeviceName = stringResource(R.string.veilid_device_this)
    // The localized this-device label only seeds the name field on first composition; later edits
    // are kept and are not reset when a dialog is reopened.
    var entryName by remember { mutableStateOf(thisDeviceName) }
    // Id of the review whose dialog was dismissed, so it is not shown again.
    var reviewedId by remember { mutableStateOf<Long?>(null) }
    // Id of the device waiting for confirmation to turn history on; turning history off never sets
    // it.
    var historyDeviceId by remember { mutableStateOf<String?>(null) }

    // Runs again whenever startLink changes, and acts only when no identity exists. If a pending
    // link can be cancelled, no dialog opens, so the user is not asked to start a second link.
    // onLinkShown is called in both cases so the caller can clear its flag.
    LaunchedEffect(startLink) {
        if (startLink && model.state.identity.isEmpty()) {
            entryStep = if (model.canCancelPendingLink) null else "prepare"
            onLinkShown()
        }
    }
    // Closes the prepare dialog once the model reports a shared card. This effect is the only
    // thing that closes the prepare dialog after submission, because that path passes no
    // completion callback.
    LaunchedEffect(model.sharedCard) {
        if (entryStep == "prepare" && model.sharedCard != null) entryStep = null
    }

    Text(stringResource(R.string.veilid_device_title), style = MaterialTheme.typography.titleMedium)
    // Each device is a column holding its main row and, when allowed, a history row below it.
    state.devices.forEach { device ->
        Column {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // The current device always shows the localized this-device label, even if it has
                // a name; a blank name on any other device falls back to the linked label.
                val label = when {
                    device.current -> stringResource(R.string.veilid_device_this)
                    device.name.isBlank() -> stringResource(R.string.veilid_device_linked)
                    else -> device.name
                }
                Text(label, style = MaterialTheme.typography.bodyMedium)
                // Ids are monospace and forced left-to-right so they read the same in RTL locales
                // and can be selected and compared character by character.
                SelectionContainer {
                    Text(
                        device.id,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontFamily = FontFamily.Monospace,
                            textDirection = TextDirection.Ltr
                        )
                    )
                }
                if (device.revoked) {
                    Text(
                        stringResource(R.string.veilid_device_removed),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Removal is offered only for other devices that are not already revoked. reviewedId
            // is cleared first so the revoke review dialog shows even if an earlier review with
            // the same id was dismissed.
            if (!device.current && !device.revoked) {
                TextButton(
                    onClick = {
                        reviewedId = null
                        model.reviewDevice(
                            JSONObject()
                                .put("op", "device_review_revoke")
                                .put("device_id", device.id)
                        )
                    },
                    enabled = !model.busy
                ) { Text(stringResource(R.string.veilid_device_remove)) }
            }
        }
        // History can only be changed for other, non-revoked devices that report historyAvailable.
        if (!device.current && !device.revoked && device.historyAvailable) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The box reflects device.historyEnabled from state, so it changes only after the
                // model updates. Checking it opens the confirmation dialog below, while unchecking
                // calls the model directly with no confirmation.
                Checkbox(
                    checked = device.historyEnabled,
                    onCheckedChange = { enable ->
                        if (enable) historyDeviceId = device.id
                        else model.disableDeviceHistory(device.id)
                    },
                    enabled = !model.busy
                )
                Text(
                    stringResource(R.string.veilid_device_history_setting),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        }
    }

    if (state.identity.isNotEmpty()) {
        // While profile confirmation is needed, the invite and review buttons below are disabled
        // until it is given.
        if (review?.needsProfileConfirmation == true) {
            Text(
                stringResource(R.string.veilid_device_profile_confirmation_detail),
                style = MaterialTheme.typography.bodySmall
            )
            // Only raises the model's request; the AlertDialog further down asks for the
            // confirmation itself.
            TextButton(
                onClick = model::requestLocalProfileConfirmation,
                enabled = !model.busy && model.canConfirmLocalProfile
            ) { Text(stringResource(R.string.veilid_device_profile_confirmation_approve)) }
        }
        // The invitation is sent through onAuthorize, not model.reviewDevice.
        OutlinedButton(
            onClick = {
                onAuthorize(JSONObject().put("op", "pairing_invitation"))
            },
            enabled = !model.busy && review?.needsProfileConfirmation != true
        ) {
            Text(stringResource(R.string.veilid_device_prepare))
        }
        // Opens the request-code dialog with empty text and clears any earlier problem, so a stale
        // error is not shown.
        TextButton(
            onClick = {
                entryText = ""
                entryStep = "request"
                model.clearProblem()
            },
            enabled = !model.busy && review?.needsProfileConfirmation != true
        ) { Text(stringResource(R.string.veilid_device_review)) }
        // Resume is offered only when the review is idle and flags a grant that can be resumed;
        // clearing reviewedId lets the resulting dialog appear.
        if (review?.stage == "idle" && review.resumableGrant) {
            TextButton(
                onClick = {
                    reviewedId = null
                    model.reviewDevice(JSONObject().put("op", "pairing_resume_grant"))
                },
                enabled = !model.busy
            ) { Text(stringResource(R.string.veilid_device_resume_grant)) }
        }
    } else {
        // Disabled while a link is pending, so the pending link must be cancelled before preparing
        // a new one.
        OutlinedButton(
            onClick = {
                entryText = ""
                entryStep = "prepare"
                model.clearProblem()
            },
            enabled = !model.busy && !model.canCancelPendingLink
        ) { Text(stringResource(R.string.veilid_device_prepare)) }
        TextButton(
            onClick = {
                entryText = ""
                entryStep = "grant"
                model.clearProblem()
            },
            enabled = !model.busy
        ) { Text(stringResource(R.string.veilid_device_deliver_grant)) }
        // The cancel button only asks for confirmation; the actual cancel happens from the dialog
        // below.
        if (model.canCancelPendingLink) {
            Text(
                stringResource(R.string.veilid_device_pending_link),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(
                onClick = model::requestCancelPendingLink,
                enabled = !model.busy
            ) { Text(stringResource(R.string.veilid_device_cancel_link)) }
        }
    }

    // Shown only while the model both requests it and still allows it; if canConfirmLocalProfile
    // turns false, the dialog hides even though the request flag remains.
    if (model.localProfileConfirmation && model.canConfirmLocalProfile) {
        AlertDialog(
            onDismissRequest = model::dismissLocalProfileConfirmation,
            confirmButton = {
                TextButton(
                    onClick = ConfirmLocalProfileFunction(model)::invoke,
                    enabled = !model.busy
                ) { Text(stringResource(R.string.veilid_device_profile_confirmation_approve)) }
            },
            dismissButton = {
                TextButton(
                    onClick = DismissLocalProfileConfirmationFunction(model)::invoke,
                    enabled = !model.busy
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.veilid_device_profile_confirmation)) },
            text = { Text(stringResource(R.string.veilid_device_profile_confirmation_detail)) }
        )
    }
    // Same gating as the profile dialog: the flag alone is not enough once canCancelPendingLink is
    // false.
    if (model.cancelPendingLinkConfirmation && model.canCancelPendingLink) {
        AlertDialog(
            onDismissRequest = model::dismissCancelPendingLink,
            confirmButton = {
                TextButton(
                    onClick = ConfirmCancelPendingLinkFunction(model)::invoke,
                    enabled = !model.busy
                ) { Text(stringResource(R.string.veilid_device_cancel_link)) }
            },
            dismissButton = {
                TextButton(
                    onClick = DismissCancelPendingLinkFunction(model)::invoke,
                    enabled = !model.busy
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.veilid_device_cancel_link_confirmation)) },
            text = { Text(stringResource(R.string.veilid_device_cancel_link_detail)) }
        )
    }
    Text(
        stringResource(R.string.veilid_device_codes_detail),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // For ready stages the summary is shown inside the confirmation dialog instead, so it is not
    // repeated here.
    if (review != null && review.stage !in readyStages) {
        if (review.summary.isNotBlank()) {
            Text(review.summary, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Only one entry dialog exists at a time; kind is the entryStep value captured for this
    // composition.
    entryStep?.let { kind ->
        val title = stringResource(
            when (kind) {
                "prepare" -> R.string.veilid_device_invitation_code
                "request" -> R.string.veilid_device_request_code
                else -> R.string.veilid_device_grant_code
            }
        )
        // Outside taps and back are ignored while busy, so the dialog stays open while a
        // submission is in flight.
        AlertDialog(
            onDismissRequest = { if (!model.busy) entryStep = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        reviewedId = null
                        when (kind) {
                            "prepare" -> onAuthorize(
                                JSONObject()
                                    .put("op", "pairing_prepare_request")
                                    .put("invitation", entryText)
                                    .put("device_name", entryName.trim())
                            )
                            "request" -> model.reviewDevice(
                                JSONObject()
                                    .put("op", "pairing_review_request")
                                    .put("request", entryText)
                            ) { entryStep = null }
                            else -> model.reviewDevice(
                                JSONObject()
                                    .put("op", "pairing_review_grant")
                                    .put("grant", entryText)
                            ) { entryStep = null }
                        }
                    },
                    enabled = !model.busy &&
                        entryText.isNotBlank() &&
                        (kind != "prepare" || entryName.isNotBlank())
                ) {
                    // The prepare dialog's button says prepare; request and grant both say review.
                    Text(
                        stringResource(
                            if (kind == "prepare") R.string.veilid_device_prepare
                            else R.string.veilid_device_review
                        )
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { entryStep = null },
                    enabled = !model.busy
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(title) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The device name is asked for only when preparing a link. It is capped at 128
                    // characters as typed and trimmed only on submit; a name of only spaces keeps
                    // the confirm button disabled.
                    if (kind == "prepare") {
                        OutlinedTextField(
                            value = entryName,
                            onValueChange = { entryName = it.take(128) },
                            modifier = Modifier.fillMaxWidth().messageFieldFocus(),
                            enabled = !model.busy,
                            label = { Text(stringResource(R.string.veilid_device_name)) },
                            singleLine = true
                        )
                    }
                    // Pasted codes longer than 245,760 characters are cut silently. The field
                    // shows 3 to 6 lines and scrolls within the dialog for longer text.
                    OutlinedTextField(
                        value = entryText,
                        onValueChange = { entryText = it.take(245_760) },
                        modifier = Modifier.fillMaxWidth().messageFieldFocus(),
                        enabled = !model.busy,
                        label = { Text(title) },
                        maxLines = 6,
                        minLines = 3
                    )
                    // Problems from an earlier attempt are cleared when the dialog is opened from
                    // its buttons, but not when it is opened through startLink.
                    if (model.problem) {
                        Text(
                            stringResource(R.string.veilid_ui_problem),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
    }
    // Shown for ready stages unless the user dismissed this review's id. For example, dismissing
    // review 7 sets reviewedId to 7 and hides it until a review with another id arrives or an
    // action resets reviewedId to null. Confirming does not set reviewedId, so the dialog stays
    // until the review's stage or id changes.
    if (review != null && review.stage in readyStages && reviewedId != review.id) {
        // Keyed on id, stage and deviceId, so history consent resets to unchecked for every new
        // review and is never carried from one device to another.
        var shareHistory by remember(review.id, review.stage, review.deviceId) {
            mutableStateOf(false)
        }
        AlertDialog(
            onDismissRequest = { if (!model.busy) reviewedId = review.id },
            confirmButton = {
                TextButton(
                    onClick = {
                        onAuthorize(
                            JSONObject()
                                .put(
                                    "op",
                                    when (review.stage) {
                                        "ready_to_approve" -> "pairing_approve"
                                        "ready_to_complete" -> "pairing_complete"
                                        else -> "revoke_device"
                                    }
                                )
                                .put("review_id", review.id)
                                .also {
                                    // Revocation sends the target device id; approve and complete
                                    // send the history choice instead.
                                    if (review.stage == "ready_to_revoke") {
                                        it.put("device_id", review.deviceId)
                                    } else {
                                        it.put("share_history", shareHistory)
                                    }
                                }
                        )
                    },
                    enabled = !model.busy &&
                        review.identityId.isNotBlank() &&
                        review.deviceId.isNotBlank()
                ) {
                    // The button label follows the same stage mapping as the op above, so a revoke
                    // review reads as remove.
                    Text(
                        stringResource(
                            when (review.stage) {
                                "ready_to_approve" -> R.string.veilid_device_approve
                                "ready_to_complete" -> R.string.veilid_device_complete
                                else -> R.string.veilid_device_remove
                            }
                        )
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { reviewedId = review.id },
                    enabled = !model.busy
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = {
                Text(
                    stringResource(
                        when (review.stage) {
                            "ready_to_approve" -> R.string.veilid_device_approve
                            "ready_to_complete" -> R.string.veilid_device_complete
                            else -> R.string.veilid_device_remove
                        }
                    )
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The summary, identity id and target id are shown selectable and
                    // left-to-right so the user can compare them with the other device before
                    // confirming.
                    Text(
                        stringResource(R.string.veilid_device_compare_detail),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    SelectionContainer {
                        Text(
                            review.summary,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                textDirection = TextDirection.Ltr
                            )
                        )
                    }
                    Text(
                        stringResource(R.string.veilid_device_identity_id),
                        style = MaterialTheme.typography.labelMedium
                    )
                    SelectionContainer {
                        Text(
                            review.identityId,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                textDirection = TextDirection.Ltr
                            )
                        )
                    }
                    Text(
                        stringResource(R.string.veilid_device_target_id),
                        style = MaterialTheme.typography.labelMedium
                    )
                    SelectionContainer {
                        Text(
                            review.deviceId,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                textDirection = TextDirection.Ltr
                            )
                        )
                    }
                    // Revocation shows its limit notice in place of the history checkbox, matching
                    // the payload that omits share_history.
                    if (review.stage == "ready_to_revoke") {
                        Text(
                            stringResource(R.string.veilid_device_revoke_limit),
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = shareHistory,
                                onCheckedChange = { shareHistory = it },
                                enabled = !model.busy
                            )
                            Text(
                                stringResource(R.string.veilid_device_share_history),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The model's problem flag is shown here too, so a failed confirm leaves the
                    // dialog open with an error.
                    if (model.problem) {
                        Text(
                            stringResource(R.string.veilid_ui_problem),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
    }
    // Renders the history consent dialog for the device picked by the checkbox.
    historyDeviceId?.let { targetId ->
        // Only ask for devices that can still receive history.
        state.devices.firstOrNull {
            // If the device no longer qualifies, return@let renders nothing; historyDeviceId is
            // left set, so the dialog returns if the device qualifies again.
            it.id == targetId && !it.current && !it.revoked && it.historyAvailable
        } ?: return@let
        // Confirming clears historyDeviceId before calling onAuthorize, so the dialog closes
        // whatever the outcome; disabling never passes through here.
        AlertDialog(
            onDismissRequest = { historyDeviceId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        historyDeviceId = null
                        onAuthorize(
                            JSONObject()
                                .put("op", "set_device_history")
                                .put("device_id", targetId)
                                .put("enabled", true)
                        )
                    },
                    enabled = !model.busy
                ) { Text(stringResource(R.string.veilid_device_authorize_history)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { historyDeviceId = null }
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.veilid_device_history_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Explains what granting history covers, above the target id shown for
                    // comparison.
                    Text(stringResource(R.string.veilid_device_history_scope))
                    SelectionContainer {
                        Text(
                            targetId,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                textDirection = TextDirection.Ltr
                            )
                        )
                    }
                }
            }
        )
    }
}
