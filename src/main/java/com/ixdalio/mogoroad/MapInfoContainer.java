/*
 * Groups the MapInfo entries shown at one screen position. A container starts with a single entry;
 * addMapInfo creates a Vector seeded with that entry on first use, appends the new one, ORs in its
 * recent flag and replaces m_miArray with a fresh copy, so arrays returned earlier by getList keep
 * their old contents.
 */
package com.ixdalio.mogoroad;

import java.util.Vector;

public class MapInfoContainer
{
	private int m_xp;
	private int m_yp;
	private MapInfo m_mapInfo;
	private Vector<MapInfo> m_vminfos;
	private MapInfo[] m_miArray;
	private boolean m_isMostRecent;
	private boolean m_recent;
	
	
	
	public MapInfoContainer(int xp,int yp,MapInfo mi)
	{
		m_xp=xp;
		m_yp=yp;
		if(mi!=null)
		{   
            m_mapInfo=mi;
            m_recent=mi.isRecentMessage();
			m_miArray = new MapInfo[1];
			m_miArray[0]=m_mapInfo;
		}
	}
	
	
	public int getFirstPosInArray()
	{
		
		final int size=m_miArray.length;
		return 0;
	}

	public MapInfo getFirst()
	{
		if(m_miArray.length>0)
			{return m_miArray[0];};
		return null;
	}
	public boolean isMultiple()
	{
		return (m_miArray.length>1);
	}
	
	/**
	 * Returns 1 until addMapInfo first runs, then the array length.
	 */
	public int getSize()
	{
		if(m_vminfos==null) return 1;
		int s=0;
		
		final int size=m_miArray.length;
		for(int i=0;i<size;i++)
		{
				s++;
		}
		return s;
	}
	
	public synchronized void addMapInfo(MapInfo mi)
	{
			if(m_vminfos==null)
			{
				m_vminfos=new Vector<MapInfo>();
				if(m_mapInfo!=null)
				{
					m_vminfos.addElement(m_mapInfo);
				}
			}
			m_vminfos.addElement(mi);
            m_recent|=mi.isRecentMessage();
			MapInfo[] miArray2 = new MapInfo[m_vminfos.size()];
			m_vminfos.copyInto(miArray2);
					
			 
        
			m_miArray=miArray2;
	}
	
	public int getType()
	{
		return getFirst().getType();
	}
	
	public synchronized MapInfo[] getList()
	{
		return m_miArray;
	}
	
	public int getXpos()
	{
		return m_xp;
	}

	public int getYpos()
	{
		return m_yp;
	}
	
	
	public boolean isMostRecent()
	{
		return m_isMostRecent;
	}
	
    public boolean isRecent()
    {
        return m_recent;
    }
	
	/**
	 * Once set, this flag is never cleared by this class.
	 */
	public void setMostRecent()
	{
		m_isMostRecent=true;
	}
}
