/*
 * Builds the connection form that ConnectDialog shows: a port list filled from jSerialComm that
 * also accepts typed text, speed, parity, stop bits, Modbus slave address and a calibration
 * checkbox. After OK the caller reads it back through getPort, getAddress, getParameters for the
 * j2mod master and getDescr for a one-line summary.
 */
package certa.atom.tool;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import net.miginfocom.swing.MigLayout;

// Параметры подключения к контроллеру
public class CommSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final String[] SPEED = { "1200", "2400", "4800", "9600", "19200", "38400" };
	private static final String[] PARITY = { "NO", "EVEN", "ODD" };
	/**
	 * Parallel to PARITY by index. The combo shows PARITY, and getParameters passes the entry at
	 * the same index to j2mod, so the two arrays must keep the same order.
	 */
	private static final String[] PARITY_J2MOD = { "none", "even", "odd" };
	private static final String[] STOP_BITS = { "1", "2" };
	
	JComboBox<String> cbxPort = new JComboBox<>();
	JComboBox<String> cbxSpeed = new JComboBox<>(SPEED);
	JComboBox<String> cbxParity = new JComboBox<>(PARITY);
	JComboBox<String> cbxStopBits = new JComboBox<>(STOP_BITS);
	/**
	 * Starts at 1 and is limited to 1..247, the range of Modbus slave addresses.
	 */
	JSpinner spnAddress = new JSpinner(new SpinnerNumberModel(1, 1, 247, 1));
	JCheckBox chkCalibration = new JCheckBox("Калибровка");
	
	// Состояние флажка «Калибровка» после нажатия OK
	public boolean calibration;
	
	public CommSettingsPanel() {
		super(new MigLayout("", "[right][grow, fill]", ""));
		// Путь к порту можно и ввести, если его нет в списке
		cbxPort.setEditable(true);
		for (SerialPort port : SerialPort.getCommPorts())
			cbxPort.addItem(port.getSystemPortPath());
		cbxSpeed.setSelectedItem("9600");
		
		add(new JLabel("Порт:"), "");
		add(cbxPort, "wrap");
		add(new JLabel("Скорость:"), "");
		add(cbxSpeed, "wrap");
		add(new JLabel("Контроль четности:"), "");
		add(cbxParity, "wrap");
		add(new JLabel("Стоп-биты:"), "");
		add(cbxStopBits, "wrap");
		add(new JLabel("Адрес:"), "");
		add(spnAddress, "wrap");
		add(chkCalibration, "skip 1");
	}
	
	String getPort() {
		// Reads the editor's current text rather than the selected item, so a typed path that is
		// not in the list is still used.
		return cbxPort.getEditor().getItem().toString().trim();
	}
	
	int getAddress() {
		return (Integer)spnAddress.getValue();
	}
	
	// 8 бит данных, RTU
	SerialParameters getParameters() {
		SerialParameters params = new SerialParameters();
		params.setPortName(getPort());
		params.setBaudRate((String)cbxSpeed.getSelectedItem());
		params.setParity(PARITY_J2MOD[cbxParity.getSelectedIndex()]);
		params.setStopbits((String)cbxStopBits.getSelectedItem());
		return params;
	}
	
	// Например: "/dev/ttyUSB0 9600 8N1, адрес 1"
	public String getDescr() {
		// The first letter of PARITY gives N, E or O. For example, EVEN with 2 stop bits at 19200
		// gives "<port> 19200 8E2, адрес 1".
		return getPort() + " " + cbxSpeed.getSelectedItem() + " 8" + PARITY[cbxParity.getSelectedIndex()].charAt(0)
				+ cbxStopBits.getSelectedItem() + ", адрес " + getAddress();
	}
}
