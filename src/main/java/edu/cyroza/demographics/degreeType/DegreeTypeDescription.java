/*
 * Renders and edits the description of the nearest enclosing DegreeType tag. doStartTag prints it
 * HTML-escaped unless that ancestor's commitNeeded flag is set, while getDescription and
 * setDescription pass raw values straight to and from the ancestor without escaping.
 */
package edu.cyroza.demographics.degreeType;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DegreeTypeDescription extends DemographicsTagLibTagSupport {
	private static final Log log = LogFactory
			.getLog(DegreeTypeDescription.class);

	public int doStartTag() throws JspException {
		try {
			DegreeType theDegreeType = (DegreeType) findAncestorWithClass(this,
					DegreeType.class);
			// If no DegreeType encloses this tag the lookup returns null, the call throws, and the
			// catch logs it and raises a JspTagException.
			if (!theDegreeType.commitNeeded)
				pageContext.getOut().print(escapeHtml(theDegreeType.getDescription()));
			return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing DegreeType for description tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing DegreeType for description tag ");
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, for example a<b&'c' becomes
	 * a&lt;b&amp;&#39;c&#39;; other characters pass through and null stays null, which
	 * JspWriter.print then writes as the text null.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public String getDescription() throws JspTagException {
		try {
			DegreeType theDegreeType = (DegreeType) findAncestorWithClass(this,
					DegreeType.class);
			return theDegreeType.getDescription();
		} catch (Exception e) {
			log.error(" Can't find enclosing DegreeType for description tag ",
					e);
			throw new JspTagException(
					"Error: Can't find enclosing DegreeType for description tag ");
		}
	}

	public void setDescription(String description) throws JspTagException {
		try {
			DegreeType theDegreeType = (DegreeType) findAncestorWithClass(this,
					DegreeType.class);
			// The value is stored unescaped; escaping happens only when printed.
			theDegreeType.setDescription(description);
		} catch (Exception e) {
			log.error(
					"Can't find enclosing DegreeType for description tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing DegreeType for description tag ");
		}
	}

}
