// Stand-in for Umeng push's PushAgent (a remote push service plus local notifications): remote push is never
// reached; local notifications are kept in memory (add, update, find, find all, delete) and each is shown as an
// Android notification when its date-time comes (on the main looper); one without repeats is dropped once shown.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.umeng.message.local.UmengLocalNotification;
import com.umeng.message.local.UmengNotificationBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
	private static final String CHANNEL_ID = "umeng_local";
	private static PushAgent sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, UmengLocalNotification> mNotifications = new LinkedHashMap<String, UmengLocalNotification>();
	private final Map<String, Runnable> mScheduled = new HashMap<String, Runnable>();

	private PushAgent(Context context) {
		mContext = context;
	}

	/** one agent per application object */
	public static synchronized PushAgent getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new PushAgent(app);
		}
		return sInstance;
	}

	/** registers for remote push, which no service answers here */
	public void enable() {
	}

	public synchronized boolean addLocalNotification(UmengLocalNotification notification) {
		if (TextUtils.isEmpty(notification.getContent()) || timeOf(notification) < 0) {
			return false;
		}
		notification.setId(UUID.randomUUID().toString());
		mNotifications.put(notification.getId(), notification);
		schedule(notification);
		return true;
	}

	public synchronized boolean updateLocalNotification(UmengLocalNotification notification) {
		if (notification.getId() == null || !mNotifications.containsKey(notification.getId()) || timeOf(notification) < 0) {
			return false;
		}
		mNotifications.put(notification.getId(), notification);
		schedule(notification);
		return true;
	}

	public synchronized void deleteLocalNotification(String id) {
		mNotifications.remove(id);
		Runnable pending = mScheduled.remove(id);
		if (pending != null) {
			mHandler.removeCallbacks(pending);
		}
	}

	public synchronized UmengLocalNotification findLocalNotification(String id) {
		return mNotifications.get(id);
	}

	public synchronized List<UmengLocalNotification> findAllLocalNotifications() {
		return new ArrayList<UmengLocalNotification>(mNotifications.values());
	}

	private static long timeOf(UmengLocalNotification notification) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(notification.getDateTime()).getTime();
		} catch (ParseException | NullPointerException e) {
			return -1;
		}
	}

	private void schedule(final UmengLocalNotification notification) {
		final String id = notification.getId();
		Runnable old = mScheduled.remove(id);
		if (old != null) {
			mHandler.removeCallbacks(old);
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				synchronized (PushAgent.this) {
					mScheduled.remove(id);
					// A notification with repeats stays listed but is never scheduled again, so it
					// shows only once, unlike Umeng's, which shows it again by its interval, unit
					// and count.
					if (!notification.hasRepeats()) {
						mNotifications.remove(id);
					}
				}
				show(notification);
			}
		};
		mScheduled.put(id, show);
		mHandler.postDelayed(show, Math.max(0, timeOf(notification) - System.currentTimeMillis()));
	}

	private void show(UmengLocalNotification notification) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
		int icon = mContext.getApplicationInfo().icon != 0 ? mContext.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
		Notification.Builder builder = new Notification.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getContent())
				.setAutoCancel(true);
		UmengNotificationBuilder custom = notification.getNotificationBuilder();
		if (custom.getLayoutId() != 0) {
			RemoteViews views = new RemoteViews(mContext.getPackageName(), custom.getLayoutId());
			views.setTextViewText(custom.getLayoutTitleId(), notification.getTitle());
			views.setTextViewText(custom.getLayoutContentId(), notification.getContent());
			views.setImageViewResource(custom.getLayoutIconId(), icon);
			views.setImageViewResource(custom.getLayoutIconDrawableId(), icon);
			builder.setCustomContentView(views);
		}
		int defaults = (custom.isPlaySound() ? Notification.DEFAULT_SOUND : 0) | (custom.isPlayVibrate() ? Notification.DEFAULT_VIBRATE : 0);
		builder.setDefaults(defaults);
		manager.notify(notification.getId().hashCode(), builder.build());
	}
}
