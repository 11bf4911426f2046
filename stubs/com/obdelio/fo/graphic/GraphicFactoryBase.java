/*
 * A PLAIN STAND-IN for GraphicFactoryBase of the XSL-FO converter com.obdelio.fo (a whole renderer
 * that no registry serves), written from this project's callers: the base of the factories that
 * load the images of one kind (e.g. SVG) and convert them to formats the output accepts.
 */
package com.obdelio.fo.graphic;

public abstract class GraphicFactoryBase {
    /** E.g. "SVG". */
    public final String name;

    protected GraphicFactoryBase(String name) {
        this.name = name;
    }

    public abstract void setParameter(String name, String value);

    public abstract String getParameter(String name);

    /** MIME types of the images this factory loads. */
    public abstract String[] getInputFormats();

    /** MIME types this factory converts to. */
    public abstract String[] getOutputFormats();

    public abstract Graphic createGraphic(String location, String format, Object userData,
                                          GraphicEnv env)
        throws Exception;

    public abstract Graphic convertGraphic(Graphic graphic, String format,
                                           double xScale, double yScale, Object userData,
                                           GraphicEnv env)
        throws Exception;
}
