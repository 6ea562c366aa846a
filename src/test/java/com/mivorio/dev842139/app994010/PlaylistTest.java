package com.mivorio.dev842139.app994010;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@org.junit.Before
	public void setUp() {
		// AudioService stays unbound: these tests are about the screen's own playlist.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
		app.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
	}

	@Test
	public void screenWithoutFeedShowsTracksFromArrays() {
		Audio551664 a = Robolectric.buildActivity(Audio551664.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = a.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("Live stream", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
	}
}
