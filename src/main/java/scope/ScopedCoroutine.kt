/*
 * Gives AppUtils.startUndispatched a scope whose completion is driven by hand: completeOnce
 * finishes the job with a value or a FailedResult and reports whether children still hold it open.
 */
package scope

import jobs.CompletionStates
import jobs.FailedResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine scope that completes once with its block's result. Coroutines launched in it are
 * its children, and it finishes only after they do.
 */
class ScopedCoroutine(parent: Job? = null) : CoroutineScope {

  /**
   * Job(parent) makes this job a child of parent, so cancelling the parent cancels it, and its
   * failure cancels the parent.
   */
  private val job = Job(parent)

  override val coroutineContext: CoroutineContext
    get() = job

  /**
   * Completes with result, a FailedResult failing the scope. Answers the completed state, or
   * CompletionStates.WAITING_CHILDREN while children are still running. A second call throws
   * IllegalStateException.
   */
  fun completeOnce(result: Any?): Any? {
    // complete and completeExceptionally return false once the job is already completing or done,
    // and check turns that false into the exception.
    val first = if (result is FailedResult) job.completeExceptionally(result.cause) else job.complete()
    check(first) { "The coroutine has already completed" }
    // isCompleted stays false while launched children run, as in the test where a child waits on a
    // gate, so the marker is returned instead of the result.
    return if (job.isCompleted) CompletionStates.box(result) else CompletionStates.WAITING_CHILDREN
  }
}
