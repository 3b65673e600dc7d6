// Stand-ins for the kotlinx.coroutines internals the bodies name under other names (runInterruptible
// and its ThreadState, the Job and CompletableDeferred internals, invokeOnCompletion with an
// internal handler) and for Room's runBlockingUninterruptible lambdas. Each hands on to
// kotlinx.coroutines.
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

object CoroutineBuilders {
    /** Stands in for kotlinx's runInterruptible: runs [block] so that cancellation interrupts it. */
    suspend fun <T> runInterruptible(context: CoroutineContext, block: BlockingTask): T =
        withContext(context) { CoroutineTask(block, null, 10).runOn(this) }

    /** Stands in for Room's runBlockingUninterruptible: blocks for [block], ignoring interrupts. */
    fun <T> runBlockingUninterruptible(block: suspend (CoroutineScope) -> T): T =
        kotlinx.coroutines.runBlocking { CoroutineTask(block, null, 19).runOn(this) }
}

/** A CompletableDeferred as the bodies see it. */
open class JobBase(@Suppress("UNUSED_PARAMETER") active: Boolean) {
    @JvmField
    val deferred = CompletableDeferred<Any?>()

    /** The job has no parent: only null is passed. */
    fun initParentJob(@Suppress("UNUSED_PARAMETER") parent: Job?) {}

    fun isCompleted() = deferred.isCompleted

    class StateReader {
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        fun get(job: JobBase): Any? =
            when {
                !job.deferred.isCompleted -> Incomplete
                job.deferred.getCompletionExceptionOrNull() != null -> FailedResult(job.deferred.getCompletionExceptionOrNull()!!)
                else -> job.deferred.getCompleted()
            }
    }

    companion object {
        @JvmField
        val STATE = StateReader()
    }
}

class ActiveJob(active: Boolean) : JobBase(active)

interface IncompleteMarker

private object Incomplete : IncompleteMarker

class FailedResult(@JvmField val cause: Throwable)

object JobStates {
    @JvmStatic
    fun unboxState(state: Any?): Any? = state
}

fun interface BlockingTask {
    fun run(): Any?
}

/**
 * runInterruptible's thread state: 0 working, 1 finished, 2 interrupting, 3 interrupted. When the
 * job is cancelled while the block works, the thread that made this is interrupted.
 */
class ThreadState {
    private val target = Thread.currentThread()

    @JvmField
    var cancelHandle: DisposableHandle? = null

    @Volatile
    @JvmField
    var state = 0

    fun onCancel() {
        if (STATE.compareAndSet(this, 0, 2)) {
            target.interrupt()
            state = 3
        }
    }

    /** Ends the work; an interrupt that came meanwhile is cleared. */
    fun clearInterrupt() {
        if (!STATE.compareAndSet(this, 0, 1)) {
            while (state == 2) Thread.onSpinWait()
            Thread.interrupted()
        }
        cancelHandle?.dispose()
    }

    companion object {
        @JvmField
        val STATE: AtomicIntegerFieldUpdater<ThreadState> = AtomicIntegerFieldUpdater.newUpdater(ThreadState::class.java, "state")

        @JvmStatic
        fun invalidState(state: Int): Nothing = error("Illegal state $state")
    }
}

object CoroutineUtils {
    @JvmStatic
    fun invokeOnCompletion(job: Job, invokeImmediately: Boolean, handler: ThreadState): DisposableHandle =
        job.invokeOnCompletion(onCancelling = true, invokeImmediately = invokeImmediately) { handler.onCancel() }
}

/** Room's lambda 17: completes [job] with what [block] gives on the scope. */
class SuspendBlock(
    private val job: JobBase,
    private val block: Function2<*, *, *>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") label: Int,
) : suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {
        job.deferred.completeWith(runCatching { block.runOn<Any?>(scope) })
    }
}

/** Room's lambda 15: waits for [job] and gives its value. */
class AwaitBlock(
    private val job: JobBase,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") label: Int,
) : suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = job.deferred.await()
}
