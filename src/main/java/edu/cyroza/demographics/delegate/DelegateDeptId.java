/*
 * Nested JSP tag that exposes the department id of the nearest enclosing Delegate tag. It prints
 * that id on start unless commitNeeded is set, and it forwards get and set calls to that ancestor.
 */
package edu.cyroza.demographics.delegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateDeptId extends DemographicsTagLibTagSupport
{ 
	private static final Log log = LogFactory.getLog(DelegateDeptId.class);
	
	public int doStartTag() throws JspException
	{
		try {
            Delegate theDelegate = (Delegate)findAncestorWithClass(this,Delegate.class);
			// A missing ancestor leaves theDelegate null; the exception this raises is turned into
			// a JspTagException below.
			if (!theDelegate.commitNeeded)
    		  pageContext.getOut().print(theDelegate.getDeptId());
		    return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing Delegate for deptId tag ", e);
			throw new JspTagException("Error: Can't find enclosing Delegate for deptId tag ");
		}
	}

	public int getDeptId()
		throws JspTagException
	{
		try {
		    Delegate theDelegate = (Delegate)findAncestorWithClass(this,Delegate.class);
			return theDelegate.getDeptId();
		} 
		catch (Exception e){
			log.error(" Can't find enclosing Delegate for deptId tag ", e);
			throw new JspTagException("Error: Can't find enclosing Delegate for deptId tag ");
		}
	}

	/**
	 * Changes the ancestor's deptId directly; nothing is kept on this tag.
	 */
	public void setDeptId(int newValue)
		throws JspTagException
	{
		try {
            Delegate theDelegate = (Delegate)findAncestorWithClass(this,Delegate.class);
			theDelegate.setDeptId(newValue);
			return;
		} 
		catch (Exception e){
			log.error("Can't find enclosing Delegate for deptId tag ", e);
			throw new JspTagException("Error: Can't find enclosing Delegate for deptId tag ");
		}
	}

}
