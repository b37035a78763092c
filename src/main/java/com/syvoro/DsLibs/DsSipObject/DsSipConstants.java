package com.syvoro.DsLibs.DsSipObject;

/**
 * The header IDs, method IDs and fixed strings of the message model. The header classes
 * implement this interface, so the constants resolve in them unqualified.
 */
public interface DsSipConstants
{
  /** The ID of a header the model has no ID for. */
  int UNKNOWN_HEADER = -1;
  int VIA = 1;
  int ROUTE = 2;
  int CALL_ID = 3;
  int TO = 4;
  int FROM = 5;
  int CSEQ = 6;
  int MAX_FORWARDS = 7;
  int RECORD_ROUTE = 8;
  int CONTACT = 9;
  int EXPIRES = 10;
  int CONTENT_LENGTH = 11;
  int CONTENT_TYPE = 12;
  int MIN_EXPIRES = 14;
  int EVENT = 18;
  int ALLOW_EVENTS = 19;
  int X_APPLICATION_CONTEXT = 22;
  int ACCEPT = 34;
  int UNSUPPORTED = 56;
  int SUBSCRIPTION_STATE = 63;

  /** The method ID of a method the model does not know. */
  int UNKNOWN = 0;
  int INVITE = 1;
  int ACK = 2;
  int CANCEL = 3;
  int BYE = 4;
  int OPTIONS = 5;
  int REGISTER = 6;
  int PRACK = 7;
  int INFO = 8;
  int SUBSCRIBE = 9;
  int NOTIFY = 10;
  int MESSAGE = 11;
  int REFER = 12;
  int UPDATE = 13;
  int PUBLISH = 14;

  DsByteString BS_EMPTY_STRING = DsByteString.BS_EMPTY_STRING;
  DsByteString BS_UDP = new DsByteString("UDP");

  DsByteString BS_INVITE = new DsByteString("INVITE");
  DsByteString BS_ACK = new DsByteString("ACK");
  DsByteString BS_CANCEL = new DsByteString("CANCEL");
  DsByteString BS_BYE = new DsByteString("BYE");
  DsByteString BS_OPTIONS = new DsByteString("OPTIONS");
  DsByteString BS_REGISTER = new DsByteString("REGISTER");
  DsByteString BS_PRACK = new DsByteString("PRACK");
  DsByteString BS_INFO = new DsByteString("INFO");
  DsByteString BS_SUBSCRIBE = new DsByteString("SUBSCRIBE");
  DsByteString BS_NOTIFY = new DsByteString("NOTIFY");
  DsByteString BS_MESSAGE = new DsByteString("MESSAGE");
  DsByteString BS_REFER = new DsByteString("REFER");
  DsByteString BS_UPDATE = new DsByteString("UPDATE");
  DsByteString BS_PUBLISH = new DsByteString("PUBLISH");

  /** Subscription-State values and reasons (RFC 6665). */
  DsByteString BS_ACTIVE = new DsByteString("active");
  DsByteString BS_PENDING = new DsByteString("pending");
  DsByteString BS_TERMINATED = new DsByteString("terminated");
  DsByteString BS_PROBATION = new DsByteString("probation");
  DsByteString BS_REJECTED = new DsByteString("rejected");
  DsByteString BS_TIMEOUT = new DsByteString("timeout");
  DsByteString BS_GIVEUP = new DsByteString("giveup");
  DsByteString BS_NORESOURCE = new DsByteString("noresource");

  /** Header names; the _TOKEN forms are the name with its ": " as written on the wire. */
  DsByteString BS_UNSUPPORTED = new DsByteString("Unsupported");
  DsByteString BS_UNSUPPORTED_TOKEN = new DsByteString("Unsupported: ");
  DsByteString BS_X_APPLICATION_CONTEXT = new DsByteString("X-Application-Context");
  DsByteString BS_X_APPLICATION_CONTEXT_TOKEN = new DsByteString("X-Application-Context: ");
  DsByteString BS_CALL_ID = new DsByteString("Call-ID");
  DsByteString BS_CALL_ID_TOKEN = new DsByteString("Call-ID: ");
  DsByteString BS_CALL_ID_C = new DsByteString("i");
  DsByteString BS_ACCEPT = new DsByteString("Accept");
  DsByteString BS_ALLOW = new DsByteString("Allow");
  DsByteString BS_ALLOW_EVENTS = new DsByteString("Allow-Events");
  DsByteString BS_CONTENT_TYPE = new DsByteString("Content-Type");
  DsByteString BS_MAX_FORWARDS = new DsByteString("Max-Forwards");
}
