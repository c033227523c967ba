/*
 * Shows a new CommSettingsPanel in a modal OK/Cancel pane over the main window. On OK it copies
 * the checkbox into the panel's calibration field and returns the panel; otherwise it returns
 * null.
 */
package certa.atom.tool;

import javax.swing.JOptionPane;

public class ConnectDialog {
	// Запрашивает параметры подключения; null - отмена
	public static CommSettingsPanel showDialog() {
		CommSettingsPanel panel = new CommSettingsPanel();
		if (JOptionPane.showConfirmDialog(Main.frameInstance(), panel, "Подключение",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		panel.calibration = panel.chkCalibration.isSelected();
		return panel;
	}
}
