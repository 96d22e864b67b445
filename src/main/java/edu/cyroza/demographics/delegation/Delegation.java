/*
 * Binds one row of demographics.delegation, keyed by dept_id, delegate_id and pid, to a JSP tag
 * and its body. doStartTag takes the keys from an enclosing Delegate, Person or DelegationIterator
 * tag, or from attributes. It then looks up the matching row or inserts it, and publishes this tag
 * as a page attribute. Child tags reach the fields through findAncestorWithClass, and the static
 * *Value functions reach them through a thread-local set at start. doEndTag restores the page
 * attribute, updates the row when commitNeeded is set, and resets every field so the container can
 * reuse the instance.
 */
package edu.cyroza.demographics.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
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

public class Delegation extends DemographicsTagLibTagSupport {

 /**
  * Class variables for Delegation
  *
  */
 static ThreadLocal<Delegation> currentInstance = new ThreadLocal<Delegation>();

 /**
  * Instance variables for Delegation
  *
  */
 boolean commitNeeded = false;
 boolean newRecord = false;

 /**
  * logging and debugging
  *
  */
 private static final Log log = LogFactory.getLog(Delegation.class);

 /**
  * Parent entities for Delegation
  *
  */
 Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

 /**
  * Slots for Delegation
  *
  */
 int deptId = 0;
 int delegateId = 0;
 int pid = 0;
 private String var = null;
 
 /**
  * Tag boundary methods for Delegation
  *
  */
 
 /* field to cache a 'tag_delegation' attribute from another scope */
 private Delegation cachedDelegation = null;



 // begin doStartTag
 public int doStartTag() throws JspException {
  // Makes this tag visible to the static deptIdValue, delegateIdValue and pidValue functions on
  // this thread for as long as the body runs; doEndTag removes it.
  currentInstance.set(this);
  try {
   Delegate theDelegate = (Delegate) findAncestorWithClass(this, Delegate.class);
   if (theDelegate != null) {
    parentEntities.addElement(theDelegate);
   } 
   Person thePerson = (Person) findAncestorWithClass(this, Person.class);
   if (thePerson != null) {
    parentEntities.addElement(thePerson);
   } 
   // Keys from the Delegate and Person are copied before the iterator check, so an enclosing
   // DelegationIterator overrides all three at 86.
   if (theDelegate != null) {
    deptId = theDelegate.getDeptId();
    delegateId = theDelegate.getDelegateId();
   }
   if (thePerson != null) {
    pid = thePerson.getPid();
   }
   DelegationIterator theDelegationIterator = (DelegationIterator) findAncestorWithClass(this, DelegationIterator.class);
   if (theDelegationIterator != null) {
    deptId = theDelegationIterator.getDeptId();
    delegateId = theDelegationIterator.getDelegateId();
    pid = theDelegationIterator.getPid();
   }  
   // With no enclosing tag and no deptId attribute, a new id comes from Sequence and the row is
   // inserted with delegateId and pid as they stand, 0 unless set by attribute.
   if (theDelegationIterator == null && theDelegate == null && thePerson == null && deptId == 0) {
    deptId = Sequence.generateID();
    insertEntity();
   }
   else
   if (theDelegationIterator == null && theDelegate != null && thePerson == null) {
    boolean found = false;
    PreparedStatement stmt = null;
    
    stmt = getConnection().prepareStatement("select pid from demographics.delegation where dept_id = ? and delegate_id = ?");
    stmt.setInt(1, deptId);
    stmt.setInt(2, delegateId);
    findLoop: {
     for (ResultSet rs = stmt.executeQuery(); rs.next(); ) {
      if (pid == 0) {
       pid = rs.getInt(1);
      }
      found = true;
     } //end loop
    } //end find loop 
    stmt.close();
    stmt = null;
    if (!found) {
     insertEntity();
    }
   }
   else
   if (theDelegationIterator == null && theDelegate == null && thePerson != null) {
    boolean found = false;
    PreparedStatement stmt = null;
    
    stmt = getConnection().prepareStatement("select dept_id,delegate_id from demographics.delegation where pid = ?");
    stmt.setInt(1, pid);
    findLoop: {
     for (ResultSet rs = stmt.executeQuery(); rs.next(); ) {
      if (deptId == 0) {
       deptId = rs.getInt(1);
      }
      if (delegateId == 0) {
       delegateId = rs.getInt(2);
      }
      found = true;
     } //end loop
    } //end find loop 
    stmt.close();
    stmt = null;
    if (!found) {
     insertEntity();
    }
   }
   else
   {
    boolean found = false;
    PreparedStatement stmt = null;
    
    stmt = getConnection().prepareStatement("select 1 from demographics.delegation where dept_id = ? and delegate_id = ? and pid = ?");
    stmt.setInt(1, deptId);
    stmt.setInt(2, delegateId);
    stmt.setInt(3, pid);
    findLoop: {
     for (ResultSet rs = stmt.executeQuery(); rs.next(); ) {
      found = true;
     } //end loop
    } //end find loop 
    stmt.close();
    stmt = null;
    if (!found) {
     insertEntity();
    }
   }

  } catch (SQLException e) {
   log.error("JDBC error retrieving deptId " + deptId,e);
   throw new JspTagException("Error: JDBC error retrieving deptId " + deptId);
  } finally {
   // Runs after both success and a SQLException; insertEntity also frees the connection in its own
   // finally block.
   freeConnection();
  }
  /* make the current entity visible using the specified 'var' attribute or 'tag_delegation' */
  Delegation currentDelegation = (Delegation) pageContext.getAttribute("tag_delegation");
  
  // A Delegation already stored under tag_delegation, for example by an outer tag, is kept so that
  // doEndTag can put it back.
  if(currentDelegation != null) {
   /* cache the original value in cachedDelegation */
   cachedDelegation = currentDelegation;
  } 
  currentDelegation = this;

  // Stored under the var attribute if one was given, otherwise under tag_delegation.
  pageContext.setAttribute(var == null ? "tag_delegation" : var, currentDelegation);

  return EVAL_BODY_INCLUDE;
 } // end doStartTag

