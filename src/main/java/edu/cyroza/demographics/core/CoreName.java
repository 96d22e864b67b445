package edu.cyroza.demographics.core;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Provides a handle to the name of Core */ 
/** @jsp.tag name="coreName" body-content="empty" */
public class CoreName extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(CoreName.class);

  /**
   * Prints the enclosing Core's name. Output is suppressed while that Core has commitNeeded set.
   */
  public int doStartTag() throws JspException
  {
    try
    {
      // Outside a Core this lookup yields null, and the resulting exception is reported as a
      // missing enclosing Core.
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      if(theCore.commitNeeded)
      return SKIP_BODY;
      
      pageContext.getOut().print(theCore.getName());
    }
    catch(Exception e)
    {
      log.error("Can't find enclosing Core for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for name tag ");
    }
    return SKIP_BODY;
  }
  
  /** @jsp.attribute description="Convenience method for getting the name attribute from the enclosing core" required="false" type="java.lang.String" rtexprvalue="true" */
  public String getName() throws JspTagException
  {
    try {
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      return theCore.getName();
    }
    catch(Exception e)
    {
      log.error(" Can't find enclosing Core for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for name tag ");
    }
  }
     
  /** @jsp.attribute description="Convenience method for setting the name attribute in the enclosing core" required="false" rtexprvalue="true" */
  public void setName(String name) throws JspTagException
  {
    try {
      // Delegates to the enclosing Core, which holds the name value.
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      theCore.setName(name);
    }
    catch(Exception e)
    {
      log.error("Can't find enclosing Core for name tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for name tag ");
    }
  }
  
   
}
