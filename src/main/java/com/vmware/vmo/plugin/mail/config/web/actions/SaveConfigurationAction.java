/*
 * Struts action that saves the mail settings submitted by the form, or returns the cancel result
 * when Cancel was pressed. Unlike ConfigureAction, prepare does not load the stored file, so the
 * adaptor holds only the values set from the request, with useDefaultMail false unless the form
 * sets it.
 */
package com.vmware.vmo.plugin.mail.config.web.actions;

import com.opensymphony.xwork2.ModelDriven;

import org.apache.log4j.Logger;

public class SaveConfigurationAction extends PluginAction implements ModelDriven {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(SaveConfigurationAction.class);
	private MailConfigurationAdaptor mailConfigurationAdaptor;
	private String submitButton;
	
	public void prepare() throws Exception {
		checkConfigurationPath();
		mailConfigurationAdaptor = new MailConfigurationAdaptor();
		mailConfigurationAdaptor.setPluginName("Mail"); 	
	}
	
	public String execute() throws Exception {
		log.debug("Executing SaveConfigurationAction");
		log.debug("submitButton "+getSubmitButton());
		// The label is compared exactly, so a null or any other button label goes on to save.
		if ( (getSubmitButton() != null) && (getSubmitButton().equals("Cancel"))) {
			return "cancel";
		}
		// A null stream writes to the plugin's configuration file, which is saved empty when
		// useDefaultMail was not set.
		mailConfigurationAdaptor.saveConfiguration(null);
		return SUCCESS;
	}

	public Object getModel() {
		return mailConfigurationAdaptor;
	}
	
	public String getSubmitButton() {
		return submitButton;
	}

	public void setSubmitButton(String submitButton) {
		log.debug("setting submitButton to "+submitButton);
		this.submitButton = submitButton;
	}
}
