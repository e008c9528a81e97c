/*
 * Holds the mail plugin's SMTP settings as bean properties, reads them from a properties stream or
 * the plugin's configuration file, writes them back, and checks them by connecting to the SMTP
 * server. The useDefaultMail flag links these steps: loading sets it from whether any property was
 * found, saving writes properties only when it is set, and validation is skipped when it is not.
 * As the model of the configuration actions, its setters receive the submitted form values between
 * load and save.
 */
package com.vmware.vmo.plugin.mail.config.web.actions;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.conf.WebConfigurationAdaptor;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MailConfigurationAdaptor implements WebConfigurationAdaptor {
	private static final long serialVersionUID = 1L;
	/**
	 * Resource bundle that supplies the localized text of validation errors.
	 */
	private static Localizator _local = new Localizator(MailConfigurationAdaptor.class
			.getClassLoader(),
			"com/vmware/vmo/plugin/mail/config/web/actions/package");
	private Logger log = Logger.getLogger(MailConfigurationAdaptor.class);
	private String pluginName;
	private boolean useDefaultMail;
	private String host;
	private String port;
	private String username;
	private String password;
	private String fromAddress;
	private String fromName;
	/**
	 * Context path returned by getWebAppContext.
	 */
	private final String WEB_APP = "/o11nplugin-mail-config";
	
	public MailConfigurationAdaptor() {
	}

	public String getPluginName() {
		return this.pluginName;
	}

	public void setPluginName(String name) {
		this.pluginName = name;
	}
	
	public boolean isUseDefaultMail() {
		return useDefaultMail;
	}

	public void setUseDefaultMail(boolean useDefaultMail) {
		this.useDefaultMail = useDefaultMail;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getWebAppContext() {
		return WEB_APP;
	}

	/**
	 * Property is unused
	 * @deprecated
	 */
	@Deprecated
	public void setWebConfiguration(boolean webConfiguration) {
		// Property is unused 
	}

	/**
	 * No support when running with webapp
	 * @deprecated
	 */
	@Deprecated
	public Component getConfigurationComponent() throws ClassNotFoundException {
		// No support when running with webapp
		return null;
	}
	
	/**
	 * Load plugin configuration, from stream if not null, otherwise defaults
	 * to configuration file
	 */
	public void loadConfiguration(InputStream stream) throws IOException {
		Properties prop = new Properties();

		// With no stream and no file, prop stays empty, so every field below takes its default.
		if (stream != null) {
			prop.load(stream);
		} else {
			String path = SDKHelper.getConfigurationPathForPluginName(pluginName);
			if ((new File(path)).exists()) {
				prop = SDKHelper.loadPropertiesForPluginName(pluginName);
			} else {
				log.info("loadConfiguration() --> Unable to find xml configuration file '" + path + "'");
			}
		}
		// Any stored property, whatever its key, turns useDefaultMail on; an empty file or stream
		// turns it off.
		if (prop.size() > 0) {
			useDefaultMail = true;
		} else {
			useDefaultMail = false;
		}
		// The stored password is encrypted; a value that fails to decrypt becomes an empty string
		// instead of failing the load.
		if (prop.getProperty("smtp.password") != null) {
			try {
				password = EncryptHelper.decrypt(prop.getProperty("smtp.password"));
			} catch (Exception e) {
				password = "";
			}
		} else {
			password = "";
		}
		// Missing or empty values fall back to the given default, so an empty smtp.port yields 25.
		username = getPropertyOrDefault(prop, "smtp.username", "");
		host = getPropertyOrDefault(prop, "smtp.host", "mail.example.org");
		port = getPropertyOrDefault(prop, "smtp.port", "25");
		fromAddress = getPropertyOrDefault(prop, "from.address", "administrator@example.org");
		fromName = getPropertyOrDefault(prop, "from.name", "VMO Example");
	}

	/**
	 * Store the plugin configuration to stream, if not null, otherwise to
	 * configuration file
	 */
	public void saveConfiguration(OutputStream stream) throws IOException {
		Properties prop = new Properties();

		// When useDefaultMail is false the properties stay empty, so the saved output holds no
		// settings, and the next load reads that back as useDefaultMail false.
		if (useDefaultMail) {
			prop.setProperty("smtp.host", host);
			// An empty port is reset to 25 on the field itself as well as in the saved properties.
			if ((port == null) || (port.length() == 0)) {
				port = "25";
			}
			prop.setProperty("smtp.port", port);
			// Encrypted to match the decrypt in loadConfiguration; password, host, username,
			// fromName and fromAddress must be non-null here, since Properties rejects null
			// values.
			prop.setProperty("smtp.password", EncryptHelper.encrypt(new String(password)));
			prop.setProperty("smtp.username", username);
			prop.setProperty("from.name", fromName);
			prop.setProperty("from.address", fromAddress);
		}

		// A null stream saves through SDKHelper to the plugin's configuration file; otherwise the
		// properties go to the given stream, which is left open.
		if (stream == null) {
			SDKHelper.savePropertiesForPluginName(prop, pluginName);
		} else {
			prop.store(stream, null);
		}
		
	}

	/**
	 * Validate the plugin configuration
	 */
	public ConfigurationError[] validateConfiguration() {
		// Null rather than an empty array signals that nothing was checked.
		if (useDefaultMail == false) {
			return null;
		}
		List<ConfigurationError> errors = new ArrayList<ConfigurationError>();

		try {
			// Test connection
			// Check if host is valid
			InetAddress address = Inet4Address.getByName(host);
			// A non-numeric port such as abc lands in the NumberFormatException branch.
			int iPort = Integer.parseInt(port);

			InetAddressChecker.isReachable(address, iPort);

			Session session = Session.getDefaultInstance(new Properties());
			Transport transport = session.getTransport("smtp");
			// An empty username or password is passed as null, and the connection is closed at
			// once because it only proves that the settings work.
			transport.connect(
					host,
					iPort,
					(StringUtils.isEmpty(username) ? null : username),
					(StringUtils.isEmpty(password) ? null : password));
			transport.close();

		} catch (UnknownHostException e) {
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error,
					_local.getResourceString("SMTP_HOST_UNKNOWN_HOST") + " : "
							+ host, null));
			log.error(e);
		} catch (NoSuchProviderException e) {
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error,
					_local.getResourceString("SMTP_CONNECT") + " : " + e.getMessage(),
					null));
			log.error(e);
		} catch (NumberFormatException e) {
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error,
					_local.getResourceString("SMTP_PORT_FORMAT") + " : " + e.getMessage(),
					null));
			log.error(e);
		} catch (Exception e) {
			// Any other failure, such as a refused connection or a rejected login, is reported
			// with the exception's own message.
			errors.add(new ConfigurationError(ConfigurationError.Severity.Error,
					e.getMessage(), null));
			log.error(e);
		}

		// Each catch adds one error and only one catch can run, so the array holds at most one
		// entry, and it is empty when the test passed.
		return errors.toArray(new ConfigurationError[errors.size()]);
		
	}
	
	/**
	 * Treats an empty value like a missing one and returns def for both.
	 */
	private String getPropertyOrDefault(Properties prop, String key,
			String def) {
		String val = prop.getProperty(key);
		if ((val == null) || (val.length() == 0)) {
			val = def;
		}
		return val;
	}
}
