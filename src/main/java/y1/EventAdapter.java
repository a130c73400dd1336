/*
 * Concrete EventListener; the interface declares no methods, so nothing is overridden.
 */
package y1;

public class EventAdapter implements EventListener {
}
