/*
 * Finds or creates one row of demographics.collegiate_core, keyed by abbreviation, acronym and
 * core_id, for a JSP page. doStartTag gathers those keys from an enclosing College, Core or
 * CollegiateCoreIterator tag, or from tag attributes. It then runs a lookup chosen by which
 * ancestors exist and calls insertEntity when no row matches. Afterwards it publishes itself as a
 * page attribute and in a thread-local for the static tag functions, while the nested
 * CollegiateCoreAbbreviation, CollegiateCoreAcronym and CollegiateCoreCoreId tags reach it through
 * findAncestorWithClass. doEndTag undoes that publishing, runs the update when commitNeeded is
 * set, and resets the fields for the handler's next use.
 */
package edu.cyroza.demographics.collegiateCore;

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

public class CollegiateCore extends DemographicsTagLibTagSupport {

   	/**
   	 * Set at the start of doStartTag and removed in doEndTag; the static abbreviationValue,
   	 * acronymValue and coreIdValue functions read it, so they work only on the same thread while a
   	 * CollegiateCore tag is open.
   	 */
   	static ThreadLocal<CollegiateCore> currentInstance = new ThreadLocal<CollegiateCore>();
	/**
	 * While true, getAbbreviation and getAcronym return "" and the child tags print nothing;
	 * doEndTag runs its update only when it is true, and clearServiceState sets it back to false.
	 */
	boolean commitNeeded = false;
	boolean newRecord = false;
	private static final Log log = LogFactory.getLog(CollegiateCore.class);

	/**
	 * Holds the College and Core ancestors found in doStartTag, in that order; clearServiceState
	 * replaces it with an empty vector.
	 */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

	 	/**
	 	 * A null string or a coreId of 0 means the key is not known yet; attribute setters may
	 	 * fill these before doStartTag, and ancestor tags then overwrite them.
	 	 */
	 	String abbreviation = null;
 	String acronym = null;
 	int coreId = 0;

	private String var = null;
	/**
	 * The previous value of the "tag_collegiateCore" page attribute, saved in doStartTag so
	 * doEndTag can put it back when CollegiateCore tags nest; it is always read from that default
	 * name, even when var names a different attribute.
	 */
	private CollegiateCore cachedCollegiateCore = null;


 	         
	
