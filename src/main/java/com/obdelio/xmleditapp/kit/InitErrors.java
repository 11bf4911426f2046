/*
 * Collects error messages grouped by location under one title and renders them as plain text or
 * HTML. Callers add messages with or without a location, and the instance methods toString and
 * toHTML append a titled section to a shared StringBuilder. The static toString, toHTML and
 * showAll methods join several instances into one report, and showAll shows that report in a
 * warning dialog. An instance with no messages adds nothing to any output.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Represents a list of errors encountered during various initialization tasks
// of a configuration.
// This list can be formatted either as text or as HTML.
final public class InitErrors {
    public final String title;
    /**
     * A LinkedHashMap, so locations are printed in the order they were first added. Each
     * location's messages stay in the order they were added.
     */
    public final Map<Object, List<String>> errors;
    /**
     * A localized string that serves as the map key for messages added without a location.
     */
    public static final String UNKNOWN_ERROR_LOCATION = 
	Msg.msg("unknownErrorLocation");
    
    public InitErrors(String title) {
	this.title = title;
	errors = new LinkedHashMap<Object, List<String>>();
    }
    
    // Utility function returning the localized title of a section of errors.
    public static String sectionTitle(String key) {
	return Msg.msg(key);
    }
    
    public boolean isEmpty() {
	return errors.size() == 0;
    }
    
    public void add(String message) {
	add(UNKNOWN_ERROR_LOCATION, message);
    }
    
    /**
     * Adding to a location that already has messages appends to its existing list, so duplicate
     * messages are kept. Keys are matched with equals and hashCode.
     */
    public void add(Object location, String message) {
	List<String> messages = errors.get(location);
	if (messages == null) {
	    messages = new ArrayList<String>();
	    errors.put(location, messages);
	}
	messages.add(message);
    }
    
    @Override
    public String toString() {
	StringBuilder buf = new StringBuilder();
	toString(buf);
	return buf.toString();
    }
    
    public void toString(StringBuilder buf) {
	if (errors.size() > 0) {
	    buf.append(title + "\n");
	    // Underlines the title with one dash per character, so a title of 6 characters gets
	    // "------".
	    for (int i = title.length(); i > 0; --i) {
		buf.append('-');
	    }
	    buf.append("\n\n");
	
	    List<String> messages;
	    // Location headings are left out only when the unknown location is the sole key. For
	    // example, add("a") followed by add(loc, "b") gives two keys, so both headings are
	    // printed, including the localized unknown-location text.
	    if (errors.size() == 1 && 
		(messages = errors.get(UNKNOWN_ERROR_LOCATION)) != null) {
		for (String message : messages) {
		    buf.append("* ");
		    buf.append(message);
		    buf.append('\n');
		}
		buf.append('\n');
	    } else {
		for (Map.Entry<Object, List<String>> entry : 
			 errors.entrySet()) {
		    Object location = entry.getKey();
		    messages = entry.getValue();
	    
		    // The location is rendered through its toString, so any object used as a key must give
		    // a readable label.
		    buf.append(location.toString() + "\n\n");
		    for (String message : messages) {
			buf.append("* ");
			buf.append(message);
			buf.append('\n');
		    }
		    buf.append('\n');
		}
	    }
	}
    }
    
    public String toHTML() {
	StringBuilder buf = new StringBuilder();
	toHTML(buf);
	return buf.toString();
    }
    
    public void toHTML(StringBuilder buf) {
	if (errors.size() > 0) {
	    // The title, the locations and the messages are all escaped, because they may contain
	    // markup characters.
	    buf.append("<h2>" + XMLText.escapeXML(title) + "</h2>\n");
	
	    List<String> messages;
	    if (errors.size() == 1 && 
		(messages = errors.get(UNKNOWN_ERROR_LOCATION)) != null) {
		buf.append("<ul>\n");
		for (String message : messages) {
		    buf.append("<li>");
		    buf.append(XMLText.escapeXML(message));
		    buf.append("</li>\n");
		}
		buf.append("</ul>\n");
	    } else {
		for (Map.Entry<Object, List<String>> entry : 
			 errors.entrySet()) {
		    Object location = entry.getKey();
		    messages = entry.getValue();
	    
		    buf.append("<p><b>" + 
			       XMLText.escapeXML(location.toString()) + 
			       "</b></p>\n");
		
		    buf.append("<ul>\n");
		    for (String message : messages) {
			buf.append("<li>");
			buf.append(XMLText.escapeXML(message));
			buf.append("</li>\n");
		    }
		    buf.append("</ul>\n");
		}
	    }
	}
    }
    
    // ---
    
    /**
     * Displays all the specified errors in a warning dialog box.
     * @param owner component owning the dialog box
     * @param errors the errors to be displayed
     */
    public static final void showAll(Component owner, InitErrors... errors) {
	String html = toHTML(errors);
	// Asks for a 600 by 400 dialog, converted by DialogUtil.pxDimension before use.
	Dimension size = DialogUtil.pxDimension(600, 400);
	Alert.showWarningHTML(owner, 
			      Msg.msg("configurationHasErrors"), 
			      html, 
			      size.width, size.height);
    }
    
    public static final String toHTML(InitErrors... errors) {
	StringBuilder buf = new StringBuilder();
	buf.append("<html><body>\n");
	
	// Every section goes into one html/body wrapper, so if all instances are empty the result is
	// an empty body.
	for (InitErrors initErrors : errors) {
	    initErrors.toHTML(buf);
	}
	
	buf.append("</body></html>\n");
	return buf.toString();
    }
    
    public static final String toString(InitErrors... errors) {
	StringBuilder buf = new StringBuilder();
	
	for (InitErrors initErrors : errors) {
	    initErrors.toString(buf);
	}
	
	return buf.toString();
    }
}
