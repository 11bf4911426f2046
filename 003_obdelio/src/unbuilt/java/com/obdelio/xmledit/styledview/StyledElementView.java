/*
 * Styled element views are set up once through initView, given the view, start-label and end-label
 * parameters with their styles and a factory.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.view.ElementView;

public interface StyledElementView extends ElementView, Styled, StyledView {
	void initView(ViewParameters parameters,
			ViewParameters startParameters, Style startStyle,
			ViewParameters endParameters, Style endStyle,
			StyledViewFactory factory);

	boolean isCustomView();
}
