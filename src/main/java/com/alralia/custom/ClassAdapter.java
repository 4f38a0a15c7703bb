/*
 * Supplies a ViewPager with one page per day: a ListView of that day's classes when the day has
 * items, or a centred bold message when it has none. The constructor builds a ListView for every
 * day up front through the recursive createDayView, which fills dayViews in index order so each
 * day's view sits at its own position. instantiateItem reuses those cached lists and only attaches
 * them to the pager, and destroyItem only detaches them, so the cache outlives page swaps. Class
 * taps from any list go to the single ScheduleItemListener.
 */
package com.alralia.custom;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.adapters.ClassListAdapter;
import com.alralia.model.DatosCliente;
import com.alralia.model.ItemGroup;
import com.alralia.session.AppSession;

import java.util.ArrayList;
import java.util.List;

public class ClassAdapter extends PagerAdapter {
    
    List<ItemGroup> days;
    /**
     * Cache parallel to days: index n holds day n's ListView, or null for an empty day that
     * instantiateItem reached first.
     */
    List<ListView> dayViews;
    Activity activity;
    
    public static interface ScheduleItemListener {
    	public void onItemSelected(DatosCliente clase);
    }
    
    private ScheduleItemListener itemListener;
    
    public ClassAdapter(Activity activity, List<ItemGroup> clases) {
        this.days = clases;
        this.activity = activity;
        dayViews = new ArrayList<ListView>();
        
        // Building the last day makes createDayView build every earlier day first, so afterwards
        // dayViews holds one list per day.
        createDayView(clases.size() - 1);
    }
    
    private ListView createDayView(int position) {
    	
    	ListView listView = new ListView(activity);
    	listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	// Creates the views of the previous days first so that the list can be filled in order
    	if (position > dayViews.size()) createDayView(position - 1);
    	
		ClassListAdapter adapter = new ClassListAdapter(activity, days.get(position).items);
		// itemListener is read when the tap happens, not when the list is built, so a listener set
		// later still receives clicks.
		adapter.setOnClassSelectedListener(new ClassListAdapter.OnClassSelectedListener() {
			
			@Override
			public void onClassSelected(DatosCliente clase) {
				if (itemListener != null) {
					itemListener.onItemSelected(clase);
				}
			}
		});
		listView.setAdapter(adapter);
    	dayViews.add(position, listView);
    	return listView;
    }
    
    public void setItemListener(ScheduleItemListener itemListener)
	{
		this.itemListener = itemListener;
	}

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Pages are keyed by the view itself, because instantiateItem returns the same view it
        // added to the pager.
        return v == o;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
    	
    	View result = null;
    	
    	if (days.get(position).items.size() > 0) {
    		ListView listView;
    		if (position >= dayViews.size()) {
    			listView = createDayView(position);
    		} else {
    			listView = dayViews.get(position);
    		}
    		((ViewPager) container).addView(listView);
    		
    		result = listView;
    	} else
    	{
    		TextView tv = new TextView(activity);
    		result = tv;
    		
    		tv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
			tv.setTextSize(16);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(AppSession.config.getColorAccent());
			
			tv.setText("No hay clases para este dia");
			if (position >= dayViews.size()) {
				dayViews.add(position, null);
			}
			((ViewPager) container).addView(tv);
    	}
    	
        return result;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
