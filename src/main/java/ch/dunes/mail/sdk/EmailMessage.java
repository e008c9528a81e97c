package ch.dunes.mail.sdk;

import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.vmware.o11n.security.JSSECACertsTrustManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
*
* Object model of an E-mail message combined with a basic send
* message (JavaMail) send method.
*
*/
public class EmailMessage {

   /**
    * Each failed send is logged here with its full exception before being rethrown as a
    * PluginExecutionException.
    */
   private final static Logger log = LoggerFactory.getLogger(EmailMessage.class);

   private static final String UTF8_PARAM = "UTF-8";
   private static final int DEFAULT_PORT = 25;

   /**
    * Built once when the class loads and shared by all instances. It is null if creation failed,
    * and then no factory is registered for SSL sends.
    */
   static private SSLSocketFactory socketFactory = getSocketFactory();

   private String m_smtpHost;

   private int m_port = DEFAULT_PORT;
   private String m_toAddress = null;
   private String m_fromAddress = null;
   private String m_fromName = null;
   private String m_ccAddress = null;
   private String m_bccAddress = null;
   private String m_subject = null;
   private String m_userName = null;
   private String m_password = null;
   private boolean useSsl = false;
   private boolean useStartTls = false;
   /**
    * Keys set through setSessionProperty and by sendMessage stay in this object, so a later send
    * on the same instance still carries them.
    */
   private final Properties sessionProperties = new Properties();

   /**
    * Parts are kept in the order they are added. Nothing in this class removes them, so each send
    * includes every part added so far.
    */
   private MimeMultipart contents = new MimeMultipart();

   /**
    * Constructor. Loads the default values of the Mail plug-in configuration.
    *
    */
   public EmailMessage() {
      loadDefaults();
   }

   /**
    * Any failure here leaves the defaults unchanged rather than failing construction. Fields not
    * found in the configuration stay null and the port stays 25.
    */
   private void loadDefaults() {
      // Attempt to load defaults values from the Orchestrator configuration file
      Properties prop = new Properties();
      try {
         prop = SDKHelper.loadPropertiesForPluginName("Mail");
      } catch (Exception e) {
         prop = null;
      }
      if (prop != null && prop.size() > 0) {
         m_userName = prop.getProperty("smtp.username");
         m_smtpHost = prop.getProperty("smtp.host");
         try {
            // A missing smtp.port makes parseInt(null) throw, so an absent value and an unparsable
            // value both give port 25.
            m_port = Integer.parseInt(prop.getProperty("smtp.port"));
         } catch (Exception ex) {
            m_port = DEFAULT_PORT;
         }
         m_fromAddress = prop.getProperty("from.address");
         m_fromName = prop.getProperty("from.name");

         // The password is stored encrypted. If it cannot be decrypted, the password is dropped so
         // construction still succeeds.
         if (prop.getProperty("smtp.password") != null) {
            try {
               m_password = EncryptHelper.decrypt(prop.getProperty("smtp.password"));
            } catch (Exception e) {
               m_password = null;
            }
         } else
            m_password = null;
      }
   }

   /**
    * Getter for From Address.
    *
    * @return the sender address
    */
   public String getFromAddress() {
      return m_fromAddress;
   }

   /**
    * Setter for the FromAddress (the Sender).
    *
    * @param value
    */
   public void setFromAddress(String value) {
      m_fromAddress = value;
   }

   /**
    * getter for BCC Adress. BCC is send silent in the BCC header.
    *
    * @return the BCC addresses
    */
   public String getBccAddress() {
      return m_bccAddress;
   }
   /**
    * setter for the bcc adress(s). BCC is send silent in the BCC header.
    * BCC and CC are possible in one messages with multiple recipients.
    *
    * @param value BCC list separated by comma Must be valid addresses! Catch
    *              errors
    */
   public void setBccAddress(String value) {
      m_bccAddress = value;
   }
   /**
    * Getter for the display name of the sender
    *
    * @return the sender name
    */
   public String getFromName() {
      return m_fromName;
   }

