/*
 * JSP tag that deletes center_person rows in its start tag and skips its body. It filters by the
 * person id and center id taken from enclosing Person and Center tags, or from its own attributes.
 * A key that stays zero is left out of the WHERE clause, so the filter narrows only on keys
 * actually known. doEndTag resets the fields for the handler's next use.
 */
package edu.cyroza.demographics.centerPerson;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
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

public class CenterPersonDeleter extends DemographicsTagLibBodyTagSupport {

    /** attributes  */
    int pid = 0;
    /**
     * Zero means the column is not filtered on.
     */
    int centerId = 0;
    /** collect parent datastructures */
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    private static final Log log = LogFactory.getLog(CenterPersonDeleter.class);
    //our variables
    /** scroll result */
    ResultSet rs = null;
    //scripting variable
    String var = null;
    int rsCount = 0;

    @Override
    public int doStartTag() throws JspException {

        // get enclosing contexts

        Person thePerson =
                (Person) findAncestorWithClass(this, Person.class);
        if (thePerson != null) {
            parentEntities.addElement(thePerson);
        }

        Center theCenter =
                (Center) findAncestorWithClass(this, Center.class);
        if (theCenter != null) {
            parentEntities.addElement(theCenter);
        }

        // update required parent values from contexts
        if (thePerson != null) {
            pid = thePerson.getPid();
        }

        if (theCenter != null) {
            centerId = theCenter.getCenterId();
        }


        try {


            // Tracks the next JDBC parameter position, since the number of placeholders depends on
            // which keys are non-zero. For example, pid 0 and centerId 5 give only " and center_id
            // = ? " and bind 5 at position 1. With both keys zero the condition is just 1=1 and
            // matches every row.
            int webapp_keySeq = 1;
            PreparedStatement stat = getConnection().prepareStatement(
                    "DELETE from demographics.center_person where 1=1"
                    + (pid == 0 ? "" : " and pid = ? ")
                    + (centerId == 0 ? "" : " and center_id = ? "));

            if (pid != 0) {
                stat.setInt(webapp_keySeq++, pid);
            }

            if (centerId != 0) {
                stat.setInt(webapp_keySeq++, centerId);
            }

            stat.execute();
            webapp_keySeq = 1;


        } catch (SQLException e) {
            // State is cleared here as well because doEndTag is not reached once doStartTag
            // throws.
            log.error("JDBC error generating CenterPerson deleter", e);
            clearServiceState();
            throw new JspTagException("Error: JDBC error generating CenterPerson deleter");
        } finally {
            freeConnection();
        }

        // The deletion is complete at this point, and any body is ignored.
        return SKIP_BODY;

    }

    @Override
    public int doEndTag() throws JspException {

        clearServiceState();
        return super.doEndTag();

    }

    /**
     * Zeroes both keys so a reused handler does not delete with keys left over from an earlier
     * use.
     */
    private void clearServiceState() {

        pid = 0;
        centerId = 0;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        rs = null;
        var = null;
        rsCount = 0;

    }

    /* Scripting variable methods */
    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    //property methods
    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getActualPid() {
        return pid;
    }

    //property methods
    public int getCenterId() {
        return centerId;
    }

    public void setCenterId(int centerId) {
        this.centerId = centerId;
    }

    public int getActualCenterId() {
        return centerId;
    }
}
