package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Child tag that prints, reads or sets the administrator flag of the nearest enclosing
 * Appointment.
 */
public class AppointmentAdministrator extends DemographicsTagLibTagSupport {

	
    private static final Log log =
            LogFactory.getLog(AppointmentAdministrator.class);
	
    public int doStartTag()   throws JspException 
    {	
        try {
			
            /**
             *  Locate this tag's parent Appointment
             *  so that the administrator can be conditionally written	
             */
			
            Appointment theAppointment =
                    (Appointment)findAncestorWithClass(this,
                    Appointment.class);
			
			// The value is printed only while the enclosing Appointment has no pending changes;
			// after a setter has run, nothing is written.
			if (!theAppointment.commitNeeded) {
				pageContext.getOut().print(theAppointment.getAdministrator());
        	}
			// The body is never evaluated; this tag's only effect is the printed value.
			return SKIP_BODY;  // all we want is the value of administrator
        } catch (Exception e) {
			
            // Also reached when print throws, or on a NullPointerException when no Appointment
            // encloses this tag, and both are reported with the same message.
            log.error(
                    "Can't find enclosing Appointment for administrator tag ", e);
            throw new JspTagException("Error: Can't find enclosing Appointment for administrator tag ");
        }
    }
	
    /**
     * This getter method returns the data
     * from the appointment
     */
    public boolean getAdministrator()   throws JspTagException {
        try {
			
            /**
             *  Locate this tag's parent Appointment
             *  so that the data can be retrieved
             */
			
            Appointment theAppointment =
                    (Appointment)findAncestorWithClass(this,
                    Appointment.class);
			
            return theAppointment.getAdministrator();

        } catch (Exception e) {
			
            log.error(
                    " Can't find enclosing Appointment for administrator tag ", e);
            throw new JspTagException("Error: Can't find enclosing Appointment for administrator tag ");
        }

    }
	
    /**
     * This setter method sets the data
     * in the appointment
     */
    public void setAdministrator(boolean administrator)   throws JspTagException {
        try {
			
            /**
             *  Locate this tag's parent Appointment
             *  so that the data can be set
             */
			
            Appointment theAppointment =
                    (Appointment)findAncestorWithClass(this,
                    Appointment.class);
			
            // Goes through the parent's setter, which sets commitNeeded, so the change is written
            // when the parent's doEndTag runs.
            theAppointment.setAdministrator(administrator);

        } catch (Exception e) {
			
            log.error(
                    "Can't find enclosing Appointment for administrator tag ", e);
            throw new JspTagException("Error: Can't find enclosing Appointment for administrator tag ");
        }
    }
}
