// Stand-in for the Unity Ads SDK's metadata (an ad service that is not served here): values set are
// kept on commit in the SharedPreferences named PREFS_NAME, where a caller can read them.
package com.unity3d.ads.metadata

import android.content.Context

open class MetaData(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  private val values = mutableMapOf<String, Any?>()

  fun set(key: String, value: Any?) {
    values[key] = value
  }

  fun commit() {
    val editor = prefs.edit()
    values.forEach { (key, value) -> if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value?.toString()) }
    editor.apply()
    values.clear()
  }

  companion object {
    const val PREFS_NAME = "unityads.metadata"
  }
}

class PlayerMetaData(context: Context) : MetaData(context) {
  fun setServerId(serverId: String) = set(SERVER_ID, serverId)

  companion object {
    const val SERVER_ID = "player.server_id"
  }
}
