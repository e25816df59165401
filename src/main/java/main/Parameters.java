/*
 * Holds the program's shared settings and run state as static fields: serial-port options, flags
 * that the UI controller and the log thread both read and set, the buffer of logged samples and
 * the paths under the user data folder. startLogThread launches a LogsThread that, while recordLog
 * is true, calls addLogRecord about once a second to copy the current Protocol values into a
 * LogsRecord, then calls saveLogs to write the buffer as a CSV file under homeDir. addLogText and
 * storeProp reach the window through mainContrl, so setMainContrl must run before either.
 */
package main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;

import utils.LogsRecord;
import utils.LogsThread;
import utils.Protocol;
import utils.TimeMet;

public final class Parameters {

	public static final int FPfreqDiv = 10; // делитель для визуализации частоты помпы
	public static boolean viewLogPack = false;
	static String comPortName = "Undefined";
	static int comNumbBit = 8;
	static int comBaudRate = 2500;
	static int comParity = 1;
	static int comStopBit = 1;
	static boolean newSetup = false;
	static int timeOutConnection_ms  = 500;
	static boolean useComPort = false;
	/**
	 * Stays null until setMainContrl is called; addLogText and storeProp dereference it, so using
	 * them earlier throws a NullPointerException, for addLogText on the FX thread when the posted
	 * task runs.
	 */
	static MainController mainContrl = null;
	static boolean startSbor = false;
	static boolean heaterState = false;
	static boolean recordLog = false;
	static boolean requests = false;
	static boolean editMode = false;
	/**
	 * Sequence number of the last record made by addLogRecord, so the first record after a reset
	 * carries 1; saveLogs sets it back to 0 after writing a non-empty buffer.
	 */
	static int recordCount = 0;
	
	/**
	 * Buffer of samples awaiting saveLogs: appended by addLogRecord, drained from the front by
	 * saveLogs and emptied by clearLogs.
	 */
	public static List<LogsRecord> logRecordList = new ArrayList<>();
	
	private static String homeDir = System.getProperty("user.dir") 
				+ File.separator + "user_data" + File.separator + "PlanarTest";
	
	public static String settingsFilename =   homeDir + File.separator + "settings.prop";
	
	private static String lastCyclogramDirectory = homeDir;
	
	// переменные для "Таблицы изображений"
	static boolean tableGraphOn = false;
    static int graphNumb = 0;		// куда выводить принятые данные ?
    private static String hexFileName = "";
    
	private static boolean uploadF = false;
	public static boolean isManualControl () {
		return manualControl;
	}
	public static void setManualControl (boolean manualControl) {
		Parameters.manualControl = manualControl;
	}
	static boolean manualControl = false;
	
    /**
     * Display names pair by index with typeDeviceCodeArr, seven of each, e.g. index 1, PLANAR-44D,
     * goes with code 3; a new device must be inserted into both at the same position.
     */
    public static final ObservableList<String> typeDeviceList = FXCollections.observableArrayList("PLANAR-2D",
            "PLANAR-44D","PLANAR-8D","PLANAR-4D","PLANAR-9D","PLANAR-44B","PLANAR-4B");
    public static final int [] typeDeviceCodeArr = {2,3,7,9,11,12,13};    
    private static int typeDevice = 3;
    private static int cycVersion = 1;
    
	public static boolean isNewSetup() {
		return newSetup;
	}

	public static void setNewSetup(boolean newSetup) {
		Parameters.newSetup = newSetup;
	}

	public static String getComPortName() {
		return comPortName;
	}

	public static void setComPortName(String portName) {
		Parameters.comPortName = portName;
	}

	public static int getComNumbBit() {
		return comNumbBit;
	}

	public static void setComNumbBit(int numbBit) {
		Parameters.comNumbBit = numbBit;
	}

	public static int getComBaudRate() {
		return comBaudRate;
	}

	public static void setComBaudRate(int baudRate) {
		Parameters.comBaudRate = baudRate;
	}

	public static int getComParity() {
		return comParity;
	}

