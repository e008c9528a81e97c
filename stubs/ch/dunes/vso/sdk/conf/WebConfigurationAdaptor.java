// Stand-in for the orchestration server's SDK interface of the same name (the server is not here).
package ch.dunes.vso.sdk.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * What the server calls on a plug-in's configuration, which a web app of the plug-in edits.
 */
public interface WebConfigurationAdaptor extends Serializable {

	String getPluginName();

	void setPluginName(String name);

	void loadConfiguration(InputStream stream) throws IOException;

	void saveConfiguration(OutputStream stream) throws IOException;

	ConfigurationError[] validateConfiguration();

	String getWebAppContext();
}
