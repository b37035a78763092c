package com.syvoro.DsLibs.DsUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;

/* Records, per call id, the time stamps of the stages a sip message passes through
* (receive, enqueue, dequeue, before send, after send) and periodically dumps the
* differences between them on the console.
*/
public class DsMessageProcessingTimeRecord {
  // number of received packets recorded since the last dump
  private static AtomicInteger  counter   = new AtomicInteger(0);
  private static DsMessageProcessingTimeRecord timeRecord = new DsMessageProcessingTimeRecord();
  private static int m_max = 10000;
  private static boolean m_enable = false;
  
  static {
    // A non-numeric value makes parseInt throw during class initialization, so the class cannot
    // load. This block runs after the field initializers, so the environment value replaces the
    // default of 10000.
    String str = System.getenv("DUMP_AFTER_CALLS");
    if(str != null)
      m_max = Integer.parseInt(str);
      
    String enable = System.getenv("ENABLE_TIME_RECORD");
    // Any case and surrounding spaces are accepted. Any other value leaves recording off.
    if(enable != null && enable.trim().equalsIgnoreCase("true"))
      m_enable = true;
  }
  /**
  * @return true if time record calculation enabled.
  */
  static public boolean enable() {
    // None of the recording methods check this flag, so callers must test it before recording.
    return m_enable;
  }
  
  // call id -> array of 35 time stamps
  private ConcurrentHashMap<String, long[]> timestampsMap;

  private DsMessageProcessingTimeRecord() {
    timestampsMap = new ConcurrentHashMap<String, long[]>();
    timestampsMap.clear();
  }
  
  public static DsMessageProcessingTimeRecord getInstance() {
    return timeRecord;
  }

/**
* Records the receive time stamp of a packet.
* A call id and its corresponding time stamps array form a map entry.
*/
  public void addToMapForPacketReceive(String callID, long currentTmStmp) {
    DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive : " + callID + " : "+ currentTmStmp);
    // check if need to dump and clear the map due to max# reached
    if(counter.get() >= m_max) {
      dumpAndClear();
    }
    
    long[] aTimeStamps = timestampsMap.get(callID);
    // if no matching callID found, create the array with the start time stamp and insert it
    if(aTimeStamps == null) {
      // The 35 slots hold three rounds of five stages (receive, enqueue, dequeue, before send,
      // after send) in 0-4, 5-9 and 10-14, then two blocks of ten copied stamps in 15-24 and
      // 25-34. 0 means unset.
      aTimeStamps = new long[35];
      aTimeStamps[0] = currentTmStmp;
      timestampsMap.put(callID, aTimeStamps);
      
      // The prefix check only changes the log text. Both branches store the entry the same way.
      if(callID.startsWith(" ASE_") || callID.startsWith("ASE_"))
        DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive : RE-INVITE . " + callID + " : "+ currentTmStmp);
      else
        DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive : INVITE " + callID + " : "+ currentTmStmp);
    }
    // otherwise update slot 5, or slot 10 if slot 5 is already set
    else {
      // A second receive for the id goes to slot 5. Every later one overwrites slot 10.
      if(aTimeStamps[5] == 0L)
        aTimeStamps[5] = currentTmStmp;
      else
        aTimeStamps[10] = currentTmStmp;
        
      DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive : RE-INVITE " + callID + " : "+ currentTmStmp);
    }
    counter.incrementAndGet();
  }
  
