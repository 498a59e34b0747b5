/*
 * Plays a VeilidMemoryMediaSource through an Android MediaPlayer and reports progress through the
 * constructor callbacks. prepare sets audio attributes, an optional display, the source and the
 * listeners, then prepares asynchronously, and playback starts as soon as preparation finishes.
 * Four flags gate the other calls: toggle needs a prepared player, surfaceDestroyed pauses and
 * drops the display, and close releases the player and source once. Every failure goes through
 * fail, which clears ready and playing and calls onPlaying(false) before onFailure.
 */
package org.fenvirex.communicator

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.SurfaceHolder

class VeilidPlatformMediaPlayer(
    private val source: VeilidMemoryMediaSource,
    private val onPrepared: () -> Unit,
    private val onPlaying: (Boolean) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onCompleted: () -> Unit = {},
) : AutoCloseable {
    private val player = MediaPlayer()
    private var ready = false
    private var playing = false
    private var released = false
    private var preparing = false

    fun prepare(holder: SurfaceHolder? = null) {
        if (released) return
        // preparing is never cleared, so after the first call a later prepare only swaps the
        // display, and a failed player is not prepared again.
        if (preparing) {
            runCatching { holder?.let(player::setDisplay) }
            return
        }
        preparing = true
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(if (holder != null) AudioAttributes.CONTENT_TYPE_MOVIE else AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            holder?.let {
                // An invalid surface throws IllegalStateException, which the catch below reports
                // through fail.
                check(it.surface.isValid)
                player.setDisplay(it)
            }
            player.setDataSource(source)
            player.setOnPreparedListener { mediaPlayer ->
                if (released) return@setOnPreparedListener
                try {
                    ready = true
                    onPrepared()
                    mediaPlayer.start()
                    playing = true
                    onPlaying(true)
                } catch (error: Exception) {
                    fail(error.javaClass.simpleName)
                }
            }
            player.setOnCompletionListener {
                playing = false
                onPlaying(false)
                onCompleted()
            }
            player.setOnErrorListener { _, what, extra ->
                fail("MediaPlayer error $what/$extra")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
        } catch (error: Exception) {
            fail(error.javaClass.simpleName)
        }
    }

    fun toggle() {
        if (!ready || released) return
        try {
            if (playing) player.pause() else player.start()
            // Flipped only after pause or start returns, so a throwing call is reported by fail
            // instead.
            playing = !playing
            onPlaying(playing)
        } catch (error: Exception) {
            fail(error.javaClass.simpleName)
        }
    }

    fun surfaceDestroyed() {
        if (released) return
        runCatching { if (playing) player.pause() }
        // ready stays true, so toggle can start playback again later.
        playing = false
        onPlaying(false)
        runCatching { player.setDisplay(null) }
    }

    private fun fail(reason: String) {
        ready = false
        playing = false
        onPlaying(false)
        onFailure(reason)
    }

    override fun close() {
        if (released) return
        released = true
        // Listeners are cleared first so that no callback runs after release. The source is closed
        // even if release throws.
        player.setOnPreparedListener(null)
        player.setOnCompletionListener(null)
        player.setOnErrorListener(null)
        runCatching { player.release() }
        source.close()
    }
}
