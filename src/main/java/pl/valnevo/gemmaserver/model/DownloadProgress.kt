/*
 * Download progress states: byte counts while running, then either the finished file or a failure
 * message.
 */
package pl.valnevo.gemmaserver.model

import java.io.File

sealed interface DownloadProgress {
    data class Downloading(val bytesDownloaded: Long, val totalBytes: Long) : DownloadProgress
    data class Done(val file: File) : DownloadProgress
    data class Failed(val message: String) : DownloadProgress
}
