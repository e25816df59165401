/*
 * JavaFX controller for a heater service window that sends commands through the static Protocol
 * methods and shows the values that come back. initialize registers this instance with Parameters
 * and starts the log-writing task. portOpen opens the serial port and runs a ComPortThread on a
 * separate daemon thread. The buttons for start, stop, ventilation, version, setup and black-box
 * reads each call one Protocol method. Incoming data reaches the screen through the many set…Value
 * methods, each writing one control. Parameters holds the shared state, such as the port-in-use
 * flag and the viewLogPack switch that gates addLog.
 */
package main;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.fazecast.jSerialComm.SerialPort;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import utils.BCD;
import utils.ComPortThread;
import utils.Protocol;

public class MainController {

    public TextArea log;
    public TextField textPrefix;
    public Button butHeaterStart;

    public Label tempInAirLable;
    public TextField tempInAirValue;
    public Label tempFrameLabel;
    public TextField tempFrameValue;
    public Label tempFlameLabel;
    public TextField tempFlameValue;
    public Label tempExternalLabel;
    public TextField tempExternalValue;
    public Label supplyVoltageLabel;
    public TextField supplyVoltageValue;
    public Label currentLabel;
    public TextField currentValue;
    public TextField textBL_speed;
    public TextField textFP_frequency;
    public TextField textGP_percent;
    public TextField textBL_speed_Measured;
    public TextField textWorkTimeSec;
    public TextField textWorkTimeMin;
    public TextField textPower_Level;
    public TextField textPhase;
    public TextField textPhase_Time;
    public TextField textIgnition_Count;
    public Button butHeaterStop;
    public Button butHeaterBlow;
    public TextField textScript;
    public Label labelPhaseValue;
    public Label labelScriptValue;
    public CheckBox checkBoxRequests;
    public TextField tempSwitchValue;
    public TextField textVersion;
    public Button butReadVersion;
    public Label labelBL;
    public Label labelFP;
    public Label labelGP;
    public TextField textMaxWorkTime;
    public TextField textSetpoint;
    public ChoiceBox choiceBoxWorkMode;
    public TextField textSetPowerLevel;
    public TextField textPanelTemp;
    public CheckBox checkBoxAllowedBlowing;
    public Button butWriteSetup;
    public TextArea textFieldErrors;
    public Label labelErrorCodes;
    public Button butReadSetup;
    public TextField textPowerOnf;
    public TextField textisFlameTemp_f;
    public TextField textEngineMin;
    public TextField textEngineHours;
    public TabPane tabPaneMain;
    public ComboBox comboPhase;
    public Label labelRecordLogs;
    public Label textWarning;
    public TextField textPressSensOn;
    public TextField textFeid_Startcount;
    public TextField textFeid_LuckStopCount;
    public TextField textFeid_ErrorStopCount;
    public TextField textFeid_FirstIgnCount;
    public TextField textFeid_SecondIgnCount;
    public TextField textFeid_NoIgnCount;
    public TextField textFeid_PowerBreakCount;
    public TextField textFeid_PowerHotBreakCount;
    public TextField textFeid_WaitWorkMinut;
    public TextField textFeid_PowrWorkMinut;
    public TextField textFeid_Power02WorkMinut;
    public TextField textFeid_Errors;
    public TextField textFeid_Phase;
    public TextField textFeid_PhaseTime;
    public TextField textFeid_Voltage;
    public TextField textFeid_TFlame;
    public TextField textFeid_TFrame;
    public TextField textFeid_TBoard;
    public TextField textFeid_EngineMinut;
    public Button butReadBlackBox;
    public ComboBox chooseTypeDevice;
    public TextField textNewVersion;
    public Button butSNtoID;
    public TextField textSN;
    public TextField textProductID;
    public TextField textPowerControlEnable;
    public TextArea textField_ErrorsRef;
    public CheckBox chBxViewPacks;

    private ObservableList<XYChart.Data<Number,Number>> graphMarkerBl = null;
    private ObservableList<XYChart.Data<Number,Number>> graphMarkerFp = null;
    private ObservableList<XYChart.Data<Number,Number>> graphMarkerGp = null;
    private int timeSize = 200;
    private final double prefHeightGraph = 280;

    /**
     * Counts the lines appended by addLog since the log area was last cleared, so the area can be
     * emptied once it grows past 500 lines.
     */
    private int logLineCount;
    /**
     * These three fields keep the last values passed to their setters, beside the text shown in
     * the matching fields.
     */
    private int BL_speed_Measured;
    private float FP_Freq;
    private int GP_perc;

