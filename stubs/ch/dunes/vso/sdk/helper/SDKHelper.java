// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.vso.sdk.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Plug-in configurations: each is the XML properties file plugins/&lt;name&gt;.xml under the
 * server folder that the system property jboss.server.home.dir names.
 */
public final class SDKHelper {

	private SDKHelper() {
	}

	public static String getConfigurationPathForPluginName(String pluginName) {
		return new File(new File(System.getProperty("jboss.server.home.dir"), "plugins"), pluginName + ".xml").getPath();
	}

	public static Properties loadPropertiesForPluginName(String pluginName) throws IOException {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(getConfigurationPathForPluginName(pluginName))) {
			prop.loadFromXML(in);
		}
		return prop;
	}

	public static void savePropertiesForPluginName(Properties prop, String pluginName) throws IOException {
		File file = new File(getConfigurationPathForPluginName(pluginName));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			prop.storeToXML(out, pluginName + " plug-in configuration");
		}
	}
}
