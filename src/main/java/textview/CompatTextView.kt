package textview

/** The TextView whose text metrics are read. */
typealias CompatTextView = android.widget.TextView
