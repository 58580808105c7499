/*
 * Lets the user drag out a screen rectangle with the right mouse button over a tile map, then
 * caches the tiles under it for a chosen range of zoom levels. The mouse listeners fill
 * pressPoint, dragStart, dragEnd and selection. The popup opens the modal settings dialog, whose
 * shared button listener turns dragStart and dragEnd into a longitude and latitude box and asks
 * the map to preload tiles. A TileManager ready listener saves each loaded CachingTileLoader task
 * into cacheDirectory, reports the outcome once the loader is idle, and releases the task.
 * createActionListener has to run before the dialog is built, because each button takes
 * buttonListener when it is created.
 */
package calralia.gis.cache;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import calralia.GeoCoordinate;
import calralia.gis.GeographyMap;
import calralia.gis.event.OnReadyEvent;
import calralia.gis.event.OnReadyListener;
import calralia.gis.gadget.GridBbox;
import calralia.gis.gadget.TileMapPanel;
import calralia.gis.utils.GisToolkits;
import calralia.gis.impl.loader.Loadable;
import calralia.gis.impl.loader.image.CachingTileLoader;
import calralia.gis.tile.TileManager;
import calralia.gis.impl.paint.GisMap;
import calralia.gis.impl.paint.TilePainter;

/**
 * TileMapPanel doesn't provide support of caching geography tiles. This panel
 * implements an interaction method. Select a geography area by dragging with
 * your right mouse button, then double click with the right mouse button
 * inside the selected region to call up the cache menu. In the cache dialog,
 * please set start zoom and end zoom levels, select your directory and
 * click 'OK' to cache the map.
 * 
 */
public class CachePanel extends TileMapPanel {

	/**
	 * Shared by the three dialog buttons and dispatched on the action command, which for these
	 * buttons is their text: "OK", "Directory", or anything else, which is taken as cancel.
	 */
	private ActionListener buttonListener;

	/**
	 * Null until the dialog is first built by initSettingsDialog.
	 */
	private JTextField startZoomField;
	private JTextField endZoomField;
	private JTextField directoryField;

	/**
	 * Set on OK and read later by the tile ready listener, so every loaded caching task is saved
	 * to the directory given at the most recent OK.
	 */
	private String cacheDirectory;
	private int startZoom;
	private int endZoom;

	private JDialog settingsDialog;
	/**
	 * Copied from pressPoint on the first right-drag event, not on the press itself, so a right
	 * click without movement leaves the earlier corner in place.
	 */
	private Point dragStart;
	/**
	 * Built during field initialization, before the constructor body runs; its single item opens
	 * the settings dialog.
	 */
	JPopupMenu popupMenu = createPopupMenu();
	/**
	 * Set only when a right drag ends, and used to decide whether a right double click falls
	 * inside the selection.
	 */
	Rectangle selection;
	private static final Dimension labelSize = new Dimension(100, 25);
	private static final Dimension fieldSize = new Dimension(150, 25);
	private static final Insets zeroInsets = new Insets(0, 0, 0, 0);
	/**
	 * True from the first right-drag event until the right button is released.
	 */
	private boolean dragging;
	/**
	 * Controls whether paintComponent draws the rectangle; the stored selection can outlive it.
	 */
	boolean selecting;
	private Point dragEnd;
	private Point pressPoint;
	/**
	 * Holds the message of the last failed save until the next completion message shows it, then
	 * is reset to null.
	 */
	private String saveError;

	/**
	 * The action listener is created last, but the dialog that needs it is only built later, on
	 * demand.
	 */
	public CachePanel() {
		initMouseListeners();
		registerTaskListener();
		createActionListener();
	}

	public void drawSelection(Graphics2D g2d) {
		Rectangle r = computeSelectionRect();
		if (r != null) {
			g2d.draw(r);
		}
	}