 @Override
 public int doEndTag() throws JspException {
  currentInstance.remove();
  // Puts back the cached outer entity if there is one; otherwise removes the attribute, so the
  // page no longer sees this tag after it ends.
  if(cachedDelegation != null) {
   pageContext.setAttribute(var == null ? "tag_delegation" : var, cachedDelegation);
   cachedDelegation = null;
  } else {
   pageContext.removeAttribute(var == null ? "tag_delegation" : var);
   cachedDelegation = null;
  }
  
  PreparedStatement stmt = null;  
  
  try {
   //write out the entity's bean properties if necessary  
   if (commitNeeded) {
    stmt = getConnection().prepareStatement("update demographics.delegation set where dept_id = ? and delegate_id = ? and pid = ?");
    stmt.setInt(1, deptId);
    stmt.setInt(2, delegateId);
    stmt.setInt(3, pid);
    stmt.executeUpdate();
    stmt.close();
    stmt = null;
   }
  } catch (SQLException e) {
   log.error("Error: IOException while writing to the user", e);
   throw new JspTagException("Error: IOException while writing to the user");
  } finally {
   /* clear local state to handle in container reuse/reentrance */
   clearServiceState();
   freeConnection();
  }
  return super.doEndTag();
 } // end doEndTag

 /**
  * Writes the current deptId, delegateId and pid as a new row, frees the connection in its finally
  * block, and rethrows any SQLException as a JspTagException.
  */
 public void insertEntity() throws JspException {
  PreparedStatement stmt = null;
  try { 
   stmt = getConnection().prepareStatement("insert into demographics.delegation(dept_id,delegate_id,pid) values (?,?,?)");
   stmt.setInt(1, deptId);
   stmt.setInt(2, delegateId);
   stmt.setInt(3, pid);
   stmt.executeUpdate();
   stmt.close();
   stmt = null;
  } catch (SQLException e) {
   log.error("Error: IOException while writing to the user", e);
   throw new JspTagException("Error: IOException while writing to the user");
  } finally {
   freeConnection();
  }
 }
 

 /**
  * Getter and setter methods for Delegation
  *
  */
 public int getDeptId() {
  return deptId;
 }
 
 public void setDeptId(int deptId) {
  this.deptId = deptId;
 }
 /**
  * Each getActual* method returns the same field as its plain getter.
  */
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
 public String getVar() {
  return var;
 }

 public void setVar(String var) {
  this.var = var;
 }

 public String getActualVar() {
  return var;
 }


 /**
  * Static getter methods for Delegation
  *
  */

 /**
  * deptIdValue
  */
 public static Integer deptIdValue() throws JspException {
  // Reads the Delegation set for this thread in doStartTag. Outside such a tag get() returns null,
  // and the resulting exception is rethrown as a JspTagException.
  try {
   return currentInstance.get().getDeptId();
  } catch (Exception e) {
   throw new JspTagException("Error in tag function deptIdValue()");
  }
 }
 /**
  * delegateIdValue
  */
 public static Integer delegateIdValue() throws JspException {
  try {
   return currentInstance.get().getDelegateId();
  } catch (Exception e) {
   throw new JspTagException("Error in tag function delegateIdValue()");
  }
 }
 /**
  * pidValue
  */
 public static Integer pidValue() throws JspException {
  try {
   return currentInstance.get().getPid();
  } catch (Exception e) {
   throw new JspTagException("Error in tag function pidValue()");
  }
 }

 


 /**
  * Service methods for Delegation
  *
  */

 /* clear service state */
 private void clearServiceState() {
  deptId = 0;
  delegateId = 0;
  pid = 0;
  newRecord = false;
  commitNeeded = false;
  // A new Vector is created so that a reused instance does not carry the previous run's parent
  // tags.
  parentEntities = new Vector<DemographicsTagLibTagSupport>(); 
  var = null;
 }

} // end Delegation
