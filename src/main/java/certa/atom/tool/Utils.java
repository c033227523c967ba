package certa.atom.tool;

import java.net.URL;
import java.util.Locale;

public class Utils {
	// Точка как разделитель при любой локали: 23.5 с точностью 1 - "23.5"
	public static String FormatDouble(double value, int precision) {
		return String.format(Locale.ROOT, "%." + precision + "f", value);
	}
	
	// NaN, если в строке не число
	public static double StringToDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}
	
	public static int StringToIntDef(String str, int def) {
		try {
			return Integer.parseInt(str.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
	
	public static int Round(double value) {
		return (int)Math.round(value);
	}
	
	public static boolean strEmpty(String str) {
		return str == null || str.isEmpty();
	}
	
	// Ресурс из пакета программы (в jar)
	public static URL getResource(String name) {
		return Utils.class.getResource(name);
	}
}
