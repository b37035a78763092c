package com.syvoro.DsLibs.DsSipDialog;

import java.io.Serializable;

public class DsSipRole implements Serializable {
    
    /**
     * Outgoing role.
     */    
    public static final DsSipRole UAC = new DsSipRole( "UAC", "Outgoing" );
    
    /**
     * Incoming role.
     */    
    public static final DsSipRole UAS = new DsSipRole( "UAS", "Incoming" );
    
    private String m_direction;
    private String m_strRep;
    
    /**
     * The constructor is private, so UAC and UAS are the only instances, and DsSipReinvitation
     * compares roles with ==.
     */
    private DsSipRole( String name, String direction )
    {
        m_strRep = name;
        m_direction = direction;
    }
    
    /**
     * Returns "UAC" or "UAS"; used in the error messages from checkInput.
     */
    public String toString()
    {
        return m_strRep;
    }

    public String getDirection() {
        return m_direction;
    }

    /**
     * A role read back from a stream is UAC or UAS itself, so == still tells the roles apart.
     */
    private Object readResolve() {
        return UAC.m_strRep.equals(m_strRep) ? UAC : UAS;
    }
}
