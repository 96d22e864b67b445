/*
 * Deletes rows of demographics.appointment when its start tag runs, matching the pid and dept_id
 * taken from enclosing Person and Department tags or from attributes. A key left at 0 adds no
 * condition to the DELETE, and the body is never evaluated. doEndTag, or the error path, resets
 * the per-use fields.
 */
package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.department.Department;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppointmentDeleter extends DemographicsTagLibBodyTagSupport {
    int pid = 0;
    int deptId = 0;
    boolean prime = false;
    boolean administrator = false;
    Vector<DemographicsTagLibTagSupport> parentEntities =
            new Vector<DemographicsTagLibTagSupport>();
    private static final Log log =
            LogFactory.getLog(AppointmentDeleter.class);
    ResultSet rs = null;
    String var = null;
    int rsCount =  0;


    public int doStartTag()   throws JspException {

        /**
         *  get the parent entities, if any
         */


        Department theDepartment =
                (Department) findAncestorWithClass(this, Department.class);

        if (theDepartment != null) {
            parentEntities.addElement(theDepartment);
        }


        Person thePerson =
                (Person)findAncestorWithClass(this, Person.class);

        if (thePerson != null) {
            parentEntities.addElement(thePerson);
        }

        // Enclosing tags replace any deptId or pid set as attributes, because this code runs after
        // the container has applied the attributes.
        if (theDepartment != null) {
            deptId = theDepartment.getDeptId();
        }

        if (thePerson != null) {
            pid = thePerson.getPid();
        }


        try {

            int webapp_keySeq = 1;

            // The 1=1 lets each optional condition begin with "and". A zero key is treated as
            // absent, so with both keys zero the statement carries no key condition at all.
            PreparedStatement stat = getConnection().prepareStatement(
                "DELETE from demographics.appointment where 1=1"
                 + (pid == 0 ? "" : " and pid = ? ")
                 + (deptId == 0 ? "" : " and dept_id = ? "));


            // Placeholders are bound in the order their conditions were appended: pid first, then
            // dept_id. For pid 0 and deptId 4, only the dept_id condition exists, and 4 goes to
            // index 1.
            if (pid != 0) {
              stat.setInt(webapp_keySeq++, pid);
            }

            if (deptId != 0) {
              stat.setInt(webapp_keySeq++, deptId);
            }

            stat.execute();
            webapp_keySeq = 1;


        } catch (SQLException e) {

            log.error("JDBC error generating Appointment deleter", e);
            // State is cleared here because the container does not call doEndTag when doStartTag
            // throws.
            clearServiceState();
            throw new JspTagException("Error: JDBC error generating Appointment deleter");
        }
        finally {

                freeConnection();
        }
        
        // Nothing is output because the delete has already run.
        return SKIP_BODY;
    }


    public int doEndTag()   throws JspException 
    {
        // Resets the keys, var, the parent list and the result fields so that a reused handler
        // starts with zero keys.
        clearServiceState();

        return super.doEndTag();
    }


    private void clearServiceState() {

        pid = 0;
        deptId = 0;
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


    /**
     * deptId getter method
     */
    public int getDeptId() {

        return deptId;
    }

    /**
     * deptId setter method
     */
    public void setDeptId(int deptId) {

        this.deptId = deptId;
    }

    /**
     * getActualdeptId method
     */
    public int getActualDeptId() {

        return deptId;
    }

    /**
     * pid getter method
     */
    public int getPid() {

        return pid;
    }

    /**
     * pid setter method
     */
    public void setPid(int pid) {

        this.pid = pid;
    }

    /**
     * getActualpid method
     */
    public int getActualPid() {

        return pid;
    }



}
