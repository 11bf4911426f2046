/*
 * A modal progress dialog that scans a list of XML document URLs for the resources they reference
 * and returns what it finds. getResources starts a ScanThread and then blocks in setVisible(true)
 * until the dialog is disposed. The thread scans one document at a time and pushes label text,
 * console lines and the final status to the event thread through invokeAndWait. The state field is
 * shared by both threads: cancel() sets CANCELING, the thread checks it between documents, and
 * setDone() sets DONE and stores the result that getResources returns.
 */
package com.obdelio.xmleditapp.app;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Acts as its own ActionListener for the Cancel button and the Escape key, which both use the
 * action command "cancel".
 */
public class ResourceScannerDialog extends JDialog implements ActionListener
{	
	private Window owner;
	
	private JLabel message1;
	private JLabel message2;
	private JLabel message3;
	private JTextPane console;
	private JButton cancelButton;

	/**
	 * Style codes passed in parallel with console lines; addLine turns each code into one of the
	 * attribute sets below.
	 */
	private static final int ENTITY_RESOURCE_STYLE = 0;
	private static final int XINCLUDE_RESOURCE_STYLE = 1;
	private static final int APPLICATION_RESOURCE_STYLE = 2;
	private static final int ERROR_STYLE = 3;
	private static final int INFO_STYLE = 4;
	SimpleAttributeSet entityResourceStyle;
	SimpleAttributeSet xincludeResourceStyle;
	SimpleAttributeSet errorStyle;
	SimpleAttributeSet infoStyle;

	/**
	 * When true, a successful scan closes the dialog by itself half a second after setDone.
	 */
	private boolean autoCloseWhenDone;

	private static final int SCANNING = 0;
	private static final int CANCELING = 1;
	private static final int DONE = 2;

	/**
	 * Written on the event thread by cancel() and setDone(), and read by the scan thread before
	 * each document and once after the loop.
	 */
	private int state;
	/**
	 * Stays null unless the scan finishes with SUCCESS.
	 */
	private ResourceScanner.Resource[] result;

	/**
	 * Three non-breaking spaces rather than an empty string, so a cleared label still holds text
	 * to lay out.
	 */
	private static final String NO_MESSAGE = "\u00a0\u00a0\u00a0";
	
	public ResourceScannerDialog(Dialog owner)
	{
		super(owner, Msg.msg("scan.title"), true); // modal

		initialize(owner);
	}
	
	public ResourceScannerDialog(Frame owner)
	{
		super(owner, Msg.msg("scan.title"), true); // modal

		initialize(owner);
	}

