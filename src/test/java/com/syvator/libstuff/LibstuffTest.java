package com.syvator.libstuff;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvator.libstuff.annotation.Endpoint;
import com.syvator.libstuff.annotation.TypeAdapters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

/** ApiBuilder and the JSON adapters. */
@RunWith(RobolectricTestRunner.class)
public class LibstuffTest {
	@Endpoint("http://campus.example/api")
	@TypeAdapters(CommentItem.class)
	interface WithAdapters {}

	interface NoEndpoint {}

	@Endpoint("http://campus.example/api")
	@TypeAdapters(SpinnerItem.class)
	interface AdapterMissing {}

	@Test
	public void apiBuilderCachesProxiesAndRefusesIncompleteInterfaces() {
		assertSame(ApiBuilder.createApi(WithAdapters.class), ApiBuilder.createApi(WithAdapters.class));
		assertThrows(IllegalArgumentException.class, () -> ApiBuilder.createApi(NoEndpoint.class));
		assertThrows(IllegalArgumentException.class, () -> ApiBuilder.createApi(AdapterMissing.class));
	}

	@Test
	public void commentItemReadsItsArrayWithDateInMilliseconds() {
		Gson gson = new GsonBuilder().registerTypeAdapter(CommentItem.class, new CommentItem.TypeAdapter()).create();
		CommentItem item = gson.fromJson("[7, \"hola\", 3, 1400000000, -1, \"Ana\", 5, 2]", CommentItem.class);
		assertEquals(7, item.m_id);
		assertEquals("hola", item.m_content);
		assertEquals(3, item.m_score);
		assertEquals(1400000000000L, item.m_date);
		assertEquals(-1, item.m_vote);
		assertEquals("Ana", item.m_displayName);
		assertEquals(5, item.m_replyTo);
		assertEquals(2, item.m_replyCount);
		assertThrows(RuntimeException.class, () -> gson.fromJson("[7, \"hola\", 3]", CommentItem.class));
	}

	@Test
	public void reportItemReadsLongitudeFirst() {
		Gson gson = new GsonBuilder().registerTypeAdapter(ReportItem.class, new ReportItem.TypeAdapter()).create();
		ReportItem item = gson.fromJson("[-73.05, -36.82, 4]", ReportItem.class);
		assertEquals(-73.05, item.m_lng, 0);
		assertEquals(-36.82, item.m_lat, 0);
		assertEquals(4, item.m_value);
	}
}
