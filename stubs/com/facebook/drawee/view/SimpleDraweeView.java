// Stand-in for Fresco's SimpleDraweeView (Fresco's image pipeline needs native libraries a JVM cannot load):
// an ImageView that shows res:<id>, file:// and http(s):// URIs (downloaded off the main thread with
// HttpURLConnection: only from 127.0.0.1, or through the JVM's http(s).proxyHost setting, never straight to
// another host), its hierarchy's placeholder until an image
// arrives, and clips to a circle when the hierarchy's rounding asks for it.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
	private GenericDraweeHierarchy mHierarchy = new GenericDraweeHierarchy();
	private final Path mClip = new Path();
	/** the last URI asked for; a download that finishes after another request is dropped */
	private Uri mUri;

	public SimpleDraweeView(Context context) {
		super(context);
	}

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GenericDraweeHierarchy getHierarchy() {
		return mHierarchy;
	}

	public void setHierarchy(GenericDraweeHierarchy hierarchy) {
		mHierarchy = hierarchy;
		if (hierarchy.getPlaceholderImage() != null) {
			setImageDrawable(hierarchy.getPlaceholderImage());
		}
		invalidate();
	}

	@Override
	public void setImageURI(final Uri uri) {
		mUri = uri;
		if (uri == null) {
			setImageDrawable(mHierarchy.getPlaceholderImage());
		} else if ("res".equals(uri.getScheme())) {
			// A non-numeric resource id throws here, unlike Fresco, which reports a load failure.
			setImageResource(Integer.parseInt(uri.getLastPathSegment()));
		} else if ("file".equals(uri.getScheme())) {
			// The file is decoded on the calling thread, unlike Fresco, which loads every image
			// off the main thread.
			setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
		} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			setImageDrawable(mHierarchy.getPlaceholderImage());
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = download(uri);
					post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && uri.equals(mUri)) {
								setImageBitmap(bitmap);
							}
						}
					});
				}
			}, "SimpleDraweeView").start();
		} else {
			super.setImageURI(uri);
		}
	}

	private static Bitmap download(Uri uri) {
		if (!"127.0.0.1".equals(uri.getHost()) && System.getProperty(uri.getScheme() + ".proxyHost") == null) {
			return null;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				InputStream in = connection.getInputStream();
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mHierarchy.getRoundingParams() != null && mHierarchy.getRoundingParams().getRoundAsCircle()) {
			mClip.reset();
			mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
			canvas.clipPath(mClip);
		}
		super.onDraw(canvas);
	}
}