	private Rectangle computeSelectionRect() {
		if (dragStart != null && dragEnd != null) {
			int x = Math.min(dragStart.x, dragEnd.x);
			int y = Math.min(dragStart.y, dragEnd.y);
			// Spans between the press point and the drag point, whatever the drag direction. For
			// example, start (110,70) and end (10,20) give (10,20), 100 by 50.
			int w = Math.abs(dragEnd.x - dragStart.x);
			int h = Math.abs(dragEnd.y - dragStart.y);
			return new Rectangle(x, y, w, h);
		}
		return null;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A left press or clearSelection makes selecting false, so the rectangle stops being drawn
		// even while selection may still hold a value.
		if (selecting) {
			Graphics2D g2d = (Graphics2D) g;
			drawSelection(g2d);
		}
	}

	private void initMouseListeners() {
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					recordPressPoint(e);
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					selecting = false;
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					if (e.getClickCount() == 2) {
						// A double click outside the selection, or with no finished selection,
						// shows no menu.
						if (selection == null || !selection.contains(e.getPoint())) {
							return;
						}
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					// Hides the drawn rectangle and drops the stored selection.
					clearSelection();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					finishSelection(e);
				}
			}
		};
		MouseMotionListener mml = new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					updateSelection(e);
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					// A left drag ends any right-drag state, so the next right drag starts a new
					// rectangle from its own press point.
					dragging = false;
				}
			}

			public void mouseMoved(MouseEvent e) {
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(mml);
	}

	final void finishSelection(MouseEvent e) {
		// A release without any drag keeps the previous selection unchanged.
		if (dragging) {
			selection = computeSelectionRect();
			dragging = false;
		}
	}

	final void recordPressPoint(MouseEvent e) {
		pressPoint = e.getPoint();
	}

	private void updateSelection(MouseEvent e) {
		// Only the first drag event of a gesture fixes the start corner; later events just move
		// the end corner.
		if (!dragging) {
			dragging = true;
			dragStart = pressPoint;
		}
		selecting = true;
		dragEnd = e.getPoint();
		repaint();
	}

	public void clearSelection() {
		selecting = false;
		// dragEnd is left as is, but computeSelectionRect returns null while dragStart is null, so
		// nothing is drawn.
		dragStart = null;
		selection = null;
		repaint();
	}

	private JPopupMenu createPopupMenu() {
		final JPopupMenu menu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Cache selected area");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSettingsDialog();
			}
		});
		menu.add(item);
		return menu;
	}

	private void registerTaskListener() {
		TileManager.addOnReadyListener(new OnReadyListener() {
			public void onReady(OnReadyEvent e) {
				int evt = e.getEventType();
				Loadable l = e.getTask();
				if (evt == OnReadyEvent.LOADED) {
					// A CachingTileLoader result is written to disk rather than drawn; any other
					// loaded task only triggers a repaint.
					if (l instanceof CachingTileLoader) {
						CachingTileLoader cacheLoadable = (CachingTileLoader) l;
						try {
							cacheLoadable.saveTo(cacheDirectory);
						} catch (IOException e1) {
							e1.printStackTrace();
							saveError = e1.getMessage();
						}
						// The message appears only once the loader reports idle, and tells of a save that
						// failed since the last message.
						if (cacheLoadable.isIdle()) {
							JOptionPane.showMessageDialog(CachePanel.this, saveError == null ? "Cache operation finished! Please check" : "Cache operation failed! " + saveError);
							saveError = null;
						}
						// The task is released after the save attempt whether or not the save
						// failed.
						TileManager.releaseTask(cacheLoadable);
					} else {
						repaint();
					}
				}
			}
		});
	}

	private void createActionListener() {
		buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GeographyMap map = getMap();
				String command = e.getActionCommand();
				if ("OK".equals(command)) {
					// The zoom fields are parsed before the dialog is hidden, and non-numeric text
					// makes parseInt throw NumberFormatException.
					startZoom = Integer.parseInt(startZoomField.getText());
					endZoom = Integer.parseInt(endZoomField.getText());
					cacheDirectory = directoryField.getText();
					settingsDialog.setVisible(false);
					/**
					 * Close the dialog and begin caching
					 */
					GeoCoordinate geoStart = GisToolkits.convertScreenToLatLong(map, dragStart);
					// The corners come from dragStart and dragEnd, not from the selection
					// rectangle; min and max give a box in min longitude, min latitude, max
					// longitude, max latitude order whichever corner the drag started from.
					GeoCoordinate geoEnd = GisToolkits.convertScreenToLatLong(map, dragEnd);
					GridBbox gridBbox = new GridBbox(Math.min(geoStart.getLongitude(), geoEnd.getLongitude()), Math.min(geoStart.getLatitude(), geoEnd.getLatitude()), Math.max(geoStart.getLongitude(), geoEnd.getLongitude()), Math.max(geoStart.getLatitude(), geoEnd.getLatitude()));

					// A reversed range, such as start 12 and end 10, preloads nothing and only
					// repaints.
					if (endZoom >= startZoom) {
						((GisMap) getMap()).preloadTiles(startZoom, endZoom, gridBbox);
					}
					repaint();
				} else if ("Directory".equals(command)) {
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int result = fc.showOpenDialog(CachePanel.this);
					if (result == JFileChooser.APPROVE_OPTION) {
						directoryField.setText(fc.getSelectedFile().getAbsolutePath());
					}
				} else {
					// Cancel, or any other command, hides the dialog without changing the stored
					// zooms or directory.
					settingsDialog.setVisible(false);
					repaint();
				}
			}
		};
	}

	private void initSettingsDialog() {
		// Modal with no owner frame, so setVisible(true) in showSettingsDialog blocks until a
		// button hides the dialog.
		settingsDialog = new JDialog((Frame) null, "Cache settings:", true);
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		// Three rows, with the column count left to the layout.
		JPanel centerPane = new JPanel(new GridLayout(3, 0, 2, 2));

		// These defaults are read only when the dialog is first built; later openings keep
		// whatever the fields last held, since closing only hides the dialog.
		startZoomField = createTextField(String.valueOf(((TilePainter) getMap()).getZoom()));
		JPanel row1 = createRow(createLabel("Start Zoom:"), startZoomField, null);

		endZoomField = createTextField(String.valueOf(getMap().getZoomUpLimit()));
		JPanel row2 = createRow(createLabel("End Zoom:"), endZoomField, null);

		directoryField = createTextField(System.getProperty("user.home"));
		// The folder button's text "Directory" is its action command, which opens the directory
		// chooser.
		JButton openButton = createButton("Directory", GisToolkits.getImageIcon("/calralia/gis/resources/gadget/folder.png"));
		JPanel row3 = createRow(null, directoryField, openButton);
		// The field and its button are nested in an inner row so the label sits to the left of
		// both.
		JPanel directoryPanel = createRow(createLabel("Cache Directory:"), row3, null);

		centerPane.add(row1);
		centerPane.add(row2);
		centerPane.add(directoryPanel);

		JButton okButton = createButton("OK", null);
		JButton cancelButton = createButton("Cancel", null);
		buttonPane.add(okButton);
		buttonPane.add(cancelButton);
		contentPane.add(centerPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.SOUTH);

		settingsDialog.setContentPane(contentPane);
		settingsDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	private void showSettingsDialog() {
		if (settingsDialog == null) {
			initSettingsDialog();
		}
		// Packed and centred on the panel's window each time it is shown.
		settingsDialog.pack();
		settingsDialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
		settingsDialog.setVisible(true);
	}

	private JTextField createTextField(String content) {
		JTextField textField = new JTextField(content);
		textField.setPreferredSize(fieldSize);
		return textField;
	}

	private JButton createButton(String text, Icon icon) {
		JButton button = new JButton();
		if (text != null) {
			button.setText(text);
		}
		if (icon != null) {
			button.setIcon(icon);
		}
		// Every button gets the same listener, which is why createActionListener must already have
		// run.
		button.addActionListener(buttonListener);
		return button;
	}

	private JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setPreferredSize(labelSize);
		return label;
	}

	/**
	 * Null arguments are skipped, leaving that border region empty.
	 */
	private JPanel createRow(JComponent left, JComponent center, JComponent right) {
		JPanel row = new JPanel(new BorderLayout(2, 0));
		if (left != null) {
			row.add(left, BorderLayout.WEST);
		}
		if (center != null) {
			row.add(center, BorderLayout.CENTER);
		}
		if (right != null) {
			row.add(right, BorderLayout.EAST);
		}
		return row;
	}
}
