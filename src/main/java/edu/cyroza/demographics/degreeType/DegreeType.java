/*
 * Binds a JSP tag to one row of demographics.degree_type, keyed by its label string. doStartTag
 * loads the description for the label, or inserts a row when none matches. It publishes the
 * handler in the page context and in a thread-local read by the static labelValue and
 * descriptionValue functions. Only setDescription marks the tag dirty, and doEndTag then updates
 * that label's description. doEndTag also restores the degree type published earlier and clears
 * the handler's fields.
 */
package edu.cyroza.demographics.degreeType;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DegreeType extends DemographicsTagLibTagSupport {

	/**
	 * doStartTag sets this and doEndTag removes it; labelValue and descriptionValue read it.
	 */
	static ThreadLocal<DegreeType> currentInstance = new ThreadLocal<DegreeType>();

	boolean commitNeeded = false;
	boolean newRecord = false;
	private static final Log log = LogFactory.getLog(DegreeType.class);
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	String label = null;
	String description = null;
	private String var = null;
	/**
	 * Holds the degree type found under "tag_degreeType" at start, which doEndTag puts back.
	 */
	private DegreeType cachedDegreeType = null;


	public int doStartTag() throws JspException {
		currentInstance.set(this);

		try {
			// With no label, a row is inserted with a null label and the description or "".
			if (label == null) {
				// no key, and not enclosed in iterator context
				label = null;
				insertEntity();

			} else {


				boolean found = false;
				PreparedStatement stmt = getConnection().prepareStatement("select description from demographics.degree_type where label = ?");
				stmt.setString(1, label);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {

					// if the values were already initialized, do not override them

					if (description == null) {

						// Only an unset description takes the stored one, so an attribute value
						// overrides it and is written back at the end.
						description = rs.getString(1);
					}

					found = true;
				}

				stmt.close();
				// An unknown label becomes a new row, so the tag always ends up bound to a stored
				// record.
				if (!found) {
					insertEntity();
				}
			}
		} catch (SQLException e) {
			log.error("JDBC error retrieving label " + label, e);
			throw new JspTagException("Error: JDBC error retrieving label "
					+ label);
		} finally {
			freeConnection();
		}

		// Keeps the outer degree type from "tag_degreeType" so a nested tag restores it in
		// doEndTag.
		DegreeType currentDegreeType = (DegreeType) pageContext.getAttribute("tag_degreeType");
		if (currentDegreeType != null) {
			cachedDegreeType = currentDegreeType;
		}

		currentDegreeType = this;

		pageContext.setAttribute(var == null ? "tag_degreeType" : var, currentDegreeType);

		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {

		// Removed first, so the static functions stop seeing this handler even if the update
		// fails.
		currentInstance.remove();

		if (cachedDegreeType != null) {
			pageContext.setAttribute(var == null ? "tag_degreeType" : var, cachedDegreeType);
			cachedDegreeType = null;
		} else {
			pageContext.removeAttribute(var == null ? "tag_degreeType" : var);
			cachedDegreeType = null;
		}
		try {
			// update the database only if we have modified field values
			if (commitNeeded) {

				// The label is only the lookup key; this tag never rewrites it.
				PreparedStatement stmt = getConnection().prepareStatement("update demographics.degree_type set description = ? where label = ?");


				stmt.setString(1, description);
				stmt.setString(2, label);
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		} finally {
			// Clears label, description and the commit flag so a reused handler starts empty.
			clearServiceState();
			freeConnection();
		}

		return super.doEndTag();
	}

	public void insertEntity() throws JspException {

		try {
			// A missing description is stored as "" rather than NULL.
			if (description == null) {
				description = "";
			}
			PreparedStatement stmt = getConnection().prepareStatement("insert into demographics.degree_type(label,description) values (?,?)");
			stmt.setString(1, label);
			stmt.setString(2, description);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		} finally {
			freeConnection();
		}
	}

	/**
	 * Example: for label "BS" after setDescription was called, this returns "" instead of "BS",
	 * because commitNeeded hides both getters.
	 */
	public String getLabel() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return label;
		}
	}

	/**
	 * Does not set commitNeeded; the label only selects the row.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		// return "" if commitNeeded is true so no value conflict with setter
		if (commitNeeded) {
			return "";
		} else {
			return description;
		}
	}

	public void setDescription(String description) {

		this.description = description;
		commitNeeded = true;
	}

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var = var;
	}

	/**
	 * Outside an open degree type tag, the null lookup raises an exception that is rethrown as
	 * JspTagException.
	 */
	public static String labelValue() throws JspException {

		try {
			return currentInstance.get().getLabel();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function labelValue()");
		}
	}

	public static String descriptionValue() throws JspException {

		try {
			return currentInstance.get().getDescription();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function descriptionValue()");
		}
	}

	private void clearServiceState() {
		label = null;
		description = null;
		newRecord = false;
		commitNeeded = false;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		var = null;
	}

}
