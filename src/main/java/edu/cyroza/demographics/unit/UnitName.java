/*
 * A child tag of Unit that prints the enclosing unit's name with HTML escaping, or sets that name
 * through its name attribute. Every lookup goes through findAncestorWithClass. Any failure,
 * including a missing enclosing Unit, is logged and rethrown as a JspTagException.
 */
package edu.cyroza.demographics.unit;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnitName extends DemographicsTagLibTagSupport {

   private static final Log log = LogFactory.getLog(UnitName.class);

   public int doStartTag() throws JspException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         // Once a name or org code has been set, the pending value is not printed.
         if(!theUnit.commitNeeded) {
           pageContext.getOut().print(htmlEncode(theUnit.getName()));
         }
         return SKIP_BODY;
      } catch (Exception e) {
         log.error("Can't find enclosing Unit for name tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for name tag ");
      }
   }

   /**
    * Escapes the five HTML-significant characters; for example A&B "x" becomes A&amp;B
    * &quot;x&quot;. Null stays null.
    */
   private static String htmlEncode(String value) {
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   public String getName() throws JspTagException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         return theUnit.getName();
      } catch (Exception e) {
         log.error(" Can't find enclosing Unit for name tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for name tag ");
      }
   }

   /**
    * Marks the enclosing Unit for an update at its end tag, so this tag's own doStartTag then
    * prints nothing.
    */
   public void setName(String name) throws JspTagException {
      try {
         Unit theUnit = (Unit) findAncestorWithClass(this,Unit.class);
         theUnit.setName(name);
      } catch (Exception e) {
         log.error("Can't find enclosing Unit for name tag ",e);
         throw new JspTagException("Error: Can't find enclosing Unit for name tag ");
      }
   }

}