	public static void setComParity(int parity) {
		Parameters.comParity = parity;
	}

	public static int getComStopBit() {
		return comStopBit;
	}

	public static void setComStopBit(int stopBit) {
		Parameters.comStopBit = stopBit;
	}

	public static int getTimeOutConnection_ms() {
		return timeOutConnection_ms;
	}

	public static void setTimeOutConnection_ms(int timeOutConnection_ms) {
		Parameters.timeOutConnection_ms = timeOutConnection_ms;
	}

	public static boolean isUseComPort() {
		return useComPort;
	}

	public static void setUseComPort(boolean useComPort) {
		Parameters.useComPort = useComPort;
	}

	// добавить строку в лог
	public static void addLogText (String text) {
		// Hands the text to the JavaFX application thread with Platform.runLater, so any thread
		// may call it; the controller's addLog runs later, in posting order.
		Platform.runLater(() -> {mainContrl.addLog(text);});	
	}
	public static MainController getMainContrl() {
		return mainContrl;
	}

	public static void setMainContrl(MainController mainContrl) {
		Parameters.mainContrl = mainContrl;
	}

	public static boolean isStartSbor() {
		return startSbor;
	}

	public static void setStartSbor(boolean state) {
		Parameters.startSbor = state;
	}

	public static boolean isHeaterState() {
		return heaterState;
	}
	
	public static boolean isRecordLog() {
		return recordLog;
	}
	
	public static void setHeaterState(boolean heaterState) {
		Parameters.heaterState = heaterState;
	}
	public static void setRecordLog(boolean state) {
		recordLog = state;
	}
	public static void setRequests(boolean state) {
		requests = state;
	}
	public static boolean getRequests() {
		return requests;
	}

