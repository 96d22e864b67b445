package edu.cyroza.demographics.core;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Provides a handle to the coreId of Core */ 
/** @jsp.tag name="coreCoreId" body-content="empty" */
public class CoreCoreId extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog(CoreCoreId.class);

  /**
   * Prints the enclosing Core's coreId. Nothing is printed while that Core has commitNeeded set.
   */
  public int doStartTag() throws JspException
  {
    try
    {
      // This is null outside a Core, and the exception that follows is reported as a missing
      // enclosing Core.
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      if(theCore.commitNeeded)
      return SKIP_BODY;
      
      pageContext.getOut().print(theCore.getCoreId());
    }
    catch(Exception e)
    {
      log.error("Can't find enclosing Core for coreId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for coreId tag ");
    }
    return SKIP_BODY;
  }
  
  /** @jsp.attribute description="Convenience method for getting the coreId attribute from the enclosing core" required="false" type="int" rtexprvalue="true" */
  public int getCoreId() throws JspTagException
  {
    try {
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      return theCore.getCoreId();
    }
    catch(Exception e)
    {
      log.error(" Can't find enclosing Core for coreId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for coreId tag ");
    }
  }
     
  /** @jsp.attribute description="Convenience method for setting the coreId attribute in the enclosing core" required="false" rtexprvalue="true" */
  public void setCoreId(int coreId) throws JspTagException
  {
    // Writes straight through to the enclosing Core, since this tag keeps no coreId of its own.
    try {
      Core theCore = (Core)findAncestorWithClass(this, Core.class );
      theCore.setCoreId(coreId);
    }
    catch(Exception e)
    {
      log.error("Can't find enclosing Core for coreId tag ",e);
      throw new JspTagException("Error: Can't find enclosing Core for coreId tag ");
    }
  }
  
   
}
