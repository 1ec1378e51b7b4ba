/*
 * Declares read and write access to signature metadata on a form field: signing date, location,
 * signer name and reason.
 */
package com.solvalio.pdf.forms;

import java.util.Date;

public interface SignatureInfo extends FormField {
	public Date getSignDate();

	public String getLocation();

	public String getSignerName();

	public String getReason();
	
	public void setSignDate(Date d);
	
	public void setLocation(String location);
	
	public void setSignerName(String name);
	
	public void setReason(String reason);
}
