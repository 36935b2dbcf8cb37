/*
 * Why an update download was refused, the exception that carries it, and the Portuguese message
 * that AppUpdates shows for any download failure.
 */
package com.drataro.streaming

import java.io.IOException

enum class UpdateProblem { UNAVAILABLE, SIZE, CHECKSUM, ARCHIVE, PACKAGE, VERSION, SIGNER }

class UpdateTransferException(val problem: UpdateProblem) : Exception(problem.name)

fun updateFailureMessage(error: Exception): String = when ((error as? UpdateTransferException)?.problem) {
    UpdateProblem.UNAVAILABLE -> "A atualização não está disponível agora. Tente novamente mais tarde."
    UpdateProblem.SIZE, UpdateProblem.CHECKSUM -> "O arquivo da atualização chegou incompleto ou corrompido. Tente baixar novamente."
    UpdateProblem.ARCHIVE, UpdateProblem.PACKAGE, UpdateProblem.VERSION, UpdateProblem.SIGNER ->
        "O arquivo baixado não é uma atualização válida deste app. Você pode baixar a versão pela página Download."
    null -> if (error is IOException) "Não foi possível baixar a atualização. Verifique sua conexão e tente novamente."
        else "Não foi possível verificar atualizações. Tente novamente mais tarde."
}