	public int doStartTag() throws JspException {
		// Set first so tag functions called anywhere in the body see this instance.
		currentInstance.set(this);
		
		try {
			// Find ancestors			
			College theCollege = (College) findAncestorWithClass(this, College.class );
			if (theCollege != null) {
				parentEntities.addElement(theCollege);
			}
			Core theCore = (Core) findAncestorWithClass(this, Core.class );
			if (theCore != null) {
				parentEntities.addElement(theCore);
			}
			// College supplies abbreviation and acronym and Core supplies coreId; a
			// CollegiateCoreIterator ancestor, checked next, overrides all three.
			if (theCollege != null) {
				abbreviation = theCollege.getAbbreviation();
				acronym = theCollege.getAcronym();
			}
			if (theCore != null) {
				coreId = theCore.getCoreId();
			}
			CollegiateCoreIterator theCollegiateCoreIterator = (CollegiateCoreIterator) 
							findAncestorWithClass(this, CollegiateCoreIterator.class );
			if (theCollegiateCoreIterator != null) {
				abbreviation = theCollegiateCoreIterator.getAbbreviation();
				acronym = theCollegiateCoreIterator.getAcronym();
				coreId = theCollegiateCoreIterator.getCoreId();
			} 

			// With no ancestors and no abbreviation attribute, the row is inserted at once,
			// without a lookup, from whatever acronym and coreId were set as attributes.
			if (theCollegiateCoreIterator == null &&
							theCollege == null &&
							theCore == null &&
             	abbreviation == null){
				abbreviation = null;
				insertEntity();
			} else if (theCollegiateCoreIterator == null && 
							theCollege != null &&
								theCore == null) {
				// Only a College ancestor: look up core_id for its abbreviation and acronym.
				// coreId is taken from a row only while it is still 0, so a coreId attribute wins;
				// e.g. College ("ABC","XYZ") with one row of core_id 7 and no attribute gives
				// coreId 7. With no row, the pair is inserted with the current coreId.
				boolean found=false;
				PreparedStatement stmt = getConnection().prepareStatement("select core_id from demographics.collegiate_core where abbreviation = ? and acronym = ?");
				stmt.setString(1, abbreviation);
				stmt.setString(2, acronym);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					if (coreId == 0) {
						coreId = rs.getInt(1);
					}
					found=true;
				}
				stmt.close();
				if (found == false) {
					insertEntity();
				}
      } else if (theCollegiateCoreIterator == null && 
							theCollege == null && theCore != null) {
				// Only a Core ancestor: fill abbreviation and acronym from rows with that core_id,
				// keeping any already set by attribute; if no row exists, insert one.
				boolean found=false;
				PreparedStatement stmt = getConnection().prepareStatement("select abbreviation,acronym from demographics.collegiate_core where core_id = ?");
				stmt.setInt(1, coreId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					if (abbreviation == null) {
						abbreviation = rs.getString(1);
					}
					if (acronym == null) {
						acronym = rs.getString(2);
					}
					found=true;
				}
				stmt.close();
				if (found == false) {
					insertEntity();
				}
			} else {
				// The remaining cases are an iterator ancestor, both College and Core, or no
				// ancestor but an abbreviation attribute. All three keys are then known, so this
				// only tests that the exact triple exists and inserts it if not.
				boolean found=false;
				PreparedStatement stmt = getConnection().prepareStatement("select 1 from demographics.collegiate_core where abbreviation = ? and acronym = ? and core_id = ?");
				stmt.setString(1, abbreviation);
				stmt.setString(2, acronym);
				stmt.setInt(3, coreId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					found=true;
				}
				stmt.close();
				if (found == false) {
					insertEntity();
				}
			}

		} catch (SQLException e) {
			log.error("JDBC error retrieving abbreviation " + abbreviation, e);
			throw new JspTagException("Error: JDBC error retrieving abbreviation " + abbreviation);
		} finally {
			freeConnection();
		}
		// Save whatever CollegiateCore is published under the default name before replacing it, so
		// doEndTag can restore an outer tag.
		CollegiateCore currentCollegiateCore = (CollegiateCore)pageContext.getAttribute("tag_collegiateCore");
		if (currentCollegiateCore != null) {
			cachedCollegiateCore = currentCollegiateCore;
		}
		currentCollegiateCore = this;
		// Published under var if given, else under "tag_collegiateCore".
		pageContext.setAttribute(var==null ? "tag_collegiateCore" : var, currentCollegiateCore);
		/*
		 * Any value other than SKIP_BODY lets the body
		 * of this tag be evaluated.
		 */
		return EVAL_BODY_INCLUDE;		
	}
	
	/**
	 * Called after all of the tags in the body (if any) are executed.
	 * If a commit is needed, updates the stored record.
	 */
	public int doEndTag()
		throws JspException {
		// Clears the thread-local; after this the static tag functions throw until another
		// CollegiateCore starts.
		currentInstance.remove();
		
		// Restore the outer tag saved in doStartTag, or remove the attribute when there was none,
		// so the page does not keep pointing at a finished tag.
		if (cachedCollegiateCore != null) {
			pageContext.setAttribute(var==null ? "tag_collegiateCore" : var, cachedCollegiateCore);
			cachedCollegiateCore = null;
		} else {
			pageContext.removeAttribute(var==null ? "tag_collegiateCore" : var);
			cachedCollegiateCore = null;
		} try {
			// The update addresses the row by its full key triple, using the field values as they
			// stand after the body ran.
			if (commitNeeded) {
				// Commit new data.
				PreparedStatement stmt = getConnection().prepareStatement(
				  "update demographics.collegiate_core set where abbreviation = ? and acronym = ? and core_id = ?");
				  stmt.setString(1, abbreviation);
				  stmt.setString(2, acronym);
				  stmt.setInt(3, coreId);
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		} finally {
			// Resets keys, flags, parent list and var so a reused handler starts from defaults;
			// this runs even when the update throws.
			clearServiceState();
			freeConnection();
		}
		return super.doEndTag();
	}

	/**
	 * Called by doStartTag if the corresponding record is not found.
	 * Creates the new record.
	 */
	public void insertEntity() throws JspException {
		// Inserts the current three field values as a new row; a SQLException here becomes a
		// JspTagException, which passes through doStartTag's SQLException catch unchanged.
		try {
			PreparedStatement stmt = getConnection().prepareStatement(
						 "insert into demographics.collegiate_core(abbreviation,acronym,core_id) values (?,?,?)");
						 stmt.setString(1, abbreviation);
						 stmt.setString(2, acronym);
						 stmt.setInt(3, coreId);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		} finally {
			freeConnection();
		}
	}
	
	 //basic Getters and Setters....

	public String getAbbreviation() {
		// Returns "" while a commit is pending; getActualAbbreviation returns the stored value
		// regardless.
		if (commitNeeded) {
			return "";
		}
		return abbreviation;
	}
	// Setters always set actual value, 
	// ignoring commitNeeded
	public void setAbbreviation(String abbreviation) {
		this.abbreviation=abbreviation;
	}
	
	public String getActualAbbreviation() {
		return abbreviation;
	}

	public String getAcronym() {
		if (commitNeeded) {
			return "";
		}
		return acronym;
	}
	// Setters always set actual value, 
	// ignoring commitNeeded
	public void setAcronym(String acronym) {
		this.acronym=acronym;
	}
	
	public String getActualAcronym() {
		return acronym;
	}

	/**
	 * Unlike the string getters, this returns the stored value even while commitNeeded is true.
	 */
	public int getCoreId() {
		return coreId;
	}
	// Setters always set actual value, 
	// ignoring commitNeeded
	public void setCoreId(int coreId) {
		this.coreId=coreId;
	}
	
	public int getActualCoreId() {
		return coreId;
	}


	public String getVar() {
		return var;
	}
	public void setVar(String var) {
		this.var = var;
	}
	public String getActualVar() {
		return var;
	}

	

	
	// Tag function methods
	// ====================
	
	/**
	 * Tag library function to return the current value of 'abbreviation' field.
	 */
	public static String abbreviationValue() throws JspException {
		try {
			// With no CollegiateCore open on this thread, get() returns null; the resulting
			// exception is caught and reported as a JspTagException.
			return currentInstance.get().getAbbreviation();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function abbreviationValue()");
		}
	}

	/**
	 * Tag library function to return the current value of 'acronym' field.
	 */
	public static String acronymValue() throws JspException {
		try {
			return currentInstance.get().getAcronym();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function acronymValue()");
		}
	}

	/**
	 * Tag library function to return the current value of 'coreId' field.
	 */
	public static Integer coreIdValue() throws JspException {
		try {
			// The int is autoboxed to the declared Integer result.
			return currentInstance.get().getCoreId();
		} catch (Exception e) {
			throw new JspTagException("Error in tag function coreIdValue()");
		}
	}

    
    /**
     * Called only from doEndTag's finally; var is cleared too, so it must be set again on the next
     * use.
     */
    private void clearServiceState() {
	   abbreviation = null;
	acronym = null;
	coreId = 0;

    	newRecord = false;
    	commitNeeded = false;
    	parentEntities = new Vector<DemographicsTagLibTagSupport>();
    	this.var = null;

    }
    
}
