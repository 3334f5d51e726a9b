package com.ixnotix.topbrewer.entities;

import android.os.Handler;

/**
 * Runs a task on a Handler repeatedly while the criteria allow it. start does nothing until init
 * has supplied all three non-null values.
 */
public class RetryTimer {

	private boolean started;
	private Handler handler;
	private Runnable task;

	private Runnable internalRunnable;

	private Criteria criteria;

	public void init(Handler handler, Runnable task, Criteria criteria) {
		this.handler = handler;
		this.task = task;
		this.criteria = criteria;
	}

	/**
	 * The first run happens after retryMillis, not at once. Calls while already started are
	 * ignored, so a new interval applies only after stop or once the criteria end the runs.
	 */
	public void start(final long retryMillis) {
		// Check if everything was assigned
		if ((handler == null) || (task == null) || (criteria == null)) {
			return;
		}

		// Start the timer if it is not started
		if (!started) {
			started = true;

			// Create a runnable that triggers the specified task and waits
			// again
			internalRunnable = new Runnable() {

				@Override
				public void run() {
					// Execute the task
					task.run();

					// Check if we should call again, unless the task stopped the timer
					if (started && criteria.shouldRetry()) {
						// Retry again in specified millis
						handler.postDelayed(this, retryMillis);
					} else {
						started = false;
					}
				}
			};

			// Start the timer
			handler.postDelayed(internalRunnable, retryMillis);
		}
	}

	public void stop() {
		if (started) {
			started = false;

			// Stop the timer
			handler.removeCallbacks(internalRunnable);
			internalRunnable = null;
		}
	}

	private boolean shouldRetry() {
		return false;
	}

	public interface Criteria {
		boolean shouldRetry();
	}
}
