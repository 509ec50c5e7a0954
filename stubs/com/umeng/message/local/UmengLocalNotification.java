// Stand-in for Umeng push's UmengLocalNotification: a notification to show at a local date-time
// ("yyyy-MM-dd HH:mm:ss"), with its repeat settings; PushAgent gives it its id when added.
package com.umeng.message.local;

public class UmengLocalNotification {
	private String mId;
	private String mTitle;
	private String mContent;
	private String mDateTime;
	private int mRepeatingInterval;
	private int mRepeatingUnit;
	private int mRepeatingNum;
	private final UmengNotificationBuilder mBuilder = new UmengNotificationBuilder();

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	/** whether it is to be shown again after its first time */
	public boolean hasRepeats() {
		return mRepeatingNum > 0 && mRepeatingInterval > 0;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	public void setDateTime(String dateTime) {
		mDateTime = dateTime;
	}

	public String getDateTime() {
		return mDateTime;
	}

	public void setRepeatingInterval(int repeatingInterval) {
		mRepeatingInterval = repeatingInterval;
	}

	public void setRepeatingUnit(int repeatingUnit) {
		mRepeatingUnit = repeatingUnit;
	}

	public void setRepeatingNum(int repeatingNum) {
		mRepeatingNum = repeatingNum;
	}

	public UmengNotificationBuilder getNotificationBuilder() {
		return mBuilder;
	}
}
