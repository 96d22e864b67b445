package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag that prints or sets the updatedBy value held on the enclosing Boilerplate; it keeps no state
 * of its own.
 */
public class BoilerplateUpdatedBy extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(BoilerplateUpdatedBy.class);

  public BoilerplateUpdatedBy()
  {
    super();
  }

  public int doStartTag() throws JspException
  {
    // A missing enclosing Boilerplate gives null from findAncestorWithClass and the commitNeeded
    // read throws. That, and any print error, becomes the JspTagException below. When commitNeeded
    // is true nothing is printed.
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // if there has been no problem discovered ...
      if (!theBoilerplate.commitNeeded)
      {
        // print the value of the updatedBy property
        pageContext.getOut().print(theBoilerplate.getUpdatedBy());
      }
    }
    catch (Exception e)
    {
      // report the error
      log.error("Can't find enclosing Boilerplate for updatedBy tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for updatedBy tag ");
    }
    // no body so skip the tag body
    return SKIP_BODY;
  }

  public String getUpdatedBy() throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // retrieve and return the value of the Boilerplate's updatedBy property
      return theBoilerplate.getUpdatedBy();
    }
    catch (Exception e)
    {
      // report any error
      log.error(" Can't find enclosing Boilerplate for updatedBy tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for updatedBy tag ");
    }
  }

  /**
   * Writes through to the ancestor, so later sibling tags under the same Boilerplate see the new
   * value.
   */
  public void setUpdatedBy(String updatedBy) throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // set the value of the Boilerplate's updatedBy property
      theBoilerplate.setUpdatedBy(updatedBy);
    }
    catch (Exception e)
    {
      // report any error
      log.error("Can't find enclosing Boilerplate for updatedBy tag ", e);

      throw new JspTagException("Error: Can't find enclosing Boilerplate for updatedBy tag ");
    }
  }
}
