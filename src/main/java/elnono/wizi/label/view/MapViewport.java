package elnono.wizi.label.view;

/**
 * The constructor only zeroes the delays, the phase and the elapsed time; other fields keep their
 * initial values.
 */
public final class MapViewport {
	public float duration = 500;
	public float progress = 0.0f;
	public float direction = 1.0f;

	public int endDelay;
	public int startDelay;
	public int phase;
	public int elapsed;
	public int endAction = 4;
	public int frameAction = 3;
	public int returnAction = -1;
	public static float lastValue;

	public MapViewport(int duration, int endDelay, int startDelay, int endAction,
			int frameAction, int returnAction) {
		this.endDelay = 0;
		this.startDelay = 0;
		this.phase = 0;
		elapsed = 0;
	}
	

}
