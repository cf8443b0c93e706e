package coroutines

/**
 * Base of the event loops; a loop runs its tasks on its own thread.
 */
public abstract class EventLoopBase
