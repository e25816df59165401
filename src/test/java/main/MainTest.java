package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startShowsDefaultsAndClosingStoresSettings() throws Exception {
        Stage stage = Fx.stage();
        MainController window = Parameters.getMainContrl();
        Fx.run(() -> {
            assertTrue(stage.isShowing());
            assertEquals(3, window.tabPaneMain.getTabs().size());
            assertEquals(2, window.choiceBoxWorkMode.getSelectionModel().getSelectedIndex());
            assertEquals("30", window.textSetpoint.getText());
            assertEquals("9", window.textSetPowerLevel.getText());
            assertEquals("20", window.textPanelTemp.getText());
            assertEquals("65535", window.textMaxWorkTime.getText());
            assertFalse(window.butWriteSetup.isVisible());
        });
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LOGS_THREAD")));

        File settings = new File(Parameters.settingsFilename);
        settings.delete();
        Fx.run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(settings.isFile());
    }
}
