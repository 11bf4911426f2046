/*
 * Single-editor app built on AppBase that creates ScratchOpenedDocument documents and DnDEditor
 * editors, loads its GUI from a fixed resource, and adds two binding specs named "drag" and
 * "drop".
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.util.Map;

public class Editor1App extends AppBase {
    public Editor1App(Map<String,Object> attributes) {
        super(attributes);
    }

    public Editor1App() {
        super();
    }
 
    @Override
    protected String getForcedPreferences() {
        // Five key/value pairs that AppBase.createPreferences forces at startup unless the
        // XXE_APPLET_FORCED_PREFERENCES system property is set; savePreferences later restores the
        // prior values.
        return "treeViewShowText true" +
            " treeViewShowAttribute true" +
            " treeViewShowPI true" +
            " treeViewShowComment true" +
            " copyDocumentTemplate false";
    }

    @Override
    protected BindingSpec[] getAdditionalBindingSpecs() {
        return new BindingSpec[] {
            new BindingSpec("drag", "drag", null),
            new BindingSpec("drop", "drop", "%{value}")
        };
    }

    @Override
    protected String getDefaultGUISpecResource() {
        return "/gui/applet/Editor1.xxe_gui";
    }
    
    @Override
    public OpenedDocument createOpenedDocument() {
        return new ScratchOpenedDocument(this);
    }

    @Override
    public Editor createEditor() {
        return new DnDEditor(this);
    }
}
