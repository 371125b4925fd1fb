/*
 * Backs a list or grid of playlist items, binding each item's trimmed name and remote logo into a
 * row and narrowing the shown items with a filter. getCount, getItem and getView read only
 * filteredItemList, which starts as the same list object as itemList. ItemFilter always scans
 * itemList and publishes a new list in place of filteredItemList, leaving itemList untouched. A
 * separate static helper builds a tinted drawable with text drawn on it.
 */
package com.tellavel.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class M3uAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private int layout;
    /**
     * itemList is the full set the filter searches; filteredItemList is what the view shows.
     */
    private List<M3UParser.Item> itemList, filteredItemList;
    private ItemFilter itemFilter;

    public M3uAdapter(Context context, int layout, List<M3UParser.Item> itemList) {
        this.context = context;
        this.layout = layout;
        this.itemList = itemList;
        // Until a filter result is published, counts and positions are exactly those of the list
        // passed in.
        this.filteredItemList = itemList;
        this.itemFilter = new ItemFilter();
    }

    @Override
    public int getCount() {
        return filteredItemList.size();
    }

    @Override
    public M3UParser.Item getItem(int i) {
        return filteredItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the currently shown list, so the same item can get a different
        // id after filtering.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row view is reused as is, so every widget must be set again below.
        if (view == null) {
            // if layout is not already inflated, then inflate
            view = View.inflate(context, layout, null);
        }

        // you have to set/update the values in the widgets here
        TextView tvChannelName = (TextView) view.findViewById(R.id.textview_channel_name);
        final ImageView ivLogo = (ImageView) view.findViewById(R.id.imageview_channel);

        M3UParser.Item currentItem = getItem(i);
        final String imagePath = currentItem.getImagePath();
        tvChannelName.setText(Utils.trim(currentItem.getName()));

        try {
            // A recycled ImageView may still have a load pending for an earlier row; cancelling
            // stops that logo from landing here after scrolling.
            Picasso.with(context).cancelRequest(ivLogo);
            // The placeholder shows while the logo loads and stays if the load fails.
            Picasso.with(context).load(imagePath).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(ivLogo);
        } catch (Exception ex) {
            ivLogo.setImageResource(R.drawable.placeholder);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the constraint and each name are lowercased, so "news" matches "BBC News"; an
            // empty constraint matches every item.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            ArrayList<M3UParser.Item> filterList = new ArrayList<>();
            // The scan starts from the full list each time, so typing a new query never narrows an
            // earlier result further.
            for (int i = 0; i < itemList.size(); i++) {
                M3UParser.Item item = itemList.get(i);
                if (item.getName().toLowerCase().contains(filterString)) {
                    filterList.add(item);
                }
            }
            results.values = filterList;
            results.count = filterList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the shown list, then tells the attached view to redraw from it.
            filteredItemList = (List<M3UParser.Item>) results.values;
            notifyDataSetChanged();
        }
    }


    /**
     * Decodes the icon resource, trims one pixel from its width and height, and draws text in
     * black at 20px starting at the left edge and half the height. It then wraps the bitmap in a
     * drawable tinted by the colour resource newColor.
     */
    public static Drawable changeDrawableColor(Context context, int icon, int newColor, String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
        Paint dstPaint = new Paint();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, dstPaint);
        dstPaint.setStyle(Paint.Style.FILL);
        dstPaint.setColor(Color.BLACK);
        dstPaint.setTextSize(20f);
        canvas.drawText(text, 0, bitmap.getHeight() / 2, dstPaint);


        Drawable mutatedDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // MULTIPLY scales each pixel by the colour, so white areas take the new colour and black
        // text stays black.
        mutatedDrawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(newColor), PorterDuff.Mode.MULTIPLY));
        return mutatedDrawable;

    }


    /**
     * After a filter has been published the two fields hold different lists, so both are emptied
     * before redrawing.
     */
    public void clearData() {
        filteredItemList.clear();
        itemList.clear();
        notifyDataSetChanged();
    }
}
