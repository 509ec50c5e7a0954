/*
 * Keeps two process-wide in-memory caches behind static methods: a Bitmap LruCache bounded by the
 * total byte size of its bitmaps, and a map of arbitrary objects with no size limit, kept in
 * insertion order. The static initializer builds both before any method can run. Puts silently
 * ignore empty keys and null values, and clearBitmapCache empties both caches.
 */
package cn.lorlemex.powerstrip.helper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.LinkedHashMap;

/**
 * 类的用途
 * Bitmap 和 Object 的缓存工具类
 */
public class CacheManager {
	private static LruCache<String, Bitmap> mBitmapLruCache = null;
	private static LinkedHashMap<String, Object> mObjectCache = null;

	// 初始化变量
	static {
		initBitmapCache();
		mObjectCache = new LinkedHashMap<String, Object>();
	}

	/**
	 * 初始化Bitmap的缓存
	 */
	private static void initBitmapCache() {
		long maxMemory = Runtime.getRuntime().maxMemory(); // 获取最大的运行内存
		// The budget is one eighth of the heap limit in bytes; for example a 256 MB limit
		// (268435456 bytes) gives 33554432 bytes.
		final int mCacheSize = (int) (maxMemory / 8);
		mBitmapLruCache = new LruCache<String, Bitmap>(mCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Each entry is weighed by its pixel byte count to match the byte budget, so the
				// least recently used bitmaps are evicted once the total exceeds it.
				return value.getByteCount();
			}
		};
	}

	/**
	 * 将指定的bitmap添加到内存缓存中
	 *
	 * @param key
	 * @param bitmap
	 */
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (!TextUtils.isEmpty(key) && bitmap != null) {
			mBitmapLruCache.put(key, bitmap);
		}
	}

	/**
	 * 根据key从内存中取出对应的bitmap
	 * 
	 * @param key
	 * @return
	 */
	public static Bitmap getBitmapFromMemCache(String key) {
		return TextUtils.isEmpty(key) ? null : mBitmapLruCache.get(key);
	}

	/**
	 * 将指定的Object添加到内存缓存中
	 *
	 * @param key
	 * @param obj
	 */
	public static void addObjectToMemoryCache(String key, Object obj) {
		if (!TextUtils.isEmpty(key) && obj != null) {
			// Removing the key first makes a re-added key the newest entry, because put on an
			// existing key in a LinkedHashMap keeps its original insertion position.
			if (mObjectCache.containsKey(key)) {
				mObjectCache.remove(key);
			}

			mObjectCache.put(key, obj);
		}
	}

	/**
	 * 根据key从内存中取出对应的obj
	 * 
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjectFromMemCache(String key) {
		Object obj = null;
		try {
			obj = TextUtils.isEmpty(key) ? null : (T) mObjectCache.get(key);
		} catch (Exception e) {
			obj = null;
		}

		return (T) obj;
	}

	/**
	 * 从内在中移除指定的key对应的obj缓存
	 *
	 * @param key
	 */
	public static void removeObjectCache(String key) {
		try {
			if (!TextUtils.isEmpty(key)) {
				mObjectCache.remove(key);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 清除和bitmap/object 相关的内存缓存
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void clearBitmapCache() {
		if (mBitmapLruCache != null) { // 需要判断是否存在内存缓存
			// Build.VERSION.SDK is a string, so it is parsed before the comparison. trimToSize
			// needs API 17, so older devices get a freshly built cache in place of the old one
			// instead.
			if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mBitmapLruCache.trimToSize(0);
			} else {
				mBitmapLruCache = null;
				initBitmapCache();
			}
		}

		// The object map is emptied here too, so callers of clearBitmapCache lose both caches.
		if (mObjectCache != null) {
			mObjectCache.clear();
		}
	}
}
