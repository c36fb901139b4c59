package util.ui;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Installs the Nimbus look-and-feel, optionally with some of its base colours changed. Call it
 * before any component is created. Where Nimbus is missing, the default look-and-feel stays.
 */
public class NimbusLookAndFeel {

    private NimbusLookAndFeel() {
    }

    /** Installs Nimbus. */
    public static void enable() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException e) {
            // keep the default look-and-feel
        }
    }

    /** Installs Nimbus with the argument colour as the background of panels and controls. */
    public static void enableWithControlColor(Color color) {
        UIManager.put("control", color);
        enable();
    }

    /** Installs Nimbus with the argument colour as its blue-grey base colour. */
    public static void enableWithBlueGreyColor(Color color) {
        UIManager.put("nimbusBlueGrey", color);
        enable();
    }

    /** Sets the fill colour of all progress bars painted from now on. */
    public static void setGlobalProgressBarColor(Color color) {
        UIManager.put("nimbusOrange", color);
    }
}
