/*
 * Binds one row of demographics.appointment, keyed by dept_id and pid, to a JSP tag so that nested
 * tags and static functions can read and change it. doStartTag takes the keys from an enclosing
 * Department, Person or AppointmentIterator tag, or from tag attributes. It fills prime and
 * administrator from the database when they are still unset, and inserts the row when no match is
 * found. The instance is published per thread in currentInstance and in page scope for the body.
 * Setting prime or administrator marks the tag dirty, and doEndTag writes those two columns back,
 * restores page scope and resets the fields for the next use of the handler.
 */
package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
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

public class Appointment extends DemographicsTagLibTagSupport {

    /**
     * Holds the Appointment whose start tag is running on this thread, for the static Value
     * functions; it is set in doStartTag and removed in doEndTag.
     */
    static ThreadLocal<Appointment> currentInstance = new ThreadLocal<Appointment>();
    /**
     * Set by setPrime and setAdministrator; when true at doEndTag, an update of prime and
     * administrator is issued for the current dept_id and pid.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;

    private static final Log log = LogFactory.getLog(Appointment.class);

    Vector<DemographicsTagLibTagSupport> parentEntities =
            new Vector<DemographicsTagLibTagSupport>();

    int deptId = 0;
    int pid = 0;
    boolean prime = false;
    boolean administrator = false;
    private String var = null;
    /**
     * The Appointment that was under tag_appointment in page scope before this tag started, put
     * back by doEndTag.
     */
    private Appointment cachedAppointment = null;


