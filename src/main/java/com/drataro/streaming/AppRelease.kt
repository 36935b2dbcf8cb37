/*
 * The release that the update API describes, and validate, which accepts it only for this package,
 * with its APK on the update API's own host over HTTPS, newer than the installed version, within
 * the device's SDK and signed by the installed app's certificate.
 */
package com.drataro.streaming

import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    /** The APK's exact size in bytes. */
    val bytes: Long,
    /** Lowercase hex SHA-256 of the APK. */
    val sha256: String,
    val minSdk: Int,
    /** Lowercase hex SHA-256 of the signing certificate, as AppUpdates.updateCertificate gives it. */
    val certificateSha256: String,
)

fun validate(release: AppRelease, packageName: String, apiUrl: String, installedVersion: Long, sdk: Int, certificate: String): Boolean {
    val apk = runCatching { URL(release.apkUrl) }.getOrNull() ?: return false
    val api = URL(apiUrl)
    return release.packageName == packageName &&
        apk.protocol == "https" && apk.host.equals(api.host, ignoreCase = true) &&
        (apk.port.takeIf { it != -1 } ?: apk.defaultPort) == (api.port.takeIf { it != -1 } ?: api.defaultPort) &&
        release.versionCode > installedVersion &&
        release.minSdk <= sdk &&
        release.certificateSha256 == certificate
}
