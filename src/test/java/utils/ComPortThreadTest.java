/*
 * Runs the exchange loop against a FarEnd over pipes. The tests check that a polling pass fills
 * the readings and error texts, and that refused or short answers are logged while the loop goes
 * on. They also check that an unanswered frame is dropped after the answer timeout and that a port
 * that cannot open is reported.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import main.Fx;
import main.MainController;
import main.Parameters;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComPortThreadTest {

    @AfterEach
    void requestsOff() throws Exception {
        // Polling is switched off after each test so no polling frames reach the next test's far
        // end.
        MainController window = Fx.window();
        Fx.run(() -> { window.checkBoxRequests.setSelected(false); window.setRequests(null); });
    }

    @Test
    void pollingPassFillsReadingsAndErrors() throws Exception {
        MainController window = Fx.window();
        try (FarEnd far = new FarEnd(FarEnd.Mode.ANSWER)) {
            // Values are little-endian at the measured-data addresses: 124 at 107 is shown as 12.4
            // and 25 at 109 as 2.5.
            far.data.put(100, (byte) 21).put(102, (byte) -5).putShort(103, (short) 45).putShort(105, (short) 180)
                    .putShort(107, (short) 124).put(109, (byte) 25).put(110, (byte) 128);
            // 300 at 505 comes back as the work time and 25 at 501 as frequency 2.5.
            far.data.put(500, (byte) 60).put(501, (byte) 25).put(502, (byte) 40).put(503, (byte) 58)
                    .put(504, (byte) 10).putShort(505, (short) 300).put(507, (byte) 6).put(508, (byte) 30)
                    .putShort(509, (short) 100).put(514, (byte) 1).put(515, (byte) 2).put(516, (byte) 2);
            // 0x01 at 2002 is the third of the five error bytes shown below, and 0x01 at 2005 is
            // the warning byte.
            far.data.put(2002, (byte) 0x01).put(2005, (byte) 0x01);
            Fx.run(() -> { window.checkBoxRequests.setSelected(true); window.setRequests(null); });

            // The wait ends only once both the error list and the script value have arrived, so
            // the whole pass has been parsed.
            Fx.waitFor(() -> window.textFieldErrors.getText().contains("Просадка напряжения")
                    && "2".equals(window.textScript.getText()), 5000);
            Fx.run(() -> {
                assertEquals("21", window.tempInAirValue.getText());
                assertEquals("-5", window.tempExternalValue.getText());
                assertEquals("180", window.tempFlameValue.getText());
                assertEquals("12.4", window.supplyVoltageValue.getText());
                assertEquals("2.5", window.currentValue.getText());
                assertEquals("25", window.tempSwitchValue.getText());
                assertEquals("2.5", window.textFP_frequency.getText());
                assertEquals("300", window.textWorkTimeMin.getText());
                assertEquals("Продувка", window.labelPhaseValue.getText());
                assertEquals("Работа", window.labelScriptValue.getText());
                assertEquals("00 00 01 00 00 ", window.labelErrorCodes.getText());
                assertEquals("01 ", window.textWarning.getText());
                assertTrue(window.textFieldErrors.getText().startsWith("-Обрыв цепи топливного насоса-"));
            });
        }
    }

    @Test
    void refusedAnswersDoNotEndTheLoop() throws Exception {
        MainController window = Fx.window();
        // Packet view is turned on so the loop's log lines reach the window log.
        Fx.run(() -> { window.chBxViewPacks.setSelected(true); window.changeViewPacksOption(null); });
        try (FarEnd far = new FarEnd(FarEnd.Mode.BAD_CRC)) {
            // BAD_CRC flips the answer's lowest CRC bit, so the parser's refusal must appear in
            // the log.
            Protocol.ReadVersion();
            Fx.waitFor(() -> window.log.getText().contains("CRC Error!!!"), 5000);
            // SHORT answers with size 0, so parsing the empty data throws, which the loop catches
            // and logs.
            far.mode = FarEnd.Mode.SHORT;
            Protocol.ReadVersion();
            Fx.waitFor(() -> window.log.getText().contains("IndexOutOfBoundsException"), 5000);
            // Frames seen so far are dropped, so next finds only one sent after the errors, which
            // shows the loop still runs.
            far.frames.clear();
            Protocol.readSetupData();
            far.next(0x02, 1000);
        }
    }

    @Test
    void frameWithNoAnswerIsGivenUpAfterTimeout() throws Exception {
        MainController window = Fx.window();
        try (FarEnd far = new FarEnd(FarEnd.Mode.SILENT)) {
            Fx.run(() -> { window.checkBoxRequests.setSelected(true); window.setRequests(null); });
            // SILENT records each frame but answers none, so the loop waits the full timeout on
            // each.
            byte[] first = far.frames.poll(5, TimeUnit.SECONDS);
            long sent = System.currentTimeMillis();
            byte[] second = far.frames.poll(5, TimeUnit.SECONDS);
            // The second frame cannot leave before the timeout has passed; 50 ms of slack is
            // allowed.
            assertTrue(System.currentTimeMillis() - sent >= Parameters.getTimeOutConnection_ms() - 50);
            // The addresses differ, so a frame without an answer is not sent again and the pass
            // moves on.
            assertNotEquals(first[2] | first[3] << 8, second[2] | second[3] << 8);
        }
    }

    @Test
    void portThatWillNotOpenIsReported() throws Exception {
        MainController window = Fx.window();
        // No device exists at this path, so opening must fail.
        Parameters.setComPortName("/nonexistent/ttyHeater");
        Fx.run(() -> window.portOpen(null));
        Fx.run(() -> assertTrue(window.log.getText().contains("Не удалось открыть порт /nonexistent/ttyHeater")));
        // The flag stays cleared after a failed open.
        assertFalse(Parameters.isUseComPort());
    }
}
