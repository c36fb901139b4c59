package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Fire, steam or smoke rising through a field as wide as the hatch window. Energy enters at the
 * bottom of the field and rises, spreading and cooling as it goes. Each frame adds energy (where
 * the effect is fed), disperses it one step and draws the field.
 */
class Heat {

	enum Kind {FIRE, STEAM, SMOKE}

	/**
	 * How far the smoke's field is moved down, so that its bottom, where the smoke enters, lies
	 * behind the barrel's rounded top and is hidden by it.
	 */
	static final int FLIPPED_RADIAL_DY = 60;

	private static final int FIELD_SIZE = Hatch.WINDOW_DIAMETER;
	private static final int CELL_SIZE = 4;
	private static final int CELLS = FIELD_SIZE / CELL_SIZE;
	// two extra rows below the field hold the source
	private static final int ROWS = CELLS + 2;
	private static final int EDGE_CELLS = 8;
	private static final float MIN_ENERGY = 0.02f;
	private static final long FADE_MILLIS = 3000;

	private final Kind kind;
	private final float[] energy = new float[ROWS * CELLS];
	private final int[] palette = new int[256];
	private final BufferedImage image = new BufferedImage(CELLS, CELLS, BufferedImage.TYPE_INT_ARGB);
	private final float cooling, loss;
	private boolean containsEnergy;
	private long firstEnergyMillis = -1;

	Heat(Kind kind) {
		this.kind = kind;
		for (int i = 0; i < palette.length; i++) {
			palette[i] = colorOf(i / 255f).getRGB();
		}
		cooling = switch (kind) {
			case FIRE -> 0.97f;
			case STEAM -> 0.985f;
			case SMOKE -> 0.99f;
		};
		loss = switch (kind) {
			case FIRE -> 0.009f;
			case STEAM -> 0.002f;
			case SMOKE -> 0.004f;
		};
	}

	/**
	 * Colour of the given energy, from 0 (transparent) to 1.
	 */
	private Color colorOf(float e) {
		return switch (kind) {
			// dark red, orange, yellow, almost white
			case FIRE -> new Color(
					Math.min(1f, 0.5f + 1.5f * e),
					Math.min(1f, Math.max(0f, 1.6f * e - 0.3f)),
					Math.min(1f, Math.max(0f, 2f * e - 1.2f)),
					Math.min(1f, 2.5f * e));
			case STEAM -> new Color(0.94f, 0.96f, 1f, Math.min(0.7f, 1.5f * e));
			case SMOKE -> new Color(0.25f + 0.2f * e, 0.25f + 0.2f * e, 0.25f + 0.2f * e, Math.min(0.85f, 1.5f * e));
		};
	}

	/**
	 * Feeds the source at the bottom of the field: fire and smoke all along it, steam as a few
	 * puffs.
	 */
	void addEnergy() {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		if (firstEnergyMillis < 0) {
			firstEnergyMillis = System.currentTimeMillis();
		}
		int puffs = kind == Kind.STEAM ? 3 : CELLS / 3;
		for (int i = 0; i < puffs; i++) {
			int x = random.nextInt(CELLS);
			float e = 0.7f + 0.3f * random.nextFloat();
			for (int dx = -3; dx <= 3; dx++) {
				int cx = Math.floorMod(x + dx, CELLS);
				energy[(ROWS - 1) * CELLS + cx] = Math.max(energy[(ROWS - 1) * CELLS + cx], e);
				energy[(ROWS - 2) * CELLS + cx] = Math.max(energy[(ROWS - 2) * CELLS + cx], e);
			}
		}
		containsEnergy = true;
	}

	/**
	 * Moves the energy one step up. Each cell takes the mean of the cells below it, cooled; the
	 * source fades unless it is fed again.
	 */
	void disperse() {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		float max = 0;
		// top-down, so each cell still reads the rows below as they were
		for (int y = 0; y < ROWS - 2; y++) {
			for (int x = 0; x < CELLS; x++) {
				int below = (y + 1) * CELLS;
				float sum = energy[below + Math.max(0, x - 1)] + energy[below + x] + energy[below + Math.min(CELLS - 1, x + 1)]
						+ energy[(y + 2) * CELLS + x];
				// flickers a little, more at the top
				float e = sum / 4 * (cooling - 0.02f * random.nextFloat()) - loss;
				energy[y * CELLS + x] = e < MIN_ENERGY ? 0 : e;
				max = Math.max(max, e);
			}
		}
		for (int i = (ROWS - 2) * CELLS; i < energy.length; i++) {
			energy[i] *= 0.5f;
		}
		containsEnergy = max >= MIN_ENERGY;
	}

	/**
	 * Draws the field with its top left corner at (x, y - offsetUp).
	 */
	void draw(Graphics2D g, int x, int y, int offsetUp) {
		for (int cy = 0; cy < CELLS; cy++) {
			for (int cx = 0; cx < CELLS; cx++) {
				// fades out towards the top and the sides, so the field has no visible edges
				float edge = Math.min(1f, Math.min(cy, Math.min(cx, CELLS - 1 - cx)) / (float) EDGE_CELLS);
				int e = (int) (255 * Math.min(1f, edge * energy[cy * CELLS + cx]));
				image.setRGB(cx, cy, palette[e]);
			}
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, x, y - offsetUp, FIELD_SIZE, FIELD_SIZE, null);
		g2.dispose();
	}

	/**
	 * @return true if anything of the effect is still visible
	 */
	boolean containsEnergy() {
		return containsEnergy;
	}

	/**
	 * @return 0 until energy is first added, then rising to 1 over a few seconds
	 */
	float fadeRatio() {
		if (firstEnergyMillis < 0) {
			return 0f;
		}
		return Math.min(1f, (System.currentTimeMillis() - firstEnergyMillis) / (float) FADE_MILLIS);
	}
}
