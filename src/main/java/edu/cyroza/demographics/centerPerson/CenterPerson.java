/*
 * JSP tag handler that makes sure a demographics.center_person row linking a person id and a
 * center id exists, then exposes itself to the page body. doStartTag takes the keys from an
 * enclosing Person, Center or CenterPersonIterator tag, or from its own attributes. It chooses a
 * lookup query by which keys are known and inserts the row when none matches; a fresh pid comes
 * from Sequence when nothing is known. The tag registers itself in page scope and in a
 * thread-local read by the static EL functions, and doEndTag undoes both and resets its fields.
 */
package edu.cyroza.demographics.centerPerson;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.center.Center;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterPerson extends DemographicsTagLibTagSupport {

    /**
     * Holds the CenterPerson whose start tag ran most recently on this thread, so the static
     * pidValue and centerIdValue functions can reach it; doEndTag removes it.
     */
    static ThreadLocal<CenterPerson> currentInstance = new ThreadLocal<CenterPerson>();

    /**
     * Read by the CenterPersonPid and CenterPersonCenterId child tags, which print nothing while
     * it is true; clearServiceState resets it to false.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;

    private static final Log log = LogFactory.getLog(CenterPerson.class);
    /** collect parent datastructures */
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    /** database columns */
    int pid = 0;
    /**
     * Zero means unknown: the lookups in doStartTag fill pid or centerId from the table only while
     * that field is still zero.
     */
    int centerId = 0;
    /** optional scripting variable name */
    private String var = null;
    /** internal scripting variable for outer nested objects */
    private CenterPerson cachedCenterPerson = null;

    @Override
    public int doStartTag() throws JspException {

        // Set before any lookup so pidValue and centerIdValue resolve to this tag while its body
        // runs.
        currentInstance.set(this);

        try {
            // get enclosing Contexts
            Person thePerson = (Person) findAncestorWithClass(this, Person.class);
            if (thePerson != null) {
                parentEntities.addElement(thePerson);
            }

            Center theCenter = (Center) findAncestorWithClass(this, Center.class);
            if (theCenter != null) {
                parentEntities.addElement(theCenter);
            }

            // update required parent values from Contexts
            if (thePerson != null) {
                pid = thePerson.getPid();
            }
            if (theCenter != null) {
                centerId = theCenter.getCenterId();
            }

            // when iterating, the key values come from the enclosing iterator
            CenterPersonIterator theCenterPersonIterator = (CenterPersonIterator) findAncestorWithClass(this, CenterPersonIterator.class);
            // An enclosing iterator wins over Person and Center, because its keys overwrite any
            // copied above.
            if (theCenterPersonIterator != null) {
                pid = theCenterPersonIterator.getPid();
                centerId = theCenterPersonIterator.getCenterId();
            }


            // Nothing is known here: there is no context and no pid attribute, so a new pid is
            // drawn from Sequence and a row is inserted with whatever centerId holds, 0 unless set
            // as an attribute.
            if ((theCenterPersonIterator == null) && (thePerson == null) && (theCenter == null) && (pid == 0)) {

                // coming in as a new entity
                pid = Sequence.generateID();

                insertEntity();

            } else if ((theCenterPersonIterator == null) && (thePerson != null) && (theCenter == null)) {

                // only pid is known; look up the center
                boolean found = false;
                // Person only: takes the first center_id returned for this pid unless a centerId
                // attribute already set one. For example, pid 12 with no attribute and rows for
                // centers 3 and 8 gives centerId 3 if the database returns 3 first. Any row marks
                // the pair as found, so nothing is inserted.
                PreparedStatement stmt = getConnection().prepareStatement(
                        "select center_id from demographics.center_person where pid = ?");
                stmt.setInt(1, pid);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    if (centerId == 0) {
                        centerId = rs.getInt(1);
                    }
                    found = true;
                }

                stmt.close();
                if (!found) {
                    insertEntity();
                }


            } else if ((theCenterPersonIterator == null) && (thePerson == null) && (theCenter != null)) {
                // only centerId is known; look up the person

                boolean found = false;
                // Center only: the mirror of the branch above, taking the first pid returned for
                // this center unless a pid attribute already set one.
                PreparedStatement stmt = getConnection().prepareStatement(
                        "select pid from demographics.center_person where center_id = ?");
                stmt.setInt(1, centerId);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    if (pid == 0) {
                        pid = rs.getInt(1);
                    }
                    found = true;
                }

                stmt.close();
                if (!found) {
                    insertEntity();
                }


            } else {
                // both pid and centerId are known

                boolean found = false;
                // Reached when an iterator encloses the tag, when both Person and Center do, or
                // when neither does but pid is already non-zero; only an exact pid and center_id
                // match counts as found.
                PreparedStatement stmt = getConnection().prepareStatement(
                        "select 1 from demographics.center_person where pid = ? and center_id = ?");
                stmt.setInt(1, pid);
                stmt.setInt(2, centerId);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    found = true;
                }

                stmt.close();
                if (!found) {
                    insertEntity();
                }
            }

        } catch (SQLException e) {
            // Any SQL failure is logged and rethrown as a JspTagException; the finally block still
            // releases the connection.
            log.error("JDBC error retrieving pid " + pid, e);
            throw new JspTagException("Error: JDBC error retrieving pid " + pid);
        } finally {
            freeConnection();
        }

        // caching & scripting variable
        CenterPerson currentCenterPerson = (CenterPerson) pageContext.getAttribute("tag_centerPerson");
        if (currentCenterPerson != null) {
            cachedCenterPerson = currentCenterPerson;
        }
        currentCenterPerson = this;

        //register this tag object in scopes
        pageContext.setAttribute((var == null) ? "tag_centerPerson" : var, currentCenterPerson);
        // EVAL_BODY_INCLUDE writes the body straight to the current output without buffering it.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // Clears the thread-local so a later EL call on this thread does not see this finished
        // tag.
        currentInstance.remove();

        // scripting variable scoping
        if (cachedCenterPerson != null) {
            // Restores the outer tag saved in doStartTag, or removes the attribute when there was
            // none.
            pageContext.setAttribute((var == null) ? "tag_centerPerson" : var, cachedCenterPerson);
            cachedCenterPerson = null;
        } else {
            pageContext.removeAttribute((var == null) ? "tag_centerPerson" : var);
            cachedCenterPerson = null;
        }

        try {
            if (commitNeeded) {

                PreparedStatement stmt = getConnection().prepareStatement(
                        "update demographics.center_person set where pid = ? and center_id = ?");
                stmt.setInt(1, pid);
                stmt.setInt(2, centerId);
                stmt.executeUpdate();
                stmt.close();
            }

        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // clearServiceState runs whether or not the statement failed, so the handler's keys
            // and var are zeroed before any reuse.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    /**
     * Inserts the current pid and centerId as a new center_person row. doStartTag calls it only
     * when its lookup found no matching row, and it releases the connection itself in its finally
     * block.
     */
    public void insertEntity() throws JspException {

        try {

            PreparedStatement stmt = getConnection().prepareStatement(
                    "insert into demographics.center_person(pid,center_id) values (?,?)");
            stmt.setInt(1, pid);
            stmt.setInt(2, centerId);

            stmt.executeUpdate();
            stmt.close();


        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            freeConnection();
        }
    }

    // property methods

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getActualPid() {
        return pid;
    }

    // property methods

    public int getCenterId() {
        return centerId;
    }

    public void setCenterId(int centerId) {
        this.centerId = centerId;
    }

    public int getActualCenterId() {
        return centerId;
    }

    // -------------------------------------------------------------------------------------
    // scripting variable methods
    // -------------------------------------------------------------------------------------
    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getActualVar() {
        return var;
    }

    // -------------------------------------------------------------------------------------
    // EL functions
    // -------------------------------------------------------------------------------------
    public static Integer pidValue() throws JspException {
        // Any failure, including a null from the thread-local when no CenterPerson tag is open,
        // surfaces as a JspTagException.
        try {
            return currentInstance.get().getPid();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function pidValue()");
        }
    }

    public static Integer centerIdValue() throws JspException {
        try {
            return currentInstance.get().getCenterId();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function centerIdValue()");
        }
    }


    /**
     * Resets the keys, flags, parent list and var so the next start tag finds pid and centerId at
     * zero and picks its branch from fresh context; cachedCenterPerson is cleared separately in
     * doEndTag.
     */
    private void clearServiceState() {
        pid = 0;
        centerId = 0;

        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;

    }
}
