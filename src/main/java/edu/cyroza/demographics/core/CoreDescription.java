package edu.cyroza.demographics.core;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Provides a handle to the description of Core */ 
/** @jsp.tag name="coreDescription" body-content="empty" */
public class CoreDescription extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(CoreDescription.class);

  /**
   * Prints the enclosing Core's description. Nothing is printed while that Core still has
   * commitNeeded set.
   */
  public int doStartTag() throws JspException
  {
    try
    {
      // This is null when the tag is not inside a Core; the exception that follows is reported as
      // a missing enclosing Core.
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      if(theCore.commitNeeded)
      return SKIP_BODY;
      
      pageContext.getOut().print(theCore.getDescription());
    }
    catch(Exception e)
    {
      log.error("Can't find enclosing Core for description tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for description tag ");
    }
    return SKIP_BODY;
  }
  
  /** @jsp.attribute description="Convenience method for getting the description attribute from the enclosing core" required="false" type="java.lang.String" rtexprvalue="true" */
  public String getDescription() throws JspTagException
  {
    try {
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      return theCore.getDescription();
    }
    catch(Exception e)
    {
      log.error(" Can't find enclosing Core for description tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for description tag ");
    }
  }
     
  /** @jsp.attribute description="Convenience method for setting the description attribute in the enclosing core" required="false" rtexprvalue="true" */
  public void setDescription(String description) throws JspTagException
  {
    try {
      // The value is set on the enclosing Core; this tag stores no description itself.
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      theCore.setDescription(description);
    }
    catch(Exception e)
    {
      log.error("Can't find enclosing Core for description tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for description tag ");
    }
  }
  
   
}
