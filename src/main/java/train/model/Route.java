package train.model;

/**
 * A closed route of segments, obtained from {@code TrainView.loadRoute()} and driven by one train
 * thread.
 */
public interface Route {

    /**
     * Returns the next segment along the route, in travel order: the first call returns a random
     * segment, and after the last segment comes the first. The calling thread becomes the route's
     * train thread, so call it from the thread's own code, not from a constructor or from main.
     */
    Segment next();
}
