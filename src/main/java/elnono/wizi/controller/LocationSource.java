package elnono.wizi.controller;

/**
 * Type of GpsTracker's second constructor argument; the Agent passes null. Holds nothing.
 */
public interface LocationSource {
}
