package com.mivorio.dev331365.app807481;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
