/*
 * Shows the device roster as rows of avatar and name, built on BaseRecyclerAdapter. Every row uses
 * item_device and a DeviceListViewHolder, so showData can cast the holder it receives; list
 * entries are cast to RosterItem.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.DefaultAvatarManager;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * RecyclerView Adapter 设备列表
 */
public class DeviceListAdapter extends BaseRecyclerAdapter {

    public DeviceListAdapter(List<RosterItem> deviceModelList) {
        mItemDataList = deviceModelList;
    }

    @Override
    protected int getItemViewLayoutId(int viewType) {
        return R.layout.item_device;
    }

    @Override
    public void showData(BaseViewHolder viewHolder, int position) {
        RosterItem rosterItem = (RosterItem) mItemDataList.get(position);

        if (rosterItem != null) {
            // A non-empty avatarUrl is loaded directly; otherwise DefaultAvatarManager supplies a
            // default avatar picked from the device LID.
            if (!TextUtils.isEmpty(rosterItem.avatarUrl)) {
                ((DeviceListViewHolder) viewHolder).sdDevicePortrait.setImageURI(Uri.parse(rosterItem.avatarUrl));
            } else {
                ((DeviceListViewHolder) viewHolder).sdDevicePortrait.setImageURI(
                        DefaultAvatarManager.getDefaultAvatarUriByDevLID(rosterItem.LID));
            }

            // A null or empty name falls back to the default_device_name string, so the row still
            // shows a label.
            if (!TextUtils.isEmpty(rosterItem.name)) {
                ((DeviceListViewHolder) viewHolder).mTVDeviceName.setText(rosterItem.name);
            } else {
                ((DeviceListViewHolder) viewHolder).mTVDeviceName.setText(R.string.default_device_name);
            }
        }
    }

    @Override
    public BaseViewHolder createViewHolder(View view, int viewType) {
        return new DeviceListViewHolder(view);
    }

    // RecyclerView Holder
    public static class DeviceListViewHolder extends BaseViewHolder {
        /**
         * Set once in the constructor; an id missing from item_device leaves the field null.
         */
        public SimpleDraweeView sdDevicePortrait;
        public TextView         mTVDeviceName;

        public DeviceListViewHolder(View itemView) {
            super(itemView);

            sdDevicePortrait = findViewById(R.id.sd_device_portrait);
            mTVDeviceName = findViewById(R.id.tv_device_name);
        }
    }
}
