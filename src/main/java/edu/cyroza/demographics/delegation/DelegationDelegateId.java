/*
 * A child tag that prints the delegateId of the nearest enclosing Delegation tag, and lets the
 * page read or change that value through its getter and setter.
 */
package edu.cyroza.demographics.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegationDelegateId extends DemographicsTagLibTagSupport {

 /**
  * logging and debugging
  *
  */
 private static final Log log = LogFactory.getLog(DelegationDelegateId.class);

 /**
  * Tag boundary methods for DelegationDelegateId
  *
  */

 // begin doStartTag
 public int doStartTag() throws JspException {
  try {
   Delegation theDelegation = (Delegation) findAncestorWithClass(this, Delegation.class);
   // Nothing is printed while the parent has commitNeeded set. With no enclosing Delegation the
   // ancestor is null, and the exception is turned into a JspTagException at 371.
   if (theDelegation.commitNeeded == false) {
    pageContext.getOut().print(theDelegation.getDelegateId());
   }
   return SKIP_BODY;
  } catch (Exception e) {
   log.error("Can't find enclosing Delegation for delegateId tag ", e);
   throw new JspTagException("Error: Can't find enclosing Delegation for delegateId tag ");
  }
 } // end doStartTag

 /**
  * Getter and setter methods for DelegationDelegateId
  *
  */
 public int getDelegateId() throws JspTagException {
  try {
   // Reads the parent's field on each call, so the result reflects any change made since the
   // parent's doStartTag.
   Delegation theDelegation = (Delegation) findAncestorWithClass(this, Delegation.class);
   return theDelegation.getDelegateId();
  } catch (Exception e) {
   log.error(" Can't find enclosing Delegation for delegateId tag ", e);
   throw new JspTagException("Error: Can't find enclosing Delegation for delegateId tag ");
  }
 }

 /**
  * Writes into the enclosing Delegation's field rather than keeping a local copy.
  */
 public void setDelegateId(int delegateId) throws JspTagException {
  try {
   Delegation theDelegation = (Delegation) findAncestorWithClass(this, Delegation.class);
   theDelegation.setDelegateId(delegateId);
  } catch (Exception e) {
   log.error("Can't find enclosing Delegation for delegateId tag ", e);
   throw new JspTagException("Error: Can't find enclosing Delegation for delegateId tag ");
  }
 }

} // end DelegationDelegateId
