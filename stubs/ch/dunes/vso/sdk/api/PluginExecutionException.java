// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.vso.sdk.api;

/**
 * Raised by a plug-in call that a workflow script cannot complete.
 */
public class PluginExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public PluginExecutionException(String message) {
		super(message);
	}
}
