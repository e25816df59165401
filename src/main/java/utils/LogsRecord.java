/*
 * One sample of heater telemetry, captured by Parameters.addLogRecord and written as a
 * semicolon-separated CSV line when Parameters.saveLogs drains its buffer. getLogHeader and
 * getLineRecord must list the same twenty columns, Count to ErrorCode, in the same order, each
 * line ending in CRLF. Values sit in plain fields set through setters; setTempExternal is the only
 * setter that alters its input.
 */
package utils;

public class LogsRecord {

	/**
	 * Sequence number taken from Parameters.recordCount; it is the first column of each line.
	 */
	private int count;
	/**
	 * Air and external temperatures are floats while frame and flame are ints, so frame and flame
	 * print without a decimal part.
	 */
	private float tempInAir;
	private float tempOutAir;
	private float tempExternal;
	private int tempFrame;
	private int tempFlame;
	private float voltage;
	private float current;
	private int T_Switch;
	private float MaxCurrent;
	private int BL_speed;
	private float FP_frequency;
	private int GP_percent;
	private int BL_speed_Measured;
	/**
	 * Work time arrives split into seconds and minutes; the CSV lists minutes first.
	 */
	private int WorkTimeSec;
	private int WorkTimeMin;
	private int Power_Level;
	private int Phase;
	private int Phase_Time;
	private int ErrorCode;
	private int isFlameTemp_f;
	private int Ignition_Count;
	private int Script;
	
	/**
	 * Some column names are shortened (BL_sp_meas, FP_freq, GP_perc, TempExt); a column added here
	 * needs its value at the same position in getLineRecord.
	 */
	public static String getLogHeader() {
		String header = "Count;Script;WorkTimeMin;WorkTimeSec;Phase;Phase_Time;voltage;current;";
		header = header.concat("BL_speed;BL_sp_meas;FP_freq;GP_perc;TempInAir;");
		header = header.concat("TempExt;TempFrame;TempFlame;T_Switch;Power_Level;");
		header = header.concat("isFlameTemp_f;ErrorCode");
		header = header.concat("\r\n");

		return header;
	}
	
	/**
	 * Floats go through String.valueOf, so 12.5f becomes 12.5 with a dot separator whatever the
	 * locale.
	 */
	public String getLineRecord() {
		String line = "";
		line = line.concat(String.valueOf(count) + ";");
		line = line.concat(String.valueOf(Script) + ";");
		line = line.concat(String.valueOf(WorkTimeMin) + ";");
		line = line.concat(String.valueOf(WorkTimeSec) + ";");
		line = line.concat(String.valueOf(Phase) + ";");
		line = line.concat(String.valueOf(Phase_Time) + ";");
		line = line.concat(String.valueOf(voltage) + ";");
		line = line.concat(String.valueOf(current) + ";");
		line = line.concat(String.valueOf(BL_speed) + ";");
		line = line.concat(String.valueOf(BL_speed_Measured) + ";");
		line = line.concat(String.valueOf(FP_frequency) + ";");
		line = line.concat(String.valueOf(GP_percent) + ";");
		line = line.concat(String.valueOf(tempInAir) + ";");
		line = line.concat(String.valueOf(tempExternal) + ";");
		line = line.concat(String.valueOf(tempFrame) + ";");
		line = line.concat(String.valueOf(tempFlame) + ";");
		line = line.concat(String.valueOf(T_Switch) + ";");
		line = line.concat(String.valueOf(Power_Level) + ";");
		line = line.concat(String.valueOf(isFlameTemp_f) + ";");
		// The last value has no trailing semicolon, matching the header, which also ends with
		// ErrorCode.
		line = line.concat(String.valueOf(ErrorCode));

		line = line.concat("\r\n");
		
		return line;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	public void setTempInAir(float tempInAir) {
		this.tempInAir = tempInAir;
	}
	public void setTempOutAir(float tempOutAir) {
		this.tempOutAir = tempOutAir;
	}
	/**
	 * Values outside the sensor's range of -40 to 80 are stored as 127, the mark of a reading
	 * outside it.
	 */
	public void setTempExternal(float tempExternal) {
		if (tempExternal < -40 || tempExternal > 80)
			tempExternal = 127;
		this.tempExternal = tempExternal;
	}
	public void setTempFrame(int tempFrame) {
		this.tempFrame = tempFrame;
	}
	public void setTempFlame(int tempFlame) {
		this.tempFlame = tempFlame;
	}
	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}
	public void setCurrent(float current) {
		this.current = current;
	}
	public void setT_Switch(int t_Switch) {
		T_Switch = t_Switch;
	}
	public void setMaxCurrent(float maxCurrent) {
		MaxCurrent = maxCurrent;
	}
	public void setBL_speed(int bL_speed) {
		BL_speed = bL_speed;
	}
	public void setFP_frequency(float fP_frequency) {
		FP_frequency = fP_frequency;
	}
	public void setGP_percent(int gP_percent) {
		GP_percent = gP_percent;
	}
	public void setBL_speed_Measured(int bL_speed_Measured) {
		BL_speed_Measured = bL_speed_Measured;
	}
	public void setWorkTimeSec(int workTimeSec) {
		WorkTimeSec = workTimeSec;
	}
	public void setWorkTimeMin(int workTimeMin) {
		WorkTimeMin = workTimeMin;
	}
	public void setPower_Level(int power_Level) {
		Power_Level = power_Level;
	}
	public void setPhase(int phase) {
		Phase = phase;
	}
	public void setPhase_Time(int phase_Time) {
		Phase_Time = phase_Time;
	}
	public void setErrorCode(int errorCode) {
		ErrorCode = errorCode;
	}
	public void setIsFlameTemp_f(int isFlameTemp_f) {
		this.isFlameTemp_f = isFlameTemp_f;
	}
	public void setIgnition_Count(int ignition_Count) {
		Ignition_Count = ignition_Count;
	}
	public void setScript(int script) {
		Script = script;
	}

}
