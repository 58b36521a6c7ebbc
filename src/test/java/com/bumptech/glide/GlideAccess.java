package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;

/** Reaches Glide's package-private members for tests; its singleton would outlive Robolectric's sandbox. */
public final class GlideAccess {

	public static void tearDown() {
		Glide.tearDown();
	}

	public static DecodeFormat decodeFormat(Context context) {
		return Glide.get(context).getDecodeFormat();
	}
}
