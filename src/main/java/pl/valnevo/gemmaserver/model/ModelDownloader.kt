package pl.valnevo.gemmaserver.model

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each download emits Downloading updates, then ends with exactly one Done or Failed.
 */
class ModelDownloader(private val client: OkHttpClient, private val hfToken: String?) {
    /**
     * Downloads [url] to [dest]. Resumes a partial download ([dest].part + HTTP Range) if one
     * exists, so an interrupted download continues where it stopped instead of starting over.
     */
    fun download(url: String, dest: File, expectedBytes: Long): Flow<DownloadProgress> = flow {
        try {
            val part = File(dest.parentFile, dest.name + ".part")
            // A leftover .part that's already >= the expected size can't be resumed with a
            // Range request; delete it so the retry starts a clean download.
            if (part.exists() && expectedBytes > 0 && part.length() >= expectedBytes) {
                part.delete()
            }
            val resumeFrom = if (part.exists()) part.length() else 0L

            val builder = Request.Builder().url(url)
            // The token is sent only when it is non-null and non-empty.
            if (!hfToken.isNullOrEmpty()) builder.header("Authorization", "Bearer $hfToken")
            if (resumeFrom > 0) builder.header("Range", "bytes=$resumeFrom-")

            client.newCall(builder.build()).execute().use { response ->
                if (response.code == 416) {
                    // Range rejected because our .part is already past the end — delete it and
                    // ask for a fresh attempt rather than looping on the same resume offset.
                    part.delete()
                    emit(DownloadProgress.Failed("partial file was complete but unusable; cleared it — tap download again"))
                    return@use
                }
                if (!response.isSuccessful) {
                    emit(DownloadProgress.Failed("HTTP ${response.code}"))
                    return@use
                }
                val body = response.body ?: run { emit(DownloadProgress.Failed("empty body")); return@use }
                // 206 means the server honoured the Range header. A 200 carries the whole file, so
                // writing restarts at offset 0 and the old .part contents are truncated.
                val resuming = response.code == 206
                val appendBase = if (resuming) resumeFrom else 0L
                val contentLength = body.contentLength()
                // contentLength is -1 when unknown. Resuming from 1000 with 4000 bytes declared
                // gives a total of 5000.
                val total = if (contentLength >= 0) appendBase + contentLength else -1L
                // Total reported with progress: the declared size, else the expected size.
                val progressTotal = if (total > 0) total else if (expectedBytes > 0) expectedBytes else 0L
                var downloaded = appendBase

                RandomAccessFile(part, "rw").use { raf ->
                    if (!resuming) raf.setLength(0)
                    raf.seek(appendBase)
                    val buf = ByteArray(64 * 1024)
                    body.byteStream().use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            raf.write(buf, 0, n)
                            downloaded += n
                            // Progress is emitted once per chunk of up to 64 KiB. The total is 0
                            // when neither size is known.
                            emit(DownloadProgress.Downloading(downloaded, progressTotal))
                        }
                    }
                }

                // Verify the completed file before swapping it into place: size match when the
                // server declared one, else a 50%-of-expected floor, both backed by a
                // LiteRT-LM magic-bytes check.
                val problem = when {
                    total > 0 && downloaded != total ->
                        "incomplete download ($downloaded of $total bytes)"
                    // With no declared size, an expectedBytes of 1000 rejects anything under 500
                    // bytes.
                    expectedBytes > 0 && downloaded < expectedBytes / 2 ->
                        "downloaded file too small ($downloaded bytes) — likely an error response"
                    !hasLitertlmMagic(part) ->
                        "downloaded file is not a valid .litertlm model (bad header)"
                    else -> null
                }
                if (problem != null) {
                    // Don't leave a known-bad .part on disk for the resume logic to reuse.
                    part.delete()
                    emit(DownloadProgress.Failed(problem))
                    return@use
                }
                if (dest.exists()) dest.delete()
                // renameTo can return false, for example across filesystems. The fallback copies
                // the file, then removes the .part.
                if (!part.renameTo(dest)) { part.copyTo(dest, overwrite = true); part.delete() }
                emit(DownloadProgress.Done(dest))
            }
        } catch (e: Exception) {
            // A cancelled or early-stopped collector gets nothing more. Other errors are emitted
            // as Failed rather than thrown. A .part written before the error stays on disk, so
            // the next call resumes from its length.
            if (e is CancellationException) throw e
            emit(DownloadProgress.Failed(e.message ?: "download error"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Every LiteRT-LM model file opens with the ASCII magic "LITERTLM".
     */
    private fun hasLitertlmMagic(f: File): Boolean {
        try {
            FileInputStream(f).use { input ->
                val buf = ByteArray(MAGIC.size)
                // Files shorter than the magic fail here. A short single read also counts as a
                // mismatch.
                if (input.read(buf) != MAGIC.size) return false
                return buf.contentEquals(MAGIC)
            }
        } catch (_: Exception) {
            return false
        }
    }

    private companion object {
        val MAGIC = "LITERTLM".toByteArray(Charsets.US_ASCII)
    }
}
