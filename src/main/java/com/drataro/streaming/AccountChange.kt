/*
 * Enumerates account changes, each pairing a lowercase path string with a Portuguese label.
 */
package com.drataro.streaming

enum class AccountChange(val path: String, val label: String) {
    Profile("profile", "Editar dados da conta"),
    Email("email", "Alterar e-mail"),
    Password("password", "Alterar senha")
}
