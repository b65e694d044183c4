/*
 * Runs an external command whenever a child sends an event. In each argument, %val% is filled with
 * the event value and %obj% with the sender's name. Only one process runs at a time, and events
 * that arrive while it still runs are dropped.
 */
package jeib.builtin.func;

import java.util.Properties;
import java.util.StringTokenizer;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibSimpleComponent;
import jeib.util.StringUtil;

public class SysExec extends JEibSimpleComponent {
    /**
     * Last started process, kept to tell whether it has finished.
     */
    protected Process FCrntJob = null;
    protected String FCommand;

    public SysExec() {
        this(null);
    }

    public SysExec(String sName) {
        this(sName, null);
    }

    public SysExec(String sName, JEibComponent oParent) {
        super(sName, oParent);
    }

    protected void processInternal(JEibEventSource oSource, Object oValue) {
        // Process events from children
        if (FCommand != null && oValue != null) {
            try {
                // exitValue throws while the process is still running, and the empty catch
                // swallows that, so the event is dropped rather than queued.
                if (FCrntJob == null || FCrntJob.exitValue() >= 0) {
                    FCrntJob = null;
                    String sValue = oValue.toString();
                    String sSource = oSource.getName();
                    // The command is split on whitespace before substitution, so a value
                    // containing spaces stays one argument. For example, notify %obj% %val% with
                    // value on off from lamp gives notify, lamp, on off.
                    StringTokenizer oParser = new StringTokenizer(FCommand);
                    String[] aCommand = new String[oParser.countTokens()];
                    for (int i = 0; i < aCommand.length; i++) {
                        aCommand[i] = StringUtil.replaceAll(StringUtil.replaceAll(oParser.nextToken(), "%val%", sValue), "%obj%", sSource);
                    }
                    // The output goes nowhere, so a command that prints much does not block on a full pipe.
                    FCrntJob = new ProcessBuilder(aCommand).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    sValue = sSource = null;
                    aCommand = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * A missing cmd leaves FCommand null, which makes processInternal ignore every event.
     */
    public void setProperties(Properties oProperties) {
        try {
            FCommand = oProperties.getProperty("cmd");
        } catch (Exception e) {}
    }
}
