package elnono.wizi.label.view;

/**
 * The constructor only zeroes map and tile positions; other fields keep their initial values.
 */
public final class MapViewport {
	public float moveSpeed = 500;
	public float rotation = 0.0f;
	public float scale = 1.0f;

	public int mapX;
	public int mapY;
	public int tileX;
	public int tileY;
	public int stepFrames = 4;
	public int lives = 3;
	public int targetId = -1;
	public static float gravity;

	public MapViewport(int speed, int startX, int startY, int width,
			int height, int maxLives) {
		mapX = 0;
		mapY = 0;
		this.tileX = 0;
		tileY = 0;
	}
	

}
