package coroutines

/**
 * Hook points for debugging tools: a tool sets the hook, the event loops call it.
 */
public object DebugHooks {
    @Volatile
    public var unparkHook: (() -> Unit)? = null

    public fun beforeUnpark() {
        unparkHook?.invoke()
    }
}
