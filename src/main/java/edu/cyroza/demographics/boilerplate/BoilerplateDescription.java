/*
 * Child tag that reads or writes the description of the nearest enclosing Boilerplate. Used as a
 * tag, it prints the description unless the ancestor has pending setter changes. The getter and
 * setter forward to the same ancestor.
 */
package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BoilerplateDescription extends DemographicsTagLibTagSupport
{

	/** Class variables **/
	private static final Log log = LogFactory
			.getLog(BoilerplateDescription.class);

	/** Class constructors **/
	public BoilerplateDescription()
	{

	}

	/** Class methods **/
	public int doStartTag() throws JspException
	{
		try
		{
			Boilerplate theBoilerplate = (Boilerplate) findAncestorWithClass(this,
				Boilerplate.class);
			// Skipped while the ancestor has unsaved changes; in that state its getter would
			// return an empty string anyway.
			if (!theBoilerplate.commitNeeded)
			{
				this.pageContext.getOut().print(theBoilerplate.getDescription());
			}
			return SKIP_BODY;
		}
		catch (Exception e)
		{
			// A null ancestor raises a NullPointerException, which this catch turns into a
			// JspTagException.
			log.error("Can't find enclosing Boilerplate for "
					+ "description tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing Boilerplate for "
							+ "description tag ");
		}
	}

	public String getDescription() throws JspTagException
	{
		try
		{
			Boilerplate theBoilerplate = (Boilerplate) findAncestorWithClass(this,
				Boilerplate.class);
			return theBoilerplate.getDescription();
		}
		catch (Exception e)
		{
			log.error(" Can't find enclosing Boilerplate for "
					+ "description tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing Boilerplate for "
							+ "description tag ");
		}
	}

	public void setDescription(String description) throws JspTagException
	{
		try
		{
			Boilerplate theBoilerplate = (Boilerplate) findAncestorWithClass(this,
				Boilerplate.class);
			// Goes through the ancestor's setter, so the new text marks the row dirty and is
			// written to the database when that Boilerplate's end tag runs.
			theBoilerplate.setDescription(description);
			return ;
		}
		catch (Exception e)
		{
			log.error("Can't find enclosing Boilerplate for "
					+ "description tag ", e);
			throw new JspTagException(
					"Error: Can't find enclosing Boilerplate for "
							+ "description tag ");
		}
	}

}
