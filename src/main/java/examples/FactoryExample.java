package examples;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.test.FactoryTest;
import factory.view.FactoryView;

/**
 * A widget factory controller: one thread per tool, and a monitor that stops the belt while any
 * tool works. Runs the simulation, or with any argument the concurrency test (FactoryTest).
 */
public class FactoryExample {
	private final Conveyor belt;
	private int activeTools = 0;

	FactoryExample(Conveyor belt) {
		this.belt = belt;
	}

	/** The first tool to start stops the belt. */
	synchronized void toolStarts() {
		if (activeTools++ == 0) {
			belt.off();
		}
	}

	/** The last tool to finish starts the belt again. */
	synchronized void toolDone() {
		if (--activeTools == 0) {
			belt.on();
		}
	}

	/** Starts a thread that waits for each widget of the given kind and works on it. */
	void operate(Tool tool, Widget widget, String name) {
		new Thread(() -> {
			for (;;) {
				tool.waitFor(widget);
				toolStarts();
				tool.performAction();
				toolDone();
			}
		}, name).start();
	}

	public static void main(String[] args) {
		Conveyor belt;
		Tool press, paint;
		if (args.length > 0) {
			FactoryTest test = new FactoryTest();
			belt = test.getConveyor();
			press = test.getPressTool();
			paint = test.getPaintTool();
		} else {
			FactoryView view = new FactoryView();
			belt = view.getConveyor();
			press = view.getPressTool();
			paint = view.getPaintTool();
			view.startSimulation();
		}
		FactoryExample controller = new FactoryExample(belt);
		controller.operate(press, Widget.GREEN_BLOB, "press");
		controller.operate(paint, Widget.BLUE_MARBLE, "paint");
	}
}
