package main.java.encephalon.profiler;

/**
 * Type of EncephalonServer's rate meter map; nothing records into it yet.
 */
public class RateMeter {
}
