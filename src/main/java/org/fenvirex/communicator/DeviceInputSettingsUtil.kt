/*
 * Releases a resource with the cleanup call its type supports. The first matching branch wins, so
 * anything that is AutoCloseable is closed. Executors get an orderly shutdown and wait, and the
 * Android types are recycled or released. Any other type throws IllegalArgumentException.
 */
package org.fenvirex.communicator

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Closes or releases [resource] according to its type; any other type is rejected. */
fun closeResource(resource: Any) {
    when (resource) {
        is AutoCloseable -> resource.close()
        is ExecutorService -> shutdownAndAwait(resource)
        is TypedArray -> resource.recycle()
        is MediaMetadataRetriever -> resource.release()
        is MediaDrm -> resource.release()
        else -> throwIllegalArgument(resource)
    }
}

/** Shuts the executor down and waits for it to finish; the common pool is left alone. */
fun shutdownAndAwait(executorService: ExecutorService) {
    // The shared common pool is never shut down or awaited here.
    if (executorService !== ForkJoinPool.commonPool()) {
        var terminated = executorService.isTerminated
        if (!terminated) {
            executorService.shutdown()
            var interrupted = false
            // Waits in day-long steps until the executor terminates. The first interrupt escalates
            // to shutdownNow, and later interrupts are absorbed until the loop ends.
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    if (!interrupted) {
                        executorService.shutdownNow()
                        interrupted = true
                    }
                }
            }
            if (interrupted) {
                // Restores the interrupt status cleared by the caught InterruptedException so that
                // callers still see it.
                Thread.currentThread().interrupt()
            }
        }
    }
}

fun throwIllegalArgument(value: Any) {
    throw IllegalArgumentException()
}
