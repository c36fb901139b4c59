package train.model;

/**
 * A segment of track, which at most one train may occupy at a time. Segments at the same location
 * are equal, so the views two routes have of a crossing count as one segment in a set or map.
 */
public interface Segment {

    /**
     * Puts the head of the calling thread's train on this segment. It includes a short simulated
     * delay, so do not call it while holding a monitor lock. It must be called by the thread that
     * got this segment from {@link Route#next()}.
     *
     * @throws InterruptedException  if the thread is interrupted during the delay; pass it on to
     *                               end the thread, do not ignore it
     * @throws IllegalStateException if another train occupies this segment
     */
    void enter() throws InterruptedException;

    /** Takes the tail of the calling thread's train off this segment. */
    void exit();
}
