package com.vmware.vmo.plugin.mail.config.web.actions;

import ch.dunes.vso.configuration.web.commons.BaseAction;

public class PluginAction extends BaseAction
{

	private static final long serialVersionUID = 1L;
	
	private final static String SERVER_BASE_DIR = "app-server/server/vmo";	

	/**
	 * If specific JBoss server base dir is not set, derive it from the local installation path 
	 */
	public void checkConfigurationPath() {
		// Only set when absent; an install path of /opt/x gives /opt/x/app-server/server/vmo.
		String jbossBase = System.getProperty("jboss.server.home.dir");
		if (jbossBase == null) {
			String base = System.getProperty("ch.dunes.install-path") + "/"
					+ SERVER_BASE_DIR;
			System.setProperty("jboss.server.home.dir", base);
		}
	}
}
