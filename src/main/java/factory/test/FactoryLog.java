/*
 * Records factory state snapshots in a fixed ring of 1000 samples and shows them as a Swing list.
 * logState stores each snapshot in the slot chosen by its counter. publish and createView use a
 * volatile field so that a viewing thread reads the buffer after the logging threads have written
 * it. CellRenderer draws each row as columns for index, conveyor, press and paint state, and the
 * event. It marks flags that break the rule in isInconsistent and tints the event cell by the
 * thread that logged it.
 */
package factory.test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import util.ui.led.LedPanel;

class FactoryLog {

    /**
     * Represents a sample for the {@link FactoryLog}.
     */
    record Sample(long state, Event event, Thread t) {
        /**
         * Records the calling thread, so the renderer can tell whether the press thread, the paint
         * thread or another thread logged the event.
         */
        Sample(long state, Event event) {
            this(state, event, Thread.currentThread());
        }
        /**
         * Fixed-width strings keep the columns lined up in the monospaced font.
         */
        public String indexString() {
            return String.format("%10d", index());
        }
        public String conveyorString() {
            return conveyorRunning() ? " RUNNING " : "         ";
        }
        public String pressString() {
            // A detection event takes priority over the press flag, so a sample logged on
            // detection reads DETECTED even if the press is active.
            return (event == Event.DETECTED_PRESS) ? " DETECTED " :
                 pressActive() ? " PRESSING " :
                               "          ";
        }
        public String paintString() {
            return (event == Event.DETECTED_PAINT) ? " DETECTED " :
                 paintActive() ? " PAINTING " :
                               "          ";
        }
        public long index() {
            // Drops the top four flag bits and keeps the 60-bit update counter.
            return FactoryState.count(state);
        }
        private boolean conveyorRunning() {
            return FactoryState.isSet(state, FactoryState.CONVEYOR_ACTIVE);
        }
        private boolean pressActive() {
            return FactoryState.isSet(state, FactoryState.PRESS_ACTIVE);
        }
        private boolean paintActive() {
            return FactoryState.isSet(state, FactoryState.PAINT_ACTIVE);
        }
        /**
         * The conveyor must not run while the press or the paint gun is active. Detection events
         * are exempt, since they are logged while the belt may still be moving.
         */
        public boolean isInconsistent() {
            return conveyorRunning() && (paintActive() || pressActive())
                && event != Event.DETECTED_PRESS && event != Event.DETECTED_PAINT;
        }
    }

    public enum Event {
        CONVEYOR_ON("started conveyor"),
        CONVEYOR_OFF("stopped conveyor"),
        PRESS_ON("started press"),
        PRESS_OFF("stopped press"),
        PAINT_ON("started paint gun"),
        PAINT_OFF("stopped paint gun"),
        DETECTED_PRESS("detected green blob"),
        DETECTED_PAINT("detected blue marble");
        private final String label;
        Event(String label) {this.label = label;}
        @Override
        public String toString() {return label;}
    }


    /**
     * One panel instance is reused for every row. Each call must therefore reset every color and
     * font it may have changed, or a highlight would spread to later rows.
     */
    private class CellRenderer extends JPanel implements ListCellRenderer<Sample> {

        private final JLabel indexLabel    = new JLabel("");
        private final JLabel conveyorLabel = new JLabel("");
        private final JLabel pressLabel    = new JLabel("");
        private final JLabel paintLabel    = new JLabel("");
        private final JLabel eventLabel    = new JLabel("");

        /**
         * Compared by identity to pick the event cell's tint.
         */
        private final Thread pressThread, paintThread;

