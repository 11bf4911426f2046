package com.obdelio.xmleditapp.app;

/** Command <code>Wrap</code> for wrapping the selected objects in a
  * new/selected XML element.
  */
public class WrapCmd extends ConvertCmd
{
    /** Constructor.
      * 
      * @param app the App instance this Command belongs to.
      */
    public WrapCmd(App app) {
        // The true flag sets ConvertCmd to its wrapping mode.
        super(app, true);
    }
}
