/*
 * Stateless device helpers: URL-safe Base64 encode and decode, a package-installed check, a list
 * of apps that can view a URI, and a clipboard copy flagged as sensitive. Where a platform API
 * changed, each method branches on Build.VERSION.SDK_INT.
 */
package one.valdelin.sdk

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.util.Base64

import one.valdelin.sdk.upiintent.data.AvailableApp

/**
 * Delegates to AppUtils.encodeBase64, so its output decodes with decodeBase64.
 */
internal fun ByteArray.encodeBase64(): String = AppUtils.encodeBase64(this)

internal object AppUtils {

    fun decodeBase64(value: String): ByteArray {
        // Uses the same URL-safe, unwrapped alphabet as encodeBase64; malformed input makes
        // Base64.decode throw IllegalArgumentException.
        return Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    // Checks whether the given package is installed on the device
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // An unknown package makes getPackageInfo throw NameNotFoundException, which is mapped to
        // false.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
            } else {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.message
            false
        }
    }

    fun encodeBase64(value: ByteArray): String {
        // '-' and '_' replace '+' and '/', there are no newlines, and padding is kept: bytes FB FF
        // give "-_8=" rather than "+/8=".
        return Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP).trim()
    }

    // Returns one AvailableApp (package name, label) per activity that resolves an ACTION_VIEW of
    // the URI, or an empty list when none match.
    fun queryAvailableApps(context: Context, uri: Uri): List<AvailableApp> {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = uri
        }

        // Android 13+ takes the flags as ResolveInfoFlags
        val packageManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
        }

        // Despite its name, this holds the matched ResolveInfo list.
        return packageManager.map {
            val label = it.loadLabel(context.packageManager).toString()
            AvailableApp(it.activityInfo.packageName, label)
        }
    }

    // Mark clipboard data as sensitive
    fun copySensitiveToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The label describes the clip; the copied text is the content.
        val clip = ClipData.newPlainText("Sensitive Data", text)

        // Mark as sensitive for Android 7.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val description = clip.description
            val extras = PersistableBundle().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                } else {
                    // Fallback for older API levels
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
            }
            // Note: extras assignment only available on API 24+
            description.extras = extras
        }

        // Set only after the extras are attached, so the clip is already flagged when it is
        // published.
        clipboard.setPrimaryClip(clip)
    }
}
