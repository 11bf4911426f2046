/*
 * Receives BeanProperty objects parsed inside an enclosing element, such as an action.
 */
package com.obdelio.xmleditapp.xkit.gui;

interface BeanPropertyList
{
    public void addBeanProperty(BeanProperty prop);
}
