/*
 * Struts action that loads the stored mail settings into a MailConfigurationAdaptor, exposes it as
 * the form model, and validates it on execute so the page can list any errors. prepare must run
 * before execute, because it creates and loads the adaptor that getModel returns and execute
 * validates.
 */
package com.vmware.vmo.plugin.mail.config.web.actions;

import ch.dunes.vso.sdk.conf.ConfigurationError;

import com.opensymphony.xwork2.ModelDriven;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts2.ServletActionContext;

public class ConfigureAction extends PluginAction implements ModelDriven {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ConfigureAction.class);
	private MailConfigurationAdaptor mailConfigurationAdaptor;
	private String fieldChanged;		
	private String context;
	private ConfigurationError[] configErrors ;
	
	/**
	 * The server home property is set before the adaptor is created and loaded.
	 */
	public void prepare() throws Exception {
		checkConfigurationPath();
		mailConfigurationAdaptor = new MailConfigurationAdaptor();
		mailConfigurationAdaptor.setPluginName("Mail"); 
		// A null stream makes the adaptor read the plugin's configuration file, falling back to
		// defaults if the file is absent.
		mailConfigurationAdaptor.loadConfiguration(null);		
	}
	
	public String execute() throws Exception {
		log.debug("Executing ConfigureAction");
		HttpServletRequest request = ServletActionContext.getRequest(); 
		context = request.getContextPath();
		// validate and test config
		if ( (fieldChanged != null) && (fieldChanged.equals("useDefaultMail")) ) { // handle the affected fields
			// update relevant display fields in the webpage
			if (mailConfigurationAdaptor.isUseDefaultMail()) {
				mailConfigurationAdaptor.setUseDefaultMail(true);
			}
		}
		// Null when useDefaultMail is off; otherwise an array with one entry per failure, empty
		// when the SMTP test passed.
		configErrors = mailConfigurationAdaptor.validateConfiguration();
		log.debug("No of Config errors " + getConfigErrorsSize());
		return SUCCESS;
	}

	public Object getModel() {
		return mailConfigurationAdaptor;
	}
	
	public String getFieldChanged() {
		return fieldChanged;
	}

	public void setFieldChanged(String fieldChanged) {
		this.fieldChanged = fieldChanged;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public ConfigurationError[] getConfigErrors() {
		return configErrors;
	}

	public void setConfigErrors(ConfigurationError[] configErrors) {
		this.configErrors = configErrors;
	}
	
	/**
	 * Reports 0 both when validation was skipped and when it has not run yet.
	 */
	public int getConfigErrorsSize() {
		if (configErrors == null) {
			return 0;
		}
		return configErrors.length;
	}	
	
}
