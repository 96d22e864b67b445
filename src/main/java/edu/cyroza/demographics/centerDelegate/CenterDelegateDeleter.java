/*
 * Deletes rows from demographics.center_delegate as a JSP tag. doStartTag gathers key values from
 * enclosing Center and CenterPerson tags and from any centerDelegateId attribute. It builds a
 * DELETE with one condition for each non-zero key, binds those keys in the same order, runs it and
 * skips the body. The connection is released in finally, and clearServiceState sets the keys back
 * to zero on failure and in doEndTag, so a reused handler does not carry old keys.
 */
package edu.cyroza.demographics.centerDelegate;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.center.Center;
import edu.cyroza.demographics.centerPerson.CenterPerson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterDelegateDeleter extends DemographicsTagLibBodyTagSupport  {
int centerDelegateId = 0;
int pid = 0;
int centerId = 0;
Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
private static final Log log = LogFactory.getLog(CenterDelegateDeleter.class);
ResultSet rs = null;
String var = null;
int rsCount = 0;
public int doStartTag() throws JspException {
// this is for enclosing Center tags
Center theCenter = (Center) findAncestorWithClass(this, Center.class);
if (theCenter != null) {
parentEntities.addElement(theCenter);
}
// this is for enclosing CenterPerson tags
CenterPerson theCenterPerson = (CenterPerson) findAncestorWithClass(this, CenterPerson.class);
if (theCenterPerson != null) {
parentEntities.addElement(theCenterPerson);
}
if (theCenter != null) { centerId = theCenter.getCenterId(); }
// A CenterPerson ancestor sets both pid and centerId. Because this check runs after the Center
// check, its centerId wins when both tags enclose this one.
if (theCenterPerson != null) { pid = theCenterPerson.getPid(); centerId = theCenterPerson.getCenterId(); }
// The 1=1 lets each optional condition start with and, and a key left at 0 adds no condition. With
// centerDelegateId 0, pid 7 and centerId 3, the SQL ends in where 1=1 and pid = ? and center_id =
// ?.
try (PreparedStatement stat = getConnection().prepareStatement("DELETE from demographics.center_delegate where 1=1" +
((centerDelegateId == 0) ? "" : " and center_delegate_id = ? ") +
((pid == 0) ? "" : " and pid = ? ") +
((centerId == 0) ? "" : " and center_id = ? ")
)) {
// Placeholders are numbered from 1 and filled in the order the conditions were appended, so in
// that example 7 binds to 1 and 3 to 2.
int webapp_keySeq = 1;
if (centerDelegateId != 0) { stat.setInt(webapp_keySeq++, centerDelegateId); }
if (pid != 0) { stat.setInt(webapp_keySeq++, pid); }
if (centerId != 0) { stat.setInt(webapp_keySeq++, centerId); }
stat.execute();
webapp_keySeq = 1;
} catch (SQLException e) {
log.error("JDBC error generating CenterDelegate deleter", e);
// Keys are reset here because doEndTag is not reached after doStartTag throws.
clearServiceState();
throw new JspTagException("Error: JDBC error generating CenterDelegate deleter");
} finally {
freeConnection();
}
return SKIP_BODY;
}
public int doEndTag() throws JspException {
clearServiceState();
return super.doEndTag();
}
private void clearServiceState() {
centerDelegateId = 0;
pid = 0;
centerId = 0;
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
public int getCenterDelegateId() {
return centerDelegateId;
}
public void setCenterDelegateId(int centerDelegateId) {
this.centerDelegateId = centerDelegateId;
}
public int getActualCenterDelegateId() {
return centerDelegateId;
}
}
