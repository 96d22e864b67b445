/*
 * Child tag that reads or writes the core id of the nearest enclosing Boilerplate. Used as a tag,
 * it prints that id unless the ancestor has pending setter changes. The getter and setter forward
 * to the same ancestor.
 */
package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BoilerplateCoreId extends DemographicsTagLibTagSupport
{

	/** Class variables **/
	private static final Log log = LogFactory
			.getLog(BoilerplateCoreId.class);

	/** Class constructors **/
	public BoilerplateCoreId()
	{

	}

	/** Class methods **/
	public int doStartTag() throws JspException
	{
		try
		{
			Boilerplate theBoilerplate = (Boilerplate) findAncestorWithClass(this,
				Boilerplate.class);
			// Nothing is printed while the ancestor has unsaved setter changes, matching the empty
			// text its getters give in that state.
			if (!theBoilerplate.commitNeeded)
			{
				this.pageContext.getOut().print(theBoilerplate.getCoreId());
			}
			return SKIP_BODY;
		}
		catch (Exception e)
		{
			// A missing ancestor surfaces as a NullPointerException, which this catch reports as a
			// JspTagException.
			log.error("Can't find enclosing Boilerplate for " + "coreId tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing Boilerplate for "
							+ "coreId tag ");
		}
	}

	public int getCoreId() throws JspTagException
	{
		try
		{
			Boilerplate theBoilerplate = (Boilerplate) findAncestorWithClass(this,
				Boilerplate.class);
			return theBoilerplate.getCoreId();
		}
		catch (Exception e)
		{
			log.error(" Can't find enclosing Boilerplate for " + "coreId tag ",
					e);
			throw new JspTagException(
					"Error: Can't find enclosing Boilerplate for "
							+ "coreId tag ");
		}
	}

	public void setCoreId(int coreId) throws JspTagException
	{
		try
		{
			Boilerplate theBoilerplate = (Boilerplate) findAncestorWithClass(this,
				Boilerplate.class);
			// Changes the ancestor's key, which that Boilerplate's doEndTag then uses in its where
			// clause. Unlike the data setters, it does not mark the row dirty.
			theBoilerplate.setCoreId(coreId);
			return ;
		}
		catch (Exception e)
		{
			log.error("Can't find enclosing Boilerplate for " + "coreId tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing Boilerplate for "
							+ "coreId tag ");
		}
	}

}
