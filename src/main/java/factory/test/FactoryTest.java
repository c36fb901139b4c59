/*
 * Acts as a test harness for a widget factory: it hands out a conveyor and two tools whose calls
 * check that the caller's threads never run a tool while the belt moves, never run one tool from
 * two threads at once, and never sleep. Each call atomically sets or clears one bit in the shared
 * FactoryState word and inspects the value from before the change, logging every transition. A
 * violation goes to testFailed, which marks the test finished, shows the error and the log in a
 * Swing window, and throws or parks the thread. The conveyor's off() also serves as the clock: its
 * first call starts timing, and later calls advance the progress bar until five seconds pass, when
 * testPassed reports success. The conveyor and both tools share this instance's state, sensors,
 * counter and log, so they must come from the same FactoryTest.
 */
package factory.test;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import util.InhibitedOutputStream;
import util.ThreadUtil;
import util.ui.NimbusLookAndFeel;
import util.ui.SwingAccess;

public class FactoryTest {

  // How long the unit test runs before reporting to the user that the factory passed the test successfully.
  private static final int TEST_DURATION_MILLIS = 5_000;

  // Don't update the progress measurement any faster than this.
  private static final int TEST_UPDATE_INTERVAL_MILLIS = 33; // = 30 FPS

  /**
   * Per-tool sensor reading: the conveyor's on() resets it, and performAction moves it to
   * WIDGET_TOOL_ACTIVE and then WIDGET_COMPLETED.
   */
  private enum SensorState {
    NO_WIDGET_DETECTED,
    WIDGET_DETECTED,
    WIDGET_TOOL_ACTIVE, // <-- widget is being operated on
    WIDGET_COMPLETED, // <-- tool is done with the widget
  }

  // State bits: bit 63 = conveyor running, bit 62 = press active,
  // bit 61 = paint gun active, bit 60 = test finished (failed or passed).
  private final FactoryState state = new FactoryState();

  /**
   * The window appears as soon as a FactoryTest is constructed, because TestFrame's constructor
   * ends with setVisible(true).
   */
  private final TestFrame frame = SwingAccess.getConfined(TestFrame::new);

  /**
   * Stays -1 until the first off() call, which starts the timed run.
   */
  private long testStartTime = -1;
  /**
   * Starting at -1 makes the first throttle comparison in off() pass.
   */
  private long lastProgressUpdate = -1;
  /**
   * Once any conveyor call runs on the event dispatch thread, waitFor no longer fails when both
   * tools are waiting.
   */
  private boolean conveyorAccessedInEdt = false;

  /**
   * Both sensors start with a widget detected, so neither tool's first cycle depends on the
   * conveyor.
   */
  private final AtomicReference<SensorState> pressSensor = new AtomicReference<>(SensorState.WIDGET_DETECTED);
  private final AtomicReference<SensorState> paintSensor = new AtomicReference<>(SensorState.WIDGET_DETECTED);

  /**
   * Counts the tools currently inside one spin iteration of waitFor; a value of 2 means both are
   * waiting at once.
   */
  private final AtomicInteger nbrWaitingTools = new AtomicInteger(0);

  /**
   * The press owns the PRESS_ACTIVE bit, and its log events are tagged with the press events.
   */
  private final ToolTest pressTool = new ToolTest(
          "press",
          pressSensor,
          FactoryState.PRESS_ACTIVE,
          FactoryLog.Event.PRESS_ON,
          FactoryLog.Event.PRESS_OFF,
          FactoryLog.Event.DETECTED_PRESS
  );

  private final ToolTest paintTool = new ToolTest(
          "paint gun",
          paintSensor,
          FactoryState.PAINT_ACTIVE,
          FactoryLog.Event.PAINT_ON,
          FactoryLog.Event.PAINT_OFF,
          FactoryLog.Event.DETECTED_PAINT
  );

  /**
   * Records each state transition with its event; blockCurrentThread publishes it and
   * indicateFailure shows it.
   */
  private final FactoryLog log = new FactoryLog();

