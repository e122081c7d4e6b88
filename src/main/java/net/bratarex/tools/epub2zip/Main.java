/*
 * Starts the JavaFX window by loading main.fxml and filling the controller's two choice boxes with
 * conversion options and a default choice in each. It then shows the stage, which is also kept in
 * a static field.
 */
package net.bratarex.tools.epub2zip;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import net.bratarex.tools.epub2zip.conv.ConvertToFormat;
import net.bratarex.tools.epub2zip.conv.NormalConvertor;
import net.bratarex.tools.epub2zip.conv.StandConvertor;

public class Main extends Application {

    /**
     * Static, so each call to start overwrites it with the stage most recently opened; the test
     * reads it after opening a window.
     */
    public static Stage mainWindow;

    @Override
    public void start(Stage primaryStage) throws Exception {
        mainWindow = primaryStage;
        // The resource name has no leading slash, so main.fxml is looked up in the same package as
        // Main.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main.fxml"));
        Parent root = loader.load();
        Controller controller = loader.getController();
        // doConvert casts both values, so each box starts with one chosen.
        controller.formatChoiceBox.getItems().addAll(new StandConvertor(), new NormalConvertor());
        controller.formatChoiceBox.setValue(StandConvertor.instance);
        controller.formatToChoiceBox.getItems().addAll(ConvertToFormat.ZIP, ConvertToFormat.CBZ);
        controller.formatToChoiceBox.setValue(ConvertToFormat.ZIP);
        primaryStage.setScene(new Scene(root));
        primaryStage.setTitle("EPUB转图片压缩包");
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
