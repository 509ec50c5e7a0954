/*
 * Downloads a remote product configuration as JSON on the IntentService worker and applies it to
 * app-wide state. startActionConfigUp starts the service with the config-update action, and
 * onHandleIntent sends only that action to handleActionConfigUp. handleActionConfigUp requests the
 * JSON and parses it in the response listener. The purchase link goes into the static
 * Constants.URL_BUY. The update type is stored in shared preferences, and a ForceUpdateEvent is
 * posted on the default EventBus when an update is forced.
 */
package cn.lorlemex.powerstrip.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lorlemex.powerstrip.Constants;
import cn.lorlemex.powerstrip.NetCode;
import cn.lorlemex.powerstrip.event.ForceUpdateEvent;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.model.ProductConfig;
import cn.lorlemex.seaingapi.NetApi;
import cn.lorlemex.seaingapi.ResponseListener;
import cn.lorlemex.utils.GsonUtil;
import cn.lorlemex.utils.VersionUtil;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

public class MyIntentService extends IntentService {

    /**
     * Only an intent with exactly this action does anything; onHandleIntent ignores any other
     * action.
     */
    private static final String ACTION_CONFIG_UPDATE = "cn.lorlemex.powerstrip.service.action.CONFIG_UPDATE";

    private static final String EXTRA_PARAM1 = "cn.lorlemex.powerstrip.service.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "cn.lorlemex.powerstrip.service.extra.PARAM2";


    public MyIntentService() {
        super("MyIntentService");
    }


    /**
     * Any Context can start the service, because the intent names the service class explicitly.
     */
    public static void startActionConfigUp(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_CONFIG_UPDATE);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, and then the call does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CONFIG_UPDATE.equals(action)) {
                handleActionConfigUp();
            }
        }
    }


    private void handleActionConfigUp() {
        // The host comes from the "powerstrip.configHost" setting, with the default given here as
        // the fallback, and "/product.json" is appended to it.
        NetApi.requestApi(NetCode.setting("powerstrip.configHost", "https://config.example") + "/product.json", new ResponseListener<String>() {
            @Override
            public void onResponse(String jsonStr) {
                // An empty body is skipped. A parse failure is caught below, so a bad body leaves
                // URL_BUY and the stored update type as they were.
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        ProductConfig productConfig = GsonUtil.fromJson(jsonStr, ProductConfig.class);
                        // The tmall link wins over suning. If both are empty, URL_BUY keeps its
                        // previous value.
                        if (productConfig.xiaomeng != null) {
                            if (!TextUtils.isEmpty(productConfig.xiaomeng.tmall)) {
                                Constants.URL_BUY = productConfig.xiaomeng.tmall;
                            } else if (!TextUtils.isEmpty(productConfig.xiaomeng.suning)) {
                                Constants.URL_BUY = productConfig.xiaomeng.suning;
                            }
                        }

                        if (productConfig.appVersion != null) {
                            // Only the exact string "1" counts as forced. Any other value, null
                            // included, stores the default type, which overwrites an earlier force
                            // flag.
                            if ("1".equals(productConfig.appVersion.forceUpdate)) {
                                PreferenceManager.getInstance().putSharedString(VersionUtil.KEY_UPDATE_TYPE, VersionUtil.TYPE_UPDATE_FORCE);
                                // The preference is written before the event is posted, so
                                // subscribers that read it see the new type.
                                EventBus.getDefault().post(new ForceUpdateEvent());
                            } else {
                                PreferenceManager.getInstance().putSharedString(VersionUtil.KEY_UPDATE_TYPE, VersionUtil.TYPE_UPDATE_DEFAULT);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request error nothing is parsed or stored, and handling goes to the
                // listener's default.
                super.onErrorResponse(error);
            }
        });
    }
}
