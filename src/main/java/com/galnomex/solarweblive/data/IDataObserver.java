/*
 * Callback that DataObservable invokes with the kind of data change.
 */
package com.galnomex.solarweblive.data;

import com.galnomex.solarweblive.common.DisplayEnums.DataChangeType;

public interface IDataObserver {

	void notifyDataChange(final DataChangeType whatChanged);

}
