/*
 * Holds one label telling the user to press the connect button, centred by the default FlowLayout
 * of JPanel.
 */
package certa.atom.tool;

import javax.swing.JLabel;
import javax.swing.JPanel;

// Показывается, пока нет подключения
public class IntroPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public IntroPanel() {
		add(new JLabel("Для начала работы нажмите «Подключить...»"));
	}
}
