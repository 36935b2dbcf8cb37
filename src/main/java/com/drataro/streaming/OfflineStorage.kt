/*
 * Where offline imports are kept and which account they belong to: every import id has its own
 * directory under one parent in the app's files, and the account subject is the SHA-256 of the
 * account's trimmed, lower-case e-mail (empty with no account), so the offline page can tell the
 * accounts' downloads apart without being handed the e-mail.
 */
package com.drataro.streaming

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/** The directory of import [id]; ids other than 1 to 160 letters, digits, '_' or '-' are refused. */
fun offlinePlaybackDirectory(context: Context, id: String): File {
    require(id.matches(Regex("[A-Za-z0-9_-]{1,160}")))
    return File(File(context.filesDir, "offline-playback"), id)
}

fun offlineAccountSubject(email: String): String {
    val account = email.trim().lowercase(Locale.ROOT)
    if (account.isEmpty()) return ""
    return MessageDigest.getInstance("SHA-256").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
}