	/**
	 * Each call starts a further logging thread; as a daemon it does not keep the JVM running
	 * after the UI exits, and a failure to create or start it is only printed.
	 */
	public static void startLogThread() {
		try {
			Thread logThread = new Thread(new LogsThread(),"LOGS_THREAD");
	        logThread.setDaemon(true);
	        logThread.start();
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Snapshots Protocol's static fields at this moment; the count is incremented before use.
	 */
	public static void addLogRecord() {
		recordCount++;
		LogsRecord logRecord = new LogsRecord();
		logRecord.setCount(recordCount);
		logRecord.setTempInAir(Protocol.tempInAir);
	    logRecord.setTempExternal(Protocol.tempExternal);
	    logRecord.setT_Switch(Protocol.T_Switch);
	    logRecord.setVoltage(Protocol.voltage);
	    logRecord.setCurrent(Protocol.current);
	    logRecord.setBL_speed(Protocol.BL_speed);
	    logRecord.setBL_speed_Measured(Protocol.BL_speed_Measured);
	    logRecord.setFP_frequency(Protocol.FP_frequency);
	    logRecord.setGP_percent(Protocol.GP_percent);
	    logRecord.setTempFrame(Protocol.tempFrame);
	    logRecord.setTempOutAir(Protocol.tempOutAir);
	    logRecord.setTempFlame(Protocol.tempFlame);
	    logRecord.setMaxCurrent(Protocol.MaxCurrent);
	    logRecord.setWorkTimeSec(Protocol.WorkTimeSec);
	    logRecord.setWorkTimeMin(Protocol.WorkTimeMin);
	    logRecord.setPower_Level(Protocol.Power_Level);
	    logRecord.setPhase(Protocol.Phase);
	    logRecord.setPhase_Time(Protocol.Phase_Time);
	    logRecord.setErrorCode(Protocol.ErrorCode);
	    logRecord.setIsFlameTemp_f(Protocol.isFlameTemp_f);
	    logRecord.setIgnition_Count(Protocol.Ignition_Count);
	    logRecord.setScript(Protocol.Script);
		logRecordList.add(logRecord);
	}	

	/**
	 * Creates no file when the buffer is empty. Logs is made with mkdir, which creates one level
	 * only, so homeDir must already exist, as generateDirectory ensures; errors are reported to
	 * the log view through addLogText instead of being thrown.
	 */
	public static void saveLogs() {
		String logdir = homeDir + File.separator +"Logs";
		File tempFile = new File (logdir);
		if (!tempFile.exists())
		{
			tempFile.mkdir();
		}		

    	String dataFileName =  logdir + File.separator + "Rec_"
    			+ new TimeMet().getNameTime() + ".csv";
    	

    	try{
    		if (0 < logRecordList.size()) {
    			// создаем BufferedWriter
    		    try (BufferedWriter dataFile = new BufferedWriter(new FileWriter(dataFileName))) {
    		    dataFile.write(LogsRecord.getLogHeader());
    		    
    		    // Removing index 0 writes samples oldest first and leaves the list empty; if a
    		    // write fails, samples already written are gone from the list and the rest stay.
    		    while (0 < logRecordList.size()) {
    		    	LogsRecord logRecord = logRecordList.remove(0);
    		    	dataFile.write(logRecord.getLineRecord());
    		    }
    		    // закрываем поток
    		    dataFile.flush();
    		    }
    		    // Reached only after the try-with-resources block has closed the file without
    		    // error, so a failed save keeps the numbering going.
    		    recordCount = 0;
    		}
        }catch(Exception ex){
        	addLogText("Ошибка сохранения данных!!!");
            addLogText(ex.getMessage());
        }
	}
	
	public static void clearLogs() {
		logRecordList.clear();
	}
	
	public static String getHomeDir() {
		return homeDir;
	}
	public static String getCyclogramPath() {
		return lastCyclogramDirectory;
	}

	public static void setCyclogramPath(String path) {
		lastCyclogramDirectory = path;
	}	
	
	// сохраняем установки
	public static void storeProp() {
		//-----установки кнфигурации--------------------------------------
		Properties props = new Properties();
		//--- путь к файлу циклограммы
		props.setProperty("lastCyclogramDirectory", lastCyclogramDirectory);
		// Properties.setProperty rejects a null value with a NullPointerException, so a null name
		// is stored as an empty string.
		if (hexFileName == null)
			hexFileName = "";
		props.setProperty("hexFileName", hexFileName);
		//--- позиция и размер окна главной формы
		Scene  mainScene = mainContrl.butHeaterStart.getScene();
		double mainSceneHeight = mainScene.getHeight();
		double mainSceneWidth  = mainScene.getWidth();
		double mainSceneX      = mainScene.getWindow().getX();
		double mainSceneY	   = mainScene.getWindow().getY();
		props.setProperty("MainSceneHeight", String.valueOf(mainSceneHeight));
		props.setProperty("MainSceneWidth",  String.valueOf(mainSceneWidth));
		props.setProperty("MainSceneX",      String.valueOf(mainSceneX));
		props.setProperty("MainSceneY",      String.valueOf(mainSceneY));
		//--------------------------
		
		// запишем параметры в файл
		try (FileOutputStream output = new FileOutputStream(Parameters.settingsFilename)) {
			props.store(output, "PlanarTest");
		} catch (Exception ignore) { ignore.printStackTrace();}
	}	
	
	
	public static void setHexFileName(String hexFileName) {
		Parameters.hexFileName = hexFileName;
	}
	
	/**
	 * Also resets lastCyclogramDirectory to the new home, so a path set with setCyclogramPath
	 * before this call is lost.
	 */
	public static void setHomeDir(String homeDir) {
		Parameters.homeDir = homeDir;
		settingsFilename =   homeDir + File.separator + "settings.prop";
		lastCyclogramDirectory = homeDir; 
	}
	
	/**
	 * mkdirs creates user_data too if missing; the path then goes through setHomeDir so the
	 * settings file and cyclogram path follow it.
	 */
	public static void generateDirectory () {
		String rootPath = System.getProperty("user.dir");
		System.out.println (rootPath);
		String directory = rootPath + File.separator + "user_data" + File.separator + "PlanarTest";
		File tempFile = new File(directory);
		if (!tempFile.exists())
		{
			tempFile.mkdirs(); 
		}
		setHomeDir(directory);
	}
}