    @FXML
    public void initialize(){
        log.setWrapText(true);
        // Registering this instance lets Parameters forward data and log text to this controller.
        Parameters.setMainContrl(this);

        // выбор режима работы
        ObservableList<String> WorkModeList =
                FXCollections.observableArrayList("По температуре входящего воздуха", "По температуре пульта", "По температуре кабинного датчика", "По мощности");
        choiceBoxWorkMode.setItems(WorkModeList);
        choiceBoxWorkMode.getSelectionModel().select(1);

        // отключаем вывод записи лога
        labelRecordLogs.setVisible(false);

        // включаем задачу записи лога
        Parameters.startLogThread();

        textFieldErrors.setFont(Font.font("Verdana", FontWeight.BOLD, 18));

        // устанавливаем параметры по умолчанию
        textMaxWorkTime.setText(String.valueOf(65535));
        textSetpoint.setText(String.valueOf(30));
        textSetPowerLevel.setText(String.valueOf(9));
        textPanelTemp.setText(String.valueOf(20));
        choiceBoxWorkMode.getSelectionModel().select(2);
        checkBoxAllowedBlowing.setSelected(true);

    }

    public void onComSetup(ActionEvent actionEvent) {
        try{
            FXMLLoader fxmlParam = new FXMLLoader();
            fxmlParam.setLocation(getClass().getResource("/connectionParameters.fxml"));
            Scene sceneConnection = new Scene(fxmlParam.load());

            Stage stageParam = new Stage();
            stageParam.setMaxWidth(400);
            stageParam.setMaxHeight(300);
            stageParam.setMinWidth(330);
            stageParam.setMinHeight(250);
            stageParam.setScene(sceneConnection);

            // The application-modal window blocks input to the other windows, but show() returns
            // at once, so this handler does not wait for the dialog to close.
            stageParam.initModality(Modality.APPLICATION_MODAL);
            stageParam.setTitle("Connection");
            stageParam.show();
        }catch (IOException ex)
        {
            // If the connection-parameters layout cannot be loaded, only the stack trace is
            // printed and no window appears.
            ex.printStackTrace();
        }

    }

    public void addLog(String text)
    {
        // Nothing is appended while packet viewing is switched off. When it is on, the 501st line
        // is appended and then the whole area is cleared, so the area never holds more than 501
        // lines.
        if(Parameters.viewLogPack) {
            log.appendText(text + "\r\n");
            logLineCount++;
            if(logLineCount > 500){
                log.clear();
                logLineCount = 0;
            }
        }
    }

    public void heaterStart(ActionEvent actionEvent) {
        // A start request is sent only while the port is open. The heater-state and log-recording
        // flags are set before the 9-byte setup block from getHeaterSetupUser goes out.
        if(Parameters.isUseComPort()) {
            Parameters.setHeaterState(true);
            Parameters.setRecordLog(true);
            Protocol.StartCommand(getHeaterSetupUser());
        }
    }

    public void heaterStop(ActionEvent actionEvent) {
        // Unlike heaterStart, this does not check the port flag. It clears the heater state and
        // sends the stop command every time.
        Parameters.setHeaterState(false);
        Protocol.StopCommand();
    }

    public void blowing(ActionEvent actionEvent) {
        Protocol.Ventilation();
    }

    /**
     * Opens the port named in Parameters and starts the exchange thread over its streams. Pressed
     * while the port is in use, it ends the exchange, and the thread closes the port.
     */
    public void portOpen(ActionEvent actionEvent) {
        if(Parameters.isUseComPort()) {
            Parameters.setUseComPort(false);
            return;
        }
        try {
            SerialPort port = SerialPort.getCommPort(Parameters.getComPortName());
            port.setComPortParameters(Parameters.getComBaudRate(), Parameters.getComNumbBit(),
                    Parameters.getComStopBit(), Parameters.getComParity());
            // A failed open becomes an IOException, so it ends in the same catch block as any
            // error from the lookup or the parameter setup.
            if(!port.openPort()) throw new IOException();
            // The flag is set before the thread starts. Pressing the button again clears it
            // through the first branch above.
            Parameters.setUseComPort(true);
            Thread comThread = new Thread(() -> {
                new ComPortThread(port.getInputStream(), port.getOutputStream()).run();
                // The port is closed only after ComPortThread.run returns.
                port.closePort();
            }, "COM_THREAD");
            // As a daemon, this thread does not keep the JVM alive after the window closes.
            comThread.setDaemon(true);
            comThread.start();
        }catch (Exception ex){
            log.appendText("Не удалось открыть порт " + Parameters.getComPortName() + "\r\n");
        }
    }

