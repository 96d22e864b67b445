/*
 * Walks center_delegate ids as a looping JSP tag and offers static count and existence checks on
 * the same table. doStartTag takes keys from enclosing Center and CenterPerson tags, runs a count
 * query and publishes the total. It then opens a second query for the ids and exposes the first
 * row. doAfterBody moves to each next row, and doEndTag closes the result set and statement,
 * resets state and frees the connection, so stat and rs stay open across all body passes.
 * useCenter and useCenterPerson add joined tables, while sortCriteria and limitCriteria shape
 * order and size.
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
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterDelegateIterator extends DemographicsTagLibBodyTagSupport  {
int centerDelegateId = 0;
int pid = 0;
int centerId = 0;
Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
private static final Log log = LogFactory.getLog(CenterDelegateIterator.class);
/**
 * Accepts a comma-separated list of names made of letters, digits, underscores and dots, each
 * optionally followed by asc or desc in any case. For example, "pid desc, center_id" matches, but
 * anything with a semicolon, quote or parenthesis does not.
 */
private static final Pattern SORT_CRITERIA_PATTERN = Pattern.compile("\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*");
PreparedStatement stat = null;
ResultSet rs = null;
String sortCriteria = null;
int limitCriteria = 0;
String var = null;
/**
 * 1-based position of the current row, stored under var each time a row is read.
 */
int rsCount = 0;
boolean useCenter = false;
boolean useCenterPerson = false;
/**
 * Creates a new iterator only to use its getConnection and freeConnection. centerId is parsed with
 * Integer.parseInt, so non-numeric text throws NumberFormatException, which the SQLException
 * handler does not catch. The count comes back as text, for example "4".
 */
public static String centerDelegateCountByCenter(String centerId)
throws JspTagException {
int count = 0;
CenterDelegateIterator theIterator = new CenterDelegateIterator();
try {
PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.center_delegate where 1=1 and center_id = ?");
stat.setInt(1, Integer.parseInt(centerId));
ResultSet crs = stat.executeQuery();
if (crs.next()) {
count = crs.getInt(1);
}
stat.close();
} catch (SQLException e) {
log.error("JDBC error generating CenterDelegate iterator", e);
throw new JspTagException("Error: JDBC error generating CenterDelegate iterator");
} finally {
theIterator.freeConnection();
}
return "" + count;
}
public static Boolean centerHasCenterDelegate(String centerId) 
throws JspTagException {
// True when the count text is anything other than "0".
return !(centerDelegateCountByCenter(centerId).equals("0"));
}
/**
 * Same pattern as centerDelegateCountByCenter, filtering on pid and then center_id, bound in that
 * order.
 */
public static String centerDelegateCountByCenterPerson(String pid, String centerId)
throws JspTagException {
int count = 0;
CenterDelegateIterator theIterator = new CenterDelegateIterator();
try {
PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.center_delegate where 1=1 and pid = ? and center_id = ?");
stat.setInt(1, Integer.parseInt(pid));
stat.setInt(2, Integer.parseInt(centerId));
ResultSet crs = stat.executeQuery();
if (crs.next()) {
count = crs.getInt(1);
}
stat.close();
} catch (SQLException e) {
log.error("JDBC error generating CenterDelegate iterator", e);
throw new JspTagException("Error: JDBC error generating CenterDelegate iterator");
} finally {
theIterator.freeConnection();
}
return "" + count;
}
public static Boolean centerPersonHasCenterDelegate(String pid, String centerId) 
throws JspTagException {
return !(centerDelegateCountByCenterPerson(pid,centerId).equals("0"));
}
/**
 * Returns a Boolean directly instead of count text: true when at least one row has this id.
 */
