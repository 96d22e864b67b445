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
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Iterator for the collegiateCore table.
* It is intended to be used to iterate over the collegiateCore in the database.
* @jsp.tag name="collegiateCoreIterator" body-content="JSP"
*/
public class CollegiateCoreIterator extends DemographicsTagLibBodyTagSupport
{
  /**
   * These filter keys hold the attribute or parent values until rows are read. After that they
   * hold the current row's values, so the getters report the row being iterated.
   */
  String abbreviation = null;
  String acronym = null;
  /**
   * Zero means "no core filter", so a core_id of 0 cannot be selected through this field.
   */
  int coreId = 0;

  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

  private static final Log log = LogFactory.getLog(CollegiateCoreIterator.class);
 
  PreparedStatement stat = null;

  ResultSet rs = null;
  String sortCriteria = null;
  int limitCriteria = 0;
  String var = null;
  int rsCount = 0;
  boolean useCollege = false;
  boolean useCore = false;


  public CollegiateCoreIterator()
    {
    }

  /**
   * Counts collegiate_core rows for one college, keyed by abbreviation and acronym. A fresh
   * iterator is built only to borrow its connection, and the finally block hands it back on every
   * path. The count comes back as a decimal string, "0" when nothing matches.
   */
  public static String collegiateCoreCountByCollege(String abbreviation, String acronym) throws JspTagException
  {
    // create an iterator to get all of the collegiate_core information
    int count = 0;
    CollegiateCoreIterator theIterator = new CollegiateCoreIterator();
    try
    {
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.collegiate_core where 1=1 and abbreviation = ? and acronym = ?");
      
      stat.setString(1,abbreviation);
      stat.setString(2,acronym);
      
      ResultSet crs = stat.executeQuery();
      if(crs.next())
        count = crs.getInt(1);
      
      stat.close();
    }
    catch(SQLException e)
    {
      log.error("JDBC error generating CollegiateCore iterator",e);
      throw new JspTagException("Error: JDBC error generating CollegiateCore iterator");
    }
    finally
    { 
      theIterator.freeConnection();
    }
    return ""+count;
  }

  public static Boolean collegeHasCollegiateCore(String abbreviation, String acronym) throws JspTagException
  {
    // Relies on the count string being exactly "0" when no rows match.
    return !collegiateCoreCountByCollege(abbreviation, acronym).equals("0");
  }

  public static String collegiateCoreCountByCore(String coreId) throws JspTagException
  {
    // create an iterator to get all of the collegiate_core information
    int count = 0;
    CollegiateCoreIterator theIterator = new CollegiateCoreIterator();
    try
    {
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.collegiate_core where 1=1 and core_id = ?");
      
      // A null or non-numeric coreId throws NumberFormatException here. That exception is not
      // caught as a JDBC error, but the finally block still frees the connection.
      stat.setInt(1,Integer.parseInt(coreId));
      
      ResultSet crs = stat.executeQuery();
      if(crs.next())
        count = crs.getInt(1);
      
      stat.close();
    }
    catch(SQLException e)
    {
      log.error("JDBC error generating CollegiateCore iterator",e);
      throw new JspTagException("Error: JDBC error generating CollegiateCore iterator");
    }
    finally
    { 
      theIterator.freeConnection();
    }
    return ""+count;
  }

  public static Boolean coreHasCollegiateCore(String coreId) throws JspTagException
  {
    return !collegiateCoreCountByCore(coreId).equals("0");
  }

  /**
   * True only when one or more rows match all three key values at once.
   */
  public static Boolean collegiateCoreExists(String abbreviation, String acronym, String coreId) throws JspTagException
  {
    // create an iterator to get all of the collegiate_core information
    int count = 0;
    CollegiateCoreIterator theIterator = new CollegiateCoreIterator();
    try
    {
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.collegiate_core where 1=1 and abbreviation = ? and acronym = ? and core_id = ?");
      // set the parameters
      
      stat.setString(1,abbreviation);
      stat.setString(2,acronym);
      stat.setInt(3,Integer.parseInt(coreId));
      
      ResultSet crs = stat.executeQuery();
      if(crs.next())
        count = crs.getInt(1);
      
      stat.close();
    }
    catch(SQLException e)
    {
      log.error("JDBC error generating CollegiateCore iterator",e);
      throw new JspTagException("Error: JDBC error generating CollegiateCore iterator");
    }
    finally
    { 
      theIterator.freeConnection();
    }

    return count > 0;
  }

  public static Boolean collegeCoreExists(String abbreviation, String acronym, String coreId) throws JspTagException
  {
    // create an iterator to get all of the collegiate_core information
    int count = 0;
    CollegiateCoreIterator theIterator = new CollegiateCoreIterator();
    try
    {
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.collegiate_core where 1=1 and abbreviation = ? and acronym = ? and core_id = ?");
      
      stat.setString(1,abbreviation);
      stat.setString(2,acronym);
      stat.setInt(3,Integer.parseInt(coreId));
      
      ResultSet crs = stat.executeQuery();
      if(crs.next())
        count = crs.getInt(1);
      
      stat.close();
    }
    catch(SQLException e)
    {
      log.error("JDBC error generating CollegiateCore iterator",e);
      throw new JspTagException("Error: JDBC error generating CollegiateCore iterator");
    }
    finally
    { 
      theIterator.freeConnection();
    }

    return count > 0;
  }

