package com.obdelio.xmledit.styledgadget;

public abstract class TextLineBox extends Box implements TextLines
{
    protected TextLineBox()
    {
        super();
    }

    protected TextLineBox(Style style)
    {
        super(style);
    }

    /**
     * Updates an existing text-lines object after the styling of
     * it or of its contents has changed. 
     */
    public void refresh()
    {
        // The values before relayout are kept so that only a change in size or baselines is passed
        // on to the parent.
        final int width0 = this.width;
        final int height0 = this.height;
        final int firstBaseLine0 = getFirstBaseLine();
        final int lastBaseLine0 = getLastBaseLine();

        relayout(true);
        
        if (this.width != width0 ||
            this.height != height0 ||
            getFirstBaseLine() != firstBaseLine0 ||
            getLastBaseLine() != lastBaseLine0) {
            // A top-level box has no parent to relayout, so it is neither relaid out further up
            // nor repainted here.
            if (parent != null) { 
                // Trigger a bubble-up relayout and repaint.
                parent.paintRelayout(this, width0, height0, 0, -1);
            }
            
        } else {
            // Trigger a repaint. 
            repaint(0, 0, this.width, this.height);
        }
    }
}
