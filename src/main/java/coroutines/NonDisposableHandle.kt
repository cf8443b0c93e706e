@file:Suppress("DEPRECATION_ERROR") // ChildHandle is kotlinx.coroutines' internal API

package coroutines

import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/** Handle whose disposal does nothing and which has no parent. */
@InternalCoroutinesApi
public object NonDisposableHandle : DisposableHandle, ChildHandle {
    override fun dispose() {}
    /**
     * Returns false: with no parent there is nothing to take over a child's cancellation.
     */
    override fun childCancelled(cause: Throwable): Boolean = false
    override val parent: Job? get() = null
    override fun toString(): String = "NonDisposableHandle"
}
