package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zkoss.util.media.Media;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.StateChangeEvent;
import org.zkoss.zk.ui.ext.render.DynamicMedia;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.Track;
import org.zkoss.zul.ext.MediaElement;
import org.zkoss.zul.impl.Utils;
import org.zkoss.zul.impl.XulElement;

/**
 * A video element.
 */
public class Video extends XulElement implements MediaElement {
	/**
	 * Playback states reported by the client through onStateChange; END is a separate value, but
	 * isStopped treats it as stopped too.
	 */
	public static final int STOP = 0;
	public static final int PLAY = 1;
	public static final int PAUSE = 2;
	public static final int END = 3;

	private boolean _autoplay, _controls, _loop, _dimBackground, _playsinline, _clipToFit, _muted;
	private String _preload, _poster, _crossorigin;
	private double _playbackRate = 1.0, _volume = 1.0;
	private List<String> _src = new ArrayList<>();
	private org.zkoss.video.Video _content;
	private byte _playerVersion;
	/**
	 * Set only from the client's onStateChange, so play, pause and stop compare against the last
	 * reported state, not the one just requested.
	 */
	private int _currentState = STOP;

	/**
	 * callback while play state changed.
	 */
	static {
		// Registered as important, so state changes reach the server even without a listener and
		// keep _currentState current.
		addClientEvent(Video.class, "onStateChange", CE_IMPORTANT);
	}

	public Video() {
	}

	/**
	 * Constructs the video with the specified URL.
	 * @param src the location of the video element, use comma-separated strings for specifying multiple sources.
	 */
	public Video(String src) {
		setSrc(src);
	}

	/**
	 * Returns whether the media will start as soon as it is ready.
	 */
	public boolean isAutoplay() {
		return _autoplay;
	}

	/**
	 * Sets whether the media will start as soon as it is ready.
	 * Default value: 'false'
	 */
	public void setAutoplay(boolean autoplay) {
		if (_autoplay != autoplay) {
			_autoplay = autoplay;
			smartUpdate("autoplay", _autoplay);
		}
	}

	/**
	 * Returns whether display controls, such as a play/pause button and volume slider.
	 * Default value: 'false'
	 */
	public boolean isControls() {
		return _controls;
	}

	/**
	 * Sets whether to display controls, such as a play/pause button and volume slider.
	 */
	public void setControls(boolean controls) {
		if (_controls != controls) {
			_controls = controls;
			smartUpdate("controls", _controls);
		}
	}

	/**
	 * Returns whether the media will seek back to the start of the media upon reaching the end.
	 * Default value: 'false'
	 */
	public boolean isLoop() {
		return _loop;
	}

	/**
	 * Sets whether the media will seek back to the start of the media upon reaching the end.
	 */
	public void setLoop(boolean loop) {
		if (_loop != loop) {
			_loop = loop;
			smartUpdate("loop", _loop);
		}
	}

	/**
	 * Returns whether the dim background when user control pop up.
	 * Default value: 'false'
	 */
	public boolean isDimBackground() {
		return _dimBackground;
	}

	/**
	 * Sets whether to dim background when user control pop up.
	 */
	public void setDimBackground(boolean dimBackground) {
		if (_dimBackground != dimBackground) {
			_dimBackground = dimBackground;
			smartUpdate("dimBackground", _dimBackground);
		}
	}

	/**
	 * Returns the media preloading behaviour.
	 * Available values: "auto", "metadata", "none".
	 */
	public String getPreload() {
		return _preload;
	}

	/**
	 * Sets the media preloading behaviour.
	 * Available values: "auto", "metadata", "none".
	 */
	public void setPreload(String preload) {
		// Any value other than "none" or "metadata", including null, becomes "auto", so the getter
		// returns null only before the first call.
		if ("none".equalsIgnoreCase(preload)) {
			preload = "none";
		} else if ("metadata".equalsIgnoreCase(preload)) {
			preload = "metadata";
		} else {
			preload = "auto";
		}
		if (!Objects.equals(preload, _preload)) {
			_preload = preload;
			smartUpdate("preload", _preload);
		}
	}

