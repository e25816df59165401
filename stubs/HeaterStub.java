/*
 * Stand-in for the heater's controller (a device, not rebuilt here). It answers the program's
 * frames over one end of a pseudo-terminal pair made by socat, from a memory by address: a write
 * (0x09) stores its data there, a read (0x02) answers 0xAA, 0x03, the address, the size and that
 * many bytes, with the CRC-8. A frame with a bad CRC, and a write, get no answer. A command written
 * at address 1000 moves the script that device data returns. Each frame it gets is printed.
 *
 * Run: java stubs/HeaterStub.java /tmp/ttyHeaterDev
 */

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaterStub {

    private static final byte[] memory = new byte[65536];
    private static final ByteBuffer data = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
    private static final int SCRIPT = 516;

    public static void main(String[] args) throws IOException {
        // version at 0: command, data type, five version numbers, device type, voltage, build
        data.put(2, (byte) 2).put(3, (byte) 1).put(4, (byte) 0).put(5, (byte) 4).put(6, (byte) 7)
                .put(7, (byte) 3).put(8, (byte) 12).put(11, (byte) 15);
        // measured data at 100: air in, air out, cabin, frame, flame, voltage 12.4 V, current 2.5 A, switch ADC
        data.put(100, (byte) 18).put(101, (byte) 35).put(102, (byte) 22).putShort(103, (short) 40)
                .putShort(105, (short) 150).putShort(107, (short) 124).put(109, (byte) 25).put(110, (byte) 128);
        // device data at 500: blower, pump (tenths of Hz), glow plug %, blower measured, work time,
        // power level, phase, phase time, flame by temperature, ignitions, script, power on
        data.put(500, (byte) 60).put(501, (byte) 25).put(502, (byte) 0).put(503, (byte) 58)
                .put(504, (byte) 12).putShort(505, (short) 42).put(507, (byte) 5).put(508, (byte) 0)
                .putShort(509, (short) 30).put(514, (byte) 1).put(515, (byte) 1).put(SCRIPT, (byte) 0)
                .put(524, (byte) 1);
        // setup at 1000: command, max work time, mode, setpoint, ventilation allowed, power, panel, power control
        data.putShort(1001, (short) 65535).put(1003, (byte) 3).put(1004, (byte) 25).put(1005, (byte) 1)
                .put(1006, (byte) 5).put(1007, (byte) 20).put(1008, (byte) 1);
        // errors at 2000: pump circuit broken; warning: low voltage
        data.putInt(2000, 0x00010000).put(2005, (byte) 0x01);
        // black box at 4000: engine minutes, starts, good stops, error stops, first and second
        // ignitions, no ignition, power breaks, hot power breaks, minutes waiting, at power, at power 02
        data.putInt(4000, 5230).putShort(4004, (short) 157).putShort(4006, (short) 140).putShort(4008, (short) 17)
                .putShort(4010, (short) 131).putShort(4012, (short) 19).putShort(4014, (short) 7)
                .put(4016, (byte) 4).put(4017, (byte) 2).putInt(4018, 610).putInt(4022, 3900).putInt(4026, 720);
        // black box errors at 4030: no ignition, flame break
        data.putInt(4030, 0x30000000);

        DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
        OutputStream out = new FileOutputStream(args[0]);
        System.out.println("Heater stand-in on " + args[0]);
        while (true) {
            byte[] frame = new byte[5 + 255 + 1];
            do {
                in.readFully(frame, 0, 1);
            } while (frame[0] != (byte) 0xaa);
            in.readFully(frame, 1, 4);
            int command = frame[1];
            int address = (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
            int size = frame[4] & 0xff;
            // a read request carries no data: its size byte is the size asked for
            int length = 5 + (command == 0x09 ? size : 0) + 1;
            in.readFully(frame, 5, length - 5);
            System.out.println(hex(frame, length));
            if (crc8(frame, length) != 0) {
                System.out.println("  bad CRC, no answer");
            } else if (command == 0x09) {
                System.arraycopy(frame, 5, memory, address, size);
                if (address == 1000) runCommand(frame[5]);
            } else if (command == 0x02) {
                byte[] answer = new byte[5 + size + 1];
                System.arraycopy(frame, 0, answer, 0, 5);
                answer[1] = 0x03;
                System.arraycopy(memory, address, answer, 5, size);
                answer[answer.length - 1] = crc8(answer, answer.length - 1);
                out.write(answer);
                out.flush();
                System.out.println("  " + hex(answer, answer.length));
            }
        }
    }

    // start → ignition, stop → waiting, ventilation → ventilation
    private static void runCommand(byte command) {
        switch (command) {
            case 1: memory[SCRIPT] = 1; break;
            case 2: case 8: memory[SCRIPT] = 0; break;
            case 4: memory[SCRIPT] = 4; break;
            default: break;
        }
    }

    // CRC-8, polynomial 0x07, initial value 0; over a whole frame with its CRC it gives 0.
    private static byte crc8(byte[] bytes, int length) {
        int crc = 0;
        for (int k = 0; k < length; k++) {
            crc ^= bytes[k] & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xff : crc << 1 & 0xff;
        }
        return (byte) crc;
    }

    private static String hex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(String.format("%02X ", bytes[i]));
        return sb.toString();
    }
}
