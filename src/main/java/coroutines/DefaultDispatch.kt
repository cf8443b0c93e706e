package coroutines

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One shared scheduler that runs delayed tasks on its own daemon thread.
 */
public class DefaultDispatch private constructor() {
    public companion object {
        public val instance: DefaultDispatch = DefaultDispatch()
    }

    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "DefaultDispatch").apply { isDaemon = true }
    }

    public fun schedule(timeMillis: Long, task: Runnable) {
        executor.schedule(task, timeMillis, TimeUnit.MILLISECONDS)
    }
}
