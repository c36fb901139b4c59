package train.model;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import util.ImmutablePoint;
import util.ThreadUtil;

/**
 * {@link HashableLocation} that can be owned by, or considered to be occupied by,
 * a {@link ThreadOwnedRoute}.
 * 
 * The work flow for this class and its subclasses is, on each call to {@link #enterForRoute}:
 * <ol>
 *   <li> {@link ThreadOwnedRoute#enterSegment()} is called.
 *        Client code may call {@link #segmentLoaded()} from within this call. This is when
 *        a shuttle is temporarily stopped at this location. Any interrupts issued during this
 *        period should be ascribed to the arrival of a shuttle rather than a train in transit.
 *   <li> If a shuttle is docked here, it is loaded with the route's colour and {@link #unDock()}ed.
 *   <li> The route tries to take ownership of this location; {@link #checkUnoccupied}
 *        throws if another route currently owns it.
 * </ol>
 * ...and on each call to {@link #exitForRoute}:
 * <ol>
 *   <li> The ownership is released; an exception is thrown if another route owned it.
 * </ol>
 */
////////////////////////////////////////////////////////////////////////////////////////////////////
public abstract class OwnableLocation<R extends ThreadOwnedRoute> extends HashableLocation {
	
	/** Route currently occupying this location, or null; see {@link #owner()}. */
	protected final AtomicReference<R> ownerRoute= new AtomicReference<> (null);
	
	protected OwnableLocation (ImmutablePoint point) {
		super(point);
	}
	
	/** {@linkplain ThreadOwnedRoute Route} currently occupying this location, or null. */
	public ThreadOwnedRoute owner () {
		return ownerRoute.get();
	}
	
	// -- USE CASE STUFF: SHUTTLE MUST SIGNAL WHEN IT HAS ARRIVED --
	
	private static final ThreadLocal<LoopState> threadState= ThreadLocal.withInitial(() -> LoopState.INITIAL);
	/**
	 * Thread-local, so each thread tracks its own loading and entering state.
	 */
	private static final ThreadLocal<Long> waitCount= ThreadLocal.withInitial(() -> 0L);
	public static void segmentLoaded () {
		threadState.set(LoopState.LOADED_SEGMENT);
		// Records the wait count at load time; a differing count later shows the thread waited
		// after loading.
		waitCount.set(ThreadUtil.getCurrentThreadWaitCount());
	}
	private enum LoopState {
		INITIAL, LOADED_SEGMENT, CALLED_ENTER, COMPLETED_ENTER;
	}
	
	private ShuttleState dockedShuttle;
	
	public void dock (ShuttleState dockedShuttle) {
		this.dockedShuttle= dockedShuttle;
	}
	
	public void unDock () {
		dockedShuttle= null;
	}
	
	public ShuttleState dockedShuttle () {
		return dockedShuttle;
	}
	
	// -- USE CASE STUFF: THREAD MUST NOT BECOME NONACTIVE --
	
	/** Last route that entered a location from the main thread. */
	private static final AtomicReference<ThreadOwnedRoute> routeUsedByMainThread= new AtomicReference<> (null);
	/** The message should only be shown once. */
	private static final AtomicBoolean haveWarnedAboutMainThread= new AtomicBoolean(false);

	// -- TEMPLATE METHODS --
	
	protected void checkUnoccupied (ThreadOwnedRoute lockedBy) {
		if (lockedBy != null) {
			Thread thread= lockedBy.ownerThread();
			String message= (thread == null) ? "entered occupied segment" : "entered segment already occupied by " + thread.getName();
			throw new IllegalStateException(message);
		}
	}
	/** Updates the owner thread (extending classes should override this method and call super()). */
	protected void enterForRoute (R route) throws InterruptedException {
		// Set first, so an interrupt before COMPLETED_ENTER makes ownerThreadWasInterrupted report
		// true.
		threadState.set(LoopState.CALLED_ENTER);
		if (route == null) {
			System.err.println("** ERROR:\n");
			System.err.println("   Route.next() and Segment.enter() were called from different threads.");
			System.err.println("   They should be used by the same thread: the thread that retrieves a Segment");
			System.err.println("   (using Route.next()) should also be the one to use it (using Segment.enter()).\n");
			throw new IllegalStateException("Route.next() and Segment.enter() called from different threads");
		}
		Thread currentThread= Thread.currentThread();
		if (route.isMainThread(currentThread)) {
			ThreadOwnedRoute previous= routeUsedByMainThread.getAndSet(route);
			// Warns only when two different routes entered from the main thread, and at most once,
			// since the flag is never reset.
			if (previous != null && previous != route && ! haveWarnedAboutMainThread.getAndSet(true)) {
				System.err.println("** NOTE:\n");
				System.err.println("   Segment.enter() was called, it seems, from the main thread ('"+currentThread+"').");
				System.err.println("   You may notice that your trains seem to appear sequentially, one at a time.");
				System.err.println("   This is because Segment.enter() includes a short delay.\n");
				System.err.println("** HINT:\n");
				System.err.println("   Make sure the initial setup of the trains (creating and populating a queue)");
				System.err.println("   is performed in each train thread, instead of in the main thread. Then your");
				System.err.println("   trains will appear in parallel, rather than sequentially.");
				previous.indicateError("trains appearing sequentially");
			}
		}
		// Entering and loading the docked shuttle both happen before ownership is claimed.
		route.enterSegment();
		ShuttleState shuttle= dockedShuttle();
		if (shuttle != null) {
			shuttle.load(route.color);
			unDock();
		}
		// Claims ownership atomically only if unowned; otherwise the current owner is passed on,
		// checkUnoccupied throws and the owner stays unchanged.
		checkUnoccupied(ownerRoute.compareAndExchange(null, route));
		threadState.set(LoopState.COMPLETED_ENTER);
	}
	/** Updates the owner thread (extending classes should override this method and call super()). */
	protected void exitForRoute (ThreadOwnedRoute route) {
		// Ownership is cleared before the check, so it is released even when another route held it
		// and an exception follows.
		ThreadOwnedRoute previousOwner= ownerRoute.getAndSet(null);
		if (previousOwner != null && previousOwner != route) {
			throw new IllegalStateException("exited segment owned by other thread " + this);
		}
	}
	
	// -- UTILITY METHODS --
	
	/**
	 * Checks whether the current thread was woken while it had a loaded segment,
	 * or while it was still entering a segment.
	 */
	protected static boolean ownerThreadWasInterrupted () {
		boolean ans;
		switch (threadState.get()) {
		case LOADED_SEGMENT:
			// True only if the thread has waited since segmentLoaded recorded its count.
			ans= waitCount.get() != ThreadUtil.getCurrentThreadWaitCount();
			break;
		case CALLED_ENTER:
			ans= true;
			break;
		default:
			ans= false;
		}
		return ans;
	}
	
	// -- OBJECT METHODS --
	
	@Override
	public String toString () {
		StringBuilder sb= new StringBuilder("(").append(point());
		ThreadOwnedRoute route= ownerRoute.get();
		if (route != null) {
			Thread thread= route.ownerThread();
			if (thread != null) {
				sb.append("; owned by ").append(thread.getName());
			}
		}
		return sb.append(')').toString();
	}
	
}
