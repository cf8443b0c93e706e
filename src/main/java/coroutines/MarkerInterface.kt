package coroutines

/**
 * Marker interface without members.
 */
public interface MarkerInterface
