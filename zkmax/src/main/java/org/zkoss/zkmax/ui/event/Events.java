package org.zkoss.zkmax.ui.event;

/**
 * Event names used by zkmax components; each value is the string the client sends, so changing one
 * breaks the matching client code.
 */
public class Events {
	public static final String ON_PORTAL_MOVE = "onPortalMove";
	public static final String ON_PORTAL_DROP = "onPortalDrop";

	/** An event used to notify the server that user saves
	 * the data.
	 * It is sent when the client finishes saving editing texts.
	 */
	public static final String ON_SAVE = "onSave";

	/** An event used to notify the server that user clears
	 * the data.
	 * It is sent when the client clears editing texts.
	 */
	public static final String ON_CLEAR = "onClear";

	/**
	 * Fired when a sub-model selection changes.
	 */
	public static final String ON_SELECT_SUBMODEL = "onSelectSubModel";

	// menuitem
	public static final String ON_ITEM_CLICK = "onItemClick";

	// event for ExactCaptcha
	public static final String ON_DETECT = "onDetect";

	/**
	 * Fired when more files are chosen than the upload limit allows.
	 */
	public static final String ON_MAX_FILE_COUNT_EXCEED = "onMaxFileCountExceed";

	// Camera, Snapshot, Video
	public static final String ON_CROP = "onCrop"; // the image from zk.Cam has been cropped, this event indicates the cropping is success or fail
	public static final String ON_VIDEO_UPLOAD = "onVideoUpload"; // video is uploaded, this event tells the result to server
	public static final String ON_SNAPSHOT_UPLOAD = "onSnapshotUpload"; // snapshot is uploaded, this event tells the result to server
	public static final String ON_MAXSIZE_EXCEED = "onMaxsizeExceed"; // for any file exceed the maximal allowed size, this event will be fired for developers to handle how to deal with it
	/**
	 * Fired when input exceeds the allowed length.
	 */
	public static final String ON_LENGTH_LIMIT_EXCEED = "onLengthLimitExceed";
	/**
	 * Fired when the client cannot access a camera.
	 */
	public static final String ON_CAMERA_UNAVAILABLE = "onCameraUnavailable";

	// Virtual Scroll
	public static final String ON_SCROLL_Y = "onScrollY";

	/**
	 * Horizontal counterpart of ON_SCROLL_Y for virtual scrolling.
	 */
	public static final String ON_SCROLL_X = "onScrollX";

	// Grid charts
	public static final String ON_ADJUST_ROWS = "onAdjustRows";
	/**
	 * Grid-chart counterpart of ON_ADJUST_ROWS for columns.
	 */
	public static final String ON_ADJUST_COLS = "onAdjustCols";
	public static final String ON_CELL_CLICK = "onCellClick";

	// partial update model supported & transfer data between server and client
	public static final String ON_ADJUST_FROZEN_COLS = "onAdjustFrozenCols";
	/**
	 * Carries division size data between client and server.
	 */
	public static final String ON_DIVISION_SIZE = "onDivisionSize";
}
