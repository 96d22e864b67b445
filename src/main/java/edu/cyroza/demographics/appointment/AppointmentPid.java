/*
 * A tag that prints, reads or sets the pid of the nearest enclosing Appointment tag, looking that
 * tag up again in every method instead of keeping a reference.
 */
package edu.cyroza.demographics.appointment;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppointmentPid
        extends
         DemographicsTagLibTagSupport {
    /* fields */

    /**
     * Member log.
     */
    private static final Log log = LogFactory.getLog(AppointmentPid.class);

    /**
     * Constructor for AppointmentPid.
     */
    public AppointmentPid() {
    }

    /**
     * Method doStartTag.
     * @return int
     * @throws JspException
     */
    public int doStartTag() throws JspException {
        try {
            // findAncestorWithClass returns null when there is no enclosing Appointment; the
            // resulting exception is caught below and rethrown as a JspTagException.
            Appointment theAppointment = (Appointment) findAncestorWithClass(this, Appointment.class);

            if (!theAppointment.commitNeeded) {
                // The pid is written to the page only when the enclosing appointment's
                // commitNeeded flag is false; otherwise the tag prints nothing.
                pageContext.getOut().print(theAppointment.getPid());
            }
        } catch (Exception e) {
            log.error("Can't find enclosing Appointment for pid tag ", e);

            throw new JspTagException("Error: Can't find enclosing Appointment for pid tag ");
        }

        // The tag has no body to evaluate.
        return Tag.SKIP_BODY;
    }

    /**
     * Returns the pid.
     * @return int
     */
    public int getPid() throws JspTagException {
        try {
            Appointment theAppointment = (Appointment) findAncestorWithClass(this, Appointment.class);

            return theAppointment.getPid();
        } catch (Exception e) {
            log.error(" Can't find enclosing Appointment for pid tag ", e);

            throw new JspTagException("Error: Can't find enclosing Appointment for pid tag ");
        }
    }

    /**
     * Sets the pid.
     * @param pid The pid to set
     */
    public void setPid(int pid) throws JspTagException {
        try {
            Appointment theAppointment = (Appointment) findAncestorWithClass(this, Appointment.class);

            // The value is written through to the enclosing Appointment rather than kept in this
            // tag.
            theAppointment.setPid(pid);
        } catch (Exception e) {
            log.error("Can't find enclosing Appointment for pid tag ", e);

            throw new JspTagException("Error: Can't find enclosing Appointment for pid tag ");
        }
    }
}
