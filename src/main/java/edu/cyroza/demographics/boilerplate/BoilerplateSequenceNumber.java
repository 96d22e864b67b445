package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Prints or sets the enclosing Boilerplate's sequenceNumber; nothing is stored on this tag.
 */
public class BoilerplateSequenceNumber extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(BoilerplateSequenceNumber.class);

  public BoilerplateSequenceNumber()
  {
    super();
  }

  public int doStartTag() throws JspException
  {
    // Without an enclosing Boilerplate the lookup returns null and the field read throws. The
    // catch turns that, and any write error, into a JspTagException.
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // if there has been no problem discovered ...
      if (!theBoilerplate.commitNeeded)
      {
        // print the value of the sequenceNumber property
        pageContext.getOut().print(theBoilerplate.getSequenceNumber());
      }
    }
    catch (Exception e)
    {
      // report the error
      log.error("Can't find enclosing Boilerplate for sequenceNumber tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for sequenceNumber tag ");
    }
    // no body so skip the tag body
    return SKIP_BODY;
  }

  /**
   * The int return cannot signal a missing ancestor by its value; that is reported only through
   * the exception.
   */
  public int getSequenceNumber() throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // retrieve and return the value of the Boilerplate's sequenceNumber property
      return theBoilerplate.getSequenceNumber();
    }
    catch (Exception e)
    {
      // report any error
      log.error(" Can't find enclosing Boilerplate for sequenceNumber tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for sequenceNumber tag ");
    }
  }

  /**
   * Changes the ancestor's value, which later tags under that Boilerplate will print.
   */
  public void setSequenceNumber(int sequenceNumber) throws JspTagException
  {
    try
    {
      // Find the enclosing Boilerplate tag
      Boilerplate theBoilerplate = (Boilerplate)
          findAncestorWithClass(this, Boilerplate.class);
      // set the value of the Boilerplate's sequenceNumber property
      theBoilerplate.setSequenceNumber(sequenceNumber);
    }
    catch (Exception e)
    {
      // report any error
      log.error("Can't find enclosing Boilerplate for sequenceNumber tag ", e);
      throw new JspTagException("Error: Can't find enclosing Boilerplate for sequenceNumber tag ");
    }
  }
}
