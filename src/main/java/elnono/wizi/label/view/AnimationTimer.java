/*
 * Drives a progress value between 0 and 1 from the per-frame MapScreen.frameDelta. Each step call
 * waits out a start delay, then moves the value by frameDelta divided by the duration, times
 * speed, and reports when it reaches an end, after which the direction reverses. The result lands
 * in the static lastValue, so callers read it right after their own step call.
 */
package elnono.wizi.label.view;

import elnono.wizi.ui.MapScreen;

public final class AnimationTimer {
	private float fixed;
	private float target;

	private int state;
	private int elapsed;

	/**
	 * Static, so every timer shares it, and any timer's step overwrites it.
	 */
	public static float lastValue;

	// the second argument is not used; the end delay is always 0
	public AnimationTimer(int duration, int reserved, int startDelay) {
		this.fixed = duration;
		this.target = 0;
		this.speed = 1;
		this.endDelay = 0;
		this.startDelay = startDelay;
		this.state = 0;
		this.elapsed = 0;
	}

	public float speed;
	private int startDelay;
	private int endDelay;

	public void reset() {
		this.target = 0;
		this.speed = 1;
		this.state = 0;
		this.elapsed = 0;
	}

	/**
	 * Returns 1 on the call that reaches 1 going forward, 2 on the call that reaches 0 going back,
	 * and 0 otherwise. For example, duration 150 with frameDelta 50 adds a third per call and
	 * returns 1 on the third call.
	 */
	public int step() {
		int tmp = 0;
		float dt = MapScreen.frameDelta;

		if (this.state == 0) {
			this.lastValue = 0;
			this.elapsed += dt;
			if (this.elapsed >= this.startDelay) {
				this.elapsed = 0;
				this.state = 1;
			}
		}

		if (this.state == 1) {
			float tmp_Step = (dt / this.fixed) * this.speed;
			this.target += tmp_Step;

			if (this.target >= 1 && this.speed == 1) {
				this.state = 2;
				this.target = 1;
				tmp = 1;
			} else if (this.target <= 0 && this.speed == -1) {
				this.state = 2;
				this.target = 0;
				tmp = 2;
			}

			this.lastValue = this.target;
		}

		if (this.state == 2) {
			if (this.speed > 0) {
				this.lastValue = 1;
			} else {
				this.lastValue = 0;
			}

			this.elapsed += dt;
			// With endDelay 0 this passes on the same call that reached the end, so the next step
			// already runs in reverse.
			if (this.elapsed >= this.endDelay) {
				this.elapsed = 0;
				this.state = 1;
				this.speed = -this.speed;
			}
		}

		return tmp;
	}
}
