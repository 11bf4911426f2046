/*
 * Modal progress dialog that runs an Upload on a worker thread and serves as its UploadInvoker.
 * upload picks FileUpload, DAVUpload or FTPUpload from the first target's protocol, registers the
 * dialog as invoker, starts the worker and a 250 ms Swing timer, then blocks in setVisible(true).
 * The worker's uploading and missingSource callbacks append text on the event thread and report
 * whether the user has cancelled. The timer closes the dialog once the worker sets done, which
 * lets upload return the worker's error message.
 */
package com.obdelio.xmleditapp.upload;

import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.util.Log;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class UploadDialog extends JDialog
   implements ActionListener, UploadInvoker 
{
   // ---------------------------------------------------------------------
   // Fields
   // ---------------------------------------------------------------------
   
   private Window owner;

   private JTextArea messages;
   
   /**
    * Optional log file that receives every message shown; null turns logging off.
    */
   private String messageLog = null;

   private JButton cancelButton;

   // ---------------------------------------------------------------------

   private Timer monitorTimer;

   /**
    * Set by the worker thread when the upload returns, and read by the timer on the event thread.
    */
   boolean done;

   /**
    * Set by cancel on the event thread and read by the worker through showMessage.
    */
   private boolean canceled;
   
   // ---------------------------------------------------------------------
   // Creation/initialization
   // ---------------------------------------------------------------------
   
   public UploadDialog(Dialog owner)
   {
      super(owner, Msg.msg("copyingFiles"), true);
      
      this.owner = owner;
      initialize();
   }

   public UploadDialog(Frame owner)
   {
      super(owner, Msg.msg("copyingFiles"), true);
      
      this.owner = owner;
      initialize();
   }
   
   private void initialize()
   {
      // Closing the window only requests cancellation; the dialog hides itself after the worker
      // ends.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      addWindowListener(new WindowAdapter() 
         {
            public void windowClosing(WindowEvent evt)
            {
               cancel();
            }
         }
      );
      
      // ---

      JPanel content = (JPanel)getContentPane();
   
      content.setLayout(new GridBagLayout());

      KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      // Escape fires actionPerformed with the "cancel" command, the same path the Cancel button
      // takes.
      content.registerKeyboardAction(this, "cancel", escape, 
                                     JComponent.WHEN_IN_FOCUSED_WINDOW);
      
      GridBagConstraints cg = new GridBagConstraints();
      cg.insets.top = 5;
      cg.insets.left = 5;
      cg.anchor = GridBagConstraints.WEST;
      
      // The animated icon is loaded from wait.gif next to this class; the class object is looked
      // up once and cached.
      JLabel anim = new JLabel(new ImageIcon((uploadDialogClass != null ? uploadDialogClass : (uploadDialogClass = classForName("com.obdelio.xmleditapp.upload.UploadDialog"))).getResource("wait.gif")));
      cg.gridx = cg.gridy = 0;
      content.add(anim, cg);

      JLabel label = new JLabel(Msg.msg("copyingFiles2"));
      ++cg.gridx;
      cg.insets.right = 5;
      content.add(label, cg);
      
      messages = new JTextArea(15, 60);
      Font f = messages.getFont();
      // Two points smaller than the default font but never below 10; for example, 12 gives 10 and
      // 11 also gives 10.
      messages.setFont(new Font(f.getFamily(), f.PLAIN, Math.max(10, f.getSize()-2)));
      messages.setEditable(false);
      messages.setLineWrap(true);
      messages.setWrapStyleWord(true);
      
      JScrollPane scrollPane = new JScrollPane(messages);
      cg.gridx = 0;
      ++cg.gridy;
      cg.gridwidth = 2;
      cg.fill = GridBagConstraints.BOTH;
      cg.weightx = cg.weighty = 1.0;     
      content.add(scrollPane, cg);

      String label2 = Msg.msg("cancel");
      cancelButton = new JButton(DialogUtil.buttonLabel(label2));
      DialogUtil.setMnemonic(cancelButton, label2);
      cancelButton.setActionCommand("cancel");
      cancelButton.addActionListener(this); 

      ++cg.gridy;
      cg.fill = GridBagConstraints.NONE;
      cg.weightx = cg.weighty = 0.0;
      cg.insets.top = 20;
      cg.insets.bottom = 5;
      cg.anchor = GridBagConstraints.CENTER;
      content.add(cancelButton, cg);
      
      pack(); 
      setResizable(true);
   }

   // ---------------------------------------------------------------------
   // Methods
   // ---------------------------------------------------------------------

   public void setMessageLog(String logFile)
   {
      messageLog = logFile;
   }

   public String getMessageLog() { return messageLog; }

   // ---------------------------------------------------------------------

   // Uploads local or remote resources to a remote container.
   //
   // This is typically done in a thread separated from the UI
   // thread.
   //
   // Return an error message.
   public String upload(URL[] urls)
   {
      return upload(urls, false);
   }

   // Uploads local or remote resources to a remote container.
   //
   // This is typically done in a thread separated from the UI
   // thread.
   //
   // Return an error message.
   public String upload(URL[] urls, boolean ignoreMissingSources)
   {
      // The first target's protocol chooses the uploader for the whole batch; an unknown protocol
      // returns a message without showing the dialog.
      String protocol = urls[1].getProtocol();

      Upload upload;
      if ("file".equals(protocol))
      {
         upload = new FileUpload();
      }
      else if ("http".equals(protocol) || "https".equals(protocol))
      {
         upload = new DAVUpload();
      }
      else if ("ftp".equals(protocol))
      {
         upload = new FTPUpload();
      }
      else 
      {
         return Msg.msg("protocolNotSupported", protocol);
      }

      return upload(upload, urls, ignoreMissingSources);
   }
   
   // Uploads local or remote resources to a remote container.
   //
   // This is typically done in a thread separated from the UI
   // thread.
   //
   // Return an error message.
   public String upload(Upload upload, URL[] urls)
   {
      return upload(upload, urls, false);
   }      
      
   // Uploads local or remote resources to a remote container.
   //
   // This is typically done in a thread separated from the UI
   // thread.
   //
   // Return an error message.
   public String upload(final Upload upload, final URL[] urls,
                        final boolean ignoreMissingSources)
   {
      // Interaction is allowed because the dialog is on screen, and this dialog receives every
      // progress callback.
      upload.setInteractive(true);
      upload.setInvoker(this);

      // ---
      
      messages.setText("");
      // State is reset on each call, so one dialog can run several uploads in turn.
      canceled = false;
      cancelButton.setEnabled(true);
      
      done = false;
      // Array holder through which the worker thread hands its result back to this method.
      final String[] errorMessage = new String[1];
      
      pack();
      
      // So that the dialog will be entirely visible on the screen
      // and centered on its owner.
      setLocationRelativeTo(owner);

      // Polls from the event thread every 250 ms; coalescing merges ticks that pile up while that
      // thread is busy.
      monitorTimer = new Timer(250, this);
      monitorTimer.setRepeats(true);
      monitorTimer.setCoalesce(true);
      monitorTimer.start();

      new Thread()
         {
            public void run()
            {
               errorMessage[0] = upload.upload(urls, ignoreMissingSources);
               done = true;
            }
         }.start();

      // Because the dialog is modal, this returns only after monitor hides it, and monitor does so
      // only after done is set, so errorMessage[0] is filled by then.
      setVisible(true); // Blocking.

      // We are back...
      monitorTimer.stop();
      monitorTimer = null;

      return errorMessage[0];
   }
   
   public void actionPerformed(ActionEvent evt)
   {
      if (evt.getSource() == monitorTimer)
         monitor();
      else
         cancel(); // Escape key or Cancel button.
   }

   private void monitor()
   {
      // isShowing covers the case where the worker finishes before the dialog appears; the first
      // tick after the dialog shows then closes it.
      if (done && isShowing())
      {
         setVisible(false);
         dispose();
      }
   }
     
   /**
    * Only flags the request: the upload stops at its next uploading or missingSource callback, so
    * the file in progress is finished first. The button is disabled on the first call, so the
    * notice is added only once.
    */
   final void cancel()
   {
      canceled = true;
      
      if (cancelButton.isEnabled())
      {
         cancelButton.setEnabled(false);

         String msg = Msg.msg("tryingToCancel");
         messages.append(msg + "\n");
         if (messageLog != null)
            Log.log(messageLog, msg);
      }
   }

   public void beginUpload()
   {
   }

   // The following 2 methods return false if the user interrupts
   // the upload.

   public boolean uploading(URL sourceUrl, URL targetUrl, int i, int n)
   {
      return showMessage(Upload.uploadingMessage(sourceUrl, targetUrl, i, n));
   }

   public boolean missingSource(URL sourceUrl)
   {
      return showMessage(Upload.missingSourceMessage(sourceUrl));
   }

   /**
    * invokeAndWait keeps text area updates on the event thread and holds the worker until the line
    * is shown; any failure there is ignored. The result is false once cancel has run.
    */
   private boolean showMessage(final String message)
   {
      try 
      {
         SwingUtilities.invokeAndWait(new Runnable() 
            {
               public void run()
               {
                  messages.append(message + "\n");
                  if (messageLog != null)
                     Log.log(messageLog, message);
               }
            });
      }
      catch (Exception ignored) 
      {
      }

      return !canceled;
   }

   public void endUpload()
   {
   }

   // ---------------------------------------------------------------------

   // Cached class object, filled on first use.
   static Class uploadDialogClass;

   // Loads a class by name, turning a missing class into an error.
   static Class classForName(String className)
   {
      try 
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
