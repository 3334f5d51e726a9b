/*
 * Shows the app version and a machine status line. Its buttons start QueueRunnerService with a
 * reset or clean action, or ask the host activity for help. AndroidAnnotations generates the
 * InfoFragment_ subclass that binds the views and click handlers, so instances are created as
 * InfoFragment_, which is what newInstance returns.
 */
package com.ixnotix.topbrewer.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.bluetooth.QueueRunnerService_;
import com.ixnotix.topbrewer.ui.CustomTextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_info)
public class InfoFragment extends Fragment {

	@ViewById
	protected CustomTextView tbVersionText;

	@ViewById
	protected CustomTextView tbStatus;

	@Override
	public void onStart() {
		super.onStart();

		tbVersionText.setText(getString(R.string.info_version, "1.3.0-beta8",
				String.valueOf(96)));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Click(R.id.info_reset)
	protected void btnReset() {
		startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET");
	}

	@Click(R.id.info_clean)
	protected void btnClean() {
		startQueueRunnerService("com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN");
	}

	@Click(R.id.info_feedback)
	protected void ivFeedback() {
		FragmentActivity activity = getActivity();
		// The help request is dropped when the host does not implement FragmentActivityListener,
		// and also when the fragment is detached, because getActivity then returns null and
		// instanceof is false.
		if (activity instanceof FragmentActivityListener) {
			((FragmentActivityListener) activity).requestHelp();
		}

	}

	public void setStatusMessage(boolean machineAvailable, int errorId) {
		if (machineAvailable) {
			// The status text is looked up by name at run time, so errorId 3 finds the string
			// resource system_status_3. When no such resource exists, getIdentifier returns 0 and
			// the previous text stays in place.
			String statusResourceName = "system_status_" + errorId;
			// getActivity must not be null here, so this may only be called while the fragment is
			// attached.
			int resourceId = getResources().getIdentifier(statusResourceName, "string", getActivity().getPackageName());

			if (resourceId > 0) {
				tbStatus.setText(getString(resourceId));
			}
		} else {
			tbStatus.setText(R.string.machine_unavailable);
		}
	}

	private void startQueueRunnerService(String action) {
		QueueRunnerService_.intent(getActivity()).action(action).start();
	}

	public static InfoFragment newInstance() {
		return new InfoFragment_();
	}
}
