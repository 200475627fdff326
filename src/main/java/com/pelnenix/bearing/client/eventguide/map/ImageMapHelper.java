package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

/**
 * Resolves tile folders, tile counts and overscroll corrections for image maps, whose sizes come
 * from the map's width, height and tile-size settings.
 */
public class ImageMapHelper {

	private static final String TAG = "ImageMapHelper";

	/**
	 * Shared by all instances and rewritten by every tilesExistLocallyForMap call, so they
	 * describe only the map checked last.
	 */
	private static boolean zoom25TilesExist = false;
	private static boolean zoom50TilesExist = false;
	private static boolean zoom100TilesExist = false;

	enum OutOfBounds {
		NONE, LATITUDE, LONGITUDE, BOTH;

		/**
		 * Latitude wins the single-axis case: north or south with no east or west gives LATITUDE,
		 * and both axes together give BOTH.
		 */
		public static OutOfBounds fromValues(boolean isWest, boolean isEast,
				boolean isNorth, boolean isSouth) {
			// latitude off top, bottom
			if (isNorth || isSouth) {
				// longitude off left, right
				if (isWest || isEast) {
					return BOTH;
				} else {
					return LATITUDE;
				}

			} else if (isWest || isEast) {
				return LONGITUDE;
			}
			return NONE;
		}
	}

	protected Map map;

	/**
	 * A null map is logged and leaves the field null, so instance methods that read map will then
	 * throw. A non-image map is still kept.
	 */
	public ImageMapHelper(Map map) {
		if (map == null) {
			CCLogger.error("ImageMapHelper:init no map provided");
			return;
		} else if (Map.MapType.IMAGE != map.getType()) {
			CCLogger.warn("ImageMapHelper:init map " + map.getName()
					+ " is NOT an IMAGE up");
			// todo handle a non-image map
		}
		this.map = map;
	}

	/**
	 * Zoom level maps to a percentage used in folder names: -2 gives 25, -1 gives 50, 0 gives 100,
	 * 1 gives 200.
	 */
	public static int zoomLevelToResolution(int zoomLevel) {
		return (int) (100 * Math.pow(2, zoomLevel));
	}

	public static double scaleFactorForZoomLevel(int zoomLevel) {
		return Math.pow(2, zoomLevel);
	}

	/**
	 * Rounds up so a partial pixel still counts. Example: a width of 1001 at zoom -1 gives
	 * ceil(500.5) = 501.
	 */
	public static int mapWidthAtZoomLevel(Map map, int zoomLevel) {
		if (map == null)
			return 0;
		double origWidth = map.widthSetting();
		return (int) Math.ceil(origWidth * scaleFactorForZoomLevel(zoomLevel));
	}

	public static int mapHeightAtZoomLevel(Map map, int zoomLevel) {
		if (map == null)
			return 0;
		double origHeight = map.heightSetting();
		return (int) Math.ceil(origHeight * scaleFactorForZoomLevel(zoomLevel));
	}

	/**
	 * Number of tile columns, rounding up for a partial last tile. Example: 501 px with 256 px
	 * tiles gives ceil(1.96) = 2.
	 */
	public static int mapTileWidthCountAtZoomLevel(Map map, int zoomLevel) {
		if (map == null)
			return 0;
        double mapSize = mapWidthAtZoomLevel(map, zoomLevel);
		return (int) Math.round(Math.ceil(mapSize / map.tileSizeSetting()));
	}

	public static int mapTileHeightCountAtZoomLevel(Map map, int zoomLevel) {
		if (map == null)
			return 0;
		double mapSize = mapHeightAtZoomLevel(map, zoomLevel);
		return (int) Math.round(Math.ceil(1.0 * mapSize/ (map.tileSizeSetting() * 1.0)));
	}

	/**
	 * Return the zoom level at which the minimum-sized tiles exist for this
	 * map, on the device.
	 * 
	 * @return -2 for minzoom = 25%; -1 for 50%; 0 for 100%
	 **/
	public static int minZoomForExistingTiles() {
		if (zoom25TilesExist)
			return -2;
		if (zoom50TilesExist)
			return -1;
		return 0;
	}

	protected LatLng getCenter() {
		int x = (int) Math.ceil(map.widthSetting() / 2f);
		int y = (int) Math.ceil(map.heightSetting() / 2f);
		MapPoint centerPoint = new MapPoint(x, y);
		return LocationWrapperFactory.mapPointToLatLng(centerPoint);
	}

	protected boolean tilesExistLocally(String userGuideDirectory) {
		return tilesExistLocallyForMap(map, userGuideDirectory);
	}