  /**
  * Copies ten externally recorded time stamps into slots 15-24, or 25-34 if slots 15-24 are already used.
  */
  public void addToMapForPacketReceive2(String callID, long[] aTimeStamps) {
    // Stamps for a call id with no entry are dropped, so a receive must be recorded first. The
    // array passed in must have at least ten elements.
    long[] theOrigArray = timestampsMap.get(callID);
    if(theOrigArray != null) {
      int i = 15;
      // Slot 15 being 0 marks the first block as free. If the first stamp copied in is 0, the next
      // call writes into 15-24 again.
      if(theOrigArray[i] == 0L) {
        i = 15;
        if(callID.startsWith(" ASE_") || callID.startsWith("ASE_"))
          DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive2 : RE-INVITE . " + callID + " i " + i + " : " + aTimeStamps[0] + " : " + aTimeStamps[1] + " : " + aTimeStamps[2] + " : " + aTimeStamps[3] + " : " + aTimeStamps[4] + " : " + aTimeStamps[5] + " : " + aTimeStamps[6] + " : " + aTimeStamps[7] + " : " + aTimeStamps[8] + " : " + aTimeStamps[9]);
        else
          DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive2 : INVITE " + callID + " i " + i + " : " + aTimeStamps[0] + " : " + aTimeStamps[1] + " : " + aTimeStamps[2] + " : " + aTimeStamps[3] + " : " + aTimeStamps[4] + " : " + aTimeStamps[5] + " : " + aTimeStamps[6] + " : " + aTimeStamps[7] + " : " + aTimeStamps[8] + " : " + aTimeStamps[9]);
      }
      else {
        // A third or later call for the same id overwrites slots 25-34.
        i = 25;
        DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::addToMapForPacketReceive2 : RE-INVITE " + callID + " i " + i + " : " + aTimeStamps[0] + " : " + aTimeStamps[1] + " : " + aTimeStamps[2] + " : " + aTimeStamps[3] + " : " + aTimeStamps[4] + " : " + aTimeStamps[5] + " : " + aTimeStamps[6] + " : " + aTimeStamps[7] + " : " + aTimeStamps[8] + " : " + aTimeStamps[9]);
      }
      theOrigArray[i+0] = aTimeStamps[0];
      theOrigArray[i+1] = aTimeStamps[1];
      theOrigArray[i+2] = aTimeStamps[2];
      theOrigArray[i+3] = aTimeStamps[3];
      theOrigArray[i+4] = aTimeStamps[4];
      theOrigArray[i+5] = aTimeStamps[5];
      theOrigArray[i+6] = aTimeStamps[6];
      theOrigArray[i+7] = aTimeStamps[7];
      theOrigArray[i+8] = aTimeStamps[8];
      theOrigArray[i+9] = aTimeStamps[9];
    }
  }
  
  /**
  * Records the time stamp after enqueuing the msg.
  */
  public void updateMapForEnqueue(String callID, long currentTmStmp) {
    DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::updateMapForEnqueue : " + callID + " : "+ currentTmStmp);
    long[] aTimeStamps = timestampsMap.get(callID);
    if(aTimeStamps != null) {
      // Rounds fill in order 1, 6, 11. Enqueues after the third overwrite slot 11. The other
      // update methods follow the same pattern for their stage.
      if(aTimeStamps[1] == 0L)
        aTimeStamps[1] = currentTmStmp;
      else if(aTimeStamps[6] == 0L)
        aTimeStamps[6] = currentTmStmp;
      else
        aTimeStamps[11] = currentTmStmp;
    }
  }

  /**
  * Records the time stamp after dequeuing the msg.
  */
  public void updateMapForDqueue(String callID, long currentTmStmp) {
    DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::updateMapForDqueue : " + callID + " : "+ currentTmStmp);
    long[] aTimeStamps = timestampsMap.get(callID);
    if(aTimeStamps != null) {
      if(aTimeStamps[2] == 0L)
        aTimeStamps[2] = currentTmStmp;
      else if(aTimeStamps[7] == 0L)
        aTimeStamps[7] = currentTmStmp;
      else
        aTimeStamps[12] = currentTmStmp;
    }
  }

  /**
  * Records the time stamp just before sending the msg.
  */
  public void updateMapForBeforeSend(String callID, long currentTmStmp) {
    DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::updateMapForBeforeSend : " + callID + " : "+ currentTmStmp);
    long[] aTimeStamps = timestampsMap.get(callID);
    if(aTimeStamps != null) {
      if(aTimeStamps[3] == 0L)
        aTimeStamps[3] = currentTmStmp;
      else if(aTimeStamps[8] == 0L)
        aTimeStamps[8] = currentTmStmp;
      else
        aTimeStamps[13] = currentTmStmp;
    }
  }

