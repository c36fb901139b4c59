package factory.control;

import factory.model.Widget;

/**
 * An item carried by the conveyor. The simulation thread moves and works on it while the event
 * thread draws it, so its state is volatile.
 */
public abstract class ConveyorItem {

    /** The kind of widget this item is. */
    public final Widget kind;

    /**
     * The x coordinate of the item's centre along the belt (0 to 400). It stays 0 until the
     * conveyor loads the item, so an item drawn outside the factory sits at the origin.
     */
    public volatile double position;

    /** How far the press has compressed the item, 0 (not at all) to 1 (fully). */
    protected volatile double cutRatio;

    /** How much paint the item has received, 0 (none) to 1 (fully painted). */
    protected volatile double paintRatio;

    /** Set when the item was moved while the press was down on it. */
    volatile boolean smashed;

    protected ConveyorItem(Widget kind) {
        this.kind = kind;
    }

    /**
     * Sets how far the item is compressed and painted, both from 0 to 1.
     */
    public void setState(double cutRatio, double paintRatio) {
        this.cutRatio = cutRatio;
        this.paintRatio = paintRatio;
    }

    /**
     * Returns true if the item was damaged by the press.
     */
    public boolean isSmashed() {
        return smashed;
    }
}
