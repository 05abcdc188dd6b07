/*
 * Where an AppUtils operation's success and error calls end up, in the order they are made.
 */
package operation

/** Receives the outcome of an operation: a value, or an error with its message. */
interface ResultSink {
  fun success(value: Any?)

  fun error(value: Any?, message: String?)
}
