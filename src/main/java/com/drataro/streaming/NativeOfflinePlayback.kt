/*
 * Receives JSON commands from the offline imports web page and turns them into a staged file
 * import followed by a native player launch. Messages arrive through an origin-restricted web
 * message listener or, failing that, an injected message port, then pass through receive into
 * accept on the IO dispatcher. accept streams base64 chunks into a per-request directory,
 * validates the playlists and writes ready.json, and receive starts MuxPlayerActivity when accept
 * returns a request. The mutable fields describe the one import in progress, so "begin" must come
 * before "append", and "prepare" or "play" must follow with the same id.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

// Bridges the /offline/ imports page to the native player. Where supported,
// androidx.webkit's addWebMessageListener restricts messages to the allowed origin.
class NativeOfflinePlayback(
    private val context: Context,
    private val scope: LifecycleCoroutineScope,
) {
    /**
     * Staging directory set by "begin"; "append", "prepare" and "play" require the message's id to
     * map to this same directory, and it is nulled once a ready set is written.
     */
    private var directory: File? = null
    /**
     * Name of the file currently receiving chunks; sending a different name resets offset to zero.
     */
    private var activeFile: String? = null
    private var offset = 0L
    /**
     * Total decoded bytes across all files since "begin", capped at 2 GiB.
     */
    private var bytesCopied = 0L

    // In-flight guard (raised BEFORE launching work): a second message while one
    // is being processed is refused so a player can never be launched twice for
    // one import.
    private var transferring = false

    /**
     * Re-evaluated on every read; install and connectLegacyPage test it in opposite senses, so
     * only one of the two message paths is ever set up.
     */
    private val hasOriginListener
        get() = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * Registers the listener as DrataroNativeOffline for the https form of the origin's host; the
     * callback also drops subframe messages and messages from a different host.
     */
    fun install(web: WebView, origin: Uri) {
        if (!hasOriginListener) return
        WebViewCompat.addWebMessageListener(
            web, "DrataroNativeOffline", setOf("https://${origin.host}"),
        ) { view, message, sender, isMainFrame, reply ->
            if (!isMainFrame || sender.host != origin.host) return@addWebMessageListener
            // The page may have navigated since install, so the /offline/ path is checked again
            // for every message.
            if (Uri.parse(view.url.orEmpty()).path != "/offline/") return@addWebMessageListener
            receive(message.data.orEmpty(), reply::postMessage)
        }
    }

    // Fallback when WEB_MESSAGE_LISTENER is unsupported: inject one transferable
    // port from the page once it is committed to /offline/ on the allowed origin.
    private var legacyPort: WebMessagePort? = null

    /**
     * Does nothing unless the WebView currently shows https on the origin's host, on the default
     * port, at exactly /offline/.
     */
    fun connectLegacyPage(web: WebView, origin: Uri) {
        if (hasOriginListener) return
        val page = Uri.parse(web.url.orEmpty())
        if (page.scheme != "https" || page.host != origin.host ||
            (page.port != -1 && page.port != 443) || page.path != "/offline/"
        ) return
        // Closes any earlier native port, so only the newest channel stays live; the callbacks
        // below compare against legacyPort to silence a superseded one.
        legacyPort?.close()
        // The first port stays native and receives page messages; the second is handed to the
        // page.
        val channel = web.createWebMessageChannel(); val port = channel[0]; val toPage = channel[1]
        legacyPort = port
        port.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(port: WebMessagePort, message: WebMessage) {
                if (Uri.parse(web.url.orEmpty()).path != "/offline/") return
                receive(message.data.orEmpty()) { response ->
                    if (legacyPort == port) port.postMessage(WebMessage(response))
                }
            }
        })
        // The script makes the page adopt the first port posted with the marker string as
        // window.DrataroNativeOffline and start it; evaluateJavascript reports the returned true as
        // the string "true".
        web.evaluateJavascript(
            """(() => {
    window.addEventListener('message', event => {
        if (event.data !== 'drataro-offline-native-port' || !event.ports[0]) return;
        window.DrataroNativeOffline = event.ports[0];
        window.DrataroNativeOffline.start();
    });
    return true;
})()""".trimIndent(),
        ) { injected ->
            if (injected == "true" && legacyPort == port) {
                // The origin is passed as the target origin, so the port is delivered only while
                // the page is still on that origin.
                web.postWebMessage(
                    WebMessage("drataro-offline-native-port", arrayOf(toPage)), origin,
                )
            } else {
                // The page-side port is closed if injection failed or a newer connection replaced
                // this one.
                toPage.close()
            }
        }
    }

    private fun receive(data: String, reply: (String) -> Unit) {
        // A message arriving while another is still being processed is answered with "error" at
        // once.
        if (transferring) { reply("error"); return }
        transferring = true
        // Runs in the lifecycle scope; the finally block lowers the guard even when the work fails
        // or is cancelled.
        scope.launch {
            // try/finally (not runCatching): runCatching swallows
            // CancellationException and would break lifecycle cancellation.
            var status = "error"
            try {
                val request = JSONObject(data)
                // accept throws on any invalid field or failed check, which leaves status as
                // "error".
                val launch = withContext(Dispatchers.IO) { accept(request) }
                // Only "play" and "open" return a request; every other action just answers "ok".
                if (launch != null) context.startActivity(
                    Intent(context, MuxPlayerActivity::class.java).putExtra(
                        "playback",
                        drataroJson.encodeToString(launch),
                    ),
                )
                status = "ok"
            } catch (exc: CancellationException) {
                // Rethrown so cancellation proceeds; no reply is posted in that case.
                throw exc
            } catch (_: Exception) {
                // status stays "error"; message deliberately discarded.
            } finally {
                transferring = false
            }
            // A failure while posting the reply, such as a closed port, is ignored.
            runCatching { reply(status) }
        }
    }

    /**
     * Every action's directory is derived from the message id through offlinePlaybackDirectory,
     * and each action either returns the request to launch or null.
     */
    private fun accept(message: JSONObject): PlaybackRequest? {
        val requestId = message.getString("id")
        val dir = offlinePlaybackDirectory(context, requestId)
        return when (message.getString("action")) {
            "begin" -> {
                val account =
                    DrataroRepository.session.value.account
                        ?.email.orEmpty()
                // "begin" needs a signed-in account; its subject and expiry are checked only when
                // a subject is sent.
                require(account.isNotBlank())
                if (message.has("subject")) accountFor(message)
                // Any earlier unfinished import is abandoned.
                directory?.deleteRecursively()
                // Drop every prepared set that is incomplete, expired, or a
                // DIFFERENT account's, and then require a clean slate so a
                // stale/foreign ready set can never be played by this import.
                dir.parentFile?.listFiles()?.forEach {
                    // readReady yields null for a missing or unreadable ready.json, so
                    // half-imported siblings are removed along with expired ones and those
                    // prepared for another email.
                    val prepared = readReady(it)?.offline
                    if (prepared == null || prepared.expiresAt <= System.currentTimeMillis() ||
                        !prepared.email.equals(account, ignoreCase = true)
                    ) {
                        it.deleteRecursively()
                    }
                }
                // This id's own directory is always wiped, even if it held a valid set for this
                // account.
                dir.deleteRecursively()
                check(dir.mkdirs())
                directory = dir
                activeFile = null
                bytesCopied = 0L
                null
            }
            "append" -> {
                check(directory == dir)
                val name = message.getString("name")
                // Only word characters, dots and hyphens, 1 to 100 long, excluding "." and "..",
                // so the target cannot leave the directory.
                require(name.matches(Regex("[\\w.-]{1,100}")) && name !in setOf(".", ".."))
                val encoded = message.getString("bytes")
                // 349,528 base64 characters decode to at most 262,146 bytes, just over 256 KiB per
                // chunk.
                require(encoded.length <= 349_528)
                val bytes = Base64.decode(encoded, Base64.NO_WRAP)
                if (activeFile != name) { activeFile = name; offset = 0L }
                val target = File(dir, name)
                // Chunks must arrive in order: for a file already holding 1,000 bytes, the next
                // chunk must state offset 1000. Returning to an earlier file restarts offset at
                // zero, so it fails unless that file is empty.
                require(message.getLong("offset") == offset && offset == target.length())
                require(bytesCopied + bytes.size <= 2L * 1024 * 1024 * 1024)
                target.appendBytes(bytes)
                bytesCopied += bytes.size
                offset += bytes.size
                null
            }
            // `ready` and `open` verify the already prepared set and write nothing.
            // `prepare` and `play` validate the imported files and write ready.json.
            "prepare", "ready", "play", "open" -> {
                // All four actions require the subject to match the signed-in account and
                // expiresAt to be in the future.
                val account = accountFor(message)
                val ready = readReady(dir)
                // "ready" and "open" accept only a stored set for the same email, with the exact
                // same expiresAt and an existing entry file.
                if (message.getString("action") in setOf("ready", "open")) {
                    val offline = requireNotNull(ready?.offline)
                    require(offline.email.equals(account, ignoreCase = true) &&
                        offline.expiresAt == message.getLong("expiresAt") &&
                        File(dir, offline.entry).isFile
                    )
                    // `open` plays the PREPARED entry WITHOUT creating a new ready
                    // snapshot.
                    return if (message.getString("action") == "open") ready else null
                }
                // "prepare" and "play" need an active import started for this same id.
                check(directory == dir)
                val entry = message.getString("entry")
                require(entry.matches(Regex("[\\w-]+\\.m3u8")) && File(dir, entry).isFile)
                // Validate every variant and key URI (named, contained, and a
                // hostile master rejected) before the player can open anything.
                dir.listFiles().orEmpty().filter { it.extension == "m3u8" }.forEach { playlist ->
                    require(playlist.length() <= 4_194_304L)
                    playlist.useLines { lines ->
                        lines.forEach { raw ->
                            val line = raw.trim()
                            // Plain lines count as URIs; tag lines contribute each URI="..."
                            // attribute, so a key line with URI="f3.bin" must name an existing
                            // f3.bin.
                            val uris = when {
                                line.isBlank() -> emptyList()
                                !line.startsWith("#") -> listOf(line)
                                else -> Regex("URI=\"([^\"]+)\"").findAll(line)
                                    .map { it.groupValues[1] }.toList()
                            }
                            uris.forEach { uri ->
                                require(uri.matches(Regex("f[0-9]+\\.(m3u8|bin|vtt)")) &&
                                    File(dir, uri).isFile
                                )
                            }
                        }
                    }
                }
                val expiresAt = message.getLong("expiresAt")
                require(expiresAt > System.currentTimeMillis())
                // A subtitle whose url is malformed or absent from the directory is dropped rather
                // than failing the request.
                val subtitles = message.optJSONArray("subtitles")?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        val track = array.getJSONObject(index)
                        val url = track.optString("url")
                        if (!url.matches(Regex("[\\w-]+\\.vtt")) ||
                            !File(dir, url).isFile
                        ) return@mapNotNull null
                        SubtitleTrack(name = track.optString("name", "Legenda"),
                            languageCode = track.optString("languageCode"), url = url)
                    }
                }.orEmpty()
                val entityType = message.optString("entityType", "feature")
                // entityId falls back to the request id when blank.
                val item = PlaybackItem(id = message.optString("entityId").ifBlank {
                    requestId
                }, mediaType = entityType,
                    titleSlug = message.optString("titleSlug"),
                    seriesTitle = message.optString("title"),
                    label = message.getString("label"),
                    season = message.optInt("seasonNumber"),
                    number = message.optInt("episodeNumber"),
                    video = Video(video_provider = "mux",
                        video_id = message.getString("videoKey").removePrefix("mux:")),
                    episode = entityType == "episode")
                // The bumper is enabled only when named bumper.mp4 and the file holds between 1
                // byte and 32 MiB.
                val bumper = message.optString("bumper") == "bumper.mp4" &&
                    File(dir, "bumper.mp4").let { file ->
                        file.isFile && file.length() in 1L..(32L * 1024 * 1024)
                    }
                val offline = OfflinePlayback(directory = requestId,
                    entry = entry, expiresAt = expiresAt, email = account,
                    subtitles = subtitles, hasBumper = bumper)
                val launch = PlaybackRequest(listOf(item), offline = offline)
                // Written to a temporary file and then renamed, so readReady never parses a
                // half-written ready.json; a failed rename makes the action fail.
                File(dir, "ready.tmp")
                    .writeText(drataroJson.encodeToString(launch))
                check(File(dir, "ready.tmp").renameTo(File(dir, "ready.json")))
                // Clearing directory keeps the prepared set from being deleted by a later clear;
                // "begin" still keeps it only if it is valid for the same account.
                directory = null
                if (message.getString("action") == "play") launch else null
            }
            "cancel" -> {
                // Drops whatever import is in progress, whatever the message's id.
                clear()
                null
            }
            "remove" -> {
                // Deletes the active import through clear, or otherwise this id's directory,
                // including a prepared set.
                if (directory == dir) clear() else dir.deleteRecursively()
                null
            }
            else -> error("Operação inválida.")
        }
    }

    /**
     * Throws unless someone is signed in, the message's subject equals offlineAccountSubject of
     * that email, and expiresAt lies in the future; returns the email.
     */
    private fun accountFor(message: JSONObject): String {
        val account =
            DrataroRepository.session.value
                .account?.email.orEmpty()
        require(account.isNotBlank() &&
            offlineAccountSubject(account) == message.getString("subject"))
        require(message.getLong("expiresAt") > System.currentTimeMillis())
        return account
    }

    /**
     * Any read or decode failure yields null.
     */
    private fun readReady(target: File) = runCatching {
        drataroJson.decodeFromString<PlaybackRequest>(File(target, "ready.json").readText())
    }.getOrNull()

    /**
     * Closes the legacy channel and discards the unfinished import; prepared sets stay on disk.
     */
    fun close() {
        legacyPort?.close()
        legacyPort = null
        // Drops any unfinished import directory.
        clear()
    }

    /**
     * Touches only the staging directory of the current import.
     */
    private fun clear() {
        directory?.deleteRecursively()
        directory = null
    }
}
