/*
 * Built around two pipes: the exchange loop writes frames into one and reads answers from the
 * other. The responder thread reassembles each frame, records it, applies writes to memory and
 * answers reads as the mode says. Construction sets the port-in-use flag and starts both threads,
 * and close must follow so the loop ends and both threads are joined.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.Parameters;

/**
 * The controller's end of the link in tests. It runs the program's exchange loop over pipes,
 * answers reads from a memory by address, stores writes, and keeps every frame the program sent.
 */
public class FarEnd implements AutoCloseable {

    /**
     * ANSWER replies with the bytes asked for, BAD_CRC with a CRC off by one bit, SHORT with no
     * data bytes, and SILENT not at all.
     */
    public enum Mode { ANSWER, BAD_CRC, SHORT, SILENT }

    /**
     * 65536 bytes cover every 16-bit address a frame can carry.
     */
    public final byte[] memory = new byte[65536];
    /**
     * Tests set values through this little-endian view; frames also carry the address low byte
     * first.
     */
    public final ByteBuffer data = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Holds every frame received, writes and reads alike.
     */
    public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * Volatile because tests switch the mode while the responder runs.
     */
    public volatile Mode mode;

    private final PipedInputStream fromProgram = new PipedInputStream(1024);
    private final PipedOutputStream toProgram = new PipedOutputStream();
    private final Thread exchange;
    private final Thread responder = new Thread(this::respond);
    private volatile boolean running = true;

    public FarEnd(Mode mode) throws IOException {
        this.mode = mode;
        InputStream programIn = new PipedInputStream(toProgram, 1024);
        exchange = new Thread(new ComPortThread(programIn, new PipedOutputStream(fromProgram)));
        // The flag must be set before the loop starts, or its while test fails at once and the
        // thread ends.
        Parameters.setUseComPort(true);
        exchange.start();
        responder.start();
    }

    /** The next frame the program sends with this command and address; others are skipped. */
    public byte[] next(int command, int address) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            byte[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
            // Frames taken here that do not match are lost to later calls.
            if (frame != null && frame[1] == command && address(frame) == address) return frame;
        }
        throw new AssertionError("no frame " + command + " at " + address);
    }

    @Override
    public void close() throws InterruptedException {
        // Clearing the flag ends the exchange loop, and clearing running ends the responder's
        // waits.
        Parameters.setUseComPort(false);
        running = false;
        exchange.join();
        responder.join();
    }

    private static int address(byte[] frame) {
        return (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
    }

    private void respond() {
        try {
            while (running) {
                byte[] header = read(5);
                if (header == null) return;
                // a read request carries no data: its size byte is the size asked for
                byte[] rest = read(header[1] == 0x09 ? (header[4] & 0xff) + 1 : 1);
                if (rest == null) return;
                byte[] frame = ByteBuffer.allocate(header.length + rest.length).put(header).put(rest).array();
                frames.add(frame);
                int address = address(frame);
                int size = frame[4] & 0xff;
                // A write stores its data and gets no answer, and so does every frame in SILENT
                // mode.
                if (frame[1] == 0x09) System.arraycopy(frame, 5, memory, address, size);
                else if (mode != Mode.SILENT) answer(address, mode == Mode.SHORT ? 0 : size);
            }
        } catch (IOException | InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void answer(int address, int size) throws IOException {
        // An answer is header, data and CRC, so a SHORT answer of size 0 is six bytes long.
        byte[] answer = new byte[5 + size + 1];
        answer[0] = (byte) 0xaa;
        answer[1] = 0x03;
        // The address goes out low byte first.
        answer[2] = (byte) address;
        answer[3] = (byte) (address >> 8);
        answer[4] = (byte) size;
        System.arraycopy(memory, address, answer, 5, size);
        answer[answer.length - 1] = crc8(answer, answer.length - 1);
        // Flipping bit 0 makes the answer's CRC wrong.
        if (mode == Mode.BAD_CRC) answer[answer.length - 1] ^= 1;
        toProgram.write(answer);
        toProgram.flush();
    }

    // Null once the far end is closed.
    private byte[] read(int size) throws IOException, InterruptedException {
        byte[] buf = new byte[size];
        int count = 0;
        while (count < size) {
            // Checked before each wait so close can stop a read when no data is coming.
            if (!running) return null;
            // available lets the loop sleep instead of blocking in read, so the running check is
            // reached.
            if (fromProgram.available() > 0) count += fromProgram.read(buf, count, size - count);
            else Thread.sleep(2);
        }
        return buf;
    }

    // CRC-8, polynomial 0x07, initial value 0.
    private static byte crc8(byte[] data, int length) {
        int crc = 0;
        for (int k = 0; k < length; k++) {
            crc ^= data[k] & 0xff;
            // Each bit shifts left; when the top bit falls out, the value is XORed with 0x07, then
            // masked to 8 bits.
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xff : crc << 1 & 0xff;
        }
        return (byte) crc;
    }
}
