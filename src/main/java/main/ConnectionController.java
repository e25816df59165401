/*
 * Backs the serial-settings dialog. initialize copies the port name, baud rate, data bits, parity,
 * stop bits and answer timeout from Parameters into the controls. onOk parses them back into
 * Parameters and hides the window.
 */
package main;

import com.fazecast.jSerialComm.SerialPort;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * Controller for the connection dialog. The fields are filled from Parameters and written back
 * on OK. Parity is chosen by index (0 none, 1 odd, 2 even, 3 mark, 4 space) and stop bits by
 * index + 1 (1, 1.5, 2), as jSerialComm numbers them.
 */
public class ConnectionController {

    public ComboBox<String> comboPortName;
    public TextField textBaudRate;
    public TextField textNumbBit;
    public ChoiceBox<String> choiceParity;
    public ChoiceBox<String> choiceStopBit;
    public TextField textTimeOut;

    @FXML
    public void initialize(){
        // Each detected port's system path is offered in the list, but the editor text is set on
        // its own, so a stored name that matches no detected port still shows and can be typed.
        for(SerialPort port : SerialPort.getCommPorts()) comboPortName.getItems().add(port.getSystemPortPath());
        comboPortName.getEditor().setText(Parameters.getComPortName());
        textBaudRate.setText(String.valueOf(Parameters.getComBaudRate()));
        textNumbBit.setText(String.valueOf(Parameters.getComNumbBit()));
        choiceParity.getItems().addAll("Нет", "Нечет", "Чет", "Маркер", "Пробел");
        choiceParity.getSelectionModel().select(Parameters.getComParity());
        choiceStopBit.getItems().addAll("1", "1.5", "2");
        // Stored stop bits run from 1 to 3, so a stored 2 selects index 1 ("1.5"), and onOk adds
        // the 1 back.
        choiceStopBit.getSelectionModel().select(Parameters.getComStopBit() - 1);
        textTimeOut.setText(String.valueOf(Parameters.getTimeOutConnection_ms()));
    }

    public void onOk(ActionEvent actionEvent) {
        Parameters.setComPortName(comboPortName.getEditor().getText());
        // parseInt throws on empty or non-numeric text; the setters above have then already run
        // and hide is never reached, so the dialog stays open with part of the settings changed.
        Parameters.setComBaudRate(Integer.parseInt(textBaudRate.getText()));
        Parameters.setComNumbBit(Integer.parseInt(textNumbBit.getText()));
        Parameters.setComParity(choiceParity.getSelectionModel().getSelectedIndex());
        Parameters.setComStopBit(choiceStopBit.getSelectionModel().getSelectedIndex() + 1);
        Parameters.setTimeOutConnection_ms(Integer.parseInt(textTimeOut.getText()));
        textTimeOut.getScene().getWindow().hide();
    }
}
