/*
 * Shows a list of apps, each row with an icon and a name, and opens the tapped row's market link.
 * onCreate fills appsItems and hands the same list to ListAdapter, which inflates rows and caches
 * their child views in a holder kept in each row's tag. The click listener indexes that list by
 * the tapped position, so rows and links stay aligned only while the adapter and listener share
 * this list.
 */
package org.meldevex.meteor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OurApps extends Activity {

	/**
	 * Shared by the adapter and the click listener.
	 */
	private List<AppsItem> appsItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ourapps);

		appsItems = new ArrayList<AppsItem>();
		// Icons are raw resources, later shown through setImageResource.
		appsItems.add(new AppsItem(R.raw.lightwave, "Light Waves",
				"market://details?id=com.example.lightwaves"));
		appsItems.add(new AppsItem(R.raw.dart, "Dart 3d",
				"market://details?id=com.example.dart3d"));
		appsItems.add(new AppsItem(R.raw.chaingem, "Gem Chain",
				"market://details?id=com.example.ChainGemFree"));
		appsItems.add(new AppsItem(R.raw.chainaction, "Chain Reaction",
				"market://details?id=com.example.chainreaction"));
		appsItems.add(new AppsItem(R.raw.loveheart, "Love Heart",
				"market://details?id=com.example.loveheart"));
		appsItems.add(new AppsItem(R.raw.cube3dspace, "Space 3D",
				"market://details?id=com.example.cube3dspace"));
		appsItems.add(new AppsItem(R.raw.spring, "Spring Flowers",
				"market://details?id=com.example.spring"));
		appsItems.add(new AppsItem(R.raw.flykite, "Fly Kite",
				"market://details?id=net.example.flykite"));
		appsItems.add(new AppsItem(R.raw.galaxy, "Galaxy 3D",
				"market://details?id=net.example.galaxy3d"));
		appsItems.add(new AppsItem(R.raw.dreamaquarium, "Dream Aquarium",
				"market://details?id=net.example.dreamaquariumfree"));
		appsItems.add(new AppsItem(R.raw.flowclouds, "Flow Clouds",
				"market://details?id=net.example.flowcloud"));
		appsItems.add(new AppsItem(R.raw.waterdroplet, "Water Droplet",
				"market://details?id=net.example.waterdropletfree"));
		appsItems.add(new AppsItem(R.raw.ricochetball, "Ricochet Ball Lite",
				"market://details?id=net.example.ricochetballlite"));

		ListView lv = findViewById(R.id.ourapps);
		lv.setAdapter(new ListAdapter(this, appsItems));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The position maps straight to the list, since getItemId returns the position
				// itself.
				String url = appsItems.get(pos).url;
				// Opening a market: link requires an installed app that handles that scheme.
				// Without one the tap does nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			}
		});
	}

	/**
	 * Groups one row's icon resource, display name and market link.
	 */
	class AppsItem {
		public int icon;
		public String name;
		public String url;

		public AppsItem(int icon, String name, String url) {
			this.icon = icon;
			this.name = name;
			this.url = url;
		}

		public int getIcon() {
			return icon;
		}

		public String getNameText() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}

	class ListAdapter extends BaseAdapter {

		/**
		 * The initial empty list is replaced by the constructor's argument.
		 */
		public List<AppsItem> appsItems = new ArrayList<AppsItem>();
		private LayoutInflater inflater;

		public ListAdapter(Context context, List<AppsItem> appsItems) {
			this.inflater = LayoutInflater.from(context);
			this.appsItems = appsItems;
		}

		public int getCount() {
			return appsItems.size();
		}

		public Object getItem(int position) {
			// Past the end this gives null instead of throwing; a negative position still throws
			// from get.
			return position < appsItems.size() ? appsItems.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView only when its id matches the list view's id, otherwise inflates a new
		 * appslist row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			AppsItem appsItem = appsItems.get(position);
			View v = null;
			if (convertView != null && convertView.getId() == R.id.ourapps) {
				v = convertView;
			} else {
				v = inflater.inflate(R.layout.appslist, parent, false);
			}

			// A row without a holder gets one built once, so later bindings skip the view lookups.
			ItemViewHolder holder = (ItemViewHolder) v.getTag();

			if (holder == null) {
				holder = new ItemViewHolder();
				holder.myImageView = v.findViewById(R.id.icon);
				holder.myTextView = v.findViewById(R.id.name);

				v.setTag(holder);
			}

			// Rows whose item is null keep their current icon and name.
			if (appsItem != null) {
				holder.myImageView.setImageResource(appsItem.getIcon());
				holder.myTextView.setText(appsItem.getNameText());
			}

			return v;
		}

		class ItemViewHolder {
			public ImageView myImageView;
			public TextView myTextView;
		}
	}
}
