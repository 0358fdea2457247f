/*
 * Lists the device accounts of this app's account type, logs in with a tapped account, and deletes
 * an account when its row is swiped away and the user confirms. The accounts listener is
 * registered in onResume and removed in onPause. Each time it fires, it refills the adapter with
 * accounts of mAccountType. A tap puts the list in progress mode, which this fragment ends only
 * when login fails. Deletion removes the row at once, then fetches a token on a background thread,
 * sends a "delete" token update through Session and removes the account from AccountManager.
 * Failures post back through mHandler to show an error and reload the list.
 */
package com.bravaro.dashboard.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalberix.internal.oauth_android.BravaroAccountGeneral;
import com.bravaro.core.Session;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.adapters.AccountAdapter;
import com.bravaro.dashboard.ui.utils.OkCancelDialogFragment;
import com.bravaro.dashboard.ui.utils.SwipeDismissListViewTouchListener;
import com.bravaro.dashboard.ui.utils.UIUtils;
import com.bravaro.remote.handlers.ResponseHandler;

import java.io.IOException;

public class LoginFragment extends Fragment {

	private AccountAdapter mAccountsAdapter;
	private AccountManager mAccountManager;
	/**
	 * Read from a string resource in onCreateView. It filters both the listener and the reload
	 * done after a failed delete, so it must be set before onResume registers the listener.
	 */
	private String mAccountType;
	private View mRootView;
	/**
	 * Created in onCreateView, so runnables posted from background callbacks run on the thread
	 * that built the view.
	 */
	private Handler mHandler;