	/**
	 * Gets a poster image which will be displayed until the user plays or seeks.
	 */
	public String getPoster() {
		return _poster;
	}

	/**
	 * Sets a poster image which will be displayed until the user plays or seeks.
	 */
	public void setPoster(String poster) {
		// A null poster is ignored, so once set the poster cannot be cleared through this setter.
		if (poster != null && !poster.equals(_poster)) {
			_poster = poster;
			smartUpdate("poster", _poster);
		}
	}

	/**
	 * Returns a list of location.
	 */
	public List<String> getSrc() {
		return _src;
	}

	/**
	 * Sets a of comma-separated strings which identifies location of the video element specified.
	 * <p>It supports multiple video files, check out <a href="https://developer.mozilla.org/en-US/docs/Web/HTML/Supported_media_formats">Supported media formats</a> for further information.</p>
	 *
	 * @param src the comma-separated strings of media. if there is a content associated, calling this method will clear the content.
	 */
	public void setSrc(String src) {
		// A null source is ignored; use setContent(null) or setSrcList to clear.
		if (src == null) return;

		// Splitting on commas breaks data URIs that contain commas; setSrcList takes such entries
		// unsplit.
		final String[] split = src.split(",");
		final List<String> list = new ArrayList<>(split.length);
		for (String s : split) {
			list.add(s.trim());
		}
		// Even when the list is equal, an existing content forces the update so the content is
		// dropped in favour of the sources.
		if (_content != null || !Objects.equals(_src, list)) {
			_content = null; // clear reference
			setSrcList(list);
		}
	}

	/**
	 * Set the list to be the _src array, use this method when you aware the string included comma like SVG data uris.<br/>
	 * For example,<br/>
	 *
	 * <pre><code>
	 *     Video v = new Video();
	 *     List&#60;String&#62; myList = new ArrayList()
	 *     myList.add("data:image/svg+xml,%3Csvg%20xmlns%3D%22http%3A%2F%2Fwww.w3.org%2F2000%2Fsvg%22%20viewBox%3D%220%200%201000%201000%22%2F%3E");
	 *     v.setSrcList(myList);
	 *     v.setParent(comp);
	 * </code></pre>
	 *
	 * @param src list of media.
	 */
	public void setSrcList(List<String> src) {
		if (!Objects.equals(_src, src)) {
			// The caller's list is kept as given, not copied, so later changes to it bypass
			// smartUpdate.
			_src = src;
			// The value is deferred so URL encoding happens when the update is sent, using the
			// desktop at that time.
			smartUpdate("src", new EncodedSrc());
		}
	}

	/**
	 * Returns how the element handles cross-origin requests.
	 * Available values: "anonymous", "use-credentials".
	 */
	public String getCrossorigin() {
		return _crossorigin;
	}

	/**
	 * Sets how the element handles cross-origin requests.
	 * Available values: "anonymous", "use-credentials".
	 */
	public void setCrossorigin(String crossorigin) {
		if ("use-credentials".equalsIgnoreCase(crossorigin)) {
			crossorigin = "use-credentials";
		} else {
			crossorigin = "anonymous";
		}

		if (!Objects.equals(_crossorigin, crossorigin)) {
			_crossorigin = crossorigin;
			smartUpdate("crossorigin", _crossorigin);
		}
	}

	/**
	 * Returns whether enables inline playback in the browser viewport.
	 * Applies to mobile browsers.
	 * Default value: 'false'
	 */
	public boolean isPlaysinline() {
		return _playsinline;
	}

	/**
	 * Sets whether to enable inline playback in the browser viewport.
	 * Applies to mobile browsers.
	 */
	public void setPlaysinline(boolean playsinline) {
		if (_playsinline != playsinline) {
			_playsinline = playsinline;
			smartUpdate("playsinline", _playsinline);
		}
	}

