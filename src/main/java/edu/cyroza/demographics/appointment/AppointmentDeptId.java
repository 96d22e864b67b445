package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Child tag that prints, reads or sets the deptId of the nearest enclosing Appointment.
 */
public class AppointmentDeptId extends DemographicsTagLibTagSupport {
	
    private static final Log log =
            LogFactory.getLog(AppointmentDeptId.class);
	
    public int doStartTag()   throws JspException 
    {	
        try {
			
            /**
             *  Locate this tag's parent Appointment
             *  so that the deptId can be conditionally written
             */
			
            Appointment theAppointment =
                    (Appointment)findAncestorWithClass(this,
                    Appointment.class);
			
			// The value is printed only while the enclosing Appointment has no pending changes;
			// after a setter has run, nothing is written.
			if (!theAppointment.commitNeeded) {
				pageContext.getOut().print(theAppointment.getDeptId());
        	}
			// The body is never evaluated; this tag's only effect is the printed value.
			return SKIP_BODY;  // all we want is the value of deptId
        } catch (Exception e) {
			
            // Also reached when print throws, or on a NullPointerException when no Appointment
            // encloses this tag, and both are reported with the same message.
            log.error(
                    "Can't find enclosing Appointment for deptId tag ", e);
            throw new JspTagException("Error: Can't find enclosing Appointment for deptId tag ");
        }
    }
	
    /**
     * This getter method returns the deptId to an object invoker
     */
    public int getDeptId()   throws JspTagException {
        try {
			
            /**
             *  Locate this tag's parent Appointment
             *  so that the data can be retrieved
             */
			
            Appointment theAppointment =
                    (Appointment)findAncestorWithClass(this,
                    Appointment.class);
			
            return theAppointment.getDeptId();

        } catch (Exception e) {
			
            log.error(
                    " Can't find enclosing Appointment for deptId tag ", e);
            throw new JspTagException("Error: Can't find enclosing Appointment for deptId tag ");
        }

    }
	
    /**
     * This setter method sets the deptId
     * in the appointment
     */
    public void setDeptId(int deptId)   throws JspTagException {
        try {
			
            /**
             *  Locate this tag's parent Appointment
             *  so that the deptId can be set
             */
			
            Appointment theAppointment =
                    (Appointment)findAncestorWithClass(this,
                    Appointment.class);
			
            // Does not set commitNeeded. It changes which row the parent's pending update in
            // doEndTag targets, not the dept_id stored in that row.
            theAppointment.setDeptId(deptId);

        } catch (Exception e) {
			
            log.error(
                    "Can't find enclosing Appointment for deptId tag ", e);
            throw new JspTagException("Error: Can't find enclosing Appointment for deptId tag ");
        }
    }
}
