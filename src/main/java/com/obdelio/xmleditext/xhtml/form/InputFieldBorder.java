/*
 * Swing border that reserves a left inset equal to the icon's width and paints the icon there,
 * vertically centred: with h = 30 and a 16-pixel-high icon, it is drawn at y + 7. Without an icon
 * it takes no space and paints nothing.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.ImageResource;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

final class InputFieldBorder extends AbstractBorder {
	public final Image icon;
	
	public InputFieldBorder(Image icon) {
		this.icon = icon;
	}

	public void paintBorder(Component c, Graphics g, 
			int x, int y, int w, int h) {
		if (icon != null) {
			int cy = y + (h - ImageResource.getImageHeight(icon))/2;
			ImageResource.drawImage(g, icon, x, cy);
		}
	}
	
	public Insets getBorderInsets(Component c) {
		int left = (icon == null ? 0 :
			ImageResource.getImageWidth(icon));
		return new Insets(0, left, 0, 0);
	}
}
