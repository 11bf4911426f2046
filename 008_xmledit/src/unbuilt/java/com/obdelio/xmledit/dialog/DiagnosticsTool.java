/*
 * Puts a DiagnosticsPane in a tool window with a Close button and an optional Help button. The
 * document view and diagnostics accessors only forward to the pane, so the pane holds all state.
 * Both the Close button and the Escape key reach actionPerformed, which hides the tool.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.guiutil.Tool;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
  * A non-modal dialog which displays diagnostics.
  */
public class DiagnosticsTool extends Tool
	implements ActionListener {

	private DiagnosticsPane diagnosticsPane;

	public DiagnosticsTool(Frame owner, String title) {
		this(owner, title, false);
	}

    public DiagnosticsTool(Frame owner, String title, boolean helpButton) {
 		super(owner, title);

		JPanel root = (JPanel) getContentPane();
		((BorderLayout) root.getLayout()).setVgap(5);
		root.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Escape anywhere inside the window sends the "close" command here, just like the Close
		// button.
		root.registerKeyboardAction(
			this, "close",
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		diagnosticsPane = new DiagnosticsPane();
		// This size is what pack uses for the listing; longer listings scroll.
		diagnosticsPane.setPreferredSize(new Dimension(450, 300));
		root.add(diagnosticsPane, BorderLayout.CENTER);

		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		root.add(buttonBar, BorderLayout.SOUTH);

		if (helpButton) {
			JButton b = new JButton(Msg.buttonLabel("help"));
			Msg.setMnemonic(b, "help");
			buttonBar.add(b);
			// The help button is keyed by this class's full name.
			DialogUtil.setHelpButton(b, getClass().getName());
		}

    	JButton b = new JButton(Msg.buttonLabel("close"));
		Msg.setMnemonic(b, "close");
		b.addActionListener(this);
		buttonBar.add(b);

		// Packing after all components are added sizes the window to their preferred sizes.
		pack();
		setResizable(true);
	}

	public void setDocumentView(DocumentView docView) {
		diagnosticsPane.setDocumentView(docView);
	}

	public DocumentView getDocumentView() {
		return diagnosticsPane.getDocumentView();
	}

	public void setDiagnostics(Diagnostic[] diagnostics) {
		diagnosticsPane.setDiagnostics(diagnostics);
	}

	public Diagnostic[] getDiagnostics() {
		return diagnosticsPane.getDiagnostics();
	}

	public void actionPerformed(ActionEvent ev) {
		// The command is not checked, so any action received hides the tool.
		hideTool();
	}
}
