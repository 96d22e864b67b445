/*
 * Implements a JSP body tag that loops over rows of demographics.institutional_core, each an
 * acronym and core_id pair. doStartTag narrows the query to an enclosing Institution or Core tag
 * when one exists. It then runs a count query, stores the result under var plus "Total", opens the
 * row query and loads the first row. doAfterBody loads each further row, and doEndTag closes the
 * statement and result set and resets state. Static helpers answer count and existence questions,
 * using a short-lived instance only to borrow a connection.
 */
package edu.cyroza.demographics.institutionalCore;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.institution.Institution;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Entity iterator to iterate over each InstitutionalCore.
 */
public  class InstitutionalCoreIterator extends DemographicsTagLibBodyTagSupport {

	/**
	 * Filter values before the query, where null or 0 means no filter; once iteration starts they
	 * hold the acronym and core_id of the current row.
	 */
	String acronym = null;
	int coreId = 0;

	/**
	 * Enclosing Institution and Core tags found in doStartTag; clearServiceState replaces it with
	 * a new empty vector.
	 */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	private static final Log log = LogFactory.getLog(InstitutionalCoreIterator.class);
	/**
	 * Accepts a comma-separated list of column names, each optionally followed by asc or desc in
	 * any case, e.g. "acronym desc, core_id"; dots are allowed inside names.
	 */
	private static final Pattern SORT_CRITERIA_PATTERN = Pattern.compile(
			"\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*\\s*");
	PreparedStatement stat = null;
	ResultSet rs = null;
	String sortCriteria = null;
	int limitCriteria = 0;

	String var = null;
	/**
	 * 1-based position of the current row, published to the page under var.
	 */
	int rsCount = 0;

	/**
	 * When set, the from clause adds the institution or core table and the join criteria link it
	 * on acronym or core_id.
	 */
	boolean useInstitution = false;
	boolean useCore = false;

	/**
	 * Counts link rows for one acronym and returns the count as a decimal string; the connection
	 * is released in finally even when the query fails.
	 */
	public static String institutionalCoreCountByInstitution(String acronym) throws JspTagException {
		int count = 0;
		InstitutionalCoreIterator theIterator = new InstitutionalCoreIterator();
		try {
			PreparedStatement stat = theIterator.getConnection()
					.prepareStatement("SELECT count(*) from demographics.institutional_core where 1=1 and acronym = ?");
			stat.setString(1, acronym);
			ResultSet crs = stat.executeQuery();
			if (crs.next()) {
				count = crs.getInt(1);
			}
			stat.close();
		} catch (SQLException e) {
			log.error("JDBC error generating InstitutionalCore iterator", e);
			throw new JspTagException("Error: JDBC error generating InstitutionalCore iterator");
		}
		finally {
			theIterator.freeConnection();
		}
		return ("" + count);
	}

	public static Boolean institutionHasInstitutionalCore(String acronym) throws JspTagException {
		// True unless the count string is exactly "0".
		return (!institutionalCoreCountByInstitution(acronym).equals("0"));
	}

