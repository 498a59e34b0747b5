/*
 * Holds one shared fixed pool of two threads, and further tasks queue until a thread is free.
 */
package org.fenvirex.communicator

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SmsWorkers {
    val io: ExecutorService = Executors.newFixedThreadPool(2)
}
