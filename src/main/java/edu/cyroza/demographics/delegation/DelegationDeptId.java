/*
 * A child tag that prints the deptId of the nearest enclosing Delegation tag, and reads or writes
 * that deptId through its getter and setter.
 */
package edu.cyroza.demographics.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegationDeptId extends DemographicsTagLibTagSupport {

 /**
  * logging and debugging
  *
  */
 private static final Log log = LogFactory.getLog(DelegationDeptId.class);

 /**
  * Tag boundary methods for DelegationDeptId
  *
  */

 // begin doStartTag
 public int doStartTag() throws JspException {
  try {
   Delegation theDelegation = (Delegation) findAncestorWithClass(this, Delegation.class);
   // Printing is skipped while the parent has commitNeeded set. A missing parent yields null, and
   // the exception is rethrown as a JspTagException.
   if (theDelegation.commitNeeded == false) {
    pageContext.getOut().print(theDelegation.getDeptId());
   }
   return SKIP_BODY;
  } catch (Exception e) {
   log.error("Can't find enclosing Delegation for deptId tag ", e);
   throw new JspTagException("Error: Can't find enclosing Delegation for deptId tag ");
  }
 } // end doStartTag

 /**
  * Getter and setter methods for DelegationDeptId
  *
  */
 public int getDeptId() throws JspTagException {
  try {
   Delegation theDelegation = (Delegation) findAncestorWithClass(this, Delegation.class);
   return theDelegation.getDeptId();
  } catch (Exception e) {
   log.error(" Can't find enclosing Delegation for deptId tag ", e);
   throw new JspTagException("Error: Can't find enclosing Delegation for deptId tag ");
  }
 }

 /**
  * Sets the deptId on the enclosing Delegation itself, so its later database statements use the
  * new key.
  */
 public void setDeptId(int deptId) throws JspTagException {
  try {
   Delegation theDelegation = (Delegation) findAncestorWithClass(this, Delegation.class);
   theDelegation.setDeptId(deptId);
  } catch (Exception e) {
   log.error("Can't find enclosing Delegation for deptId tag ", e);
   throw new JspTagException("Error: Can't find enclosing Delegation for deptId tag ");
  }
 }

} // end DelegationDeptId
