/*
 * Stages an update APK: stageVerifiedApk streams it into a file in the given directory, counting
 * the bytes for progress and refusing more than the release declares, then checks the size and
 * SHA-256 against the release and hands the file to the archive check. verifyUpdateSigners accepts
 * the archive only when it and the installed app each have the one signer whose digest is the
 * installed certificate.
 */
package com.drataro.streaming

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

fun stageVerifiedApk(
    release: AppRelease,
    directory: File,
    source: InputStream,
    checkActive: () -> Unit,
    progress: (Long) -> Unit,
    verify: (File) -> Unit,
): File {
    directory.mkdirs()
    val file = File.createTempFile("update-${release.versionCode}-", ".apk", directory)
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        file.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkActive()
                val count = source.read(buffer)
                if (count < 0) break
                total += count
                if (total > release.bytes) throw UpdateTransferException(UpdateProblem.SIZE)
                digest.update(buffer, 0, count)
                output.write(buffer, 0, count)
                progress(total)
            }
        }
        if (total != release.bytes) throw UpdateTransferException(UpdateProblem.SIZE)
        if (!hex(digest.digest()).equals(release.sha256, ignoreCase = true)) throw UpdateTransferException(UpdateProblem.CHECKSUM)
        verify(file)
        return file
    } catch (error: Throwable) {
        file.delete()
        throw error
    }
}

fun verifyUpdateSigners(
    archiveSigners: List<ByteArray>?,
    archiveSignatures: List<ByteArray>?,
    installedSigners: List<ByteArray>?,
    installedSignatures: List<ByteArray>?,
    certificate: String,
) {
    // signingInfo is the current form; the older signatures field stands in where it is absent.
    val archive = (archiveSigners ?: archiveSignatures).orEmpty().map { hex(MessageDigest.getInstance("SHA-256").digest(it)) }
    val installed = (installedSigners ?: installedSignatures).orEmpty().map { hex(MessageDigest.getInstance("SHA-256").digest(it)) }
    if (archive != listOf(certificate) || installed != listOf(certificate)) throw UpdateTransferException(UpdateProblem.SIGNER)
}

private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
