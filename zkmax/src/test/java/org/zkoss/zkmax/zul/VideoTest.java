/*
 * Tests Video sources and content media, playback commands sent as client calls, state reported by
 * the client, and which client attribute updates it takes. It also checks that only Track children
 * are accepted.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.Label;
import org.zkoss.zul.Track;

/** Video on a page: sources and content, playback commands, client state and client updates, children. */
class VideoTest {
	private final SimpleHost host = new SimpleHost();

	@AfterEach
	void close() {
		host.close();
	}

	/**
	 * Media that is also a org.zkoss.video.Video, with three bytes of content, so setContent takes
	 * it.
	 */
	static class Clip extends AMedia implements org.zkoss.video.Video {
		Clip() {
			super("clip.mp4", "mp4", "video/mp4", new byte[] {1, 2, 3});
		}
	}

	@Test
	void playsSourcesAndContent() {
		// A comma-separated source string is rendered as a list of sources.
		final Video v = new Video("a.mp4, b.webm");
		v.setVolume(0.5);
		Map<String, Object> out = host.render(v);
		assertEquals(List.of("a.mp4", "b.webm"), out.get("src"));
		assertEquals(0.5, out.get("volume"));

		final Clip clip = new Clip();
		v.setContent(clip);
		final String uri = ((List<?>) host.smartUpdates(v).get("src")).get(0).toString();
		// Content is served under /zkau/view with the desktop id, the component uuid and the media
		// name, and the host resolves that URI back to the clip.
		assertEquals("/zkau/view/" + host.getDesktop().getId() + "/" + v.getUuid() + "/1/clip.mp4", uri);
		assertSame(clip, host.media(uri));

		v.play();
		v.setCurrentTime(12.5);
		// play and setCurrentTime are sent in call order as setPlaying and setCurrentTime.
		assertEquals(List.of(List.of("setPlaying", Video.PLAY), List.of("setCurrentTime", 12.5)), CameraTest.invoked(host));
		assertThrows(WrongValueException.class, () -> v.setCurrentTime(-1));

		host.request(v, "onStateChange", Map.of("state", Video.PLAY));
		assertTrue(v.isPlaying());
		// The client already reported play, so setting it again sends nothing.
		v.setPlaying(true);
		assertTrue(host.responses().isEmpty());
		host.request(v, "onStateChange", Map.of("state", Video.END));
		// An END state counts as both stopped and ended.
		assertTrue(v.isStopped() && v.isEnded());
	}

	@Test
	void takesClientUpdatesItAccepts() {
		final Video v = host.attach(new Video());
		host.render(v);
		// A volume of 0 from the client makes the video muted.
		host.request(v, "setAttr", Map.of("name", "volume", "value", 0.0));
		host.request(v, "setAttr", Map.of("name", "dimBackground", "value", true));
		assertTrue(v.isMuted());
		assertTrue(v.isDimBackground());
		assertTrue(host.smartUpdates(v).isEmpty(), "not sent back to the client");
		// autoplay is not taken from the client: the request fails and the value stays false.
		assertThrows(UiException.class, () -> host.request(v, "setAttr", Map.of("name", "autoplay", "value", true)));
		assertFalse(v.isAutoplay());
	}

	@Test
	void acceptsOnlyTrackChildren() {
		final Video v = new Video();
		new Track().setParent(v);
		// A Label is refused, so the Track stays the only child.
		assertThrows(UiException.class, () -> new Label("x").setParent(v));
		assertEquals(1, v.getChildren().size());
	}
}
