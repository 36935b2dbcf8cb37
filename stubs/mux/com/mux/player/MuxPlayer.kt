/*
 * Stand-in for Mux's Android player class com.mux.player.MuxPlayer (no registry here serves it):
 * own code with only the members the app calls. It is a Media3 Player that hands every call on to
 * an ExoPlayer built from the settings given to applyExoConfig.
 */
package com.mux.player

import android.content.Context
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer

class MuxPlayer private constructor(player: ExoPlayer) : ForwardingPlayer(player) {
    class Builder(context: Context) {
        private val exo = ExoPlayer.Builder(context)

        /** Applies [config] to the ExoPlayer.Builder the player is built from. */
        fun applyExoConfig(config: (ExoPlayer.Builder) -> Unit): Builder = apply { config(exo) }

        fun build(): MuxPlayer = MuxPlayer(exo.build())
    }
}
