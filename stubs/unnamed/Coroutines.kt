// Stand-ins for the kotlinx.coroutines types the bodies name under other names (CoroutineScope,
// CoroutineContext and its Element and Key, CoroutineDispatcher, the launch and runBlocking builders,
// GlobalScope, CoroutineStart, Job and CompletableDeferred internals, runInterruptible's ThreadState)
// and for Room's runBlockingUninterruptible lambdas. Each hands on to kotlinx.coroutines.
@file:OptIn(InternalCoroutinesApi::class, DelicateCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A kotlinx scope as the bodies see it. */
class CoroutineScope(@JvmField val scope: kotlinx.coroutines.CoroutineScope) {
    fun getCoroutineContext() = CoroutineContextRef(scope.coroutineContext)
}

class CoroutineContextRef(@JvmField val context: CoroutineContext) {
    @Suppress("UNCHECKED_CAST")
    fun get(key: CoroutineContext.Key<*>): ContextElement? =
        when (val element = context[key as CoroutineContext.Key<CoroutineContext.Element>]) {
            null -> null
            is CoroutineDispatcher -> CoroutineDispatcherBase(element)
            else -> ContextElement(element)
        }
}

open class ContextElement(@JvmField val element: CoroutineContext.Element)

class CoroutineDispatcherBase(@JvmField val dispatcher: CoroutineDispatcher) : ContextElement(dispatcher)

/** Also holds the alignments of the renderer stand-in in Compose.kt. */
object ContextKey {
    @JvmField
    val DISPATCHER: CoroutineContext.Key<*> = ContinuationInterceptor.Key

    @JvmField
    val TOP = VerticalAlignment()

    @JvmField
    val CENTER_VERTICALLY = VerticalAlignment()

    @JvmField
    val START = HorizontalAlignment()
}

object CoroutineDispatchers {
    @JvmField
    val GLOBAL: kotlinx.coroutines.CoroutineScope = GlobalScope
}

enum class CoroutineStartMode(val start: CoroutineStart) { UNDISPATCHED(CoroutineStart.UNDISPATCHED) }

open class JobHandle(@JvmField val job: Job)

class LaunchedJob(job: Job) : JobHandle(job)

object CoroutineBuilders {
    /** launch with the default context and start; [block] gets the new coroutine's scope. */
    @JvmStatic
    fun launchDefault(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: Function2<*, *, *>,
        @Suppress("UNUSED_PARAMETER") defaultsMask: Int,
    ) = LaunchedJob(scope.scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { block.runOn<Any?>(CoroutineScope(this)) })

    @JvmStatic
    fun launch(scope: kotlinx.coroutines.CoroutineScope, dispatcher: CoroutineDispatcherBase, start: CoroutineStartMode, block: Function2<*, *, *>) =
        LaunchedJob(scope.launch(dispatcher.dispatcher, start.start) { block.runOn<Any?>(CoroutineScope(this)) })

    @JvmStatic
    fun runBlocking(dispatcher: CoroutineDispatcherBase, block: Function2<*, *, *>): Any? =
        kotlinx.coroutines.runBlocking(dispatcher.dispatcher) { block.runOn(CoroutineScope(this)) }

    /** Stands in for kotlinx's runInterruptible: runs [block] so that cancellation interrupts it. */
    suspend fun <T> runInterruptible(context: CoroutineContext, block: BlockingTask): T =
        withContext(context) { CoroutineTask(block, null, 10).runOn(CoroutineScope(this)) }

    /** Stands in for Room's runBlockingUninterruptible: blocks for [block], ignoring interrupts. */
    fun <T> runBlockingUninterruptible(block: suspend (CoroutineScope) -> T): T =
        kotlinx.coroutines.runBlocking { CoroutineTask(block, null, 19).runOn(CoroutineScope(this)) }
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
class BlockingEventLoop {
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
        val STATE: AtomicIntegerFieldUpdater<BlockingEventLoop> = AtomicIntegerFieldUpdater.newUpdater(BlockingEventLoop::class.java, "state")

        @JvmStatic
        fun invalidState(state: Int): Nothing = error("Illegal state $state")
    }
}

object CoroutineUtils {
    @JvmStatic
    fun jobOf(context: CoroutineContextRef): Job = context.context.job

    @JvmStatic
    fun invokeOnCompletion(job: Job, invokeImmediately: Boolean, handler: BlockingEventLoop): DisposableHandle =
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
