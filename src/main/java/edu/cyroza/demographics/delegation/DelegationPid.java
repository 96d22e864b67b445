/*
 * Reads or writes the pid of the nearest enclosing Delegation tag. doStartTag prints that pid
 * unless the Delegation has commitNeeded set, and getPid and setPid pass through to the
 * Delegation. With no enclosing Delegation, the resulting exception is logged and rethrown as
 * JspTagException.
 */
package edu.cyroza.demographics.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @jsp.tag name="DelegationPid" body-content="JSP" display-name="" description="" import-class="edu.cyroza.demographics.delegation.* "
 */
public class DelegationPid extends DemographicsTagLibTagSupport
{
  private static final Log log = LogFactory.getLog( DelegationPid.class );
  
  public int doStartTag() throws JspException
  {
    try
    {
      Delegation theDelegation = (Delegation)findAncestorWithClass( this , Delegation.class );
      // Prints only when commitNeeded is false, otherwise it writes nothing; the body is skipped
      // either way.
      if ( ! theDelegation.commitNeeded )
      {
	      pageContext.getOut().print( theDelegation.getPid() );
      }
      return SKIP_BODY;
    }
    catch ( Exception e )
    {
      log.error( "Can't find enclosing Delegation for pid tag " , e );
      throw new JspTagException( "Error: Can't find enclosing Delegation for pid tag " );
    }
  }


  /**
   * @jsp.attribute required="false"  rtexprvalue="true" description="pid" alias="pid"
   */
  public int getPid() throws JspTagException
  {
    try
    {
      Delegation theDelegation = (Delegation)findAncestorWithClass( this , Delegation.class );
      return theDelegation.getPid();
    }
    catch ( Exception e )
    {
      log.error( " Can't find enclosing Delegation for pid tag " , e );
      throw new JspTagException( "Error: Can't find enclosing Delegation for pid tag " );
    }
  }
  public void setPid( int pid ) throws JspTagException
  {
    try
    {
      Delegation theDelegation = (Delegation)findAncestorWithClass( this , Delegation.class );
      // Setting this attribute changes the pid held by the enclosing Delegation itself.
      theDelegation.setPid(pid);
    }
    catch ( Exception e )
    {
      log.error( "Can't find enclosing Delegation for pid tag " , e );
      throw new JspTagException( "Error: Can't find enclosing Delegation for pid tag " );
    }
  }

}