  public FactoryTest() {
    // Redirect stdout through an InhibitedOutputStream on stderr.
    System.setOut(new PrintStream(new InhibitedOutputStream(System.err)));

    // Equip the two tools with one-another's thread, so they can check for timed waits.
    pressTool.setThreadGetter(() -> paintTool.thisThread);
    // The suppliers read thisThread on demand, because neither tool thread is known until that
    // tool is first called.
    paintTool.setThreadGetter(() -> pressTool.thisThread);
  }

  public Conveyor getConveyor() {
    // Each call returns a new conveyor, but all of them act on the same state, sensors and log.
    return new Conveyor() {

      @Override
      public final void on() {
        if (SwingUtilities.isEventDispatchThread()) {
          conveyorAccessedInEdt = true;
        }
        // check is the state before the bit was set, which is why the log receives check |
        // CONVEYOR_ACTIVE.
        long check = state.setBit(FactoryState.CONVEYOR_ACTIVE);
        log.logState(check | FactoryState.CONVEYOR_ACTIVE, FactoryLog.Event.CONVEYOR_ON);

        // Verify conveyor was never activated simultaneously with a press or paint tool.
        if (FactoryState.isClear(check, FactoryState.CONVEYOR_ACTIVE)) {
          // These checks run only when the belt was stopped before this call, so calling on() on a
          // running conveyor is not checked against the tools.
          if (FactoryState.isSet(check, FactoryState.PRESS_ACTIVE)) {
            testFailed("The conveyor was started while the press was active.");
          } else if (FactoryState.isSet(check, FactoryState.PAINT_ACTIVE)) {
            testFailed("The conveyor was started while the paint gun was active.");
          } else if (FactoryState.isSet(check, FactoryState.TEST_TERMINATED)) {
            // After the test has ended, a conveyor thread that starts the belt parks here instead
            // of continuing.
            blockCurrentThread();
          }
        }

        // Once both tool threads are known, randomly vary which sensors detect a widget.
        int cases = pressTool.thisThread != null && paintTool.thisThread != null ? 3 : 1;
        // Until both tool threads are known, nextInt(1) always yields 0, so both sensors report a
        // widget.
        switch (ThreadLocalRandom.current().nextInt(cases)) {
          case 0:
            // select both sensors
            pressSensor.set(SensorState.WIDGET_DETECTED);
            paintSensor.set(SensorState.WIDGET_DETECTED);
            break;

          case 1:
            // give priority to press
            pressSensor.compareAndSet(SensorState.WIDGET_COMPLETED, SensorState.NO_WIDGET_DETECTED);
            paintSensor.set(SensorState.WIDGET_DETECTED);
            break;

          case 2:
            // give priority to paint gun
            paintSensor.compareAndSet(SensorState.WIDGET_COMPLETED, SensorState.NO_WIDGET_DETECTED);
            pressSensor.set(SensorState.WIDGET_DETECTED);
            break;
        }
      }

      @Override
      public final void off() {
        if (SwingUtilities.isEventDispatchThread()) {
          conveyorAccessedInEdt = true;
        }
        // check is the state before clearing, so the log receives check & ~CONVEYOR_ACTIVE as the
        // state after the change.
        long check = state.clearBit(FactoryState.CONVEYOR_ACTIVE);
        log.logState(check & ~FactoryState.CONVEYOR_ACTIVE, FactoryLog.Event.CONVEYOR_OFF);

        // Verify conveyor was not working simultaneously with a press or paint tool.
        if (FactoryState.isSet(check, FactoryState.CONVEYOR_ACTIVE)) {
          // Checked only when the belt was running before this call; a repeated off() skips the
          // tool checks.
          if (FactoryState.isSet(check, FactoryState.PRESS_ACTIVE)) {
            testFailed("The press was active while the conveyor was running.");
          } else if (FactoryState.isSet(check, FactoryState.PAINT_ACTIVE)) {
            testFailed("The paint gun was active while the conveyor was running.");
          }
        }
        // After the test has finished, a conveyor thread parks here, whether or not the belt was
        // running, so that a later call never reaches the progress tracking below.
        if (FactoryState.isSet(check, FactoryState.TEST_TERMINATED)) {
          blockCurrentThread();
          return;
        }

        // Track test progress.
        long now = System.currentTimeMillis();
        if (testStartTime < 0) {
          // The first time the conveyor is turned off, we start the test.
          testStartTime = now;
          return;
        }
        // For example, if the test started at 1000 and now is 4000, duration is 3000, and the bar
        // shows 3000 of its 5000 range.
        long duration = now - testStartTime;
        // Reaching the full duration fills the bar, and testPassed parks the calling conveyor
        // thread, so this call never returns to the factory.
        if (duration >= TEST_DURATION_MILLIS) {
          frame.updateProgress(TEST_DURATION_MILLIS);
          testPassed();
        } else if (lastProgressUpdate < (now - TEST_UPDATE_INTERVAL_MILLIS)) {
          // Throttle updates to the progress bar to 30 (or so) times per second.
          frame.updateProgress(duration);
          // With lastProgressUpdate at 1000 and now at 1040, 1000 < 1007 holds, so the bar is
          // updated and 1040 becomes the new mark.
          lastProgressUpdate = now;
        }
      }
    };
  }

