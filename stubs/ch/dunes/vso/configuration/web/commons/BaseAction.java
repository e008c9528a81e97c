// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package ch.dunes.vso.configuration.web.commons;

import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

/**
 * Base of the configuration web apps' Struts actions; Struts calls prepare() before it sets the
 * request's fields.
 */
public class BaseAction extends ActionSupport implements Preparable {

	private static final long serialVersionUID = 1L;

	public void prepare() throws Exception {
	}
}