   /**
    * Setter for Name to show for the From.
    *
    * @param value
    */
   public void setFromName(String value) {
      m_fromName = value;
   }

   /**
    * Getter for the address to send as CC. CC is send combined with the real
    * recipients. BCC and CC are possible in one messages with
    * multiple recipients.
    *
    * @return the CC addresses
    */
   public String getCcAddress() {
      return m_ccAddress;
   }

   /**
    * Setter for the CC Address. BCC and CC
    * are possible in one messages with multiple recipients.
    *
    * @param value - comma separated list of mail adresses. Must be valid
    *              addresses!
    */
   public void setCcAddress(String value) {
      m_ccAddress = value;
   }

   /**
    * Getter for the mail reciepient
    *
    * @return the recipient addresses
    */
   public String getToAddress() {
      return m_toAddress;
   }

   /**
    * Setter for the mail reciepient. BCC and
    * CC are possible in one messages with multiple recipients.
    *
    * @param value - comma separated list of mail adresses. Must be valid
    *              addresses. Catch Errors!
    */
   public void setToAddress(String value) {
      m_toAddress = value;
   }

   /**
    * getter for the mail host in use.
    *
    * @return the SMTP host
    */
   public String getSmtpHost() {
      return m_smtpHost;
   }

   /**
    * Setter for the mail host.
    *
    * @param value
    */
   public void setSmtpHost(String value) {
      m_smtpHost = value;
   }

   /**
    * getter for the Username of the sender
    *
    * @return the login username
    */
   public String getUsername() {
      return m_userName;
   }

   /**
    * Setter for the login username.
    *
    * @param username -
    */
   public void setUsername(String username) {
      m_userName = username;
   }

   /**
    * getter for the stored password
    *
    * @return the login password
    */
   public String getPassword() {
      return m_password;
   }

   /**
    * setter for the logon password.
    *
    * @param value - password
    */
   public void setPassword(String value) {
      m_password = value;
   }

   /**
    * getter for the SMTPport
    *
    * @return the SMTP port
    */
   public int getSmtpPort() {
      return m_port;
   }

   /**
    * setter for SMTPport, default is 25
    *
    * @param val
    */
   public void setSmtpPort(int val) {
      m_port = val;
   }

   /**
    * Add a mime part to the message.
    * <p/>
    * Content can also be of MimeAttachment type, which is attached base-64
    * encoded with the mime type and file name of the attachment.
    *
    * @param content  content
    * @param mimeType Mime type of the content, text/plain if null
    * @throws MessagingException
    * @throws IOException
    */
   public void addMimePart(Object content, String mimeType) throws MessagingException, IOException {
      if (mimeType == null)
         mimeType = "text/plain";

      // Attachments ignore the mimeType argument and use the attachment's own type instead.
      if (content instanceof MimeAttachment) {
         MimeAttachment mimeAttachement = (MimeAttachment) content;
         MimeBodyPart part = createMimeAttachmentBodyPart(mimeAttachement);
         contents.addBodyPart(part);
      } else {
         MimeBodyPart part = new MimeBodyPart();
         // Other content is stored as given. JavaMail must be able to write this object under
         // mimeType when the message is sent.
         part.setContent(content, mimeType);
         contents.addBodyPart(part);
      }
   }


