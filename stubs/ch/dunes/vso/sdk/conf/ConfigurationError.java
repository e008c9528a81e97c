// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.vso.sdk.conf;

/**
 * One problem that a plug-in's configuration validation found.
 */
public class ConfigurationError {

	public enum Severity {
		Error
	}

	private final Severity severity;
	private final String message;
	// the configuration field at fault, or null
	private final String field;

	public ConfigurationError(Severity severity, String message, String field) {
		this.severity = severity;
		this.message = message;
		this.field = field;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}
}