	public static String institutionalCoreCountByCore(String coreId) throws JspTagException {
		int count = 0;
		InstitutionalCoreIterator theIterator = new InstitutionalCoreIterator();
		try {
			PreparedStatement stat = theIterator.getConnection()
					.prepareStatement("SELECT count(*) from demographics.institutional_core where 1=1 and core_id = ?");
			// A non-numeric coreId throws NumberFormatException here, which the SQLException
			// handler does not catch.
			stat.setInt(1, Integer.parseInt(coreId));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) {
				count = crs.getInt(1);
			}
			stat.close();
		} catch (SQLException e) {
			log.error("JDBC error generating InstitutionalCore iterator", e);
			throw new JspTagException("Error: JDBC error generating InstitutionalCore iterator");
		}
		finally {
			theIterator.freeConnection();
		}
		return ("" + count);
	}

	public static Boolean coreHasInstitutionalCore(String coreId) throws JspTagException {
		return (!institutionalCoreCountByCore(coreId).equals("0"));
	}

	/**
	 * Counts rows matching both acronym and core_id and reports true when at least one exists.
	 */
	public static Boolean institutionalCoreExists(String acronym, String coreId) throws JspTagException {
		int count = 0;
		InstitutionalCoreIterator theIterator = new InstitutionalCoreIterator();
		try {
			PreparedStatement stat = theIterator.getConnection()
					.prepareStatement("SELECT count(*) from demographics.institutional_core where 1=1 and acronym = ? and core_id = ?");
			stat.setString(1, acronym);
			stat.setInt(2, Integer.parseInt(coreId));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) {
				count = crs.getInt(1);
			}
			stat.close();
		} catch (SQLException e) {
			log.error("JDBC error generating InstitutionalCore iterator", e);
			throw new JspTagException("Error: JDBC error generating InstitutionalCore iterator");
		}
		finally {
			theIterator.freeConnection();
		}
		return (count > 0);
	}

	/**
	 * Answers whether a row links this acronym and core_id, using the same count query as
	 * institutionalCoreExists.
	 */
	public static Boolean institutionCoreExists(String acronym, String coreId) throws JspTagException {
		int count = 0;
		InstitutionalCoreIterator theIterator = new InstitutionalCoreIterator();
		try {
			PreparedStatement stat = theIterator.getConnection()
					.prepareStatement("SELECT count(*) from demographics.institutional_core where 1=1 and acronym = ? and core_id = ?");
			stat.setString(1, acronym);
			stat.setInt(2, Integer.parseInt(coreId));
			ResultSet crs = stat.executeQuery();
			if (crs.next()) {
				count = crs.getInt(1);
			}
			stat.close();
		} catch (SQLException e) {
			log.error("JDBC error generating InstitutionalCore iterator", e);
			throw new JspTagException("Error: JDBC error generating InstitutionalCore iterator");
		}
		finally {
			theIterator.freeConnection();
		}
		return (count > 0);
	}

	public int doStartTag() throws JspException {
		// findAncestorWithClass returns null outside an Institution or Core tag, so each parent is
		// optional.
		Institution theInstitution = (Institution)findAncestorWithClass(this, Institution.class);
		if (theInstitution != null) {
			parentEntities.addElement(theInstitution);
		}
		Core theCore = (Core)findAncestorWithClass(this, Core.class);
		if (theCore != null) {
			parentEntities.addElement(theCore);
		}

		// restrict the iteration to the enclosing parent entities, if any
		if (theInstitution != null) {
			acronym = theInstitution.getAcronym();
		}
		if (theCore != null) {
			coreId = theCore.getCoreId();
		}

		try {
			// Placeholders are bound in the order they were appended, acronym before core_id; with
			// only coreId set, it takes index 1.
			int webapp_keySeq = 1;
			stat = getConnection()
					.prepareStatement("SELECT count(*) from " + generateFromClause() + " where 1=1"
							+ generateJoinCriteria()
							+ (acronym == null ? "" : " and institutional_core.acronym = ?")
							+ (coreId == 0 ? "" : " and institutional_core.core_id = ?")
							+ generateLimitCriteria());
			if (acronym != null) {
				stat.setString(webapp_keySeq++, acronym);
			}
			if (coreId != 0) {
				stat.setInt(webapp_keySeq++, coreId);
			}
			rs = stat.executeQuery();
			if (rs.next()) {
				// With var "ic", the total lands in the page attribute "icTotal".
				pageContext.setAttribute(var + "Total", rs.getInt(1));
			}
			stat.close();

			webapp_keySeq = 1;
			stat = getConnection()
					.prepareStatement("SELECT demographics.institutional_core.acronym, demographics.institutional_core.core_id from "
							+ generateFromClause() + " where 1=1"
							+ generateJoinCriteria()
							+ (acronym == null ? "" : " and institutional_core.acronym = ?")
							+ (coreId == 0 ? "" : " and institutional_core.core_id = ?")
							+ " order by " + generateSortCriteria() + generateLimitCriteria());
			if (acronym != null) {
				stat.setString(webapp_keySeq++, acronym);
			}
			if (coreId != 0) {
				stat.setInt(webapp_keySeq++, coreId);
			}
			rs = stat.executeQuery();

			// An empty result skips the body; the open statement and result set are left for
			// doEndTag to close.
			if (!rs.next()) {
				return SKIP_BODY;
			}
			// The filter fields are overwritten with the first row, so the getters now report that
			// row.
			acronym = rs.getString(1);
			coreId = rs.getInt(2);
			pageContext.setAttribute(var, ++rsCount);
			return EVAL_BODY_INCLUDE;
		} catch (SQLException e) {
			// The state is cleared and the connection freed here, before the exception propagates.
			log.error("JDBC error generating InstitutionalCore iterator: " + stat, e);
			clearServiceState();
			freeConnection();
			throw new JspTagException("Error: JDBC error generating InstitutionalCore iterator: " + stat);
		}
	}

	/**
	 * The table list starts with institutional_core; added tables are only comma-joined, so their
	 * conditions come from generateJoinCriteria.
	 */
	private String generateFromClause() {
		StringBuffer theBuffer = new StringBuffer("demographics.institutional_core");
		if (useInstitution) {
			theBuffer.append(", demographics.institution");
		}
		if (useCore) {
			theBuffer.append(", demographics.core");
		}
		return theBuffer.toString();
	}

	/**
	 * Each condition starts with " and " so it can follow "where 1=1" directly.
	 */
	private String generateJoinCriteria() {
		StringBuffer theBuffer = new StringBuffer();
		if (useInstitution) {
			theBuffer.append(" and institution.acronym = institutional_core.acronym");
		}
		if (useCore) {
			theBuffer.append(" and core.core_id = institutional_core.core_id");
		}
		return theBuffer.toString();
	}

	/**
	 * Any text not matching the pattern, such as one containing a semicolon or quote, is replaced
	 * by the default ordering of acronym, then core_id.
	 */
	private String generateSortCriteria() {
		if (sortCriteria != null && SORT_CRITERIA_PATTERN.matcher(sortCriteria).matches()) {
			return sortCriteria;
		}
		return "acronym,core_id";
	}

	/**
	 * Zero or negative means no limit; 10 yields " limit 10".
	 */
	private String generateLimitCriteria() {
		if (limitCriteria > 0) {
			return " limit " + limitCriteria;
		}
		return "";
	}

	/**
	 * Advances the cursor opened in doStartTag; each further row updates the fields and bumps the
	 * counter, so the third row sets var to 3.
	 */
	public int doAfterBody() throws JspTagException {
		try {
			if (!rs.next()) {
				return SKIP_BODY;
			}
			acronym = rs.getString(1);
			coreId = rs.getInt(2);
			pageContext.setAttribute(var, ++rsCount);
			return EVAL_BODY_AGAIN;
		} catch (SQLException e) {
			log.error("JDBC error iterating across InstitutionalCore", e);
			clearServiceState();
			freeConnection();
			throw new JspTagException("Error: JDBC error iterating across InstitutionalCore");
		}
	}

	/**
	 * Closes the row query's result set and statement; finally clears state and frees the
	 * connection whether or not closing succeeds.
	 */
	@Override
	public int doEndTag() throws JspTagException, JspException {
		try {
			rs.close();
			stat.close();
		}
		catch (SQLException e) {
			log.error("JDBC error ending InstitutionalCore iterator", e);
			throw new JspTagException("Error: JDBC error ending InstitutionalCore iterator");
		}
		finally {
			clearServiceState();
			freeConnection();
		}

		return super.doEndTag();
	}

	/**
	 * Resets per-use fields for the next use of this tag instance; useInstitution, useCore and
	 * limitCriteria are not reset.
	 */
	private void clearServiceState() {
		acronym = null;
		coreId = 0;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		stat = null;
		sortCriteria = null;
		var = null;
		rsCount = 0;
	}

	public String getSortCriteria() {
		return (sortCriteria);
	}

	public void setSortCriteria(String sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public int getLimitCriteria() {
		return (limitCriteria);
	}

	public void setLimitCriteria(int limitCriteria) {
		this.limitCriteria = limitCriteria;
	}

	public String getVar() {
		return (var);
	}

	public void setVar(String var) {
		this.var = var;
	}

	public boolean getUseInstitution() {
		return (useInstitution);
	}

	public void setUseInstitution(boolean useInstitution) {
		this.useInstitution = useInstitution;
	}

	public boolean getUseCore() {
		return (useCore);
	}

	public void setUseCore(boolean useCore) {
		this.useCore = useCore;
	}

	public String getAcronym() {
		return (acronym);
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	/**
	 * Same field as getAcronym; inside the body it holds the current row's acronym.
	 */
	public String getActualAcronym() {
		return (acronym);
	}

	public int getCoreId() {
		return (coreId);
	}

	public void setCoreId(int coreId) {
		this.coreId = coreId;
	}

	/**
	 * Inside the body this is the current row's core_id.
	 */
	public int getActualCoreId() {
		return (coreId);
	}
}
