package com.obdelio.xmleditext.assembly;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditext.assembly.EditModuleDialog.Info;

import java.awt.Component;
import java.net.URL;

/**
 * Command that edits the <code>module</code> or <code>structure</code> element containing the
 * selection (or the caret) through EditModuleDialog: its resource reference, its
 * <code>contentonly</code>, <code>omittitles</code> and <code>renderas</code> attributes and, for
 * a structure, its <code>defaultformat</code>. When the user declares a new resource in the
 * dialog, a <code>resource</code> element is added to the first <code>resources</code> element
 * of the assembly (created when there is none) before the module refers to it. prepare() leaves
 * module non-null only when doExecute() may run, and doExecute() clears it on every path.
 */
public final class EditModule extends RecordableCommand implements Constants
{
    private Element module;

    public boolean prepare(DocumentView view, String arg, int x, int y)
    {
        // The search starts at the selected element and climbs to the nearest module or structure,
        // so the selection may sit deep inside one.
        module = findModule(view.getSelectedElement(true));
        if (module == null) {
            return false;
        }

        ElementEditor editor = view.getElementEditor();
        // editElement comes before canEditElement, because canEditElement answers for the element
        // last given to the editor.
        editor.editElement(module);
        if (!editor.canEditElement()) {
            module = null;
            return false;
        }
        return true;
    }

    /**
     * Returns the element or its nearest ancestor which is a module or a structure, or null.
     */
    private static Element findModule(Element element)
    {
        while (element != null && element.getName() != MODULE_ELEM &&
               element.getName() != STRUCTURE_ELEM) {
            element = element.getParentElement();
        }
        return element;
    }

    protected Object doExecute(DocumentView view, String arg, int x, int y)
    {
        // The dialog is told whether this is a structure. applyInfo likewise sets defaultformat
        // only on a structure.
        boolean editingStructure = (module.getName() == STRUCTURE_ELEM);
        String title = Msg.msg("EM.edit", module.getName().format(false, module));

        Info edited = new EditModuleDialog((Component) view.getPanel(),
                                           DialogUtil.dialogTitle(title),
                                           editingStructure)
            .editModule(Info.fromElement(module), view);
        // A null dialog result changes nothing, and module is still cleared.
        if (edited == null) {
            module = null;
            return EXECUTION_FAILED;
        }

        MarkManager marks = view.getMarkManager();
        // The resource declaration and the attribute changes make a single undoable edit.
        marks.beginMark();

        Object status = null;
        if (applyInfo(module, edited, view.getElementEditor())) {
            view.describeUndo(title);
            // After a change only SELECTED remains, and it is set to the edited element.
            marks.remove("MARK");
            marks.remove("SELECTED2");
            marks.set("SELECTED", module);
        } else {
            status = EXECUTION_FAILED;
        }

        // endMark runs on both the success and the failure path, so beginMark is always matched.
        marks.endMark();
        module = null;
        return status;
    }

    /**
     * Applies the dialog's result to the module or structure: declares the new resource if any,
     * then sets each attribute to its value in info, removing it when info leaves it unspecified
     * (false for contentonly and omittitles). Each attribute change the editor refuses is skipped;
     * a refused resource declaration changes nothing. Returns true if at least one change was
     * made.
     */
    static boolean applyInfo(Element module, Info info, ElementEditor editor)
    {
        boolean edited = false;
        Document doc = module.getDocument();
        // beginEdit is matched by endEdit on both returns, including the early one after a refused
        // declaration.
        doc.beginEdit();

        // A module never refers to a resource that could not be declared.
        if (info.newResourceURL != null) {
            edited = declareResource(doc.getRootElement(), info.resourceRef,
                                     info.newResourceURL, editor);
            if (!edited) {
                doc.endEdit();
                return false;
            }
        }

        // declareResource bound the editor to the resources parent, so the editor is bound to
        // module again before its attributes are set.
        editor.editElement(module);
        // Every call runs even after an earlier change, since |= does not short-circuit.
        edited |= setAttribute(editor, RESOURCEREF_ATTR, info.resourceRef);
        // Only "true" is ever written; false removes the attribute.
        edited |= setAttribute(editor, CONTENTONLY_ATTR, info.contentOnly ? "true" : null);
        edited |= setAttribute(editor, OMITTITLES_ATTR, info.omitTitles ? "true" : null);
        edited |= setAttribute(editor, RENDERAS_ATTR,
            (info.renderAs == null) ? null : info.renderAs.format(false, module));
        if (module.getName() == STRUCTURE_ELEM) {
            edited |= setAttribute(editor, DEFAULTFORMAT_ATTR, info.defaultFormat);
        }

        doc.endEdit();
        return edited;
    }

    private static boolean setAttribute(ElementEditor editor, Name name, String value)
    {
        // A null value means remove. Nothing is counted when the attribute is absent or cannot be
        // removed.
        if (value == null) {
            if (editor.hasAttribute(name) && editor.canRemoveAttribute(name)) {
                editor.removeAttribute(name);
                return true;
            }
        } else if (!value.equals(editor.getAttribute(name)) &&
                   editor.canPutAttribute(name, value)) {
            editor.putAttribute(name, value);
            return true;
        }
        return false;
    }

    /**
     * Appends <code>&lt;resource xml:id="ID" href="HREF"/&gt;</code> to the first
     * <code>resources</code> element of the assembly, HREF being relative to the base URL of
     * this element. With no <code>resources</code> element, one containing the resource is
     * inserted after the <code>info</code> of the assembly, if any, else first.
     */
    private static boolean declareResource(Element assembly, String id, URL url,
                                           ElementEditor editor)
    {
        Element resources = null;
        for (Node child = assembly.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT &&
                ((Element) child).getName() == RESOURCES_ELEM) {
                resources = (Element) child;
                break;
            }
        }

        // HREF is made relative to the element receiving the resource: the existing resources
        // element, or the assembly when a new resources element is created.
        URL baseURL = (resources != null) ? resources.getBaseURL() : assembly.getBaseURL();
        Element resource = new Element(RESOURCE_ELEM);
        resource.putAttribute(Name.XML_ID, id);
        resource.putAttribute(HREF_ATTR, (baseURL == null) ? url.toExternalForm()
                                         : URLUtil.getRawRelativePath(url, baseURL));

        Node before = null;
        Element parent = resources;
        if (resources == null) {
            resources = new Element(RESOURCES_ELEM);
            // The new resources element, already holding the resource, becomes the node inserted
            // into the assembly.
            resources.appendChild(resource);
            resource = resources;

            parent = assembly;
            Element first = assembly.getFirstChildElement();
            // Inserting before the node after info puts the new resources right after info;
            // otherwise it goes before the first child.
            before = (first != null && first.getName() == INFO_ELEM)
                ? first.getNextSibling() : assembly.getFirstChild();
        }

        editor.editElement(parent);
        // A refused insertion returns false, and applyInfo then leaves the module untouched.
        if (!editor.canInsert(before, resource)) {
            return false;
        }
        editor.insert(before, resource);
        return true;
    }
}
