/*
 * Nested JSP tag that exposes the delegate id of the nearest enclosing Delegate tag. On start it
 * prints that id to the page unless the Delegate has commitNeeded set, and its getter and setter
 * read and write the id on that ancestor.
 */
package edu.cyroza.demographics.delegate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegateDelegateId extends DemographicsTagLibTagSupport
{ 
	private static final Log log = LogFactory.getLog(DelegateDelegateId.class);
	
	public int doStartTag() throws JspException
	{
		try {
            Delegate theDelegate = (Delegate)findAncestorWithClass(this,Delegate.class);
			// With no enclosing Delegate the lookup yields null, and the exception this raises is
			// logged and rethrown as JspTagException.
			if (!theDelegate.commitNeeded)
    		  pageContext.getOut().print(theDelegate.getDelegateId());
		    return SKIP_BODY;
		} catch (Exception e) {
			log.error("Can't find enclosing Delegate for delegateId tag ", e);
			throw new JspTagException("Error: Can't find enclosing Delegate for delegateId tag ");
		}
	}

	public int getDelegateId()
		throws JspTagException
	{
		try {
		    Delegate theDelegate = (Delegate)findAncestorWithClass(this,Delegate.class);
			return theDelegate.getDelegateId();
		} 
		catch (Exception e){
			log.error(" Can't find enclosing Delegate for delegateId tag ", e);
			throw new JspTagException("Error: Can't find enclosing Delegate for delegateId tag ");
		}
	}

	/**
	 * Writes through to the ancestor, so later tags and the Delegate's end-of-tag work see the new
	 * value.
	 */
	public void setDelegateId(int newValue)
		throws JspTagException
	{
		try {
            Delegate theDelegate = (Delegate)findAncestorWithClass(this,Delegate.class);
			theDelegate.setDelegateId(newValue);
			return;
		} 
		catch (Exception e){
			log.error("Can't find enclosing Delegate for delegateId tag ", e);
			throw new JspTagException("Error: Can't find enclosing Delegate for delegateId tag ");
		}
	}

}