  public Tool getPressTool() {
    return pressTool;
  }

  public Tool getPaintTool() {
    return paintTool;
  }

  /**
   * The first thread to set TEST_TERMINATED throws IllegalStateException with the message; any
   * later failing thread parks instead. indicateFailure runs each time, but the window reacts only
   * to the first call.
   */
  private void testFailed(String message) {
    long state = this.state.setBit(FactoryState.TEST_TERMINATED);
    frame.indicateFailure(message);
    if (FactoryState.isClear(state, FactoryState.TEST_TERMINATED)) {
      throw new IllegalStateException(message);
    } else {
      blockCurrentThread();
    }
  }

  /**
   * Marks the test finished and parks the caller; other factory threads park on their next call
   * once they see TEST_TERMINATED.
   */
  private void testPassed() {
    state.setBit(FactoryState.TEST_TERMINATED);
    frame.indicateSuccess();
    blockCurrentThread();
  }

  /**
   * Publishes the log, then joins the current thread on itself, which waits forever. On the event
   * dispatch thread the join is skipped so the window stays responsive, and the call returns.
   */
  private void blockCurrentThread() {
    ThreadUtil.expectNoInterruption(() -> {
      log.publish();
      if (!SwingUtilities.isEventDispatchThread()) {
        Thread.currentThread().join();
      }
    });
  }

  // Checks that a tool is used correctly relative to the conveyor and the other tool.
  private class ToolTest implements Tool {

    /**
     * Number of completed performAction calls; indicateSuccess reads it on the event dispatch
     * thread to build the final message.
     */
    private long count = 0L;

    /**
     * The single FactoryState bit that marks this tool as running.
     */
    private final long active;

    private final FactoryLog.Event onEvent;

    private final FactoryLog.Event offEvent;

    private final FactoryLog.Event detectionEvent;

    private final String name;

    private final AtomicReference<SensorState> sensor;

    // Thread that last called this tool; the other tool reads it to detect timed waits.
    public Thread thisThread = null;

    /**
     * Cached once the supplier returns a non-null thread, so the other tool's thread is looked up
     * only until it first appears.
     */
    private Thread otherThread = null;
    private Supplier<Thread> otherThreadGetter;

    public ToolTest(
            String name,
            AtomicReference<SensorState> sensor,
            long active,
            FactoryLog.Event onEvent,
            FactoryLog.Event offEvent,
            FactoryLog.Event detectionEvent
    ) {
      this.name = name;
      this.active = active;
      this.onEvent = onEvent;
      this.offEvent = offEvent;
      this.sensor = sensor;
      this.detectionEvent = detectionEvent;
    }

