/*
 * Implements a JSP tag that prints, reads or writes the name of the nearest enclosing Org tag,
 * keeping no value of its own.
 */
package edu.cyroza.demographics.org;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Attribute getter and setter for the name field in Org.
 */
public  class OrgName extends DemographicsTagLibTagSupport {

	private static final Log log = LogFactory.getLog(OrgName.class);

	public   int doStartTag() throws JspException {

		try {
			// Outside any Org tag this is null, and the resulting NullPointerException is caught
			// below and reported as a JspTagException.
			Org theOrg = (Org)findAncestorWithClass(this,Org.class); 
			// nothing is printed while the enclosing Org still needs a commit
			if (theOrg.commitNeeded!=true) {
				pageContext.getOut().print(theOrg.getName());
			}
		}
		catch (Exception e) { 
			log.error("Can't find enclosing Org for name tag ", e); 
			throw new JspTagException("Error: Can't find enclosing Org for name tag "); 
		} 
		return SKIP_BODY;
	}

	public    String getName() throws JspTagException {
		try { 
			Org theOrg = (Org)findAncestorWithClass(this,Org.class);
			return (theOrg.getName());
		}
		catch (Exception e) { 
			log.error(" Can't find enclosing Org for name tag ", e); 
			throw new JspTagException("Error: Can't find enclosing Org for name tag "); 
		}
	}

	/**
	 * Changes the name held by the enclosing Org and fails with JspTagException when no Org
	 * encloses this tag.
	 */
	public    void setName(String name) throws JspTagException {
		try { 
			Org theOrg = (Org)findAncestorWithClass(this,Org.class);
			theOrg.setName(name);
		}
		catch (Exception e) { 
			log.error("Can't find enclosing Org for name tag ", e); 
			throw new JspTagException("Error: Can't find enclosing Org for name tag "); 
		}
	}
}
