/*
 * Checks Cropper on a SimpleHost: its image content is served through a view URI, moving and
 * resizing the area produces smart updates, crop and cancel send calls to the client, and
 * onChange, onChanging, onCrop and onCancel requests come back. drawn builds a 40×30 RGB image
 * with a red circle. It serves as the content and as the source of the cropped upload.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.image.AImage;
import org.zkoss.image.Images;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.impl.SimpleHost;

/** Cropper on a page: image content served, area moved and resized, crop and cancel, client reports. */
class CropperTest {
	private final SimpleHost host = new SimpleHost();

	@AfterEach
	void close() {
		host.close();
	}

	static BufferedImage drawn() {
		final BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillOval(5, 5, 20, 20);
		g.dispose();
		return img;
	}

	@Test
	void cropsDrawnImage() throws Exception {
		final Cropper cr = new Cropper();
		cr.setContent(drawn());
		cr.setAspectRatio(1.5);
		final String uri = (String) host.render(cr).get("src");
		// The src is a view URI under the desktop id and the component's uuid. host.media reads
		// the served image back, still 40 pixels wide.
		assertEquals("/zkau/view/" + host.getDesktop().getId() + "/" + cr.getUuid() + "/1/c/a.png", uri);
		assertEquals(40, ((AImage) host.media(uri)).getWidth());

		cr.resize(10, 5);
		cr.moveTo(3, 4);
		cr.move(-3, 0);
		// The moves add up: moveTo(3, 4) then move(-3, 0) gives x 0 and y 4. The size 10×5 from
		// resize goes out in the same update.
		assertEquals(Map.of("w", 10, "h", 5, "x", 0, "y", 4), host.smartUpdates(cr));
		// A negative height is refused, and the width stays at 10.
		assertThrows(WrongValueException.class, () -> cr.resizeTo(20, -1));
		assertEquals(10, cr.getW());
		cr.crop();
		assertEquals(List.of(List.of("_crop")), CameraTest.invoked(host));

		final List<Event> events = new ArrayList<>();
		cr.addEventListener("onCrop", events::add);
		// This upload stands in for the client's crop of the 10×5 area at (0, 4) set above.
		final AImage cropped = Images.encode("crop.png", drawn().getSubimage(0, 4, 10, 5));
		host.upload(cr, "onCrop", null, cropped);
		assertSame(cropped, cr.getCroppedImage());
		assertEquals(1, events.size());
	}

	@Test
	void clientReportsAreaAndCancel() {
		final Cropper cr = new Cropper();
		host.render(cr);
		host.request(cr, "onChange", Map.of("x", 1, "y", 2, "w", 30, "h", 20));
		// onChanging may carry only some fields. Here only x changes, and y, w and h keep the
		// values from onChange.
		host.request(cr, "onChanging", Map.of("x", 5));
		assertEquals(List.of(5, 2, 30, 20), List.of(cr.getX(), cr.getY(), cr.getW(), cr.getH()));
		// Area values reported by the client are not sent back to it.
		assertTrue(host.smartUpdates(cr).isEmpty());

		cr.cancel();
		// cancel resets the width and height to 0.
		assertEquals(0, cr.getW() + cr.getH());
		assertTrue(host.smartUpdates(cr).isEmpty(), "the client cancels itself");
		assertEquals(List.of(List.of("_cancel")), CameraTest.invoked(host));
		final List<Event> events = new ArrayList<>();
		cr.addEventListener("onCancel", events::add);
		host.request(cr, "onCancel", Map.of("x", 0));
		// A single onCancel event arrives, and y stays at 2.
		assertEquals(List.of(0, 2), List.of(events.size() - 1, cr.getY()));
	}
}
