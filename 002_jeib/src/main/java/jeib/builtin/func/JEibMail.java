/*
 * Sends templated e-mail when an input port's value matches one of its terms. Inputs are connected
 * as "INT" links and kept by name in FInputs; processInternal checks for a matching term and a
 * fresh update, then builds a MailHandler and runs it on the thread pool. The handler loads a
 * properties template, runs its SQL entries so result columns become extra tags, replaces tags in
 * subject and body, and sends through JavaMail. initialize fills the static template path, sender
 * and credentials that every handler reads, and registers the component for the license answer
 * given in connectAccepted.
 */
package jeib.builtin.func;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jeib.builtin.db.DBSource;
import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibTerm;
import jeib.core.UpdateableItem;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.thread.ThreadPool;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

public class JEibMail extends JEibComponent implements UpdateableItem, ILicRequestor {

  /**
   * These static settings are written by initialize and read by every MailHandler, so they are
   * shared by all instances; a later initialize on any instance replaces them for all.
   */
  private static String FAuthUser = null;
  private static String FAuthPass = null;
  private static String FSender = null;
  private static String FTemplatePath = null;

  /**
   * Update time of the last event that led to a mail; processInternal compares node update times
   * against it to drop stale events.
   */
  private long FLastTrigger = 0L;
  private boolean FInitialized = false;
  private boolean FIgnoreIndication = false;

  private static final String[] EMAIL_ATTRIBUTES = new String[] { "template" };

  /**
   * Input ports by name, filled by connectTo for "INT" links; a second port with the same name
   * replaces the first.
   */
  protected Hashtable FInputs = null;

  /**
   * Append target for the mail log; stays null unless jeib.mail.Log is "1" and jeib.mail.LogFile
   * is set.
   */
  private static File FLogFile = null;

  /**
   * Runs the template SQL through a single shared instance; the caller owns the returned ResultSet
   * and must close it, its statement and its connection.
   */
  private static class DBExecutor {

    private static DBExecutor _Instance = null;

    private String _Url;
    private String _User;
    private String _Key;

    public DBExecutor(String url, String user, String key) {
    }

    public static DBExecutor getInstance() {
      return getInstance(null, null, null);
    }

    /**
     * Arguments only matter on the first call, because later calls return the instance that
     * already exists.
     */
    public static DBExecutor getInstance(String url, String user, String key) {
      if (_Instance == null) {
        _Instance = new DBExecutor(url, user, key);
      }
      return _Instance;
    }

    /**
     * Returns null on SQLException, so callers must check the result before use.
     */
    public ResultSet execute(String sql) {
      ResultSet rs = null;
      try {
        Connection conn = DBSource.getResource(_Url).getConnection(_User, _Key);
        Statement stmt = conn.createStatement();
        rs = stmt.executeQuery(sql);
      }
      catch (SQLException e) {
        // nothing to do here
      }
      return rs;
    }

