// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized strings from a resource bundle, named as a resource path.
 */
public class Localizator {

	private final ResourceBundle bundle;

	public Localizator(ClassLoader loader, String baseName) {
		bundle = ResourceBundle.getBundle(baseName.replace('/', '.'), Locale.getDefault(), loader);
	}

	public String getResourceString(String key) {
		return bundle.getString(key);
	}
}