   /**
    * Creates a Mime body part from the mime attachment. Performs base-64 encoding
    *
    * @param attachment - VCO attachment object
    * @return The MimeBodyPart
    * @throws MessagingException
    * @throws IOException
    */
   protected MimeBodyPart createMimeAttachmentBodyPart(MimeAttachment attachment)
           throws MessagingException, IOException {

      // The body bytes below are already base-64 encoded. This header tells JavaMail to pass them
      // through instead of encoding them again.
      InternetHeaders ih = new InternetHeaders();

      ih.addHeader("Content-Type", attachment.getMimeType());
      ih.addHeader("Content-Transfer-Encoding", "BASE64");

      // The size is only a starting capacity. Base-64 output is larger, for example 300 bytes
      // become 400 characters before line breaks.
      ByteArrayOutputStream pout = new ByteArrayOutputStream(attachment.getContent().length);
      OutputStream b64Stream = MimeUtility.encode(pout, "BASE64");

      // Content
      b64Stream.write(attachment.getContent());
      b64Stream.flush();
      // The encoder must be closed before pout is read, so the final partial group and its padding
      // are in the buffer.
      b64Stream.close();

      MimeBodyPart attachmentPart = new MimeBodyPart(ih, pout.toByteArray());
      attachmentPart.addHeader("Content-Type", attachment.getMimeType());

      // Set the filename on the attachment

      String fileName = attachment.getName();

      attachmentPart.setFileName(fileName);

      return attachmentPart;
   }

   /**
    * Main Send message method. Complains if mandatory fields are not set.
    *
    * @throws PluginExecutionException
    * @throws MessagingException
    */
   public void sendMessage() throws PluginExecutionException, MessagingException {

      // All checks run before any session or network work. The host may instead come from the
      // mail.smtp.host system property.
      if (m_toAddress == null)
         throw new PluginExecutionException("missing mandatory field 'toAddress'");
      if (m_smtpHost == null && System.getProperty("mail.smtp.host") == null)
         throw new PluginExecutionException("missing mandatory field 'smtpHost'");
      if (m_subject == null)
         throw new PluginExecutionException("missing mandatory field 'subject'");
      if (m_fromAddress == null)
         throw new PluginExecutionException("missing mandatory field 'fromAddress'");
      if (contents.getCount() == 0)
         throw new PluginExecutionException("No content in mail");

      // Fall back to the mail.smtp.host system property
      String _smtpHost = m_smtpHost;


      if (_smtpHost == null)
         _smtpHost = System.getProperty("mail.smtp.host");
      String from = m_fromAddress;

      // The From header needs a display name, so this fallback is used when none is set.
      String fromName = "vRealize Orchestrator";
      if (m_fromName != null)
         fromName = m_fromName;

      // Reply-To uses m_fromName without the fallback. When it is null, Reply-To carries only the
      // bare address.
      String replyTo = m_fromAddress;

      sessionProperties.setProperty("mail.smtp.host", _smtpHost);
      // Authentication is requested when either credential is non-empty, even if the other one is
      // missing.
      if (StringUtils.isNotEmpty(m_userName) || StringUtils.isNotEmpty(m_password)) {
         sessionProperties.setProperty("mail.smtp.auth", "true");
      }

      // The shared socket factory is registered only for SSL sends. STARTTLS uses JavaMail's own
      // factory. Both check that the server's certificate names the host.
      sessionProperties.setProperty("mail.smtp.ssl.checkserveridentity", "true");
      if(isUseSsl()) {
         sessionProperties.setProperty("mail.smtp.ssl.enable", "true");
         initSocketFactory();
      }

      if (isUseStartTls())
         sessionProperties.setProperty("mail.smtp.starttls.enable", "true");

      // Create the mail session
      Session session = Session.getInstance(sessionProperties, null);

      Transport transport = null;
      try {

//         Create reply-to address
         Address[] replyToList = {new InternetAddress(replyTo, m_fromName, UTF8_PARAM)};

         // Create a default MimeMessage object.
         MimeMessage newMessage = new MimeMessage(session);

         // Set From: header field of the header.
         newMessage.setFrom(new InternetAddress(from, fromName, UTF8_PARAM));

         // Set Reply-To: header field of the header.
         newMessage.setReplyTo(replyToList);

         // TO, CC and BCC are collected into one comma-separated string so that every recipient is
         // on the SMTP envelope. JavaMail does not write the Bcc header into the sent message.
         newMessage.setRecipients(Message.RecipientType.TO, getAddressesList(m_toAddress, "to"));
         String sendAddress = m_toAddress;

         if (m_ccAddress != null) {
            newMessage.setRecipients(Message.RecipientType.CC, getAddressesList(m_ccAddress, "cc"));
            sendAddress = sendAddress + "," + m_ccAddress;
         }
         if (m_bccAddress != null) {
            newMessage.setRecipients(Message.RecipientType.BCC, getAddressesList(m_bccAddress, "bcc"));
            sendAddress = sendAddress + "," + m_bccAddress;
         }

         // Set Subject: header field
         newMessage.setSubject(m_subject, UTF8_PARAM);

         // Set date
         newMessage.setSentDate(new Date());

         // set contents
         newMessage.setContent(contents);

         // Send message
         transport = session.getTransport("smtp");
         // Empty strings are turned into null so JavaMail treats the credentials as absent.
         transport.connect(_smtpHost, m_port,
                 StringUtils.isEmpty(m_userName) ? null : m_userName,
                 StringUtils.isEmpty(m_password) ? null : m_password);

         transport.sendMessage(newMessage, getAddressesList(sendAddress, "all"));

      } catch (Exception ex) {
         log.error("Cannot send mail!", ex);
         String message = "Cannot send mail : '" + ex.getMessage() + "'" + " Cause: '" + getRootCauseMessage(ex) + "'";
         throw new PluginExecutionException(message);
      } finally {
         // close can itself throw MessagingException, which is declared by this method.
         if (transport != null)
            transport.close();
      }
   }


