/*
 * Checks the Utils helpers. FormatDouble must use a point even under a Russian default locale,
 * which is restored in finally so other tests are unaffected. The parsers must give NaN or the
 * default on bad input, such as a "new --> old" display text. Round must round half up and give -1
 * for -0.6.
 */
package certa.atom.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class UtilsTest {
	@Test
	void formatsWithPointWhateverTheLocale() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(new Locale("ru", "RU"));
		try {
			assertEquals("23.5", Utils.FormatDouble(23.5, 1));
			assertEquals("1", Utils.FormatDouble(1.0, 0));
			assertEquals("10.00", Utils.FormatDouble(10, 2));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	void parsesInputOrGivesDefault() {
		assertEquals(5.5, Utils.StringToDouble(" 5.5 "));
		assertTrue(Double.isNaN(Utils.StringToDouble("abc")));
		assertTrue(Double.isNaN(Utils.StringToDouble("")));
		assertEquals(19, Utils.StringToIntDef("19", -1));
		assertEquals(-1, Utils.StringToIntDef("0.1  -->  20.9", -1));
		assertEquals(550, Utils.Round(5.5 * 100));
		assertEquals(-1, Utils.Round(-0.6));
	}
}
