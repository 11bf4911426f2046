/*
 * Passes true to CycleWindowAction; all behavior lives in the superclass.
 */
package com.obdelio.xmleditapp.app.part;

public class PrecedingWindowAction extends CycleWindowAction {

    public PrecedingWindowAction() {
        super(true);
    }
}
