/*
 * Renders Anchornav, Barcode, Barcodescanner, Dropupload and Signature on a SimpleHost. It checks
 * which properties each one writes, the smart updates later setters send, the rules enforced by
 * setters and at render, and the events built from client requests and uploads. The shared events
 * list collects whatever a test's listeners receive, in arrival order.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zkmax.zul.event.DetectEvent;

/** Anchornav, Barcode, Barcodescanner, Dropupload and Signature on a page, rendered and sent client requests. */
class ComponentsTest {
	private final SimpleHost host = new SimpleHost();
	private final List<Event> events = new ArrayList<>();

	@AfterEach
	void close() {
		host.close();
	}

	@Test
	void anchornavAndBarcodeRenderOnlyWhatDiffers() {
		final Anchornav nav = new Anchornav();
		nav.setPositionFixed(false);
		Map<String, Object> out = host.render(nav);
		// Anchornav writes its name even when it is empty, and positionFixed when set to false.
		assertEquals("", out.get("name"));
		assertEquals(false, out.get("positionFixed"));
		nav.setName("top");
		// After the first render, changing the name sends only that property.
		assertEquals(Map.of("name", "top"), host.smartUpdates(nav));

		final Barcode bc = new Barcode();
		bc.setValue("42");
		out = host.render(bc);
		assertEquals("42", out.get("value"));
		// Type, fontSize and displayValue are left out while they keep their defaults.
		assertFalse(out.containsKey("type") || out.containsKey("fontSize") || out.containsKey("displayValue"));
		bc.setType("QR");
		assertEquals(Map.of("type", "QR"), host.smartUpdates(bc));
	}

	@Test
	void barcodescannerDetects() {
		final Barcodescanner bs = new Barcodescanner();
		bs.setEnable(false);
		bs.setConstraintsString("{\"facingMode\":\"user\",\"width\":640}");
		final Map<String, Object> out = host.render(bs);
		assertEquals(false, out.get("enable"));
		// The constraints are rendered as a parsed map, while getConstraintsString returns the
		// text exactly as it was set.
		assertEquals(Map.of("facingMode", "user", "width", 640), out.get("constraints"));
		assertEquals("{\"facingMode\":\"user\",\"width\":640}", bs.getConstraintsString());

		bs.addEventListener("onDetect", events::add);
		// The request's data map becomes the DetectEvent's data, and the scanner is its target.
		host.request(bs, "onDetect", Map.of("result", "4006381333931", "type", "ean"));
		final DetectEvent evt = (DetectEvent) events.get(0);
		assertEquals("4006381333931", evt.getData().get("result"));
		assertSame(bs, evt.getTarget());
	}

	@Test
	void barcodescannerRules() {
		final Barcodescanner bs = new Barcodescanner();
		// The setters refuse a buffer size of 0 and an error acceptance of 1.5 at once.
		assertThrows(UiException.class, () -> bs.setConsistencyBufferSize(0));
		assertThrows(UiException.class, () -> bs.setErrorAcceptance(1.5));
		bs.setConsistencyBufferSize(2); // any order before the first render...
		// A buffer of 2 with the threshold left at its default fails only when rendered. Setting
		// the threshold to 2 lets the render pass.
		assertThrows(UiException.class, () -> host.render(bs)); // ...but checked there
		bs.setConsistencyThreshold(2);
		host.render(bs);
		// After the first render the setters check the pair themselves: a threshold of 3 over a
		// buffer of 2, or a buffer of 1 under a threshold of 2, is refused.
		assertThrows(UiException.class, () -> bs.setConsistencyThreshold(3));
		assertThrows(UiException.class, () -> bs.setConsistencyBufferSize(1));
	}

	@Test
	void dropuploadUploads() {
		host.getWebApp().getConfiguration().setMaxUploadSize(2048);
		final Dropupload du = new Dropupload();
		du.setMaxFileCount(3);
		final Map<String, Object> out = host.render(du);
		assertEquals(2048, out.get("maxsize")); // the webapp limit when unset
		assertEquals(3, out.get("maxFileCount"));
		// A negative maxsize is stored as -1, both in the org.zkoss.zk.upload.maxsize attribute
		// and in the smart update.
		du.setMaxsize(-5);
		assertEquals(-1, du.getAttribute("org.zkoss.zk.upload.maxsize"));
		assertEquals(-1, host.smartUpdates(du).get("maxsize"));

		du.addEventListener("onUpload", events::add);
		du.addEventListener("onMaxFileCountExceed", events::add);
		final AMedia a = new AMedia("a.txt", "txt", "text/plain", "A"), b = new AMedia("b.txt", "txt", "text/plain", "B");
		// Two files in one upload arrive as one UploadEvent whose medias keep their order.
		host.upload(du, "onUpload", null, a, b);
		host.request(du, "onMaxFileCountExceed", Map.of("filesCount", 5));
		assertArrayEquals(new Object[] {a, b}, ((UploadEvent) events.get(0)).getMedias());
		assertEquals(5, events.get(1).getData());
	}

	@Test
	void signatureSavesAndClears() {
		final Signature sig = new Signature();
		sig.setPenSize(3);
		sig.setToolbarVisible(false);
		final Map<String, Object> out = host.render(sig);
		assertEquals(3, out.get("penSize"));
		assertEquals(false, out.get("toolbarVisible"));
		// Signature refuses any child component.
		assertThrows(UiException.class, () -> sig.appendChild(new Barcode()));

		sig.save();
		final AuResponse r = host.responses().get(0);
		assertTrue(r instanceof AuInvoke);
		// save() queues an AuInvoke whose raw data is only the uuid and the function name, with no
		// arguments.
		assertArrayEquals(new Object[] {sig.getUuid(), "save"}, r.getRawData());

		sig.addEventListener("onSave", events::add);
		sig.addEventListener("onClear", events::add);
		final AMedia png = new AMedia("signature.png", "png", "image/png", new byte[] {1, 2});
		host.upload(sig, "onSave", null, png);
		host.request(sig, "onClear", null);
		assertSame(png, ((UploadEvent) events.get(0)).getMedia());
		assertEquals("onClear", events.get(1).getName());
	}
}
