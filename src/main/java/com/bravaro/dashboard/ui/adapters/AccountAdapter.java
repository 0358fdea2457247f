package com.bravaro.dashboard.ui.adapters;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravaro.dashboard.R;

/**
 * Account rows: the account name, and a spinner on the row that is logging in.
 */
public class AccountAdapter extends ArrayAdapter<Account> {

	private int mProgressPosition = -1;

	public AccountAdapter(Context context) {
		super(context, R.layout.account_item);
	}

	/**
	 * Shows the spinner on that row only; -1 shows none.
	 */
	public void showProgress(int position) {
		mProgressPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).name);
		convertView.findViewById(R.id.progress).setVisibility(position == mProgressPosition ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
