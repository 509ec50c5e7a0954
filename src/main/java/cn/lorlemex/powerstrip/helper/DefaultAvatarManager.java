/*
 * Maps a device LID to one of twelve bundled avatar images by summing its character codes, so the
 * same LID always gets the same avatar, and can wrap the chosen resource ID in a res-scheme Uri.
 */
package cn.lorlemex.powerstrip.helper;

import android.net.Uri;
import android.text.TextUtils;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.utils.LogUtil;

/**
 * 类的用途: 根据设备的lid获取默认头像
 */
public class DefaultAvatarManager {

	/** 默认的头像 根据设备的lid选取一个*/
	private static int[] mAvatars = {
			R.mipmap.avatar_1,
			R.mipmap.avatar_2,
			R.mipmap.avatar_3,
			R.mipmap.avatar_4,
			R.mipmap.avatar_5,
			R.mipmap.avatar_6,
			R.mipmap.avatar_7,
			R.mipmap.avatar_8,
			R.mipmap.avatar_9,
			R.mipmap.avatar_10,
			R.mipmap.avatar_11,
			R.mipmap.avatar_12
	};
	
	/**
	 * 获取默认头像的ID
	 *
	 * @param devLID
	 * @return
	 */
	public static int getDefaultAvatarIDByDevLID(String devLID){
		if(TextUtils.isEmpty(devLID)){
			return mAvatars[0];
		}
		
		char[] chars = devLID.toCharArray();
		int asciiCount = 0;
		for(char c : chars){
			// For example, "ab" gives 97 + 98 = 195, and 195 % 12 = 3, which selects avatar_4. An
			// empty or null LID falls back to the first avatar.
			asciiCount += c;
		}
		
		LogUtil.d("getDefaultAvatarIDByDevLID-->asciiCount=" + asciiCount);
		
		return mAvatars[asciiCount%mAvatars.length];
	}

	/**
	 * 根据设备的lid获取默认设备的头像，这里返回的是uri
	 *
	 * @param devLID
	 * @return
	 */
	public static Uri getDefaultAvatarUriByDevLID(String devLID) {
		return new Uri.Builder().scheme("res").path(String.valueOf(getDefaultAvatarIDByDevLID(devLID))).build();
	}
	
	/**
	 * Builds exactly the same Uri as getDefaultAvatarUriByDevLID.
	 */
	public static Uri getDefaultAvatarUri(String devLID){
		return new Uri.Builder().scheme("res").path(String.valueOf(getDefaultAvatarIDByDevLID(devLID))).build();
	}
}
