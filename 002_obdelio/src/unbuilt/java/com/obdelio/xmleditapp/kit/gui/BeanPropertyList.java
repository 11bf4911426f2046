/*
 * Lets a BeanProperty loader hand itself to the enclosing spec that collects it.
 */
package com.obdelio.xmleditapp.kit.gui;

/*package*/ interface BeanPropertyList {
	public void addBeanProperty(BeanProperty beanProperty);
}
