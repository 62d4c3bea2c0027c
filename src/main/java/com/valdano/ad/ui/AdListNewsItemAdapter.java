package com.valdano.ad.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valdano.ad.IAd;
import com.valdano.ad.R;
import com.valdano.android.model.IListNewsItem;

import java.util.List;

/**
 * This adapter renders News items in the list and Ad items as well.
 * This is appropriate because the substitute ads and the list items share the same real estate in the list.
 * 
 * Items that implement IAd are rendered as ads; all other items are rendered
 * by the subclass through getContentItemView().
 */
public abstract class AdListNewsItemAdapter extends ArrayAdapter<IListNewsItem> {
	private final static String LOG_TAG = "AdListNewsItemAdapter";
	
	/**
	 * View type 0 is reserved for ads. Subclasses must return content types
	 * 1..getContentViewTypeCount(); returning 0 throws in getItemViewType.
	 */
	public final static int VIEWTYPE_AD = 0;
	
	/**
	 * No text view resource id is passed to the ArrayAdapter; views are created in getView().
	 */
	private static final int NO_TEXT_VIEW_RESOURCE_ID_ALLOWED = 0;
	
	public AdListNewsItemAdapter(Context context) {
		// Resource id 0 is acceptable only because getView is overridden and never uses the
		// ArrayAdapter's default text view.
		super(context, NO_TEXT_VIEW_RESOURCE_ID_ALLOWED);
	}
	
	public AdListNewsItemAdapter(Context context, List<IListNewsItem> adListNewsItemsInCategory) {
		super(context, NO_TEXT_VIEW_RESOURCE_ID_ALLOWED, adListNewsItemsInCategory);
		
	}
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {		
		View view = convertView;
		
		int viewType = this.getItemViewType(position);
		if (viewType == VIEWTYPE_AD) {

			// ListView hands back only a convertView of the same view type, so a non-null view
			// here is an inflated ad row.
			if (view == null) {
				LayoutInflater vi = LayoutInflater.from(parent.getContext());
				view = vi.inflate(R.layout.list_item_ad, parent, false);
			}
			
	        ImageView adImageView = (ImageView) view.findViewById(R.id.ad_image_view);
            // This cast holds because getItemViewType returns VIEWTYPE_AD only for items that
            // implement IAd.
            IAd ad = (IAd) this.getItem(position);
            adImageView.setTag(R.id.ad_owning_view_in_list_id, ad);            
            ad.fetchAdImage(adImageView, IAd.XX_LARGE);
		} else {
			view = getContentItemView(position, convertView, parent);
		}
		
		return view;
	}
	
	/**
	 * This method replaces the current data in the adapter.
	 * Clients should call notifyDatasetChanged() on the Adapter to process the effects of the changes.
	 * The list of news items cannot be null.
	 */
	public void replaceList(List<IListNewsItem> newsItems) {
		// A null list throws NullPointerException in the loop below.
		this.clear();
		
		for (IListNewsItem listNewsItem : newsItems) {
			this.add(listNewsItem);
		}		
	}
	
	/**
	 * The view type is the adapter parent's list plus one for the ad.
	 */
	@Override
	public final int getViewTypeCount() {
		// For example, 2 content types give 3 view types: 0 for the ad, and 1 and 2 for content.
		int viewTypes = getContentViewTypeCount();
		viewTypes++; // increment to account for the ad.
		return viewTypes;
	}
	
	@Override
	public final int getItemViewType(int position) {
		int viewType;
		
		if (this.getItem(position) instanceof IAd) {
			viewType = VIEWTYPE_AD;
		} else {
			viewType = getContentItemViewType(position);
			if (viewType == VIEWTYPE_AD) {
				String errorMessage = "The ContentItemViewType CANNOT return a view type integer equal to the AdListNewsItemAdapter.VIEWTYPE_AD constant.";
				throw new IllegalStateException(errorMessage);
			}
		}
		
		return viewType;
	}

	
	protected abstract View getContentItemView(int position, View convertView, ViewGroup parent);

	protected abstract int getContentItemViewType(int position);

	protected abstract int getContentViewTypeCount();
}