	/**
	 * Returns a number that represents the speed at which the media is played.
	 * Default value: 1.0
	 */
	public double getPlaybackRate() {
		return _playbackRate;
	}

	/**
	 * Sets a number that represents the speed at which the media is played.
	 */
	public void setPlaybackRate(double playbackRate) {
		if (_playbackRate != playbackRate) {
			_playbackRate = playbackRate;
			smartUpdate("playbackRate", _playbackRate);
		}
	}

	/**
	 * Returns whether to clip the widget to auto fit the viewport.
	 * Default value: 'false'
	 */
	public boolean isClipToFit() {
		return _clipToFit;
	}

	/**
	 * Sets whether to clip the widget to auto fit the viewport.
	 */
	public void setClipToFit(boolean clipToFit) {
		if (_clipToFit != clipToFit) {
			_clipToFit = clipToFit;
			smartUpdate("clipToFit", _clipToFit);
		}
	}

	/**
	 * Returns whether the video element is muted.
	 * Default value: false
	 *
	 * @return true if it is muted.
	 */
	public boolean isMuted() {
		// A volume of exactly 0.0 also counts as muted, even when _muted is false.
		return _muted || _volume == 0.0;
	}

	/**
	 * Sets whether the video element is mute.
	 */
	public void setMuted(boolean muted) {
		if (_muted != muted) {
			_muted = muted;
			smartUpdate("muted", _muted);
		}
	}

	/**
	 * Sets the playing or pausing state.
	 *
	 * @param playing start playing video if true, otherwise, pause it.
	 */
	public void setPlaying(boolean playing) {
		if (playing) {
			play();
		} else {
			pause();
		}
	}

	/**
	 * Sets the current playback time position in seconds.
	 *
	 * @param currentTime position of video record.
	 */
	public void setCurrentTime(double currentTime) {
		if (currentTime < 0) {
			throw new WrongValueException("currentTime can not be negative.");
		}
		response(null, new AuInvoke(this, "setCurrentTime", currentTime));
	}

	/**
	 * Returns volume of this video.
	 *
	 * @return a floating point that ranges from 0.0 to 1.0.
	 */
	public double getVolume() {
		return _volume;
	}

	/**
	 * Sets volume of this video.
	 *
	 * @param volume a floating point that ranges from 0.0 to 1.0.
	 */
	public void setVolume(double volume) {
		// The range check runs only when the value changes, so setting the current value again
		// never throws.
		if (_volume != volume) {
			if (volume < 0 || volume > 1) {
				throw new WrongValueException("the value of volume must between 0 and 1.");
			} else {
				_volume = volume;
				smartUpdate("volume", _volume);
			}
		}
	}

	/**
	 * Returns the content of this video.
	 */
	public org.zkoss.video.Video getContent() {
		return _content;
	}

	/**
	 * Sets the content of this video directly.
	 * <p>The video content is the data of the video.
	 * If specified, {@link #getSrc} is ignored.
	 *
	 * @param content the video content
	 */
	public void setContent(org.zkoss.video.Video content) {
		// Runs whenever sources exist, so switching from sources to content always clears _src and
		// pushes an update.
		if (_src != null || content != _content) {
			_content = content;
			_src = null;
			if (_content != null) {
				// Bumping the version changes the dynamic media URL, so the browser fetches the
				// new content instead of a cached one; the byte wraps after 256 changes.
				++_playerVersion;
			}
			smartUpdate("src", new EncodedSrc());
		}
	}

	private List<String> getEncodedSrc() {
		final Desktop dt = getDesktop();
		List<String> list = new ArrayList<>();
		// Content wins over sources; with no desktop yet the list stays empty and the sources are
		// encoded on a later render.
		if (_content != null) {
			list.add(getPlayerSrc());
		} else if (dt != null && _src != null) {
			for (String src : _src) {
				list.add(dt.getExecution().encodeURL(src));
			}
		}
		return list;
	}

