package org.zkoss.zkmax.zul;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * GoldenLayout is an event-driven docking layout manager.
 *
 * <p>
 * Layout configuration, <code>areas</code>, is represented as a string
 * matrix which represents its relative location of rows and columns (see
 * {@link #setAreas(String)}). The area names is referencing by a {@link GoldenPanel}.
 * One area might be refered by multiple {@link GoldenPanel}s.
 */
public class GoldenLayout extends XulElement {

	/**
	 * One shared Gson instance serializes the areas matrix for every layout. A single instance is
	 * enough because it is only used for toJson on plain lists.
	 */
	private static final Gson GSON = new Gson();

	private static final String ON_MATRIX_UPDATE = "onMatrixUpdate";
	static {
		// CE_DUPLICATE_IGNORE keeps only the latest queued matrix update, so the server never
		// replays stale intermediate layouts. CE_IMPORTANT makes the event reach the server even
		// when no listener is registered.
		addClientEvent(GoldenLayout.class, ON_MATRIX_UPDATE, CE_IMPORTANT|CE_DUPLICATE_IGNORE);
	}
	private String _areas; //areas user setting
	private List<List<String>> _areasMatrix = new ArrayList<List<String>>(); 
	private String _orient = "vertical";
	private Set<String> _areasNames = new HashSet<String>(4);
	private String _config;

	public static final String REGION_NORTH = "north";
	public static final String REGION_SOUTH = "south";
	public static final String REGION_EAST = "east";
	public static final String REGION_WEST = "west";
	public static final String REGION_STACK = "stack";
	public static final String TARGET_ROOT = "$root";
	private List<String> _regions
			= new ArrayList<String>(
			Arrays.asList(REGION_NORTH, REGION_SOUTH, REGION_EAST, REGION_WEST, REGION_STACK));//sequence no matter

	/**
	 * Returns the areas for this layout.
	 *
	 * <p>If two columns, each column starting with "a" and "b" respectively, and
	 * have two rows in "a" but only one in "b"
	 * - "abbbb" means every column has at least one area with the same name.
	 * - "aaaab" means the extra row is in "a".
	 *
	 * <p>There is no default value.
	 *
	 * <table style="border-collapse:collapse;border: 1px black solid"><caption style="background-color:#D7E4EB">Areas Example</caption>
	 * <tr><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">a</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">b</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">b</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">b</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">b</td></tr>
	 * <tr><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">a</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="2"> row 2</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="2"> row 2</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">b</td><td width="100px" style="border: 1px black solid" colspan="1" rowspan="1">b</td></tr>
	 * </table>
	 *
	 * @return the areas for this layout.
	 */
	public String getAreas() {
		return _areas;
	}

	/**
	 * Sets the areas structure.
	 * @param areas
	 */
	public void setAreas(String areas) {
		// "$root" is the value of TARGET_ROOT. An area with that name would be indistinguishable
		// from a drop onto the root in updateInitialMatrix and movePanel.
		if (areas != null && Arrays.asList(areas.trim().split("\\s+")).contains(TARGET_ROOT))
			throw new UiException("$root is a preserved area name.");
		// The matrix is parsed once and appended to, never cleared. A later call would stack new
		// rows onto the old ones, so it is refused after the first render.
		if (isInitialized())
			throw new UiException("Setting areas template is only supported on initial rendering.");
		this._areas = areas;
		parseAreasMatrix();
	}

	/**
	 * Returns layout orient
	 * @return layout orient
	 * @see #setOrient(String)
	 */
	public String getOrient() {
		return this._orient;
	}

	/**
	 * Sets layout orient
	 * <i>Area</i> is a 2-dimensional space to decorate cells while affected by orient
	 * <pre>
	 *  <i>area</i>                            orient 
	 *  ------------------------------        -------------------------------
	 *   | cell-1-1 | cell-1-2 | ...       --|    row-1-decorator          | ...
	 *   | cell-2-1 | cell-2-2 | ...         | cell-1-1 | cell-2-1 | ...
	 *   |   ...    |   ...    | ...       --|    row-2-decorator          | ...
	 *  ------------------------------        | cell-1-2 | cell-2-2 | ...
	 *                                        |     ...  |    ...   | ...
	 *                                        -------------------------------
	 * </pre>
	 *
	 * @param orient
	 */
	public void setOrient(String orient) {
		// Before the first render the value is simply stored and is picked up by renderProperties.
		// Afterwards an actual change needs a full redraw, because the client layout tree depends
		// on orient.
		if (!isInitialized()) {
			this._orient = orient;
		} else if (!Objects.equals(this._orient, orient)) {
			this._orient = orient;
			invalidate();
		}
	}

	//parses areas to _areasMatrix
	private void parseAreasMatrix() {
		final BufferedReader reader = new BufferedReader(new StringReader(_areas));

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped, so leading or trailing newlines in the template add no
				// empty rows. For example, "a b\na c" gives rows [a,b] and [a,c] and the names
				// {a,b,c}.
				if (line.trim().length() > 0) {
					// Each row is an ArrayList, as updateInitialMatrix grows and clones the rows.
					final List<String> items = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
					_areasMatrix.add(items);
					_areasNames.addAll(items);
				}
			}
		} catch (IOException e) {
			LoggerFactory.getLogger(this.getClass()).warn("Failed to parse areas", e);
		}
	}

	//parse cells to json object sent to client
	private  JSONObject parseAreas() {
		List content = new ArrayList();
		// With "vertical" the rows are split first. With any other orient the matrix is
		// transposed, so columns are split first.
		final String direction = "vertical".equals(_orient) ? "row" : "column";
		content.add(parseConfig("row".equals(direction) ? _areasMatrix : transpose(_areasMatrix), direction, true));
		JSONObject json = new JSONObject();
		json.put("content", content);
		return json;
	}

	/**
	 * Recursively turns a name matrix into the nested row, column and stack config. The matrix is
	 * cut wherever two neighbouring rows share no cell; each slice is transposed and parsed in the
	 * other direction. A block whose rows all match cell for cell becomes a stack named by its
	 * top-left cell.
	 */
	private JSONObject parseConfig(List matrix, String direction, boolean root) {
		boolean doNotStack = false;
		boolean splitted = false;
		int prevSplittedRow = 0;
		final String nextDirection = "row".equals(direction) ? "column" : "row";

		final JSONObject config = new JSONObject();

		for (int i = 1; i <= matrix.size(); i++) {
			boolean shouldSplit = true;
			List<String> prevRow = (List)matrix.get(i - 1);
			List<String> currRow = null;
			if (i != matrix.size())
				currRow = (List)matrix.get(i);

			if (currRow != null) {
				for (int j = 0; j < currRow.size(); j++) {
					// Rows are compared by index, so every row must be at least as long as the
					// next one. Otherwise prevRow.get(j) throws IndexOutOfBoundsException. Any
					// mismatch also sets doNotStack, which means this block cannot be a single
					// stack.
					if (currRow.get(j).equals(prevRow.get(j))) {
						shouldSplit = false;
						if (doNotStack)
							break;
					} else {
						doNotStack = true;
						if (!shouldSplit)
							break;
					}
				}
			} else {
				shouldSplit = false;
			}

			// The final slice is emitted only if an earlier split happened. An unsplit matrix is
			// handled after the loop instead.
			if (shouldSplit || (splitted && i == matrix.size())) {
				if (!config.containsKey("content"))
					config.put("content", new ArrayList());

				ArrayList content = (ArrayList)config.get("content");

				content.add(parseConfig(transpose(matrix.subList(prevSplittedRow, i)), nextDirection, false));

				if (!config.containsKey("type"))
					config.put("type", nextDirection);

				prevSplittedRow = i;
				splitted = true;
			}
		}

		// Root fallback: when no row boundary exists, the same matrix is retried in the other
		// direction. For example, [[a,b],[a,b]] has no row split, so its transpose [[a,a],[b,b]]
		// is parsed instead.
		if (!splitted && root) {
			return parseConfig(transpose(matrix), nextDirection, false);
		} else if (!splitted && doNotStack) {
			// Mixed names with no clean cut in either direction cannot be expressed as nested rows
			// and columns.
			throw new UiException("Not a valid format for goldenlayout areas");
		} else if (!doNotStack) {
			//stack
			final String areaName = ((List<String>) matrix.get(0)).get(0);
			config.put("type", "stack");
			config.put("content", new ArrayList());
			config.put("id", areaName);
			// At this level "row" means the matrix has been transposed, so hflex is read from the
			// row length and vflex from the row count. For example, an area spanning 2 columns and
			// 3 rows gives hflex "2" and vflex "3".
			final boolean transposed = "row".equals(direction);
			//update flex
			final String hflex = String.valueOf(transposed ? ((List)matrix.get(0)).size() : matrix.size());
			final String vflex = String.valueOf(transposed ? matrix.size() : ((List)matrix.get(0)).size());
			List<GoldenPanel> gps = getPanels(areaName);
			// Every area named in the template must have at least one panel. This is why children
			// must exist before parseAreas runs in onCreate.
			if (gps.size() == 0) {
				throw new UiException("Should have at least one GoldenPanel with area='" + areaName + "' specified.");
			}
			for (GoldenPanel gp : gps) {
				// Only panels with no flex of their own are given the flex derived from the area
				// span, so user values are never overwritten. Before the first render the direct
				// setters are used instead of the normal ones.
				if (gp.getHflex() == null){
					if (isInitialized()) {
						gp.setHflex(hflex);
					} else {
						gp.setHflexDirectly(hflex);
					}
				}
				if (gp.getVflex() == null) {
					if (isInitialized()) {
						gp.setVflex(vflex);
					} else {
						gp.setVflexDirectly(vflex);
					}
				}
			}
		}
		return config;
	}

	private List<List<String>> transpose(List<List<String>> matrixIn) {
		List<List<String>> matrixOut = new ArrayList<List<String>>();

		if (!matrixIn.isEmpty()) {
			// The column count is taken from the first row. A shorter later row throws
			// IndexOutOfBoundsException.
			final int noOfElementsInList = matrixIn.get(0).size();
			for (int i = 0; i < noOfElementsInList; i++) {
				List<String> col = new ArrayList<String>();
				for (List<String> row : matrixIn) {
					col.add(row.get(i));
				}
				matrixOut.add(col);

			}
		}
		return matrixOut;
	}

	public Set<String> getAreasNames() {
		return _areasNames;
	}

    /**
     * Returns the max column index
     * @return the max column index
     *
     */
    public Integer getColumnsSize() {
        // This is the index of the last column, not a count. Two columns return 1. An empty matrix
        // throws IndexOutOfBoundsException.
        return _areasMatrix.get(0).size() - 1;
    }

    /**
     * Returns the max row index
     * @return the max row index
     *
     */
    public Integer getRowsSize() {
        return _areasMatrix.size() - 1;
    }

    /**
	 * Returns the {@link GoldenPanel} in the cell of the designated position
	 *
	 * @param col
	 * @param row
	 * @return
	 */
	public List<GoldenPanel> getPanels(final int col, final int row) {
		if (col < 0 || row < 0)
			throw new UiException("index should be 0 or positive");
		// colMax is computed from the row length and rowMax from the row count, as the cell is
		// read as get(row).get(col).
		final int colMax = _areasMatrix.get(0).size() - 1;
		final int rowMax = _areasMatrix.size() - 1;
		if (col > colMax || row > rowMax)
			throw new UiException("Index out of bound, " + col +" > max col " + colMax +", " + row + " > max row " + rowMax);

		final String name = _areasMatrix.get(row).get(col);
		return getPanels(name);
	}

	/**
	 * Returns the {@link GoldenPanel}s in the area or an empty list.
	 * @param area
	 * @return
	 */
	public List<GoldenPanel> getPanels(String area)  {
		// A child that is not a GoldenPanel would fail the cast below. beforeChildAdded rejects
		// such children, so this loop only ever sees panels.
		final List<GoldenPanel> gpList = new ArrayList<GoldenPanel>(2); //assume not more than 2 components are attached to the same area
		if (area != null) {
			for(Component comp : getChildren()) {
				final GoldenPanel gp = (GoldenPanel)comp;
				if (area.equals(gp.getArea())) {
					gpList.add(gp);
				}
			}
		}
		return gpList;
	}

	/**
	 * Returns the {@link GoldenPanel} in the cell of the designated position. Returns the last item of
	 * {@link #getPanels(int, int)}.
	 * @param col
	 * @param row
	 * @return
	 */
	protected GoldenPanel getPanel(final int col, final int row) {
		List<GoldenPanel> list = getPanels(col, row);
		return list.size() > 0 ? list.get(list.size() - 1) : null;
	}

	/**
	 * Returns the last {@link GoldenPanel}s in the area or null.
	 * Returns the last item of {@link #getPanels(String)}.
	 * @param area
	 * @return
	 */
	protected GoldenPanel getPanel(String area)  {
		List<GoldenPanel> list = getPanels(area);
		return list.size() > 0 ? list.get(list.size() - 1) : null;
	}

	public void deletePanels(String area) {
		List<GoldenPanel> gpList = getPanels(area);
		for (GoldenPanel gp : gpList) {
			gp.onClose();
		}
	}

	/**
	 * Adds the {@link GoldenPanel} to the cell of the designated position.
	 * @param goldenPanel
	 * @param col
	 * @param row
	 * @param region
	 * @see #addPanelToRoot(GoldenPanel, String)
	 */
	public void addPanel(GoldenPanel goldenPanel, int col, int row, String region) {
		if (col == -1 || row == -1) {
			addPanelToRoot(goldenPanel, region);
		} else {
			// When the cell has no panel, getPanel returns null and the panel is docked at the
			// root instead.
			this.addPanel(goldenPanel, getPanel(col, row), region);
		}
	}

	/**
	 * Adds the {@link GoldenPanel} to the area.
	 * @param goldenPanel
	 * @param area {@link #TARGET_ROOT} if adding to the root
	 * @param region {@link #REGION_NORTH}, {@link #REGION_SOUTH}, {@link #REGION_EAST},
	 * 		{@link #REGION_WEST}, or {@link #REGION_STACK}
	 */
	public void addPanel(GoldenPanel goldenPanel, String area, String region) {
		movePanel(goldenPanel, area, region);
		// The client layout is moved first, then the server tree is synchronized. The order
		// matters because droppedTo and droppedToRoot act on a panel that may not yet be a child.
		goldenPanel.setParent(this); //synchronize DOM by server side
	}

	/**
	 * Adds {@link GoldenPanel} to the target panel.
	 * @param goldenPanel
	 * @param targetGoldenPanel
	 * @param region
	 */
	public void addPanel(GoldenPanel goldenPanel, GoldenPanel targetGoldenPanel, String region) {
		movePanel(goldenPanel, targetGoldenPanel, region);
		goldenPanel.setParent(this);
	}

	/**
	 * Adds {@link GoldenPanel} to the root.
	 * @param goldenPanel
	 * @param region
	 */
	public void addPanelToRoot(GoldenPanel goldenPanel, String region) {
		addPanel(goldenPanel, TARGET_ROOT, region);
	}

	/**
	 * Moves the {@link GoldenPanel} to the cell of the designated position.
	 * @param goldenPanel
	 * @param col
	 * @param row
	 * @param region
	 * @see #addPanelToRoot(GoldenPanel, String)
	 */
	public void movePanel(GoldenPanel goldenPanel, int col, int row, String region) {
		if (col == -1 || row == -1) {
			movePanelToRoot(goldenPanel, region);
		} else {
			movePanel(goldenPanel, getPanel(col, row), region);
		}
	}

	/**
	 * Moves the {@link GoldenPanel} to the area.
	 * @param panel
	 * @param area {@link #TARGET_ROOT} if adding to the root
	 * @param region {@link #REGION_NORTH}, {@link #REGION_SOUTH},
	 * 		{@link #REGION_EAST}, {@link #REGION_WEST}, or {@link #REGION_STACK}
	 */
	public void movePanel(GoldenPanel panel, String area, String region) {
		final GoldenPanel targetGP = getPanel(area);
		if (targetGP != null) {
			movePanel(panel, targetGP, region);
		} else {
			movePanelToRoot(panel, region);
		}
	}

	/**
	 * Moves the {@link GoldenPanel} to the {@link GoldenPanel}.
	 * @param panel
	 * @param targetGoldenPanel
	 * @param region {@link #REGION_NORTH}, {@link #REGION_SOUTH},
	 * 		{@link #REGION_EAST}, {@link #REGION_WEST}, or {@link #REGION_STACK}
	 */
	public void movePanel(GoldenPanel panel, GoldenPanel targetGoldenPanel, String region) {
		if (targetGoldenPanel == null) {
			movePanelToRoot(panel, region);
		} else {
			// An unknown region falls back to east.
			if (!_regions.contains(region)) { //default region is east
				region = REGION_EAST;
			}
			syncAddedPanelFlex(panel, targetGoldenPanel);
			panel.droppedTo(targetGoldenPanel, region);
		}
	}

	public void movePanelToRoot(GoldenPanel goldenPanel, String region) {
		// Stacking is not possible on the root, so a stack request there is turned into east.
		if (!_regions.contains(region) || REGION_STACK.equals(region)) {//default region is east,
			region = REGION_EAST;
		}
		goldenPanel.droppedToRoot(region);
	}

	private void syncAddedPanelFlex(GoldenPanel goldenPanel, GoldenPanel targetGoldenPanel) {
		goldenPanel.setHflex(targetGoldenPanel.getHflex());
		goldenPanel.setVflex(targetGoldenPanel.getVflex());
	}

    protected List<List<String>> getAreasMatrix() {
        return _areasMatrix;
    }

	@Override
	public void beforeChildAdded(Component child, Component refChild) {
		if (!(child instanceof GoldenPanel))
			throw new UiException("Unsupported child for goldenlayout: " + child);
		super.beforeChildAdded(child, refChild);
	}

	@Override
	public void onChildAdded(Component child) {
		super.onChildAdded(child);
		// The matrix update is deferred through an event to each new child, so it runs after the
		// attach completes.
		Events.postEvent("onInitMatrix", child, null);
	}

	@Override
	public boolean insertBefore(Component newChild, Component refChild) {
		boolean insertBefore = super.insertBefore(newChild, refChild);
		if (isInitialized() && !_areasMatrix.isEmpty()) {
			//update areas matrix
			parseAreas();
		}
		return insertBefore;
	}

	public void onCreate(Event evt) {
		// The config is computed once at creation, after children exist, and cached for the first
		// render. A layout without areas has none.
		if (!_areasMatrix.isEmpty())
			this._config = JSONValue.toJSONString(parseAreas());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void renderProperties(ContentRenderer renderer)
	throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		if (_areasMatrix.size() > 0) {
			render(renderer, "areas", _areas);
			// The cached config is used once and then cleared, so later redraws recompute it from
			// the current matrix.
			render(renderer, "config", _config == null ? JSONValue.toJSONString(parseAreas()) : _config);
			_config = null;
			render(renderer, "areasMatrix", GSON.toJson(_areasMatrix));
		}
		if (!"vertical".equals(_orient)) {
			render(renderer, "orient", _orient);
		}
		super.renderProperties(renderer);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		final Map data = request.getData();
		// The client sends the matrix after a drag-and-drop. The names, the areas string and the
		// orient are synchronized without a redraw, because the client already shows the new
		// layout.
		if (cmd.equals(ON_MATRIX_UPDATE)) {
			JSONArray matrix = (JSONArray) data.get("updateMatrix");
			String removedArea = (String) data.get("removedArea");
			String addedArea = (String) data.get("addedArea");
			String orient = (String) data.get("orient");
			if (removedArea != null)
				_areasNames.remove(removedArea);
			if (addedArea != null)
				_areasNames.add(addedArea);
			updateAreas(matrix);
			// The client's JSONArray replaces the matrix wholesale. Its rows are client-provided
			// lists.
			_areasMatrix = matrix;
			_orient = orient;
		} else {
			super.service(request, everError);
		}
	}

	private void updateAreas(List matrix) {
		final StringBuilder sb = new StringBuilder();
		for (Object o : matrix) {
			// Each row is joined with spaces and ended with a newline, so getAreas returns a
			// string in the same format that setAreas parses.
			sb.append(Strings.join((String[])((List)o).toArray(new String[0]), ' ')).append("\n");
		}
		_areas = sb.toString();
	}

	/**
	 * Updating initial dragged area from the dropped panel.
	 * The region can be changed while updating matrix, e.g. dropping two gp onto 1x2 area from east.
	 * Note: it only applies to the initial matrix update before changing matrix from JS.
	 *
	 * @param dropTarget
	 * @param region
	 * @param area
	 */
	protected String updateInitialMatrix(GoldenPanel dropTarget, String region, String area) {
		String dropTargetArea;
		if (dropTarget != null) {
			dropTargetArea = dropTarget.getArea();
			if (dropTargetArea == null) {
				dropTargetArea = TARGET_ROOT;
			}
		} else {
			dropTargetArea = TARGET_ROOT;
		}
		if (region == null || REGION_STACK.equals(region)) //transform to default region if necessary
			region = REGION_EAST;

		final List<List<String>> m = getAreasMatrix();
		if (m.isEmpty()) {
			List<String> row = new ArrayList<String>(2);
			row.add(area);
			m.add(row);
		} else if (!TARGET_ROOT.equals(dropTargetArea)) {
			// The bounding box of the target area is found as columns x0..x1 and rows y0..y1. x0
			// and x1 come from the first row that contains the area; y1 is the last consecutive
			// row before one without it.
			Integer x0 = null, x1 = null, y0 = null, y1 = null;
			for (int row = 0; row < m.size(); row++) {
				final List<String> currRow = m.get(row);
				if (x1 == null) {
					x0 = currRow.indexOf(dropTargetArea);
					if (x0 != -1) {
						y0 = row;
						x1 = currRow.lastIndexOf(dropTargetArea);
						// The same row is revisited once x1 is set, so a single-row area ending on
						// the last row still gets y1.
						--row; //cancel row++
					}
				} else {
					if (!currRow.contains(dropTargetArea)) {
						y1 = row - 1;
						break;
					} else if (row == m.size() - 1) {
						y1 = row;
						break;
					}
				}
			}
			if (x1 != null && y1 != null) {
				switch (region) {
					case REGION_WEST:
						if (x1 - x0 == 0) { //only 1 width
							// A one-column target is widened by duplicating its column in every
							// row, so the new area can take half of it. For example, [a] becomes
							// [a,a] and then [new,a].
							for (final List<String> row : m) { //transform to 2 width
								row.add(x0 + 1, row.get(x0));
							}
						}
						for (int row = y0; row <= y1; row++) {
							final List<String> currRow = m.get(row);
							currRow.set(x0, area);
						}
						break;
					case REGION_EAST:
						if (x1 - x0 == 0) { //only 1 width
							for (final List<String> row : m) { //transform to 2 width
								row.add(x0 + 1, row.get(x0));
							}
							x1++;
						}
						for (int row = y0; row <= y1; row++) {
							final List<String> currRow = m.get(row);
							currRow.set(x1, area);
						}
						break;
					case REGION_NORTH:
						if (y1 - y0 == 0) { //only 1 height
							// A one-row target is widened by cloning its row. The cast assumes
							// ArrayList rows, as parsing and this method make them.
							m.add(y0 + 1, (ArrayList<String>)((ArrayList)m.get(y0)).clone()); //transform to 2 height
						}
						final List<String> row = m.get(y0);
						for (int col = x0; col <= x1; col++) {
							row.set(col, area);
						}
						break;
					case REGION_SOUTH:
						if (y1 - y0 == 0) { //only 1 height
							m.add(y0 + 1, (ArrayList<String>)((ArrayList)m.get(y0)).clone()); //transform to 2 height
							y1++;
						}
						final List<String> row1 = m.get(y1);
						for (int col = x0; col <= x1; col++) {
							row1.set(col, area);
						}
						break;
				}
			}
		} else {
			// For a root drop, a north or south drop adds a full-width row of the new area, and an
			// east or west drop adds a column at the matching end of every row.
			if (REGION_NORTH.equals(region)) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < m.get(0).size(); i++) {
					list.add(area);
				}
				m.add(0, list);
			} else if (REGION_SOUTH.equals(region)) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < m.get(0).size(); i++) {
					list.add(area);
				}
				m.add(list);
			} else {
				for (List<String> list : m) {
					if (REGION_EAST.equals(region)) {
						list.add(area);
					} else {
						list.add(0, area);
					}
				}
			}
		}
		// The caller receives the region that was actually applied, with null and stack already
		// mapped to east.
		return region;
	}
}
