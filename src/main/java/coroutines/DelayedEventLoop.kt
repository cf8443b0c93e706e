package coroutines

public object DelayedEventLoop {
    /**
     * A task to run once its delay has passed.
     */
    public fun interface ScheduledTask : Runnable
}
