/*
 * Holds a source ID, an IP address that defaults to "unknown", an sgID and an attached object of
 * type T; only the ID can be set through the constructor.
 */
package com.syrorio.shelp.proxy.utils;

public class CommsBreakdownSource<T>
{
  String sourceID = null;

  String ip = "unknown";

  String sgID = null;

  T underlying;

  public CommsBreakdownSource()
  {
  }
  
  public CommsBreakdownSource(String id)
  {
    this.sourceID = id;
  }

  public void setUnderlyingObject(T obj)
  {
    underlying = obj;
  }

  public T getUnderlying()
  {
    return underlying;
  }

  public void setIP(String ip)
  {
    this.ip = ip;
  }
}