  /**
   * Runs two queries with the same filters: first a count stored in the page attribute var +
   * "Total", then the row query. The first row is loaded before the body runs, and SKIP_BODY is
   * returned when nothing matches.
   */
  public int doStartTag() throws JspException
  {
    // look for enclosing entity parents - getting the collegiateCore iterator is only
    // meaningful within the context of other entities
    
    College theCollege = (College)findAncestorWithClass(this, College.class );
    if(theCollege != null)
    parentEntities.addElement(theCollege);
    
    Core theCore = (Core)findAncestorWithClass(this, Core.class );
    if(theCore != null)
    parentEntities.addElement(theCore);


    // get the primary Key of the parent, if this is available; this will allow the user
    // to suppress the parent key and join clause in the FROM clause of the iterator
  	
    if(theCollege != null)
      {
      // An enclosing College or Core replaces any abbreviation, acronym or coreId given as tag
      // attributes.
      this.abbreviation = theCollege.getAbbreviation();
      this.acronym = theCollege.getAcronym();
      }

    if(theCore != null)
      this.coreId = theCore.getCoreId();

    try
    {
      // create an iterator to get all of the collegiate_core information
      int paramIndex = 1;
      // The limit applies to the single row that count(*) returns, so it never caps the total.
      // With limit 5 and 12 matching rows, the Total attribute is still 12.
      stat = getConnection().prepareStatement("SELECT count(*) from " + generateFromClause() + " where 1=1" + generateJoinCriteria()
        + (abbreviation == null ? "" : " and collegiate_core.abbreviation = ?")
      + (acronym == null ? "" : " and collegiate_core.acronym = ?")
      + (coreId == 0 ? "" : " and collegiate_core.core_id = ?")
      + generateLimitCriteria());
             
      // Values are bound in the same order their placeholders were appended. A filter that was
      // left out must skip its bind as well, or every later index shifts.
      if(abbreviation != null) stat.setString(paramIndex++, abbreviation);
      if(acronym != null) stat.setString(paramIndex++, acronym);
      if(coreId != 0) stat.setInt(paramIndex++, coreId);            

      rs = stat.executeQuery();
      if(rs.next())
        pageContext.setAttribute(var + "Total", new Integer(rs.getInt(1)));
      stat.close();

      paramIndex = 1;

      // The select order (abbreviation, acronym, core_id) is what getString(1), getString(2) and
      // getInt(3) read below and in doAfterBody.
      stat = getConnection().prepareStatement("SELECT demographics.collegiate_core.abbreviation, demographics.collegiate_core.acronym, demographics.collegiate_core.core_id from " + generateFromClause() + " where 1=1" + generateJoinCriteria()
		  + (abbreviation == null ? "" : " and collegiate_core.abbreviation = ?")
		  + (acronym == null ? "" : " and collegiate_core.acronym = ?")
		  + (coreId == 0 ? "" : " and collegiate_core.core_id = ?")
		  + " order by " + generateSortCriteria()
		  + generateLimitCriteria());
             
		if(abbreviation != null) stat.setString(paramIndex++, abbreviation);
		if(acronym != null) stat.setString(paramIndex++, acronym);
		if(coreId != 0) stat.setInt(paramIndex++, coreId);            

      rs = stat.executeQuery();
      if(!rs.next())
        return Tag.SKIP_BODY; 
      abbreviation = rs.getString(1);
      acronym = rs.getString(2);
      coreId = rs.getInt(3);
      // The var attribute holds the 1-based row number: 1 for the first row, 2 for the next, and
      // so on.
      pageContext.setAttribute(var, new Integer(++rsCount));

      return Tag.EVAL_BODY_INCLUDE; 
    }
    
    catch (SQLException e) 
    {
      log.error("JDBC error generating CollegiateCore iterator: " + stat,e);
      // State and connection are released here because the end tag is not reached after this
      // exception.
      clearServiceState();
      freeConnection();
      throw new JspTagException("Error: JDBC error generating CollegiateCore iterator: "+stat);
    }
  }
  
  /**
   * Each table added here needs its join conditions from generateJoinCriteria. Without them the
   * query pairs every collegiate_core row with every row of the added table.
   */
  private String generateFromClause()
  {
    StringBuffer theBuffer = new StringBuffer("demographics.collegiate_core");
	 if(useCollege)
	   theBuffer.append(", demographics.college");
	 if(useCore)
	   theBuffer.append(", demographics.core");
	 
    return theBuffer.toString();
	}
	
  private String generateJoinCriteria()
  {
    StringBuffer theBuffer = new StringBuffer();
	 // College rows are matched on both abbreviation and acronym together.
	 if(useCollege)
	   theBuffer.append(" and college.abbreviation = collegiate_core.abbreviation");
	 if(useCollege)
	   theBuffer.append(" and college.acronym = collegiate_core.acronym");
	 if(useCore)
	   theBuffer.append(" and core.core_id = collegiate_core.core_id");
	 
    return theBuffer.toString();
	}
	