public static Boolean centerDelegateExists(String centerDelegateId) 
throws JspTagException {
int count = 0;
CenterDelegateIterator theIterator = new CenterDelegateIterator();
try {
PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.center_delegate where 1=1 and center_delegate_id = ?");
stat.setInt(1, Integer.parseInt(centerDelegateId));
ResultSet crs = stat.executeQuery();
if (crs.next()) {
count = crs.getInt(1);
}
stat.close();
} catch (SQLException e) {
log.error("JDBC error generating CenterDelegate iterator", e);
throw new JspTagException("Error: JDBC error generating CenterDelegate iterator");
} finally {
theIterator.freeConnection();
}
return count > 0;
}
/**
 * Takes centerId first, matching the clause order, so the arguments bind to parameters 1 and 2 as
 * given.
 */
public static Boolean centerCenterPersonExists(String centerId,String pid) 
throws JspTagException {
int count = 0;
CenterDelegateIterator theIterator = new CenterDelegateIterator();
try {
PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.center_delegate where 1=1 and center_id = ? and pid = ?");
stat.setInt(1, Integer.parseInt(centerId));
stat.setInt(2, Integer.parseInt(pid));
ResultSet crs = stat.executeQuery();
if (crs.next()) {
count = crs.getInt(1);
}
stat.close();
} catch (SQLException e) {
log.error("JDBC error generating CenterDelegate iterator", e);
throw new JspTagException("Error: JDBC error generating CenterDelegate iterator");
} finally {
theIterator.freeConnection();
}
return count > 0;
}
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
// As in the deleter, a CenterPerson ancestor overrides any centerId taken from a Center ancestor.
if (theCenterPerson != null) { pid = theCenterPerson.getPid(); centerId = theCenterPerson.getCenterId(); }
try {
int webapp_keySeq = 1;
// Uses the same FROM, join and key conditions as the id query below. Since count(*) yields a
// single row, the appended limit does not shrink the total, which counts every matching row.
stat = getConnection()
.prepareStatement("SELECT count(*) from " +
generateFromClause() +
" where 1=1" +
generateJoinCriteria() +
((centerId == 0) ? "" : " and center_delegate.center_id = ?") +
((pid == 0) ? "" : " and center_delegate.pid = ?") +
((centerId == 0) ? "" : " and center_delegate.center_id = ?") +
generateLimitCriteria()
);
// keySeq must advance in step with the clauses appended above. Reordering either side shifts every
// later parameter.
if (centerId != 0) { stat.setInt(webapp_keySeq++, centerId); }
if (pid != 0) { stat.setInt(webapp_keySeq++, pid); }
if (centerId != 0) { stat.setInt(webapp_keySeq++, centerId); }
rs = stat.executeQuery();
if (rs.next()) {
// Stored under var plus "Total"; for example, var "delegate" gives the attribute delegateTotal.
pageContext.setAttribute(var + "Total", rs.getInt(1));
}
stat.close();
// Reset so the second statement binds from parameter 1 again.
webapp_keySeq = 1;
stat = getConnection()
.prepareStatement("SELECT demographics.center_delegate.center_delegate_id from " +
generateFromClause() +
" where 1=1" +
generateJoinCriteria() +
((centerId == 0) ? "" : " and center_delegate.center_id = ?") +
((pid == 0) ? "" : " and center_delegate.pid = ?") +
((centerId == 0) ? "" : " and center_delegate.center_id = ?") +
" order by " + generateSortCriteria() +
generateLimitCriteria()
);
if (centerId != 0) { stat.setInt(webapp_keySeq++, centerId); }
if (pid != 0) { stat.setInt(webapp_keySeq++, pid); }
if (centerId != 0) { stat.setInt(webapp_keySeq++, centerId); }
rs = stat.executeQuery();
// The first row is used here, so doAfterBody starts from the second. With no rows the body is
// skipped, and doEndTag still closes rs and stat.
if (rs.next()) {
centerDelegateId = rs.getInt(1);
// var holds the row number, not the id; the id is read through getCenterDelegateId.
pageContext.setAttribute(var,
++rsCount);
} else {
return SKIP_BODY;
}
} catch (SQLException e) {
log.error("JDBC error generating CenterDelegate iterator: " + stat, e);
clearServiceState();
// The connection is freed here because doEndTag is not reached after doStartTag throws.
freeConnection();
throw new JspTagException("Error: JDBC error generating CenterDelegate iterator: " + stat);
}
return EVAL_BODY_INCLUDE;
}
/**
 * With only useCenterPerson set, this yields "demographics.center_delegate,
 * demographics.center_person".
 */
