/*
 * Shows an in-memory attachment in a dialog with play or pause, a progress bar until it is ready
 * and an error line if it fails, and also draws a row with the voice recording time and cancel and
 * stop buttons. The player's callbacks write three state flags, and the dialog body reads those
 * flags to decide what to show. Video is prepared only when its SurfaceView creates a surface,
 * while other media are prepared inside the DisposableEffect. Each player is closed through a
 * lifetime binding, which is itself closed when the effect is disposed.
 */
package org.fenvirex.communicator

import android.content.Context
import android.content.ContextWrapper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner

@Composable
fun VeilidMediaPreview(
    info: VeilidAttachmentInfo,
    source: VeilidMemoryMediaSource,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // All three flags are keyed on source, so a new source resets them to false together with a
    // new player.
    val unavailable = remember(source) { mutableStateOf(false) }
    val prepared = remember(source) { mutableStateOf(false) }
    val playing = remember(source) { mutableStateOf(false) }
    // Plain prefix test on the MIME type: "video/mp4" counts as video and "audio/ogg" does not,
    // which decides whether a surface view is composed.
    val video = info.mime.startsWith("video/")
    // One player is built per source; the failure callback marks the media unavailable and clears
    // prepared, so the play button stays hidden afterwards.
    val player = remember(source) {
        VeilidPlatformMediaPlayer(
            source,
            { prepared.value = true },
            { playing.value = it },
            {
                unavailable.value = true
                prepared.value = false
            },
        )
    }
    // This is null when no LifecycleOwner is found in the wrapper chain, and the null is passed to
    // the binding unchanged.
    val lifecycleOwner = mediaLifecycleOwner(LocalContext.current)
    // When the player, source or owner changes, the old binding is closed in onDispose before the
    // effect runs again and builds a new one.
    DisposableEffect(player, source, lifecycleOwner) {
        val bindingLifetime = VeilidMediaLifetime(lifecycleOwner, player::close)
        // Video is prepared once its surface exists; other media can be prepared right away.
        if (!video) player.prepare()
        // The binding holds player::close, so leaving composition goes through the binding rather
        // than closing the player directly.
        onDispose { bindingLifetime.close() }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onSave) { Text(stringResource(R.string.veilid_media_save)) } },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(info.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // After a failure the surface view leaves composition, so surfaceCreated can no
                // longer call prepare.
                if (video && !unavailable.value) {
                    AndroidView(
                        factory = { context ->
                            SurfaceView(context).apply {
                                holder.addCallback(object : SurfaceHolder.Callback {
                                    // Every newly created surface calls prepare with its holder,
                                    // and surfaceDestroyed tells the player that the holder is
                                    // gone.
                                    override fun surfaceCreated(holder: SurfaceHolder) = player.prepare(holder)
                                    override fun surfaceChanged(
                                        holder: SurfaceHolder,
                                        format: Int,
                                        width: Int,
                                        height: Int,
                                    ) = Unit

                                    override fun surfaceDestroyed(holder: SurfaceHolder) = player.surfaceDestroyed()
                                })
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 180.dp, max = 360.dp),
                    )
                }
                // The error takes priority over the progress bar, and the bar shows only while the
                // media is neither prepared nor failed.
                if (unavailable.value) {
                    Text(
                        stringResource(R.string.veilid_attachment_preview_unavailable),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (!prepared.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (prepared.value && !unavailable.value) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A click only toggles the player; the label changes when the player
                        // reports back through its playing callback.
                        TextButton(onClick = player::toggle) {
                            Text(
                                stringResource(if (playing.value) R.string.veilid_media_pause else R.string.veilid_media_play),
                            )
                        }
                    }
                }
            }
        },
    )
}

// Walks the ContextWrapper chain (at most 16 levels) looking for a LifecycleOwner.
private fun mediaLifecycleOwner(context: Context): LifecycleOwner? {
    var current: Context? = context
    // Returns the first LifecycleOwner found, or null at the first non-wrapper, at a null base
    // context, or after 16 levels; an Activity passed directly is returned on the first pass.
    repeat(16) {
        if (current is LifecycleOwner) return current
        val contextWrapper = current as? ContextWrapper ?: return null
        current = contextWrapper.baseContext ?: return null
    }
    return null
}

@Composable
fun VeilidVoiceControls(
    seconds: Int,
    onStop: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Seconds are split into minutes and remainder, so 125 becomes 2 and 5 before the string
        // resource formats them.
        Text(
            stringResource(R.string.veilid_voice_recording, seconds / 60, seconds % 60),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Both buttons only forward to their callbacks; any recording state is handled by the
        // caller.
        TextButton(onClick = onCancel) { Text(stringResource(R.string.veilid_media_cancel)) }
        TextButton(onClick = onStop) { Text(stringResource(R.string.veilid_media_stop)) }
    }
}
