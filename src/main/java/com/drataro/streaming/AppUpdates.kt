/*
 * Runs an in-app update flow. checkForUpdate fetches a small JSON release from an endpoint chosen
 * by the installed signer's digest, validates it and publishes the result through state. download
 * streams the APK into the cache via stageVerifiedApk, reporting progress and checking the archive
 * before marking it ready. install hands the ready file to the system installer. initialize must
 * run first because every step reads app, and each step replaces state wholesale, so nothing from
 * the previous state carries over.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

object AppUpdates {
    private const val UPDATE_API_URL = "https://preview.streaming.example/"
    /**
     * The archive's version code must be greater than this, and it is also passed to validate.
     */
    private const val INSTALLED_VERSION = 59L

    lateinit var app:Context
    val state=MutableStateFlow(UpdateState())
    /**
     * checking blocks a second check while one runs; downloading blocks checks, a second download
     * and dismiss.
     */
    private var checking=false
    private var downloading=false
    /**
     * Selects the test endpoint and is accepted only under the preview package name;
     * parallelCertificate plays the same role for the parallel package.
     */
    internal val testCertificate = "fce57ad1f8449fc18d9cc0b186edb53b6ceab50ba57cbde16ff250a82c397eb8"
    internal val parallelCertificate = "a4c55013166962bef62db68eba3ce809f9671c00cd079ce3bac12cb5910162f5"

    // SHA-256 of the single installed signer; only accepted for the matching build flavour.
    @Suppress("DEPRECATION")
    internal fun updateCertificate():String {
        // Both signing forms are requested so the older signatures field can stand in when
        // signingInfo is absent.
        val flags=(if (Build.VERSION.SDK_INT>=28) PackageManager.GET_SIGNING_CERTIFICATES else 0) or PackageManager.GET_SIGNATURES
        val info=app.packageManager.getPackageInfo(app.packageName,flags)
        val signers=if (Build.VERSION.SDK_INT>=28) info.signingInfo?.apkContentsSigners ?: info.signatures else info.signatures
        // singleOrNull throws unless there is exactly one signer, so an empty list or several
        // signers fail.
        val signature=signers?.singleOrNull() ?: error("Assinatura instalada indisponível.")
        // Lowercase two-digit hex pairs, so the digest compares as text with the constants.
        val certificate=MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // If the digest fits none of the allowed digest and package pairs, check throws
        // IllegalStateException, which manual checks report as a generic failure.
        check(certificate=="a470d0ea5e53efe036aff1b0d79e249165268dfc65a2dbc9efe4fb70e03a3b7f"||certificate==testCertificate&&app.packageName=="com.drataro.streaming.preview"||certificate==parallelCertificate&&app.packageName=="com.drataro.streaming.preview.paralelo")
        return certificate
    }

    fun initialize(context:Context) { app=context.applicationContext }

    private fun prefs():SharedPreferences = app.getSharedPreferences("drataro-updates",Context.MODE_PRIVATE)

    /**
     * Redirects are not followed, so a 3xx code reaches the error branches. fresh shortens the
     * read timeout from 60 s to 20 s and asks caches not to serve stale data.
     */
    internal fun connection(url:String, fresh:Boolean=false):HttpsURLConnection = (URL(url).openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects=false
        connectTimeout=20_000
        readTimeout=if (fresh) 20_000 else 60_000
        setRequestProperty("Accept-Encoding","identity")
        if (fresh) setRequestProperty("Cache-Control","no-cache")
    }

    suspend fun checkForUpdate(manual:Boolean=false) {
        // A ready file also suppresses checks, so a finished download stays offered until state is
        // reset.
        if (checking||downloading||state.value.ready!=null) return
        checking=true
        if (manual) state.value=UpdateState(checking=true)
        // Cancellation is rethrown so the coroutine still stops. Other failures are shown only on
        // manual checks, and checking is cleared in every case.
        try {
            val release=withContext(Dispatchers.IO) {
                val certificate=updateCertificate()
                val path=when(certificate) { parallelCertificate -> "api/app/android/parallel/latest"; testCertificate -> "api/app/android/test/latest"; else -> "api/app/android/latest" }
                val connection=connection(BuildEnv.route(UPDATE_API_URL)+path,true)
                try {
                    when(connection.responseCode) {
                        // 204 means no release, so the result is null and treated as not
                        // available.
                        204 -> null
                        200 -> {
                            // Reads at most a little beyond 32 KiB so oversized responses can be rejected.
                            val body=connection.inputStream.use { stream ->
                                val output=ByteArrayOutputStream()
                                val bytes=ByteArray(4096)
                                while (output.size()<=32_768) {
                                    val count=stream.read(bytes)
                                    if (count<0) break
                                    output.write(bytes,0,count)
                                }
                                output.toByteArray()
                            }
                            // After eight full 4096-byte reads the buffer holds 32 768 bytes and
                            // the loop runs once more, reaching 36 864 bytes; a body that large
                            // fails here instead of being parsed.
                            check(body.size<=32_768) { "Resposta de atualização inválida." }
                            drataroJson.decodeFromString<AppRelease>(String(body,Charsets.UTF_8))
                        }
                        else -> error("Não foi possível verificar atualizações.")
                    }
                } finally { connection.disconnect() }
            }
            val available=release!=null&&validate(release,app.packageName,BuildEnv.route(UPDATE_API_URL),INSTALLED_VERSION,Build.VERSION.SDK_INT,updateCertificate())
            // The default of -1 means nothing is dismissed. With 60 dismissed, a background check
            // finding release 60 gives an empty state, while release 61 or any manual check offers
            // it.
            state.value=when { !available -> if (manual) UpdateState(message="Você está usando a versão mais recente disponível para este dispositivo.") else UpdateState(); manual||prefs().getLong("dismissed",-1)!=release?.versionCode -> UpdateState(release); else -> UpdateState() }
        } catch (error:CancellationException) { throw error } catch (_:Exception) { if (manual) state.value=UpdateState(message="Não foi possível verificar atualizações. Tente novamente mais tarde.") } finally { checking=false }
    }

    /**
     * The offered version is remembered so background checks skip it. The call is ignored
     * mid-download so the progress state is kept.
     */
    fun dismiss() { if (downloading) return; state.value.release?.let { prefs().edit().putLong("dismissed",it.versionCode).apply() }; state.value=UpdateState() }

    suspend fun download() {
        // The release is captured up front, so later state writes don't change what is downloaded.
        val release=state.value.release?:return
        if (downloading) return
        downloading=true
        state.value=UpdateState(release,downloading=true)
        // Cancellation resets state and rethrows. Other errors become a message through
        // updateFailureMessage, and downloading is cleared either way.
        try {
            val file=withContext(Dispatchers.IO) {
                // The release is checked again with the same inputs as checkForUpdate before any
                // bytes are fetched.
                check(validate(release,app.packageName,BuildEnv.route(UPDATE_API_URL),INSTALLED_VERSION,Build.VERSION.SDK_INT,updateCertificate()))
                val directory=File(app.cacheDir,"updates")
                val connection=connection(release.apkUrl)
                try {
                    // Since connection follows no redirects, a redirect also counts as
                    // unavailable.
                    if (connection.responseCode!=200) throw UpdateTransferException(UpdateProblem.UNAVAILABLE)
                    connection.inputStream.use { source ->
                        stageVerifiedApk(release,directory,source,{ ensureActive() },{ state.value=UpdateState(release,downloading=true,transferredBytes=it) }) { archive ->
                            state.value=UpdateState(release,downloading=true,transferredBytes=release.bytes,verifying=true)
                            verifyArchive(archive,release)
                        }
                    }
                } finally { connection.disconnect() }
            }
            state.value=UpdateState(release,ready=file)
        } catch (error:CancellationException) { state.value=UpdateState(); throw error } catch (error:Exception) { state.value=UpdateState(message=updateFailureMessage(error)) } finally { downloading=false }
    }

    /**
     * Rejects the staged APK unless its package matches, its version equals the release's and
     * exceeds the installed one, and verifyUpdateSigners accepts its signers against the installed
     * app's. With release 60 and installed 59, archive 60 passes, while archive 59 or 61 fails
     * with VERSION.
     */
    internal fun verifyArchive(file:File,release:AppRelease) {
        @Suppress("DEPRECATION") val flags=(if (Build.VERSION.SDK_INT>=28) PackageManager.GET_SIGNING_CERTIFICATES else 0) or PackageManager.GET_SIGNATURES
        val archive=app.packageManager.getPackageArchiveInfo(file.absolutePath,flags)?:throw UpdateTransferException(UpdateProblem.ARCHIVE)
        if (archive.packageName!=app.packageName) throw UpdateTransferException(UpdateProblem.PACKAGE)
        val archiveVersion=if (Build.VERSION.SDK_INT>=28) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        if (archiveVersion!=release.versionCode||archiveVersion<=INSTALLED_VERSION) throw UpdateTransferException(UpdateProblem.VERSION)
        val installed=app.packageManager.getPackageInfo(app.packageName,flags)
        // Each signer form goes in as raw bytes or null for both archive and installed app, along
        // with the installed digest.
        @Suppress("DEPRECATION") verifyUpdateSigners(archive.let { if (Build.VERSION.SDK_INT>=28) it.signingInfo?.apkContentsSigners else null }?.map { it.toByteArray() },archive.signatures?.map { it.toByteArray() },installed.let { if (Build.VERSION.SDK_INT>=28) it.signingInfo?.apkContentsSigners else null }?.map { it.toByteArray() },installed.signatures?.map { it.toByteArray() },updateCertificate())
    }

    fun install(context:Context) {
        val file=state.value.ready?:return
        // The cache file can vanish after the download, so the user is told to check again.
        if (!file.isFile) { state.value=UpdateState(message="O arquivo não está mais disponível. Verifique a atualização novamente."); return }
        try {
            // Without permission to install from this app, only the settings page for this package
            // opens, and install must be called again afterwards.
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:${context.packageName}")))
                return
            }
            // The installer reads the cache file only through this FileProvider authority and the
            // read grant.
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context,"${context.packageName}.updates",file),"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_:Exception) { state.value=UpdateState(message="Não foi possível abrir o instalador. Você pode baixar a versão pela página Download.") }
    }
}
