/*
 * A JSP tag that deletes rows from demographics.unit in doStartTag and never evaluates its body.
 * The WHERE clause is built from unitCode, given as an attribute, and orgCode, taken from an
 * enclosing Org tag. A value of 0 leaves its condition out, so with neither set every row in the
 * table is deleted. Fields are reset in doEndTag, or before the exception when the delete fails.
 */
package edu.cyroza.demographics.unit;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.org.Org;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnitDeleter extends DemographicsTagLibBodyTagSupport {

   int unitCode = 0;
   String name = null;
   int orgCode = 0;

   Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

   private static final Log log = LogFactory.getLog(UnitDeleter.class);

   ResultSet rs = null;

   String var = null;

   int rsCount = 0;

   public int doStartTag() throws JspException {

      Org theOrg = (Org) findAncestorWithClass(this,Org.class);
      if(theOrg != null) parentEntities.addElement(theOrg);
      if(theOrg != null) orgCode = theOrg.getOrgCode();

      try {

        int webapp_keySeq = 1;

		   // "where 1=1" lets each optional condition start with " and"; for example unitCode 5
		   // and orgCode 0 gives "... where 1=1 and unit_code = ?".
		   PreparedStatement stat = this.getConnection().prepareStatement("DELETE from demographics.unit where 1=1"+(unitCode==0?"":" and unit_code = ? ")+(orgCode==0?"":" and org_code = ? "));

      // Parameters are numbered in the order the conditions were appended: the unit code binds to
      // 1, and the org code to 2 if a unit code is present, otherwise to 1.
      if(unitCode != 0) stat.setInt(webapp_keySeq++,unitCode);
      if(orgCode != 0) stat.setInt(webapp_keySeq++,orgCode);

		    stat.execute();

		    webapp_keySeq = 1;

	   } catch(SQLException e) {
	   	log.error("JDBC error generating Unit deleter",e);
	   	// Reset here as well because the exception ends the tag before doEndTag would do it.
	   	this.clearServiceState();
	      throw new JspTagException("Error: JDBC error generating Unit deleter");
	   } finally {
	      this.freeConnection();
	   }

      return SKIP_BODY;
   }

   @Override
    public int doEndTag() throws JspException {
      clearServiceState();

      return super.doEndTag();
   }

    private void clearServiceState() {

       unitCode = 0;
       orgCode = 0;
       parentEntities = new Vector<DemographicsTagLibTagSupport>();

       rs = null;
       var = null;
       rsCount = 0;

    }

    /**
     * @return Returns the var.
     */
    public String getVar() {
        return var;
    }
    /**
     * @param var The var to set.
     */
    public void setVar(String var) {
        this.var = var;
    }

   public int getUnitCode() {
      return unitCode;
   }
   public void setUnitCode(int unitCode) {
      this.unitCode = unitCode;
   }
   public int getActualUnitCode() {
    return unitCode;
   }

}
