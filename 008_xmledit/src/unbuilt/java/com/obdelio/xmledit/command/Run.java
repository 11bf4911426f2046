/*
 * Runs a user-typed command line for a document view and either waits for its output or starts it
 * in the background. executeCommand gets the line from its argument or from a dialog with a
 * history, then substituteVariables fills in the f, F, d and D variables. For f and F,
 * saveDocument first writes the selection, the selected node or the whole document to a temporary
 * file. In the synchronous case, executeCommandLine starts the process and a capture thread fills
 * the shared capture, process and processStatus fields. A timer closes the wait dialog once that
 * thread clears process, and the temporary input file is then deleted.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
   Execute an arbitrary command. 
*/
public class Run implements Command, ActionListener
{
    /**
     * When true, executeCommand starts the process and returns at once instead of waiting for its
     * output; only the protected constructor can set it.
     */
    private boolean asynchronous;
    /**
     * Accepted command lines, most recent first, shown in the combo box and capped at 10 entries.
     */
    private Vector history;
    /**
     * Temporary file written for the f or F variables, or null when the last substitution needed
     * none; substituteVariables resets it on each run.
     */
    private File inputFile;

    /**
       Create a "run" command.
    */
    public Run() {
	this(false);
    } 

    protected Run(boolean asynchronous)
    {
	this.history = new Vector();
	this.inputFile = null;
	this.asynchronous = asynchronous;
    } 

    /**
     * The command is offered only when the view holds a document; the gadget is assumed to be a
     * DocumentView.
     */
    public boolean prepareCommand(Gadget gadget, String commandLine,
	int eventX, int eventY)
    {
	DocumentView editor = (DocumentView) gadget;
 	return editor.getDocument() != null;
    }

    /**
     * Returns EXECUTION_FAILED on cancel or any failure, null once an asynchronous process has
     * started, and otherwise the captured standard output.
     */
    public Object executeCommand(Gadget gadget, String commandLine, 
	int eventX, int eventY)
    {
	DocumentView editor = (DocumentView) gadget;
	Frame parent = AWTUtil.getFrame(editor.getPanel());

	// The assignment inside the test trims the argument, so a blank line also opens the dialog.
	if (commandLine == null || (commandLine=commandLine.trim()).length() == 0)
	{
	    commandLine = getCommandLine(parent);
	    if (commandLine == null)
	    {
		// Canceled.
		return Command.EXECUTION_FAILED;
	    }
	}

	commandLine = substituteVariables(commandLine, editor, parent);
	if (commandLine == null)
	{
	    return Command.EXECUTION_FAILED;
	}

	if (asynchronous)
	{
	    // The running process may still be reading the file, so deletion is deferred to JVM exit
	    // rather than done now.
	    if (inputFile != null) { inputFile.deleteOnExit(); }

	    process = createProcess(commandLine, parent);
	    return process == null ? Command.EXECUTION_FAILED : null;
	}
	else
	{
	    commandLine = executeCommandLine(commandLine, parent);

	    // The synchronous process has finished or been destroyed here, so its input file can be
	    // removed immediately.
	    if (inputFile != null) { inputFile.delete(); }

	    return commandLine == null ? Command.EXECUTION_FAILED : commandLine;
	}
    }