    public void setTempInValue(int val){ tempInAirValue.setText(String.valueOf(val));}

    public void setTempFrameValue(int val){tempFrameValue.setText(String.valueOf(val));}

    public void setTempFlameValue(int val){tempFlameValue.setText(String.valueOf(val));}

    public void setTempExtValue(int val){tempExternalValue.setText(String.valueOf(val));}

    public void setVoltageValue(float val){supplyVoltageValue.setText(String.valueOf(val));}

    public void setCurrentValue(float val){currentValue.setText(String.valueOf(val));}

    public void setBL_speedValue(int val){textBL_speed.setText(String.valueOf(val));}

    /**
     * These three setters store the value in a field as well as showing it.
     */
    public void setFP_frequencyValue(float val){FP_Freq = val; textFP_frequency.setText(String.valueOf(val));}

    public void setGP_percentValue(int val){GP_perc = val;textGP_percent.setText(String.valueOf(val));}

    public void setBL_speed_MeasuredValue(int val){BL_speed_Measured = val;textBL_speed_Measured.setText(String.valueOf(val));}

    public void setWorkTimeSecValue(int val){textWorkTimeSec.setText(String.valueOf(val));}

    public void setWorkTimeMinValue(int val){textWorkTimeMin.setText(String.valueOf(val));}

    public void setPower_LevelValue(int val){textPower_Level.setText(String.valueOf(val));}

    public void setPowerOn_fValue(int val){textPowerOnf.setText(String.valueOf(val));}

    /**
     * phaseList and phaseCodeList are parallel: the name at index i belongs to the code at index
     * i. Both hold 11 entries and must be edited together.
     */
    public final static ObservableList<String> phaseList =  FXCollections.observableArrayList(
            "Ожидание","Продувка при включении","Продувка","Продувка при срыве","Продувка при перегреве","Продувка при неисправности","Продувка перед розжигом","Розжиг","Прогрев","Работа","Вентиляция");

    public final static int[] phaseCodeList = new int[]{0, 1, 30, 31, 32, 33, 2, 10, 14, 20, 25};

    public void setPhaseValue(int val){
        // A linear search through phaseCodeList picks the name at the same index. For example,
        // code 20 sits at index 9, so the label reads "Работа". A code not in the list leaves the
        // label showing its previous text.
        textPhase.setText(String.valueOf(val)); int i = 0;
        for(int code : phaseCodeList) {
            if(code == val){
                labelPhaseValue.setText(phaseList.get(i));
                break;
            }
            i++;
        }
    }

    public void setPhase_TimeValue(int val){textPhase_Time.setText(String.valueOf(val));}

    public void setisFlameTemp_fValue(int val){textisFlameTemp_f.setText(String.valueOf(val));}

    public void setIgnition_CountValue(int val){textIgnition_Count.setText(String.valueOf(val));}

    public void settempSwitchValue(int val){tempSwitchValue.setText(String.valueOf(val));}

    public void setScriptValue(int val){
        textScript.setText(String.valueOf(val));
        // Script codes 6 to 8, and any code not listed, show "---".
        switch (val){
            case 0: labelScriptValue.setText("Ожидание"); break;
            case 1: labelScriptValue.setText("Розжиг"); break;
            case 2: labelScriptValue.setText("Работа"); break;
            case 3: labelScriptValue.setText("Ручное управление"); break;
            case 4: labelScriptValue.setText("Вентиляция"); break;
            case 5: labelScriptValue.setText("Подкачка"); break;
            case 9: labelScriptValue.setText("Диагностика"); break;
            default: labelScriptValue.setText("---");break;
        }
    }

    public void setRequests(ActionEvent actionEvent) {
        // Turning requests on also clears the log and forces packet viewing on. Turning them off
        // leaves the packet-view option as it was.
        if(checkBoxRequests.isSelected()) {
            Parameters.setRequests(true);
            //очистка лога
            log.clear();
            //показ пакетов
            chBxViewPacks.setSelected(true);Parameters.viewLogPack = true;
        }
        else Parameters.setRequests(false);
    }


    public void setTextVersion(String value) {
        textVersion.setText(value);
    }

    public void setTextProductID(String value){
        textProductID.setText(value);
    }

    public void setTextMaxWorkTime(int value) {
        textMaxWorkTime.setText(String.valueOf(value));
    }
    public void setTextSetpoint(int value) {
        textSetpoint.setText(String.valueOf(value));
    }
    public void setTextSetPowerLevel(int value) {
        textSetPowerLevel.setText(String.valueOf(value));
    }
    public void setTextPanelTemp(int value) {
        textPanelTemp.setText(String.valueOf(value));
    }