	private OnAccountsUpdateListener mAccountsUpdateListener = new OnAccountsUpdateListener() {
		@Override
		public void onAccountsUpdated(Account[] accounts) {
			// The adapter is rebuilt from scratch on every call. deleteFailed also calls this
			// directly to restore a row whose account is still in AccountManager.
			mAccountsAdapter.clear();
			for (Account account : accounts) {
				if (account.type.equals(mAccountType)) {
					mAccountsAdapter.add(account);
				}
			}
			mAccountsAdapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemClickListener mAccountSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {

			// A null item starts no login.
			final Account account = mAccountsAdapter.getItem(position);
			if (account != null) {
				// The tapped row shows progress, and the list and the add button are disabled, so
				// a second tap cannot start another login meanwhile.
				showProgress(position);
				((LoginActivity) getActivity()).login(account,
						new ResponseHandler() {
							@Override
							public void onSuccess(String response) {
								super.onSuccess(response);
								// Success stores the account as the app's active account. Progress
								// is not cleared here.
								BravaroAccountGeneral.addAppActiveAccount(
										LoginFragment.this.getActivity(),
										account, mAccountType);
							}

							@Override
							public void onFailure(int statusCode,
									Throwable throwable) {
								super.onFailure(statusCode, throwable);
								// The failure may arrive after the fragment is detached. Only an
								// attached fragment clears its progress, and that work is posted
								// through mHandler.
								if (isAdded()) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											removeProgress();
										}
									});
								}
							}
						});
			}

		}
	};

	// Shows the first swipe hint only when it has its full height and the list container is not overflowing
	private View.OnLayoutChangeListener mSwipeLabelFix = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// For example, if the label measures 40 pixels but the dimension rounds to 48, the
			// label is squeezed, and the second hint is shown instead.
			int realFirstSwipeHeight = mRootView
					.findViewById(R.id.first_swipe_label).getHeight();
			int requiredFirstSwipeHeight = Math.round(getResources()
					.getDimension(R.dimen.login_swipe_label_height));

			ViewGroup listContainer = (ViewGroup) mRootView
					.findViewById(R.id.list_container);
			int containerHeight = listContainer.getHeight();
			// Adds up the heights of the container's direct children. For example, children of 300
			// and 200 in a 450-high container overflow it.
			int childrenHeight = 0;
			for (int i = 0; i < listContainer.getChildCount(); i++) {
				childrenHeight += listContainer.getChildAt(i).getHeight();
			}

			// After each layout pass exactly one of the two hints is visible. INVISIBLE rather
			// than GONE keeps each label's space in the layout.
			if (realFirstSwipeHeight == requiredFirstSwipeHeight
					&& childrenHeight <= containerHeight) {
				mRootView.findViewById(R.id.first_swipe_label).setVisibility(
						View.VISIBLE);
				mRootView.findViewById(R.id.second_swipe_label).setVisibility(
						View.INVISIBLE);
			} else {
				mRootView.findViewById(R.id.first_swipe_label).setVisibility(
						View.INVISIBLE);
				mRootView.findViewById(R.id.second_swipe_label).setVisibility(
						View.VISIBLE);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_login, container, false);
		mHandler = new Handler();

		final ListView accounts = (ListView) mRootView
				.findViewById(R.id.accounts_list);
		mAccountsAdapter = new AccountAdapter(getActivity());

		// A "force_account_progress" argument other than -1 starts that row in progress mode. This
		// must come after mRootView and the adapter are assigned, because showProgress uses both.
		if (getArguments() != null
				&& getArguments().getInt("force_account_progress", -1) != -1) {
			showProgress(getArguments().getInt("force_account_progress"));
		}

		mAccountType = getString(R.string.bravaro_account_type);

		mAccountManager = AccountManager.get(getActivity());
		accounts.setAdapter(mAccountsAdapter);
		accounts.setOnItemClickListener(mAccountSelectedListener);

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				accounts, mDismissCallback);
		touchListener.setAlphaEnabled(false);
		touchListener.setRightSwipeEnabled(false);
		touchListener.setSwipeViewId(R.id.account_container);
		accounts.setOnTouchListener(touchListener);
		// The same swipe listener handles touches, and the scroll listener it makes is attached as
		// well.
		accounts.setOnScrollListener(touchListener.makeScrollListener());

		// The hint choice is re-evaluated after every layout change of the first label.
		mRootView.findViewById(R.id.first_swipe_label).addOnLayoutChangeListener(
						mSwipeLabelFix);

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing true calls the listener right away with the current accounts, so the list fills
		// on every resume. A null handler delivers the calls on the main thread.
		mAccountManager.addOnAccountsUpdatedListener(mAccountsUpdateListener,
				null, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so the adapter is not updated while the fragment is paused.
		mAccountManager.removeOnAccountsUpdatedListener(mAccountsUpdateListener);
	}

	/**
	 * Needs onCreateView to have run. Unlike removeProgress, this does not check mRootView for
	 * null.
	 */
	public void showProgress(int accountIndex) {
		mRootView.findViewById(R.id.accounts_list).setEnabled(false);
		mAccountsAdapter.showProgress(accountIndex);
		mRootView.findViewById(R.id.add_another_account).setEnabled(false);
	}

	public void removeProgress() {
		if (mRootView != null) {
			mRootView.findViewById(R.id.add_another_account).setEnabled(true);
			mRootView.findViewById(R.id.accounts_list).setEnabled(true);
			// -1 clears the row progress, the same value that means "none" for the creation
			// argument.
			mAccountsAdapter.showProgress(-1);
		}
	}

	/**
	 * Because isPreDismissEnabled returns true, onPreDismiss runs first, and each request must end
	 * in dismiss or cancel. onDismiss then deletes the accounts.
	 */
	private SwipeDismissListViewTouchListener.DismissCallbacks mDismissCallback = new SwipeDismissListViewTouchListener.DismissCallbacks() {
		@Override
		public void onDismiss(ListView listView, int[] reverseSortedPositions) {

			for (int position : reverseSortedPositions) {
				// Each account is looked up by position before deleteAccount removes it from the
				// adapter. With positions in ascending order, each removal would shift the
				// positions still to come.
				final Account account = mAccountsAdapter.getItem(position);
				if (account != null) {
					deleteAccount(account);
				}

			}
			mAccountsAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean canDismiss(int position) {
			return true;
		}

		@Override
		public void onPreDismiss(final SwipeDismissListViewTouchListener.DismissRequest dismissRequest, int index) {
			// Offline, an error dialog appears and the request is cancelled. Online, a
			// confirmation titled with the account name either dismisses or cancels the request.
			if (!((LoginActivity) getActivity()).isNetworkAvailable()) {
				UIUtils.showErrorDialog(getActivity(), R.string.no_connection,
						R.string.error_delete_title);
				dismissRequest.cancel();
			} else {
				final Account account = mAccountsAdapter.getItem(index);
				UIUtils.showOkCancelDialog(getActivity(), account.name,
						getString(R.string.really_delete_account), R.string.ok,
						new OkCancelDialogFragment.BtnListener() {
							@Override
							public void onPressed() {
								dismissRequest.dismiss();
							}
						}, new OkCancelDialogFragment.BtnListener() {
							@Override
							public void onPressed() {
								dismissRequest.cancel();
							}
						});
			}

		}

		@Override
		public boolean isPreDismissEnabled() {
			return true;
		}

	};

	/**
	 * The row leaves the adapter first, so the list changes at once while the server call is still
	 * running.
	 */
	private void deleteAccount(final Account account) {
		mAccountsAdapter.remove(account);
		// Reports the failed delete and brings the row back.
		final Runnable deleteFailed = new Runnable() {
			@Override
			public void run() {

				if (isAdded()) {
					UIUtils.showError(
							getActivity(),
							getString(
									R.string.error_delete_account,
									account.name));
					// Re-reading the accounts from AccountManager brings the row back, because the
					// account has not yet been removed there.
					mAccountsUpdateListener
							.onAccountsUpdated(mAccountManager
									.getAccountsByType(mAccountType));
				}
			}
		};
		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// blockingGetAuthToken must not run on the main thread, which is why all this
					// work runs on its own Thread.
					String token = mAccountManager.blockingGetAuthToken(account,
							"token_type_full_access", true);
					if (token != null) {
						// Session is initialized lazily with this account's service URL. This is
						// skipped if the fragment has already lost its activity.
						if (!Session.getInstance().isInitialized() && getActivity() != null) {
							Session.getInstance().initSession(
									((LoginActivity) getActivity())
											.getServiceUrl(account));
						}
						Session.getInstance().updateToken("delete", token,
								new ResponseHandler() {
									@Override
									public void onSuccess(String response) {
										super.onSuccess(response);
										// Removing the account from AccountManager also fires the
										// accounts listener, while it is registered.
										mAccountManager.removeAccount(account,
												null, null);
									}

									@Override
									public void onFailure(int statusCode,
											Throwable throwable) {
										super.onFailure(statusCode, throwable);

										// A failure with a throwable restores the row and reports
										// the error. A failure without one still removes the
										// account locally.
										if (throwable != null) {
											mHandler.post(deleteFailed);
										} else {
											mAccountManager.removeAccount(account,
													null, null);
										}
									}
								});
					} else {
						// A null token aborts the delete the same way as the exceptions below.
						mHandler.post(deleteFailed);
					}
				} catch (OperationCanceledException e) {
					e.printStackTrace();
					mHandler.post(deleteFailed);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.post(deleteFailed);
				} catch (AuthenticatorException e) {
					e.printStackTrace();
					mHandler.post(deleteFailed);
				}

			}
		});
		tr.start();

		// The count is checked right after the local removal, not after the server answers, so
		// removing the last row leaves this screen even while its delete is still running.
		if (mAccountsAdapter.getCount() == 0) {
			((LoginActivity) getActivity()).goToFirstScreen();
		}
	}

}
