/*
 * Tag that deletes the rows of demographics.boilerplate matching the key it was given or
 * inherited, then renumbers the rows that follow. doStartTag does all the work and skips its body;
 * doEndTag only resets state. A zero coreId or sequenceNumber drops that condition from the where
 * clause, so with both zero every row matches.
 */
package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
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

public class BoilerplateDeleter extends DemographicsTagLibBodyTagSupport
{

	/** Value stores **/
	int coreId = 0;

	int sequenceNumber = 0;

	/** Class variables **/
	String label = null;

	String description = null;

	Date lastModified = null;

	String updatedBy = null;

	Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

	private static final Log log = LogFactory.getLog(BoilerplateDeleter.class);

	ResultSet rs = null;

	String var = null;

	int rsCount = 0;

	/** Class constructors **/
	public BoilerplateDeleter()
	{

	}

	/** Class methods **/
	public int doStartTag() throws JspException
	{
		// An enclosing Core supplies coreId, replacing any coreId attribute.
		Core theCore = (Core) findAncestorWithClass(this, Core.class);
		if (theCore != null)
		{
			parentEntities.addElement(theCore);
		}
		if (theCore != null)
		{
			coreId = theCore.getCoreId();
		}

		try
		{
			// Parameter index counter. It advances only for the conditions actually added, so
			// placeholders and bindings stay in step.
			int webapp_keySeq = 1;
			PreparedStatement stat = getConnection()
					.prepareStatement(
							"DELETE from "
									+ "demographics.boilerplate where 1=1"
									+ ((coreId == 0) ? ""
											: (" and core_id = ? ")) + ((sequenceNumber == 0) ? ""
									: (" and sequence_number = ? ")));
			if (coreId != 0)
			{
				stat.setInt(webapp_keySeq++, coreId);
			}
			if (sequenceNumber != 0)
			{
				stat.setInt(webapp_keySeq++, sequenceNumber);
			}
			stat.execute();
			stat.close();

			/** clean up any after-delete orphan pointers **/
			/**
			 * make backfill links align with the next available sequence number
			 * in the fully ancestored entity key *
			 */
			webapp_keySeq = 1;
			// Each row above the deleted sequence number is shifted down by one so the numbering
			// stays contiguous. Ascending order means each target number is already free when a
			// row moves into it. Example: deleting 2 from 1, 2, 3, 4 moves 3 to 2 and then 4 to 3.
			PreparedStatement stmt = getConnection()
					.prepareStatement(
							"select " + "sequence_number from "
									+ "demographics.boilerplate where 1=1 "
									+ ((coreId == 0) ? "" : " and core_id = ? ")
									+ ((sequenceNumber == 0) ? "" : " and sequence_number > ? ")
									+ " order by sequence_number asc");
			if (coreId != 0)
			{
				stmt.setInt(webapp_keySeq++, coreId);
			}
			if (sequenceNumber != 0)
			{
				stmt.setInt(webapp_keySeq++, sequenceNumber);
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				webapp_keySeq = 1;
				int _keyVal = rs.getInt(1);
				// A separate update statement is prepared for each row found and closed right
				// after it runs.
				stat = getConnection()
						.prepareStatement(
								"update demographics.boilerplate set "
										+ "sequence_number = sequence_number - 1 where 1=1 "
										+ ((coreId == 0) ? ""
												: (" and core_id = ? ")) + " and sequence_number = ? ");
				if (coreId != 0)
				{
					stat.setInt(webapp_keySeq++, coreId);
				}
				if (sequenceNumber != 0)
				{
					stat.setInt(webapp_keySeq++, _keyVal);
				}
				stat.execute();
				stat.close();
			}
			rs.close();
			stmt.close();
		}
		catch (SQLException e)
		{
			log.error("JDBC error generating Boilerplate deleter", e);
			// State is cleared before rethrowing; the finally block still frees the connection.
			clearServiceState();

			throw new JspTagException(
					"Error: JDBC error generating Boilerplate deleter");
		}
		finally
		{
			freeConnection();
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspException
	{

		// Only resets fields; the delete has already run in doStartTag.
		clearServiceState();

		return super.doEndTag();
	}

	/**
	 * Resets the key, cursor, var and counter so a reused handler starts with no conditions.
	 */
	private void clearServiceState()
	{
		coreId = 0;
		sequenceNumber = 0;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		var = null;
		rsCount = 0;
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

}
