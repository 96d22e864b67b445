/*
 * A JSP tag that binds one row of demographics.person_backup, keyed by pid, to the page while its
 * body runs. doStartTag uses the pid set on the tag, or a new Sequence id when it is 0. It loads
 * the row's ten columns into fields that are still unset, or inserts a row when none exists. The
 * handler is then published under a page attribute and in a per-thread slot, which the static
 * value functions read. Any column setter marks it dirty, so doEndTag rewrites the full row,
 * restores an outer handler's attribute and resets every field.
 */
package edu.cyroza.demographics.personBackup;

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

public class PersonBackup extends DemographicsTagLibTagSupport {

	/**
	 * Per-thread handle on the open tag. It is set first in doStartTag and removed first in
	 * doEndTag, and all static value functions read it.
	 */
	static ThreadLocal<PersonBackup> currentInstance = new ThreadLocal<PersonBackup>();

	/**
	 * Set by every column setter but not by setPid or setVar. It triggers the end-tag update and
	 * makes the string getters return empty strings.
	 */
	boolean commitNeeded = false;
	boolean newRecord = false;
	private static final Log log = LogFactory.getLog(PersonBackup.class);
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	/**
	 * 0 means no pid was given, and both doStartTag and insertEntity then take a new id from
	 * Sequence.generateID.
	 */
	int pid = 0;
	String firstName = null;
	String middleName = null;
	String lastName = null;
	String office = null;
	String phone = null;
	String email = null;
	String hawkid = null;
	String title = null;
	String rank = null;
	/**
	 * 0 stands for no number. It is inserted as SQL NULL, and a NULL read back through getInt
	 * yields 0.
	 */
	int employeeNumber = 0;
	private String var = null;
	private PersonBackup cachedPersonBackup = null;


	public int doStartTag() throws JspException {
		currentInstance.set(this);

		try {
			// Example: with no pid attribute, a fresh id and a row of empty strings are created.
			// With pid 7, row 7 is looked up first.
			if (pid == 0) {
				// create from scratch
				pid = Sequence.generateID();

				insertEntity();

			} else {


				boolean found = false;
				PreparedStatement stmt = getConnection().prepareStatement("select first_name,middle_name,last_name,office,phone,email,hawkid,title,rank,employee_number from demographics.person_backup where pid = ?");
				stmt.setInt(1, pid);
				ResultSet rs = stmt.executeQuery();
				// Only null strings and a 0 employeeNumber are filled, so attribute values win
				// over stored ones. Because their setters set commitNeeded, those attribute values
				// are also written back at the end tag.
				while (rs.next()) {

					// if the values were already initialized, do not override them

					if (firstName == null) {

						firstName = rs.getString(1);
					}

					if (middleName == null) {

						middleName = rs.getString(2);
					}

					if (lastName == null) {

						lastName = rs.getString(3);
					}

					if (office == null) {

						office = rs.getString(4);
					}

					if (phone == null) {

						phone = rs.getString(5);
					}

					if (email == null) {

						email = rs.getString(6);
					}

					if (hawkid == null) {

						hawkid = rs.getString(7);
					}

					if (title == null) {

						title = rs.getString(8);
					}

					if (rank == null) {

						rank = rs.getString(9);
					}

					if (employeeNumber == 0) {

						employeeNumber = rs.getInt(10);
					}

					found = true;
				}

				stmt.close();
				// A nonzero pid with no row is inserted under that same pid, carrying any
				// attribute values set so far.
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

		// The previous handler is read from the default key and cached. It is restored under var
		// or the default key when this tag ends.
		PersonBackup currentPersonBackup = (PersonBackup) pageContext.getAttribute("tag_personBackup");
		if (currentPersonBackup != null) {
			cachedPersonBackup = currentPersonBackup;
		}

		currentPersonBackup = this;

		pageContext.setAttribute(var == null ? "tag_personBackup" : var, currentPersonBackup);

		// EVAL_BODY_INCLUDE runs the body, where the value functions see this handler.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {

		// Value functions called after this point on this thread throw JspTagException.
		currentInstance.remove();

		// The attribute is restored before the update, so it is put back even when the update
		// fails.
		if (cachedPersonBackup != null) {
			pageContext.setAttribute(var == null ? "tag_personBackup" : var, cachedPersonBackup);
			cachedPersonBackup = null;
		} else {
			pageContext.removeAttribute(var == null ? "tag_personBackup" : var);
			cachedPersonBackup = null;
		}
		try {
			// update the database only if we have modified field values
			if (commitNeeded) {

				// All ten columns are rewritten from the fields whenever any setter ran, using the
				// fields rather than the masked getters. employeeNumber 0 is bound with setInt, so
				// it is written as 0, not NULL.
				PreparedStatement stmt = getConnection().prepareStatement("update demographics.person_backup set first_name = ?, middle_name = ?, last_name = ?, office = ?, phone = ?, email = ?, hawkid = ?, title = ?, rank = ?, employee_number = ? where pid = ?");


				stmt.setString(1, firstName);
				stmt.setString(2, middleName);
				stmt.setString(3, lastName);
				stmt.setString(4, office);
				stmt.setString(5, phone);
				stmt.setString(6, email);
				stmt.setString(7, hawkid);
				stmt.setString(8, title);
				stmt.setString(9, rank);
				stmt.setInt(10, employeeNumber);
				stmt.setInt(11, pid);
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		} finally {
			// This runs in finally, so the handler is emptied whether or not the update succeeded.
			clearServiceState();
			freeConnection();
		}

		return super.doEndTag();
	}

	public void insertEntity() throws JspException {

		// This is useful when you need to create an entity without an Iterator
		// retrieving it.
		try {
			// From doStartTag the pid is already nonzero, so this check only matters for a direct
			// call.
			if (pid == 0) {
				pid = Sequence.generateID();
				log.debug("generating new PersonBackup " + pid);
			}

			// Each null string is replaced by an empty string in the field as well, so the handler
			// and the inserted row hold the same values.
			if (firstName == null) {
				firstName = "";
			}
			if (middleName == null) {
				middleName = "";
			}
			if (lastName == null) {
				lastName = "";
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
			if (hawkid == null) {
				hawkid = "";
			}
			if (title == null) {
				title = "";
			}
			if (rank == null) {
				rank = "";
			}
			PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.person_backup(pid,first_name,middle_name,last_name,office,phone,email,hawkid,title,rank,employee_number) values (?,?,?,?,?,?,?,?,?,?,?)");
			stmt.setInt(1, pid);
			stmt.setString(2, firstName);
			stmt.setString(3, middleName);
			stmt.setString(4, lastName);
			stmt.setString(5, office);
			stmt.setString(6, phone);
			stmt.setString(7, email);
			stmt.setString(8, hawkid);
			stmt.setString(9, title);
			stmt.setString(10, rank);

			// Example: employeeNumber 0 inserts NULL, while 4821 inserts 4821.
			if (employeeNumber == 0) {

				stmt.setNull(11, Types.INTEGER);
			} else {

				stmt.setInt(11, employeeNumber);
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
	public String getFirstName() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return firstName;
		}
	}

	/**
	 * Any column setter, even one setting the same value, marks the handler dirty and causes a
	 * full-row update at the end tag.
	 */
	public void setFirstName(String firstName) {

		this.firstName = firstName;
		commitNeeded = true;
	}

	public String getMiddleName() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return middleName;
		}
	}

	public void setMiddleName(String middleName) {

		this.middleName = middleName;
		commitNeeded = true;
	}

	public String getLastName() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return lastName;
		}
	}

	public void setLastName(String lastName) {

		this.lastName = lastName;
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

	public String getTitle() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return title;
		}
	}

