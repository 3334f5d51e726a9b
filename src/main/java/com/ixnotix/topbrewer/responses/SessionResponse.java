/*
 * Reply built in code to record whether a session exists; the flag has no XML mapping and is set
 * only through the constructor or setter.
 */
package com.ixnotix.topbrewer.responses;

public class SessionResponse extends DeviceResponse {

  private static final long serialVersionUID = 5057384521035884198L;

  private boolean session;

  public SessionResponse(boolean hasSession) {
    this.session = hasSession;
  }

  public boolean hasSession() {
    return session;
  }

  public void setHasSession(boolean hasSession) {
    this.session = hasSession;
  }

}
