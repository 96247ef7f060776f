/*
 * Base for data holders that push change notices to observers. Observers are kept in a set, so
 * registering one twice leaves a single entry. notifyDataChange calls each registered observer
 * once, in no fixed order, passing the change type.
 */
package com.galnomex.solarweblive.data;

import com.galnomex.solarweblive.common.DisplayEnums.DataChangeType;

import java.util.HashSet;

public abstract class DataObservable {

	private final HashSet<IDataObserver> m_observerList = new HashSet<IDataObserver>();
	
	public void registerObserver(IDataObserver observer)
	{
		m_observerList.add(observer);
	}
	
	public void unregisterObserver(IDataObserver observer)
	{
		if (!m_observerList.isEmpty())
		{
			m_observerList.remove(observer);
		}
	}
	
	public void notifyDataChange(final DataChangeType whatChanged)
	{
		if (!m_observerList.isEmpty())
		{
			for (IDataObserver observer : m_observerList)
			{
				observer.notifyDataChange(whatChanged);
			}
		}
	}
	
}
