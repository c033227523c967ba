/*
 * Creates and shows MainFrame on the EDT; frameInstance gives null until that task has run. props
 * loads the saved settings when the class initializes.
 */
package certa.atom.tool;

import javax.swing.SwingUtilities;

public class Main {
	// Настройки, сохраняемые между запусками
	static Settings props = new Settings();
	
	private static MainFrame frame;
	
	public static MainFrame frameInstance() {
		return frame;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame = new MainFrame();
				frame.setVisible(true);
			}
		});
	}
}