        public CellRenderer(Thread pressThread, Thread paintThread) {
            super(new GridBagLayout());
            this.pressThread = pressThread;
            this.paintThread = paintThread;
            setOpaque(true);
            setForeground(Color.BLACK);
            setBackground(Color.WHITE);
            indexLabel.setFont(FONT);
            indexLabel.setForeground(Color.DARK_GRAY);
            indexLabel.setBackground(INDEX_COLOR);
            eventLabel.setFont(FONT);
            indexLabel.setOpaque(true);
            conveyorLabel.setOpaque(true);
            pressLabel.setOpaque(true);
            paintLabel.setOpaque(true);
            eventLabel.setOpaque(true);

            // Every label sits in row 1. Its gridx rises by one for each cell, and a single-space
            // label separates the columns.
            var c = new GridBagConstraints();
            c.anchor = GridBagConstraints.LINE_START;
            c.fill = GridBagConstraints.VERTICAL;
            c.weighty = 1.0;
            c.gridy = 1;

            c.gridx = 1;
            add(indexLabel, c);
            c.gridx++;
            add(space(" "), c);
            c.gridx++;
            add(conveyorLabel, c);
            c.gridx++;
            add(space(" "), c);
            c.gridx++;
            add(pressLabel, c);
            c.gridx++;
            add(space(" "), c);
            c.gridx++;
            add(paintLabel, c);
            c.gridx++;
            add(space(" "), c);
            c.gridx++;
            // Only the event label takes spare width, which it fills, so the other columns stay at
            // their text width.
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(eventLabel, c);
            c.gridx++;
            c.fill = GridBagConstraints.VERTICAL;
            c.weightx = 0.0;
            add(space(" "), c);

            // A one-pixel bottom line separates rows.
            setBorder(BorderFactory.createMatteBorder(0,0,1,0,SEPARATOR_COLOR));
        }
        private JComponent space(String msg) {
            var label = new JLabel(msg);
            label.setFont(FONT);
            return label;
        }
        @Override
        public Component getListCellRendererComponent(JList<? extends Sample> list,
                                                      Sample     value,
                                                      int        i,
                                                      boolean    iIsSelected,
                                                      boolean    hasFocus)
        {
            indexLabel.setText(value.indexString() + " ");
            conveyorLabel.setText(value.conveyorString());
            pressLabel.setText(value.pressString());
            paintLabel.setText(value.paintString());
            // isInconsistent already requires a running conveyor, so this highlights the conveyor
            // cell in every inconsistent sample.
            if (value.isInconsistent() && value.conveyorRunning()) {
                conveyorLabel.setBackground(ERROR_COLOR);
                conveyorLabel.setForeground(Color.WHITE);
                conveyorLabel.setFont(EMPHASIZE_FONT);
            } else {
                conveyorLabel.setBackground(Color.WHITE);
                conveyorLabel.setForeground(Color.BLACK);
                conveyorLabel.setFont(FONT);
            }
            if (value.isInconsistent() && value.pressActive())  {
                pressLabel.setBackground(ERROR_COLOR);
                pressLabel.setForeground(Color.WHITE);
                pressLabel.setFont(EMPHASIZE_FONT);
            } else {
                pressLabel.setBackground(Color.WHITE);
                // Detection rows show the DETECTED text in dark gray instead of black.
                pressLabel.setForeground((value.event == Event.DETECTED_PRESS) ?
                                                                               Color.DARK_GRAY : Color.BLACK);
                pressLabel.setFont(FONT);
            }
            if (value.isInconsistent() && value.paintActive())  {
                paintLabel.setBackground(ERROR_COLOR);
                paintLabel.setForeground(Color.WHITE);
                paintLabel.setFont(EMPHASIZE_FONT);
            } else {
                paintLabel.setBackground(Color.WHITE);
                paintLabel.setForeground((value.event == Event.DETECTED_PAINT) ?
                                                                               Color.DARK_GRAY : Color.BLACK);
                paintLabel.setFont(FONT);
            }
            Color color;
            // The event cell is green for the press thread, blue for the paint thread and white
            // for any other thread.
            if (value.t == pressThread) {
                color = PRESS_COLOR;
                eventLabel.setText(" " + value.t.getName() + "   " + value.event.toString());
            } else if (value.t == paintThread) {
                color = PAINT_COLOR;
                eventLabel.setText(" " + value.t.getName() + " " + value.event.toString());
            } else {
                color = Color.WHITE;
                eventLabel.setText(" " + value.t.getName() + " " + value.event.toString());
            }
            eventLabel.setBackground(color);
            return this;
        }
    }


    public static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    public static final Font EMPHASIZE_FONT = new Font(Font.MONOSPACED, Font.BOLD, 12);

    public static final Color SUCCESS_COLOR = new Color(0f, 0.8f, 0.0f);
    public static final Color ERROR_COLOR   = LedPanel.Tone.RED.dimmed;


    private static final Color INDEX_COLOR     = new Color(240, 240, 240);
    private static final Color PRESS_COLOR     = new Color(230, 250, 230);
    private static final Color PAINT_COLOR     = new Color(218, 236, 247);
    private static final Color SEPARATOR_COLOR = new Color(232, 232, 232);


    /**
     * Only the 1000 most recent indices survive; older samples are overwritten.
     */
    private static final int LOG_BUFFER_SIZE = 1000;

    private final Sample[] buffer = new Sample[LOG_BUFFER_SIZE];

    public void logState(long state, Event event) {
        Sample s = new Sample(state, event);
        // The slot is the counter modulo the buffer size: index 1234 goes to slot 234 and replaces
        // the sample with index 234.
        buffer[(int)(s.index() % LOG_BUFFER_SIZE)] = s;
    }

    /**
     * A write here in publish, followed by a read in ensureVisible, orders the earlier buffer
     * writes before createView reads the array.
     */
    private volatile int visibilityUpdater = 0;

    public void publish() {visibilityUpdater = +1;}
    /**
     * The test forces a read of the volatile field. The value is never negative, since only 0 and
     * 1 are ever stored.
     */
    private void ensureVisible() {if (visibilityUpdater < 0) throw new Error("unexpected!");}

    public JList<Sample> createView(Thread pressThread, Thread paintThread) {
        ensureVisible();
        // Null slots are dropped when fewer than 1000 samples were logged. Sorting by index
        // restores time order, because the ring wraps.
        JList<Sample> view = new JList<>(Stream.of(buffer).filter(Objects::nonNull)
                .sorted(Comparator.comparing(Sample::index)).toArray(Sample[]::new));
        view.setCellRenderer(new CellRenderer(pressThread, paintThread));
        return view;
    }

}
