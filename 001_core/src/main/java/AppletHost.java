import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

/**
 * Example host for CBObjTable in applet mode; it does the browser's part and no more. Its
 * AppletStub hands over the parameters and, as code base, the folder of the object file; then
 * init() and start() run inside a Frame, and closing the window calls stop() and destroy().
 * Usage: AppletHost [object file [ip [port [NAME=value ...]]]], e.g. FSIZE=12 SHOWID=true.
 */
public class AppletHost implements AppletStub
{
  private final HashMap<String, String> FParams = new HashMap<>();
  private URL FCodeBase;

  public static void main(String[] args) throws Exception
  {
    AppletHost host = new AppletHost();
    File file = new File(args.length > 0 ? args[0] : "cbDefault.js").getAbsoluteFile();
    host.FCodeBase = file.getParentFile().toURI().toURL();
    host.FParams.put("CBOTINI", file.getName());
    host.FParams.put("IP", args.length > 1 ? args[1] : "127.0.0.1");
    host.FParams.put("PORT", args.length > 2 ? args[2] : "3013");
    for (int i = 3; i < args.length; i++)
      host.FParams.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

    final CBObjTable applet = new CBObjTable();
    final Frame frame = new Frame(IpasDefaults.CSTR_CAPTION);
    applet.setStub(host);
    frame.add(applet);
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e) { applet.stop(); applet.destroy(); frame.dispose(); }
    });
    frame.addNotify();    // as in a browser, the applet is displayable before init() lays it out
    applet.init();
    applet.start();
    frame.pack();
    frame.setVisible(true);
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return FCodeBase; }
  public URL getCodeBase() { return FCodeBase; }
  public String getParameter(String name) { return FParams.get(name); }
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) {}
}
