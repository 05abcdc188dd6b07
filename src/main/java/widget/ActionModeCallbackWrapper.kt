package widget

import android.view.ActionMode
import android.widget.TextView

/** An ActionMode.Callback for textView that hands each call to the wrapped callback. */
class ActionModeCallbackWrapper(val callback: ActionMode.Callback, val textView: TextView) :
  ActionMode.Callback by callback
