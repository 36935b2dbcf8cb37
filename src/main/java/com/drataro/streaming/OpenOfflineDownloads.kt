/*
 * Opens the offline downloads page. With an item, its type ("episode" for an episode, otherwise
 * its media type) and id go along as the "type" and "id" extras, so the page opens on that item;
 * without one the plain list opens.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent

internal fun openOfflineDownloads(context: Context, item: PlaybackItem?) {
    val intent = Intent(context, OfflineDownloadsActivity::class.java)
    if (item != null) {
        intent.putExtra("type", if (item.episode) "episode" else item.mediaType).putExtra("id", item.id)
    }
    context.startActivity(intent)
}
