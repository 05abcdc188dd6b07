/*
 * Reads the R extension level without touching SdkExtensions below API 30, where that class does
 * not exist, so callers there get 0.
 */
package compat

import android.os.Build
import android.os.ext.SdkExtensions

object SdkExtensionHelper {

  /** The SDK extension version for R from API 30; 0 before it. */
  fun getExtensionVersion(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) else 0
}
