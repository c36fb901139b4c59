package factory.model;

/**
 * A tool at a fixed place along the conveyor (the press or the paint gun).
 */
public interface Tool {

    /**
     * Blocks until a new widget of the given kind has reached the tool.
     */
    void waitFor(Widget widget);

    /**
     * Performs one action on the widget under the tool (one press, or one spray of paint), and
     * returns when the action is completed.
     */
    void performAction();
}
