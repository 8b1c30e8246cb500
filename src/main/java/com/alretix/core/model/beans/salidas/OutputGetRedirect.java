package com.alretix.core.model.beans.salidas;

/**
 * Call forwarding as the account backend keeps it; the dates are dd-MM-yyyy HH:mm.
 */
public class OutputGetRedirect {
    public int countryId = 0;
    public String phone = "";
    public boolean isRedirectActive = false;
    public boolean isRedirectPermanent = false;
    public String startDate = "";
    public String endDate = "";
}
