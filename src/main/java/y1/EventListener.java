package y1;

/**
 * Listens to the events of a source it is registered for in the EventRegistry.
 */
public interface EventListener {
}
