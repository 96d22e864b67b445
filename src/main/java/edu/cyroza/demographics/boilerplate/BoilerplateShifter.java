package edu.cyroza.demographics.boilerplate;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.core.Core;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swaps two boilerplate rows: the row at sequenceNumber moves to newNumber and the row at
 * newNumber moves to sequenceNumber, using -1 as a parking number. For 3 and 5, row 3 becomes -1,
 * row 5 becomes 3, then row -1 becomes 5.
 */
public class BoilerplateShifter extends DemographicsTagLibBodyTagSupport
{
  //attributes
  int coreId = 0;
  /**
   * A coreId or sequenceNumber of 0 leaves that column out of the WHERE clause in the first
   * update.
   */
  int sequenceNumber = 0;
  int newNumber = 0;

  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<>();
  private static final Log log = LogFactory.getLog(BoilerplateShifter.class);
  ResultSet rs = null;
  String var = null;

  int rsCount = 0;

  public BoilerplateShifter()
  {
    super();
  }

  public int doStartTag() throws JspException
  {
    // Next JDBC parameter index. It counts only the placeholders actually appended, so setInt
    // calls must follow the order the clauses are built. It is reset to 1 before each statement.
    int webapp_keySeq = 1;
    Core theCore = null;

    //
    // If there is an enclosing Core, save it as a parent entity
    // and take its coreId
    //
    theCore =
        (Core) findAncestorWithClass(this, Core.class);
    // An enclosing Core overrides any coreId attribute.
    if (theCore != null)
    {
      parentEntities.addElement(theCore);
    }
    if (theCore != null)
    {
      coreId = theCore.getCoreId();
    }
    //
    // Set the sequenceNumber to -1 on the shifting boilerplate so as not to
    // conflict with an existing boilerplate
    //
    try
    {
      // create update SQL statement
      try (PreparedStatement stat = this.getConnection().prepareStatement("update demographics.boilerplate set " + "sequence_number = -1 where 1=1" + (coreId == 0 ?
          "" : " and core_id = ?") + (sequenceNumber == 0 ? "" : " and sequence_number = ?")))
      {
        //set parameters that were specified
        if (coreId != 0)
        {
          stat.setInt(webapp_keySeq++, coreId);
        }
        if (sequenceNumber != 0)
        {
          stat.setInt(webapp_keySeq++, sequenceNumber);
        }

        stat.execute();
      }
      //
      // For the existing boilerplate that is taking the shifting boilerplates place,
      // change its sequence number to match the shifting boilerplate
      //
      webapp_keySeq = 1;
      try (PreparedStatement stat = this.getConnection().prepareStatement("update demographics.boilerplate set " + "sequence_number = ? where 1=1" + (coreId == 0 ? "" :
          " and core_id = ?") + " and sequence_number = ?"))
      {
        stat.setInt(webapp_keySeq++, sequenceNumber);
        if (coreId != 0)
        {
          stat.setInt(webapp_keySeq++, coreId);
        }
        stat.setInt(webapp_keySeq++, newNumber);

        stat.execute();
      }
      //
      // now renumber the shifting boilerplate
      //   set the sequence number of the shifting boilerplate to the new number
      //
      webapp_keySeq = 1;
      // Matches every row in the core holding -1, so this step assumes no other row there is
      // already parked at -1.
      try (PreparedStatement stat = this.getConnection().prepareStatement("update demographics.boilerplate set " + "sequence_number = ? where 1=1" + (coreId == 0 ? "" :
          " and core_id = ?") + " and sequence_number = -1"))
      {
        stat.setInt(webapp_keySeq++, newNumber);
        if (coreId != 0)
        {
          stat.setInt(webapp_keySeq++, coreId);
        }

        stat.execute();
      }
    }
    catch (SQLException e)
    {
      this.log.error("JDBC error generating Boilerplate deleter", e);

      throw new JspTagException("Error: JDBC error generating Boilerplate deleter");
    }
    finally
    {
      // Runs after success or failure, so the connection is released even when an update throws.
      this.freeConnection();
    }

    // skip the tag body
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException
  {
    clearServiceState();
    return super.doEndTag();
  }

  /**
   * The container can reuse a handler between tag uses, so per-use state is reset at the end tag.
   */
  private void clearServiceState()
  {
    coreId = 0;
    sequenceNumber = 0;
    parentEntities = new Vector<>();
    rs = null;
    var = null;
    rsCount = 0;
  }

  //public accessor
  public String getVar()
  {
    return var;
  }

  public void setVar(String var)
  {
    this.var = var;
  }

  public int getCoreId()
  {
    return this.coreId;
  }

  public void setCoreId(int coreId)
  {
    this.coreId = coreId;
  }

  public int getActualCoreId()
  {
    return this.coreId;
  }

  public int getSequenceNumber()
  {
    return this.sequenceNumber;
  }

  public void setSequenceNumber(int sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }

  public int getActualSequenceNumber()
  {
    return this.sequenceNumber;
  }

  public int getNewNumber()
  {
    return this.newNumber;
  }

  public void setNewNumber(int newNumber)
  {
    this.newNumber = newNumber;
  }

  public int getActualNewNumber()
  {
    return this.newNumber;
  }
}