    public void setTextEngineHours(int value) {
        textEngineHours.setText(String.valueOf(value));
    }

    public void setTextEngineMin(int value) {
        textEngineMin.setText(String.valueOf(value));
    }

    public void setWorkMode(int value) {
        // This reverses the plus-one encoding in getHeaterSetupUser, so device mode 1 selects
        // index 0. A value of 0 would ask for index -1.
        choiceBoxWorkMode.getSelectionModel().select(value - 1);
    }

    public void setAllowedBlowing(int value) {
        // Any nonzero value counts as allowed.
        if(value == 0) checkBoxAllowedBlowing.setSelected(false);
        else checkBoxAllowedBlowing.setSelected(true);
    }

    public void setTextFeid_EngineMinut(int value) {
        textFeid_EngineMinut.setText(String.valueOf(value));
    }

    public void setTextFeid_Startcount(int value) {
        textFeid_Startcount.setText(String.valueOf(value));
    }

    public void setTextFeid_LuckStopCount(int value) {
        textFeid_LuckStopCount.setText(String.valueOf(value));
    }

    public void setTextFeid_ErrorStopCount(int value) {
        textFeid_ErrorStopCount.setText(String.valueOf(value));
    }

    public void setTextFeid_FirstIgnCount(int value) {
        textFeid_FirstIgnCount.setText(String.valueOf(value));
    }

    public void setTextFeid_SecondIgnCount(int value) {
        textFeid_SecondIgnCount.setText(String.valueOf(value));
    }

    public void setTextFeid_NoIgnCount(int value) {
        textFeid_NoIgnCount.setText(String.valueOf(value));
    }

    public void setTextFeid_PowerBreakCount(int value) {
        textFeid_PowerBreakCount.setText(String.valueOf(value));
    }

    public void setTextFeid_PowerHotBreakCount(int value) {
        textFeid_PowerHotBreakCount.setText(String.valueOf(value));
    }

    public void setTextFeid_WaitWorkMinut(int value) {
        textFeid_WaitWorkMinut.setText(String.valueOf(value));
    }

    public void setTextFeid_PowrWorkMinut(int value) {
        textFeid_PowrWorkMinut.setText(String.valueOf(value));
    }

    public void setTextFeid_Power02WorkMinut(int value) {
        textFeid_Power02WorkMinut.setText(String.valueOf(value));
    }

    public void setTextFeid_Errors(byte[] value) {
        // Every byte is shown as hex. The decoded text appears only when at least one byte is
        // nonzero. An all-zero or empty array hides the decoded area.
        textFeid_Errors.setText(BCD.bArrayToHEXdataStr(value, value.length));

        boolean errF = false;
        for(int i = 0; i < value.length; i++){
            if(value[i] != 0){
                errF = true;
                break;
            }
        }
        if(errF) {
            textField_ErrorsRef.clear();
            textField_ErrorsRef.setVisible(true);
            textField_ErrorsRef.setText(Protocol.decodeError(value));
            // Seven visible rows give room for several decoded errors at once.
            textField_ErrorsRef.setPrefRowCount(7);
        }else {
            textField_ErrorsRef.setVisible(false);
        }
    }

    public void readVersion(ActionEvent actionEvent) {
        Protocol.ReadVersion();
    }

    public byte[] getHeaterSetupUser(){

        // These defaults are used whenever a field cannot be read. For example, an empty or
        // non-numeric setpoint field sends 25. powerControl has no control behind it and is always
        // sent as 1.
        int worktime = 65535;
        int setpoint = 25;
        int power = 5;
        int panelTemp = 20;
        int workMode = 4;
        int allowedWaite = 1;
        int powerControl = 1;
        try{worktime = Integer.parseInt(textMaxWorkTime.getText());}catch (Exception ex){}
        try{setpoint =  Integer.parseInt(textSetpoint.getText());}catch (Exception ex){}
        try{power = Integer.parseInt(textSetPowerLevel.getText());}catch (Exception ex){}
        try{panelTemp = Integer.parseInt(textPanelTemp.getText());}catch (Exception ex){}
        // With nothing selected, getSelectedIndex returns -1, so the mode sent is 0.
        try{workMode = choiceBoxWorkMode.getSelectionModel().getSelectedIndex() + 1;}catch (Exception ex){}

        try {
            if(checkBoxAllowedBlowing.isSelected()) allowedWaite = 1;
            else allowedWaite = 0;
        }catch (Exception ex){}


        // Builds the 9-byte setup block. Byte 0 is zero and bytes 1–2 hold the maximum work time
        // in little-endian order, so 300 is written as 0x2C, 0x01 and 65535 as 0xFF, 0xFF. Bytes
        // 3–8 each hold a single value.
        ByteBuffer bb = ByteBuffer.allocate(9);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(0,(byte)0);
        bb.putShort(1, (short) (worktime & 0xFFFF));
        bb.put(3, (byte) (workMode & 0xFF));// режим работы
        // Only the low 8 bits of each value are kept. A setpoint of 300 is sent as 300 & 0xFF =
        // 44, and a negative entry wraps the same way.
        bb.put(4, (byte) (setpoint & 0xFF));// уставка
        bb.put(5, (byte) (allowedWaite & 0xFF));// разрешить вентиляцию в ожидании
        bb.put(6, (byte) (power & 0xFF));// уровень нагрева
        bb.put(7, (byte) (panelTemp & 0xFF));// температура пульта
        bb.put(8, (byte) (powerControl & 0xFF));// управление мощностью

        return bb.array();
    }

