/*
 * Runtime exception that carries a message and a cause, marked as internal coroutine API.
 */
package coroutines

import kotlinx.coroutines.InternalCoroutinesApi

@InternalCoroutinesApi
public class InternalCoroutineException(message: String, cause: Throwable): RuntimeException(message, cause)