    public void setThreadGetter(Supplier<Thread> threadGetter) {
      this.otherThreadGetter = threadGetter;
    }

    public long getCount() {
      return count;
    }

    /**
     * The message's %s is replaced with this tool's name, for example "press".
     */
    private void toolFailed(String message) {
      testFailed(String.format(message, name));
    }

    @Override
    public final void performAction() {
      thisThread = Thread.currentThread();
      // check is the state before this tool's bit was set; the log gets the state after the
      // change.
      long check = state.setBit(active);
      log.logState(check | active, onEvent);

      // Verify tool was never activated simultaneously with the conveyor.
      if (FactoryState.isSet(check, active)) {
        toolFailed("The %s was started, then started again without stopping in between. Is it accessed from multiple threads?");
      }
      else if (FactoryState.isSet(check, FactoryState.CONVEYOR_ACTIVE)) {
        toolFailed("The %s was started while the conveyor was running.");
      }
      else if (FactoryState.isSet(check, FactoryState.TEST_TERMINATED)) {
        blockCurrentThread();
      }

      // Pretend the tool is doing some work.
      sensor.set(SensorState.WIDGET_TOOL_ACTIVE);
      count++;

      long check2 = state.clearBit(active);
      log.logState(check2 & ~active, offEvent);

      // Verify tool was never used with conveyor moving.
      if (FactoryState.isClear(check2, active)) {
        toolFailed("The %s was stopped, then stopped again without starting in between. Is it accessed from multiple threads?");
      }
      else if (FactoryState.isSet(check2, FactoryState.CONVEYOR_ACTIVE)) {
        toolFailed("The %s was active while the conveyor was running.");
      }
      else if (FactoryState.isSet(check2, FactoryState.TEST_TERMINATED)) {
        blockCurrentThread();
      }

      // Fail if the other tool's thread is in a timed wait, such as Thread.sleep().
      if (otherThread == null) {
        // The supplier returns null until the other tool has been called, so the lookup is retried
        // on each call until then.
        otherThread = otherThreadGetter.get();
      }
      if (otherThread != null
        && otherThread.getState() == Thread.State.TIMED_WAITING) {
        toolFailed("A tool thread called Thread.sleep(), or some other timed wait!");
      }
      // Marks the widget finished, which lets the conveyor's on() reset this sensor when it
      // favours the other tool.
      sensor.set(SensorState.WIDGET_COMPLETED);
    }

    @Override
    public final void waitFor(Widget widget) {
      // Recorded on every call, so the other tool and the log view see the thread that used this
      // tool most recently.
      thisThread = Thread.currentThread();
      long check = state.get();
      // Spin until the conveyor runs or the test has finished.
      while (FactoryState.isClear(check, FactoryState.CONVEYOR_ACTIVE | FactoryState.TEST_TERMINATED)) {
        int numberOfToolsOnWaitingList = nbrWaitingTools.incrementAndGet();
        // If the press and paint gun both spin while the belt is stopped, the counter reaches 2
        // and the test fails, as long as no conveyor call ran on the event dispatch thread.
        if (FactoryState.isClear(check, FactoryState.CONVEYOR_ACTIVE)
          && numberOfToolsOnWaitingList >= 2
          && !conveyorAccessedInEdt) {
          toolFailed("Both tools are waiting for widgets, but conveyor is not moving.");
        }

        // Each tool is counted only for the length of this yield, so both tools are counted
        // together only when their iterations overlap.
        Thread.yield();
        nbrWaitingTools.decrementAndGet();

        check = state.get();
      }
      // The loop also ends when the test has finished, and the waiting thread then parks instead
      // of reporting a detection.
      if (FactoryState.isSet(check, FactoryState.TEST_TERMINATED)) {
        blockCurrentThread();
      }
      // The detection is logged with the value returned by state.advanceIndex().
      log.logState(state.advanceIndex(), detectionEvent);
    }
  }

