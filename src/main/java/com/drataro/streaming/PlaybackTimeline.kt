/*
 * Maps the separate intro and episode positions onto one continuous session timeline and back
 * again. position() adds introMs only while the episode plays, and seek() reverses that split.
 * Both methods read only the two durations held by this immutable value, so a timeline whose
 * durations are still 0 simply skips clamping.
 */
package com.drataro.streaming

// Linha do tempo unificada da reprodução quando a sessão tem uma vinheta/intro.
//
// Na sessão de dois itens (intro + episódio), a posição/duração chega por item.
// Esta classe converte a posição do item ativo em posição UNIFICADA
// (0 = início da intro, introMs + episodeMs = duração total) e traduz um seek
// nessa escala de volta para (item, posição dentro do item).
data class PlaybackTimeline(
    // Duração da intro. 0 quando a sessão não tem intro (ou ainda desconhecida).
    val introMs: Long = 0L,
    // Duração do episódio, em ms. 0 enquanto desconhecida.
    val episodeMs: Long = 0L,
) {
    // Duração total unificada da sessão.
    val duration: Long get() = introMs + episodeMs

    // Posição unificada a partir da posição do item ativo.
    //   - intro ativa:    posição crua da intro (começa em 0);
    //   - episódio ativo: posição crua + introMs (o episódio parte do fim da intro).
    fun position(itemPosition: Long, playingIntro: Boolean): Long =
        itemPosition + if (playingIntro) 0L else introMs

    // Traduz um seek (na posição unificada) em (índice do item, posição no item).
    //   - intro com duração conhecida e seek >= introMs: item 1 na posição menos a intro;
    //   - caso contrário: item 0 na posição pedida, limitada à duração da intro.
    // Sem intro, o único item (0) recebe a posição pedida limitada à duração do episódio.
    fun seek(position: Long, hasIntro: Boolean): Pair<Int, Long> {
        // Negative seeks are pinned to 0 before any item is chosen, so seek(-100, true) lands at
        // the start of item 0.
        val target = position.coerceAtLeast(0L)
        // With no intro, item 0 is the episode itself, so the episode duration bounds the
        // position.
        if (!hasIntro) return 0 to clamp(target, episodeMs)
        // If introMs is still 0, every seek stays on item 0 unclamped, because clamp ignores a
        // zero duration.
        return if (introMs != 0L && target >= introMs) {
            // Example: introMs 5000, episodeMs 60000, seek(7000, true) gives (1, 2000), and
            // seek(70000, true) gives (1, 60000).
            1 to clamp(target - introMs, episodeMs)
        } else {
            // Example: introMs 5000, seek(3000, true) gives (0, 3000).
            0 to clamp(target, introMs)
        }
    }

    // Limita a posição à duração do item quando ela é conhecida (> 0).
    private fun clamp(
        position: Long,
        duration: Long,
    ): Long = if (duration > 0L) position.coerceAtMost(duration) else position
}