    public void writeSetup(ActionEvent actionEvent) {
        // This sends the same block that heaterStart uses, built from the current contents of the
        // fields.
        Protocol.setSetupData(getHeaterSetupUser());
    }

    public void setErrorsValue(byte[] errorsBytes) {
        // Only five bytes are passed for the hex label, while decodeError below receives the whole
        // array.
        labelErrorCodes.setText(BCD.bArrayToHEXdataStr(errorsBytes, 5));

        // The error area is replaced rather than appended to, so a warning line from
        // setWarningValue survives only if it is added after this call.
        textFieldErrors.clear();
        textFieldErrors.setText(Protocol.decodeError(errorsBytes));
    }

    public void setWarningValue(int warCode){
        final int WARNING_LOW_VOLTAGE = 0x01;
        // Only the low byte of warCode is shown as hex. Bit 0x01 also appends a low-voltage line
        // to the error area.
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put((byte)warCode);
        textWarning.setText(BCD.bArrayToHEXdataStr(bb.array(),1));

        if((warCode & WARNING_LOW_VOLTAGE) != 0)textFieldErrors.appendText("-Просадка напряжения. Разряжена батарея или плохой контакт.-\r\n");
    }

    public void readSetup(ActionEvent actionEvent) {
        // The write button is shown and enabled once setup data has been requested, whatever the
        // reply turns out to be.
        Protocol.readSetupData();
        butWriteSetup.setVisible(true);
        butWriteSetup.setDisable(false);
    }

    public void readBlackBox(ActionEvent actionEvent) {
        Protocol.StartReadBlackBox();
    }

    public void calculateIDfromSN(ActionEvent actionEvent) {
        String SN = textSN.getText();
        // Serial numbers of any other length are ignored without a message.
        if(SN.length() == 11){
            try {
                // The serial number has 11 characters. The first 4 digits are split into two
                // bytes, and the last 7 into three bytes. Example: "01231234567" gives 0.123 and
                // 1234567 = 0x12D687, which is 18.214.135. Non-digit input throws here and is shown in
                // the log.
                int sborka = Integer.parseInt(SN.substring(0, 4));
                int number = Integer.parseInt(SN.substring(4, 11));

                StringBuilder sb = new StringBuilder(22);
                // A 4-digit assembly number is at most 9999 = 0x270F, so the first byte is at most
                // 39. A 7-digit number is at most 9999999 = 0x98967F, so it fits in the three
                // bytes built below.
                sb.append(String.valueOf((sborka &        0xFF00) >> 8));
                sb.append('.');
                sb.append(String.valueOf(sborka & 0x00FF));
                sb.append('.');
                sb.append(String.valueOf(((number &     0xFF0000) >> 16)));
                sb.append('.');
                sb.append(String.valueOf(((number &     0xFF00) >> 8)));
                sb.append('.');
                sb.append(String.valueOf((number & 0xFF)));
                setTextProductID(sb.toString());

            }catch (Exception ex){
                // Parse errors go to the log through Parameters, and the product ID field keeps
                // its earlier text.
                Parameters.addLogText("Ошибка в серийном номере: " + ex.getMessage());
            }
        }

    }



    public void onSelectionTabChange(Event event) {
        // Selecting the tab at index 1 triggers nothing here.
        if(tabPaneMain.getSelectionModel().getSelectedIndex() == 1){
        }
    }


    public void changeViewPacksOption(ActionEvent actionEvent) {
        // The flag read by addLog follows this checkbox. setRequests can also set it to true.
        Parameters.viewLogPack = chBxViewPacks.isSelected();
    }
}
