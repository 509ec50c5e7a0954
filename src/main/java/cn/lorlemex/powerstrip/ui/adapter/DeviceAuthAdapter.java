/*
 * Lists the users authorized on a device, each row showing an avatar, mobile number and a
 * read-only marker. Binding copies the user and position into the holder, and a tap on the row
 * forwards that stored position to the one listener registered on the adapter.
 */
package cn.lorlemex.powerstrip.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.DefaultAvatarManager;
import cn.lorlemex.powerstrip.ui.widget.MyViewUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import net.alnetro.linkus.sdk.bean.AuthedUser;

public class DeviceAuthAdapter extends RecyclerView.Adapter<DeviceAuthAdapter.DeviceAuthHolder> {
    private List<AuthedUser> mAuthedUsers;
    private Activity mActivity;

    public DeviceAuthAdapter(List<AuthedUser> authedUsers, Activity activity) {
        this.mAuthedUsers = authedUsers;
        this.mActivity = activity;
    }

    @Override
    public DeviceAuthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceAuthHolder(MyViewUtils.inflate(R.layout.item_device_authed_user));
    }

    @Override
    public void onBindViewHolder(DeviceAuthHolder holder, int position) {
        // With a null list getItemCount returns 0, so this lookup is not reached.
        AuthedUser authedUser = mAuthedUsers.get(position);
        holder.refreshData(authedUser, position);
        // Both branches set the text, so a recycled row never keeps the previous user's number.
        if (TextUtils.isEmpty(authedUser.mobile)) {
            holder.mTvAuthUserMobile.setText("");
        } else {
            holder.mTvAuthUserMobile.setText(authedUser.mobile);
        }

        //只读权限
        if (authedUser.auth == 3) {
            holder.mTvAuthReadOnly.setVisibility(View.VISIBLE);
        } else {
            holder.mTvAuthReadOnly.setVisibility(View.INVISIBLE);
        }

        // The avatar URI comes from DefaultAvatarManager, keyed by the user's mobile number.
        holder.mSdDevicePortrait.setImageURI(DefaultAvatarManager.getDefaultAvatarUri(authedUser.mobile));
    }

    @Override
    public int getItemCount() {
        return mAuthedUsers != null ? mAuthedUsers.size() : 0;
    }

    /**
     * Non-static, so onClick reads the adapter's current mOnItemClickListener at tap time; a
     * listener set after rows exist still receives clicks.
     */
    public class DeviceAuthHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SimpleDraweeView mSdDevicePortrait;
        private final TextView         mTvAuthUserMobile;
        private final ImageView        mIvCancelAuth;
        private final TextView         mTvAuthReadOnly;

        /**
         * Position from the most recent bind, not a live adapter position.
         */
        private int         position;//位置
        private AuthedUser authedUser;

        public DeviceAuthHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mSdDevicePortrait = (SimpleDraweeView) itemView.findViewById(R.id.sd_device_portrait);
            mTvAuthUserMobile = (TextView) itemView.findViewById(R.id.tv_auth_user_mobile);
            mIvCancelAuth = (ImageView) itemView.findViewById(R.id.iv_cancel_auth);
            mTvAuthReadOnly = (TextView) itemView.findViewById(R.id.tv_auth_read);
        }

        public void refreshData(AuthedUser authedUser, int position) {
            this.authedUser = authedUser;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // With no listener registered, taps are ignored.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(itemView, position);
            }
        }
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        this.mOnItemClickListener = onClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
