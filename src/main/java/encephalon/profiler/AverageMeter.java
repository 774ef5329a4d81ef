package main.java.encephalon.profiler;

/**
 * Type of EncephalonServer's average meter map; nothing records into it yet.
 */
public class AverageMeter {
}
