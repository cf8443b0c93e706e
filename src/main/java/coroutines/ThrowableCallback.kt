package coroutines

import linkedlist.LinkedNode

/**
 * Callback taking an optional cause that is also a node of a linked list.
 */
public abstract class ThrowableCallback : LinkedNode(), (Throwable?) -> Unit {
    /**
     * Being both a list node and a function, one object is both list entry and callback.
     */
    public abstract override operator fun invoke(cause: Throwable?)
}
