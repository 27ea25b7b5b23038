package com.hp.ov.portal.util;

import javax.servlet.http.HttpServletRequest;

/**
 * check accepts only the most recently issued ticket. Its result is cached in a request attribute,
 * so repeated checks within one request agree even if a newer ticket is issued in between.
 */
public class QueryTicket {
  private long currentTicket = -1, lastTicket = -1;

  // Check to see if the specified request's query ticket is current.
  public boolean check(HttpServletRequest request) throws NumberFormatException
  {
    Boolean check;
    String ticketId;

    // Was this request already checked?
    if ((check = (Boolean)request.getAttribute(PortalIDs.QUERY_TICKET))
         != null) return check.booleanValue();

    ticketId = request.getParameter(PortalIDs.QUERY_TICKET);
    if ((ticketId == null) || (ticketId.equals(""))) {
      // No query ticket in the request.
      request.setAttribute(PortalIDs.QUERY_TICKET, Boolean.FALSE);
      return false;
    }

    long ticket;
    try {
      ticket = Long.parseLong(ticketId);
    } catch (NumberFormatException nfe) {
      // No attribute is stored on this path, so a second check of the same request parses and
      // throws again.
      throw new NumberFormatException("Invalid query ticket: \""
				      + ticketId + "\"");
    }

    // Is the specified query ticket current?
    if (ticket == currentTicket) {
      lastTicket = currentTicket;
      request.setAttribute(PortalIDs.QUERY_TICKET, Boolean.TRUE);
      return true;
    } else {
      request.setAttribute(PortalIDs.QUERY_TICKET, Boolean.FALSE);
      return false;
    }
  }

  // Create a new query ticket that the caller is then supposed to
  // include in his query URLs.
  public String issue() {
    // Counting starts at -1, so the first ticket issued is "0".
    return (new Long(currentTicket+=1)).toString();
  }

  public String toString() {
    return (new Long(currentTicket)).toString();
  }
}