private String generateFromClause() {
StringBuffer theBuffer = new StringBuffer("demographics.center_delegate");
if (useCenter) { theBuffer.append(", demographics.center"); }
if (useCenterPerson) { theBuffer.append(", demographics.center_person"); }
return theBuffer.toString();
}
/**
 * Ties each joined table back to center_delegate. center_person is matched on both pid and
 * center_id, so a delegate joins only the person row for the same center.
 */
private String generateJoinCriteria() {
StringBuffer theBuffer = new StringBuffer();
if (useCenter) { theBuffer.append(" and center.center_id = center_delegate.center_id"); }
if (useCenterPerson) { theBuffer.append(" and center_person.pid = center_delegate.pid"); }
if (useCenterPerson) { theBuffer.append(" and center_person.center_id = center_delegate.center_id"); }
return theBuffer.toString();
}
/**
 * Falls back to center_delegate_id when sortCriteria is unset or fails the pattern. Only a list of
 * names with optional asc or desc reaches the order by clause.
 */
private String generateSortCriteria() {
if (sortCriteria != null && SORT_CRITERIA_PATTERN.matcher(sortCriteria).matches()) {
return sortCriteria;
} else {
if (sortCriteria != null) {
log.warn("Ignoring invalid sort criteria for CenterDelegate iterator");
}
return "center_delegate_id";
}
}
/**
 * Zero or negative means no limit; 25 yields " limit 25".
 */
private String generateLimitCriteria() {
if (limitCriteria > 0) {
return " limit " + limitCriteria;
} else {
return "";
}
}
/**
 * Runs after each body pass. The next row replaces centerDelegateId and bumps the counter, so the
 * third row sets var to 3; with no rows left, the loop ends.
 */
public int doAfterBody() throws JspTagException {
try {
if (rs.next()) {
centerDelegateId = rs.getInt(1);
pageContext.setAttribute(var,
++rsCount);
return EVAL_BODY_AGAIN;
} else {
return SKIP_BODY;
}
} catch (SQLException e) {
log.error("JDBC error iterating across CenterDelegate", e);
clearServiceState();
freeConnection();
throw new JspTagException("Error: JDBC error iterating across CenterDelegate");
}
}
public int doEndTag() throws JspTagException, JspException {
try {
// Closes the result set before its statement. This also runs when doStartTag found no rows, since
// both were opened there.
rs.close();
stat.close();
} catch (SQLException e) {
log.error("JDBC error ending CenterDelegate iterator", e);
throw new JspTagException("Error: JDBC error ending CenterDelegate iterator");
} finally {
clearServiceState();
freeConnection();
}
return super.doEndTag();
}
private void clearServiceState() {
centerDelegateId = 0;
pid = 0;
centerId = 0;
parentEntities = new Vector<DemographicsTagLibTagSupport>();
rs = null;
stat = null;
sortCriteria = null;
var = null;
rsCount = 0;
}
public String getSortCriteria() {
return sortCriteria;
}
public void setSortCriteria(String sortCriteria) {
this.sortCriteria = sortCriteria;
}
public int getLimitCriteria() {
return limitCriteria;
}
public void setLimitCriteria(int limitCriteria) {
this.limitCriteria = limitCriteria;
}
public String getVar() {
return var;
}
public void setVar(String var) {
this.var = var;
}
public boolean getUseCenter() {
return useCenter;
}
public void setUseCenter(boolean useCenter) {
this.useCenter = useCenter;
}
public boolean getUseCenterPerson() {
return useCenterPerson;
}
public void setUseCenterPerson(boolean useCenterPerson) {
this.useCenterPerson = useCenterPerson;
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
