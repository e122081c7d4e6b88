/*
 * Shows error and information alerts from any thread by posting them to the JavaFX thread, so
 * callers such as the conversion worker return at once without waiting for the dialog to close.
 */
package net.bratarex.tools.epub2zip;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class MessageBox {

    public static void showError(Object msg) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.titleProperty().set("错误");
            alert.headerTextProperty().set("" + msg);
            alert.showAndWait();
        });
    }

    public static void showInfo(Object msg) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.titleProperty().set("提示");
            alert.headerTextProperty().set("" + msg);
            alert.showAndWait();
        });
    }
}
