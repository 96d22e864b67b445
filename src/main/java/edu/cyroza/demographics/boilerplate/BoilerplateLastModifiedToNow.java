package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stamps the enclosing Boilerplate's lastModified with the current time; it prints nothing.
 */
public class BoilerplateLastModifiedToNow extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(BoilerplateLastModifiedToNow.class);

  public BoilerplateLastModifiedToNow()
  {
    super();
  }

  public int doStartTag() throws JspException
  {
    // Unlike the printing tags, this does not check commitNeeded, so the stamp is set whenever the
    // tag runs. A missing Boilerplate shows up as a null dereference caught below.
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // set the Boilerplate's lastModified property to now
      theBoilerplate.setLastModifiedToNow();
    }
    catch (Exception e)
    {
      // report any error
      log.error(" Can't find enclosing Boilerplate for lastModified tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for lastModified tag ");
    }
    // no body so skip the tag body
    return SKIP_BODY;
  }

  public Date getLastModified() throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // retrieve and return the value of the Boilerplate's lastModified property
      return theBoilerplate.getLastModified();
    }
    catch (Exception e)
    {
      // report any error
      log.error("Can't find enclosing Boilerplate for lastModified tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for lastModified tag ");
    }
  }

  /**
   * Takes no argument: any call sets the time to now, not to a supplied value.
   */
  public void setLastModified() throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // set the value of the Boilerplate's lastModified property
      theBoilerplate.setLastModifiedToNow();
    }
    catch (Exception e)
    {
      // report any error
      log.error("Can't find enclosing Boilerplate for lastModified tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for lastModified tag ");
    }
  }
}