    public int doStartTag()  throws JspException {
        // Published first so that static functions called while the body runs see this instance.
        currentInstance.set(this);
        
        try {

            /**
             *  get the parent entities, if any
             */

            Department theDepartment =
                    (Department) findAncestorWithClass(this, Department.class);

            if (theDepartment != null) {
                parentEntities.addElement(theDepartment);
            }


            Person thePerson =
                    (Person) findAncestorWithClass(this, Person.class);

            if (thePerson != null) {
                parentEntities.addElement(thePerson);
            }

            // Values from enclosing tags replace any deptId or pid given as attributes, because
            // the container applies attributes before doStartTag.
            if (theDepartment != null) {
                deptId = theDepartment.getDeptId();
            }

            if (thePerson != null) {
                pid = thePerson.getPid();
            }

            /**
             *  check if my parent is a recordset
             */

            AppointmentIterator theAppointmentIterator =
                    (AppointmentIterator) findAncestorWithClass(this,
                            AppointmentIterator.class);

            // An enclosing iterator overrides Department and Person because its keys are assigned
            // last, and it always leads to the final branch that looks up both keys.
            if (theAppointmentIterator != null) {
                pid = theAppointmentIterator.getPid();
                deptId = theAppointmentIterator.getDeptId();
            }

            /**
             *  If there is no enclosing parent or iterator and no pid has
             *  been set, this is a new record: generate a pid and
             *  execute an insert
             */

            if (theAppointmentIterator == null && theDepartment == null &&
                    thePerson == null &&
                    pid == 0) {

                // Reached only with no enclosing Department, Person or iterator and no pid
                // attribute; the new pid is inserted together with deptId as given (0 if unset)
                // and the current prime and administrator.
                pid = Sequence.generateID();
                insertEntity();
            }

            /**
             *  If only dept_id is present we need to populate any other
             *  unset attributes from the database.
             */

            else if (theAppointmentIterator == null &&
                    theDepartment != null &&
                    thePerson == null) {   /*  dept_id defined */

                // Each row matching deptId can fill a field still at its zero value: pid takes the
                // first row's pid, while prime and administrator end true if any row, or the
                // attribute, is true. For rows (5,false,true) and (7,true,false) with no pid set,
                // the result is pid 5, prime true and administrator true.
                boolean found = false;

                PreparedStatement stmt = getConnection().prepareStatement(
                        "select pid,prime,administrator from demographics.appointment where dept_id = ?");


                stmt.setInt(1, deptId);

                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {

                    if (pid == 0) {
                        pid = rs.getInt(1);
                    }

                    if (prime == false) {
                        prime = rs.getBoolean(2);
                    }

                    if (administrator == false) {
                        administrator = rs.getBoolean(3);
                    }

                    found = true;
                }

                stmt.close();

                // No row exists for this department, so one is inserted with the pid from the
                // attribute, or 0.
                if (!found) {

                    insertEntity();
                }
            }

            /**
             *  If only pid is present we need to populate any other
             *  unset attributes from the database.
             */

            else if (theAppointmentIterator == null &&
                    theDepartment == null &&
                    thePerson != null) {


                // Mirrors the department case but is keyed on pid: deptId takes the first row's
                // dept_id when unset, and prime and administrator become true once any row has
                // true.
                boolean found = false;

                PreparedStatement stmt = getConnection().prepareStatement(
                        "select dept_id,prime,administrator from demographics.appointment where pid = ?");


                stmt.setInt(1, pid);

                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {

                    if (deptId == 0) {
                        deptId = rs.getInt(1);
                    }

                    if (prime == false) {
                        prime = rs.getBoolean(2);
                    }

                    if (administrator == false) {
                        administrator = rs.getBoolean(3);
                    }

                    found = true;
                }

                stmt.close();

                if (!found) {

                    insertEntity();
                }
            }

            /**
             *  Otherwise both dept_id and pid are assumed to be known;
             *  populate the remaining attributes from the database and
             *  insert the record if it does not exist yet.
             */

            else {

                // Reached with an enclosing iterator, with both Department and Person, or with no
                // parents but a pid attribute; deptId may still be 0 here, and then both the
                // lookup and any insert use dept_id 0.
                boolean found = false;

                PreparedStatement stmt = getConnection().prepareStatement(
                        "select prime,administrator from demographics.appointment where dept_id = ? and pid = ?");

                stmt.setInt(1, deptId);
                stmt.setInt(2, pid);

                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {

                    if (prime == false) {
                        prime = rs.getBoolean(1);
                    }

                    if (administrator == false) {
                        administrator = rs.getBoolean(2);
                    }

                    found = true;
                }

                stmt.close();

                // A missing dept_id and pid pair is created with the flags as they stand, so the
                // row exists on first use.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {

            log.error("JDBC error retrieving pid " + pid, e);
            throw new JspTagException("Error: JDBC error retrieving pid " + 
                                       pid); 
        }
        finally {
            
            // Runs after every path above, whether or not insertEntity was called.
            freeConnection();
        }
            
        /**
         * If the page scope attribute tag_appointment
         *  exists then cache it.  Store this tag instance
         *  at page scope under var or tag_appointment
         *
         */
        Appointment currentAppointment =
                (Appointment)pageContext.getAttribute("tag_appointment");

        // An Appointment already under tag_appointment, such as one from an enclosing Appointment
        // tag, is kept so that doEndTag can put it back.
        if (currentAppointment != null) {
            cachedAppointment = currentAppointment;
        }
        currentAppointment = this;
        // Stored under var when given, else under tag_appointment, so page code in the body can
        // reach this instance by that name.
        pageContext.setAttribute(var==null?"tag_appointment":var,
                                 currentAppointment);

        // The body is evaluated so that nested tags such as AppointmentDeptId can find this
        // instance with findAncestorWithClass.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag()   throws JspException 
    {
        // Removed first so that functions called after this tag no longer see it on this thread.
        currentInstance.remove();
        /**
         * Put the cached Appointment instance back into
         * page scope.
         *
         */
        if (cachedAppointment != null) {

            // Restores the earlier attribute value, or removes the name when there was none, so an
            // outer Appointment becomes visible again after a nested one ends.
            pageContext.setAttribute(var==null?"tag_appointment":var,
                                     cachedAppointment);
            cachedAppointment = null;
        } else {

            pageContext.removeAttribute(var==null?"tag_appointment":var);
            cachedAppointment = null;
        }

        try {
            // Only setter calls trigger the write; deptId and pid serve as the WHERE keys and are
            // never updated, and if no row matches, executeUpdate changes nothing.
            if (commitNeeded) {

                /*  generate an update statement  */
                PreparedStatement stmt = getConnection().prepareStatement(
                    "update demographics.appointment set prime = ?, administrator = ? where dept_id = ? and pid = ?");




                stmt.setBoolean(1, prime);
                stmt.setBoolean(2, administrator);
                stmt.setInt(3, deptId);
                stmt.setInt(4, pid);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {

            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        }
        finally {
                // Reset in finally so that a reused handler starts with zero keys, false flags and
                // commitNeeded false, even after a failed update.
                clearServiceState();
                freeConnection();
        }

        return super.doEndTag();
    }

    /**
     * Inserts one row from the current deptId, pid, prime and administrator; doStartTag calls it
     * when a new pid was generated or a lookup found nothing. SQL failures are logged and rethrown
     * as JspTagException, and the connection is released in finally.
     */
    public void insertEntity() throws JspException
    {
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                "insert into demographics.appointment(dept_id,pid,prime,administrator) values (?,?,?,?)");



            stmt.setInt(1, deptId);
            stmt.setInt(2, pid);
            stmt.setBoolean(3, prime);
            stmt.setBoolean(4, administrator);

            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {

            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        }
        finally {
            
            freeConnection();
        }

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

    /**
     * prime getter method
     */
    public boolean getPrime() {

        return prime;
    }

    /**
     * prime setter method
     */
    public void setPrime(boolean prime) {

        this.prime = prime;
        // Marks the row for update in doEndTag. Because attributes are set before doStartTag, a
        // true prime attribute survives the lookups, while a false one can still be replaced by a
        // true value from the database.
        commitNeeded = true;
    }

    /**
     * getActualprime method
     */
    public boolean getActualPrime() {

        return prime;
    }

    /**
     * administrator getter method
     */
    public boolean getAdministrator() {

        return administrator;
    }

    /**
     * administrator setter method
     */
    public void setAdministrator(boolean administrator) {

        this.administrator = administrator;
        // Has the same effect as setPrime, for the administrator column.
        commitNeeded = true;
    }

    /**
     * getActualadministrator method
     */
    public boolean getActualAdministrator() {

        return administrator;
    }

    /**
     * var getter method
     */
    public String getVar() {

        return var;
    }

    /**
     * var setter method
     */
    public void setVar(String var) {

        this.var = var;
    }

    /**
     * getActualvar method
     */
    public String getActualVar() {

        return var;
    }

    /**
     * Reads the current thread's Appointment and boxes its int. When no tag has started on this
     * thread, get() returns null and the resulting exception is rethrown as JspTagException.
     */
    public static Integer deptIdValue() throws JspException {

        try {

            return currentInstance.get().getDeptId();
        } catch (Exception e) {

            throw new JspTagException("Error in tag function deptIdValue()");
        }
    }

    /**
     * Uses the same thread lookup and failure handling as deptIdValue, for pid.
     */
    public static Integer pidValue() throws JspException {

        try {

            return currentInstance.get().getPid();
        } catch (Exception e) {

            throw new JspTagException("Error in tag function pidValue()");
        }
    }

    /**
     * Uses the same thread lookup and failure handling as deptIdValue, for prime.
     */
    public static Boolean primeValue() throws JspException {

        try {

            return currentInstance.get().getPrime();
        } catch (Exception e) {

            throw new JspTagException("Error in tag function primeValue()");
        }
    }

    /**
     * Uses the same thread lookup and failure handling as deptIdValue, for administrator.
     */
    public static Boolean administratorValue() throws JspException {

        try {

            return currentInstance.get().getAdministrator();
        } catch (Exception e) {

            throw new JspTagException("Error in tag function administratorValue()");
        }
    }

    
    /**
     * Returns each field to its declared default, including var and commitNeeded, and replaces the
     * parent list rather than clearing it.
     */
    private void clearServiceState() {

        deptId = 0;
        pid = 0;
        prime = false;
        administrator = false;
        newRecord = false;
		commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }
}
