/*
 * A child tag of Unit that prints the enclosing unit's org code, or sets it through its orgCode
 * attribute. A missing enclosing Unit or any other failure is logged and rethrown as a
 * JspTagException.
 */
package edu.cyroza.demographics.unit;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnitOrgCode extends DemographicsTagLibTagSupport {

   private static final Log log = LogFactory.getLog(UnitOrgCode.class);

   public int doStartTag() throws JspException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         // Nothing is printed while the Unit has a pending change.
         if(!theUnit.commitNeeded) {
           pageContext.getOut().print(theUnit.getOrgCode());
         }
         return SKIP_BODY;
      } catch (Exception e) {
         log.error("Can't find enclosing Unit for orgCode tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for orgCode tag ");
      }
   }

   public int getOrgCode() throws JspTagException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         return theUnit.getOrgCode();
      } catch (Exception e) {
         log.error(" Can't find enclosing Unit for orgCode tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for orgCode tag ");
      }
   }

   /**
    * Through Unit.setOrgCode this also marks the unit for the update run by its end tag.
    */
   public void setOrgCode(int orgCode) throws JspTagException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         theUnit.setOrgCode(orgCode);
      } catch (Exception e) {
         log.error("Can't find enclosing Unit for orgCode tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for orgCode tag ");
      }
   }

}
