package com.syvoro.DsLibs.DsSipObject;

/**
 * Encodes the X-Application-Context SIP header
 */
public final class DsSipXApplicationContextHeader extends DsSipStringHeader
{
	/* ==============================================================
	 * Constructors
	 * ========================================================== */
  /**
   * Constructs a DsSipXApplicationContextHeader with no data.
   */
  public DsSipXApplicationContextHeader()
  {
  }


  /**
   * Constructs a DsSipXApplicationContextHeader with the specified data.
	 *	@param data the data value to set.
   */
  public DsSipXApplicationContextHeader( byte[] data )
    {
      super( data);
    }

  /**
   * The header value is taken from size bytes of data starting at offset.
   */
  public DsSipXApplicationContextHeader( byte[] data, int offset, int size )
    {
      super( data, offset, size);
    }

  /**
   * Constructs a DsSipXApplicationContextHeader with the specified data.
	 *	@param data the data value to set.
   */
  public DsSipXApplicationContextHeader( DsByteString data )
  {
    super( data );
  }

	/* ==============================================================
	 * Static Data Members
	 * ========================================================== */

  /**
	 * The SIP token represents the name of this header as it appears when
	 * written out to the wire.
	 *
	 */
  public static final DsByteString sToken = BS_X_APPLICATION_CONTEXT;

  /**
	 * The ID of this header.
	 */
  public static final byte sID = X_APPLICATION_CONTEXT;

  /**
	 * The compact token of this header, the same as the normal token.
	 */
  public static final DsByteString sCompactToken = sToken;


	/* ==============================================================
	 * DsSipStringHeader methods
	 * ========================================================== */

	/**
	 * @return The SIP token, whose value is the name of this header as it
	 * appears when written out to the wire.
	 */
	public DsByteString getToken() { return sToken; }

	/**
	 * @return The compact token, always the same as the normal token.
	 */
	public DsByteString getCompactToken() { return sCompactToken; }

	/* ==============================================================
	 * DsSipHeaderInterface - Inherit JavaDocs
	 * ========================================================== */

	public final DsByteString getTokenC() { return BS_X_APPLICATION_CONTEXT_TOKEN; }

  /**
   * @return The ID of this header.
   */
  public final int getHeaderID() { return sID; }
}
