/*
 * Builds the simulator window and lets callers load a route into its track panel. The static block
 * configures rendering and the look-and-feel before any frame exists. The inner frame creates one
 * ViewRoute per RouteData entry. All routes share one simulation clock, the status panel and the
 * error indicator, and are handed to the track panel. The frame is laid out on a grid and then
 * shown. The captured constructing thread is passed to the status panel.
 */
package train.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import train.model.Route;
import train.model.autogen.RouteData;

import util.SimulationClock;
import util.ui.GraphicsAcceleration;
import util.ui.NimbusLookAndFeel;
import util.ui.RateSlider;
import util.ui.SwingAccess;

public class TrainView {

    public static final int WINDOW_PADDING = 25;
    /**
     * Inset on the track panel's top, left and right edges, and the bottom panel's minimum height.
     */
    private static final int TRACK_PANEL_PADDING = 19;

    static {
        // Set up graphics acceleration and the Nimbus look-and-feel before any
        // windows are created.
        GraphicsAcceleration.enable();
        NimbusLookAndFeel.enableWithControlColor(Color.WHITE);
    }

    private class TrackFrame extends JFrame {
        private final SimulationClock clock = new SimulationClock();
        private final RateSlider rateSlider = new RateSlider(clock);
        private final SegmentStore store = new SegmentStore();
        private final StatusPanel statusPanel;
        private final ErrorIndicator errorIndicator;
        private final ViewRoute[] routes;
        private final TrackPanel panel;

        public TrackFrame() {
            super("Zorkian Widgetanium Mines");
            statusPanel = new StatusPanel(mainThread, rateSlider);
            errorIndicator = new ErrorIndicator();
            // Route i is built from RouteData.ROUTES[i], so route indexes match the data table.
            routes = IntStream.range(0, RouteData.ROUTES.length)
                    .mapToObj(i -> new ViewRoute(i, clock, statusPanel, errorIndicator))
                    .toArray(ViewRoute[]::new);
            panel = new TrackPanel(clock, statusPanel, routes, store, errorIndicator);

            setDefaultCloseOperation(EXIT_ON_CLOSE);
            setLayout(new GridBagLayout());
            GridBagConstraints cons = new GridBagConstraints();
            cons.anchor = GridBagConstraints.LINE_START;
            cons.fill = GridBagConstraints.BOTH;
            cons.weighty = 1.0;
            cons.weightx = 1.;
            // The track panel sits at cell (1,1) and takes all spare width and height.
            cons.gridy = 1;
            cons.gridx = 1;
            cons.insets = new Insets(TRACK_PANEL_PADDING, TRACK_PANEL_PADDING, 0, TRACK_PANEL_PADDING);
            add(panel, cons);

            // GridBagLayout keeps a copy of the constraints on add, so cons and its Insets can be
            // changed for the next component.
            ++cons.gridx;
            // Zero horizontal weight keeps the status panel at its preferred width beside the
            // track panel.
            cons.weightx = 0;
            cons.insets.set(WINDOW_PADDING, 0, 6, WINDOW_PADDING);
            add(statusPanel, cons);

            cons.gridx = 1;
            ++cons.gridy;
            // The bottom row spans both columns, stretches horizontally and never takes extra
            // height.
            cons.gridwidth = 2;
            cons.anchor = GridBagConstraints.PAGE_END;
            cons.weightx = 1.0;
            cons.weighty = 0;
            cons.fill = GridBagConstraints.HORIZONTAL;
            cons.insets.set(0, 0, 0, 0);
            JPanel bottomPanel = new JPanel(new GridBagLayout());
            bottomPanel.setMinimumSize(new Dimension(0, TRACK_PANEL_PADDING));
            add(bottomPanel, cons);

            // These constraints apply inside bottomPanel's own grid, where the error indicator is
            // centred and stretched vertically.
            cons.gridy = 1;
            cons.gridx = 1;
            cons.gridwidth = 1;
            cons.anchor = GridBagConstraints.CENTER;
            cons.weightx = 0;
            cons.weighty = 1.0;
            cons.fill = GridBagConstraints.VERTICAL;
            bottomPanel.add(errorIndicator, cons);

            // Keeping the status panel unfocusable leaves focus with the frame, where both key
            // listeners are registered.
            statusPanel.setFocusable(false);

            // Request focus for the frame whenever the window gains focus, so that
            // key events reach the frame's key listeners.
            addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    requestFocusInWindow();
                }
            });

            // Make sure there's a window-wide action for adjusting the frame rate.
            addKeyListener(rateSlider);

            // Make sure there's a window-wide action for starting a train.
            addKeyListener(statusPanel);

            // Propagate changes to the look-and-feel to us and our components.
            SwingUtilities.updateComponentTreeUI(this);

            // Now that we have content, configure our size and make us visible.
            pack();
            // A null reference component centres the window on the screen.
            setLocationRelativeTo(null);
            setVisible(true);

            // Raise the EDT to the maximum priority.
            SwingAccess.setEdtPriorityToMax();
        }
    }

    /**
     * Field initializers run in order, so this holds the constructing thread before the frame's
     * constructor reads it.
     */
    private final Thread mainThread = Thread.currentThread();
    private final TrackFrame frame = SwingAccess.getConfined(TrackFrame::new);

    public Route loadRoute() {
        return frame.panel.loadRoute();
    }
}
