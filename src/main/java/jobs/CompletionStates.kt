/*
 * Lets a completion state be told apart from a real result by identity: WAITING_CHILDREN is one
 * private object, and box and unbox wrap and restore a result that is that object.
 */
package jobs

/** The states a coroutine answers with when it is asked to complete. */
object CompletionStates {

  /** Answered while children the coroutine started are still running. */
  @JvmField val WAITING_CHILDREN: Any = object : Any() {
    override fun toString() = "WAITING_CHILDREN"
  }

  /**
   * Private, so only box can create one and only unbox reads it back.
   */
  private class Boxed(val value: Any?)

  /** A result that is itself a state marker is boxed, so it is not taken for that state. */
  fun box(result: Any?): Any? = if (result === WAITING_CHILDREN) Boxed(result) else result

  fun unbox(state: Any?): Any? = if (state is Boxed) state.value else state
}
