/*
 * Each method is a single forward to an API 28 TextView or ICU member, so the SDK check that a
 * caller makes first covers the whole call.
 */
package compat

import android.icu.text.DecimalFormatSymbols
import android.text.PrecomputedText
import android.widget.TextView

/** TextView and ICU calls from API 28; callers check the SDK level first. */
object TextViewCompatApi {

  fun getTextMetricsParams(textView: TextView): PrecomputedText.Params = textView.textMetricsParams

  fun getDigitStrings(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings

  fun setFirstBaselineToTopHeight(textView: TextView, height: Int) {
    textView.firstBaselineToTopHeight = height
  }
}
