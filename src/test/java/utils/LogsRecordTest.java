/*
 * Checks that column 13 of a log line keeps outside temperatures from -40 to 80 inclusive and
 * writes 127.0 for any value beyond that range.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogsRecordTest {

    private static String external(float reading) {
        LogsRecord record = new LogsRecord();
        record.setTempExternal(reading);
        // Column 13 holds the outside temperature.
        return record.getLineRecord().split(";")[13];
    }

    @Test
    void externalTemperatureOutsideTheSensorRangeIsMarked127() {
        assertEquals("-40.0", external(-40));
        assertEquals("22.0", external(22));
        assertEquals("80.0", external(80));
        assertEquals("127.0", external(-41));
        assertEquals("127.0", external(81));
    }
}
