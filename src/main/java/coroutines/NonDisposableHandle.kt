package coroutines

import kotlinx.coroutines.InternalCoroutinesApi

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
