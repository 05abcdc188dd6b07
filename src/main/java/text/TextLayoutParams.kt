/*
 * Holds the measuring inputs as plain fields that can be read without PrecomputedText, which
 * exists only from API 28; the second constructor copies them from a PrecomputedText.Params.
 */
package text

import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint

/** The values text is measured with: paint, direction heuristic, break strategy, hyphenation. */
class TextLayoutParams(
  val textPaint: TextPaint,
  val textDirection: TextDirectionHeuristic,
  val breakStrategy: Int,
  val hyphenationFrequency: Int
) {
  constructor(params: PrecomputedText.Params) :
    this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency)
}
