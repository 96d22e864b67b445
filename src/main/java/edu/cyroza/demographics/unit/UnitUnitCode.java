/*
 * A child tag of Unit that prints the enclosing unit's code, or sets it through its unitCode
 * attribute. A missing enclosing Unit or any other failure is logged and rethrown as a
 * JspTagException.
 */
package edu.cyroza.demographics.unit;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnitUnitCode extends DemographicsTagLibTagSupport {

   private static final Log log = LogFactory.getLog(UnitUnitCode.class);

   public int doStartTag() throws JspException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         // Nothing is printed while the Unit has a pending change.
         if(!theUnit.commitNeeded) {
           pageContext.getOut().print(theUnit.getUnitCode());
         }
         return SKIP_BODY;
      } catch (Exception e) {
         log.error("Can't find enclosing Unit for unitCode tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for unitCode tag ");
      }
   }

   public int getUnitCode() throws JspTagException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         return theUnit.getUnitCode();
      } catch (Exception e) {
         log.error(" Can't find enclosing Unit for unitCode tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for unitCode tag ");
      }
   }

   /**
    * Unit.setUnitCode does not mark the unit dirty; the new code only takes effect as the target
    * of doEndTag's update if name or org code was also set.
    */
   public void setUnitCode(int unitCode) throws JspTagException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         theUnit.setUnitCode(unitCode);
      } catch (Exception e) {
         log.error("Can't find enclosing Unit for unitCode tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for unitCode tag ");
      }
   }

}
