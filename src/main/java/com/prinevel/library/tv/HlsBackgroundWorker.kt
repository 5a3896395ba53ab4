/*
 * Downloads one HLS stream into a per-job directory for offline playback, running as a WorkManager
 * worker with a foreground notification. doWork sets job, root and secret, which every helper
 * reads, and then loads the source playlist. For a master playlist it downloads one video variant
 * and at most one audio rendition through media and writes offline.m3u8, which points at the local
 * video.m3u8 and audio.m3u8. Otherwise media writes offline.m3u8 straight from the source. Across
 * all media calls, asset counts files in assets and bytes in bytes, while checkActive aborts the
 * run on stop, job removal or low storage.
 */
package com.prinevel.library.tv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

class HlsBackgroundWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    /**
     * Job id from the input data; job, root and secret are lateinit and are only set inside
     * doWork, so no helper may run before it.
     */
    private lateinit var job: String
    private lateinit var root: File
    /**
     * Holds the "source" URL and a "playlists" cache. playlist writes the cache back through
     * HlsDownloadStore after each new fetch.
     */
    private lateinit var secret: JSONObject
    /**
     * Counts asset calls across every media call; asset fails once the count passes 20,000.
     */
    private var assets = 0
    /**
     * Running byte total used for progress and the 16 GiB cap. Files already on disk from an
     * earlier attempt are counted by their full length.
     */
    private var bytes = 0L

    override fun doWork(): Result {
        job = inputData.getString("job") ?: return Result.failure()
        // Fails before any directory or notification is created when the job has no metadata.
        val metadata = HlsDownloadStore.metadata(applicationContext, job) ?: return Result.failure()
        return try {
            root = HlsDownloadStore.directory(applicationContext, job).also { it.mkdirs() }
            secret = HlsDownloadStore.secret(applicationContext, job)
            // Blocks until the foreground notification is set, so the long network work below runs
            // in the foreground.
            setForegroundAsync(foreground(metadata.optString("name"))).get()
            HlsDownloadStore.update(applicationContext, job) {
                it.put("status", "downloading").remove("error")
            }
            val source = secret.getString("source")
            val playlist = playlist(source)
            // A master playlist is detected by any variant tag.
            if ("#EXT-X-STREAM-INF" in playlist) {
                if ("#EXT-X-SESSION-KEY:" in playlist) {
                    throw IllegalArgumentException("Session-key HLS is not supported offline")
                }
                val lines = playlist.lines().map { it.trim() }
                // Each variant's URI is the next non-blank, non-comment line after its tag, and a
                // missing or non-numeric BANDWIDTH counts as 0. For example, with 800000, 3000000
                // and 8000000 the filter picks 3000000; with only 8000000 and 12000000 it falls
                // back to 8000000.
                val variants = lines.indices
                    .filter { lines[it].startsWith("#EXT-X-STREAM-INF:") }
                    .mapNotNull { index ->
                        val uri = lines.drop(index + 1).firstOrNull {
                            it.isNotBlank() && !it.startsWith("#")
                        } ?: return@mapNotNull null
                        Triple(
                            attr(lines[index], "BANDWIDTH").orEmpty().toLongOrNull() ?: 0L,
                            lines[index], resolve(source, uri)
                        )
                    }
                // Highest bandwidth up to 6 Mbit/s, otherwise the lowest available variant.
                val variant = variants.filter { it.first <= 6_000_000 }.maxByOrNull { it.first }
                    ?: variants.minByOrNull { it.first }
                    ?: throw IllegalArgumentException("No HLS version available")
                // If the variant has no AUDIO attribute, group is null and only media lines
                // without GROUP-ID match.
                val group = attr(variant.second, "AUDIO")
                val audios = lines.filter {
                    it.startsWith("#EXT-X-MEDIA:") && attr(it, "TYPE") == "AUDIO" &&
                        attr(it, "GROUP-ID") == group
                }
                // Renditions without a URI carry no separate playlist and are skipped, so audio
                // may stay null.
                val audio = audios.firstOrNull { attr(it, "DEFAULT") == "YES" && attr(it, "URI") != null }
                    ?: audios.firstOrNull { attr(it, "URI") != null }
                // The variant playlist is saved as video.m3u8, with file names prefixed "video".
                media(variant.third, "video")
                val output = mutableListOf("#EXTM3U", "#EXT-X-VERSION:6")
                if (audio != null) {
                    media(resolve(source, attr(audio, "URI")!!), "audio")
                    // Points the copied rendition line at the local audio playlist.
                    output += audio.replace(Regex("URI=\"[^\"]+\""), "URI=\"audio.m3u8\"")
                }
                // Only video and audio are downloaded, so subtitle and caption references are
                // stripped. AUDIO is dropped too when no audio was saved, so the player does not
                // look for a missing group.
                output += variant.second
                    .replace(Regex(",?SUBTITLES=\"[^\"]*\""), "")
                    .replace(Regex(",?CLOSED-CAPTIONS=\"[^\"]*\""), "")
                    .let { if (audio == null) it.replace(Regex(",?AUDIO=\"[^\"]*\""), "") else it }
                output += "video.m3u8"
                File(root, "offline.m3u8").writeText(output.joinToString("\n") + "\n")
            } else media(source, "offline")
            // Rechecks before marking the job complete, so a stop or removal during the last write
            // is still caught.
            checkActive()
            HlsDownloadStore.update(applicationContext, job) {
                it.put("status", "complete").put("bytes", bytes).put("total", bytes)
                    .put("uri", Uri.fromFile(File(root, "offline.m3u8")).toString())
            }
            Result.success()
        } catch (failure: IOException) {
            // IOException covers network errors and the "Stopped" abort. The status becomes
            // "waiting" while fewer than 5 attempts have run and the app did not cancel. On retry,
            // finished files are skipped and cached playlists are reused.
            val cancelled = stopReason == WorkInfo.STOP_REASON_CANCELLED_BY_APP
            HlsDownloadStore.update(applicationContext, job) {
                it.put("status", if (runAttemptCount < 5 && !cancelled) "waiting" else "failed")
                    .put("error", if (cancelled) "Download cancelled." else "Network download interrupted. Retry when the connection is available.")
            }
            // A stopped worker or the fifth attempt ends the work instead of asking to retry.
            if (isStopped || runAttemptCount >= 5) return Result.failure()
            Result.retry()
        } catch (failure: Exception) {
            HlsDownloadStore.update(applicationContext, job) {
                it.put("status", "failed")
                    .put(
                        "error",
                        if (failure is IllegalArgumentException) {
                            (failure.message ?: "Unsupported HLS package").take(180)
                        } else "The background package could not be downloaded."
                    )
            }
            Result.failure()
        }
    }

    /**
     * Throws IOException, which takes the retry path, when the worker is stopped or its metadata
     * is gone. Throws IllegalArgumentException, which fails the job, when free space drops below
     * 256 MiB (256L shl 20 = 268,435,456 bytes) or bytes passes 16 GiB.
     */
    private fun checkActive() {
        if (isStopped || HlsDownloadStore.metadata(applicationContext, job) == null) {
            throw IOException("Stopped")
        }
        val free = root.usableSpace
        val reserve = 256L shl 20
        if (free < reserve || bytes > 16L shl 30) {
            throw IllegalArgumentException("Not enough storage for this download")
        }
    }

    /**
     * Only http and https URLs are opened, with a 15 s connect timeout and a 30 s read timeout.
     */
    private fun connection(url: String): HttpURLConnection {
        val scheme = URI(url).scheme
        if (scheme != "https" && scheme != "http") {
            throw IllegalArgumentException("Unsupported media URL")
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
    }

    /**
     * Playlists are cached by URL in secret, so a retry parses the same text even if the server
     * has changed it.
     */
    private fun playlist(url: String): String {
        val cache = secret.optJSONObject("playlists") ?: JSONObject().also {
            secret.put("playlists", it)
        }
        if (cache.has(url)) return cache.getString(url)
        checkActive()
        val data = connection(url).run {
            try {
                if (responseCode !in 200..299) throw IOException("Playlist unavailable")
                inputStream.use { input ->
                    ByteArrayOutputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Caps a playlist body at 2 shl 20 = 2,097,152 bytes.
                            if (output.size() + read > 2 shl 20) {
                                throw IllegalArgumentException("Playlist too large")
                            }
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                }
            } finally {
                disconnect()
            }
        }
        // A leading byte-order mark is removed before the header check.
        val text = data.toString(Charsets.UTF_8).trimStart('\uFEFF')
        if (!text.startsWith("#EXTM3U")) {
            throw IllegalArgumentException("Not an HLS playlist")
        }
        cache.put(url, text)
        HlsDownloadStore.secret(applicationContext, job, secret)
        return text
    }

    private fun resolve(base: String, path: String) = URI(base).resolve(path.trim()).toString()

    /**
     * Finds key right after ':' or ',' and returns the quoted content, or else the raw text up to
     * the next comma. For example, `#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="aud"` gives "aud"
     * for AUDIO and "800000" for BANDWIDTH.
     */
    private fun attr(line: String, key: String) =
        Regex("(?:[:,])$key=(?:\"([^\"]*)\"|([^,]*))").find(line)
            ?.let { it.groups[1]?.value ?: it.groups[2]?.value }

    private fun range(value: String?): Pair<Long, Long>? {
        if (value == null) return null
        val match = Regex("(\\d+)(?:@(\\d+))?").matchEntire(value)
            ?: throw IllegalArgumentException("Invalid HLS byte range")
        val length = match.groupValues[1].toLong()
        if (length !in 1..(1L shl 30)) {
            throw IllegalArgumentException("Invalid HLS byte range")
        }
        return (match.groups[2]?.value?.toLong() ?: -1L) to length
    }

    /**
     * Streams into name.part and renames it only after validation, so a non-empty target means the
     * file is complete and is skipped on resume.
     */
    private fun asset(url: String, name: String, byteRange: Pair<Long, Long>? = null) {
        checkActive()
        if (++assets > 20_000) {
            throw IllegalArgumentException("Offline package has too many files")
        }
        val target = File(root, name)
        if (target.exists() && target.length() > 0L) {
            bytes += target.length()
            return
        }
        val partial = File(root, "$name.part")
        val http = connection(url)
        try {
            if (byteRange != null) {
                // The end of the range is inclusive: offset 500 with length 1000 requests
                // bytes=500-1499.
                http.setRequestProperty(
                    "Range",
                    "bytes=${byteRange.first}-${byteRange.first + byteRange.second - 1}"
                )
            }
            val status = http.responseCode
            if (byteRange != null) {
                // Only a 206 whose Content-Range starts with "bytes 500-1499/" is accepted. A 200
                // with the whole file fails the job.
                val actual = if (status == 206) http.getHeaderField("Content-Range") else null
                val expected = "bytes ${byteRange.first}-" +
                    "${byteRange.first + byteRange.second - 1}/"
                if (actual?.startsWith(expected) != true) {
                    throw IllegalArgumentException("Server does not support byte-range downloads")
                }
            } else if (status !in 200..299) throw IOException("Segment unavailable")
            var size = 0L
            http.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        // Checked on every 64 KiB buffer, so a stop or storage shortage is seen in
                        // the middle of a file.
                        checkActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read.toLong()
                        bytes += read.toLong()
                        if (size > 1L shl 30) {
                            throw IllegalArgumentException("Media segment too large")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // The body must be non-empty, equal the requested range length, and match
            // Content-Length when the server sends one.
            if (size <= 0L || byteRange != null && size != byteRange.second ||
                http.contentLengthLong >= 0 && size != http.contentLengthLong
            ) {
                throw IllegalArgumentException("Incomplete media segment")
            }
            // An AES-128 key file must be exactly 16 bytes.
            if (name.endsWith(".key") && size != 16L) {
                throw IllegalArgumentException("Invalid AES-128 key")
            }
            checkActive()
            // A failed rename throws IllegalStateException, which doWork handles as a final
            // failure.
            check(partial.renameTo(target))
            HlsDownloadStore.update(applicationContext, job) { it.put("bytes", bytes) }
        } finally {
            http.disconnect()
        }
    }

    /**
     * Downloads a finished (ENDLIST) media playlist and writes a copy to prefix.m3u8 with every
     * URI replaced by a local file name. index is shared by assets and segments, so all names are
     * unique within a prefix.
     */
    private fun media(source: String, prefix: String) {
        val playlist = playlist(source)
        if ("#EXT-X-ENDLIST" !in playlist) {
            throw IllegalArgumentException("Live streams cannot be downloaded")
        }
        if ("#EXT-X-STREAM-INF" in playlist) {
            throw IllegalArgumentException("Nested HLS master is unsupported")
        }
        val output = mutableListOf<String>()
        var index = 0
        var pendingRange: Pair<Long, Long>? = null
        var previousUri = ""
        var expectedOffset = 0L
        playlist.lines().forEach { item ->
            checkActive()
            val line = item.trim()
            if (line.isBlank()) {
                return@forEach
            }
            // A byte range applies only to the next URI line and is cleared there.
            if (line.startsWith("#EXT-X-BYTERANGE:")) {
                pendingRange = range(line.substringAfter(':'))
                return@forEach
            }
            // Low-latency partial-segment tags are dropped; the full segments they belong to are
            // still downloaded.
            if (line.startsWith("#EXT-X-PART:") ||
                line.startsWith("#EXT-X-PRELOAD-HINT:") ||
                line.startsWith("#EXT-X-RENDITION-REPORT:")
            ) return@forEach
            // Maps and AES-128 keys are downloaded as files. Keys with METHOD=NONE are copied
            // unchanged, and other methods or a non-identity KEYFORMAT are rejected.
            if (line.startsWith("#EXT-X-MAP:") || line.startsWith("#EXT-X-KEY:")) {
                if (line.startsWith("#EXT-X-KEY:") && attr(line, "METHOD") == "NONE") {
                    output += line
                    return@forEach
                }
                if (line.startsWith("#EXT-X-KEY:") && (
                        attr(line, "METHOD") != "AES-128" ||
                            attr(line, "KEYFORMAT")?.let { it != "identity" } == true
                        )
                ) {
                    throw IllegalArgumentException("DRM downloads are not supported")
                }
                val uri = attr(line, "URI")
                    ?: throw IllegalArgumentException("HLS asset URL missing")
                // For example, video_asset_0.mp4 for a map or video_asset_1.key for a key.
                val name = "${prefix}_asset_${index++}.${if (line.startsWith("#EXT-X-KEY:")) "key" else "mp4"}"
                // A map range with no offset starts at 0. The BYTERANGE attribute is removed
                // because the local file holds only that range.
                val range = range(attr(line, "BYTERANGE"))?.let {
                    it.first.coerceAtLeast(0L) to it.second
                }
                asset(resolve(source, uri), name, range)
                output += line
                    .replace(Regex("URI=\"[^\"]+\""), "URI=\"$name\"")
                    .replace(Regex(",?BYTERANGE=\"[^\"]+\""), "")
            } else if (line.startsWith("#")) output += line
            else {
                val url = resolve(source, line)
                // A byte range without offset continues right after the previous range of the same file.
                val range = pendingRange?.let { value ->
                    if (value.first < 0 && url != previousUri && expectedOffset != 0L) {
                        throw IllegalArgumentException("Invalid implicit byte range")
                    }
                    (if (value.first >= 0) value.first else expectedOffset) to value.second
                }
                if (range != null) {
                    expectedOffset = range.first + range.second
                    previousUri = url
                }
                pendingRange = null
                // Takes the extension from the raw line and ignores any query, so "seg1.ts?x=1"
                // gives "ts". A line without an extension gives an empty suffix.
                val suffix = Regex(
                    "\\.([a-z0-9]+)(?:\\?.*)?$",
                    RegexOption.IGNORE_CASE
                ).find(line)?.groupValues?.get(1).orEmpty()
                val name = "${prefix}_segment_${index++}.$suffix"
                asset(url, name, range)
                output += name
            }
        }
        // index counts maps and keys as well as segments.
        if (index <= 0) {
            throw IllegalArgumentException("HLS playlist is empty")
        }
        checkActive()
        File(root, prefix + ".m3u8").writeText(output.joinToString("\n") + "\n")
    }

    /**
     * The notification channel exists only from API 26. The Cancel action sends WorkManager's
     * cancel intent for this worker's id, which ends in a stop with the app-cancel reason.
     */
    private fun foreground(title: String): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("ph-downloads", "Video downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, "ph-downloads")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText("Prinevel is saving this video for offline viewing")
            .setOngoing(true)
            .addAction(
                android.R.drawable.ic_delete, "Cancel",
                WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
            )
            .build()
        // Clears the sign bit so the id is non-negative, e.g. a hash of -5 becomes 2147483643.
        val notificationId = job.hashCode() and Int.MAX_VALUE
        // From API 29 the foreground service is declared as data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(notificationId, notification)
    }
}
