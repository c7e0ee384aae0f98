/*
 * Holds one traffic message: an event id, a type code from the constants below, its text, a recent
 * flag, a time and a card value, with a position, a GPS radius and a last-announce time set later
 * through setters. getRoadType maps a type code to a road category.
 */
package com.ixdalio.mogoroad;

public class MapInfo
{
	/**
	 * The first seven codes are the single-message types; their values equal the icon indexes used
	 * for them in MapIcoView.
	 */
	public static final byte TYPE_TRAVAUX=0;
	public static final byte TYPE_TRAFIC=1;
	public static final byte TYPE_SPEEDRAP=2;
	public static final byte TYPE_A_TRAVAUX=3;
	public static final byte TYPE_A_TRAFIC=4;
	public static final byte TYPE_A_SPEEDRAP=5;
	public static final byte TYPE_COLS=6;
	/**
	 * Codes 7 to 26 line up with MapIcoView's count icons: TYPE_MULTI_2 is index 7 and
	 * TYPE_MULTI_21 is index 26, the icon used for more than twenty messages.
	 */
	public static final byte TYPE_MULTI_2=7;
	public static final byte TYPE_MULTI_3=8;
	public static final byte TYPE_MULTI_4=9;
	public static final byte TYPE_MULTI_5=10;
	public static final byte TYPE_MULTI_6=11;
	public static final byte TYPE_MULTI_7=12;
	public static final byte TYPE_MULTI_8=13;
	public static final byte TYPE_MULTI_9=14;
	public static final byte TYPE_MULTI_10=15;
	public static final byte TYPE_MULTI_11=16;
	public static final byte TYPE_MULTI_12=17;
	public static final byte TYPE_MULTI_13=18;
	public static final byte TYPE_MULTI_14=19;
	public static final byte TYPE_MULTI_15=20;
	public static final byte TYPE_MULTI_16=21;
	public static final byte TYPE_MULTI_17=22;
	public static final byte TYPE_MULTI_18=23;
	public static final byte TYPE_MULTI_19=24;
	public static final byte TYPE_MULTI_20=25;
	public static final byte TYPE_MULTI_21=26;

	public static final int CARDINAL_NULL=0;
		
	private long m_eveID;
	private int m_card;
	private String m_txt;
	private byte m_type;
	
	private boolean m_recentMes;
	
	private double m_latitude;
	private double m_longitude;
	
	private long m_date;
	private long m_lastAnnounceTime;
	private short m_gpsRayon;
	

   /**
    * Position, GPS radius and last announce time are not set here, so they stay 0 until their
    * setters are called.
    */
   public MapInfo(long eveID,byte type,String txt,boolean recentMes,long time,int card)
   {
      m_eveID=eveID;
      m_card=card;
      m_txt=txt;
      m_type=type;
      m_recentMes = recentMes;
      m_date=time;
   }
   
   // Returns 1 for national roads, 2 for motorways, null for unknown types
   public static final Integer getRoadType(int type) {
       Integer roadType = null;
       // Each plain type and TYPE_COLS give 1, each TYPE_A_ type gives 2; the multi codes and any
       // other value fall through and return null, so callers must check before unboxing.
       switch(type)
       {
               case MapInfo.TYPE_TRAFIC:
                   roadType = 1;
                   break;
               case MapInfo.TYPE_SPEEDRAP:
                   roadType = 1;
                   break;
               case MapInfo.TYPE_TRAVAUX:
                   roadType = 1;
                   break;
               case MapInfo.TYPE_A_TRAFIC:
                   roadType = 2;
                   break;
               case MapInfo.TYPE_A_SPEEDRAP:
                   roadType = 2;
                   break;
               case MapInfo.TYPE_A_TRAVAUX:
                   roadType = 2;
                   break;
               case MapInfo.TYPE_COLS:
                   roadType = 1;
                   break;
       }
       return roadType;
   }

   /**
    * Zero until setAnnounceTime is first called.
    */
   public final long getAnnounceTime() { return m_lastAnnounceTime; }

   public final int getCard() { return m_card; }

    public final long getDate() { return m_date; }

    public final int getGpsRayon() { return m_gpsRayon; }

   public final long getID() { return m_eveID; }

   public final double getLatitude() { return m_latitude; }
   public final double getLongitude() { return m_longitude; }

   public final String getText() { return m_txt; }

   public final byte getType() { return m_type; }

	public final boolean isRecentMessage() { return m_recentMes; }

   public final void setAnnounceTime(long announceTime) { m_lastAnnounceTime=announceTime; }
	
   public final void setGpsRayon(short rayon) { m_gpsRayon=rayon; }

   public final void setLatitude(double lat) { m_latitude=lat; }
   public final void setLongitude(double longi){m_longitude=longi; }
}
