/*
 * Wraps one incoming SUBSCRIBE server transaction so that a listener can answer it. The
 * constructor reads the request's Expires header once to decide whether it is a fetch. The caller
 * builds a response with one of the createResponse overloads and passes it to accept or reject,
 * which check its status class and send it on the stored server transaction. The three accept
 * variants differ in what they set up before sending: a new subscribe dialog, a notifier on an
 * existing subscribe dialog, or a subscribe dialog built on existing dialog state.
 */
package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogDefaults;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogException;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogKey;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipToHeader;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DsSipIncomingSubscriptionRequest
{
  /**
   * Shared events logger; every log call is guarded by isEnabledFor so the message is only built
   * when that level is on.
   */
  static private Logger m_cat = DsLog4j.eventsCat ;

  private DsSipServerTransaction m_st ;
  private DsSipSubscribeMessage m_subscribe ;
  private DsSipNotifierInterface m_ni ;
  private boolean m_isFetch = false;

  DsSipIncomingSubscriptionRequest(DsSipServerTransaction st, 
                                   DsSipNotifierInterface ni)
  {
    m_st = st ;
    // The request is cast to DsSipSubscribeMessage, so the transaction must carry a SUBSCRIBE or
    // this throws ClassCastException.
    m_subscribe = (DsSipSubscribeMessage)m_st.getRequest() ;
    m_ni = ni;

    try
    {
      DsSipExpiresHeader expiresHdr = (DsSipExpiresHeader) 
        m_subscribe.getHeaderValidate(DsSipConstants.EXPIRES) ;
      if (expiresHdr != null)
      {
        // An Expires of zero or less marks a fetch: for example "Expires: 0" gives 0 <= 0, so
        // m_isFetch becomes true. A missing header or a parse failure leaves it false.
        if (expiresHdr.getDeltaSeconds() <= 0)
        {
          m_isFetch = true;
        }
      }
    }
    catch (DsException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("Exception parsing Expires, isFetch set to false:", e) ;
      }
    }

    if (m_cat.isEnabledFor(Level.INFO))
    {
      m_cat.info("DsSipIncomingSubscriptionRequest created.") ;
    }
  }

  /**
   * Reflects only the Expires value read when this object was created; later changes to the
   * message are not seen.
   */
  public boolean isFetch()
  {
    return m_isFetch ;
  }

  /** @throws IllegalArgumentException if <CODE>response</CODE> is
   *    not a 2xx response.
   */
  public DsSipSubscribeDialog accept(DsSipResponse response) 
                                        throws DsSipDialogException
  {
    DsSipSubscribeDialog dialog = null ;
    // Only class 2 is accepted here, so 1xx and 3xx-6xx responses, and null, raise
    // IllegalArgumentException before anything is created or sent.
    if (response == null || response.getResponseClass() != 2)
    {
      throw new IllegalArgumentException("response must be a 2xx response.") ;
    }

    // The dialog is built from this request, the response and the notifier interface given at
    // construction, and this happens before the response goes out on the transaction.
    dialog = DsSipSubscribeDialog.createSubscribeDialog(this, response, m_ni) ;

    try
    {
      // Both IOException and DsException from sending are logged and rethrown wrapped in
      // DsSipDialogException, so callers see one checked exception type.
      m_st.sendResponse(response) ;
      if (m_cat.isEnabledFor(Level.INFO))
      {
        m_cat.info("DsSipIncomingSubscriptionRequest accepted, created "+
                   "a dialog.") ;
      }
    }
    catch (IOException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("I/O Exception sending response:", e) ;
      }
      throw new DsSipDialogException("I/O Exception sending response:", e) ;
    }
    catch (DsException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("DsException sending response:", e) ;
      }
      throw new DsSipDialogException("DsException sending response:", e) ;
    }
    return dialog ;
  }

  /**
   * Accepts a SUBSCRIBE that arrived on an existing subscribe dialog: instead of a new dialog it
   * returns a notifier bound to that dialog.
   */
  public DsSipNotifier accept(DsSipResponse response, 
               DsSipSubscribeDialog dialog) throws DsSipDialogException
  {
    DsSipNotifier notifier = null ;
    if (response == null || response.getResponseClass() != 2)
    {
      throw new IllegalArgumentException("response must be a 2xx response.") ;
    }

    try
    {
      // The event package and Event header come from the SUBSCRIBE, while the expiry is taken from
      // both request and response by findExpires.
      DsSipEventPackage pkg = DsSipEventPackage.get(m_subscribe) ;
      DsSipEventHeader evt = (DsSipEventHeader)m_subscribe.getHeaderValidate(
                                                DsSipConstants.EVENT) ;
      long expires = DsSipSubscribeDialog.findExpires(m_subscribe, response) ;
      // The notifier is created before the response is sent; a DsException thrown while reading
      // headers or building it is caught by the same handler as send errors and reported with the
      // send message.
      notifier = DsSipNotifier.newInstance(dialog, pkg, evt, expires) ;
      m_st.sendResponse(response) ;
      if (m_cat.isEnabledFor(Level.INFO))
      {
        m_cat.info("DsSipIncomingSubscriptionRequest accepted, within" +
                      " an existing dialog.") ;
      }
    }
    catch (IOException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("I/O Exception sending response:", e) ;
      }
      throw new DsSipDialogException("I/O Exception sending response:", e) ;
    }
    catch (DsException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("DsException sending response:", e) ;
      }
      throw new DsSipDialogException("DsException sending response:", e) ;
    }

    return notifier ;
  }

  /**
   * Accepts a SUBSCRIBE received inside an existing non-subscription dialog and builds a subscribe
   * dialog on that dialog state.
   */
  public DsSipSubscribeDialog accept(DsSipResponse response, 
                                     DsSipDialogState dialogState) 
                                       throws DsSipDialogException
  {
    DsSipSubscribeDialog dialog = null ;
    if (response == null || response.getResponseClass() != 2)
    {
      throw new IllegalArgumentException("response must be a 2xx response.") ;
    }

    try
    {
      DsSipEventPackage pkg = DsSipEventPackage.get(m_subscribe) ;
      DsSipEventHeader evt = (DsSipEventHeader)m_subscribe.getHeaderValidate(
                                                     DsSipConstants.EVENT) ;
      long expires = DsSipSubscribeDialog.findExpires(m_subscribe, response) ;

      // Unlike the first accept, the notifier interface here comes from the subscription manager's
      // factory rather than the one stored in m_ni.
      dialog = DsSipSubscribeDialog.createSubscribeDialog(dialogState, pkg, 
                        evt, expires, DsSipSubscriptionManager.getInstance().
                                        getNiFactory().getInstance()) ;
      m_st.sendResponse(response) ;
      if (m_cat.isEnabledFor(Level.INFO))
      {
        m_cat.info("DsSipIncomingSubscriptionRequest accepted, within" +
                      " an existing dialog.") ;
      }

      // The reference on the dialog state is added only after the response was sent without error;
      // with a null state this step is skipped.
      if (dialogState != null)
      {
        dialogState.addReference() ;
      }
    }
    catch (IOException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("I/O Exception sending response:", e) ;
      }
      throw new DsSipDialogException("I/O Exception sending response:", e) ;
    }
    catch (DsException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("DsException sending response:", e) ;
      }
      throw new DsSipDialogException("DsException sending response:", e) ;
    }
    return dialog ;
  }

  /** @throws IllegalArgumentException if <CODE>response</CODE> is
   *    not a 3xx through 6xx response.
   */
  public void reject(DsSipResponse response) throws DsSipDialogException
  {
    // getResponseClass() <= 2 rejects both provisional and success responses; for example 486 has
    // class 4 and passes, while 200 has class 2 and is refused.
    if (response == null || response.getResponseClass() <= 2)
    {
      throw new IllegalArgumentException("response must be a "+
                                          "3xx-6xx response.") ;
    }

    DsSipDialogKey key = null ;
    try
    {
      key = DsSipDialogState.createKey(m_subscribe) ;
      DsSipDialogState.get(key) ;
    }
    catch (DsException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("DsSipIncomingSubscriptionRequest - DsException creating"+
                      " dialog state key:", e) ;
      }
    }

    try
    {
      // The rejection is sent on the same server transaction as an accept would use, with the same
      // exception wrapping.
      m_st.sendResponse(response) ;
      if (m_cat.isEnabledFor(Level.INFO))
      {
        m_cat.info("DsSipIncomingSubscriptionRequest rejected.") ;
      }
    }
    catch (IOException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("I/O Exception sending response:", e) ;
      }
      throw new DsSipDialogException("I/O Exception sending response:", e) ;
    }
    catch (DsException e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("DsException sending response:", e) ;
      }
      throw new DsSipDialogException("DsException sending response:", e) ;
    }
  }

  public DsSipSubscribeMessage getSubscribeMessage()
  {
    return m_subscribe ;
  }

  /** 
   * createResponse constructs a response, adds a To tag based on 
   * <CODE>toTag</CODE> and adds an Expires header with the seconds
   * set from what was specified in the SUBSCRIBE.  If the status code 
   * is between 200 and 400, it also places a default contact header
   * into the response. */

  public DsSipResponse createResponse(int statusCode, DsByteString toTag) 
                       throws DsSipDialogException
  {
    // With no explicit expiry, the value is derived from the SUBSCRIBE alone and handed to the
    // three-argument overload.
    long expires = DsSipSubscribeDialog.findExpires(m_subscribe) ;
    return createResponse(statusCode, toTag, expires) ;
  }

  /**
   * createResponse constructs a response, adds a Contact header based on
   * the provided <CODE>contact</CODE> and adds a To tag based on 
   * <CODE>toTag</CODE>.
   *
   * Note: this method will construct a response with an Expires header with
   *    the seconds set from what was specified in the SUBSCRIBE.
   */ 

  public DsSipResponse createResponse(int statusCode, DsByteString toTag, 
                       DsSipContactHeader contact) throws DsSipDialogException
  {
    long expires = DsSipSubscribeDialog.findExpires(m_subscribe) ;
    return createResponse(statusCode, toTag, contact, expires) ;
  }

  /**
   * createResponse constructs a response, adds an Expires header with 
   * <CODE>expires</CODE> seconds to a 2xx response and adds a To tag
   * based on <CODE>toTag</CODE>.
   */
  
  public DsSipResponse createResponse(int statusCode, DsByteString toTag, 
                       long expires) throws DsSipDialogException
  {
    // Passes a null contact, so the four-argument overload falls back to the default Contact for
    // 2xx and 3xx codes.
    return createResponse(statusCode, toTag, null, expires) ;
  }

  /**
   * createResponse constructs a response, adds a Contact header based on
   * contact and adds a To tag based on <CODE>toTag</CODE>. </br>
   *
   * Note: for a 2xx response this method adds an Expires header with
   *    <CODE>expires</CODE> seconds.
   */ 

  public DsSipResponse createResponse(int statusCode, DsByteString toTag, 
                       DsSipContactHeader contact, long expires) 
                       throws DsSipDialogException
  {
    // The request's headers are copied into a new response; the final flag is true only for codes
    // below 300 when a To tag was supplied.
    DsSipResponse respMsg = new DsSipResponse(statusCode,
       m_subscribe, null, null, true, (statusCode < 300 && toTag != null)) ;
    // Any 2xx or 3xx response needs a Contact: a missing one is replaced by the dialog default,
    // and with no default the call fails. For 1xx or 4xx-6xx a Contact is added only when given.
    if (statusCode >= 200 && statusCode < 400)
    {
      if (contact == null)
      {
        contact = DsSipDialogDefaults.getContactHeader() ;
        if (contact == null)
        {
          throw new DsSipDialogException("provided Contact is null" +
                                         " and no default is set") ;
        }
      }
    }
    if (contact != null)
    {
      respMsg.addHeader(contact) ;
    }
    // Only 2xx responses get a forced To tag and an Expires header. For example 202 with a null
    // tag takes the default tag and fails if none exists, while 180 keeps whatever tag was passed
    // and gets no Expires.
    if (statusCode >= 200 && statusCode < 300)
    {
      if (toTag == null)
      {
        toTag = DsSipDialogDefaults.getToTag() ;
        if (toTag == null)
        {
          throw new DsSipDialogException("No To tag available for a" +
                                         " dialog establishing response.") ;
        }
      }
      respMsg.addHeader(new DsSipExpiresHeader(expires), false, false) ;
    }

    // set the to tag.
    try
    {
      // Failures reading the To header or setting the tag are only logged; the response is still
      // returned with Allow-Events added.
      DsSipToHeader to = (DsSipToHeader) 
        respMsg.getHeaderValidate(DsSipConstants.TO) ;
      to.setTag(toTag) ;
    }
    catch (Exception e)
    {
      if (m_cat.isEnabledFor(Level.WARN))
      {
        m_cat.warn("DsSipIncomingSubscriptionRequest - exception parsing the"+
                   " To header to get the tag:", e) ;
      }
    }

    // add the event headers
    DsSipEventPackage.addAllowEvents(respMsg) ;

    return respMsg ;
  }

  /**
   * createResponse constructs a response, adds a Contact header based on
   * contact and an Allow-Events header with the
   * Events configured event packages in this instance of the user agent.
   */
  
  public DsSipResponse createResponse(int statusCode, 
                       DsSipSubscribeMessage msg, long expires, 
                       DsSipContactHeader contact) throws DsSipDialogException
  {
    // Works from the given message rather than the stored SUBSCRIBE and sets no To tag;
    // Allow-Events is added before Expires and Contact.
    DsSipResponse respMsg = new DsSipResponse(statusCode,
                         msg, null, null, true, false) ;
    // add the event headers
    DsSipEventPackage.addAllowEvents(respMsg) ;
    if (statusCode >= 200 && statusCode < 300)
    {
      respMsg.addHeader(new DsSipExpiresHeader(expires), false, false) ;
    }
    // Same Contact rule as the other overload for 200-399, but the missing-Contact case is also
    // logged at WARN before the exception is thrown.
    if (statusCode >= 200 && statusCode < 400)
    {
      if (contact != null)
      {
        respMsg.addHeader(contact) ;
      }
      else
      {
        contact = DsSipDialogDefaults.getContactHeader() ;
        if (contact != null)
        {
          respMsg.addHeader(contact) ;
        }
        else
        {
          if (m_cat.isEnabledFor(Level.WARN))
          {
            m_cat.warn("DsSipNotifier - Illegal 2xx or 3xx response, no "+
                       "Contact header set.");
          }
          throw new DsSipDialogException("Contact is null" +
                                         " and no default is set.") ;
        }
      }
    }
    return respMsg ;
  }
}
