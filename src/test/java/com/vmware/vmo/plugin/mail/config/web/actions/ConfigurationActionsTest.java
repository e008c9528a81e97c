/*
 * Drives the mail plug-in's configuration actions against GreenMail. SaveConfigurationAction
 * writes Mail.xml under a temporary install path, ConfigureAction loads it and validates the SMTP
 * settings, and EmailMessage falls back to the saved settings when its own are missing. Before
 * each test, a fake servlet request is bound to the Struts ActionContext and the install path
 * points at a fresh directory. Both are undone after the test, so no settings carry over from one
 * test to the next.
 */
package com.vmware.vmo.plugin.mail.config.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.mail.sdk.EmailMessage;
import ch.dunes.vso.sdk.api.PluginExecutionException;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.opensymphony.xwork2.ActionContext;
import com.vmware.o11n.plugin.mail.MailTestSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationActionsTest {

	@RegisterExtension
	static GreenMailExtension greenMail = MailTestSupport.greenMail();

	@TempDir
	Path installPath;

	@BeforeEach
	void startRequest() {
		// Cleared so that only ch.dunes.install-path is set when the actions look for Mail.xml.
		System.clearProperty("jboss.server.home.dir");
		System.setProperty("ch.dunes.install-path", installPath.toString());
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "/o11nplugin-mail-config");
		// bind() makes the context current for this thread, where the actions look it up.
		ActionContext.of().withServletRequest(request).bind();
	}

	@AfterEach
	void endRequest() {
		ActionContext.clear();
		System.clearProperty("jboss.server.home.dir");
	}

	private Path configurationFile() {
		return installPath.resolve("app-server/server/vmo/plugins/Mail.xml");
	}

	/**
	 * prepare() must run before getModel(), as Struts would run it, and the button's label decides
	 * whether execute saves or cancels.
	 */
	private String save(String submitButton, boolean useDefaultMail, String password) throws Exception {
		SaveConfigurationAction action = new SaveConfigurationAction();
		action.prepare();
		MailConfigurationAdaptor model = (MailConfigurationAdaptor) action.getModel();
		model.setUseDefaultMail(useDefaultMail);
		model.setHost("localhost");
		model.setPort(String.valueOf(greenMail.getSmtp().getPort()));
		model.setUsername("alice");
		model.setPassword(password);
		model.setFromAddress("bob@example.org");
		model.setFromName("Bob Sender");
		action.setSubmitButton(submitButton);
		return action.execute();
	}

	/**
	 * A null host keeps the loaded values, saved or default; a given host and port replace them
	 * before execute validates.
	 */
	private ConfigureAction configure(String host, String port) throws Exception {
		ConfigureAction action = new ConfigureAction();
		action.prepare();
		MailConfigurationAdaptor model = (MailConfigurationAdaptor) action.getModel();
		if (host != null) {
			model.setHost(host);
			model.setPort(port);
		}
		assertEquals("success", action.execute());
		return action;
	}

	@Test
	void showsSavedSettingsWithTheirErrors() throws Exception {
		// With no file the defaults show, and the errors are null rather than an empty array.
		ConfigureAction placeholders = configure(null, null);
		MailConfigurationAdaptor model = (MailConfigurationAdaptor) placeholders.getModel();
		assertFalse(model.isUseDefaultMail());
		assertEquals("mail.example.org", model.getHost());
		assertNull(placeholders.getConfigErrors());

		save("Save", true, "secret");
		ConfigureAction saved = configure(null, null);
		model = (MailConfigurationAdaptor) saved.getModel();
		assertTrue(model.isUseDefaultMail());
		assertEquals("localhost", model.getHost());
		// The password comes back in clear although the file does not hold it in clear.
		assertEquals("secret", model.getPassword());
		assertEquals("/o11nplugin-mail-config", saved.getContext());
		assertEquals(0, saved.getConfigErrorsSize());

		// The .invalid domain never resolves, which gives the unknown-host error.
		ConfigureAction unknownHost = configure("no-such-host.invalid", "25");
		assertEquals(1, unknownHost.getConfigErrorsSize());
		assertEquals("Unknown SMTP host : no-such-host.invalid", unknownHost.getConfigErrors()[0].getMessage());
		assertTrue(configure("localhost", "abc").getConfigErrors()[0].getMessage().startsWith("The SMTP port must be a number"));
		// Port 1 refuses the connection, and the error names the host and port.
		assertTrue(configure("localhost", "1").getConfigErrors()[0].getMessage().contains("localhost:1"));
	}

	@Test
	void validationClosesItsConnection() throws Exception {
		save("Save", true, "secret");
		// Port 0 lets the system choose a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			// an SMTP server that answers every command and records them until the client hangs up
			Future<List<String>> commands = Executors.newSingleThreadExecutor().submit(() -> {
				// The first connection is accepted and dropped at once; only the second is
				// answered as SMTP.
				server.accept().close();
				try (Socket client = server.accept()) {
					// A read that waits five seconds fails, so the task ends even if the client
					// never hangs up.
					client.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
					OutputStream out = client.getOutputStream();
					List<String> lines = new ArrayList<>();
					out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lines.add(line);
						// QUIT gets 221 and every other command gets 250, which is enough for a
						// session to run to its end.
						out.write((line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes(StandardCharsets.US_ASCII));
					}
					return lines;
				}
			});
			assertEquals(0, configure("localhost", String.valueOf(server.getLocalPort())).getConfigErrorsSize());
			// QUIT among the recorded commands shows that validation ended its SMTP session
			// instead of dropping it.
			assertTrue(commands.get(10, TimeUnit.SECONDS).contains("QUIT"));
		}
	}

	@Test
	void savesOrCancels() throws Exception {
		assertEquals("cancel", save("Cancel", true, "secret"));
		// Cancel writes no file.
		assertFalse(Files.exists(configurationFile()));

		assertEquals("success", save("Save", true, "secret"));
		String saved = Files.readString(configurationFile());
		assertTrue(saved.contains("<entry key=\"smtp.host\">localhost</entry>"));
		// The password is not written in clear.
		assertFalse(saved.contains("secret"));

		assertEquals("success", save("Save", false, "secret"));
		// Turning the default mail off saves a file without entries, and reloading reads the
		// setting as off.
		assertFalse(Files.readString(configurationFile()).contains("entry"));
		assertFalse(((MailConfigurationAdaptor) configure(null, null).getModel()).isUseDefaultMail());
	}

	/**
	 * The message has no host, port or sender, so sending must take them from the saved settings;
	 * the part's content type is left null.
	 */
	private EmailMessage messageWithDefaults() throws Exception {
		EmailMessage message = new EmailMessage();
		message.setToAddress("alice@example.org");
		message.setSubject("Defaults");
		message.addMimePart("from the saved settings", null);
		return message;
	}

	@Test
	void emailMessageSendsWithSavedSettings() throws Exception {
		save("Save", true, "wrong");
		// the saved login is used: its wrong password is refused
		assertTrue(assertThrows(PluginExecutionException.class, messageWithDefaults()::sendMessage).getMessage().contains("535"));

		save("Save", true, "secret");
		messageWithDefaults().sendMessage();
		// The saved sender name appears together with the address.
		assertEquals("Bob Sender <bob@example.org>", greenMail.getReceivedMessages()[0].getFrom()[0].toString());
	}
}
