/*
 * Hosts the main screen inside a DrawerLayout whose content slides and shrinks while a drawer
 * opens, and relays roster callbacks from the SDK onto the EventBus. onCreate registers the roster
 * listener and the EventBus subscriber, turns on feedback and push, and checks for a version
 * update. onDestroy undoes both registrations. Before their events are posted, roster updates
 * rebuild each item's timer notifications and removals clear notifications and drop cached
 * objects. The back key closes the left drawer first, and otherwise the app exits only on a second
 * press within two seconds.
 */
package cn.lorlemex.powerstrip.ui.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CloseLeftEvent;
import cn.lorlemex.powerstrip.event.ForceUpdateEvent;
import cn.lorlemex.powerstrip.event.OpenLeftEvent;
import cn.lorlemex.powerstrip.event.PresenceChangeEvent;
import cn.lorlemex.powerstrip.event.RosterItemAddedEvent;
import cn.lorlemex.powerstrip.event.RosterItemRemovedEvent;
import cn.lorlemex.powerstrip.event.RosterItemUpdatedEvent;
import cn.lorlemex.powerstrip.helper.CacheManager;
import cn.lorlemex.powerstrip.helper.LocalNotificationHelper;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.model.TimerTaskLocal;
import cn.lorlemex.powerstrip.ui.BaseActivity;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.StatisticsUtil;
import cn.lorlemex.utils.ToastUtil;
import cn.lorlemex.utils.VersionUtil;

