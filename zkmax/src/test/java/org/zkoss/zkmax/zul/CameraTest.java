/*
 * Drives a Camera on a SimpleHost and checks four things: what it renders at first, the client
 * calls its methods queue, the recording state reported back through onStateChange, and the events
 * built from upload and error requests. The static invoked helper turns the host's queued
 * responses into lists of a function name plus its arguments. CropperTest reuses it.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.image.Images;
import org.zkoss.util.media.AMedia;
import org.zkoss.util.media.Media;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.event.DOMExceptionEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.impl.SimpleHost;

/** Camera on a page: commands to the client, the state the client reports, uploads and errors. */
class CameraTest {
	private final SimpleHost host = new SimpleHost();

	@AfterEach
	void close() {
		host.close();
	}

	/** The client functions invoked in the active execution, with their arguments. */
	static List<List<Object>> invoked(SimpleHost host) {
		final List<List<Object>> l = new ArrayList<>();
		for (AuResponse r : host.responses()) {
			final Object[] d = r.getRawData();
			l.add(Arrays.asList(d).subList(1, d.length));
		}
		return l;
	}

	@Test
	void recordsAsTheClientReports() {
		// The camera sets no maxsize of its own, so the webapp's upload limit of 5120 shows both
		// in the render output and in getMaxsize.
		host.getWebApp().getConfiguration().setMaxUploadSize(5120);
		final Camera cam = new Camera();
		cam.setConstraintsString("{\"facingMode\":\"user\"}");
		cam.setLengthLimit(30);
		final Map<String, Object> out = host.render(cam);
		assertEquals(5120, out.get("maxsize"));
		assertEquals(5120, cam.getMaxsize());
		// The constraints string is rendered as a parsed map, not as the JSON text.
		assertEquals(Map.of("facingMode", "user"), out.get("constraints"));
		assertEquals(30, out.get("lengthLimit"));

		cam.start();
		cam.start(500.0); // a second start replaces the first one not yet sent
		cam.snapshot();
		cam.snapshot(200.0);
		// snapshot() goes out with no argument, while snapshot(200.0) carries its number.
		assertEquals(List.of(List.of("start", 500.0), List.of("snapshot"), List.of("snapshot", 200.0)), invoked(host));

		// The recording flags follow the state the client reports here, not the commands sent
		// earlier.
		host.request(cam, "onStateChange", Map.of("state", Camera.START));
		assertTrue(cam.isRecording());
		// The camera is already recording, so start() and setRecording(true) queue nothing and
		// only pause is sent. Calls queued before the request above no longer appear, so each
		// request starts a fresh list of responses.
		cam.start();
		cam.setRecording(true);
		cam.pause();
		assertEquals(List.of(List.of("pause")), invoked(host));

		host.request(cam, "onStateChange", Map.of("state", Camera.PAUSE));
		assertTrue(cam.isPaused());
		// From the paused state, setRecording(true) goes to the client as resume.
		cam.setRecording(true);
		cam.requestCamera();
		cam.stopStreaming();
		assertEquals(List.of(List.of("resume"), List.of("requestCamera"), List.of("stopStreaming")), invoked(host));
		host.request(cam, "onStateChange", Map.of("state", Camera.STOP));
		assertTrue(cam.isStopped());
	}

	@Test
	void uploadsAndClientReports() throws Exception {
		final Camera cam = host.attach(new Camera());
		final List<Event> events = new ArrayList<>();
		// The listener appends events in the order of the requests below, so events.get(i) matches
		// the i-th request.
		for (String e : List.of("onSnapshotUpload", "onVideoUpload", "onMaxsizeExceed", "onLengthLimitExceed", "onCameraUnavailable"))
			cam.addEventListener(e, events::add);
		final Media photo = Images.encode("snap.png", new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB));
		final Media clip = new AMedia("rec.webm", "webm", "video/webm", new byte[] {1, 2, 3});
		host.upload(cam, "onSnapshotUpload", null, photo);
		host.upload(cam, "onVideoUpload", null, clip);
		host.request(cam, "onMaxsizeExceed", Map.of("dataSize", 9000));
		host.request(cam, "onLengthLimitExceed", null);
		host.request(cam, "onCameraUnavailable", Map.of("name", "NotAllowedError", "message", "denied"));

		assertSame(photo, ((UploadEvent) events.get(0)).getMedia());
		assertSame(clip, ((UploadEvent) events.get(1)).getMedia());
		// onMaxsizeExceed carries the reported dataSize, 9000, as its event data.
		assertEquals(9000, events.get(2).getData());
		assertEquals("onLengthLimitExceed", events.get(3).getName());
		// onCameraUnavailable arrives as a DOMExceptionEvent, with the reported name and message
		// exposed through their own getters.
		final DOMExceptionEvent err = (DOMExceptionEvent) events.get(4);
		assertEquals("NotAllowedError", err.getErrorName());
		assertEquals("denied", err.getErrorMessage());
	}
}