  // Displays the test progress and, at the end, the result.
  private class TestFrame extends JFrame {

    private static final Font PROGRESS_FONT = new Font("SansSerif", Font.PLAIN, 20)
            .deriveFont(Map.of(TextAttribute.TRACKING, 0.05d));
    private static final Font INFO_FONT = new Font("SansSerif", Font.PLAIN, 14);

    private final JProgressBar progressBar;
    private final JTextArea messageField;
    /**
     * Sits in the row with weighty 1 so it takes the spare height; indicateFailure removes it to
     * make room for the log.
     */
    private final JLabel filler = new JLabel(" "); // Used for spacing.
    /**
     * Becomes true on the first indicateFailure, so later failures do not replace the message or
     * add a second log view.
     */
    private boolean logVisible = false;

    /**
     * Lays out three rows on a grid: the progress bar at the top, the stretching filler, and the
     * message text at the bottom.
     */
    TestFrame() {
      super("Widget Factory (test mode)");
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      getContentPane().setBackground(Color.WHITE);
      getContentPane().setPreferredSize(FRAME_SIZE_DEFAULT);
      setLayout(new GridBagLayout());
      GridBagConstraints layoutConstraints = new GridBagConstraints();
      layoutConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
      layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
      layoutConstraints.weightx = 1d;
      layoutConstraints.gridy = 0;
      layoutConstraints.gridx = 0;
      layoutConstraints.ipady = PADDING;
      layoutConstraints.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
      // The bar's range is 0 to TEST_DURATION_MILLIS, so updateProgress can pass elapsed
      // milliseconds straight in.
      progressBar = new JProgressBar(SwingConstants.HORIZONTAL, 0, TEST_DURATION_MILLIS);

      progressBar.setStringPainted(true);
      progressBar.setString("CONCURRENCY TEST IN PROGRESS");
      progressBar.setFont(PROGRESS_FONT);
      progressBar.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 3));
      progressBar.setForeground(Color.DARK_GRAY);

      messageField = new JTextArea();
      messageField.setLineWrap(true);
      messageField.setWrapStyleWord(true);
      messageField.setEditable(false);
      messageField.setFont(INFO_FONT);
      messageField.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
      messageField.setOpaque(false);
      // A caret that never paints or shows a selection keeps the read-only message from showing a
      // cursor.
      messageField.setCaret(new DefaultCaret() {
        @Override
        public void paint(Graphics g) {
        }

        @Override
        public boolean isVisible() {
          return false;
        }

        @Override
        public boolean isSelectionVisible() {
          return false;
        }
      });

      add(progressBar, layoutConstraints);
      layoutConstraints.gridy = 1;
      layoutConstraints.anchor = GridBagConstraints.CENTER;
      layoutConstraints.fill = GridBagConstraints.BOTH;
      layoutConstraints.weighty = 1d;
      layoutConstraints.ipady = 0;
      layoutConstraints.insets = new Insets(0, 0, 0, 0);
      add(filler, layoutConstraints);
      layoutConstraints.gridy = 2;
      layoutConstraints.weighty = 0d;
      layoutConstraints.insets = new Insets(0, PADDING, PADDING, PADDING);
      layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
      add(messageField, layoutConstraints);

