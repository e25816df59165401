/*
 * Background loop that, while Parameters.isRecordLog is true, shows the recording label and adds
 * about one sample a second, then saves and clears the buffer; otherwise it polls every 100 ms.
 */
package utils;

import javafx.application.Platform;

import main.Parameters;

public class LogsThread implements Runnable {

	@Override
	public void run() {
		while (true) {
			if (!Parameters.isRecordLog()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
				continue;				
			}
			int TimeCount = 0;
			long timeMilis = System.currentTimeMillis();
			Platform.runLater(() -> {Parameters.getMainContrl().labelRecordLogs.setVisible(true);});

			while (Parameters.isRecordLog()) {			// пишем лог пока...
				
				// timeMilis steps by fixed 1000 ms from the start, so a late pass adds extra
				// samples to catch up.
				if (System.currentTimeMillis() >= timeMilis) {
					timeMilis += 1000;
					Parameters.addLogRecord();
				}
				TimeCount++;
				// TimeCount counts 100 ms passes: stop checks begin after 50, about 5 s, and
				// saving needs over 200, about 20 s, so shorter runs are discarded.
				if (TimeCount > 50) {	// через 5 сек проверяем условия остановки
					if (Protocol.Phase == 0 && Protocol.Script==2)
						Parameters.setRecordLog(false);
					if (!Parameters.isHeaterState() && Protocol.Script==3) 
						Parameters.setRecordLog(false);	
				}
				if (!Parameters.isUseComPort()) 
					Parameters.setRecordLog(false);

				if (!Parameters.getRequests()) 
					Parameters.setRecordLog(false);
				
				try {
						Thread.sleep(100);
				}
				catch (Exception ex) {}				
				
			}

			Platform.runLater(() -> {Parameters.getMainContrl().labelRecordLogs.setVisible(false);});
			if (TimeCount > 200)
				Parameters.saveLogs();
			Parameters.clearLogs();			
		}
	}

}
