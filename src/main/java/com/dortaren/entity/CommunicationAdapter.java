/*
 * Adapts a list of CommunicationEntity objects to a list view: each row is inflated from the
 * layout the entity itself names, and the entity's account name, sent time and message text fill
 * three text views in that row.
 */
package com.dortaren.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortaren.R;

import java.util.ArrayList;

public class CommunicationAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CommunicationEntity> list;

	public CommunicationAdapter(Context context, ArrayList<CommunicationEntity> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list is kept by reference, so after the caller changes it, notifyDataSetChanged is
		// needed for the view to catch up.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are inserted or removed.
		return position;
	}

	// rows inflate each entity's own layout (item_sender or item_receiver), so no view is reused
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommunicationEntity entity = list.get(position);
		// Inflating fresh per call keeps a row from reusing a view built from another entity's
		// layout, at the cost of one inflation per row.
		View view = LayoutInflater.from(context).inflate(entity.getLayoutID(), parent, false);
		((TextView) view.findViewById(R.id.account_name)).setText(entity.getAccountName());
		((TextView) view.findViewById(R.id.sender_time)).setText(entity.getSendedTime());
		((TextView) view.findViewById(R.id.msg_content)).setText(entity.getSendedMsg());
		return view;
	}
}
