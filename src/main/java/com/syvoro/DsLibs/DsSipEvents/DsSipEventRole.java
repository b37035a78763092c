package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsUtil.DsLog4j;

import org.apache.log4j.Logger;

/**
 * Enumeration of the two roles. The constructor is private, so SUBSCRIBER and NOTIFIER are the
 * only instances and can be compared with ==.
 */
public class DsSipEventRole
{
  static private Logger m_cat = DsLog4j.eventsCat ;

  /** SUBSCRIBER indicates that the the entity that sent a formate SUBSCRIBE 
   * initiated subscription on the event state, and it or its delegate recieves
   * notifications when there is a change of state to that event package.*/
  public static final DsSipEventRole SUBSCRIBER = 
                                 new DsSipEventRole("SUBSCRIBER", "Outgoing") ;
  /** NOTIFIER indicates that an entity controls the state of a particular
   * event package and it can send notifications and recieve formatted Subscribe
   * requests.*/
  public static final DsSipEventRole NOTIFIER = 
                                 new DsSipEventRole("NOTIFIER", "Incoming") ;

  private String m_strRep ;
  private String m_direction ;

  private DsSipEventRole(String strRep, String direction)
  {
    m_strRep = strRep ;
    m_direction = direction ;
  }

  public String toString()
  {
    return m_strRep ;
  }

  /**
   * SUBSCRIBER reports "Outgoing" and NOTIFIER reports "Incoming".
   */
  public String getDirection()
  {
    return m_direction ;
  }
}
