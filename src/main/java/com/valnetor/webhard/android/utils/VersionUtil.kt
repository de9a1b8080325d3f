/*
 * Compares a dotted version string against the installed app version to grade how far behind the
 * install is, and opens the app's store listing. appVersionCal reads the first three dot-separated
 * parts as numbers, and openStore tries the market scheme before the web listing.
 */
package com.valnetor.webhard.android.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object VersionUtil {
	// Compares the given version with the installed one: "MAJOR" or "MINOR" when the installed one is older, else "NONE".
	@JvmStatic
	fun appVersionCal(context: Context, version: String): String {
		// Trailing empty parts are dropped, so "1.2.3." gives 1, 2, 3; both strings need at least
		// three numeric parts, or toInt or indexing throws.
		val newVerInfo = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
		val deviceVerInfo = AppInfo.getAppVersion(context)?.split("\\.".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()

		Logger.d("VersionUtil", "bjj appVersionCal ${ deviceVerInfo?.size?.toString() ?: "null" } : $newVerInfo, $deviceVerInfo")

		// Installed 1.2.3 against 1.3.0 gives MAJOR; against 1.2.5 only the third part is newer,
		// giving MINOR; against 1.2.3 or 1.1.9 it gives NONE.
		return if (deviceVerInfo!![0].toInt() < newVerInfo[0].toInt() || deviceVerInfo[0].toInt() == newVerInfo[0].toInt() && deviceVerInfo[1].toInt() < newVerInfo[1].toInt()) {
			Logger.d("VersionUtil", "bjj appVersionCal MAJOR")
			"MAJOR"
		} else if (deviceVerInfo[0].toInt() == newVerInfo[0].toInt() && deviceVerInfo[1].toInt() == newVerInfo[1].toInt() && deviceVerInfo[2].toInt() < newVerInfo[2].toInt()) {
			Logger.d("VersionUtil", "bjj appVersionCal MINOR")
			"MINOR"
		} else {
			Logger.d("VersionUtil", "bjj appVersionCal NOTTING")
			"NONE"
		}
	}

	@JvmStatic
	fun openStore(context: Context) {
		try {
			val uri = "market://details?id=${context.packageName}"
			val mobileIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
			// With no app for market links, the web URL is opened, but only if some activity
			// resolves it.
			try {
				context.startActivity(mobileIntent)
			} catch (e: ActivityNotFoundException) {
				val storeIntent = Intent(Intent.ACTION_VIEW)
				val marketAddress = "https://play.google.com/store/apps/details?id=${context.packageName}"
				storeIntent.data = Uri.parse(marketAddress)

				if (storeIntent.resolveActivity(context.packageManager) != null) {
					context.startActivity(storeIntent)
				}
			}

		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

}
