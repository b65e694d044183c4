/*
 * Shows a table of bus objects in a scrollable AWT panel, run either as a standalone window
 * through main or as an applet through init. Each entry point fills in the connection, font and
 * column-width settings from command-line flags or applet parameters. It then opens a reader on
 * the initialization file and calls commoninit. commoninit builds the header and footer, connects
 * the shared client daemon, hands the reader to EibObjTable and closes it. The daemon is held in a
 * static field that the set panels read through getClientDaemon, and it is destroyed when the
 * window closes, the applet is destroyed or the service registration is refused.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;

import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.IMessager;
import jeib.core.daemon.DaemonLoader;
import jeib.util.LogUtil;

public class CBObjTable extends Applet
                          implements IMessager, ILicRequestor
{
  /**
   * Static so set panels can reach it through getClientDaemon; it stays null until
   * ConnectCBISClient loads a daemon, and each destroy path checks for that.
   */
  private static ClientDaemon GL_Client = null;       // The client itself

  /**
   * An empty value is replaced by the local address in main and ConnectCBISClient, or by the
   * page's host in init.
   */
  private String  GL_ClientIP = "";
  private int	      GL_ClientPort = 3013;
  private String  GL_LocalIP = "";
  private String  GL_IniFileName = "cbDefault.js";
  /**
   * Opened by main or init, read by EibObjTable, then closed and set to null in commoninit, so it
   * is only usable during one commoninit call.
   */
  private BufferedReader GL_InBuffer;
  private ScrollPane GL_ScrollPanel;
  private Panel      GL_Panel;
  private Frame      GL_Frame;

  private EibObjTable    GL_ObjTable    = null;
  private boolean        GL_ShowEibId   = false;
  /**
   * Set only in init, so it stays null when the program starts through main.
   */
  private Applet         FApplet        = null;
  private String         GL_FontFamily  = "Arial";
  private int            GL_FontSize    = 10;
  private int            GL_LogLevel    = 2;

  public static void main(String arg[])
  {
    CBObjTable CLApplication = new CBObjTable();

    try
    {
      int GL_Arg = 0;
      // Unknown flags are skipped without notice; a flag that takes a value advances the index
      // once more to consume it.
      while(GL_Arg < arg.length)
      {
        if(arg[GL_Arg].equalsIgnoreCase("-i"))
        {
          CLApplication.GL_ClientIP = new String(arg[++GL_Arg]);
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-f"))
        {
          CLApplication.GL_IniFileName = new String(arg[++GL_Arg]);
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-s"))
        {
          CLApplication.GL_ShowEibId = true;
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-p"))
        {
          // A missing value (index out of range) or a non-numeric one ends in the catch below,
          // which prints the usage text and exits with -1.
          CLApplication.GL_ClientPort = new Integer(arg[++GL_Arg]).intValue();
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-l"))
        {
          CLApplication.GL_LogLevel = new Integer(arg[++GL_Arg]).intValue();
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-d"))
        {
          String attr = arg[++GL_Arg];
          // A value starting with a double quote loses its first and last character, so "a=1" with
          // quotes becomes a=1; an empty value makes charAt throw and ends in the usage text.
          if((attr.charAt(0) == '\"')) attr = attr.substring(1, attr.length() - 1);
          IpasDefaults.setDefaultProperties(IpasDefaults.parseObjectAttributes(attr));
          attr = null;
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-wl"))
        {
          // Column widths are static fields of IpasDefaults, shared with the applet parameters of
          // the same purpose.
          IpasDefaults.GL_LabelWidth = new Integer(arg[++GL_Arg]).intValue();
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-wv"))
        {
          IpasDefaults.GL_ValueWidth = new Integer(arg[++GL_Arg]).intValue();
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-ws"))
        {
          IpasDefaults.GL_SetWidth = new Integer(arg[++GL_Arg]).intValue();
        }
        else
        if(arg[GL_Arg].equalsIgnoreCase("-wi"))
        {
          IpasDefaults.GL_IdWidth = new Integer(arg[++GL_Arg]).intValue();
        }
        GL_Arg++;
      }
    }
    catch(Exception e)
    {
      System.out.println("usage: -i <server ip address>");
      System.out.println("       -f <initialization file name> default: " + CLApplication.GL_IniFileName);
      System.out.println("       -s show EIB-ID");
      System.out.println("       -p <port>");
      System.out.println("       -d <defaults>");
      System.out.println("       -l <LogLevel>");
      System.out.println("       -wl label column width");
      System.out.println("       -wv value column width");
      System.out.println("       -ws set column width");
      System.out.println("       -wi id column width");
      System.exit(-1);
    }

    // Closing the window hides and disposes it, destroys the static client if one exists, and
    // exits with status 0.
    Frame GL_Frame = new Frame(IpasDefaults.CSTR_CAPTION);
    CLApplication.GL_Frame = GL_Frame;
    GL_Frame.addWindowListener(new WindowAdapter()
                               {
                                 public void windowClosing(WindowEvent e)
                                 {
                                   e.getWindow().setVisible(false);
                                   e.getWindow().dispose();
                                   if(GL_Client != null)
                                   {
                                     GL_Client.destroy();
                                   }
                                   System.exit(0);
                                 }
                               }
                              );
    try
    {
      CLApplication.GL_LocalIP = InetAddress.getLocalHost().getHostAddress();
      if(CLApplication.GL_ClientIP.equals(""))
      {
        CLApplication.GL_ClientIP = CLApplication.GL_LocalIP;
      }
      // Read from the working directory; a missing file gives a 200 by 100 frame with a not-found
      // label instead of the table.
      CLApplication.GL_InBuffer = new BufferedReader(new FileReader(CLApplication.GL_IniFileName));
      // Must follow the address setup and reader opening above, since commoninit labels both
      // addresses and hands the reader to the table.
      CLApplication.commoninit(GL_Frame);
      GL_Frame.pack();
      Dimension GL_DefSize = CLApplication.GL_Panel.getPreferredSize();
      // Example: preferred 600 by 900 on a 1280 by 800 screen gives 616 by 932, which the two
      // lines below clamp to 616 by 800, leaving the rest to scroll.
      GL_DefSize.width += 16; // + scrollbar
      GL_DefSize.height += 32; // + scrollbar caption
      Dimension GL_DefScreenSize = GL_Frame.getToolkit().getScreenSize();
      GL_DefSize.height = GL_DefSize.height > GL_DefScreenSize.height ? GL_DefScreenSize.height : GL_DefSize.height;
      GL_DefSize.width  = GL_DefSize.width  > GL_DefScreenSize.width  ? GL_DefScreenSize.width  : GL_DefSize.width;
      GL_Frame.setSize(GL_DefSize.width, GL_DefSize.height);
    }
    catch(FileNotFoundException e)
    {
      GL_Frame.add(new Label("File: " + CLApplication.GL_IniFileName + " not found"));
      GL_Frame.setSize(200,100);
    }
    catch(Exception e)
    {
      GL_Frame.add(new Label(e.getMessage()));
      GL_Frame.setSize(200,100);
    }
    GL_Frame.show();
  }

  public void init()
  {
    // Used when HEIGHT or WIDTH is absent; they only bound the scroll pane size.
    int GL_Height = 410;
    int GL_Width  = 606;
    String GL_TmpStr;

    FApplet = this;

    if((GL_TmpStr = getParameter("CBOTINI")) != null)
      GL_IniFileName = new String(GL_TmpStr);

    if((GL_TmpStr = getParameter("FONT")) != null)
      GL_FontFamily = new String(GL_TmpStr);

    // A non-integer value throws NumberFormatException here, outside the try below, so init fails.
    if((GL_TmpStr = getParameter("FSIZE")) != null)
      GL_FontSize = new Integer(GL_TmpStr).intValue();

    // Anything other than "true", ignoring case, yields false.
    if((GL_TmpStr = getParameter("SHOWID")) != null)
      GL_ShowEibId = new Boolean(GL_TmpStr).booleanValue();

    if((GL_TmpStr = getParameter("HEIGHT")) != null)
      GL_Height =new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("WIDTH")) != null)
      GL_Width = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("WLABEL")) != null)
      IpasDefaults.GL_LabelWidth = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("WVALUE")) != null)
      IpasDefaults.GL_ValueWidth = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("WSET")) != null)
      IpasDefaults.GL_SetWidth = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("WID")) != null)
      IpasDefaults.GL_IdWidth = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("PORT")) != null)
      GL_ClientPort = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("IP")) != null)
      GL_ClientIP = new String(GL_TmpStr);

    if((GL_TmpStr = getParameter("LOG")) != null)
      GL_LogLevel = new Integer(GL_TmpStr).intValue();

    if((GL_TmpStr = getParameter("DEFAULTS")) != null)
    {
      IpasDefaults.setDefaultProperties(IpasDefaults.parseObjectAttributes(GL_TmpStr));
      GL_TmpStr = null;
    }

    try
    {
      GL_LocalIP = InetAddress.getLocalHost().getHostAddress();
      // Without an IP parameter the server is taken to be the host that served the page.
      if(GL_ClientIP == null || GL_ClientIP.length() == 0)
      {
        GL_ClientIP = getDocumentBase().getHost();
      }
      // Resolved against the code base, so CBOTINI is a path relative to the applet's classes.
      URL GL_ResourceURL = new URL(getCodeBase(),GL_IniFileName);
      GL_InBuffer = new BufferedReader(new InputStreamReader(GL_ResourceURL.openStream()));
      // Set before commoninit so the labels created there inherit this font.
      FApplet.setFont(new Font(GL_FontFamily,Font.PLAIN,GL_FontSize));
      commoninit(this);
      Dimension GL_DefSize = GL_Panel.getPreferredSize();
      GL_Panel.setSize(GL_DefSize.width, GL_DefSize.height);
      // The viewport shrinks to the content when the content is smaller: preferred 500 by 300 with
      // 606 by 410 gives 516 by 316, and the scroll pane becomes 510 by 310.
      GL_Width  = GL_Width > GL_DefSize.width ? GL_DefSize.width + 16 : GL_Width;
      GL_Height = GL_Height > GL_DefSize.height ? GL_DefSize.height + 16 : GL_Height;
      GL_ScrollPanel.setSize(GL_Width - 6, GL_Height - 6);
    }
    catch(FileNotFoundException e)
    {
      add(new Label("File: " + GL_IniFileName + " not found"));
      setSize(100,100);
    }
    catch(Exception e)
    {
      add(new Label(e.getMessage()));
      setSize(100,100);
    }
    validate();
  }

  public void start() {}

  public void stop() {}

  public void destroy()
  {
    if(GL_Client != null)
    {
      GL_Client.destroy();
    }
  }

  /**
   * Requires GL_InBuffer open and both address fields set. It places either the object table or an
   * error label in the center, closes the reader in both cases, and adds a new scroll pane to the
   * given container.
   */
  public void commoninit(Container GL_Container)
  {
    GL_ScrollPanel = new ScrollPane();
    GL_Panel = new Panel();
    BorderLayout GL_BorderLayout = new BorderLayout();
    GL_Panel.setLayout(GL_BorderLayout);
    GL_Panel.setBackground(Color.lightGray);

    Panel GL_HeaderPanel = new Panel();
    Panel GL_FooterPanel = new Panel();
    GL_HeaderPanel.setLayout(new BorderLayout());
    GL_HeaderPanel.setBackground(new Color(0xea,0xea,0xea));
    GL_FooterPanel.setLayout(new BorderLayout());
    GL_FooterPanel.setBackground(new Color(0x00,0x54,0xA5));
    GL_FooterPanel.setForeground(Color.white);

    Label GL_Header      = new Label(IpasDefaults.CSTR_HEADER,Label.CENTER);
    Label GL_Footer      = new Label(IpasDefaults.CSTR_FOOTER,Label.RIGHT);
    Label GL_Version     = new Label(IpasDefaults.CSTR_VERSION,Label.LEFT);
    Label GL_ServerIP    = new Label("Your server IP: " + GL_ClientIP,Label.RIGHT);
    // This local shadows the field of the same name, hence this.GL_LocalIP on the right.
    Label GL_LocalIP     = new Label("Your local IP: " + this.GL_LocalIP,Label.LEFT);

    GL_Header.setBackground(new Color(0x00,0x54,0xA5));
    GL_Header.setForeground(Color.white);

    GL_HeaderPanel.add("North", GL_Header);
    GL_HeaderPanel.add("East", GL_ServerIP);
    GL_HeaderPanel.add("West",GL_LocalIP);
    GL_FooterPanel.add("West", GL_Footer);
    GL_FooterPanel.add("East", GL_Version);

    GL_Panel.add("North", GL_HeaderPanel);
    GL_Panel.add("South", GL_FooterPanel);

    // The table is built before the listener is set and the client started; onConnectEvent then
    // draws the initial values of the rows the table created.
    if(ConnectCBISClient())
    {
      GL_ObjTable = new EibObjTable(GL_Client,GL_InBuffer,GL_ShowEibId);
      GL_Panel.add("Center", GL_ObjTable);
      GL_Client.setMessageListener(this);
      GL_Client.start();
      onConnectEvent(GL_Client);
    }
    else
    {
      // No table is created here, so GL_ObjTable stays null.
      GL_Panel.add("Center",new Label("Can not connect CBISClient: " + this.GL_ClientIP + ":" + (new Integer(GL_ClientPort)).toString()));
    }
    try
    {
      GL_InBuffer.close();
    }
    catch(Exception e){}
    GL_InBuffer = null;

    GL_ScrollPanel.add(GL_Panel);
    GL_Container.add(GL_ScrollPanel);
  }

  /**
   * Returns true only when the loader yields a non-null daemon and registration does not throw;
   * any exception gives false.
   */
  private boolean ConnectCBISClient()
  {
  	boolean ret = false;
    try
    {
      LogUtil.setLogLevel(this.GL_LogLevel);
      if(GL_ClientIP.equals("")) GL_ClientIP = this.GL_LocalIP;
      GL_Client = (ClientDaemon)DaemonLoader.loadDaemon("jeib.core.api.client.ClientDaemon",
                                                        new String[] {"port=" + GL_ClientPort,
                                                                      "host=" + GL_ClientIP}).getDaemon();
      if (GL_Client != null)
      {
      	// connectAccepted checks for the same service number; (short)-(-1) evaluates to 1.
      	GL_Client.addService((short)-3837, this,(short)-(-1));
        ret = true; // No Exception -> connected successfully
      }
    }
    catch(Exception e)
    {
    }
    return ret;
  }

  /**
   * Reads the GL_ObjTable field, not its parameter; every child of the table must be an EIS_panel,
   * or the cast throws ClassCastException.
   */
  public void onConnectEvent(ClientDaemon GL_Client)
  {
    Component [] GL_Comps = GL_ObjTable.getComponents();
    for(int GL_CompCnt = 0;GL_CompCnt < GL_ObjTable.getComponentCount();GL_CompCnt++)
    {
      ((EIS_panel)GL_Comps[GL_CompCnt]).showValue();
    }
    repaint();
  }

  public void showMessage(String Message)
  {
    new ErrorDialog(new Frame(),"Alert", Message, true).show();
  }

  protected static ClientDaemon getClientDaemon()
  {
    return(GL_Client);
  }

  /**
   * Destroys the client when the server refuses, or confirms a service number other than the one
   * registered in ConnectCBISClient.
   */
  public void connectAccepted(short serviceNumber, boolean state)
  {
       if (!state || (serviceNumber != (short)-3837))
         {
             // not accepted, or accepted for a different service
             destroy();
         }
  }
}
