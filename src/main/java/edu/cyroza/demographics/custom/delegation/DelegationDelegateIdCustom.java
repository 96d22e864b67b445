/*
 * Exposes the delegateId held by the nearest enclosing DelegationCustom tag: doStartTag prints it,
 * while the getter and setter read or overwrite that ancestor's field, which the ancestor resets
 * to zero in its doEndTag.
 */
package edu.cyroza.demographics.custom.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class DelegationDelegateIdCustom extends DemographicsTagLibTagSupport {
	public int doStartTag() throws JspException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			// With no enclosing DelegationCustom the ancestor is null, and the resulting exception
			// is turned into the JspTagException below; output is skipped while commitNeeded is
			// set.
			if (!theDelegation.commitNeeded)
				pageContext.getOut().print(theDelegation.getDelegateId());
			return SKIP_BODY;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for delegateId tag ");
		}
	}

	public int getDelegateId() throws JspTagException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			return theDelegation.getDelegateId();
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for delegateId tag ");
		}
	}

	public void setDelegateId(int delegateId) throws JspTagException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			// Alters only the ancestor's in-memory key, which its tag functions and doEndTag read
			// afterwards.
			theDelegation.setDelegateId(delegateId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for delegateId tag ");
		}
	}

}