	private String getPlayerSrc() {
		return Utils.getDynamicMediaURI(this, _playerVersion, _content.getName(), _content.getFormat());
	}

	public void play() {
		if (_currentState != PLAY) {
			// Only asks the client to play; _currentState changes when the client reports back
			// through onStateChange.
			response(null, new AuInvoke(this, "setPlaying", PLAY));
		}
	}

	public void pause() {
		if (_currentState != PAUSE) {
			response(null, new AuInvoke(this, "setPlaying", PAUSE));
		}
	}

	public void stop() {
		if (_currentState != STOP) {
			response(null, new AuInvoke(this, "setPlaying", STOP));
		}
	}

	public boolean isPlaying() {
		return _currentState == PLAY;
	}

	public boolean isPaused() {
		return _currentState == PAUSE;
	}

	public boolean isStopped() {
		return _currentState == STOP || _currentState == END;
	}

	public boolean isEnded() {
		return _currentState == END;
	}

	/**
	 * Renders the HTML properties of the video.
	 */
	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		// Must run after the superclass properties and before this component's own properties are
		// rendered.
		org.zkoss.zkex.rt.Runtime.init(this);

		render(renderer, "src", getEncodedSrc());
		render(renderer, "autoplay", _autoplay);
		render(renderer, "controls", _controls);
		render(renderer, "loop", _loop);
		render(renderer, "dimBackground", _dimBackground);
		render(renderer, "preload", _preload);
		render(renderer, "poster", _poster);
		render(renderer, "crossorigin", _crossorigin);
		render(renderer, "playsinline", _playsinline);
		render(renderer, "muted", _muted);
		render(renderer, "clipToFit", _clipToFit);
		// Default values of 1.0 are not rendered, so the client keeps its own default.
		if (_playbackRate != 1.0) {
			render(renderer, "playbackRate", _playbackRate);
		}
		if (_volume != 1.0) {
			render(renderer, "volume", _volume);
		}
	}

	@Override
	public void beforeChildAdded(Component child, Component insertBefore) {
		// Only Track children are accepted; anything else fails before being attached.
		if (!(child instanceof Track)) {
			throw new UiException("Unsupported child for video: " + child);
		}
		super.beforeChildAdded(child, insertBefore);
	}

	@Override
	public Object getExtraCtrl() {
		return new ExtraCtrl();
	}

	/**
	 * ExtraCtrl used to add getMedia() for components having <em>content</em> property
	 */
	protected class ExtraCtrl extends HtmlBasedComponent.ExtraCtrl implements DynamicMedia {
		/**
		 * Path info is ignored; the current content is returned whatever version the URL carried,
		 * and null if sources are used.
		 */
		public Media getMedia(String pathInfo) {
			return _content;
		}
	}

	private class EncodedSrc implements DeferredValue {
		@Override
		public Object getValue() {
			return getEncodedSrc();
		}
	}

	@Override
	protected void updateByClient(String name, Object value) {
		// Client-side changes are stored without smartUpdate so they are not echoed back; volume
		// is taken as sent, without the 0 to 1 check of setVolume.
		if ("dimBackground".equals(name) && (value instanceof Boolean)) {
			_dimBackground = (Boolean) value;
		} else if ("muted".equals(name) && (value instanceof Boolean)) {
			_muted = (Boolean) value;
		} else if ("volume".equals(name) && (value instanceof Number)) {
			_volume = ((Number) value).doubleValue();
		} else {
			super.updateByClient(name, value);
		}
	}

	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if ("onStateChange".equals(cmd)) {
			final StateChangeEvent stateChangeEvent = StateChangeEvent.getStateChangeEvent(request);
			// Records the state before posting, so listeners of the event already see the new
			// state via isPlaying and the like.
			_currentState = stateChangeEvent.getState();
			Events.postEvent(stateChangeEvent);
		} else {
			super.service(request, everError);
		}
	}
}