	public void setTitle(String title) {

		this.title = title;
		commitNeeded = true;
	}

	public String getRank() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return rank;
		}
	}

	public void setRank(String rank) {

		this.rank = rank;
		commitNeeded = true;
	}

	public int getEmployeeNumber() {
		return employeeNumber;
	}

	/**
	 * Like the string setters, this marks the handler dirty, so setting 0 also triggers the
	 * full-row update.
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
	 * null handle is rethrown as JspTagException.
	 */
	public static Integer pidValue() throws JspException {

		try {
			return currentInstance.get().getPid();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function pidValue()");
		}
	}

	/**
	 * This delegates to the masked getter, so it returns an empty string once the handler is
	 * dirty.
	 */
	public static String firstNameValue() throws JspException {

		try {
			return currentInstance.get().getFirstName();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function firstNameValue()");
		}
	}

	public static String middleNameValue() throws JspException {

		try {
			return currentInstance.get().getMiddleName();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function middleNameValue()");
		}
	}

	public static String lastNameValue() throws JspException {

		try {
			return currentInstance.get().getLastName();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function lastNameValue()");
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

	public static String hawkidValue() throws JspException {

		try {
			return currentInstance.get().getHawkid();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function hawkidValue()");
		}
	}

	public static String titleValue() throws JspException {

		try {
			return currentInstance.get().getTitle();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function titleValue()");
		}
	}

	public static String rankValue() throws JspException {

		try {
			return currentInstance.get().getRank();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function rankValue()");
		}
	}

	/**
	 * This goes through getEmployeeNumber, which is not masked, so the set number is returned even
	 * after a setter has run.
	 */
	public static Integer employeeNumberValue() throws JspException {

		try {
			return currentInstance.get().getEmployeeNumber();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function employeeNumberValue()");
		}
	}

	/**
	 * Resets every field, var included, to its declared default, so each use of the handler must
	 * supply its attributes again.
	 */
	private void clearServiceState() {
		pid = 0;
		firstName = null;
		middleName = null;
		lastName = null;
		office = null;
		phone = null;
		email = null;
		hawkid = null;
		title = null;
		rank = null;
		employeeNumber = 0;
		newRecord = false;
		commitNeeded = false;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		var = null;
	}

}