import com.nineoldandroids.view.ViewHelper;
import com.umeng.fb.FeedbackAgent;
import com.umeng.message.PushAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class MainActivity extends BaseActivity {

    private DrawerLayout mDrawerLayout;

    /**
     * Uptime stamps of the last two back presses, oldest first. Both start at zero, so a first
     * press shows the reminder unless the device has been up for less than two seconds.
     */
    private long[] mHits = new long[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // This registration is paired with the removal in onDestroy. The listener is an anonymous
        // inner object that holds this activity, so skipping the removal would keep the activity
        // referenced.
        ManagerFactory.getRosterManager().addRosterItemsListener(mRosterItemsListener);
        // Subscribes the onEventMainThread methods below, which EventBus calls on the main thread.
        EventBus.getDefault().register(this);
        initUMeng();
        // This call assigns mDrawerLayout, so it must run before onResume and onBackPressed, which
        // both use the field.
        initDrawerLayoutEvents();
        AppApplication.addActivity(this);
        VersionUtil.checkVersionUpdate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppApplication.mTaskTopActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen starts with the left drawer closed.
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppApplication.removeActivity(this);
        ManagerFactory.getRosterManager().removeRosterItemsListener(mRosterItemsListener);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            // Shifts the window left by one, so mHits[0] becomes the previous press and the newest
            // press goes in the last slot.
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            // Presses at 10000 and 11500 ms leave mHits[0] at 10000, which is not below 11500 -
            // 2000 = 9500, so the activity finishes. A third press at 12600 would test 11500
            // against 10600, exit as well, and then the toast only shows again after a pause of
            // more than two seconds.
            if (mHits[0] < SystemClock.uptimeMillis() - 2000) {
                ToastUtil.shortToast(this, R.string.remind_exit);
            } else {
                finish();
                super.onBackPressed();
            }
        }
    }

    /**
     * Turns on feedback push and syncs feedback, enables push for this device, and then calls
     * setDaysNotification on the shared notification helper.
     */
    private void initUMeng() {
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.openFeedbackPush();
        agent.sync();

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        LocalNotificationHelper.getInstance().setDaysNotification();
    }

    private void initDrawerLayoutEvents() {
        // The layout's container view is the DrawerLayout, and its child 0 is used as the main
        // content in onDrawerSlide.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.container);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Child 0 is taken as the main content, and it is the view that moves and scales
                // while the drawers keep their own positions.
                View mContent = mDrawerLayout.getChildAt(0);
                // slideOffset runs from 0 (closed) to 1 (open), so scale runs from 1 to 0.
                float scale = 1 - slideOffset;
                // Content shrinks from 1.0 when closed to 0.6 when open. At offset 0.5 it is 0.8.
                float rightScale = 0.6f + scale * 0.4f;// 为保证主界面不会过小化

                // Each drawer view must carry a tag. Only "LEFT" takes this branch, and any other
                // tag is treated as the right drawer.
                if (drawerView.getTag().equals("LEFT")) {
                    // The left drawer grows from 0.6 when closed to 1.0 when open, mirroring the
                    // content: at offset 0.5 both are 0.8.
                    float leftScale = 1 - 0.4f * scale;
                    ViewHelper.setScaleX(drawerView, leftScale);
                    ViewHelper.setScaleY(drawerView, leftScale);

                    // Moves the content right by the drawer's width times the offset and pivots it
                    // on its left edge at mid-height, so as it shrinks its left edge stays on the
                    // drawer's moving right edge.
                    ViewHelper.setTranslationX(mContent,
                            drawerView.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                } else {
                    // Mirror of the left case: the content moves left and pivots on its right
                    // edge, so it stays against the right drawer.
                    ViewHelper.setTranslationX(mContent,
                            -drawerView.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                StatisticsUtil.onEvent(MainActivity.this, "pv_menu_left");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // After any drawer closes, the right drawer is locked closed and can no longer be
                // opened by a swipe.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                        Gravity.RIGHT);
            }
        });
    }

    /**
     * Other screens open the left drawer by posting OpenLeftEvent, and the view change runs on the
     * main thread.
     */
    public void onEventMainThread(OpenLeftEvent event) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void onEventMainThread(CloseLeftEvent event) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * A ForceUpdateEvent runs the same version check that onCreate performs.
     */
    public void onEventMainThread(ForceUpdateEvent event) {
        VersionUtil.checkVersionUpdate(this);
    }

    private RosterItemsListener mRosterItemsListener = new RosterItemsListener() {

        @Override
        public void rosterItemUpdated(ArrayList<RosterItem> rosterItems) {
            for (RosterItem mRosterItem : rosterItems) {
                // Clears this item's notifications before rebuilding them, so an item whose timer
                // list is now empty ends up with none.
                LocalNotificationHelper.getInstance().clearNotificationByLID(PreferenceManager.getLocalUsername(), mRosterItem.LID);

                // A failed fetch for one item is only logged, and the loop goes on, so later items
                // and the event post still happen.
                try {
                    List<TimerTaskLocal> timers = AlnetroApi.getTimerListByLID(mRosterItem.LID, false);
                    if (timers != null && timers.size() > 0) {
                        LocalNotificationHelper.getInstance().addTimerNotification(PreferenceManager.getLocalUsername(), mRosterItem.LID, mRosterItem.name, timers);
                    }
                } catch (LinkusException e) {
                    e.printStackTrace();
                }
            }
            // Posted after the whole loop, so subscribers see the event only once the
            // notifications for every item are refreshed.
            EventBus.getDefault().post(new RosterItemUpdatedEvent(rosterItems));
        }

        @Override
        public void rosterItemRemoved(ArrayList<RosterItem> rosterItems) {
            for (RosterItem mRosterItem : rosterItems) {
                LocalNotificationHelper.getInstance().clearNotificationByLID(PreferenceManager.getLocalUsername(), mRosterItem.LID);
                // Drops the cached object keyed by this item's LID along with its notifications.
                CacheManager.removeObjectCache(mRosterItem.LID);
            }
            EventBus.getDefault().post(new RosterItemRemovedEvent(rosterItems));
        }

        @Override
        public void rosterItemAdded(ArrayList<RosterItem> rosterItems) {
            // Additions and presence changes are only forwarded, with no local notification or
            // cache work.
            EventBus.getDefault().post(new RosterItemAddedEvent(rosterItems));
        }

        @Override
        public void presenceChange(RosterItem mRosterItem) {
            EventBus.getDefault().post(new PresenceChangeEvent(mRosterItem));
        }
    };

}
