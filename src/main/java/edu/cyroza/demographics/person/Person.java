/*
 * A JSP tag that binds one row of demographics.person, keyed by pid, to the page while its body
 * runs. doStartTag takes the pid from an enclosing PersonPrefixIterator when there is one,
 * otherwise from the tag or a new Sequence id. It then loads the row's columns into any fields
 * that are still unset, or inserts a row. While the body runs, the handler sits under a page
 * attribute and in a per-thread slot, which the static value functions read. Any setter other than
 * setPid and setVar marks it dirty, so doEndTag writes every column back, restores an outer Person
 * attribute and resets all fields.
 */
package edu.cyroza.demographics.person;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Person extends DemographicsTagLibTagSupport {

    /**
     * Per-thread handle on the open tag. It is set first in doStartTag and removed first in
     * doEndTag, and every static value function reads it.
     */
    static ThreadLocal<Person> currentInstance = new ThreadLocal<Person>();

    /**
     * Set by every column setter except setPid. While it is true, the string getters return empty
     * strings and doEndTag rewrites the whole row.
     */
    boolean commitNeeded = false;
    boolean newRecord = false;
    private static final Log log = LogFactory.getLog(Person.class);
    Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
    /**
     * 0 means unset. A nonzero value can come from the tag, an enclosing iterator or
     * Sequence.generateID.
     */
    int pid = 0;
    String hawkid = null;
    String office = null;
    String phone = null;
    String email = null;
    /**
     * 0 stands for no number. insertEntity stores it as SQL NULL, and reading a NULL back through
     * getInt gives 0 again.
     */
    int employeeNumber = 0;
    private String var = null;
    private Person cachedPerson = null;


    public int doStartTag() throws JspException {
        currentInstance.set(this);

        try {
            // findAncestorWithClass walks up the enclosing tags. An iterator found there supplies
            // the pid, which replaces any pid set on this tag.
            PersonPrefixIterator thePersonPrefixIterator = (PersonPrefixIterator) findAncestorWithClass(this,
                    PersonPrefixIterator.class);
            if (thePersonPrefixIterator != null) {
                pid = thePersonPrefixIterator.getPid();
            }

            // Example: with no iterator and pid 0, a fresh id and a new row are created. With no
            // iterator and pid 7, row 7 is looked up. Inside an iterator, the lookup always runs.
            if (thePersonPrefixIterator == null && pid == 0) {
                // create from scratch
                pid = Sequence.generateID();

                insertEntity();

            } else {


                boolean found = false;
                PreparedStatement stmt = getConnection().prepareStatement("select hawkid,office,phone,email,employee_number from demographics.person where pid = ?");
                stmt.setInt(1, pid);
                ResultSet rs = stmt.executeQuery();
                // Only null strings and a 0 employeeNumber are filled from the row. Values set as
                // tag attributes are therefore kept, and because their setters set commitNeeded,
                // they are written back at the end tag.
                while (rs.next()) {

                    // if the values were already initialized, do not override them

                    if (hawkid == null) {

                        hawkid = rs.getString(1);
                    }

                    if (office == null) {

                        office = rs.getString(2);
                    }

                    if (phone == null) {

                        phone = rs.getString(3);
                    }

                    if (email == null) {

                        email = rs.getString(4);
                    }

                    if (employeeNumber == 0) {

                        employeeNumber = rs.getInt(5);
                    }

                    found = true;
                }

                stmt.close();
                // A pid with no row, whether it came from the tag or the iterator, is inserted
                // under that same pid.
                if (!found) {
                    insertEntity();
                }
            }
        } catch (SQLException e) {
            log.error("JDBC error retrieving pid " + pid, e);
            throw new JspTagException("Error: JDBC error retrieving pid "
                    + pid);
        } finally {
            freeConnection();
        }

        // The previous handler is read from the default key, cached, and restored under var or the
        // default key when this tag ends.
        Person currentPerson = (Person) pageContext.getAttribute("tag_person");
        if (currentPerson != null) {
            cachedPerson = currentPerson;
        }

        currentPerson = this;

        pageContext.setAttribute(var == null ? "tag_person" : var, currentPerson);

        // EVAL_BODY_INCLUDE runs the body with this handler reachable through the page attribute
        // and the value functions.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {

        // Value functions called after this point on this thread throw JspTagException.
        currentInstance.remove();

        // The attribute is restored before the update, so it is put back even if the update
        // throws.
        if (cachedPerson != null) {
            pageContext.setAttribute(var == null ? "tag_person" : var, cachedPerson);
            cachedPerson = null;
        } else {
            pageContext.removeAttribute(var == null ? "tag_person" : var);
            cachedPerson = null;
        }
        try {
            // update the database only if we have modified field values
            if (commitNeeded) {

                // All five columns are rewritten from the fields whenever any setter ran, so
                // unchanged columns are written with their loaded values. employeeNumber is bound
                // with setInt here, so 0 is written as 0 rather than NULL.
                PreparedStatement stmt = getConnection().prepareStatement("update demographics.person set hawkid = ?, office = ?, phone = ?, email = ?, employee_number = ? where pid = ?");


                stmt.setString(1, hawkid);
                stmt.setString(2, office);
                stmt.setString(3, phone);
                stmt.setString(4, email);
                stmt.setInt(5, employeeNumber);
                stmt.setInt(6, pid);
                stmt.executeUpdate();
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            // This runs in finally, so the handler is cleared whether the update succeeded or not.
            clearServiceState();
            freeConnection();
        }

        return super.doEndTag();
    }

    public void insertEntity() throws JspException {

        // This is useful when you need to create an entity without an Iterator
        // retrieving it.
        try {
            // When called from doStartTag the pid is already nonzero. This check only matters for
            // a direct call.
            if (pid == 0) {
                pid = Sequence.generateID();
                log.debug("generating new Person " + pid);
            }

            // Null strings become empty strings in the fields as well, so the handler's values
            // match the inserted row.
            if (hawkid == null) {
                hawkid = "";
            }
            if (office == null) {
                office = "";
            }
            if (phone == null) {
                phone = "";
            }
            if (email == null) {
                email = "";
            }
            PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.person(pid,hawkid,office,phone,email,employee_number) values (?,?,?,?,?,?)");
            stmt.setInt(1, pid);
            stmt.setString(2, hawkid);
            stmt.setString(3, office);
            stmt.setString(4, phone);
            stmt.setString(5, email);

            // Example: employeeNumber 0 inserts NULL, while 4821 inserts 4821.
            if (employeeNumber == 0) {

                stmt.setNull(6, Types.INTEGER);
            } else {

                stmt.setInt(6, employeeNumber);
            }

            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            log.error("Error: IOException while writing to the user", e);
            throw new JspTagException("Error: IOException while writing to the user");
        } finally {
            freeConnection();
        }
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * Once any setter has run, every string getter returns an empty string, while the fields keep
     * their values for the update. getPid and getEmployeeNumber are not masked.
     */
    public String getHawkid() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return hawkid;
        }
    }

    public void setHawkid(String hawkid) {

        this.hawkid = hawkid;
        commitNeeded = true;
    }

    public String getOffice() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return office;
        }
    }

    public void setOffice(String office) {

        this.office = office;
        commitNeeded = true;
    }

    public String getPhone() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return phone;
        }
    }

    public void setPhone(String phone) {

        this.phone = phone;
        commitNeeded = true;
    }

    public String getEmail() {
        // return "" if commitNeeded is true so no value conflict with setter
        if (commitNeeded) {
            return "";
        } else {
            return email;
        }
    }

    public void setEmail(String email) {

        this.email = email;
        commitNeeded = true;
    }

    public int getEmployeeNumber() {
        return employeeNumber;
    }

    /**
     * Unlike setPid, this marks the handler dirty, so even setting 0 triggers the full-row update.
     */
    public void setEmployeeNumber(int employeeNumber) {

        this.employeeNumber = employeeNumber;
        commitNeeded = true;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    /**
     * The int pid is boxed to Integer. With no tag open on this thread, the exception from the
     * null handle becomes a JspTagException.
     */
    public static Integer pidValue() throws JspException {

        try {
            return currentInstance.get().getPid();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function pidValue()");
        }
    }

    /**
     * This returns an empty string after any setter has run, because it delegates to the masked
     * getter.
     */
    public static String hawkidValue() throws JspException {

        try {
            return currentInstance.get().getHawkid();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function hawkidValue()");
        }
    }

    public static String officeValue() throws JspException {

        try {
            return currentInstance.get().getOffice();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function officeValue()");
        }
    }

    public static String phoneValue() throws JspException {

        try {
            return currentInstance.get().getPhone();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function phoneValue()");
        }
    }

    public static String emailValue() throws JspException {

        try {
            return currentInstance.get().getEmail();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function emailValue()");
        }
    }

    /**
     * This goes through getEmployeeNumber, which is not masked, so it returns the set number even
     * when the handler is dirty.
     */
    public static Integer employeeNumberValue() throws JspException {

        try {
            return currentInstance.get().getEmployeeNumber();
        } catch (Exception e) {
            throw new JspTagException("Error in tag function employeeNumberValue()");
        }
    }

    /**
     * Resets every field, var included, to its declared default, so the handler carries nothing
     * into its next use.
     */
    private void clearServiceState() {
        pid = 0;
        hawkid = null;
        office = null;
        phone = null;
        email = null;
        employeeNumber = 0;
        newRecord = false;
        commitNeeded = false;
        parentEntities = new Vector<DemographicsTagLibTagSupport>();
        var = null;
    }

}
