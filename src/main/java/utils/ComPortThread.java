package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import main.Parameters;

/**
 * Exchange with the controller over the port's streams, one frame at a time, while the port is
 * in use: a pending command goes first, else the next polling frame. Each frame waits for one
 * answer (5-byte header, then size + 1 bytes) for at most the answer timeout.
 */
public class ComPortThread implements Runnable {

	private final InputStream in;
	private final OutputStream out;

	public ComPortThread(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		long nextPass = 0;
		while (Parameters.isUseComPort()) {
			byte[] packet = Protocol.getCommandPacket();
			if (packet == null)
				packet = Protocol.getTransmitPacket();
			if (packet == null) {
				// проход опроса закончен: следующий не чаще раза в секунду
				if (Parameters.getRequests() && System.currentTimeMillis() >= nextPass) {
					nextPass = System.currentTimeMillis() + 1000;
					Protocol.restartRequest();
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {}
				continue;
			}
			try {
				// опоздавший ответ на прошлый пакет отбрасываем
				in.skip(in.available());
				out.write(packet);
				out.flush();
				Parameters.addLogText(new TimeMet().getLogTime() + " -> " + BCD.bArrayToHEXdataStr(packet));
				byte[] answer = readAnswer();
				if (answer != null) {
					Parameters.addLogText(new TimeMet().getLogTime() + " <- " + BCD.bArrayToHEXdataStr(answer));
					Protocol.parsing(answer);
				}
			} catch (Exception ex) {
				Parameters.addLogText(ex.toString());
			}
		}
	}

	// Null if the whole answer has not come within the timeout.
	private byte[] readAnswer() throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + Parameters.getTimeOutConnection_ms();
		byte[] buf = new byte[5 + 255 + 1];
		int size = 5;
		int count = 0;
		while (count < size) {
			if (in.available() > 0) {
				count += in.read(buf, count, size - count);
				if (count == 5)
					size = 5 + (buf[4] & 0xff) + 1;
			} else if (System.currentTimeMillis() < deadline) {
				Thread.sleep(2);
			} else {
				return null;
			}
		}
		return Arrays.copyOf(buf, size);
	}
}
