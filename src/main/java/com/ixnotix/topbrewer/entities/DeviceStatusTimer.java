package com.ixnotix.topbrewer.entities;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.constants.SystemStates;
import com.ixnotix.topbrewer.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class DeviceStatusTimer.
 */
public class DeviceStatusTimer {

	/** The Constant TAG. */
	public static final String TAG = "DeviceStatusTimer";

	private static DeviceStatusTimer _instance = null;

	/** The timer. */
	private Timer timer;

	/** The Constant TICKS. */
	private final long TICKS = 250;

	/** The elapsed time. */
	private long _elapsedTime = 0;

	/** The state. */
	private int _state = SystemStates.STATE_SYSTEM_IDLE;

	/**
	 * This flag stops startTimer from scheduling a second task on the same Timer.
	 */
	private boolean _timerStarted = false;

	private boolean _isWaitingForResponse = false;

	/** The elapsed time when the last request went out. */
	private long _requestTime = 0;

	private DeviceStatusTimerTask _deviceStatusTimerTask;

	/**
	 * Start timer.
	 */
	public void startTimer() {

		if (timer == null) {
			timer = new Timer();
		}

		if (_timerStarted) {
			return;
		}

		_deviceStatusTimerTask = new DeviceStatusTimerTask();
		// The first tick comes after 750 ms, then one every 250 ms, and each tick adds 250 to
		// _elapsedTime.
		timer.scheduleAtFixedRate(_deviceStatusTimerTask, 750, TICKS);

		_timerStarted = true;
	}

	/**
	 * Cancel timer.
	 */
	public void cancelTimer() {

		if (timer == null) {
			return;
		}

		if (_timerStarted) {
			_deviceStatusTimerTask.cancel();
			// A cancelled Timer cannot be scheduled again, so it is dropped, and startTimer
			// creates a new one.
			timer.cancel();
			_timerStarted = false;
			timer = null;
		}
	}

	/**
	 * Reset time elapsed.
	 */
	public void resetTimer() {
		_elapsedTime = 0;
		_isWaitingForResponse = false;
	}

	/**
	 * Sets the state.
	 * 
	 * @param state
	 *            the new state
	 */
	public void setState(int state) {
		_state = state;
	}

	public static DeviceStatusTimer getInstance() {
		if (_instance == null) {
			_instance = new DeviceStatusTimer();
		}
		return _instance;
	}

	public class DeviceStatusTimerTask extends TimerTask {

		private final long _menuStatusTimer = 5100;
		private final long _brewStatusTimer = 2100;

		@Override
		public void run() {

			// The overall 12 seconds timer expired, stop timer.
			_elapsedTime += TICKS;

			// Without a resetTimer call, polling stops on the 49th tick, when elapsed reaches
			// 12250 ms.
			if (_elapsedTime > 12000L) {
				cancelTimer();
				return;
			}

			// If we are in waiting for response state.
			if (_isWaitingForResponse) {

				// If we are waiting for a response and it is timed out, schedule request again. It is 5 secs.
				if (_elapsedTime - _requestTime > 5000L) {

					// Clearing the wait flag and elapsed time means the next request goes out
					// after another 2100 or 5100 ms.
					resetTimer();
				}
				return;
			}

			// State 2 means the machine is brewing
			if (_state == SystemStates.STATE_SYSTEM_BREWING) {

				// While brewing, the request goes on the 9th tick (2250 ms); in other states on
				// the 21st (5250 ms). Both paths send the same brewing-status action.
				if (_elapsedTime >= _brewStatusTimer) {
					Logger.debug("DeviceStatusTimer", "startQueueRunnerService(IntentAction.RESPONSE_BREWING_STATUS)");
					startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS");
					_isWaitingForResponse = true;
					_requestTime = _elapsedTime;
				}

			} else {
				if (_elapsedTime >= _menuStatusTimer) {
					startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS");

					_isWaitingForResponse = true;
					_requestTime = _elapsedTime;
				}
			}
		}
	}

	private void startQueueRunnerService(String action) {
		QueueRunnerService_.intent(CustomApplication.getContext()).action(action).start();
	}
}
