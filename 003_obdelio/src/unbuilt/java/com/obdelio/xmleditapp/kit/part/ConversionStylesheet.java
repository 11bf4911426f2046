/*
 * Describes one XSL stylesheet offered for a conversion: a display label, a system id and an
 * Origin. Instances sort by origin in enum declaration order, and then by label. toString renders
 * an HTML snippet with the origin's icon, the label in bold and a shortened system id. Only
 * DEFAULT and ALTERNATE stylesheets may carry a customization template, and only USER ones count
 * as editable.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.XMLText;

import java.net.URL;

/**
 * An XSL stylesheet which may be used for a conversion, with its origin.
 */
final class ConversionStylesheet implements Comparable<ConversionStylesheet>
{
    public enum Origin
    {
        DEFAULT,    // default stylesheet
        ALTERNATE,  // alternate stylesheet

        CUSTOM,

        USER, // user-defined stylesheet

        UNKNOWN;

        /**
         * Looks up an image resource next to this class, one per origin; UNKNOWN falls to the
         * default case. Class.getResource returns null when the resource is not found.
         */
        public URL getIcon()
        {
            String name;

            switch (this)
            {
            case DEFAULT: name = "defaultStylesheet.png"; break;
            case ALTERNATE: name = "alternateStylesheet.png"; break;
            case CUSTOM: name = "customStylesheet.png"; break;
            case USER: name = "userStylesheet.png"; break;
            default: name = "unknownStylesheet.png"; break;
            }

            return ConversionStylesheet.class.getResource(name);
        }
    };

    public final String label;
    public final String systemId;
    public final Origin origin;
    /**
     * URL of a template for customizing this stylesheet. The assert in the setter only allows it
     * for DEFAULT and ALTERNATE origins, and a non-null value makes isCustomizable true.
     */
    private String customizationTemplate;

    public ConversionStylesheet(String label, String systemId, Origin origin)
    {
        this.label = label;
        this.systemId = systemId;
        this.origin = origin;
    }

    public void setCustomizationTemplate(String templateURL)
    {
        assert origin == Origin.DEFAULT || origin == Origin.ALTERNATE;
        this.customizationTemplate = templateURL;
    }

    public String getCustomizationTemplate()
    {
        return this.customizationTemplate;
    }

    public boolean isCustomizable()
    {
        return (this.customizationTemplate != null);
    }

    public boolean isEditable()
    {
        return (this.origin == Origin.USER);
    }

    /**
     * Equal only when label, system id and origin all match, whereas compareTo ignores the system
     * id.
     */
    public boolean equals(Object object)
    {
        if (object == null || !(object instanceof ConversionStylesheet))
            return false;

        ConversionStylesheet other = (ConversionStylesheet) object;
        return (this.label.equals(other.label) &&
                this.systemId.equals(other.systemId) &&
                this.origin == other.origin);
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder("<html><img src=");
        XMLText.quoteXML(this.origin.getIcon().toExternalForm(), buffer);
        buffer.append("> <bold>");
        XMLText.escapeXML(this.label, buffer);
        buffer.append("</bold><br>\n<tt ");
        buffer.append("style=\"font-weight: normal; font-size: 0.8125em;\">\n");

        String text = this.systemId;
        // Ids longer than 60 characters keep their first 27 and last 30 characters around "...",
        // giving 60 characters. For example, a 100-character id keeps characters 0 to 26 and 70 to
        // 99.
        if (text.length() > 60)
        {
            text = text.substring(0, 27) + "..." +
                   text.substring(text.length()-30);
        }

        XMLText.escapeXML(text, buffer);
        buffer.append("</tt>");

        return buffer.toString();
    }

    public int compareTo(ConversionStylesheet other)
    {
        // Enum compareTo follows declaration order, so DEFAULT sorts before ALTERNATE, CUSTOM,
        // USER and UNKNOWN.
        int result = this.origin.compareTo(other.origin);

        if (result == 0)
            result = this.label.compareTo(other.label);

        return result;
    }
}
