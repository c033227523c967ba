/*
 * Keeps boolean settings in a Properties file in the home directory, read once in the constructor.
 * saveBool changes the value in memory and then rewrites the whole file. If writing fails, the
 * error is printed and the value lasts only until exit.
 */
package certa.atom.tool;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

// Настройки программы в файле .atomtool.properties в домашнем каталоге
public class Settings {
	private final File file = new File(System.getProperty("user.home"), ".atomtool.properties");
	private final Properties props = new Properties();
	
	public Settings() {
		try (FileReader reader = new FileReader(file)) {
			props.load(reader);
		} catch (IOException e) {}	// Файла ещё нет
	}
	
	public boolean getBool(String key, boolean def) {
		// parseBoolean gives true only for "true" in any letter case, so any other stored text
		// reads as false.
		return Boolean.parseBoolean(props.getProperty(key, Boolean.toString(def)));
	}
	
	public void saveBool(String key, boolean value) {
		props.setProperty(key, Boolean.toString(value));
		try (FileWriter writer = new FileWriter(file)) {
			props.store(writer, null);
		} catch (IOException e) {
			System.err.println("Не удалось сохранить настройки: " + e);
		}
	}
}
