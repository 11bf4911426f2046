/*
 * Runs an external command line chosen by the user or given as the command argument, either
 * waiting for it to finish and returning its standard output, or only starting it. prepare strips
 * an optional "[platform]" prefix and stores the rest in commandLine, which doExecute reads. If
 * prepare stored no line, doExecute prompts with Dialog and keeps a short history of entered
 * lines. It then substitutes %f, %F, %d and %D, saving the document or the selection to a
 * temporary input file when %f or %F is used. Finally it hands the expanded line to Launcher,
 * which either passes it to the internal helper or starts a shell process, with a cancelable wait
 * dialog in synchronous mode.
 */
package com.obdelio.xmledit.cmd.run;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.helperapps.InternalHelper;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
   Runs some program or starts some application.
*/
public class Run extends RecordableCommand {
	/**
	 * The default command waits for the program to end and returns its captured output.
	 */
	public Run() {
		this(false);
	}

	/**
	 * When asynchronous is true, doExecute only starts the program and does not wait for it or
	 * capture its output.
	 */
	protected Run(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	/**
	 * Returns false when there is no document, when nothing follows the bracket prefix, or when
	 * the named platform does not match the JVM's. For example, "[unix] make" leaves commandLine =
	 * "make" on a non-Windows JVM and returns false on Windows. A null or blank argument leaves
	 * commandLine null, so doExecute prompts for one.
	 */
	public boolean prepare(DocumentView view,
		String argument, int x, int y) {
		// Reset so that a line stored by an earlier invocation is never reused.
		commandLine = null;

		if (view.getDocument() == null)
			return false;

		if (argument != null) {
			String s = argument.trim();

			// Evaluate platform condition.
			if (s.length() > 0) {
				String type = null;

				// A condition needs a leading '[' and a later ']'. "[]cmd" gives an empty type,
				// which is treated as no condition. Without a ']' the whole string, bracket
				// included, becomes the command line.
				if (s.charAt(0) == '[') {
					int j = s.indexOf(']', 1);
					if (j >= 1) {
						type = s.substring(1, j);
						if (type.length() == 0) {
							type = null;
						}

						// Keep only the rest.
						s = s.substring(j + 1).trim();
						if (s.length() == 0) {
							return false;
						}
					}
				}

				// The command line is only usable when the JVM runs on
				// the platform named by the condition.
				if (type != null) {
					// Only these four names are recognized, ignoring case, and any other name
					// refuses the command. "unix" matches every non-Windows JVM, Mac OS included.
					boolean supported = false;

					if (supported == false &&
					    "windows".equalsIgnoreCase(type) &&
					    SystemUtil.IS_WINDOWS) {
						supported = true;
					}

					if (supported == false &&
					    "unix".equalsIgnoreCase(type) &&
					    !SystemUtil.IS_WINDOWS) {
						supported = true;
					}

					if (supported == false &&
					    "mac".equalsIgnoreCase(type) &&
					    SystemUtil.IS_MAC_OS) {
						supported = true;
					}

					if (supported == false &&
					    "genericunix".equalsIgnoreCase(type) &&
					    SystemUtil.IS_GENERIC_UNIX) {
						supported = true;
					}

					if (supported == false) {
						return false;
					}
				}

				commandLine = s;
			}
		}

		return true;
	}

	/**
	 * In synchronous mode the result is the program's standard output. In asynchronous mode it
	 * stays null on success. EXECUTION_FAILED is returned on a canceled prompt, a failed
	 * substitution, or a failed launch.
	 */
	protected Object doExecute(DocumentView view,
		String argument, int x, int y) {
		Component parent = view.getPanel();

		// Without a line from prepare the user is asked for one, and canceling the dialog yields
		// null.
		if (commandLine == null) {
			commandLine = getCommandLine(parent);
			if (commandLine == null) {
				return EXECUTION_FAILED;
			}
		}

		String expanded = substituteVariables(commandLine, view, parent);
		if (expanded == null) {
			return EXECUTION_FAILED;
		}

		Object result = null;

		if (asynchronous) {
			// The started program may still be reading the input file after this method returns,
			// so its removal is deferred instead of done immediately.
			if (inputFile != null) {
				// Will be deleted when exiting JVM.
				inputFile.deleteOnExit();
			}

			Launcher launcher = new Launcher();
			Process process = launcher.createProcess(expanded, parent);

			// createProcess returns null both when launching fails and when the internal helper
			// handled the command itself, and detectCommand tells the two cases apart.
			if (process == null) {
				// This may be normal. See detectCommand().
				InternalHelper helper = HelperApplications.getInternalHelper();
				if (helper == null || helper.detectCommand(expanded) == false) {
					result = EXECUTION_FAILED;
				}
			}
		} else {
			// This might take a while to return...
			Launcher launcher = new Launcher();
			String output = launcher.executeCommandLine(expanded, parent);

			// The input file is deleted whether or not the program succeeded, since the program
			// has ended by now.
			if (inputFile != null) {
				// Discard input file.
				inputFile.delete();
			}

			if (output == null) {
				return EXECUTION_FAILED;
			}

			result = output;
		}

		return result;
	}

	//--------------------------------------------------------------------
	// Data
	//--------------------------------------------------------------------

	private final boolean asynchronous;

	// Set by prepare().
	private String commandLine;

	/**
	 * The dialog is reused while the parent component stays the same, but the history is kept
	 * across dialogs.
	 */
	private Dialog dialog;

	/**
	 * Holds previously entered lines, most recent first, without duplicates, and at most 10 of
	 * them.
	 */
	private String[] history = new String[0];

	/**
	 * The temporary input file written for the last substitution, or null when none was needed.
	 */
	private File inputFile = null;

	//--------------------------------------------------------------------
	// Command line
	//--------------------------------------------------------------------

	private String getCommandLine(Component parent) {
		if (dialog == null || dialog.getParentComponent() != parent) {
			// Creates new dialog for each window.
			dialog = new Dialog(parent, asynchronous);
		}

		String result = dialog.getCommandLine(history);

		if (result != null) {
			// An array one longer than the history can hold the new line plus every old one. For
			// example, history {"a","b"} with result "b" gives h = {"b","a",null} and j = 2, and
			// is then trimmed to {"b","a"}.
			int n = history.length + 1;
			String[] h = new String[n];
			int j = 0;

			h[j++] = result;
			for (int i = 0; i < history.length; ++i) {
				if (history[i].equals(result) == false) {
					h[j++] = history[i];
					if (j == 10) {
						// At most 10 elements.
						break;
					}
				}
			}

			// h is shortened when a duplicate was dropped or the limit of 10 was reached.
			if (h.length != j) {
				history = new String[j];
				System.arraycopy(h, 0, history, 0, j);
			} else {
				history = h;
			}
		}

		return result;
	}

	//--------------------------------------------------------------------
	// Substitute variables
	//--------------------------------------------------------------------

	// \uE000: input file URL
	// \uE001: input file path
	// \uE002: source URL
	// \uE003: source path

	private String substituteVariables(String commandLine,
		DocumentView view, Component parent) {
		// Reset first, so that an expansion which needs no file never leaves an earlier file for
		// doExecute to delete.
		inputFile = null;

		// Each variable is first replaced by a private-use marker, so that StringUtil handles the
		// variable syntax while the markers reveal which variables occur. The real values are
		// substituted later, again starting from the original commandLine.
		char[] variables = { 'f', 'F', 'd', 'D' };
		String[] values = { "\uE000", "\uE001", "\uE002", "\uE003" };

		String expanded = StringUtil.substituteVars(commandLine,
							    variables, values);

		boolean f = (expanded.indexOf("\uE000") >= 0);
		boolean F = (expanded.indexOf("\uE001") >= 0);
		boolean d = (expanded.indexOf("\uE002") >= 0);
		boolean D = (expanded.indexOf("\uE003") >= 0);
		// The helper-command check runs on the marker string, before any file is saved.
		boolean sub = HelperApplications.canExpandCommand(expanded);

		// With nothing to expand, the line is returned unchanged and the document is neither
		// committed nor saved.
		if (!f && !F && !d && !D && !sub) {
			return commandLine;
		}

		Document document = view.getDocument();

		// Commit all the uncommited parts before
		// accessing the document's structure.
		SendDocumentEvent.commitChanges(document);

		URL sourceURL = document.getSourceURL();

		// %f and %F make the document or the selection be saved to a temporary input file. %d and
		// %D still name the document itself.
		if (f || F) {
			inputFile = saveDocument(document, view, parent);
			if (inputFile == null) {
				return null;
			}

			if (f) {
				// Replace %f with the URL of inputFile.
				values[0] = FileUtil.fileToURL(inputFile).toExternalForm();
			}

			if (F) {
				// Replace %F with the path of inputFile.
				values[1] = inputFile.getPath();
			}
		}
		if (d || D) {
			if (d) {
				// %d requires the document to have a source URL, and %D requires that URL to map
				// to a local file. Otherwise null is returned and the command fails.
				if (sourceURL == null) {
					return null;
				}

				values[2] = sourceURL.toExternalForm();
			}

			File sourceFile = (sourceURL == null) ?
				null : URLUtil.urlToFile(sourceURL);
			if (D) {
				if (sourceFile == null) {
					return null;
				}

				values[3] = sourceFile.getPath();
			}
		}

		// Only the variables found earlier got real values. The markers of absent variables are
		// never used because those variables do not occur in the line.
		expanded = commandLine;
		if (f || F || d || D) {
			expanded = StringUtil.substituteVars(commandLine,
							     variables, values);
		}

		// Helper expansion runs after variable substitution, so it sees the final file names and
		// URLs.
		if (sub) {
			try {
				expanded = HelperApplications.
					expandCommand(expanded);
			} catch (HelperApplications.ExpandCommandException ex) {
				Alert.showError(parent, ex.getMessage());
				return null;
			}
		}

		return expanded;
	}

	/**
	 * A node selection takes precedence over a text selection, and with neither the whole document
	 * is saved. Returns the written temporary file, or null after an error has been shown.
	 */
	private static final File saveDocument(Document doc,
		DocumentView view, Component parent) {
		Node fragment = null;
		String textFragment = null;

		MarkManager markManager = view.getMarkManager();
		NodeMark mark = markManager.getSelected();

		if (mark != null) {
			// Is there a node selection?
			fragment = mark.getNode();
			mark = markManager.getSelected2();
			if (mark != null && mark.getNode() != fragment) {
				// Multiple node selection: parent contains
				// just the selected nodes.
				fragment = fragment.getParentElement();
			}
		} else {
			// Is there a text selection?
			TextLocation dot = markManager.getDot();
			TextLocation mtext = markManager.getMark();
			if (dot != null && mtext != null) {
				// An empty text selection, where mark and dot are at the same node and offset, is
				// ignored, so the whole document is saved instead.
				if (mtext.getTextNode() != dot.getTextNode() ||
				    mtext.getOffset() != dot.getOffset()) {
					textFragment = view.getTextEditor().
						copyChars(mtext.getTextNode(),
							  mtext.getOffset(),
							  dot.getTextNode(),
							  dot.getOffset());
				}
			}
		}

		if (fragment != null) {
			// A selected text node is saved as plain text.
			if (fragment instanceof TextNode) {
				textFragment = ((TextNode) fragment).getText();
				fragment = null;
			} else if (!(fragment instanceof Element)) {
				// Other nodes are saved through their parent element, or the whole document.
				fragment = fragment.getParentElement();
			}
		}

		URL sourceURL = doc.getSourceURL();
		File sourceFile = (sourceURL == null) ?
			null : URLUtil.urlToFile(sourceURL);

		File sourceDir = null;
		String extension = null;

		// Without a local source file, the temporary file goes into the current working directory,
		// taken as the parent of the canonical "any", with ".xml". If that lookup fails, sourceDir
		// stays null and createTempFile uses the system temporary directory.
		if (sourceFile == null) {
			try {
				sourceDir = new File("any").getCanonicalFile().
					getParentFile();
			} catch (IOException ex) {
			}

			extension = ".xml";
		} else {
			String s = sourceFile.getPath();

			sourceDir = sourceFile.getParentFile();

			// For example, "/doc/book.xhtml" gives ".xhtml", so the input file keeps the source's
			// type, and a missing extension falls back to ".xml".
			extension = FileUtil.getExtension(s);
			if (extension == null || extension.length() == 0) {
				extension = ".xml";
			} else {
				extension = "." + extension;
			}
		}

		String prefix = "run";
		IOException ex = null;

		File result = null;

		// Text is saved as ".txt", an element fragment as ".xml", and the whole document with the
		// source's extension.
		if (textFragment != null) {
			result = createSaveFile(prefix, ".txt", sourceDir, parent);
			if (result == null) {
				return null;
			}

			try {
				FileUtil.saveString(textFragment, result);
			} catch (IOException e) {
				ex = e;
			}
		} else if (fragment != null) {
			result = createSaveFile(prefix, ".xml", sourceDir, parent);
			if (result == null) {
				return null;
			}

			try {
				SaveDocument.save((Element) fragment, result);
			} catch (IOException e) {
				ex = e;
			}
		} else {
			result = createSaveFile(prefix, extension, sourceDir, parent);
			if (result == null) {
				return null;
			}

			try {
				SaveDocument.save(doc, result);
			} catch (IOException e) {
				ex = e;
			}
		}

		// On a write failure the partly written file is deleted and null is returned.
		if (ex != null) {
			Alert.showError(parent,
				Msg.msg("Run.cannotWriteInputFile",
					result, ThrowableUtil.reason(ex)));

			result.delete();
			result = null;
		}

		return result;
	}

	/**
	 * createTempFile picks a unique name in parentDir, or in the system temporary directory when
	 * parentDir is null. The canonical form makes %F expand to a resolved path.
	 */
	private static final File createSaveFile(String prefix, String extension,
		File parentDir, Component parent) {
		try {
			return File.createTempFile(prefix, extension, parentDir).
				getCanonicalFile();
		} catch (IOException ex) {
			Alert.showError(parent, Msg.msg("Run.cannotCreateInputFile",
							ThrowableUtil.reason(ex)));
			return null;
		}
	}

	//--------------------------------------------------------------------
	// Launcher
	//--------------------------------------------------------------------

	// Launch application, eventually wait until it exits or something
	// goes wrong.

	public static final class Launcher implements ActionListener {
		/**
		 * Holds the running process. The worker thread sets it to null when the process ends,
		 * which is how the timer and the caller detect the end. The atomic reference is used
		 * because it is read from the event thread and written from the worker thread.
		 */
		private AtomicReference<Process> process;
		/**
		 * Filled by SystemUtil.captureOutput: index 0 holds the text returned as the result, and
		 * index 1 the text reported as error messages.
		 */
		private String[] capture = new String[2];
		/**
		 * The exit status from captureOutput, or -1 when the worker is interrupted or the user
		 * cancels.
		 */
		private int processStatus;
		private JDialog waitDialog;

		/**
		 * Loaded once and shared by every launcher.
		 */
		private static IconResource waitIcon = null;

		public Launcher() {
			if (waitIcon == null) {
				waitIcon = new IconResource(Run.class, "wait.png");
			}
		}

		// Just create a new process, don't wait for it to end.
		public Process createProcess(String commandLine, Component parent) {
			Process result = null;

			try {
				InternalHelper helper = HelperApplications.getInternalHelper();

				// A command the internal helper recognizes is executed in-process, and no Process
				// is returned.
				if (helper != null && helper.detectCommand(commandLine)) {
					// Handled by the internal helper: no process.
					helper.executeCommand(commandLine);
				} else {
					result = SystemUtil.shellStart(commandLine);
				}
			} catch (Exception ex) {
				Alert.showError(parent,
					Msg.msg("Run.cannotExecute",
						commandLine, ThrowableUtil.reason(ex)));
			}

			return result;
		}

		// Execute and wait for return...

		public String executeCommandLine(String commandLine,
			Component parent) {
			Process p = createProcess(commandLine, parent);
			if (p == null) {
				return null;
			}

			process = new AtomicReference<Process>(p);
			capture[0] = capture[1] = null;

			// Waiting and capturing happen on a separate thread, so this thread stays free to show
			// a modal wait dialog.
			Thread t = new Thread("Run.processThread") {
				public void run() {
					try {
						Process p = process.get();
						processStatus = SystemUtil.captureOutput(p, capture);
					} catch (InterruptedException ex) {
						processStatus = -1;
					}

					process.set(null);
				}
			};
			t.start();

			// Wait a bit.
			try {
				// This one-second pause lets quick commands finish without the wait dialog
				// appearing at all.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}

			// The process is still running: setVisible below does not return until the timer
			// closes the dialog or the user dismisses it.
			if (process.get() != null) {
				// In need to wait a bit more: show a wait dialog.

				JPanel panel = new JPanel(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();

				gbc.gridx = 0;
				gbc.gridy = 0;

				int width = 60;
				String text = StringUtil.join('\n', StringUtil.wordWrap(
					Msg.msg("Run.executingCommandLine", commandLine), width));

				MultiLineJLabel label = new MultiLineJLabel(text);
				gbc.anchor = GridBagConstraints.WEST;
				panel.add(label, DialogUtil.px(gbc));

				++gbc.gridy;

				JProgressBar progress = new JProgressBar(0, 100);
				progress.setIndeterminate(true);
				Dimension size = new Dimension(200, 15);
				progress.setMinimumSize(size);
				progress.setPreferredSize(size);
				progress.setMaximumSize(size);

				gbc.anchor = GridBagConstraints.CENTER;
				gbc.insets.top = 5;
				panel.add(progress, DialogUtil.px(gbc));

				JOptionPane optionPane = new JOptionPane(panel,
					JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
					waitIcon, new Object[] { Msg.msg("cancel") });
				waitDialog = optionPane.createDialog(DialogUtil.
					getDialogAnchor(parent), Msg.msg("Run.executingProgram"));

				// Periodically checks whether the process has ended
				// in order to close the wait dialog.
				Timer timer = new Timer(250, this);
				timer.setRepeats(true);
				timer.setCoalesce(true);
				timer.start();

				waitDialog.setVisible(true);

				timer.stop();
				timer = null;
				progress.setIndeterminate(false);
				waitDialog = null;

				// A non-null process after the dialog has closed means the user closed it, not the
				// timer.
				Process proc = process.get();
				if (proc != null) {
					// Canceled by the user.

					proc.destroy();

					try {
						// Joining ensures the worker has stopped writing processStatus and capture
						// before they are reset.
						t.join();
					} catch (InterruptedException ex) {
					}

					process = null;
					processStatus = -1;
					capture[0] = capture[1] = null;

					ShowStatus.showStatus(parent,
						Msg.msg("Run.executionCanceled"));

					return null;
				}
			}

			// processStatus is written before the worker calls process.set(null), so after get()
			// has returned null its value is visible here. Messages on the error stream with
			// status 0 only produce a warning, and the output is still returned.
			if (processStatus == 0) {
				if (capture[1] != null && capture[1].length() > 0) {
					Alert.showWarning(parent, Msg.msg("Run.errorMessages"),
						capture[1], false, 10, 60);
				}

				String result = capture[0];
				capture[0] = capture[1] = null;

				return result;
			}

			// The error text joins the error stream and the output with "---". For example, errors
			// "bad" and output "x" give "bad\n---\nx".
			String s = "";
			if (capture[1] != null && capture[1].length() > 0) {
				s = capture[1];
			}
			if (capture[0] != null && capture[0].length() > 0) {
				s += "\n---\n" + capture[0];
			}
			capture[0] = capture[1] = null;

			if (s.length() > 0) {
				Alert.showError(parent,
					Msg.msg("Run.executionFailed", processStatus),
					s, false, 10, 60);
			} else {
				Alert.showError(parent, Msg.msg("Run.executionFailed",
					processStatus));
			}

			return null;
		}

		//----------------------------------------------------------------
		// ActionListener
		//----------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			// Acts only after the worker has cleared process. The isShowing check skips ticks that
			// come before the dialog appears or after it has closed.
			if (process.get() == null) {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.setVisible(false);
					waitDialog.dispose();
					waitDialog = null;
				}
			}
		}
	}

	//--------------------------------------------------------------------
	// Dialog
	//--------------------------------------------------------------------

	public static final class Dialog extends DialogBase {
		private JComboBox commandLineCombo;
		private JTextField commandLineField;
		private File lastChosenFile;

		private String result;

		/**
		 * The component passed to the constructor (not the dialog anchor derived from it).
		 */
		private Component parentComponent;

		/**
		 * The title depends on whether the command only starts an application or waits for a
		 * program.
		 */
		public Dialog(Component dialogAnchor, boolean asynchronous) {
			super(dialogAnchor,
				((asynchronous) ?
				 Msg.msg("Run.startApp") :
				 Msg.msg("Run.executeProgram")),
				31);
			parentComponent = dialogAnchor;
		}

		public Component getParentComponent() {
			return parentComponent;
		}

		/**
		 * The combo box is editable and its editor field is the actual input. Pressing Enter there
		 * triggers "ok", and the browse button inserts a chosen file path.
		 */
		protected Component createForm() {
			JPanel panel = new JPanel(DialogUtil.pxBorderLayout(2, 2));

			String text = Msg.msg("Run.commandLine");
			JLabel label = new JLabel(DialogUtil.buttonLabel(text));
			DialogUtil.setDisplayedMnemonic(label, text);
			panel.add(label, BorderLayout.NORTH);

			commandLineCombo = new JComboBox();
			commandLineCombo.setEditable(true);
			panel.add(commandLineCombo, BorderLayout.CENTER);
			label.setLabelFor(commandLineCombo);

			// This cast relies on the combo box's editor component being a JTextField.
			commandLineField = (JTextField)
				commandLineCombo.getEditor().getEditorComponent();
			commandLineField.setFont(panel.getFont());
			commandLineField.setColumns(40);
			commandLineField.addActionListener(this);
			commandLineField.setActionCommand("ok");

			IconResource icon = new IconResource(Run.class, "browse.png");

			JButton button = new JButton(icon);
			button.setDisabledIcon(icon);
			DialogUtil.setIconic(button);
			button.setToolTipText(Msg.msg("Run.insertFileName"));
			button.addActionListener(this);
			button.setActionCommand("browse");
			panel.add(button, BorderLayout.EAST);

			panel.add(new HintLabel(Msg.msg("Run.substitutedVariables")),
				BorderLayout.SOUTH);

			return panel;
		}

		/**
		 * The history fills the drop-down list. result is read after setVisible returns, and it
		 * has been set by ok or cancel.
		 */
		public String getCommandLine(String[] history) {
			DefaultComboBoxModel model = new DefaultComboBoxModel(history);
			commandLineCombo.setModel(model);

			getRootPane().setDefaultButton(dialogButtons[0]);
			setLocationRelativeTo(dialogAnchor);
			pack();

			commandLineField.requestFocus();

			setVisible(true);

			return result;
		}

		/**
		 * The chosen path replaces the field's selection, or is inserted at the caret, and the
		 * next chooser starts from this file.
		 */
		public void browse() {
			File file = ChooseFile.chooseOpenFile(this, lastChosenFile, null);
			if (file != null) {
				String path = file.getAbsolutePath();
				commandLineField.replaceSelection(path);
				lastChosenFile = file;
			}

			commandLineField.requestFocus();
		}

		// Also called by pressing Enter when the focus is in
		// the commandLineField.
		public void ok() {
			// Blank input is refused and the dialog stays open, while nonblank input is kept
			// trimmed.
			result = commandLineField.getText().trim();
			if (result.length() == 0) {
				DialogUtil.badField(commandLineField);
				return;
			}

			setVisible(false);
			dispose();
		}

		/**
		 * A null result makes Run.doExecute return EXECUTION_FAILED.
		 */
		public void cancel() {
			result = null;

			setVisible(false);
			dispose();
		}
	}
}