  /**
  * Records the time stamp after sending the msg.
  */
  public void updateMapForAfterSend(String callID, long currentTmStmp) {
    DsLog4j.wireCat.log(Level.DEBUG, "DsMessageProcessingTimeRecord::updateMapForAfterSend : " + callID + " : "+ currentTmStmp);
    long[] aTimeStamps = timestampsMap.get(callID);
    if(aTimeStamps != null) {
      if(aTimeStamps[4] == 0L)
        aTimeStamps[4] = currentTmStmp;
      else if(aTimeStamps[9] == 0L)
        aTimeStamps[9] = currentTmStmp;
      else
        aTimeStamps[14] = currentTmStmp;
    }
  }

  /**
  * After the packet count reaches the max, it dumps the map into sys out.
  */
  private void dumpAndClear() {
    // Calculate the timestamp
    Calendar c1 = new GregorianCalendar();
    Date d1 = c1.getTime();
    System.out.println("Tmstmp: dumpAndClear(): " + d1);
    
    Set<Map.Entry<String, long[]>> set = timestampsMap.entrySet();
    Iterator<Map.Entry<String, long[]>> itr = set.iterator();
    
    // prints the differences between consecutive time stamps of each call
    long[] aTimeStamps;
    while(itr.hasNext()) {
      Map.Entry<String, long[]> entry = itr.next();
      itr.remove();
      aTimeStamps = entry.getValue();
      // Each field is a later slot minus an earlier one, and an unset slot is still 0. With slots
      // 0=1000 and 1=1003 the first field prints 3, but if slot 1 was never set it prints -1000.
      System.out.println("Tmstmp: " + entry.getKey() + " : "
                  + (aTimeStamps[1] - aTimeStamps[0]) + " : " 
                  + (aTimeStamps[2] - aTimeStamps[1]) + " : " 
                  + (aTimeStamps[3] - aTimeStamps[2]) + " : " 
                  + (aTimeStamps[4] - aTimeStamps[3]) + " ::: "
                  + (aTimeStamps[6] - aTimeStamps[5]) + " : " 
                  + (aTimeStamps[7] - aTimeStamps[6]) + " : " 
                  + (aTimeStamps[8] - aTimeStamps[7]) + " : "
                  + (aTimeStamps[9] - aTimeStamps[8]) + " ::: "
                  + (aTimeStamps[11] - aTimeStamps[10]) + " : " 
                  + (aTimeStamps[12] - aTimeStamps[11]) + " : "
                  + (aTimeStamps[13] - aTimeStamps[12]) + " : "
                  + (aTimeStamps[14] - aTimeStamps[13])
                  +" -- "
                  + (aTimeStamps[16] - aTimeStamps[15]) + " : " 
                  + (aTimeStamps[17] - aTimeStamps[16]) + " : "
                  + (aTimeStamps[18] - aTimeStamps[17]) + " : "
                  + (aTimeStamps[19] - aTimeStamps[18]) + " : "
                  + (aTimeStamps[20] - aTimeStamps[19]) + " : " 
                  + (aTimeStamps[21] - aTimeStamps[20]) + " : "
                  + (aTimeStamps[22] - aTimeStamps[21]) + " : "
                  + (aTimeStamps[23] - aTimeStamps[22]) + " : "
                  + (aTimeStamps[24] - aTimeStamps[23])
                  +" ::: "
                  + (aTimeStamps[26] - aTimeStamps[25]) + " : " 
                  + (aTimeStamps[27] - aTimeStamps[26]) + " : "
                  + (aTimeStamps[28] - aTimeStamps[27]) + " : "
                  + (aTimeStamps[29] - aTimeStamps[28]) + " : "
                  + (aTimeStamps[30] - aTimeStamps[29]) + " : " 
                  + (aTimeStamps[31] - aTimeStamps[30]) + " : "
                  + (aTimeStamps[32] - aTimeStamps[31]) + " : "
                  + (aTimeStamps[33] - aTimeStamps[32]) + " : "
                  + (aTimeStamps[34] - aTimeStamps[33]) +" : ");
    }

    // Each entry leaves the map as it is dumped, so one added meanwhile by another thread stays
    // for the next dump. Resetting the counter starts a new batch of m_max received packets.
    counter.set(0);
  }
}
