/*
 * Describes one conversion stylesheet by label, system ID and origin, with an optional
 * customization template. The origin picks a bundled icon, decides whether the entry may be edited
 * or discarded, and leads the sort order. toString builds an HTML snippet for list display with
 * the icon, a bold escaped label and a shortened system ID.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.XMLText;

import java.net.URL;

// A conversion stylesheet: label, system ID, origin and optional
// customization template.
final class ConversionStylesheet
    implements Comparable<ConversionStylesheet>
{
    /**
     * Declaration order matters: compareTo sorts by it, so DEFAULT entries come first and UNKNOWN
     * last.
     */
    public enum Origin
    {
        // Default builtin stylesheet.
        DEFAULT,

        // Alternate builtin stylesheet.
        ALTERNATE,

        // Custom stylesheet.
        CUSTOM,

        // User stylesheet.
        USER,

        // Stylesheet of unknown origin.
        UNKNOWN;

        //----------------------------------------------------------------------

        public URL getIconURL()
        {
            String iconName;

            switch (this) {
            case DEFAULT:
                iconName = "defaultStylesheet.png";
                break;
            case ALTERNATE:
                iconName = "alternateStylesheet.png";
                break;
            case CUSTOM:
                iconName = "customStylesheet.png";
                break;
            case USER:
                iconName = "userStylesheet.png";
                break;
            // UNKNOWN lands here.
            default:
                iconName = "unknownStylesheet.png";
                break;
            }

            // The icon name resolves relative to this class's package; a missing resource yields
            // null.
            return ConversionStylesheet.class.getResource(iconName);
        }
    }

    //--------------------------------------------------------------------------

    // A display label.
    public final String label;

    // The system ID of the stylesheet.
    public final String systemId;

    // Where does this ConversionStylesheet come from? Used to show the
    // appropriate icon.
    public final Origin origin;

    // Non-null if this stylesheet can be customized; otherwise null.
    private String customizationTemplate;

    //--------------------------------------------------------------------------

    public ConversionStylesheet(String label, String systemId, Origin origin)
    {
        this.label = label;
        this.systemId = systemId;
        this.origin = origin;
    }

    public void setCustomizationTemplate(String template)
    {
        // Only builtin stylesheets are expected to get a template, checked only when assertions
        // are enabled; passing null makes the stylesheet non-customizable again.
        assert origin == Origin.DEFAULT || origin == Origin.ALTERNATE;
        this.customizationTemplate = template;
    }

    public String getCustomizationTemplate()
    {
        return customizationTemplate;
    }

    public boolean isCustomizable()
    {
        return customizationTemplate != null;
    }

    public boolean isEditable()
    {
        return origin == Origin.USER;
    }

    public boolean isDiscardable()
    {
        // DEFAULT, ALTERNATE and CUSTOM entries are always kept.
        return (origin == Origin.USER || origin == Origin.UNKNOWN);
    }

    //--------------------------------------------------------------------------

    @Override public boolean equals(Object obj)
    {
        if (obj != null && (obj instanceof ConversionStylesheet)) {
            ConversionStylesheet other = (ConversionStylesheet)obj;

            // Label and system ID must be non-null here, or this throws NullPointerException.
            return (label.equals(other.label) &&
                systemId.equals(other.systemId) && origin == other.origin);
        } else {
            return false;
        }
    }

    @Override public String toString()
    {
        StringBuilder buffer = new StringBuilder("<html>");
        ImageResource.appendHTMLImg(origin.getIconURL(), buffer);
        buffer.append("<bold>");
        // Escaping keeps characters such as < or & in the label from breaking the HTML markup.
        XMLText.escapeXML(label, buffer);
        buffer.append("</bold><br>\n");
        buffer.append("<tt ");
        buffer.append("style=\"font-weight: normal; font-size: 0.8125em;\">\n");

        // Abbreviate system IDs longer than 60 characters.
        String str = systemId;
        if (str.length() > 60)
            str = str.substring(0, 27) + "..." + str.substring(str.length() - 30);

        XMLText.escapeXML(str, buffer);
        buffer.append("</tt>");

        return buffer.toString();
    }

    // Sort ConversionStylesheet by origin, then by label.
    public int compareTo(ConversionStylesheet other)
    {
        // Enum comparison follows declaration order; the system ID is not compared.
        int rc = origin.compareTo(other.origin);

        if (rc == 0)
            rc = label.compareTo(other.label);

        return rc;
    }
}
