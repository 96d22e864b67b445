/*
 * Implements a JSP tag that prints, reads or writes the orgCode of the nearest enclosing Org tag,
 * keeping no value of its own.
 */
package edu.cyroza.demographics.org;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Attribute getter and setter for the orgCode field in Org.
 */
public  class OrgOrgCode extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(OrgOrgCode.class);

	public   int doStartTag() throws JspException {

		try {
			// With no enclosing Org, theOrg is null and the NullPointerException is turned into a
			// JspTagException by the catch below.
			Org theOrg = (Org)findAncestorWithClass(this,Org.class); 
			// nothing is printed while the enclosing Org still needs a commit
			if (theOrg.commitNeeded!=true) {
				// The int code is printed in decimal form.
				pageContext.getOut().print(theOrg.getOrgCode());
			}
		}
		catch (Exception e) { 
			log.error("Can't find enclosing Org for orgCode tag ", e); 
			throw new JspTagException("Error: Can't find enclosing Org for orgCode tag "); 
		} 
		return SKIP_BODY;
	}

	public    int getOrgCode() throws JspTagException {
		try { 
			Org theOrg = (Org)findAncestorWithClass(this,Org.class);
			return (theOrg.getOrgCode());
		}
		catch (Exception e) { 
			log.error(" Can't find enclosing Org for orgCode tag ", e); 
			throw new JspTagException("Error: Can't find enclosing Org for orgCode tag "); 
		}
	}

	/**
	 * Sets the code on the enclosing Org and fails with JspTagException when no Org encloses this
	 * tag.
	 */
	public    void setOrgCode(int orgCode) throws JspTagException {
		try { 
			Org theOrg = (Org)findAncestorWithClass(this,Org.class);
			theOrg.setOrgCode(orgCode);
		}
		catch (Exception e) { 
			log.error("Can't find enclosing Org for orgCode tag ", e); 
			throw new JspTagException("Error: Can't find enclosing Org for orgCode tag "); 
		}
	}
}
