/*
 * Reads and writes single values in the app's default shared preferences, keyed by the name of a
 * Cmd constant. Each getter returns its type's default (empty string, false or 0) when the context
 * is null or the key is absent, and each setter does nothing on a null context.
 */
package com.valnetor.webhard.android.utils

import android.content.Context
import android.preference.PreferenceManager

object SettingsStore {
	/**
	 * The constant names are the stored keys, so renaming a constant leaves its saved value under
	 * the old key.
	 */
	enum class Cmd {
		MAIN_URL,
		API_URL
	}

	@JvmStatic
	fun getString(context: Context?, cmd: Cmd): String? {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context ?: return null) ?: return null
		return prefs.getString(cmd.toString(), "")
	}

	@JvmStatic
	fun setString(context: Context?, cmd: Cmd, value: String?) {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context ?: return) ?: return
		prefs.edit().run {
			putString(cmd.toString(), value)
			// commit writes to disk on the calling thread, unlike apply, which writes in the
			// background.
			commit()
		}
	}

	@JvmStatic
	fun getBoolean(context: Context?, cmd: Cmd): Boolean {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context ?: return false) ?: return false
		return prefs.getBoolean(cmd.toString(), false)
	}

	@JvmStatic
	fun setBoolean(context: Context?, cmd: Cmd, value: Boolean) {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context ?: return) ?: return
		prefs.edit().run {
			putBoolean(cmd.toString(), value)
			commit()
		}
	}

	@JvmStatic
	fun getInt(context: Context?, cmd: Cmd): Int {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context ?: return 0) ?: return 0
		return prefs.getInt(cmd.toString(), 0)
	}

	@JvmStatic
	fun setInt(context: Context?, cmd: Cmd, value: Int) {
		val prefs = PreferenceManager.getDefaultSharedPreferences(context ?: return) ?: return
		prefs.edit().run {
			putInt(cmd.toString(), value)
			commit()
		}
	}
}