      setResizable(false);
      setBackground(Color.WHITE);
      pack();
      setLocationRelativeTo(null); // center on screen
      setVisible(true);
    }

    /**
     * Called from factory threads, so the bar is changed only through invokeLater on the event
     * dispatch thread.
     */
    void updateProgress(long duration) {
      SwingUtilities.invokeLater(() -> {
        progressBar.setValue((int) duration);
        progressBar.repaint();
      });
    }

    /**
     * Runs on the event dispatch thread and chooses among three outcomes: no presses counts as a
     * failure, presses and paints pass fully, and presses without paints pass partially.
     */
    void indicateSuccess() {
      SwingUtilities.invokeLater(() -> {
        long numberOfPresses = pressTool.getCount();
        long numberOfPaints = paintTool.getCount();
        if (numberOfPresses == 0L) {
          // Nothing was pressed, so report failure.
          indicateFailure("0 (zero) blobs pressed.");
        } else if (numberOfPaints > 0L) {
          NimbusLookAndFeel.setGlobalProgressBarColor(FactoryLog.SUCCESS_COLOR);
          progressBar.setString("PASSED");
          progressBar.setForeground(Color.BLACK);
          messageField.setText(String.format(
                  "%d blobs neatly pressed and %d marbles beautifully painted. No race conditions detected.",
                  numberOfPresses,
                  numberOfPaints
          ));
        } else {
          progressBar.setString("PASSED (PARTIALLY)");
          progressBar.setForeground(Color.BLACK);
          messageField.setText(String.format(
                  "So far, so good: %d blobs pressed, but 0 (zero) marbles painted. You will now need to add painting to your factory!",
                  numberOfPresses
          ));
        }
      });
    }

    /**
     * Switches the window to the error view: it fills the bar, shows the message, and replaces the
     * filler with a column header and a scrolling log view.
     */
    void indicateFailure(String message) {
      SwingUtilities.invokeLater(() -> {
        // Do this only once, the first time the test fails
        if (!logVisible) {
          progressBar.setValue(TEST_DURATION_MILLIS);
          progressBar.setString("ERROR");
          NimbusLookAndFeel.setGlobalProgressBarColor(FactoryLog.ERROR_COLOR);
          progressBar.setForeground(Color.WHITE);
          messageField.setText(message);

          // The view receives the latest press and paint gun threads, as recorded in each tool's
          // thisThread.
          JList<?> logView = FactoryTest.this.log.createView(pressTool.thisThread, paintTool.thisThread);
          JScrollPane logPane = new JScrollPane(logView, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
          remove(filler);
          GridBagConstraints layoutConstraints = new GridBagConstraints();
          layoutConstraints.anchor = GridBagConstraints.CENTER;
          layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
          layoutConstraints.weightx = 1d;
          layoutConstraints.gridx = 0;
          layoutConstraints.gridy = 3;
          JLabel header = new JLabel("    step #   conveyor  press      paint gun  event");
          header.setFont(FactoryLog.EMPHASIZE_FONT);
          header.setBorder(logPane.getBorder());
          add(header, layoutConstraints);
          layoutConstraints.anchor = GridBagConstraints.PAGE_END;
          layoutConstraints.fill = GridBagConstraints.BOTH;
          layoutConstraints.weighty = 1d;
          layoutConstraints.weightx = 1d;
          layoutConstraints.gridy = 4;

          // Expand the frame to show the log, moving it up by half the extra height.
          setResizable(true);
          // Moves the window up by half the added height, clamped at 0; with 500 - 180 = 320
          // added, a window at y 300 moves to 140.
          setLocation(new Point(getX(), Math.max(0, getY() - (FRAME_SIZE_WITH_ERROR.height - FRAME_SIZE_DEFAULT.height) / 2)));
          getContentPane().setPreferredSize(FRAME_SIZE_WITH_ERROR);
          add(logPane, layoutConstraints);
          pack();
          // Deferred until after this task, so the scroll to the last entry happens once pack()
          // has laid out the new content.
          SwingUtilities.invokeLater(() -> logView.ensureIndexIsVisible(logView.getModel().getSize() - 1));
          logVisible = true;
        }
      });
    }
  }

  static {
    // Runs when the class is initialized, before any FactoryTest and therefore before any window
    // is created.
    NimbusLookAndFeel.enable();
  }

  // Frame size without the log.
  private static final Dimension FRAME_SIZE_DEFAULT = new Dimension(600, 180);

  // Frame size with the log shown.
  private static final Dimension FRAME_SIZE_WITH_ERROR = new Dimension(600, 500);

  /**
   * Used for the outer insets and for the progress bar's extra internal height.
   */
  private static final int PADDING = 25;
}
