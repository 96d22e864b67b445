/*
 * A JSP tag that ties its body to one row of demographics.unit. doStartTag takes the org code from
 * an enclosing Org tag and the unit code from an enclosing UnitIterator. It then loads name and
 * org_code for that code, or inserts a row when none is found or when there is no context at all.
 * The instance is published in a thread-local for the static tag functions and in a page attribute
 * for child tags. Setters mark the row dirty, and doEndTag writes it back, restores the previous
 * page attribute and resets every field for reuse.
 */
package edu.cyroza.demographics.unit;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.Sequence;
import edu.cyroza.demographics.org.Org;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Unit extends DemographicsTagLibTagSupport {

   /**
    * Holds the Unit whose tag is open on this thread so the static functions below can reach it;
    * set in doStartTag and removed in doEndTag.
    */
   static ThreadLocal<Unit> currentInstance = new ThreadLocal<Unit>();

   /**
    * Set by setName and setOrgCode; when true, doEndTag runs an update, and getName and the child
    * tags print nothing.
    */
   boolean commitNeeded = false;
   boolean newRecord = false;
   private static final Log log = LogFactory.getLog(Unit.class);

   Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<DemographicsTagLibTagSupport>();

   int unitCode = 0;
   String name = null;
   int orgCode = 0;

    private String var = null;
    /**
     * The object found under "tag_unit" when this tag started, put back by doEndTag.
     */
    private Unit cachedUnit = null;

   public int doStartTag() throws JspException {

      currentInstance.set(this);

      try {

      	// An enclosing Org fixes orgCode, and the lookup below only fills orgCode while it is
      	// still 0, so the Org's code wins over the stored one.
      	Org theOrg = (Org) findAncestorWithClass(this,Org.class);
      	if(theOrg != null) parentEntities.addElement(theOrg);
         if(theOrg != null) orgCode = theOrg.getOrgCode();

         UnitIterator theUnitIterator = (UnitIterator) findAncestorWithClass(this,UnitIterator.class);
         // An enclosing UnitIterator's code replaces any unitCode given as an attribute.
         if(theUnitIterator != null) unitCode = theUnitIterator.getUnitCode();

         // With no enclosing tags and no unitCode attribute a new row is made: a generated code,
         // name "" and org_code NULL.
         if(theUnitIterator == null && theOrg == null && unitCode == 0 ){
            unitCode = Sequence.generateID();
            insertEntity();
         } else {

		   boolean found = false;

	      // Columns from the row only fill fields still unset, so attribute values given before
	      // doStartTag take precedence.
	      PreparedStatement stmt = this.getConnection().prepareStatement("select name,org_code from demographics.unit where unit_code = ?");

	      stmt.setInt(1,unitCode);

	      ResultSet rs = stmt.executeQuery();
         while (rs.next()) {
            if(name == null)name = rs.getString(1);
             if(orgCode == 0)orgCode = rs.getInt(2);
	         found = true;
         }
	      stmt.close();

	      // Also covers an Org parent with no code given: if no row has code 0, insertEntity
	      // generates a code and inserts a unit under that org.
	      if(!found) { insertEntity(); }
        }
    } catch(SQLException e) {
       log.error("JDBC error retrieving unitCode "+unitCode,e);
       throw new JspTagException("Error: JDBC error retrieving unitCode "+unitCode);
    } finally {
        this.freeConnection();
    }

      Unit currentUnit = (Unit) pageContext.getAttribute("tag_unit");
      if (currentUnit != null) {
         cachedUnit = currentUnit;
      }

      currentUnit = this;
      // Child tags and the page see this tag under var, or under "tag_unit" when var is not set.
      pageContext.setAttribute((var == null ? "tag_unit" : var), currentUnit);

      return EVAL_BODY_INCLUDE;

   }

   @Override
    public int doEndTag() throws JspException {

      currentInstance.remove();

       if (cachedUnit != null) {
            pageContext.setAttribute((var == null ? "tag_unit" : var), cachedUnit);
            cachedUnit = null;
        } else {
            pageContext.removeAttribute((var == null ? "tag_unit" : var));
            cachedUnit = null;
        }

    try {

    // Both columns are written even when only one setter was called.
    if(commitNeeded) {

       PreparedStatement stmt = this.getConnection().prepareStatement("update demographics.unit set name = ?, org_code = ? where unit_code = ?");

	    stmt.setString(1,name);
	    stmt.setInt(2,orgCode);
	    stmt.setInt(3,unitCode);
	    stmt.executeUpdate();
	    stmt.close();

    }

   } catch(SQLException e) {
      log.error("Error: IOException while writing to the user",e);
      throw new JspTagException("Error: IOException while writing to the user");
   } finally {
      // Runs after the update because the update reads these fields.
      this.clearServiceState();
      this.freeConnection();
   }

      return super.doEndTag();
    }


	/**
	 * Inserts a row for the current fields, generating a code when unitCode is 0 and storing an
	 * empty name for null. An orgCode of 0 is stored as SQL NULL, not 0.
	 */
	public void insertEntity() throws JspException {
	   try {
	   	if(unitCode == 0) {
           unitCode = Sequence.generateID();
           log.debug("generating new Unit "+unitCode);
        }

        if(name == null) { name = ""; }

		PreparedStatement stmt = this.getConnection().prepareStatement("insert into demographics.unit(unit_code,name,org_code) values (?,?,?)");

	    stmt.setInt(1,unitCode);
        stmt.setString(2,name);

        if(orgCode == 0) {
                stmt.setNull(3,java.sql.Types.INTEGER);
            } else {
                stmt.setInt(3,orgCode);
            }
	    stmt.executeUpdate();
	    stmt.close();

	   } catch(SQLException e) {
	      log.error("Error: IOException while writing to the user",e);
         throw new JspTagException("Error: IOException while writing to the user");
	   } finally {
	      this.freeConnection();
	   }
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

   public String getName() {
      // Returns "" while a change is pending; getActualName returns the field either way.
      if(commitNeeded) { return ""; }
      else return name;
   }
   public void setName(String name) {
      this.name = name;
      commitNeeded = true;
   }
   public String getActualName() {
    return name;
   }

   public int getOrgCode() {
      return orgCode;
   }
   public void setOrgCode(int orgCode) {
      this.orgCode = orgCode;
      commitNeeded = true;
   }
   public int getActualOrgCode() {
    return orgCode;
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
    /**
     * @return Returns the var.
     */
    public String getActualVar() {
        return var;
    }

    // tag functions ------------------------------------------

   public static Integer unitCodeValue() throws JspException {
      try {
         return currentInstance.get().getUnitCode();
      } catch (Exception e) {
         throw new JspTagException("Error in tag function unitCodeValue()");
      }
   }
   public static String nameValue() throws JspException {
      try {
         return currentInstance.get().getName();
      } catch (Exception e) {
         throw new JspTagException("Error in tag function nameValue()");
      }
   }
   public static Integer orgCodeValue() throws JspException {
      try {
         return currentInstance.get().getOrgCode();
      } catch (Exception e) {
         throw new JspTagException("Error in tag function orgCodeValue()");
      }
   }

    private void clearServiceState() {

    unitCode = 0;
    name = null;
    orgCode = 0;
    newRecord = false;
    commitNeeded = false;
    parentEntities = new Vector<DemographicsTagLibTagSupport>();

        // var is cleared too, so it must be given again on each use of the tag.
        var = null;
   }

}
