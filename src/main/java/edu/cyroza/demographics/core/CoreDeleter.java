/*
 * Deletes rows from the core table as a JSP tag: doStartTag builds and runs a DELETE that binds
 * core_id only when coreId is nonzero, releases the connection and skips the body. doEndTag then
 * resets the per-use fields.
 */
package edu.cyroza.demographics.core;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Deleter for the core table.
* @jsp.tag name="coreDeleter" body-content="JSP"
*/
public class CoreDeleter extends DemographicsTagLibBodyTagSupport
{
  int coreId = 0;
  String name = null;
  String description = null;
  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

  private static final Log log = LogFactory.getLog(CoreDeleter.class);
  
  ResultSet rs = null;
  String var = null;
  int rsCount = 0;


  public CoreDeleter()
    {
    }

  public int doStartTag() throws JspException
  {
    // delete the core record
    try
    {
      int paramIndex = 1;
      // A coreId of 0 appends no condition, so the statement reduces to "where 1=1" and matches
      // every row of demographics.core.
      String query = "DELETE from demographics.core where 1=1"
        + (coreId == 0 ? "" : " and core_id = ? ");
      PreparedStatement stat = getConnection().prepareStatement(query);
      
      // The bind follows the same coreId != 0 test that added the placeholder, so the parameter
      // count always equals the number of question marks.
      if(coreId != 0) stat.setInt(paramIndex++, coreId);
      
      stat.execute();
      paramIndex = 1;
    }
    catch(SQLException e)
    {
      log.error("JDBC error generating Core deleter",e);
      clearServiceState();
      throw new JspTagException("Error: JDBC error generating Core deleter");
    }
    finally
    {
      // Runs after success and after the SQLException path alike, so the connection is released
      // either way.
      freeConnection();
    }
    return Tag.SKIP_BODY; 
  }

  public int doEndTag() throws JspException
  {
    // Clearing here keeps a coreId set for one use of the tag from carrying over into the next.
    clearServiceState();
    
    return super.doEndTag();
  }

  private void clearServiceState()
  {
    coreId = 0;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();
    rs = null;
    var = null;
    rsCount = 0;
  }
  
  /** @jsp.attribute description="The var criteria for the Core deleter" */ 
  public String getVar()
  {
    return var;
  }

  /** @jsp.attribute description="The var criteria for the Core deleter" */ 
  public void setVar(String var)
  {
    this.var = var;
  }
  
  /** @jsp.attribute description="The coreId criteria for the Core deleter" */ 
  public int getCoreId()
  {    return coreId;
  }

  /** @jsp.attribute description="The coreId criteria for the Core deleter" */ 
  public void setCoreId(int coreId)
  {
    this.coreId = coreId;
  }
  
  public int getActualCoreId()
  {    return coreId;
  }
	    
}
