/*
 * Deletes rows from demographics.delegation that match keys from enclosing Delegate and Person
 * tags or from attributes. The SQL gets one condition for each non-zero key, and the parameters
 * are bound in the same order, so a zero key matches any value. All work happens in doStartTag,
 * which skips the body; doEndTag only resets fields so the instance can be reused.
 */
package edu.cyroza.demographics.delegation;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.delegate.Delegate;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegationDeleter extends DemographicsTagLibBodyTagSupport {

 /**
  * Instance variables for DelegationDeleter
  *
  */
 int deptId = 0;
 int delegateId = 0;
 int pid = 0;

 /**
  * Parent entities for DelegationDeleter
  *
  */
 Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

 /**
  * logging and debugging
  *
  */

 private static final Log log = LogFactory.getLog(DelegationDeleter.class);

 /**
  * Slots for DelegationDeleter
  *
  */

ResultSet rs = null;
String var = null;
int rsCount = 0;
 /**
  * Tag boundary methods for DelegationDeleter
  *
  */
 public int doStartTag() throws JspException {
  Delegate theDelegate = (Delegate) findAncestorWithClass(this, Delegate.class);
  if (theDelegate != null) {
   parentEntities.addElement(theDelegate);
  } 
  Person thePerson = (Person) findAncestorWithClass(this, Person.class);
  if (thePerson != null) {
   parentEntities.addElement(thePerson);
  } 
  // Keys supplied by enclosing tags override any values set by attribute.
  if (theDelegate != null) {
   deptId = theDelegate.getDeptId();
   delegateId = theDelegate.getDelegateId();
  }
  if (thePerson != null) {
   pid = thePerson.getPid();
  }

  PreparedStatement stat = null;
  try {
   int webapp_keySeq = 1;

   // The clause "1=1" lets each optional condition begin with "and". When all three keys are 0 no
   // condition is added and every row of the table is deleted.
   stat = getConnection().prepareStatement("DELETE from demographics.delegation where 1=1" 
       + (deptId == 0 ? "" :  " and dept_id = ? ")
       + (delegateId == 0 ? "" :  " and delegate_id = ? ")
       + (pid == 0 ? "" :  " and pid = ? ")
    );
   
   // Binding follows the clause order; for example, deptId 0, delegateId 5 and pid 9 bind 5 to
   // index 1 and 9 to index 2.
   if (deptId != 0) {
    stat.setInt(webapp_keySeq++, deptId);
   }
   if (delegateId != 0) {
    stat.setInt(webapp_keySeq++, delegateId);
   }
   if (pid != 0) {
    stat.setInt(webapp_keySeq++, pid);
   }
   
   stat.execute();
   webapp_keySeq = 1;
   
  } catch (SQLException e) {
   log.error("JDBC error generating Delegation deleter", e);
   // State is cleared here because the exception skips the normal end-tag path.
   clearServiceState();
   throw new JspTagException("Error: JDBC error generating Delegation deleter");
  } finally {
   freeConnection();
  }
  // The body is never evaluated, since the delete has already run.
  return SKIP_BODY;
 } // end doStartTag

 @Override
 public int doEndTag() throws JspException {
  // Resets the keys, parent list, var and result fields for the next use of this instance.
  clearServiceState();
  return super.doEndTag();
 } // end doEndTag

 

 /**
  * Service methods for DelegationDeleter
  *
  */

 private void clearServiceState() {
  deptId = 0;
  delegateId = 0;
  pid = 0;
  parentEntities = new Vector<DemographicsTagLibTagSupport>();

  rs = null;
  var = null;
  rsCount = 0;
 }

 public String getVar() {
  return var;
 }
 
 public void setVar(String var) {
  this.var = var;
 }
 public int getDeptId() {
  return deptId;
 }

 public void setDeptId(int deptId) {
  this.deptId = deptId;
 }
 public int getActualDeptId() {
  return deptId;
 }
 public int getDelegateId() {
  return delegateId;
 }
 
 public void setDelegateId(int delegateId) {
  this.delegateId = delegateId;
 }
 public int getActualDelegateId() {
  return delegateId;
 }
 public int getPid() {
  return pid;
 }
 
 public void setPid(int pid) {
  this.pid = pid;
 }
 public int getActualPid() {
  return pid;
 }
} // end DelegationDeleter
