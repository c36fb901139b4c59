package examples;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import train.model.Route;
import train.model.Segment;
import train.view.TrainView;

/**
 * Opens the train track, loads N routes (first argument, default 20) and runs a three-segment train
 * on each, in its own thread. A monitor keeps any two trains from sharing a segment. With all 20
 * routes driven, shuttles land by the spaceports after a while.
 */
public class TrainExample {
	/** The segments occupied by some train. */
	public static class Occupied {
		private final Set<Segment> busy = new HashSet<>();

		/** Waits until no train is on the segment, then marks it as occupied. */
		public synchronized void acquire(Segment s) throws InterruptedException {
			while (busy.contains(s)) {
				wait();
			}
			busy.add(s);
		}

		/** Marks the segment as free again. */
		public synchronized void release(Segment s) {
			busy.remove(s);
			notifyAll();
		}
	}

	public static void main(String[] args) {
		int nbrRoutes = args.length > 0 ? Integer.parseInt(args[0]) : 20;
		TrainView view = new TrainView();
		Occupied occupied = new Occupied();
		for (int i = 0; i < nbrRoutes; i++) {
			Route route = view.loadRoute();
			new Thread(() -> {
				try {
					Deque<Segment> train = new ArrayDeque<>();
					for (int k = 0; k < 3; k++) {
						Segment s = route.next();
						occupied.acquire(s);
						s.enter();
						train.addFirst(s);
					}
					while (true) {
						Segment head = route.next();
						occupied.acquire(head);
						// enter() outside the monitor: it includes a delay
						head.enter();
						train.addFirst(head);
						Segment tail = train.removeLast();
						tail.exit();
						occupied.release(tail);
					}
				} catch (InterruptedException e) {
					// interrupted (Shift-click on the route's label): the train stops
				}
			}).start();
		}
	}
}
