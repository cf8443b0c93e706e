/*
 * Event loop bound to one thread that subclasses supply. It sends delayed resumption to the shared
 * default dispatcher and can wake its bound thread.
 */
package coroutines

import java.util.concurrent.locks.LockSupport

public abstract class ThreadEventLoop : EventLoopBase() {
    public abstract val thread: Thread

    // Hands the task over to the shared default dispatcher.
    public open fun scheduleResumeAfter(timeMillis: Long, task: DelayedEventLoop.ScheduledTask) {
        DefaultDispatch.instance.schedule(timeMillis, task)
    }

    public fun unpark() {
        val thread = thread
        // Unparking is skipped on the loop's own thread. The debug hook runs before each real
        // unpark.
        if (Thread.currentThread() !== thread) {
            DebugHooks.beforeUnpark()
            LockSupport.unpark(thread)
        }
    }
}