    /**
     * JDBC parameters are 1-based, so list element i is bound at position i + 1; params built by
     * bindTags line up with the '?' marks in order.
     */
    public ResultSet execute(String sql, List params) {
      ResultSet rs = null;
      Connection conn = null;
      try {
        conn = DBSource.getResource(_Url).getConnection(_User, _Key);
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
          stmt.setObject(i + 1, params.get(i));
        }
        rs = stmt.executeQuery();
      }
      catch (SQLException e) {
        // Without a result set the caller cannot reach the connection to close it.
        try {
          conn.close();
        }
        catch (Exception ex) {
        }
      }
      return rs;
    }

  }

  /**
   * Both shorter constructors delegate here, so FInputs always exists before connectTo or
   * initialize use it.
   */
  public JEibMail() {
    this(null,null);
  }

  public JEibMail(String name) {
    this(name,null);
  }

  public JEibMail(String name, JEibComponent parent) {
    super(name,parent);
    FInputs = new Hashtable();
    FInitialized = false;
  }

  /**
   * One instance per triggered mail: the constructor captures the event into a tag table, and run
   * does all file, database and network work on a pool thread.
   */
  final class MailHandler implements Runnable {

    private String FMailTemplate = null;
    private Properties FTagLib = null;

    public MailHandler(JEibEventSource src, String value, JEibTerm term, String unit) {
      super();
      // A term without a "template" attribute uses DEFAULT, so the file read is FTemplatePath +
      // "DEFAULT.mail".
      String tmpl = (String) term.getAttribute("template", "DEFAULT");
      FMailTemplate = FTemplatePath + tmpl + ".mail";
      FTagLib = new Properties();
      FTagLib.setProperty("$ALIAS", (src instanceof JEibPort) ? ((JEibPort) src).getAlias() : "(no_alias)");
      FTagLib.setProperty("$OBJECT", src.getName());
      FTagLib.setProperty("$VALUE", value);
      FTagLib.setProperty("$UNIT", (unit != null) ? unit : "");
      // Term properties are copied in after the four built-in tags, so a term property with the
      // same key overrides them.
      term.getProperties(FTagLib);
    }

    /**
     * A null or blank errMsg writes a "sent" line; any other text writes an error block. Without
     * an existing log file, only non-null messages go to LogUtil.alert, so successful sends are
     * not recorded anywhere else.
     */
    private void logMessage(String errMsg) {
      if ((FLogFile != null) && FLogFile.exists()) {
        try {
          String txt = null;
          String ts = "[" + StringUtil.timeStamp() + "]    ";
          if ((errMsg == null) || (errMsg.trim().length() == 0)) {
            txt = ts + "message " + FMailTemplate + " sent --- " + ("triggered by " + FTagLib.getProperty("$OBJECT", "(no name)")) + StringUtil.EOL;
          }
          else {
            txt = StringUtil.EOL + ts + "******** E R R O R ********" + StringUtil.EOL + errMsg + StringUtil.EOL + StringUtil.EOL;
          }
          // Seeking to the current length before writing makes each call append rather than
          // overwrite earlier entries.
          RandomAccessFile raf = new RandomAccessFile(FLogFile, "rw");
          raf.seek(FLogFile.length());
          raf.writeBytes(txt);
          raf.close();
        }
        catch (Exception ex) {
        }
      }
      else {
        if (errMsg != null) {
          LogUtil.alert(errMsg);
        }
      }
    }

    /**
     * The handler runs asynchronously, so processInternal returns before the template is read or
     * the mail is sent.
     */
    public void submit() {
      ThreadPool.getInstance().dispatch(this, 6);
    }

    /**
     * Returns the longest tag that starts exactly at pos, or null. With tags $SQL1.A and $SQL1.AB
     * and text "$SQL1.ABC" at pos, both match and $SQL1.AB is chosen.
     */
    private String findTag(String sql, int pos) {
      String found = null;
      Iterator it = FTagLib.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        if (sql.startsWith(key, pos) && ((found == null) || (key.length() > found.length()))) {
          found = key;
        }
      }
      return found;
    }

    /**
     * The tags, longest first, so that "$SQL1.AB" is replaced before "$SQL1.A" could take its
     * start.
     */
    private Iterator tagsLongestFirst() {
      List tags = new ArrayList(FTagLib.keySet());
      // The comparator subtracts lengths, so a longer key sorts before a shorter one; keys of
      // equal length keep no defined order between them.
      tags.sort((a, b) -> ((String) b).length() - ((String) a).length());
      return tags.iterator();
    }

    private String replaceTags(String text) {
      Iterator it = tagsLongestFirst();
      // Replaces tags longest first and stops as soon as no '$' is left.
      while (it.hasNext() && (text.indexOf('$') >= 0)) {
        String tag = (String) it.next();
        text = StringUtil.replaceAll(text, tag, FTagLib.getProperty(tag));
      }
      return text;
    }

    /**
     * Turns tags into JDBC parameters so that tag values are bound rather than pasted into the
     * SQL. For "... WHERE id = $VALUE AND n = '$OBJECT'" with $VALUE "21.5" and $OBJECT "Lamp",
     * the result is "... WHERE id = ? AND n = ?" and params become [BigDecimal 21.5, "Lamp"].
     */
    private String bindTags(String sql, List params) {
      StringBuffer out = new StringBuffer();
      int len = sql.length();
      int i = 0;
      String tag = null;
      while (i < len) {
        char c = sql.charAt(i);
        // A quoted literal is read up to its closing quote, with '' standing for one quote; if no
        // closing quote is found, end reaches len and the rest of the string is treated as the
        // literal.
        if (c == '\'') {
          StringBuffer lit = new StringBuffer();
          int end = i + 1;
          while (end < len) {
            if (sql.charAt(end) == '\'') {
              if ((end + 1 < len) && (sql.charAt(end + 1) == '\'')) {
                lit.append('\'');
                end += 2;
                continue;
              }
              break;
            }
            lit.append(sql.charAt(end));
            end++;
          }
          String text = lit.toString();
          String value = replaceTags(text);
          // A literal with no tag in it is copied unchanged including its quotes; one that held a
          // tag becomes a single '?' bound to the whole replaced text, so "'x $VALUE'" binds "x
          // 21.5".
          if (value.equals(text)) {
            out.append(sql.substring(i, Math.min(end + 1, len)));
          }
          else {
            out.append('?');
            params.add(value);
          }
          i = end + 1;
        }
        else if ((c == '$') && ((tag = findTag(sql, i)) != null)) {
          String value = FTagLib.getProperty(tag);
          Object param = value;
          try {
            // Numeric values bind as BigDecimal, so " 7 " binds as 7; anything else binds as the
            // original untrimmed string.
            param = new BigDecimal(value.trim());
          }
          catch (NumberFormatException nfe) {
            // bind as text
          }
          out.append('?');
          params.add(param);
          // Skipping the full tag length keeps characters after a longer tag, such as ".AB", from
          // being read again.
          i += tag.length();
        }
        else {
          out.append(c);
          i++;
        }
      }
      return out.toString();
    }

    public void run() {
      FileInputStream fis = null;
      MimeMessage msg = null;
      String subj = null;
      String body = null;
      String attach = null;

      Properties daoProps = JEibProperties.getInstance();
      // The JavaMail session is built from the shared JEibProperties, so the mail.smtp.* values
      // set by initialize apply to it.
      Session session = Session.getDefaultInstance(daoProps, null);

      try {
        msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(FSender));
        msg.setSentDate(new java.util.Date());

        Properties props = new Properties();
        // The template is a properties file; TO, CC, BCC, SUBJECT, BODY and ATTACH are read by
        // name, keys starting with SQL are run as queries, and each handled key is removed so that
        // the later loop sees only the remaining keys.
        fis = new FileInputStream(FMailTemplate);
        props.load(fis);
        fis.close();

        // extract and set teh 'TO' recipients
        String str = props.getProperty("TO");
        // Without at least one TO entry no message is built; the error is logged and the handler
        // ends.
        if ((str == null) || (str.equals(""))) {
          logMessage("ERROR: no recipients defined in " + FMailTemplate);
          return;
        }
        // Addresses are separated by ';', so "a;b" gives two recipients; empty pieces are skipped
        // by StringTokenizer, and a malformed address throws into the catch below, ending the run.
        StringTokenizer st = new StringTokenizer(str, ";");
        int cnt = st.countTokens();
        InternetAddress[] recipients = new InternetAddress[cnt];
        for (int i = 0; i < cnt; i++) {
          String adr = st.nextToken();
          recipients[i] = new InternetAddress(adr);
        }
        msg.setRecipients(Message.RecipientType.TO, recipients);
        recipients = null;
        props.remove("TO");

        // extract and set the 'CC' recipients
        if ((str = props.getProperty("CC")) != null) {
          if (str.length() > 0) {
            st = new StringTokenizer(str, ";");
            cnt = st.countTokens();
            InternetAddress[] cc = new InternetAddress[cnt];
            for (int i = 0; i < cnt; i++) {
              String adr = st.nextToken();
              cc[i] = new InternetAddress(adr);
            }
            msg.setRecipients(Message.RecipientType.CC, cc);
            cc = null;
          }
          props.remove("CC");
        }

        // extract and set the 'BCC' recipients
        if ((str = props.getProperty("BCC")) != null) {
          if (str.length() > 0) {
            st = new StringTokenizer(str, ";");
            cnt = st.countTokens();
            InternetAddress[] bcc = new InternetAddress[cnt];
            for (int i = 0; i < cnt; i++) {
              String adr = st.nextToken();
              bcc[i] = new InternetAddress(adr);
            }
            msg.setRecipients(Message.RecipientType.BCC, bcc);
            bcc = null;
          }
          props.remove("BCC");
        }

        // extract the 'SUBJECT'
        subj = props.getProperty("SUBJECT");

        // extract the 'BODY' message text
        body = props.getProperty("BODY");

        // extract the 'ATTACH' file list
        attach = props.getProperty("ATTACH");

        // check 'SUBJECT' and 'BODY' parts
        if ((subj != null) && (body != null)) {
          props.remove("SUBJECT");
          props.remove("BODY");
          if (attach != null) {
            props.remove("ATTACH");
          }
          Set entrySet = props.entrySet();
          Iterator it = entrySet.iterator();
          while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String element = (String) me.getKey();
            // check if SQL's has to be processed
            if (element.startsWith("SQL")) {
              String sql = (String)me.getValue();
              if ((sql != null) && (sql.length() > 0)) {
                List params = new ArrayList();
                if (sql.indexOf('$') >= 0) {
                  // Only SQL containing '$' is rewritten; otherwise params stays empty and the
                  // text runs as written.
                  sql = bindTags(sql, params);
                }
                ResultSet rs = DBExecutor.getInstance().execute(sql, params);
                // A null result means the query failed inside DBExecutor; that entry then adds no
                // tags and the mail is still sent.
                if (rs != null) {
                  Statement stmt = rs.getStatement();
                  Connection conn = stmt.getConnection();
                  ResultSetMetaData rsmd = rs.getMetaData();
                  int colCount = rsmd.getColumnCount();
                  while (rs.next()) {
                    for (int i = 1; i <= colCount; i++) {
                      String colValue = null;
                      // Values are turned to text by JDBC type; types not listed leave colValue
                      // null, and such columns add no tag.
                      switch (rsmd.getColumnType(i)) {
                        case java.sql.Types.SMALLINT :
                          colValue = String.valueOf(rs.getInt(i));
                          break;
                        case java.sql.Types.INTEGER :
                          colValue = String.valueOf(rs.getInt(i));
                          break;
                        case java.sql.Types.BIGINT :
                          colValue = String.valueOf(rs.getLong(i));
                          break;
                        case java.sql.Types.DECIMAL :
                          colValue = String.valueOf(rs.getDouble(i));
                          break;
                        case java.sql.Types.NUMERIC :
                          colValue = String.valueOf(rs.getDouble(i));
                          break;
                        case java.sql.Types.FLOAT :
                          colValue = String.valueOf(rs.getFloat(i));
                          break;
                        case java.sql.Types.DOUBLE :
                          colValue = String.valueOf(rs.getDouble(i));
                          break;
                        case java.sql.Types.CHAR : // no break
                        case java.sql.Types.VARCHAR :
                          colValue = rs.getString(i);
                          break;
                        case java.sql.Types.DATE :
                          // Objects.toString with null as default keeps SQL NULL dates and times
                          // from becoming the text "null", so no tag is set for them.
                          colValue = Objects.toString(rs.getDate(i), null);
                          break;
                        case java.sql.Types.TIME :
                          colValue = Objects.toString(rs.getTime(i), null);
                          break;
                        case java.sql.Types.TIMESTAMP :
                          colValue = Objects.toString(rs.getTimestamp(i), null);
                          break;
                        case java.sql.Types.BOOLEAN :
                          colValue = rs.getBoolean(i) ? "1" : "0";
                          break;
                        case java.sql.Types.NULL :
                          colValue = "NULL";
                          break;
                        default :
                          break;
                      }
                      if (colValue != null) {
                        // Each column becomes a tag named after the template key, e.g. key SQL1
                        // and column NAME give $SQL1.NAME; with several rows each row overwrites
                        // the last, so the final row's values remain.
                        FTagLib.setProperty(String.valueOf('$') + element + "." + rsmd.getColumnName(i), colValue);
                      }
                    }
                  }
                  // The ResultSet, its statement and its connection are closed here because
                  // DBExecutor hands their ownership to the caller.
                  rs.close();
                  stmt.close();
                  conn.close();
                }
              }
            }
            // check if a FILTER have to be set
            else if (element.startsWith("FILTER")) {
              
            }
          }
        }

        // replace the SUBJECT's and BODY's tags with Object values
        Iterator it = tagsLongestFirst();
        // Replacement runs longest tag first, so tags added by SQL columns, such as $SQL1.AB, are
        // replaced before a shorter prefix could match them.
        while (it.hasNext()) {
          String tag = (String) it.next();
          String val = FTagLib.getProperty(tag);
          // The flags are computed before this tag's replacement, so the loop ends one tag after
          // subject and body have run out of '$'.
          boolean subjFlag = (subj != null) && (subj.indexOf('$') >= 0);
          boolean bodyFlag = (body != null) && (body.indexOf('$') >= 0);
          if (subjFlag) {
            subj = StringUtil.replaceAll(subj, tag, val);
          }
          if (bodyFlag) {
            body = StringUtil.replaceAll(body, tag, val);
          }
          if (!(subjFlag || bodyFlag)) {
            break;
          }
        }

        msg.setSubject(subj);
        subj = null;
      }
      catch (Exception e) {
        // Any failure while building the message ends the run after logging; nothing is sent.
        logMessage((e.getMessage() != null) ? e.getMessage() : e.toString());
        return;
      }

      // format and send the message
      try {
        // assemble the message
        if ((attach != null) && (attach.trim().length() != 0)) {
          // create the message part
          Multipart multipart = new MimeMultipart();
          // set the body text
          MimeBodyPart textBodyPart = new MimeBodyPart();
          textBodyPart.setText((body != null) ? body : "");
          multipart.addBodyPart(textBodyPart);
          // set the attachments
          StringTokenizer st = new StringTokenizer(attach, ";");
          int cnt = st.countTokens();
          for (int i=0;i<cnt;i++) {
            String aFile = st.nextToken();
            MimeBodyPart attBodyPart = new MimeBodyPart();
            FileDataSource ds = new FileDataSource(aFile);
            attBodyPart.setDataHandler(new DataHandler(ds));
            attBodyPart.setFileName(ds.getName());
            multipart.addBodyPart(attBodyPart);
          }
          // add the Multipart to Part 
          msg.setContent(multipart);
        }
        else {
          msg.setText((body != null) ? body : "");
        }

        // send the message
        if ((FAuthUser != null) && (FAuthPass != null)) {
          String eMailHost = JEibProperties.getProperty("mail.smtp.host", "");
          String protocol = JEibProperties.getProperty("mail.transport.protocol", "smtp");
          int eMailAuthPort = Integer.parseInt(JEibProperties.getProperty("mail.smtp.port", "-1"));
          Transport tr = session.getTransport(protocol);
          tr.connect(eMailHost, eMailAuthPort, FAuthUser, FAuthPass);
          // saveChanges updates the headers before sendMessage; Transport.send does this by itself
          // in the other branch.
          msg.saveChanges();
          tr.sendMessage(msg, msg.getAllRecipients());
          tr.close();
        } else {
          Transport.send(msg);
        }
        logMessage(null);
      }
      catch (Exception e) {
        Exception ex = e;
        String errTxt = "ERROR: mail delivery failes. Reason follows:" + StringUtil.EOL;
        errTxt += e.getMessage() + StringUtil.EOL;
        Address[] adrs = null;
        // Walks the chain of next exceptions, listing invalid, valid-unsent and valid-sent
        // addresses from each SendFailedException, so one error entry shows every recipient's
        // outcome.
        do {
          if (ex instanceof SendFailedException) {
            SendFailedException sfe = (SendFailedException) ex;
            // handle invalid addresses
            adrs = sfe.getInvalidAddresses();
            if (adrs != null) {
              errTxt += "    *** Invalid Addresses" + StringUtil.EOL;
              for (int i = 0; i < adrs.length; i++) {
                errTxt += "         " + String.valueOf(adrs[i]) + StringUtil.EOL;
              }
            }
            // handle the Valid unsent addresses
            adrs = sfe.getValidUnsentAddresses();
            if (adrs != null) {
              errTxt += "    *** ValidUnsent Addresses" + StringUtil.EOL;
              for (int i = 0; i < adrs.length; i++) {
                errTxt += "         " + String.valueOf(adrs[i]) + StringUtil.EOL;
              }
            }
            // handler the valid sent address
            adrs = sfe.getValidSentAddresses();
            if (adrs != null) {
              errTxt += "    *** ValidSent Addresses" + StringUtil.EOL;
              for (int i = 0; i < adrs.length; i++) {
                errTxt += "         " + String.valueOf(adrs[i]) + StringUtil.EOL;
              }
            }
          }
          if (ex instanceof javax.mail.MessagingException) {
            ex = ((javax.mail.MessagingException)ex).getNextException();
          } else {
            ex = null;
          }
        } while (ex != null);
        logMessage(errTxt);
      }
    }
  }

  /**
   * Registration, the first trigger time and FInitialized are handled only on the first call;
   * later calls, such as the one from updateItem, only re-read the settings and initialize the
   * inputs again.
   */
  public void initialize(Object client) {
    Properties daoProps = null;
    String eMailHost = null;
    String eMailPort = null;

    try {
      if (!FInitialized) {
        // register the mailer license feature
        ((ClientDaemon) client).addService((short) -3840, this, (short) 1);
        // Starting FLastTrigger at the current time makes processInternal drop node updates that
        // are older than this start.
        FLastTrigger = System.currentTimeMillis();
        FInitialized = true;
      }

      daoProps = JEibProperties.getInstance();

      FTemplatePath = daoProps.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + "templates" + File.separator;

      // If the tasks/templates directory is missing, tasks/cbmail/templates is used instead,
      // without checking that it exists.
      if (!(new File(FTemplatePath)).isDirectory()) {
        FTemplatePath = daoProps.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + "cbmail" + File.separator + "templates" + File.separator;
      }

      eMailHost = daoProps.getProperty("jeib.mail.Server");
      // Without a mail server the method returns here, so the sender, credentials, log file and
      // input ports are not set up on this call.
      if ((eMailHost == null) || (eMailHost.trim().length() == 0)) {
        LogUtil.alert("[JEibMail]: missing jeib.mail.Server property");
        return;
      }
      else {
        int colonIndex = 0;
        // A value ending in ":2525" sets mail.smtp.port to 2525 and keeps the text before the last
        // colon as the host; a colon at index 0 is not treated as a port separator.
        if ((colonIndex = eMailHost.lastIndexOf(':')) > 0) {
          eMailPort = eMailHost.substring(colonIndex + 1);
          eMailHost = eMailHost.substring(0, colonIndex);
          if ((eMailPort != null) && (eMailPort.length() > 0)) {
            daoProps.setProperty("mail.smtp.port", eMailPort);
          }
        }
        daoProps.setProperty("mail.smtp.host", eMailHost);
      }

      FSender = daoProps.getProperty("jeib.mail.From", "me@mydomain.net");
      FAuthUser = daoProps.getProperty("jeib.mail.User");
      FAuthPass = daoProps.getProperty("jeib.mail.Pass");
      // A missing or blank user or password turns authentication off, and run then takes the
      // Transport.send path.
      if ((FAuthUser == null) || (FAuthPass == null) || (FAuthUser.trim().length() == 0) || (FAuthPass.trim().length() == 0)) {
        FAuthUser = null;
        FAuthPass = null;
        daoProps.setProperty("mail.smtp.auth", "false");
      }
      else {
        if ((FAuthPass.length() > 0)) {
          if (!(daoProps.getProperty("jeib.mail.nocrypt", "false").equals("true"))) {
            // Unless jeib.mail.nocrypt is "true", a 64-character password is reversed, two hex
            // digits at index 30 and 31 of the reversed text give a count N, and the first 2N
            // characters are passed to StringUtil.Hex2BinString. Any other length is used as
            // written.
            if (FAuthPass.length() == 64) {
              StringBuffer sb = new StringBuffer(FAuthPass).reverse();
              FAuthPass = StringUtil.Hex2BinString(sb.substring(0, 2 * Integer.parseInt(sb.substring(30, 32), 16)));
            }
          }
          daoProps.setProperty("mail.smtp.auth", "true");
        }
      }

      String setting = daoProps.getProperty("jeib.mail.Log", "0");
      if (setting.equals("1")) {
        if ((setting = daoProps.getProperty("jeib.mail.LogFile")) != null) {
          if (setting.length() > 0) {
            FLogFile = new File(setting);
            // An empty log file is created here because logMessage only writes when the file
            // already exists.
            if (!FLogFile.exists()) {
              FileOutputStream fos = new FileOutputStream(FLogFile);
              fos.close();
              fos = null;
            }
          }
        }
      }

      setting = daoProps.getProperty("jeib.mail.ignore_ind", "false");
      if (setting.equals("true")) {
        FIgnoreIndication = true;
      }

      // Input ports are initialized after the mail settings, so they see the same client.
      Iterator it = FInputs.values().iterator();
      while (it.hasNext()) {
        ((JEibComponent) it.next()).initialize(client);
      }
    }
    catch (Exception e) {
      LogUtil.alert("[JEibMail]: " + e.getMessage());
    }

  }

  /**
   * Exactly one of three keys is handled, in this order: xmlrc loads a design file, config loads a
   * definition file, and CBMAIL reads numbered term entries from props itself.
   */
  public void setProperties(Properties props) {
    String xmlName = null;
    String cfgName = null;

    try {
      if (props.containsKey("xmlrc")) {
        xmlName = props.getProperty("xmlrc", "cbmail.xen");
        if ((xmlName != null) && (xmlName.length() > 0)) {
          String path = JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + xmlName;
          updateItem(path, 1);
        }
      }
      else if (props.containsKey("config")) {
        cfgName = props.getProperty("config", "cbmail.def");
        if ((cfgName != null) && (cfgName.length() > 0)) {
          String path = JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + cfgName;
          updateItem(path, 0);
        }
      }
      else if (props.containsKey("CBMAIL")) {
        // CBMAIL gives the entry count; entries are read under keys "1" to that count, and missing
        // or empty keys are skipped.
        int max = Integer.parseInt(props.getProperty("CBMAIL", "0"));
        for (int i = 1; i <= max; i++) {
          String entry = props.getProperty(String.valueOf(i));
          if ((entry != null) && (entry.length() > 0)) {
            int idx = 0;
            // An entry has the form "name|key=value|...", for example
            // "door|value=1|template=alarm"; the name must come before the first '|' and name an
            // existing input, or the entry is ignored.
            if ((idx = entry.indexOf("|")) > 0) {
              String emailName = entry.substring(0, idx).trim();

              JEibEventSource emailSource = (JEibEventSource) FInputs.get(emailName);
              if (emailSource != null) {
                String condition = null;
                String value = null;
                String range = null;
                String template = null;
                String run = null;

                // Tokens are split on both '=' and '|', so every key must be followed by its
                // value; a key at the end throws, and the outer catch then skips all remaining
                // entries. "bounds" and "hysterese" both set the range, the later one winning.
                StringTokenizer st = new StringTokenizer(entry.substring(idx + 1), "=|");
                while (st.hasMoreTokens()) {
                  String token = st.nextToken();
                  if (token.equalsIgnoreCase("condition")) {
                    condition = st.nextToken();
                  }
                  else if (token.equalsIgnoreCase("value")) {
                    value = st.nextToken();
                  }
                  else if (token.equalsIgnoreCase("bounds")) {
                    range = st.nextToken();
                  }
                  else if (token.equalsIgnoreCase("template")) {
                    template = st.nextToken();
                  }
                  else if (token.equalsIgnoreCase("run")) {
                    run = st.nextToken();
                  }
                  else if (token.equalsIgnoreCase("hysterese")) {
                    range = st.nextToken();
                  }
                }

                JEibTerm term = new JEibTerm(condition, value, range, run);
                if (template != null) {
                  term.setAttribute("template", template);
                }
                emailSource.addTerm(term);
              }

            }
          }
        }
      }
    }
    catch (Exception e) {
      LogUtil.alert("[JEibMail.setProperties] " + e.getMessage());
    }
  }

  /**
   * Only "INT" links become mail inputs owned by this component, while every link is still passed
   * on to the superclass.
   */
  public void connectTo(String connType, JEibEventSource nextLink) {
    if (nextLink != null) {
      if ("INT".equalsIgnoreCase(connType)) {
        FInputs.put(nextLink.getName(), nextLink);
        ((JEibComponent) nextLink).setParent(this);
      }
      super.connectTo(connType, nextLink);
    }
  }

  /**
   * Synchronized with updateItem, so inputs are not cleared while a reload is adding new ones.
   */
  public synchronized void disconnect() {
    Iterator it = FInputs.values().iterator();
    while (it.hasNext()) {
      JEibComponent eibItem = (JEibComponent) it.next();
      eibItem.disconnect();
      eibItem = null;
    }
    FInputs.clear();
  }

  protected void processInternal(JEibEventSource emailSource, Object emailValue) {
    if (FEnabled) {

      JEibTerm mailTerm = null;

      // Only a value with a matching term leads to a mail; a non-matching value is dropped without
      // logging.
      if ((mailTerm = emailSource.getMatchingTerm(emailValue)) != null) {
        try {
          String unit = null;
          if (emailSource instanceof JEibPort) {
            INodeAccess eibAccess = ((JEibPort) emailSource).getEibNode();
            if (eibAccess != null) {
              long date = eibAccess.getUpdateTime();
              long now = System.currentTimeMillis();
              // skip stale updates and nodes without write action
              if ((date <= FLastTrigger && now > FLastTrigger) || ((eibAccess.getEibAction() & INodeAccess.ACTION_WRITE) == 0)) {
                if (LogUtil.isDebugLevel()) {
                  LogUtil.debug("[JEibMail.processInternal]: " + emailSource.getName() + " -> " + emailValue + " skipped.");
                }
                return;
              }
              // The last trigger is moved to the node's update time, not the current time, so the
              // next event is compared with this one.
              FLastTrigger = date;
            }
            unit = ((JEibPort) emailSource).getUnit();
          }
          new MailHandler(emailSource, emailValue.toString(), mailTerm, unit).submit();
        }
        catch (Exception e) {
          LogUtil.alert("[JEibMail.processInternal]: " + e.getMessage());
        }
      }
    }
  }

  public Object getValue() {
    return null;
  }

  /**
   * Only "email" tokens are accepted, whatever the capability.
   */
  public boolean acceptToken(String token,int capability) {
    return "email".equalsIgnoreCase(token);
  }

  public void handleToken(String token, Properties params) {
  }

  /**
   * A new name creates a port with the template attribute and links it as an input; a known name
   * only gets another term, and only when a condition is given.
   */
  public void addPrivateNode(Properties attributes, String token) {
    if ("email".equalsIgnoreCase(token)) {
      try {
        String mailName = attributes.getProperty("name");
        JEibPort pnPort = (JEibPort) FInputs.get(mailName);
        if (pnPort == null) {
          pnPort = JEibDesign.getInstance().createPort(attributes, EMAIL_ATTRIBUTES);
          connectTo("INT", pnPort);
        }
        else {
          if ((pnPort != null) && (attributes.containsKey("condition"))) {
            JEibTerm.addTermTo(pnPort, attributes, EMAIL_ATTRIBUTES);
          }
        }
      }
      catch (Exception e) {
        LogUtil.error("[JEibMail.addPrivateNode]: " + e.getMessage());
      }
    }
  }

  /**
   * Inputs are always dropped first; a disabled component or a negative type stops there. Type 0
   * reads a CBMAIL definition, any positive type loads a design file and re-initializes if
   * initialize has already run once.
   */
  public synchronized void updateItem(String fileName, int type) {
    disconnect();
    if (isEnabled()) {
      if (type >= 0) {
        File file = new File(fileName);
        if (type == 0) {
          JEibDesign.getInstance().loadDefinition(this, "INT", "CBMAIL", file.getAbsolutePath());
        }
        else {
          JEibDesign.loadFromFile(this, file.getAbsolutePath());
          if (FInitialized) {
            initialize(JEibDesign.CBClient);
          }
        }
      }
    }
  }

  public JEibComponent getComponent() {
    return this;
  }

  /**
   * License answer for the feature registered in initialize; a refusal or another feature id
   * disconnects all inputs and disables the component, so processInternal then does nothing.
   */
  public void connectAccepted(short feature, boolean flag) {
    if (!flag || (feature != -3840)) {
      LogUtil.warning("[JEibMail.LICENSE]: No sufficient license available.");
      this.disconnect();
      this.setEnabled(false);
    }
  }

}
