/*
 * Tests ThreadEventLoop through a subclass whose loop thread is a plain Thread. The first part
 * counts calls through DebugHooks.unparkHook: unpark from the loop thread itself must not reach
 * the hook, and unpark from outside must wake the parked thread. The second part checks that a
 * task given to scheduleResumeAfter(150) runs no sooner than 150 ms later.
 */
package coroutines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport

class ThreadEventLoopTest {
    private class Loop(override val thread: Thread) : ThreadEventLoop()

    @Test
    fun `unpark wakes the parked loop thread, never its own, and tasks resume after their delay`() {
        val hooks = AtomicInteger()
        DebugHooks.unparkHook = { hooks.incrementAndGet() }
        val woke = CountDownLatch(1)
        lateinit var loop: Loop
        val selfUnpark = CountDownLatch(1)
        val thread = Thread {
            loop.unpark()
            selfUnpark.countDown()
            LockSupport.park()
            woke.countDown()
        }
        loop = Loop(thread)
        thread.start()
        assertTrue(selfUnpark.await(5, TimeUnit.SECONDS))
        assertEquals(0, hooks.get())
        /**
         * Waits until the thread is parked, so the second unpark wakes a parked thread rather than
         * leaving a permit ahead of park.
         */
        while (thread.state != Thread.State.WAITING) Thread.sleep(5)
        loop.unpark()
        assertTrue(woke.await(5, TimeUnit.SECONDS))
        assertEquals(1, hooks.get())
        DebugHooks.unparkHook = null

        val ran = CountDownLatch(1)
        val start = System.nanoTime()
        loop.scheduleResumeAfter(150) { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150))
    }
}