   private Address[] getAddressesList(String recipients, String addressType) throws PluginExecutionException {
      List<InternetAddress> addressList = new ArrayList<>();
      StringTokenizer tokenizer = new StringTokenizer(recipients, ",");
      String addr;
      while (tokenizer.hasMoreTokens()) {
         addr = tokenizer.nextToken().trim();
         try {
            addressList.add(new InternetAddress(addr, addr, UTF8_PARAM));
         } catch (UnsupportedEncodingException e) {
            throw new PluginExecutionException("Mail plug-in does not support utf-8 encoding for mail address");
         }
      }
      Address[] addresses = new Address[addressList.size()];
      addressList.toArray(addresses);
      return addresses;
   }

   public void setSubject(String val) {
      m_subject = val;
   }

   public String getSubject() {
      return this.m_subject;
   }

   public void setSessionProperty(String key, String value) {
      this.sessionProperties.setProperty(key, value);
   }

   public String getSessionProperty(String key) {
      return this.sessionProperties.getProperty(key);
   }

   public void setUseSsl(boolean useSsl) {
      this.useSsl = useSsl;
   }

   public boolean isUseSsl() {
      return this.useSsl;
   }

   public boolean isUseStartTls() {
      return useStartTls;
   }

   public void setUseStartTls(boolean useStartTls) {
      this.useStartTls = useStartTls;
   }

   /**
    * The factory is stored with put because it is an object, not a string. setProperty only
    * accepts strings.
    */
   private void initSocketFactory() {
      // setup SSL socket factory with JSSE trust manager
      if(socketFactory != null)
         sessionProperties.put("mail.smtp.ssl.socketFactory", socketFactory);
   }

   /**
    * Trust decisions are made by JSSECACertsTrustManager. Passing null key managers means no
    * client certificate is offered.
    */
   private static SSLSocketFactory getSocketFactory(){
      try {
         SSLContext sc = SSLContext.getInstance("SSL");
         TrustManager tm[] = {new JSSECACertsTrustManager()};
         sc.init(null, tm, new SecureRandom());
         return sc.getSocketFactory();
      } catch (Exception ex) {
         log.error("Unable to create SSL socket factory: ", ex);
      }
      return null;
   }

   /**
    * Follows getCause to the deepest exception. Its message may be null, which then shows as
    * "null" in the caller's text. Returns "" only when ex is null.
    */
   private String getRootCauseMessage(Throwable ex) {
      if (ex != null) {
         while (ex.getCause() != null)
            ex = ex.getCause();
      }
      String exCauseMessage = "";
      if (ex != null)
         exCauseMessage = ex.getMessage();
      return exCauseMessage;
   }

}
