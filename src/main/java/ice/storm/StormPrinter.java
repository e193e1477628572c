package ice.storm;

/**
 * Prints a pilot's document (Pilot.createPrinter).
 */
public interface StormPrinter {
}
