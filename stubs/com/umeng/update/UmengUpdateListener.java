// Stand-in for Umeng update's listener: status 0 has an update, 1 none, 3 timed out.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
