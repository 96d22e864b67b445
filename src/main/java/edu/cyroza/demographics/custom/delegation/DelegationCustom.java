package edu.cyroza.demographics.custom.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.delegate.Delegate;
import edu.cyroza.demographics.delegation.DelegationIterator;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag for one row of demographics.delegation, keyed by deptId, delegateId and pid. On start it
 * fills the keys from enclosing tags, then finds the matching row or inserts one. It exposes the
 * keys to nested tags and to the static tag functions below.
 */
public class DelegationCustom extends DemographicsTagLibTagSupport {

	// holds the last instance that was initialized on this thread
	static ThreadLocal<DelegationCustom> currentInstance = new ThreadLocal<DelegationCustom>();

	/**
	 * Nested field tags read this flag and print nothing while it is true.
	 */
	boolean commitNeeded = false;
	boolean newRecord = false;
	private static final Log log = LogFactory.getLog(DelegationCustom.class);

	/**
	 * Collects the enclosing Delegate and then the Person, in that order, for each use of the tag.
	 */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

	// key fields

	int deptId = 0;
	int delegateId = 0;
	int pid = 0;

	public int doStartTag() throws JspException {
		// Set before any lookup so that deptIdValue(), delegateIdValue() and pidValue() called in
		// the body see this instance. doEndTag removes it.
		currentInstance.set(this);

		try {
			Delegate theDelegate = (Delegate) findAncestorWithClass(this, Delegate.class);
			if (theDelegate != null)
				parentEntities.addElement(theDelegate);
			Person thePerson = (Person) findAncestorWithClass(this, Person.class);
			if (thePerson != null)
				parentEntities.addElement(thePerson);
			// A Delegate supplies deptId and delegateId, and a Person supplies pid.
			if (theDelegate != null) {
				deptId = theDelegate.getDeptId();
				delegateId = theDelegate.getDelegateId();
			}
			if (thePerson != null)
				pid = thePerson.getPid();
			DelegationIterator theDelegationIterator = (DelegationIterator) findAncestorWithClass(this,
					DelegationIterator.class);
			// This runs after the Delegate and Person checks, so an enclosing DelegationIterator
			// overrides all three keys.
			if (theDelegationIterator != null) {
				deptId = theDelegationIterator.getDeptId();
				delegateId = theDelegationIterator.getDelegateId();
				pid = theDelegationIterator.getPid();
			}
			// if pk fields are null, generate and insert
			if (theDelegationIterator == null && theDelegate == null
					&& thePerson == null && deptId == 0) {

				// There is no enclosing context and no deptId attribute, so a fresh deptId is
				// generated. The row is inserted with delegateId and pid as they stand, which is 0
				// unless set by attribute.
				deptId = Sequence.generateID();
				log.debug("generating new Delegation " + deptId);
				insertEntity();

			}

			else if (theDelegationIterator == null
					&& theDelegate != null && thePerson == null) {
				// retrieve pk fields from db where a lookup field is specified

				boolean found = false;
				// Only a Delegate encloses this tag, so pid comes from the table. A pid already
				// set by attribute is kept. If several rows match, the first one fills pid. If no
				// row matches, a row is inserted with the current pid.
				try (PreparedStatement stmt = getConnection()
						.prepareStatement(
								"select pid from demographics.delegation where dept_id = ? and delegate_id = ?")) {
					stmt.setInt(1, deptId);
					stmt.setInt(2, delegateId);
					ResultSet rs = stmt.executeQuery();
					while (rs.next()) {
						if (pid == 0)
							pid = rs.getInt(1);
						found = true;
					}
				}
				if (!found) {
					insertEntity();
				}
			}

			else if (theDelegationIterator == null
					&& theDelegate == null && thePerson != null) {
				// retrieve pk fields from db where a lookup field is specified

				boolean found = false;
				// Only a Person encloses this tag, so deptId and delegateId come from the table.
				// Nonzero values already set are kept.
				try (PreparedStatement stmt = getConnection()
						.prepareStatement(
								"select dept_id,delegate_id from demographics.delegation where pid = ?")) {
					stmt.setInt(1, pid);
					ResultSet rs = stmt.executeQuery();
					while (rs.next()) {
						if (deptId == 0)
							deptId = rs.getInt(1);
						if (delegateId == 0)
							delegateId = rs.getInt(2);
						found = true;
					}
				}
				if (!found) {
					insertEntity();
				}
			}

			else

			{
				// This branch covers an iterator, a Delegate together with a Person, or a deptId
				// set by attribute with no ancestors. The exact triple must exist, otherwise it is
				// inserted.
				boolean found = false;
				try (PreparedStatement stmt = getConnection()
						.prepareStatement(
								"select 1 from demographics.delegation where dept_id = ? and delegate_id = ? and pid = ?")) {
					stmt.setInt(1, deptId);
					stmt.setInt(2, delegateId);
					stmt.setInt(3, pid);
					ResultSet rs = stmt.executeQuery();
					while (rs.next()) {
						found = true;
					}
				}
				if (!found) {
					insertEntity();
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: JDBC error retrieving deptId " + deptId);
		} finally {
			// The connection is released on every path, including when an exception is thrown.
			freeConnection();
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		// This is removed before the update, so a failure below still leaves no instance on the
		// thread.
		currentInstance.remove();

		try {
			// Update if needed before ending

			if (commitNeeded) {
				PreparedStatement stmt = getConnection()
						.prepareStatement(
								"update demographics.delegation set where dept_id = ? and delegate_id = ? and pid = ?");
				stmt.setInt(1, deptId);
				stmt.setInt(2, delegateId);
				stmt.setInt(3, pid);

				stmt.executeUpdate();
				stmt.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: IOException while writing to the user");
		} finally {
			// Tag handlers may be reused by the container, so the keys and flags return to zero
			// for the next use.
			clearServiceState();
			freeConnection();
		}
		return super.doEndTag();
	}

	/**
	 * Insert a record in the database
	 *
	 */
	public void insertEntity() throws JspException {
		// Inserts the current three keys as they stand. A SQLException becomes a JspTagException,
		// and the connection is freed either way.
		try {
			PreparedStatement stmt = getConnection()
					.prepareStatement(
							"insert into demographics.delegation(dept_id,delegate_id,pid) values (?,?,?)");
			stmt.setInt(1, deptId);
			stmt.setInt(2, delegateId);
			stmt.setInt(3, pid);
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: IOException while writing to the user");
		} finally {
			freeConnection();
		}
	}

	/**
	 * Access method for the deptId property.
	 * 
	 */
	public int getDeptId() {
		return deptId;
	}

	/**
	 * Sets the value of the deptId property.
	 * 
	 * 
	 */
	public void setDeptId(int deptId) {
		this.deptId = deptId;
	}

	/**
	 * Access method for the deptId property.
	 * 
	 */
	public int getActualDeptId() {
		return this.deptId;
	}

	/**
	 * Access method for the delegateId property.
	 * 
	 */
	public int getDelegateId() {
		return delegateId;
	}

	/**
	 * Sets the value of the delegateId property.
	 * 
	 * 
	 */
	public void setDelegateId(int delegateId) {
		this.delegateId = delegateId;
	}

	/**
	 * Access method for the delegateId property.
	 * 
	 */
	public int getActualDelegateId() {
		return this.delegateId;
	}

	/**
	 * Access method for the pid property.
	 * 
	 */
	public int getPid() {
		return pid;
	}

	/**
	 * Sets the value of the pid property.
	 * 
	 * 
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * Access method for the pid property.
	 * 
	 */
	public int getActualPid() {
		return this.pid;
	}

	// tag function for getting deptId
	public static int deptIdValue() throws JspException {
		try {
			return currentInstance.get().getDeptId();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function deptIdValue()");
		}
	}
	// tag function for getting delegateId
	public static int delegateIdValue() throws JspException {
		try {
			return currentInstance.get().getDelegateId();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function delegateIdValue()");
		}
	}
	// tag function for getting pid
	public static int pidValue() throws JspException {
		try {
			return currentInstance.get().getPid();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function pidValue()");
		}
	}

	// clear the service state after doEndTag
	private void clearServiceState() {
		deptId = 0;
		delegateId = 0;
		pid = 0;
		newRecord = false;
		commitNeeded = false;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
	} // end clearServiceState

} // end tag class
