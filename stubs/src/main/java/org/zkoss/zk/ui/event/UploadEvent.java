/* Stand-in for the host framework's org.zkoss.zk.ui.event.UploadEvent: files uploaded to a component. The upload
 * itself leaves the files on the desktop under uploadKey(component); the request that follows takes them. */
package org.zkoss.zk.ui.event;

import java.util.List;

import org.zkoss.util.media.Media;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;

public class UploadEvent extends Event {
	private final Media[] _meds;

	public UploadEvent(String name, Component target, Media[] meds) {
		super(name, target, meds);
		_meds = meds;
	}

	/** The desktop attribute where the files uploaded to comp wait (a List of Media). */
	public static String uploadKey(Component comp) {
		return UploadEvent.class.getName() + ":" + comp.getUuid();
	}

	/** The event of the request that follows an upload to comp: takes the files left for comp (none: no media). */
	@SuppressWarnings("unchecked")
	public static UploadEvent getUploadEvent(String name, Component comp, AuRequest request) {
		final Desktop desktop = comp.getDesktop() != null ? comp.getDesktop() : request.getDesktop();
		final List<Media> meds = desktop != null ? (List<Media>) desktop.removeAttribute(uploadKey(comp)) : null;
		return new UploadEvent(name, comp, meds != null && !meds.isEmpty() ? meds.toArray(new Media[0]) : null);
	}

	/** The first file, or null. */
	public Media getMedia() {
		return _meds != null ? _meds[0] : null;
	}

	/** The files, or null. */
	public Media[] getMedias() {
		return _meds;
	}
}