  /**
   * A sortCriteria attribute replaces the default order, which is the full key.
   */
  private String generateSortCriteria()
	{
		if(sortCriteria != null)
		  return sortCriteria;
		else
		  return "abbreviation,acronym,core_id";
	}
	
  private String generateLimitCriteria()
  {
    // Zero or a negative value adds no limit clause.
    if(limitCriteria > 0)
      return " limit " + limitCriteria; 
    else
      return "";
	}
	
  /**
   * Advances one row per pass over the body, and returns EVAL_BODY_AGAIN while rows remain.
   */
  public int doAfterBody() throws JspTagException
  {
    try
    {
      if(!rs.next())
        return Tag.SKIP_BODY;
      abbreviation = rs.getString(1);
      acronym = rs.getString(2);
      coreId = rs.getInt(3);
      pageContext.setAttribute(var, new Integer(++rsCount));
      return BodyTag.EVAL_BODY_AGAIN;
    }
    catch(SQLException e)
    {
      log.error("JDBC error iterating across CollegiateCore",e);
      clearServiceState();
      freeConnection();
      throw new JspTagException("Error: JDBC error iterating across CollegiateCore");
    }
  }
    
  /**
   * The finally block returns the connection and resets state even when closing the cursor or
   * statement fails.
   */
  public int doEndTag() throws JspTagException, JspException
  {
    try
    {
      rs.close();
      stat.close();
    }
    catch(SQLException e)
    {
      log.error("JDBC error ending CollegiateCore iterator",e);
      throw new JspTagException("Error: JDBC error ending CollegiateCore iterator");
      
    }
    finally
    {
      clearServiceState();
      freeConnection();
    }
    
    return super.doEndTag();
  }

  /**
   * Resets per-use state so a reused handler instance starts without the previous filters, cursor
   * or row count. limitCriteria, useCollege and useCore keep their values.
   */
  private void clearServiceState()
  {
    abbreviation = null;
    acronym = null;
    coreId = 0;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    rs = null;
    stat = null;
    sortCriteria = null;
    var = null;
    rsCount = 0;
  }
  
  /** @jsp.attribute description="The sort criteria for the CollegiateCore iterator" */ 
  public String getSortCriteria()
  {
    return sortCriteria;
  }

  /** @jsp.attribute description="The sort criteria for the CollegiateCore iterator" */ 
  public void setSortCriteria(String sortCriteria)
  {
    this.sortCriteria = sortCriteria;
  }
  
  /** @jsp.attribute description="The limit criteria for the CollegiateCore iterator" */ 
  public int getLimitCriteria()
  {
    return limitCriteria;
  }

  /** @jsp.attribute description="The limit criteria for the CollegiateCore iterator" */ 
  public void setLimitCriteria(int limitCriteria)
  {
    this.limitCriteria = limitCriteria;
  }
  
  /** @jsp.attribute description="The var criteria for the CollegiateCore iterator" */ 
  public String getVar()
  {
    return var;
  }

  /** @jsp.attribute description="The var criteria for the CollegiateCore iterator" */ 
  public void setVar(String var)
  {
    this.var = var;
  }
  
  /** @jsp.attribute description="The useCollege criteria for the CollegiateCore iterator" */ 
  public boolean getUseCollege()
  {
    return useCollege;
  }

  /** @jsp.attribute description="The useCollege criteria for the CollegiateCore iterator" */ 
  public void setUseCollege(boolean useCollege)
  {
    this.useCollege = useCollege;
  }
  
  /** @jsp.attribute description="The useCore criteria for the CollegiateCore iterator" */ 
  public boolean getUseCore()
  {
    return useCore;
  }

  /** @jsp.attribute description="The useCore criteria for the CollegiateCore iterator" */ 
  public void setUseCore(boolean useCore)
  {
    this.useCore = useCore;
  }
  
  /** @jsp.attribute description="The abbreviation criteria for the CollegiateCore iterator" */ 
  public String getAbbreviation()
  {    return abbreviation;
  }

  /** @jsp.attribute description="The abbreviation criteria for the CollegiateCore iterator" */ 
  public void setAbbreviation(String abbreviation)
  {
    this.abbreviation = abbreviation;
  }
  
  public String getActualAbbreviation()
  {    return abbreviation;
  }

  
  /** @jsp.attribute description="The acronym criteria for the CollegiateCore iterator" */ 
  public String getAcronym()
  {    return acronym;
  }

  /** @jsp.attribute description="The acronym criteria for the CollegiateCore iterator" */ 
  public void setAcronym(String acronym)
  {
    this.acronym = acronym;
  }
  
  public String getActualAcronym()
  {    return acronym;
  }

  
  /** @jsp.attribute description="The coreId criteria for the CollegiateCore iterator" */ 
  public int getCoreId()
  {    return coreId;
  }

  /** @jsp.attribute description="The coreId criteria for the CollegiateCore iterator" */ 
  public void setCoreId(int coreId)
  {
    this.coreId = coreId;
  }
  
  public int getActualCoreId()
  {    return coreId;
  }

  
}
