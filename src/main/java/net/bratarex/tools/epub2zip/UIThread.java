/*
 * Lets background code change JavaFX controls by routing each change through the JavaFX
 * application thread.
 */
package net.bratarex.tools.epub2zip;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;

public class UIThread {

    /**
     * Always posted, even when called on the UI thread.
     */
    public static void updateProgressBar(ProgressBar pb, double value) {
        Platform.runLater(() -> pb.setProgress(value));
    }

    /**
     * Applied at once on the UI thread, else posted to it.
     */
    public static void setEnabled(Node n, boolean enable) {
        if (Platform.isFxApplicationThread()) {
            n.setDisable(!enable);
        } else {
            Platform.runLater(() -> n.setDisable(!enable));
        }
    }
}
