package main;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start class: prepares the home folder, opens the main window and stores the settings when the
 * window is closed.
 */
public class Main extends Application {

    // main.Parameters in full: Application has a nested class of that name.
    @Override
    public void start(Stage primaryStage) throws Exception {
        main.Parameters.generateDirectory();
        Scene scene = new Scene(FXMLLoader.load(getClass().getResource("/main.fxml")));
        primaryStage.setTitle("Диагностика подогревателя");
        primaryStage.setScene(scene);
        primaryStage.setOnCloseRequest(event -> main.Parameters.storeProp());
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
