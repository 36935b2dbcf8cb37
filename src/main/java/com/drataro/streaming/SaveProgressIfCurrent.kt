/*
 * Saves playback progress only while the sign-in and viewer generation counters still match the
 * values captured when the save was scheduled.
 */
package com.drataro.streaming

// Skips the save when the sign-in or the viewer changed since it was scheduled.
internal suspend fun saveProgressIfCurrent(
    authGeneration: Int,
    viewerGeneration: Int,
    item: PlaybackItem,
    positionMilliseconds: Long,
    durationMilliseconds: Long,
    completed: Boolean,
) {
    if (authGeneration != DrataroRepository.authGeneration ||
        viewerGeneration != DrataroRepository.viewerGeneration
    ) return
    // Both counters matched, so the save goes ahead with the arguments unchanged.
    DrataroRepository.saveProgress(item, positionMilliseconds, durationMilliseconds, completed)
}
