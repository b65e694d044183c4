/*
 * Shows one message in a dialog whose only button, OK, hides it; the button sits in the south and
 * the message label in the center of the dialog's default BorderLayout.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ErrorDialog extends Dialog implements ActionListener {

   Button OKButton = new Button("OK");
   Panel OkPanel = new Panel();
   Panel MessagePanel = new Panel();

   ErrorDialog(Frame parent, String title,  String ErrMessage, boolean modal) {
      super(parent, title, modal);
      setSize(400,100);
      OKButton.addActionListener(this);
      OkPanel.add(OKButton);
      MessagePanel.add(new Label(ErrMessage));
      add("South", OkPanel);
      add("Center", MessagePanel);
      pack();
    }

   public void actionPerformed(ActionEvent evt) {
      // Hides rather than disposes, so the same dialog can be shown again.
      hide();
   }
}
