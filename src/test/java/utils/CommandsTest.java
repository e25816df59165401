/*
 * Checks, through a FarEnd, the frames the window's command buttons send and what read answers put
 * into its fields. Order matters only for the first test, which must run before any start or setup
 * write changes the setup Protocol sends. The last test polls for about 25 s and needs exactly one
 * new run file in the Logs folder.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import main.Fx;
import main.MainController;
import main.Parameters;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    /**
     * Strips the 5-byte header and the CRC byte, leaving a write's data.
     */
    private static byte[] data(byte[] frame) {
        return Arrays.copyOfRange(frame, 5, frame.length - 1);
    }

    // First, while Protocol still holds its own default setup: no start or setup write came before.
    @Test
    @Order(1)
    void ventilationAndStopSendTheirCommands() throws Exception {
        MainController window = Fx.window();
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            Fx.run(() -> window.blowing(null));
            // This is the setup block written at address 1000: command 4, max work time 0xFFFF,
            // mode 0, setpoint 0x1E = 30, then 1, 5, 0x18 = 24 and 1.
            assertArrayEquals(new byte[]{4, (byte) 0xFF, (byte) 0xFF, 0, 0x1E, 1, 5, 0x18, 1}, data(far.next(0x09, 1000)));
            Fx.run(() -> window.heaterStop(null));
            // The first stop sends command 8 and a repeated stop sends 2.
            assertArrayEquals(new byte[]{8}, data(far.next(0x09, 1000)));
            Fx.run(() -> window.heaterStop(null));
            assertArrayEquals(new byte[]{2}, data(far.next(0x09, 1000)));
        }
    }

    @Test
    void startSendsTheSetupFromTheFieldsOnlyWithThePortOpen() throws Exception {
        MainController window = Fx.window();
        Fx.run(() -> {
            window.textMaxWorkTime.setText("1200");
            window.choiceBoxWorkMode.getSelectionModel().select(0);
            window.textSetpoint.setText("22");
            window.checkBoxAllowedBlowing.setSelected(false);
            window.textSetPowerLevel.setText("7");
            window.textPanelTemp.setText("18");
            // The port is still closed here, so this start must send nothing.
            window.heaterStart(null);
        });
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            // After 700 ms no write may have arrived, so the start made while the port was closed
            // was not held back.
            Thread.sleep(700);
            assertTrue(far.frames.stream().noneMatch(frame -> frame[1] == 0x09));
            Fx.run(() -> window.heaterStart(null));
            // 0xB0, 0x04 is 1200 little-endian; mode index 0 goes out as 1, followed by setpoint
            // 22, ventilation off as 0, power 7 and panel 18.
            assertArrayEquals(new byte[]{1, (byte) 0xB0, 0x04, 1, 22, 0, 7, 18, 1}, data(far.next(0x09, 1000)));
        }
    }

    @Test
    void readVersionShowsItAndEveryFrameInTheLog() throws Exception {
        MainController window = Fx.window();
        Fx.run(() -> { window.chBxViewPacks.setSelected(true); window.changeViewPacksOption(null); });
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            far.data.put(2, (byte) 4).put(3, (byte) 3).put(6, (byte) 9).put(11, (byte) 2);
            Fx.run(() -> window.readVersion(null));
            Fx.waitFor(() -> "4.3.0.0.9.2".equals(window.textVersion.getText()), 5000);
            Fx.run(() -> assertTrue(window.log.getText().contains(" -> AA 02 00 00 0C 26")
                    && window.log.getText().contains(" <- AA 03 00 00 0C 00 00 04 03 00 00 09 ")));
        }
    }

    @Test
    void readSetupFillsTheFieldsAndWriteSetupWritesThemBack() throws Exception {
        MainController window = Fx.window();
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            // Mode 4 here must select index 3, the reverse of the index + 1 sent on writes.
            far.data.putShort(1001, (short) 1500).put(1003, (byte) 4).put(1004, (byte) 24).put(1005, (byte) 0)
                    .put(1006, (byte) 6).put(1007, (byte) 19).put(1008, (byte) 1);
            Fx.run(() -> window.readSetup(null));
            Fx.waitFor(() -> "1500".equals(window.textMaxWorkTime.getText()), 5000);
            Fx.run(() -> {
                assertEquals(3, window.choiceBoxWorkMode.getSelectionModel().getSelectedIndex());
                assertEquals("24", window.textSetpoint.getText());
                assertFalse(window.checkBoxAllowedBlowing.isSelected());
                assertEquals("6", window.textSetPowerLevel.getText());
                assertEquals("19", window.textPanelTemp.getText());
                // A setup read makes the write button visible and enabled; at start it is hidden.
                assertTrue(window.butWriteSetup.isVisible() && !window.butWriteSetup.isDisabled());
                window.textSetpoint.setText("27");
                window.writeSetup(null);
            });
            // Command 0 is sent with 1500 = 0x05DC as DC 05 and the edited setpoint 27.
            assertArrayEquals(new byte[]{0, (byte) 0xDC, 0x05, 4, 27, 0, 6, 19, 1}, data(far.next(0x09, 1000)));
            // The responder copies a write into memory before it reads the next frame, so once the
            // following read at 1000 arrives, byte 1004 must hold 27.
            far.next(0x02, 1000);
            assertEquals(27, far.memory[1004]);
        }
    }

    @Test
    void readBlackBoxFillsTheCountersAndShowsErrorsOnlyWhenThereAreAny() throws Exception {
        MainController window = Fx.window();
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            // Little-endian 0x10000000 at 4030 puts 0x10 in byte 4033, the fourth of the six error
            // bytes shown.
            far.data.putInt(4000, 5230).putShort(4004, (short) 157).put(4017, (byte) 2).putInt(4026, 720)
                    .putInt(4030, 0x10000000);
            Fx.run(() -> window.readBlackBox(null));
            // Waiting on the error bytes makes sure the whole black box answer has been parsed.
            Fx.waitFor(() -> "00 00 00 10 00 00 ".equals(window.textFeid_Errors.getText()), 5000);
            Fx.run(() -> {
                assertEquals("5230", window.textFeid_EngineMinut.getText());
                assertEquals("157", window.textFeid_Startcount.getText());
                assertEquals("2", window.textFeid_PowerHotBreakCount.getText());
                assertEquals("720", window.textFeid_Power02WorkMinut.getText());
                assertTrue(window.textField_ErrorsRef.isVisible());
                assertEquals("-Срыв пламени-\n", window.textField_ErrorsRef.getText());
            });

            far.data.putInt(4030, 0);
            Fx.run(() -> window.readBlackBox(null));
            Fx.waitFor(() -> "00 00 00 00 00 00 ".equals(window.textFeid_Errors.getText()), 5000);
            // With all error bits clear, the error explanation field must be hidden again.
            Fx.run(() -> assertFalse(window.textField_ErrorsRef.isVisible()));
        }
    }

    @Test
    void runLogRecordsEverySecondAndSavesARunOverTwentySeconds() throws Exception {
        MainController window = Fx.window();
        // Files present before the run are recorded so only new ones count.
        File logs = new File(Parameters.getHomeDir(), "Logs");
        logs.mkdirs();
        List<File> before = Arrays.asList(logs.listFiles());
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            // 18 at 100 and 22 at 102 must appear as 18.0 and 22.0 in columns 12 and 13; 2 is
            // stored at 516, and column 1 must read 2.
            far.data.put(100, (byte) 18).put(102, (byte) 22).put(508, (byte) 20).put(516, (byte) 2);
            Fx.run(() -> { window.checkBoxRequests.setSelected(true); window.setRequests(null); });
            // Waiting for 22 makes sure polling has delivered data before the start.
            Fx.waitFor(() -> "22".equals(window.tempExternalValue.getText()), 5000);
            Fx.run(() -> window.heaterStart(null));
            // The start's write must go out before the recording time is counted.
            far.next(0x09, 1000);
            Thread.sleep(3000);
            // Within 3 s there must be at least two once-a-second records.
            assertTrue(Parameters.logRecordList.size() >= 2);
            // 3 + 21 = 24 s of running, over the twenty seconds the test name requires.
            Thread.sleep(21000);
            Fx.run(() -> { window.checkBoxRequests.setSelected(false); window.setRequests(null); });
            Fx.run(() -> window.heaterStop(null));
            far.next(0x09, 1000);
        }
        File[] saved = null;
        // The file may appear late, so the folder is checked every 100 ms for up to 5 s.
        for (int i = 0; i < 50 && (saved == null || saved.length == 0); i++) {
            Thread.sleep(100);
            saved = logs.listFiles(file -> !before.contains(file));
        }
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Rec_\\d{6}_\\d{6}\\.csv"));
        List<String> lines = Files.readAllLines(saved[0].toPath());
        // The file is deleted before the checks so a failing assertion leaves no file behind.
        saved[0].delete();
        assertEquals(LogsRecord.getLogHeader().trim(), lines.get(0));
        assertTrue(lines.size() > 21);
        for (int row = 1; row < lines.size(); row++) {
            String[] columns = lines.get(row).split(";");
            // Rows are numbered from 1 in column 0.
            assertEquals(String.valueOf(row), columns[0]);
            assertEquals("2", columns[1]);
            assertEquals("18.0", columns[12]);
            assertEquals("22.0", columns[13]);
        }
    }
}
