/*
 * A String JComboBox built from the given items, with no added behaviour.
 */
package certa.atom.tool;

import javax.swing.JComboBox;

public class RegComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public RegComboBox(String[] strings) {
		super(strings);
	}
}
