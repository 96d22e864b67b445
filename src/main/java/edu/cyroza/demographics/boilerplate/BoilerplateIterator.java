/*
 * Body tag that walks the rows of demographics.boilerplate, optionally limited to one core, and
 * runs its body once per row. doStartTag stores the total row count under var followed by Total,
 * opens an ordered key query and positions on the first row. doAfterBody advances the cursor, and
 * doEndTag closes it and resets state. While the body runs, getCoreId and getSequenceNumber give
 * the current row's key, which a nested Boilerplate uses to load that row. The static helpers
 * answer count and existence questions without a tag.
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

public class BoilerplateIterator extends DemographicsTagLibBodyTagSupport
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

	private static final Log log = LogFactory
			.getLog(BoilerplateIterator.class);

	PreparedStatement stat = null;

	ResultSet rs = null;

	String sortCriteria = null;

	int limitCriteria = 0;

	String var = null;

	int rsCount = 0;
	
	/**
	 * Builds a throwaway iterator only to use its connection handling. Integer.parseInt throws
	 * NumberFormatException for a non-numeric id, and that exception is not caught here. The count
	 * comes back as a string, for example "3".
	 */
	public static String boilerplateCountByCore(String coreId) throws JspTagException
	{
		int count = 0;
		BoilerplateIterator theIterator = new BoilerplateIterator();
		try
		{
			PreparedStatement stat = theIterator.getConnection()
					.prepareStatement(
							"SELECT count(*) from "
									+ "demographics.boilerplate where 1=1 "
									+ "and core_id = ?");

			stat.setInt(1, Integer.parseInt(coreId));
			ResultSet crs = stat.executeQuery();
			if (crs.next())
			{
				count = crs.getInt(1);
			}
			stat.close();
		}
		
		catch (SQLException e)
		{
			log.error("JDBC error generating Boilerplate iterator", e);
			throw new JspTagException(
					"Error: JDBC error generating Boilerplate iterator");
		}
		finally
		{
			theIterator.freeConnection();
		}
		return "" + count;
	}
	
	/**
	 * True when the count string differs from "0".
	 */
	public static Boolean coreHasBoilerplate(String coreId) throws JspTagException
	{
		return !(boilerplateCountByCore(coreId).equals("0"));
	}

	/**
	 * Matches on both key parts, so true means a row with exactly that core and sequence number
	 * exists.
	 */
	public static Boolean boilerplateExists(String coreId,
			String sequenceNumber) throws JspTagException
	{
		int count = 0;
		BoilerplateIterator theIterator = new BoilerplateIterator();
		try
		{
			PreparedStatement stat = theIterator.getConnection()
					.prepareStatement(
							"SELECT count(*) from "
									+ "demographics.boilerplate where 1=1 "
									+ "and core_id = ? and sequence_number = ?");

			stat.setInt(1, Integer.parseInt(coreId));
			stat.setInt(2, Integer.parseInt(sequenceNumber));
			ResultSet crs = stat.executeQuery();
			if (crs.next())
			{
				count = crs.getInt(1);
			}
			stat.close();
		}
		
		catch (SQLException e)
		{
			log.error("JDBC error generating Boilerplate iterator", e);
			throw new JspTagException(
					"Error: JDBC error generating Boilerplate iterator");
		}
		finally
		{
			theIterator.freeConnection();
		}
		return (count > 0);
	}

	/** Class constructors **/
	public BoilerplateIterator()
	{

	}

	/** Class methods **/
	public int doStartTag() throws JspException
	{
		// An enclosing Core narrows both queries to its rows. Without one, and with no coreId
		// attribute, every row is visited.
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
			int webapp_keySeq = 1;
			stat = getConnection().prepareStatement(
					"SELECT count(*) from " + generateFromClause()
							+ " where 1=1" + generateJoinCriteria()
							+ ((coreId == 0) ? "" : " and core_id = ?")
							+ generateLimitCriteria());
			if (coreId != 0)
			{
				stat.setInt(webapp_keySeq++, coreId);
			}
			rs = stat.executeQuery();
			if (rs.next())
			{
				// Exposes the total under var followed by Total, for example rowsTotal for a var
				// of rows.
				pageContext.setAttribute(var + "Total", rs.getInt(1));
			}
			stat.close();
			webapp_keySeq = 1;
			// Only the two key columns are read; a nested Boilerplate loads the rest.
			stat = getConnection()
					.prepareStatement(
							"SELECT "
									+ "demographics.boilerplate.core_id, demographics.boilerplate.sequence_number from "
									+ generateFromClause() + " where 1=1"
									+ generateJoinCriteria()
									+ ((coreId == 0) ? ""
											: " and core_id = ?") + " order by "
									+ generateSortCriteria()
									+ generateLimitCriteria());
			if (coreId != 0)
			{
				stat.setInt(webapp_keySeq++, coreId);
			}
			rs = stat.executeQuery();
			if (rs.next())
			{
				coreId = rs.getInt(1);
				sequenceNumber = rs.getInt(2);
				// var holds the 1-based position of the current row: 1 here, 2 after the first
				// doAfterBody, and so on.
				pageContext.setAttribute(var, ++rsCount);
				return (EVAL_BODY_INCLUDE);
			}
			else
			{
				// With no rows the body is skipped, and doEndTag still closes the result set.
				return (SKIP_BODY);
			}
		}
		catch (SQLException e)
		{
			log.error("JDBC error generating Boilerplate iterator: "
					+ stat, e);
			clearServiceState();
			freeConnection();
			throw new JspTagException(
					"Error: JDBC error generating Boilerplate iterator: "
							+ stat);
		}
	}

	private String generateFromClause()
	{
		StringBuffer theBuffer = new StringBuffer("");
		theBuffer.append("demographics.boilerplate");
		return theBuffer.toString();
	}

	private String generateJoinCriteria()
	{
		StringBuffer theBuffer = new StringBuffer("");

		return theBuffer.toString();
	}

	/**
	 * Any sortCriteria text goes into the order by clause as given; the default orders by the key
	 * columns.
	 */
	private String generateSortCriteria()
	{
		if (sortCriteria != null)
		{
			return sortCriteria;
		}

		return "core_id,sequence_number";
	}

	/**
	 * Zero or a negative value adds no limit clause.
	 */
	private String generateLimitCriteria()
	{
		if (limitCriteria > 0)
		{
			return " limit " + limitCriteria;
		}
		else
		{
			return "";
		}
	}

	public int doAfterBody() throws JspTagException
	{
		try
		{
			// Each further row overwrites the current key before the body runs again.
			if (rs.next())
			{
				coreId = rs.getInt(1);
				sequenceNumber = rs.getInt(2);
				pageContext.setAttribute(var, ++rsCount);
				return (EVAL_BODY_AGAIN);
			}
			else
			{
				return (SKIP_BODY);
			}
		}
		catch (SQLException e)
		{
			log.error("JDBC error iterating across Boilerplate", e);
			clearServiceState();
			freeConnection();
			throw new JspTagException(
					"Error: JDBC error iterating across Boilerplate");
		}

	}

	public int doEndTag() throws JspTagException, JspException
	{
		try
		{
			// The result set and statement opened in doStartTag are closed whether or not the body
			// ran.
			rs.close();
			stat.close();
		}
		catch (SQLException e)
		{
			log.error("JDBC error ending Boilerplate iterator", e);
			throw new JspTagException(
					"Error: JDBC error ending Boilerplate iterator");
		}
		finally
		{
			clearServiceState();
			freeConnection();

		}
		return super.doEndTag();
	}

	/**
	 * limitCriteria keeps its value, while the other query and cursor fields return to their
	 * defaults.
	 */
	private void clearServiceState()
	{
		coreId = 0;
		sequenceNumber = 0;
		parentEntities = new Vector<DemographicsTagLibTagSupport>();
		rs = null;
		stat = null;
		sortCriteria = null;
		var = null;
		rsCount = 0;
	}

	/** Standard query methods **/
	public String getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(String sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

	public int getLimitCriteria()
	{
		return limitCriteria;
	}

	public void setLimitCriteria(int limitCriteria)
	{
		this.limitCriteria = limitCriteria;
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
