/*
 * Deletes rows from demographics.collegiate_core that match whatever keys are known. doStartTag
 * takes abbreviation and acronym from an enclosing College and coreId from an enclosing Core,
 * overriding any attribute values. It then builds a DELETE with one condition per known key, runs
 * it and skips the body. Both doEndTag and the error path reset the fields through
 * clearServiceState, so a reused handler starts empty.
 */
package edu.cyroza.demographics.collegiateCore;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.college.College;
import edu.cyroza.demographics.core.Core;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollegiateCoreDeleter extends DemographicsTagLibBodyTagSupport {

	 	/**
	 	 * A null string or a coreId of 0 means no condition on that column.
	 	 */
	 	String abbreviation = null;
 	String acronym = null;
 	int coreId = 0;
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();
	private static final Log log = LogFactory.getLog(CollegiateCoreDeleter.class);
	ResultSet rs = null;
	String var = null;
	int rsCount = 0;


	public int doStartTag()
		throws JspException {

		// Find ancestors			
		College theCollege = (College) findAncestorWithClass(this, College.class );
		if (theCollege != null) {
			parentEntities.addElement(theCollege);
		}
		Core theCore = (Core) findAncestorWithClass(this, Core.class );
		if (theCore != null) {
			parentEntities.addElement(theCore);
		}
		// Ancestor values replace anything set through the attribute setters.
		if (theCollege != null) {
			abbreviation = theCollege.getAbbreviation();
			acronym = theCollege.getAcronym();
		}
		if (theCore != null) {
			coreId = theCore.getCoreId();
		}

		// "where 1=1" lets each known key be appended as an "and" clause without tracking which
		// one comes first. E.g. with only coreId 5 known, the text is "where 1=1 and core_id = ?"
		// with 5 bound at index 1. With no key known, every row in the table is deleted. The
		// try-with-resources closes the statement.
		try (PreparedStatement stat = getConnection().prepareStatement(
					"DELETE from demographics.collegiate_core" +
										" where 1=1" +
(abbreviation == null ? "" : " and abbreviation = ? " ) +
(acronym == null ? "" : " and acronym = ? " ) +
(coreId == 0 ? "" : " and core_id = ? " ))) {
			// The placeholder index advances in the same order the conditions were appended; the
			// two sequences must stay in step or values bind to the wrong column.
			int webapp_keySeq = 1;
if (abbreviation != null) {
						stat.setString(webapp_keySeq++, abbreviation);
					}
if (acronym != null) {
						stat.setString(webapp_keySeq++, acronym);
					}
if (coreId != 0) {
						stat.setInt(webapp_keySeq++, coreId);
					}

			stat.execute();
			webapp_keySeq = 1;

		} catch (SQLException e) {
			log.error("JDBC error generating CollegiateCore deleter", e);
			// Resets the fields before throwing so they do not carry into the next use of this
			// handler; the connection is still freed in finally.
			clearServiceState();
			throw new JspTagException("Error: JDBC error generating CollegiateCore deleter");
		} finally {
			freeConnection();
		}
		// The delete has already run, and the body is never evaluated.
		return SKIP_BODY;
	}

	/**
	 * Always called after all of the tags in the body (if any) are executed.
	 * Just resets tag flags.
	 */
	public int doEndTag()
		throws JspException {
		clearServiceState();
		return super.doEndTag();
	}
	
 	/**
 	 * Besides the keys, it empties the parent list and clears rs, var and rsCount.
 	 */
 	private void clearServiceState() {
		abbreviation = null;
		acronym = null;
		coreId = 0;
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

public String getAbbreviation() {
				return abbreviation;
			}

			public void setAbbreviation(String abbreviation) {
				this.abbreviation = abbreviation;
			}

			public String getActualAbbreviation() {
				return abbreviation;
			}
			public String getAcronym() {
				return acronym;
			}

			public void setAcronym(String acronym) {
				this.acronym = acronym;
			}

			public String getActualAcronym() {
				return acronym;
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

}