	private void initialize(Window dialogOwner)
	{
		owner = dialogOwner;
		
		// Closing the window goes through cancel(), so the close box cannot dismiss the dialog
		// while a scan is still running.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{	
					cancel();
				}
			});
			
		
		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new GridBagLayout());
		
		contentPane.registerKeyboardAction(
			this, "cancel", 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		GridBagConstraints c = new GridBagConstraints();
		
		c.insets.top = 5;
		c.insets.left = 5;
		
		c.gridx = 0; c.gridy = 0;
		// The icon spans the three message rows in column 0; the labels sit in column 1.
		JLabel icon = new JLabel(
			new ImageIcon(ResourceScannerDialog.class.getResource("scanning.gif")));
		c.gridheight = 3;
		c.anchor = GridBagConstraints.NORTH;
		contentPane.add(icon, c);
		
		++c.gridx;
		// The underscore text only gives the labels a width for the first pack(); getResources
		// replaces it before the dialog is shown.
		message1 = new JLabel(
			"________________________________________");
		c.anchor = GridBagConstraints.WEST;
		c.gridheight = 1;
		c.insets.right = 5;
		contentPane.add(message1, c);
		
		++c.gridy;
		message2 = new JLabel(
			"________________________________________");
		c.insets.top = 1;
		contentPane.add(message2, c);

		++c.gridy;
		message3 = new JLabel(
			"________________________________________");
		contentPane.add(message3, c);

		++c.gridy;
		c.gridx = 0;
		console = new JTextPane();
		console.setFont(new Font("SansSerif", Font.PLAIN, 10));
		console.setBackground(Color.white);
		console.setForeground(Color.black);
		console.setEditable(false);

		entityResourceStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(
			entityResourceStyle, new Color(0, 128, 0));

		xincludeResourceStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(
			xincludeResourceStyle, new Color(0, 0, 128));
		
		errorStyle = new SimpleAttributeSet();
		StyleConstants.setBackground(
			errorStyle, new Color(255, 192, 192));
		StyleConstants.setBold(errorStyle, true);
		
		infoStyle = new SimpleAttributeSet();
		StyleConstants.setBold(infoStyle, true);
		
		JScrollPane scrollPane = new JScrollPane(console);

		{
			FontMetrics fm = console.getFontMetrics(console.getFont());
			// Sizes the console to 81 'x' widths by 21 line heights of the 10-point font; with a
			// 6-pixel 'x' and 13-pixel lines that is 486 by 273 pixels.
			scrollPane.setPreferredSize(
				new Dimension(fm.charWidth('x')*81, 
					      fm.getHeight()*21));
		}
		
		c.gridwidth = 2;
		c.insets.top = 5;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		contentPane.add(scrollPane, c);
		
		++c.gridy;
		String s = Msg.msg("cancel");
		cancelButton = new JButton(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(cancelButton, s);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		c.insets.bottom = 5;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0; 
		c.weighty = 0;
		contentPane.add(cancelButton, c);

		pack();

		setResizable(true);
	}
	
	public ResourceScanner.Resource[] getResources(
		ResourceScanner scanner, URL[] docURLs, boolean autoCloseWhenDone)
	{
		this.autoCloseWhenDone = autoCloseWhenDone;
		
		// With an empty URL array there is no first document to name, so the second label shows
		// the blank placeholder.
		setMessages(Msg.msg("scan.scanning"), 
			    docURLs.length > 0 ? 
			    URLUtil.toShortLabel(docURLs[0], 40) : 
			    NO_MESSAGE, 
			    Msg.msg("scan.pleaseWait"));
		
		// A fresh document clears any lines left from an earlier call, and the console is scrolled
		// back to the top.
		Document doc = console.getEditorKit().createDefaultDocument();
		console.setDocument(doc);
		console.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
		
		setLocationRelativeTo(owner);
		pack();
		
		state = SCANNING;
		ScanThread thr = new ScanThread(this, scanner, docURLs);
		thr.start();		
		
		// Blocks until the dialog is disposed, either by cancel() in the DONE state or by the
		// auto-close timer; only then is result read.
		setVisible(true); // modal
		
		return result;
	}
	
        final void setMessages(String message1, String message2, String message3) 
	{
		this.message1.setText(message1);
		this.message2.setText(message2);
		this.message3.setText(message3);
        }
	
	final void addLines(String[] lines, int[] styles) 
	{
		// Relies on styles being at least as long as lines.
		for (int i = 0; i < lines.length; i++)
			addLine(lines[i], styles[i]);
        }

	private void addLine(String line, int style)
	{
		SimpleAttributeSet attributes;

		// APPLICATION_RESOURCE_STYLE has no case here, so application resources get null
		// attributes and show in the console's default text style.
		switch (style) {
		case ENTITY_RESOURCE_STYLE:
			attributes = entityResourceStyle; 
			break;
		case XINCLUDE_RESOURCE_STYLE:
			attributes = xincludeResourceStyle; 
			break;
		case ERROR_STYLE:
			attributes = errorStyle; 
			break;
		case INFO_STYLE:
			attributes = infoStyle; 
			break;
		default:
			attributes = null;
			break;
		}
		
		Document doc = console.getDocument();
		
		try {
			// Appending at getLength() puts each line at the end, and the added newline keeps one
			// entry per line.
			doc.insertString(doc.getLength(), line+"\n",
					 attributes);
		}
		catch (BadLocationException ex) {
		}	
	}

	public void actionPerformed(ActionEvent e)	
	{
		if (e.getActionCommand().equals("cancel"))
			cancel();
	}
	
	final void cancel()
	{
		// The first request only flags CANCELING and disables the button, because the scan thread
		// can stop only between documents. The button comes back as Close once setDone runs, and a
		// later request in the DONE state closes the dialog.
		switch (state) {
		case SCANNING:
			{
				// Cancel request received; the scan thread
				// stops before the next document.
				state = CANCELING;
				cancelButton.setEnabled(false);
				String s = Msg.msg("close");
				cancelButton.setText(DialogUtil.buttonLabel(s));
				DialogUtil.setMnemonic(cancelButton, s);
				break;
			}
		case CANCELING:
			// Already in cancel state.
			break;
		default:
			setVisible(false);
			dispose();
			break;	    
		}
	}
	
	final void setDone(int status, ResourceScanner.Resource[] result) 
	{
		state = DONE;

		this.result = result;
		
		String s = Msg.msg("close");
		cancelButton.setText(DialogUtil.buttonLabel(s));
		DialogUtil.setMnemonic(cancelButton, s);
		
		cancelButton.setEnabled(true);

		// Failed and canceled scans leave the dialog open so the user can read the console and
		// close it by hand.
		if (status == SUCCESS && autoCloseWhenDone) {
			Timer t = new Timer(500, new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						setVisible(false);
						dispose();
					}
				});
			// Fires once, 500 ms after setDone, which ends the modal wait in getResources.
			t.setRepeats(false);
			t.start();
		}
	}

	//////////////////////////////////////////////////////////////////////

	private static final int WORKING = 0;
	private static final int SUCCESS = 1;
	private static final int FAILED = 2;
	private static final int CANCELED = 3;

	/**
	 * Runs off the event thread. Each call into the dialog goes through the private wrappers
	 * below, which run it on the event thread with invokeAndWait and wait for it to finish, so
	 * messages and lines appear in the order the scan produced them.
	 */
	static final class ScanThread extends Thread
	{		
		private ResourceScanner scanner;
		private URL[] docURLs;
		final ResourceScannerDialog dialog;
		
		public ScanThread(ResourceScannerDialog dialog,
				  ResourceScanner scanner, URL[] docURLs)
		{
			this.dialog = dialog;
			this.scanner = scanner;
			this.docURLs = docURLs;
		}
		
		public void run() 
		{
			int status = WORKING;

			// Collects the resources of every document scanned so far; it becomes the result only
			// on success.
			ArrayList<ResourceScanner.Resource> v = 
				new ArrayList<ResourceScanner.Resource>();

			for (int i = 0; i < docURLs.length; ++i) {
				if (dialog.state == CANCELING) {
					status = CANCELED;
					break;
				}
				
				setMessages(Msg.msg("scan.scanning"),
					    URLUtil.toShortLabel(docURLs[i], 40),
					    Msg.msg("scan.pleaseWait"));
				
				ResourceScanner.Resource[] resources = null;
				String msg = null;
				
				try {
					// A document that cannot be read or parsed ends the whole scan: the failure
					// below is logged as a single error line and the loop breaks, so later URLs
					// are not scanned.
					resources = scanner.scan(docURLs[i]);
				}
				catch (NotWellFormedException ex) {
					msg = Msg.msg("parseError",
						ex.getEntityLocation(),
						new Integer(ex.getLineNumber()),
						new Integer(ex.getColumnNumber()),
						ex.getMessageWithoutLocation());
				}
				catch (IOException ex) {
					msg = MiscUtil.reason(ex);
				}
				catch (Exception ex) {
					msg = MiscUtil.detailedReason(ex);
				}
				
				if (msg != null) {
					status = FAILED;
					
					String[] lines = {
						Msg.msg("cannotOpen", 
							URLUtil.toLabel(docURLs[i]),
							msg)
					};
					int[] styles = {
						ERROR_STYLE
					};

					addLines(lines, styles);
					
					break;
				}
				
				// Orders each document's resources by system id so the console lists them
				// alphabetically.
				if (resources.length > 1) {
					Arrays.sort(
						resources, new Comparator() {
							public int compare(Object o1, 
									   Object o2)
							{
								ResourceScanner.Resource r1 = 
									(ResourceScanner.Resource)o1;
								ResourceScanner.Resource r2 = 
									(ResourceScanner.Resource)o2;
			
								return r1.getSystemId().
									compareTo(r2.getSystemId());
							}
						}
					);
				}
				
				if (resources.length > 0) {
					String[] lines = 
						new String[1 + resources.length];
					int[] styles = 
						new int[1 + resources.length];
					
					lines[0] = Msg.msg("scan.relativePaths",
							   URLUtil.toLabel(docURLs[i]));
					// Adds a blank line above and below the header that names the document.
					lines[0] = "\n"+lines[0]+"\n";
					styles[0] = INFO_STYLE;
					
					for (int j = 0; j < resources.length; ++j) {
						ResourceScanner.Resource r = 
							resources[j];
						v.add(r);
						
						lines[1+ j] = r.getSystemId();
						// Type 0 is shown in the entity colour, type 1 in the XInclude colour, and
						// any other type in the application style.
						switch (r.getType()) {
						case 0:
							styles[1 + j] = 
								ENTITY_RESOURCE_STYLE;
							break;
						case 1:
							styles[1 + j] = 
								XINCLUDE_RESOURCE_STYLE;
							break;
						default:
							styles[1 + j] = 
								APPLICATION_RESOURCE_STYLE;
							break;
						}
					}
					
					addLines(lines, styles);
				}
				
				// Forcing slowing up a little.
				try {
					// Pauses 250 ms after each document; an interrupt only cuts the pause short.
					Thread.sleep(250); // millis
				}
				catch (InterruptedException ex) {
				}
			}
			
			// Catches a cancel that arrives while the last document is being scanned, so that run
			// still reports CANCELED and a null result.
			if (dialog.state == CANCELING)
				status = CANCELED;
			
			ResourceScanner.Resource[] result;
			
			// Only a run with no error and no cancel produces a result. With zero URLs the loop
			// does not run at all, so the result is an empty array and the message reports 0
			// found.
			if (status == WORKING) {
				status = SUCCESS;
				result = new ResourceScanner.Resource[v.size()];
				v.toArray(result);
				setMessages(Msg.msg("scan.foundResources",
						    new Integer(result.length)), 
					    NO_MESSAGE, 
					    NO_MESSAGE);		
			} else {
				result = null;

				if (status == CANCELED) {
					setMessages(Msg.msg("scan.canceledByUser"),
						    NO_MESSAGE, NO_MESSAGE);		
				} else {
					setMessages(Msg.msg("scan.stoppedOnError"),
						    NO_MESSAGE, NO_MESSAGE);		
				}
			}
			
			setDone(status, result);
		}

		private void setMessages(final String message1, 
					 final String message2,
					 final String message3)
		{			
			// Interrupts and exceptions thrown on the event thread are dropped here, so the scan
			// goes on even if a label update fails.
			try {
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run()
						{
							dialog.setMessages(message1,
									   message2, message3);
                                                }
					}
				);
			} catch (InterruptedException ex) {
			} catch (InvocationTargetException ex) {
			}
                }

		private void addLines(final String[] lines, final int[] styles)
		{			
			try {
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run()
						{
							dialog.addLines(lines, styles);
                                                }
					}
				);
			} catch (InterruptedException ex) {
			} catch (InvocationTargetException ex) {
			}
                }

		/**
		 * This is the last call the thread makes. Once it returns, the dialog is in the DONE state
		 * and holds the result.
		 */
		private void setDone(final int status, 
				     final ResourceScanner.Resource[] result)
		{			
			try {
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run()
						{
							dialog.setDone(status, result);
                                                }
					}
				);
			} catch (InterruptedException ex) {
			} catch (InvocationTargetException ex) {
			}
                }
	}

}
