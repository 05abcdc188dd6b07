package jobs

/** A coroutine's result when its block threw cause; handled tells whether it was dealt with. */
class FailedResult(@JvmField val cause: Throwable, @JvmField var handled: Boolean)