	/**
	 * Builds a path ending in "/tiles" plus the resolution percentage, such as "/tiles25".
	 * extractZoomLevelFromFolder parses that suffix back, so the two formats must stay in step.
	 */
	protected static String absoluteFolderPathForZoomLevel(int zoomLevel,
			Map map, String userGuideDirectory) {
		if (map == null)
			return null;
		return FilesystemUtil.getFullLocalPathFor(relativeFolderPathForZoomLevel(zoomLevel,
                map, userGuideDirectory));
	}

	private static String relativeFolderPathForZoomLevel(int zoomLevel, Map map, String userGuideDirectory) {
		if (map == null) {
			return null;
		}
		return map.getFullTileBaseDir(userGuideDirectory) + "/tiles" + zoomLevelToResolution(zoomLevel);
	}

    /**
     * Determine if map tiles have been written to this folder for this map, at this zoom level
     * (presumably)
     *
     * @param folderPath folder where tiles are stored, for a specific map at a specific zoom level
     * @return true if the folder contains the number of tiles expected for this configuration.
     */
	protected static boolean mapTilesExistInDirectory(File folderPath) {
		if (folderPath == null || !folderPath.exists()) {
			return false;
		}

		boolean result = true;
		if (!folderPath.isDirectory()) {
			return false;
		}

		// check the number of files against the expected number at this zoom
        // level.
		String[] tiles = folderPath.list();
		// This is 0 when the map oid or map record can't be found, so then any folder with only
		// PNGs, even an empty one, passes.
		int requiredTileCount = getRequiredTileCountsFromMapFolderName(folderPath);
		if (tiles.length < requiredTileCount) {
			return false;
		}

		for (String tileName : tiles) {
			if (!tileName.endsWith(".png")) {
				if (!tileName.startsWith(".")) {
					// ignore hidden files
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Expected tiles are columns times rows. Example: 2 x 3 gives 6 tiles.
	 */
	protected static int getRequiredTileCountsFromMapFolderName(File folder) {
		String oid = extractMapOidFromFolder(folder);
        int zoomLevel = extractZoomLevelFromFolder(folder);
		if (!TextUtils.isEmpty(oid)) {
        	Map map = SyncObject.findFirstByOid(Map.class, oid);
        	if (map != null) {
        		return mapTileHeightCountAtZoomLevel(map, zoomLevel) * mapTileWidthCountAtZoomLevel(map, zoomLevel); 
        	}
        	
        }
        return 0;
	}

	/**
	 * Parse the folder name for the oid of the map it is associated with
	 * @param folder to parse the name for
	 * @return the oid of the folder
     */
	public static String extractMapOidFromFolder(File folder) {
		String absoluteName = folder.getAbsolutePath();
		String oid = null;
		String folderPrefix = "/map_tiles/";
		if (!TextUtils.isEmpty(absoluteName) && absoluteName.lastIndexOf(folderPrefix) > 0) {
			int idx = absoluteName.lastIndexOf(folderPrefix) + folderPrefix.length();
			if (idx < absoluteName.length()) {
				String remainingPiece = absoluteName.substring(idx);
				// Rejects a segment that starts with "/", which would give an empty oid.
				if (!TextUtils.isEmpty(remainingPiece) && (remainingPiece.indexOf("/") > 0 || !remainingPiece.contains("/"))) {
					int endIdx = remainingPiece.contains("/") ? remainingPiece.indexOf("/") : remainingPiece.length();
					oid = remainingPiece.substring(0, endIdx);
				}
			}
		}
		return oid;
	}

	/**
	 * Parse the folder name for the zoom level of the tiles it holds
	 * @param folder to parse the name for
	 * @return the zoom level of the folder, or -2 if it can't be determined
	 */
	public static int extractZoomLevelFromFolder(File folder) {
		String absoluteName = folder.getAbsolutePath();
        if (!TextUtils.isEmpty(absoluteName) && absoluteName.lastIndexOf("/tiles") != -1) {
			int idx = absoluteName.lastIndexOf("/tiles") + "/tiles".length();
			if (idx < absoluteName.length()) {
				String startingPiece = absoluteName.substring(idx);
                String endingPiece = startingPiece.contains("/") ? startingPiece.substring(0, startingPiece.indexOf("/")) : startingPiece;
				try {
					double tileSize = Double.parseDouble(endingPiece) / 100d;
                    // "tiles0" would give log(0) = -infinity, so it falls through to -2.
                    if (tileSize != 0) {
                        // The cast truncates toward zero, so a resolution that is not a power of
                        // two, such as 75, gives 0.
                        return (int) (Math.log(tileSize) / Math.log(2));
                    }
				} catch (NumberFormatException e) {
					CCLogger.error(e.toString());
				}
			}
		}
        return -2;
	}

	/**
	 * check if any tiles exist locally, for the given map.
	 * 
	 * side effect: sets the static {@link ImageMapHelper#zoom25TilesExist},
	 * {@link ImageMapHelper#zoom50TilesExist}, and
	 * {@link ImageMapHelper#zoom100TilesExist} variables
	 * 
	 * @param map
	 * @return true if any tiles exist in any zoom-level directory (minimum size
	 *         25%)
	 */
	protected static boolean tilesExistLocallyForMap(Map map, String userGuideDirectory) {
		// The flags are reset before the null check, so a null map also clears the previous
		// result.
		zoom25TilesExist = zoom50TilesExist = zoom100TilesExist = false;
		if (map == null)
			return false;
		String zoom25_Path = absoluteFolderPathForZoomLevel(-2, map, userGuideDirectory);
		String zoom50_Path = absoluteFolderPathForZoomLevel(-1, map, userGuideDirectory);
		String zoom100_Path = absoluteFolderPathForZoomLevel(0, map, userGuideDirectory);

		// Each level is checked separately, and the zoom25, zoom50 and zoom100 flags are set from
		// the three folders.
		zoom25TilesExist = mapTilesExistInDirectory(new File(zoom25_Path));
		zoom50TilesExist = mapTilesExistInDirectory(new File(zoom50_Path));
		zoom100TilesExist = mapTilesExistInDirectory(new File(zoom100_Path));

		return zoom25TilesExist || zoom50TilesExist || zoom100TilesExist;
	}

	public MapOverScrollListener getOverscrollListener() {
		return new MapOverScrollListener();
	}
	
	/**
	 * Holds screen positions of the map corners and the visible area. initWithGoogleMap must run
	 * before any other method, or the fields are null.
	 */
	class MapOverScrollListener {

        // screen points
        private Point mapUpperLeft, mapUpperRight, mapLowerLeft, mapLowerRight, viewBoundsNorthEast, viewBoundsSouthWest;
        private Rect visibleRect;
		LatLng getScrollToMapPosition(GoogleMap map) {
			Point scrollToPoint = getNearestMapPoint();
			LatLng scrollTo = null;
			if (scrollToPoint != null) {
				// convert screen to LatLng
				scrollTo = map.getProjection().fromScreenLocation(scrollToPoint);
			}
			return scrollTo;
		}

		/**
		 * Return the closest screen point (to the camera center) that is IN
		 * BOUNDS, depending on which way the view is out of the map's bounds.
		 * 
		 * @return The closest valid point that is in bounds; Null if the view
		 *         is not out of bounds.
		 */
		protected Point getNearestMapPoint() {
			// The camera center is the middle of the visible rectangle in screen pixels.
			OutOfBounds mode = getOutOfBoundsMode();
			Point camera = new Point(visibleRect.centerX(), visibleRect.centerY());
            Point scrollToPoint = null;
			switch (mode) {
				case LATITUDE:
					scrollToPoint = closestPointVertical(camera);
					break;
	
				case LONGITUDE:
					scrollToPoint = closestPointHorizontal(camera);
					break;
					
				case BOTH:
					scrollToPoint = closestCornerToPoint(mapUpperLeft, mapUpperRight, mapLowerLeft, camera);
					break;
					
				default:
					
			}
			if (scrollToPoint != null) {
				CCLogger.verbose(TAG,"getNearestMapPoint: ", String.format("scroll to (%s,%s)", scrollToPoint.x, scrollToPoint.y));
			}
			return scrollToPoint;
		}

		private Point closestPointVertical(Point camera) {
			CCLogger.verbose(TAG, "closestPointVertical: ", String.format(
					"camera=%s map_top=%s map_bottom=%s", camera.y,
					mapUpperLeft.y, mapLowerRight.y));			
			// A negative y means the map top is above the screen, so the view moves to the bottom
			// edge.
			if (mapUpperRight.y < 0) {
				// top off-screen, bottom on screen
				return new Point(camera.x, mapLowerRight.y);
			} else {
				// top on screen, bottom off-screen
				return new Point(camera.x, mapUpperLeft.y);
				
			}
		}

		private Point closestPointHorizontal(Point camera) {
			CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format(
					"camera=%s map_left=%s map_right=%s", camera.x,
					mapUpperLeft.x, mapUpperRight.x));			
			if (mapUpperLeft.x < 0) {
				// map_left off-screen, map_right on screen
				return new Point(mapUpperRight.x, camera.y);
			} else {
				// map_left on screen, map_right off-screen
				return new Point(mapUpperLeft.x, camera.y);
			}
		}

		/**
		 * A coordinate stays 0 when the camera is already within the map on that axis.
		 */
		private Point closestCornerToPoint(Point nwCorner, Point neCorner, Point swCorner, Point camera) {
			CCLogger.verbose(TAG, "closestPointHorizontal: ", String.format(
					"camera=%s map_left=%s map_right=%s", camera.x,
					mapUpperLeft.x, mapUpperRight.x));			
			Point closest = new Point(0,0);
			if (camera.x < nwCorner.x) closest.x = nwCorner.x; // on-screen (west) 
			else if (camera.x > neCorner.x) closest.x = neCorner.x; // on-screen (east)
			if (camera.y < nwCorner.y) closest.y = nwCorner.y; // on-screen (north) 
			else if (camera.y > swCorner.y) closest.y = swCorner.y; // on-screen (south)
			return closest;
		}
		/**
		 * Converts the four image-pixel corners to current screen points. It must run again after
		 * the camera moves, because the projection changes.
		 */
		public void initWithGoogleMap(VisibleRegion visibleRegion, GoogleMap map) {
			Projection projection = map.getProjection();
			mapUpperLeft = projection.toScreenLocation(latLngFromPoint(0, 0));
			mapUpperRight = projection.toScreenLocation(latLngFromPoint(ImageMapHelper.this.map.widthSetting(),0));
			mapLowerLeft = projection.toScreenLocation(latLngFromPoint(0, ImageMapHelper.this.map.heightSetting()));
			mapLowerRight = projection.toScreenLocation(latLngFromPoint(ImageMapHelper.this.map.widthSetting(), ImageMapHelper.this.map.heightSetting()));
			visibleRect = getVisibleRect(visibleRegion, projection);
		}

		/**
		 * Missing corner data counts as inside, so no correction scroll is made.
		 */
		protected boolean locationInsideMapBounds() {
			if (mapUpperLeft == null || mapUpperRight == null || mapLowerRight == null) {
				return true; // no valid data to go on.
			} else if (mapLowerLeft == null) {
				return true; // no valid data to go on.
			}
			// The rectangle is left, top, right, bottom in screen pixels, taken from the NW and SE
			// corners.
			Rect mapRect = Rect.unflattenFromString(String.format("%s %s %s %s", mapUpperLeft.x, mapUpperLeft.y, mapLowerRight.x, mapLowerRight.y));
			boolean isOnScreen = (visibleRect != null && visibleRect.contains(mapRect));
			if (isOnScreen) {
				return true;
			}
			OutOfBounds mode = getOutOfBoundsMode();
			CCLogger.verbose(TAG, "locationInsideMapBounds: ", "mode="+mode.name());
			if (mode == OutOfBounds.NONE) {
                return true;
			}
			return false;
		}
		
		private Rect getVisibleRect(VisibleRegion visibleRegion, Projection projection) {
			viewBoundsNorthEast = projection.toScreenLocation(visibleRegion.latLngBounds.northeast);
			viewBoundsSouthWest = projection.toScreenLocation(visibleRegion.latLngBounds.southwest);
			// On screen, north has the smaller y, so NE.y is the top and SW.y is the bottom.
			return Rect.unflattenFromString(String.format("%s %s %s %s", viewBoundsSouthWest.x, viewBoundsNorthEast.y, viewBoundsNorthEast.x, viewBoundsSouthWest.y));
		}

		protected OutOfBounds getOutOfBoundsMode() {
			Point cameraCenter = new Point(visibleRect.centerX(), visibleRect.centerY());
	        
			boolean isWest = cameraCenter.x < mapUpperLeft.x;
	        boolean isEast = cameraCenter.x > mapUpperRight.x;
	        // when the view spans the whole map height, latitude is never out of bounds
	        boolean coversMapVertically = visibleRect.top < mapUpperLeft.y && visibleRect.bottom > mapLowerLeft.y;
	        // When the view covers the whole map height, no vertical correction is applied, even
	        // if the center lies outside.
	        boolean isNorth = !coversMapVertically && cameraCenter.y > mapLowerLeft.y;
	        boolean isSouth = !coversMapVertically && cameraCenter.y < mapUpperLeft.y;
			return OutOfBounds.fromValues(isWest, isEast, isNorth, isSouth);
		}
		
		private LatLng latLngFromPoint(int x, int y) {
			MapPoint point = new MapPoint(x, y); 
			return LocationWrapperFactory.mapPointToLatLng(point);
		}
		
		protected LatLngBounds getBounds() {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			LatLng UL = latLngFromPoint(0,0);
            LatLng UR = latLngFromPoint(map.widthSetting(), 0);
            LatLng LL = latLngFromPoint(0, map.heightSetting());
            LatLng LR = latLngFromPoint(map.widthSetting(), map.heightSetting());
			builder.include(UL);
			builder.include(UR);
			builder.include(LL);
			builder.include(LR);
			return builder.build();
		}
		
	}
}