    /**
     * Shows a modal dialog and returns the trimmed line, or null on cancel or empty input; an
     * accepted line is moved to the front of history.
     */
    private String getCommandLine(Component parent)
    {
	JPanel panel = new JPanel(new BorderLayout(1, 1));
	String s;
	
	s = Msg.msg("Run.commandLine");
	JLabel label = new JLabel(DialogUtil.buttonLabel(s));
	DialogUtil.setDisplayedMnemonic(label, s);
	panel.add(label, BorderLayout.NORTH);

	final JComboBox combobox = new JComboBox(history);
	combobox.setEditable(true);
	if (history.size() > 0)
	{
	    // Preselects the most recent command.
	    combobox.setSelectedItem(history.get(0));
	}
	panel.add(combobox, BorderLayout.CENTER);

	label.setLabelFor(combobox);

	final JTextField editor = (JTextField) 
	    combobox.getEditor().getEditorComponent();
	editor.setFont(panel.getFont());

	editor.setColumns(40);

	JButton button = new JButton(new ImageIcon(
	    ImageResource.get(Run.class, "browse.gif")));
	DialogUtil.setIconic(button);
	button.setToolTipText(Msg.msg("Run.insertFileName"));
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt)
		{
		    // Insert the path of the chosen file into the command line.
		    JFileChooser filechooser = new JFileChooser();
		    filechooser.setFileSelectionMode(
			JFileChooser.FILES_ONLY);

		    int status = filechooser.showOpenDialog(parent);
		    if (status == JFileChooser.APPROVE_OPTION) 
		    {
			File f = filechooser.getSelectedFile();
			String s = f.getAbsolutePath();
			// Inserts the path at the caret, replacing any selected text.
			editor.replaceSelection(s);
		    }
		}
	    });
	panel.add(button, BorderLayout.EAST);


	panel.add(MultiLineLabelUtil.newHelpLabel(
	    Msg.msg("Run.substitutedVariables")), BorderLayout.SOUTH);

	final JOptionPane optionPane = new JOptionPane(panel, 
	    JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

	editor.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt)
		{
		    // Pressing Enter with a non-empty command line
		    // validates the dialog.
		    if (editor.getText().trim().length() > 0) 
		    {
			// Setting the value closes the dialog made by createDialog, as if OK had been pressed.
			optionPane.setValue(new Integer(JOptionPane.OK_OPTION));
		    }
		}
	    });

	JDialog dialog = optionPane.createDialog(parent,
	    Msg.msg("Run.executeProgram"));

	dialog.setVisible(true);

	// Anything but OK_OPTION, such as Cancel or closing the window, yields null.
	Object value = optionPane.getValue();
	if (value instanceof Integer && 
	    ((Integer) value).intValue() == JOptionPane.OK_OPTION)
	{
	    String filename = editor.getText().trim();
	    if (filename.length() == 0) { return null; }

	    // Repeats move to the front instead of being duplicated: with history [a, b, c], entering
	    // b gives [b, a, c].
	    int index = history.indexOf(filename);
	    if (index >= 0) { history.remove(index); }
	    history.add(0, filename);

	    // Drops entries from the end until at most 10 remain; with 11 entries, only index 10 is
	    // removed.
	    for (int i = history.size(); i > 10; --i)
	    {
		history.remove(i-1);
	    }

	    return filename;
	}

	return null;
    }

    /**
     * Works in two passes: marker characters first reveal which variables occur, then the real
     * values are computed and substituted into the original line. Returns null when a needed value
     * cannot be obtained.
     */
    private String substituteVariables(String commandLine,
	DocumentView editor, Component parent)
    {
	inputFile = null;

	char[] variableNames = {
	    'f', 'F', 'd', 'D'
	};
	String[] variableValues = {
	    "\uE000", "\uE001", "\uE002", "\uE003"
	};

	String substituted = StringUtil.substituteVars(commandLine, 
	    variableNames, variableValues);

	// Each marker survives only if its variable appeared in the line.
	boolean needsInputURL = (substituted.indexOf("\uE000") >= 0);
	boolean needsInputPath = (substituted.indexOf("\uE001") >= 0);
	boolean needsDocURL = (substituted.indexOf("\uE002") >= 0);
	boolean needsDocPath = (substituted.indexOf("\uE003") >= 0);

	if (!needsInputURL && !needsInputPath &&
	    !needsDocURL && !needsDocPath)
	{
	    // With none of the four variables, the document is neither committed nor saved.
	    return commandLine;
	}

	Document doc = editor.getDocument();

	// Force pending changes to be committed now.
	DocumentUtil.commitChanges(doc);
	
	if (needsDocURL || needsDocPath)
	{
	    URL url = doc.getLocation();

	    if (needsDocURL)
	    {
		// A document without a location cannot supply d, so the whole command fails without a
		// message.
		if (url == null)
		{
		    return null;
		}
		variableValues[2] = url.toExternalForm();
	    }

	    // f is null when there is no location or the URL does not map to a file, which makes D
	    // fail.
	    File f = (url == null ? null : FileUtil.urlToFile(url));

	    if (needsDocPath)
	    {
		if (f == null)
		{
		    return null;
		}

		variableValues[3] = f.getPath();
	    }
	}
	if (needsInputURL || needsInputPath)
	{
	    // Any use of %f or %F writes a temporary copy (selection, node or whole document); %d and
	    // %D still name the document itself.
	    inputFile = saveDocument(doc, editor, parent);
	    // saveDocument has already reported any error.
	    if (inputFile == null) { return null; }

	    if (needsInputURL)
	    {
		variableValues[0] = 
		    FileUtil.fileToURL(inputFile).toExternalForm();
	    }
	    if (needsInputPath)
	    {
		variableValues[1] = inputFile.getPath();
	    }
	}

	// Slots for variables absent from the line keep their markers, which is harmless because
	// nothing references them.
	return StringUtil.substituteVars(commandLine, variableNames, variableValues);
    }

    /**
     * Chooses what to write in this order: a node selection, then a non-empty text selection, then
     * the whole document. Returns the written temporary file, or null after showing an error.
     */
    private static final File saveDocument(Document doc, 
	DocumentView editor, Component parent)
    {
	// 1. Determine what to output.

	Node nodeToSave = null;
	String textToSave = null;

	MarkManager markManager = editor.getMarkManager();

	// Current node selection.
	NodeMark m1 = markManager.getSelected();
	if (m1 != null)
	{
	    nodeToSave = m1.getNode();

	    // Two different selected nodes are covered by saving the first node's parent element.
	    NodeMark m2 = markManager.getSelected2();
	    if (m2 != null && m2.getNode() != nodeToSave)
	    {
		// A more generic node should be output.
		nodeToSave = nodeToSave.getParentElement();
	    }
	}
	else
	{
	    // Current text selection.
	    TextLocation d = markManager.getDot();
	    TextLocation m = markManager.getMark();
	    // A text selection counts only when mark and dot differ in node or offset.
	    if (d != null && m != null &&
		(m.getTextNode() != d.getTextNode() || m.getOffset() != d.getOffset()))
	    {
		textToSave = editor.getTextEditor().copyChars(
		    m.getTextNode(), m.getOffset(), d.getTextNode(), d.getOffset());
	    }
	}

	// A selected text node is written as plain text instead of XML.
	if (nodeToSave != null && nodeToSave instanceof TextNode)
	{
	    textToSave = ((TextNode) nodeToSave).getText();
	    nodeToSave = null;
	}
	else if (nodeToSave != null && !(nodeToSave instanceof Element))
	{
	    // Other nodes are saved through their parent element, or the whole document.
	    nodeToSave = nodeToSave.getParentElement();
	}

	// 2. Determine default filename and location.

	URL location = doc.getLocation();
	// The document's own directory and extension become the defaults for the temporary file.
	File f = (location == null ? null : FileUtil.urlToFile(location));

	File d = null;
	String ext = null;

	if (f == null)
	{
	    try
	    {
		// The relative name resolves against the working directory, so its parent is that
		// directory; a null d makes createTempFile use the system temporary directory.
		d = new File("any").getCanonicalFile().getParentFile();
	    }
	    catch (IOException x)
	    {
		d = null;
	    }

	    ext = ".xml";
	}
	else
	{
	    String s = f.getPath();
	    // For example, a document at dir/report.xhtml gives directory dir and extension ".xhtml".
	    d = new File(FileUtil.fileDirName(s));

	    // Use the original file's extension as an indication
	    // of save format.
	    ext = FileUtil.fileExtension(s);
	    if (ext.length() == 0) { ext = ".xml"; }
	    else { ext = "." + ext; }
	}

	DocumentWriter docWriter = null;
	IOException exception = null;

	// 3. Output.

	if (textToSave != null)
	{
	    // Output as a .txt file.
	    f = createSaveFile("run", ".txt", d, parent);
	    if (f == null) { return null; }

	    try
	    {
		FileUtil.saveString(textToSave, f);
	    }
	    catch (IOException x)
	    {
		exception = x;
	    }
	}
	else if (nodeToSave != null)
	{
	    // Output as a XML fragment.
	    f = createSaveFile("run", ".xml", d, parent);
	    if (f == null) { return null; }

	    DocumentWriter writer = new DocumentWriter();
	    writer.setEncoding("UTF-8");
	    writer.setPreserveInclusions(0);
	    writer.setSaveCharsAsEntityRefs(false);

	    try
	    {
		Writer out = new BufferedWriter(new OutputStreamWriter(
		    new FileOutputStream(f), "UTF-8"));

		// The declaration and the element written as a document element make the fragment a
		// standalone XML file.
		writer.writeXMLDeclaration("UTF-8", null, out);
		out.write('\n');

		writer.writeDocumentElement(
		    (Element) nodeToSave, out);

		out.flush();
		out.close();
	    }
	    catch (IOException x)
	    {
		exception = x;
	    }
	}
	else
	{
	    // Output as a XML document.
	    f = createSaveFile("run", ext, d, parent);
	    if (f == null) { return null; }

	    try
	    {
		DocumentUtil.saveDocument(doc, f);
	    }
	    catch (IOException x)
	    {
		exception = x;
	    }
	}

	// On a write error, the partial file is deleted and null tells the caller to abort.
	if (exception != null)
	{
	    String message = exception.getMessage();
	    if (message == null) { message = exception.getClass().getName(); }

	    CommonDialog.showError(parent, Msg.msg("Run.cannotWriteInputFile", f, message));

	    f.delete();
	    f = null;
	    return null;
	}

	return f;
    }

    /**
     * Returns a new, uniquely named empty file in d, or null after showing an error dialog.
     */
    private static final File createSaveFile(String prefix, String suffix,
	File d, Component parent)
    {
	try
	{
	    return File.createTempFile(prefix, suffix, d);
	}
	catch (IOException x)
	{
	    String message = x.getMessage();
	    if (message == null) { message = x.getClass().getName(); }

	    CommonDialog.showError(parent, Msg.msg("Run.cannotCreateInputFile", message));

	    return null;
	}
    }

    /**
     * Any exception from shellStart, not only IOException, is reported in a dialog and turned into
     * null.
     */
    private Process createProcess(String commandLine, Component parent)
    {
	try
	{
	    return PlatformUtil.shellStart(commandLine);
	}
	catch (Exception x)
	{
	    String message = x.getMessage();
	    if (message == null) { message = x.getClass().getName(); }

	    CommonDialog.showError(parent, Msg.msg("Run.cannotExecute", 
		commandLine, message));

	    return null;
	}
    }

    /**
     * Shared with the capture thread: capture[0] receives standard output and capture[1] standard
     * error, and process is set back to null when the thread finishes.
     */
    String[] capture = new String[2];
    Process process;
    int processStatus;

    private JDialog waitDialog;
    /**
     * Loaded once, when the class is initialised.
     */
    private static ImageIcon waitIcon;

    static {
	waitIcon = new ImageIcon(ImageResource.get(Run.class, "wait.gif"));
    }

    /**
     * Runs the process and waits for it, showing a cancellable wait dialog if it takes longer than
     * about 250 ms. Returns standard output on exit status 0, otherwise null after reporting.
     */
    private String executeCommandLine(String commandLine, Component parent)
    {
	process = createProcess(commandLine, parent);
	if (process == null) { return null; }

	// Clears output left over from an earlier run.
	capture[0] = capture[1] = null;

	Thread outputThread = new Thread()
	    {
		public void run()
		{
		    try
		    {
			// captureOutput fills capture and returns the exit status; an interrupt is recorded as
			// -1.
			processStatus = PlatformUtil.captureOutput(process, capture);
		    }
		    catch (InterruptedException x)
		    {
			processStatus = -1;
		    }

		    // Clearing process is the completion signal read by the main path and by
		    // actionPerformed.
		    process = null;
		}
	    };

	outputThread.start();

	// Pause for ~ 1/4 second, the idea being to dispense with the
	// progress bar in case the executed process returned quickly.

	try { Thread.sleep(250); }
	catch (InterruptedException x) {  }

	// A non-null process means the capture thread has not finished yet.
	if (process != null)
	{
	    // Process still running: show a wait dialog allowing to cancel it.

	    JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints g = new GridBagConstraints();

	    g.gridx = 0;
	    g.gridy = 0;

	    MultiLineLabel label = new MultiLineLabel(
		Msg.msg("Run.executingCommandLine", commandLine));
	    g.anchor = GridBagConstraints.WEST;
	    panel.add(label, g);
	    ++g.gridy;

	    JProgressBar progress = new JProgressBar(0, 100);
	    progress.setIndeterminate(true);

	    Dimension dim = new Dimension(200, 15);
	    progress.setMinimumSize(dim);
	    progress.setPreferredSize(dim);
	    progress.setMaximumSize(dim);
	    g.anchor = GridBagConstraints.CENTER;
	    g.insets.top = 5;
	    panel.add(progress, g);
	    
	    // The only button is Cancel; pressing it or closing the window ends the modal wait below.
	    waitDialog =
		new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, 
		    waitIcon, new Object[] { Msg.msg("cancel") }
		    ).createDialog(parent, Msg.msg("Run.executingProgram"));

	    // Every 250 ms, actionPerformed checks on the event thread whether the process has
	    // finished and closes the dialog.
	    Timer timer = new Timer(250, this);
	    timer.setRepeats(true);
	    timer.setCoalesce(true);
	    timer.start();

	    // Blocks until the timer or the user closes the dialog.
	    waitDialog.setVisible(true);

	    timer.stop(); timer = null;
	    progress.setIndeterminate(false);
	    waitDialog = null;

	    // If process is still set, the user closed the dialog first. Destroying the process and
	    // joining the thread lets capture finish before the state is reset.
	    Process runningProcess = process;
	    if (runningProcess != null)
	    {
		// Execution canceled.

		runningProcess.destroy();
		try { outputThread.join(); }
		catch (InterruptedException x) {  }
		process = null;
		processStatus = -1;
		capture[0] = capture[1] = null;

		CommonDialog.showStatus(
		    Msg.msg("Run.executionCanceled"));

		return null;
	    }
	}

	if (processStatus == 0) 
	{
	    // Output written to standard error is shown, but the run still counts as a success.
	    if (capture[1] != null && capture[1].length() > 0)
	    {
		// Process succeeded but wrote messages on its standard error.
		CommonDialog.showWarning(parent, Msg.msg("Run.errorMessages"),
		    capture[1], false, 10, 40);
	    }

	    String returnedText = capture[0];
	    capture[0] = capture[1] = null;

	    return returnedText;
	}
	else
	{
	    // Any non-zero status, including -1 for an interrupt or a cancel, is a failure.
	    Integer status = new Integer(processStatus);

	    if (capture[1] != null && capture[1].length() > 0)
	    {
		CommonDialog.showError(parent, Msg.msg("Run.executionFailed", 
		    status), capture[1], false, 10, 40);
	    }
	    else
	    {
		CommonDialog.showError(parent, Msg.msg("Run.executionFailed", 
		    status));
	    }

	    capture[0] = capture[1] = null;

	    return null;
	}
    }

    /**
     * Timer callback: while the process runs it does nothing, and once process is null it hides
     * and disposes the wait dialog.
     */
    public void actionPerformed(ActionEvent evt)
    {
	if (process == null)
	{
	    // Process has completed => hide/dispose wait dialog.
	
	    if (waitDialog.isShowing())
	    {
		waitDialog.setVisible(false);
		waitDialog.dispose();
		waitDialog = null;
	    }
	}
    }
}
