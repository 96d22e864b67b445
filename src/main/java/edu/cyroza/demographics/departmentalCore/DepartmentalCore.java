package edu.cyroza.demographics.departmentalCore;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.department.Department;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag for one departmental_core link row (dept_id, core_id). On start it finds the row, or inserts
 * it when it is absent.
 */
public class DepartmentalCore extends DemographicsTagLibTagSupport {

	/** Handle back to our enclosing instance */
	static ThreadLocal<DepartmentalCore> currentInstance = new ThreadLocal<DepartmentalCore>();

	/** Flag indicating whether we need to commit new data to the database */
	boolean commitNeeded = false;
	/** Flag indicating whether the departmentalCore instance should remain transient */
	boolean newRecord = false;

	/** Log handle */
	private static final Log log = LogFactory.getLog(DepartmentalCore.class);

	/** Any enclosing entity classes */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	/** The deptId field */
	int deptId = 0;
	/** The coreId field */
	int coreId = 0;
	/** Variable name to expose */
	private String var = null;
	/** Previous departmentalCore if any */
	private DepartmentalCore cachedDepartmentalCore = null;

	/** The start tag can return a value if required */
	public int doStartTag() throws JspException {
		// Set first so the static value functions see this instance while the body runs.
		currentInstance.set(this);
		try {
			// Try to find the parent relations
			Department theDepartment =(Department)findAncestorWithClass(this,Department.class);
			if (theDepartment != null) {
				parentEntities.addElement(theDepartment);
			}
			Core theCore =(Core)findAncestorWithClass(this,Core.class);
			if (theCore != null) {
				parentEntities.addElement(theCore);
			}
			// Try to initialize our current position from that of any ancestor classes
			if (theDepartment != null) {
				deptId = theDepartment.getDeptId();
			}
			if (theCore != null) {
				coreId = theCore.getCoreId();
			}
			// Try to initialize our current position from that of any
			// iterators in which we are nested.
			DepartmentalCoreIterator theDepartmentalCoreIterator = (DepartmentalCoreIterator)findAncestorWithClass(this,DepartmentalCoreIterator.class);
			if (theDepartmentalCoreIterator != null) {
				// Ids from an enclosing iterator replace any ids taken from Department or Core
				// ancestors.
				deptId = theDepartmentalCoreIterator.getDeptId();
				coreId = theDepartmentalCoreIterator.getCoreId();
			}
			// Otherwise, we'll assume that this is an insert
			if ((theDepartmentalCoreIterator == null) && (theDepartment == null) && (theCore == null) && (deptId == 0)) {
				deptId = Sequence.generateID();
				insertEntity();

				// Otherwise verify that deptId value exists in the one-to-many
				// parent departmentalCore instance stored in the deptId column.
			} else if ((theDepartmentalCoreIterator ==  null) && (theDepartment != null) && (theCore == null)) {
				// Only a Department encloses this tag. The first core_id found fills coreId if it
				// is still 0. The loop runs to the end only to set found.
				boolean found = false;
				PreparedStatement stmt = getConnection().prepareStatement ("select core_id from demographics.departmental_core where dept_id = ?");
				stmt.setInt(1,deptId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					if (coreId == 0) {
						coreId = rs.getInt(1);
					}
					found = true;
				}
				stmt.close ();
				if (!found) {
					// Insert a new record
					insertEntity();
				}
				// Otherwise verify that coreId value exists in the one-to-many
				// parent core instance stored in the coreId column.
			} else if ((theDepartmentalCoreIterator ==  null) && (theDepartment == null) && (theCore != null)) {
				// Only a Core encloses this tag. This mirrors the Department case, with the first
				// dept_id found filling deptId if it is still 0.
				boolean found = false;
				PreparedStatement stmt = getConnection().prepareStatement ("select dept_id from demographics.departmental_core where core_id = ?");
				stmt.setInt(1,coreId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					if (deptId == 0) {
						deptId = rs.getInt(1);
					}
					found = true;
				}
				stmt.close ();
				if (!found) {
					// Insert a new record
					insertEntity();
				}
				// Otherwise check whether the individual record exists
			} else {
				// Both ids are known here, from an iterator or both ancestors, so the exact pair
				// is checked.
				boolean found = false;
				PreparedStatement stmt = getConnection().prepareStatement ("select 1 from demographics.departmental_core where dept_id = ? and core_id = ?");
				stmt.setInt(1,deptId);
				stmt.setInt(2,coreId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					found = true;
				}
				stmt.close ();
				if (!found) {
					// Insert a new record
					insertEntity();
				}
			}
		} catch (SQLException e) {
			log.error("JDBC error retrieving deptId "+deptId, e);
			throw new JspTagException ("Error: JDBC error retrieving deptId "+deptId);
		} finally {
			freeConnection();
		}
		// Cache any  previous departmentalCore value in our nest
		DepartmentalCore currentDepartmentalCore = (DepartmentalCore)pageContext.getAttribute("tag_departmentalCore");
		if (currentDepartmentalCore != null) {
			cachedDepartmentalCore = currentDepartmentalCore;
		}
		// Make the departmentalCore methods available to our nested tags
		currentDepartmentalCore = this;
		pageContext.setAttribute((var == null) ? "tag_departmentalCore" : var, currentDepartmentalCore);
		return EVAL_BODY_INCLUDE;
	}
	/** The end tag method */
	public int doEndTag() throws JspException {

		// Clear our class attribute (if not reset)
		currentInstance.remove();

		// Restore any outer departmentalCore instance
		if (cachedDepartmentalCore != null) {
			// Restores the outer instance. With no outer instance the attribute is removed
			// instead.
			pageContext.setAttribute((var == null) ? "tag_departmentalCore" : var, cachedDepartmentalCore);
			cachedDepartmentalCore = null;
		} else {
			pageContext.removeAttribute((var == null) ? "tag_departmentalCore" : var);
			cachedDepartmentalCore = null;
		}
		try {
			if ((commitNeeded)) {
				PreparedStatement stmt = getConnection().prepareStatement ("update demographics.departmental_core set where dept_id = ? and core_id = ?");
                                stmt.setInt(1,deptId);
                                stmt.setInt(2,coreId);
				stmt.executeUpdate ();
				stmt.close ();
			}
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException ("Error: IOException while writing to the user");
		} finally {
			// Ids and flags are reset even if the update throws, so a reused handler starts from
			// zero.
			clearServiceState();
			freeConnection();
		}
		return super.doEndTag();
	}
	/** Do the actual DB insert */
	public void insertEntity() throws JspException {
		try {
			PreparedStatement stmt = getConnection().prepareStatement ("insert into demographics.departmental_core(dept_id,core_id) values (?,?)");
                        stmt.setInt(1,deptId);
                        stmt.setInt(2,coreId);
			stmt.executeUpdate ();
			stmt.close ();
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException ("Error: IOException while writing to the user");
		} finally {
			freeConnection();
		}
	}
	public int getDeptId() {
		return deptId;
	}
	public void setDeptId(int deptId) {
		this.deptId = deptId;
	}
	public int getActualDeptId() {
		return deptId;
	}
	public int getCoreId() {
		return coreId;
	}
	public void setCoreId(int coreId) {
		this.coreId = coreId;
	}
	public int getActualCoreId() {
		return coreId;
	}
	/** getter for attribute stored in .tag file */
	public String getVar() {
		return this.var;
	}
	/** setter for attribute stored in .tag file */
	public void setVar(String v) {
		var = v;
	}
	public String getActualVar() {
		return var;
	}

	/** Returns attribute */
	public static Integer deptIdValue() throws JspException {
		try {
			// With no DepartmentalCore active on this thread, get() yields null, and the resulting
			// exception is reported as a JspTagException.
			return (currentInstance.get().getDeptId());
		} catch (Exception e) {
			throw new JspTagException("Error in tag function deptIdValue()");
		}
	}

	/** Returns attribute */
	public static Integer coreIdValue() throws JspException {
		try {
			// Same rule as deptIdValue: this fails outside an active DepartmentalCore on this
			// thread.
			return (currentInstance.get().getCoreId());
		} catch (Exception e) {
			throw new JspTagException("Error in tag function coreIdValue()");
		}
	}

	/** Internal routine to clear any data retrieved from the database */
	private void clearServiceState() {
		deptId = 0;
		coreId = 0;
		newRecord = false;
		commitNeeded = false;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		var = null;
	}

}
