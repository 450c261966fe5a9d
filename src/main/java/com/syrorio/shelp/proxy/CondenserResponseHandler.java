package com.syrorio.shelp.proxy;

/**
 * Receives the server's whole HTTP response (status line, headers and body) to a query that a
 * condenser passed on.
 */
public interface CondenserResponseHandler
{
  public void handleServerHttpResponse(byte[] responseBytes, int off, int len);
}
