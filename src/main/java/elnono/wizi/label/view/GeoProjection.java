/*
 * Projects longitude and latitude onto a spherical Mercator plane measured in global pixels, with
 * 2^zoom tiles of 256 pixels per axis. It then derives tile indexes, tile-local offsets and
 * quadkey strings from those pixels. The static block must set the radius and circumference before
 * either projection runs.
 */
package elnono.wizi.label.view;

// Clase para la > Proyeccion de Geografica de Mapa <
public final class GeoProjection {
    private static double earthRadius;
    private static double worldSize;
    private static double halfWorld;

    public static int lonToTileX(double lon, int zoom) {
	int zoomLevel = zoom;
	double lonVal = lon;

	// Metres per pixel, since 2^(zoom+8) is the world width in pixels. The result is a global
	// pixel: lon 0 at zoom 1 gives 256, and lon 180 gives 512.
	double pixelsPerTile = worldSize / (1<< zoomLevel << 8);
	double meterOffset = earthRadius * toRadians(lonVal);
	return (int) Math.floor(((halfWorld + meterOffset) / pixelsPerTile));
    }

    public static int latToTileY(double lat, int zoom) {
	int zoomLevel = zoom;
	double latVal = lat;

	double pixelsPerTile = worldSize / (1 << zoomLevel << 8);
	double sinPhi = Math.sin(toRadians(latVal));
	double er2 = earthRadius / 2.0;
	double latPixel = 0;

	double num1 = sinPhi + 1.0;
	double num2 = 1.0 - sinPhi;
	// n = (1+sin)/(1-sin) and latPixel = ln(n), so lat 0 gives n 1 and pixel 256 at zoom 1. At the
	// poles n is 0 or infinite, latPixel is NaN and the int cast yields 0.
	double n = num1 / num2;
	if (n > 0.0) {
	    if (n == 1.0) {
		latPixel = 0.0;
	    } else if (n > 1.0) {
		double m = 1.0 / n;
		latPixel = -ln(m);
	    } else {
		latPixel = ln(n);
	    }
	} else {
	    latPixel = Double.NaN;
	}
	return (int) Math.floor((halfWorld - er2 * latPixel) / pixelsPerTile);
    }

    private static double toRadians(double lonVal) {
	return (lonVal * java.lang.Math.PI) / 180.0;
    }

    public static int toLocalX(int mx, int tx) {
	return mx - (tx * 256);
    }

    public static int toLocalY(int my, int ty) {
	return my - (ty * 256);
    }

    public static int tileFromPixelX(int tileNum) {
	return tileNum / 256;
    }

    public static int tileFromPixelY(int tileNum) {
	return tileNum / 256;
    }

    public static double metersPerPixelAt(int zoomLevel) {
	return 8.192 / powerOf(2, zoomLevel);
    }

    public static String quadKey(long tileX, long tileY, int zoomLevel) {
	String quad = "";
	// Writes one base-4 digit per level from the high bit down, with the x bit worth 1 and the y
	// bit worth 2. Tile (3, 1) at zoom 2 gives "13".
	for (int i = zoomLevel; i > 0; --i) {
	    int digit = 0;
	    int cmp = 1 << i - 1;
	    if ((tileX & cmp) != 0) {
		++digit;
	    }
	    if ((tileY & cmp) != 0) {
		digit += 2;
	    }
	    quad += digit;
	}
	return quad;
    }

    public static int tilesPerAxis(int zoom) {
	return 1 << zoom;
    }


    /**
     * For x in (0, 1], doubles x past 1 and halves it once. It then sums 2*atanh((x-1)/(x+1)) over
     * 25 odd terms and adds -ln 2 per remaining doubling. For example, 0.25 ends at 1 with count
     * 2, giving -1.386.
     */
    private static double ln(double x) {
	double y = 0;
	int intPart;

	if (x > 0.0) {
	    intPart = 0;
	    while ((x > 0.0) && (x <= 1.0)) {
		x *= 2.0;
		++intPart;
	    }

	    x /= 2.0;
	    --intPart;

	    double t = (x - 1.0) / (x + 1.0);
	    double t2 = t * t;
	    double t_n = t;
	    for (long n = 1; n < 50; n += 2) {
		double denom = (double) n;
		y += t_n / denom;
		t_n *= t2;
	    }

	    y *= 2.0;

	    for (int i = 0; i < intPart; ++i) {
		y += -0.6931471805599453; // -ln(2.0)
            }

	} else {
	    y = Double.NaN;
	}
	return y;
    }

    private static int powerOf(int b, int p) {
	// The result depends only on p: 2^p for p of 1 or more, and 2 otherwise.
	int i = 2;

	for (int j = 1; j < p; ++j) {
	    i <<= 1;
        }

	return i;
    }

    static {
	earthRadius = 6378137;
	worldSize = 2 * earthRadius * java.lang.Math.PI;
	halfWorld = worldSize / 2.0;
    }


}
