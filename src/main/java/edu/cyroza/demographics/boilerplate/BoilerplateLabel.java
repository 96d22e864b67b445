package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag that prints or sets the label of the enclosing Boilerplate tag. All state lives on that
 * ancestor and none on this tag.
 */
public class BoilerplateLabel extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(BoilerplateLabel.class);

  public BoilerplateLabel()
  {
    super();
  }

  public int doStartTag() throws JspException
  {
    // With no enclosing Boilerplate, findAncestorWithClass returns null and reading commitNeeded
    // throws. That, and any error from printing, ends in the JspTagException below. When
    // commitNeeded is true nothing is printed.
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // if there has been no problem discovered ...
      if (!theBoilerplate.commitNeeded)
      {
        // print the value of the label property
        pageContext.getOut().print(theBoilerplate.getLabel());
      }
    }
    catch (Exception e)
    {
      // report the error
      log.error("Can't find enclosing Boilerplate for label tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for label tag ");
    }
    // no body so skip the tag body
    return SKIP_BODY;
  }

  public String getLabel() throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // retrieve and return the value of the Boilerplate's label property
      return theBoilerplate.getLabel();
    }
    catch (Exception e)
    {
      // report any error
      log.error(" Can't find enclosing Boilerplate for label tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for label tag ");
    }
  }

  /**
   * Writes straight through to the enclosing Boilerplate, so every sibling tag under the same
   * ancestor sees the new label.
   */
  public void setLabel(String label) throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // set the value of the Boilerplate's label property
      theBoilerplate.setLabel(label);
    }
    catch (Exception e)
    {
      // report any error
      log.error("Can't find enclosing Boilerplate for label tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for label tag ");
    }
  }
}
