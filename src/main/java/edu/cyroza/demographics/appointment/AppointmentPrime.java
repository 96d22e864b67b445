/*
 * A tag that prints, reads or sets the prime flag of the nearest enclosing Appointment tag,
 * locating that tag again in every method.
 */
package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppointmentPrime
        extends
         DemographicsTagLibTagSupport {
    /* fields */

    /**
     * Member log.
     */
    private static final Log log = LogFactory.getLog(AppointmentPrime.class);

    /**
     * Constructor for AppointmentPrime.
     */
    public AppointmentPrime() {
    }

    /**
     * Method doStartTag.
     * @return int
     * @throws JspException
     */
    public int doStartTag() throws JspException {
        try {
            // Without an enclosing Appointment, findAncestorWithClass yields null, and the
            // exception from using it is caught below and rethrown as a JspTagException.
            Appointment theAppointment = (Appointment) findAncestorWithClass(this, Appointment.class);

            if (!theAppointment.commitNeeded) {
                // The flag is printed as true or false, and only while the enclosing appointment's
                // commitNeeded flag is false.
                pageContext.getOut().print(theAppointment.getPrime());
            }
        } catch (Exception e) {
            log.error("Can't find enclosing Appointment for prime tag ", e);

            throw new JspTagException("Error: Can't find enclosing Appointment for prime tag ");
        }

        // Nothing inside this tag's body is evaluated.
        return Tag.SKIP_BODY;
    }

    /**
     * Returns the prime.
     * @return boolean
     */
    public boolean getPrime() throws JspTagException {
        try {
            Appointment theAppointment = (Appointment) findAncestorWithClass(this, Appointment.class);

            return theAppointment.getPrime();
        } catch (Exception e) {
            log.error(" Can't find enclosing Appointment for prime tag ", e);

            throw new JspTagException("Error: Can't find enclosing Appointment for prime tag ");
        }
    }

    /**
     * Sets the prime.
     * @param prime The prime to set
     */
    public void setPrime(boolean prime) throws JspTagException {
        try {
            Appointment theAppointment = (Appointment) findAncestorWithClass(this, Appointment.class);

            // The flag is stored on the enclosing Appointment, not on this tag.
            theAppointment.setPrime(prime);
        } catch (Exception e) {
            log.error("Can't find enclosing Appointment for prime tag ", e);

            throw new JspTagException("Error: Can't find enclosing Appointment for prime tag ");
        }
    }
}
