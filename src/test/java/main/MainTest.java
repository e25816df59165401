/*
 * Drives the real main window through Fx. The tests check the defaults shown at start, that
 * closing the window writes the settings file, and that the connection dialog writes its fields
 * into Parameters. They also check that a serial number yields a product ID, and that the port
 * opens over a socat pseudo-terminal pair and closes on a second press.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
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
        // The start must also have launched a thread named LOGS_THREAD.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LOGS_THREAD")));

        File settings = new File(Parameters.settingsFilename);
        // The file is deleted first, so the assertion below can only pass if the close request
        // wrote it again.
        settings.delete();
        // The close request runs the handler that Main set, which stores the settings.
        Fx.run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(settings.isFile());
    }

    @Test
    void connectionDialogKeepsSettingsInParameters() throws Exception {
        MainController window = Fx.window();
        Fx.run(() -> window.onComSetup(null));
        // onComSetup opens the dialog in a window of its own, found here among all open windows by
        // its title "Connection".
        Parent root = Fx.call(() -> Window.getWindows().stream()
                .filter(w -> "Connection".equals(((Stage) w).getTitle())).findFirst().orElseThrow().getScene().getRoot());
        try {
            Fx.run(() -> {
                ComboBox<?> port = (ComboBox<?>) root.lookup("#comboPortName");
                assertEquals(Parameters.getComPortName(), port.getEditor().getText());
                // The second parity entry is expected, so parity 1 must be stored at this point.
                assertEquals("Нечет", ((ChoiceBox<?>) root.lookup("#choiceParity")).getValue());
                // Parity index 0 is stored as 0 and stop-bit index 2 as 3; the data-bits field is
                // left alone, so it must still read back as 8.
                port.getEditor().setText("/tmp/ttyHeater");
                ((TextField) root.lookup("#textBaudRate")).setText("9600");
                ((ChoiceBox<?>) root.lookup("#choiceParity")).getSelectionModel().select(0);
                ((ChoiceBox<?>) root.lookup("#choiceStopBit")).getSelectionModel().select(2);
                ((TextField) root.lookup("#textTimeOut")).setText("300");
                ((Button) root.lookup(".button")).fire();
                // Firing the first node with the button style class must both store the fields and
                // hide the dialog.
                assertFalse(root.getScene().getWindow().isShowing());
            });
            assertEquals("/tmp/ttyHeater", Parameters.getComPortName());
            assertEquals(9600, Parameters.getComBaudRate());
            assertEquals(8, Parameters.getComNumbBit());
            assertEquals(0, Parameters.getComParity());
            assertEquals(3, Parameters.getComStopBit());
            assertEquals(300, Parameters.getTimeOutConnection_ms());
        } finally {
            // The timeout goes back to 500 ms even on failure, since the link tests time their
            // waits by it.
            Parameters.setTimeOutConnection_ms(500);
        }
    }

    @Test
    void serialNumberGivesTheIdAndAWrongLengthLeavesIt() throws Exception {
        MainController window = Fx.window();
        Fx.run(() -> {
            window.textSN.setText("01231234567");
            window.calculateIDfromSN(null);
            // 18.214.135 are the three bytes of 1234567 (0x12D687), the serial's last seven
            // digits.
            assertEquals("0.123.18.214.135", window.textProductID.getText());
            window.textSN.setText("12345");
            // A five-digit serial must leave the previous ID in place.
            window.calculateIDfromSN(null);
            assertEquals("0.123.18.214.135", window.textProductID.getText());
        });
    }

    @Test
    void portOpensOverAPseudoTerminalAndClosesWhenPressedAgain() throws Exception {
        MainController window = Fx.window();
        Path dir = Files.createTempDirectory("pty");
        // socat links two pseudo-terminals: the program opens the "tty" end and the test reads the
        // "dev" end, so socat must be installed.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("tty"),
                "pty,raw,echo=0,link=" + dir.resolve("dev")).start();
        try {
            // Waits up to 50 × 100 ms = 5 s for socat to create the links.
            for (int i = 0; i < 50 && !Files.exists(dir.resolve("dev")); i++) Thread.sleep(100);
            Parameters.setComPortName(dir.resolve("tty").toString());
            try (FileInputStream device = new FileInputStream(dir.resolve("dev").toFile())) {
                Fx.run(() -> window.portOpen(null));
                assertTrue(Parameters.isUseComPort());
                // A read request carries no data, so its five header bytes and the CRC make the
                // six bytes read here.
                Fx.run(() -> window.readVersion(null));
                byte[] frame = new byte[6];
                int count = 0;
                // Reads until six bytes arrive or 5 s pass; on timeout the rest of the frame stays
                // zero and the prefix check fails.
                for (long end = System.currentTimeMillis() + 5000; count < 6 && System.currentTimeMillis() < end; ) {
                    if (device.available() > 0) count += device.read(frame, count, 6 - count);
                    else Thread.sleep(10);
                }
                // 0xAA starts each frame and 0x02 is the read command.
                assertTrue(utils.BCD.bArrayToHEXdataStr(frame).startsWith("AA 02 "));
            }
            // The exchange thread, named COM_THREAD, must exist while the port is open.
            Thread link = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("COM_THREAD")).findFirst().orElseThrow();
            // A second press closes the port; the cleared flag lets the exchange loop end, which
            // is checked within 3 s.
            Fx.run(() -> window.portOpen(null));
            assertFalse(Parameters.isUseComPort());
            link.join(3000);
            assertFalse(link.isAlive());
        } finally {
            socat.destroy();
        }
    }
}
