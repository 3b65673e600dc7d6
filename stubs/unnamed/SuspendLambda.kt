// Stand-in for kotlin.coroutines.jvm.internal.SuspendLambda, whose create takes (value, completion):
// CoroutineTask overrides create(completion, value). runOn starts such a lambda in the calling coroutine.
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.coroutineScope

abstract class SuspendLambda(val arity: Int, private val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        completion?.resumeWith(runCatching { invokeSuspend(result.getOrThrow()) })
    }

    abstract fun create(completion: Continuation<*>?, value: Any?): Continuation<*>

    abstract fun invokeSuspend(result: Any?): Any?
}

/** Runs this suspend lambda (a Function2 of receiver and continuation) on [receiver]. */
@Suppress("UNCHECKED_CAST")
suspend fun <R> Function2<*, *, *>.runOn(receiver: Any?): R =
    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
        (this as Function2<Any?, Any?, Any?>).invoke(receiver, continuation)
    } as R

/** Runs this suspend lambda on the calling coroutine's scope. */
suspend fun <R> Function2<*, *, *>.runInScope(): R = coroutineScope { runOn<R>(this) }
