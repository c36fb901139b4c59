package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Bubbles that start at the bottom of some water, rise faster and faster with a little wobble,
 * and burst at its surface.
 */
class Bubbles {

	private static final Color FILL = new Color(1f, 1f, 1f, 0.25f);
	private static final Color OUTLINE = new Color(1f, 1f, 1f, 0.7f);

	private final int millisBetweenBubbles;
	private final float riseSpeed;
	private final List<Bubble> bubbles = new ArrayList<>();
	private long nextBubbleMillis;

	private static class Bubble {
		double x, y, radius, speed, phase;
	}

	/**
	 * @param millisBetweenBubbles mean time between two new bubbles
	 * @param riseSpeed            speed at which bubbles start rising, in units per frame
	 */
	Bubbles(int millisBetweenBubbles, float riseSpeed) {
		this.millisBetweenBubbles = millisBetweenBubbles;
		this.riseSpeed = riseSpeed;
	}

	/**
	 * Starts a new bubble now and then, lets the bubbles rise and bursts those that reach the
	 * surface.
	 *
	 * @param x        left edge of the strip where bubbles start
	 * @param bottomY  where bubbles start
	 * @param width    width of that strip
	 * @param size     mean bubble radius, in units
	 * @param surfaceY where bubbles burst
	 * @param dtFrames time passed since the last update, in frames
	 * @param spawn    whether new bubbles may start
	 * @param scale    pixels per unit
	 * @return true if a bubble burst
	 */
	boolean update(int x, int bottomY, int width, int size, double surfaceY, double dtFrames, boolean spawn, float scale) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		long now = System.currentTimeMillis();
		if (spawn && now >= nextBubbleMillis) {
			Bubble b = new Bubble();
			b.radius = size * scale * (0.6 + 0.8 * random.nextDouble());
			b.x = x + b.radius + random.nextDouble() * Math.max(0, width - 2 * b.radius);
			b.y = bottomY - b.radius;
			b.speed = riseSpeed * scale * 2;
			b.phase = random.nextDouble() * 2 * Math.PI;
			bubbles.add(b);
			nextBubbleMillis = now + (long) (millisBetweenBubbles * (0.5 + random.nextDouble()));
		}

		boolean burst = false;
		for (Iterator<Bubble> i = bubbles.iterator(); i.hasNext(); ) {
			Bubble b = i.next();
			b.y -= b.speed * dtFrames;
			b.speed += 0.05 * riseSpeed * scale * dtFrames;
			b.phase += 0.3 * dtFrames;
			b.x += 0.4 * scale * Math.sin(b.phase) * dtFrames;
			if (b.y - b.radius <= surfaceY) {
				i.remove();
				burst = true;
			}
		}
		return burst;
	}

	boolean isEmpty() {
		return bubbles.isEmpty();
	}

	/**
	 * Draws the bubbles with the current stroke.
	 *
	 * @param scale pixels per unit
	 */
	void draw(Graphics2D g, float scale) {
		for (Bubble b : bubbles) {
			Ellipse2D shape = new Ellipse2D.Double(b.x - b.radius, b.y - b.radius, 2 * b.radius, 2 * b.radius);
			g.setColor(FILL);
			g.fill(shape);
			g.setColor(OUTLINE);
			g.draw(shape);
			// a highlight up left
			double r = Math.max(scale * 0.5, b.radius / 4);
			g.fill(new Ellipse2D.Double(b.x - b.radius / 2 - r, b.y - b.radius / 2 - r, 2 * r, 2 * r));
		}
	}
}
