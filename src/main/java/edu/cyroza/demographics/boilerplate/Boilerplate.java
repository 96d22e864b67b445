/*
 * Tag handler that binds one row of demographics.boilerplate, keyed by core_id and
 * sequence_number, to the page while its body runs. doStartTag takes the key from an enclosing
 * Core or BoilerplateIterator, then loads that row or inserts a new one, and publishes the handler
 * under a page attribute. Nested tags and the static value functions read its fields while the
 * body runs. Setters mark the row dirty. doEndTag writes the four data columns back, restores any
 * earlier page attribute and resets the fields for reuse.
 */
package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.core.Core;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Boilerplate extends DemographicsTagLibTagSupport
{

	/**
	 * Set in doStartTag and removed in doEndTag, so the static value functions see the handler
	 * whose start tag ran last on this thread. Outside that span get() yields null and the
	 * functions throw JspTagException.
	 */
	static ThreadLocal<Boilerplate> currentInstance = new ThreadLocal<Boilerplate>(); // Used by the value functions
	/**
	 * Raised by every data setter. doEndTag issues the update only when it is true, and while it
	 * is true getLabel, getDescription and getUpdatedBy return an empty string instead of the
	 * stored value.
	 */
	boolean commitNeeded = false;

	boolean newRecord = false;
	
	

	/** Class variables **/
	private static final Log log = LogFactory
			.getLog(Boilerplate.class);
	/**
	 * Receives the enclosing Core when there is one; clearServiceState replaces it with a fresh
	 * vector.
	 */
	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

	/**
	 * Together with sequenceNumber this forms the row key used by the select, insert and update
	 * statements; zero means no key was supplied.
	 */
	int coreId = 0;

	int sequenceNumber = 0;

	String label = null;

	String description = null;

	Date lastModified = null;

	String updatedBy = null;


	/** Scoped variable **/
	private String var = null;

	/**
	 * Holds the object found under the default page attribute at start, so doEndTag can put it
	 * back when this tag closes.
	 */
	private Boilerplate cachedBoilerplate = null;

	/** Class constructors **/
	public Boilerplate()
	{

	}

	/** Class methods **/
	public int doStartTag() throws JspException
	{
		// Registered before any lookup so the value functions work from the body onward.
		currentInstance.set(this);
		try
		{

			/** find the appropriate parent entity if we are in a related context **/
			/** look for an enclosing core using the class tag **/
			/** if we find one, then add it to the vector of parents **/
			/** and extract the entity id from the parent object **/
			Core theCore = (Core) findAncestorWithClass(this,
					Core.class);
			if (theCore != null)
			{
				parentEntities.addElement(theCore);
			}
			if (theCore != null)
			{
				coreId = theCore.getCoreId();
			}
			// An enclosing iterator supplies both key parts from the row it is currently on,
			// taking precedence over the Core's id.
			BoilerplateIterator theBoilerplateIterator = (BoilerplateIterator) findAncestorWithClass(
					this, BoilerplateIterator.class);
			if (theBoilerplateIterator != null)
			{
				coreId = theBoilerplateIterator.getCoreId();
				sequenceNumber = theBoilerplateIterator
						.getSequenceNumber();
			}
			// With no enclosing Core or iterator and no sequenceNumber attribute, the tag creates
			// a fresh row rather than reading one.
			if ((theBoilerplateIterator == null) && (theCore == null)
					&& (sequenceNumber == 0))
			{
				sequenceNumber = Sequence.generateID();
				insertEntity();
			}
			else
			{
				boolean found = false;
				PreparedStatement stmt = getConnection().prepareStatement(
						"select "
								+ "label,description,last_modified,updated_by"
								+ " from demographics.boilerplate where "

						+ "core_id = ? and sequence_number = ?");
				stmt.setInt(1, coreId);
				stmt.setInt(2, sequenceNumber);
				ResultSet rs = stmt.executeQuery();
				// Fields already set through attributes before doStartTag are kept. Only fields
				// that are still null take the database values, so a page can override a column on
				// the same tag.
				while (rs.next())
				{
					if (label == null)
						label = rs.getString(1);

					if (description == null)
						description = rs.getString(2);

					if (lastModified == null)
						lastModified = rs.getTimestamp(3);

					if (updatedBy == null)
						updatedBy = rs.getString(4);

					found = true;
				}
				stmt.close();
				// A key that matches no row is created on the spot, so the body always works
				// against a stored row.
				if (!found)
				{
					insertEntity();
				}
			}
		}
		catch (SQLException e)
		{
			log.error("JDBC error retrieving " + "sequenceNumber" + " " + sequenceNumber, e);
			throw new JspTagException("Error: JDBC error retrieving "
					+ "sequenceNumber" + " " + sequenceNumber);
		}
		finally
		{
			// Runs on both the success and failure paths; insertEntity also frees the connection
			// in its own finally.
			freeConnection();
		}

			/** hide the current parent if there is one **/
			Boilerplate currentBoilerplate = (Boilerplate) pageContext
					.getAttribute("tag_boilerplate");
			// The lookup always uses the default name tag_boilerplate, and whatever is found there
			// is remembered for doEndTag to restore.
			if (currentBoilerplate != null)
			{
				cachedBoilerplate = currentBoilerplate;
				
			}
			/** set the current parent to this object **/
			currentBoilerplate = this;
			// Publishes this handler under var when given, else under tag_boilerplate, for access
			// from the body.
			pageContext.setAttribute((var == null) ? "tag_boilerplate"
							: var,
					currentBoilerplate);
	
		
		// The body is included once; this tag has no doAfterBody loop.
		return EVAL_BODY_INCLUDE;

	}

	public int doEndTag() throws JspException
	{
		currentInstance.remove();
		// Restoring the cached object lets an outer Boilerplate regain the page attribute once a
		// nested one ends. With nothing cached, the attribute is removed.
		if (cachedBoilerplate != null)
		{
			pageContext.setAttribute((var == null) ? "tag_boilerplate" : var, cachedBoilerplate);
			cachedBoilerplate = null;
			
		} else 
		{
			pageContext.removeAttribute((var == null) ? "tag_boilerplate" : var);
			cachedBoilerplate = null;
		}
			try
			{
				// Only tags whose setters ran write back. Label, description, last_modified and
				// updated_by are overwritten together for the row named by coreId and
				// sequenceNumber.
				if (commitNeeded)
				{
					PreparedStatement stmt = getConnection()
							.prepareStatement(

									"update demographics.boilerplate set "
											+ "label = ?, "
											+ "description = ?, "
											+ "last_modified = ?, "
											+ "updated_by = ? where"
											+ " core_id = ? and sequence_number = ?");
					stmt.setString(1, label);
					stmt.setString(2, description);
					// The java.util.Date is converted to a JDBC Timestamp, and a null date is
					// bound as SQL NULL.
					stmt
							.setTimestamp(3,
									(lastModified == null) ? null
											: new java.sql.Timestamp(
													lastModified.getTime()));
					stmt.setString(4, updatedBy);
					stmt.setInt(5, coreId);
					stmt.setInt(6, sequenceNumber);
					stmt.executeUpdate();
					stmt.close();
				}
			}
			catch (SQLException e)
			{
				log.error("Error: IOException while writing to the user", e);
				throw new JspTagException(
						"Error: IOException while writing to the user");
			}
			finally
			{
				// Fields are reset after the update because the container may reuse this handler
				// for the next occurrence of the tag.
				clearServiceState();
				freeConnection();
			}
		

		return super.doEndTag();
	}

	/**
	 * Inserts a row for coreId, choosing the next sequence number itself and overwriting whatever
	 * sequenceNumber held.
	 */
	public void insertEntity() throws JspException
	{
		try
		{
			// This default stays when the core has no rows. The HAVING clause then makes the max
			// query return no row instead of a NULL, so the loop below does not run.
			sequenceNumber = 1;
			PreparedStatement countStmt = getConnection().prepareStatement(
					"select max(sequence_number) from demographics.boilerplate where true "
							+ " and core_id = ?" + " having max(sequence_number) is not null;");

			countStmt.setInt(1, coreId);

			ResultSet rs = countStmt.executeQuery();
			while (rs.next())
			{
				// Example: existing sequence numbers 1, 2 and 5 under this core give a max of 5
				// and a new number of 6.
				sequenceNumber = rs.getInt(1) + 1;
			}
			countStmt.close();

			/** guarantee a non-null value **/
			if (label == null)
			{
				// Null text columns become empty strings before the insert; last_modified alone
				// may be stored as NULL.
				label = "";
			}
			/** guarantee a non-null value **/
			if (description == null)
			{
				description = "";
			}
			/** guarantee a non-null value **/
			if (updatedBy == null)
			{
				updatedBy = "";
			}

			PreparedStatement stmt = getConnection().prepareStatement(
					"insert into demographics.boilerplate("
							+ "core_id,sequence_number,label,"
							+ "description,last_modified,updated_by)"
							+ " values (?,?,?,?,?,?)");
			stmt.setInt(1, coreId);
			stmt.setInt(2, sequenceNumber);
			stmt.setString(3, label);
			stmt.setString(4, description);
			stmt.setTimestamp(5, (lastModified == null) ? null
					: new java.sql.Timestamp(lastModified.getTime()));
			stmt.setString(6, updatedBy);
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e)
		{
			log.error("Error: IOException while writing to the user", e);
			throw new JspTagException("Error: IOException while writing to the user");
		}
		finally
		{
			freeConnection();
		}
	}

	/** Attribute methods **/
	public int getCoreId()
	{
		return coreId;
	}

	public void setCoreId(int coreId)
	{
		this.coreId = coreId;
	}

	public int getActualCoreId()
	{
		return coreId;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public int getActualSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * While a setter has marked the tag dirty this returns an empty string; getActualLabel returns
	 * the stored value regardless.
	 */
	public String getLabel()
	{
		if (commitNeeded)
		{
			return "";
		}
		else
		{
			return label;
		}
	}

	public void setLabel(String label)
	{
		this.label = label;
		commitNeeded = true;
	}

	public String getActualLabel()
	{
		return label;
	}

	public String getDescription()
	{
		if (commitNeeded)
		{
			return "";
		}
		else
		{
			return description;
		}
	}

	public void setDescription(String description)
	{
		this.description = description;
		commitNeeded = true;
	}

	public String getActualDescription()
	{
		return description;
	}

	/**
	 * Unlike the text getters, this one ignores commitNeeded.
	 */
	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
		commitNeeded = true;
	}

	public Date getActualLastModified()
	{
		return lastModified;
	}

	/**
	 * Stamps the current time and marks the row for update in doEndTag.
	 */
	public void setLastModifiedToNow()
	{
		lastModified = new java.util.Date();
		commitNeeded = true;
	}

	public String getUpdatedBy()
	{
		if (commitNeeded)
		{
			return "";
		}
		else
		{
			return updatedBy;
		}
	}

	public void setUpdatedBy(String updatedBy)
	{
		this.updatedBy = updatedBy;
		commitNeeded = true;
	}

	public String getActualUpdatedBy()
	{
		return updatedBy;
	}

	/** Scoped variable methods **/
	public String getVar()
	{
		return var;
	}

	public void setVar(String var)
	{
		this.var = var;
	}

	public String getActualVar()
	{
		return var;
	}

	/** Service functions **/
	public static Integer coreIdValue() throws JspException
	{
		try
		{
			// Any failure, including no handler registered on this thread, is reported as a
			// JspTagException naming the function. The int result is boxed to Integer.
			return currentInstance.get().getCoreId();
		}
		catch (Exception e)
		{
			throw new JspTagException("Error in tag function coreIdValue()");
		}
	}

	public static Integer sequenceNumberValue() throws JspException
	{
		try
		{
			return currentInstance.get().getSequenceNumber();
		}
		catch (Exception e)
		{
			throw new JspTagException(
					"Error in tag function sequenceNumberValue()");
		}
	}

	public static String labelValue() throws JspException
	{
		try
		{
			return currentInstance.get().getLabel();
		}
		catch (Exception e)
		{
			throw new JspTagException("Error in tag function labelValue()");
		}
	}

	public static String descriptionValue() throws JspException
	{
		try
		{
			return currentInstance.get().getDescription();
		}
		catch (Exception e)
		{
			throw new JspTagException(
					"Error in tag function descriptionValue()");
		}
	}

	public static Date lastModifiedValue() throws JspException
	{
		try
		{
			return currentInstance.get().getLastModified();
		}
		catch (Exception e)
		{
			throw new JspTagException(
					"Error in tag function lastModifiedValue()");
		}
	}

	public static String updatedByValue() throws JspException
	{
		try
		{
			return currentInstance.get().getUpdatedBy();
		}
		catch (Exception e)
		{
			throw new JspTagException("Error in tag function updatedByValue()");
		}
	}

	/**
	 * Returns the key, data fields, flags, parents and var to their initial values;
	 * cachedBoilerplate is handled separately in doEndTag.
	 */
	private void clearServiceState()
	{
		coreId = 0;
		sequenceNumber = 0;
		label = null;
		description = null;
		lastModified = null;
		updatedBy = null;
		newRecord = false;
		commitNeeded = false;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		var = null;

	}

}
