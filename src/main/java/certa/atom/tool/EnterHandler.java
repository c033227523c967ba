/*
 * Turns an Enter key press into an ActionEvent with a null command for the given listener; other
 * keys are ignored. The event's source is the given text field when there is one, so a shared
 * listener can tell which field fired.
 */
package certa.atom.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

// Вызывает действие по Enter. Источник события - поле, или источник нажатия, если поля нет
public class EnterHandler extends KeyAdapter {
	private final ActionListener action;
	private final JTextField field;
	
	public EnterHandler(ActionListener action, JTextField field) {
		this.action = action;
		this.field = field;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			action.actionPerformed(new ActionEvent(field != null ? field : e.getSource(),
					ActionEvent.ACTION_PERFORMED, null));
	}
}
