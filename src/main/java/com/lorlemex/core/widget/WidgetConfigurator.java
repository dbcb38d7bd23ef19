/*
 * Lets the user choose which of four layouts a newly added app widget shows. The host starts the
 * activity with the widget id in the intent. The list shows one row per entry of the three
 * parallel arrays, and a tap passes that row's type to select. select saves the type in shared
 * preferences keyed by the widget id, broadcasts an update to this package, and returns the id
 * with RESULT_OK. Leaving any other way keeps the RESULT_CANCELED that onCreate sets first.
 */
package com.lorlemex.core.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.R;

public class WidgetConfigurator extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Type codes saved per widget, in list order. Row i uses WIDGET_TYPES[i], WIDGET_TITLE_IDS[i]
	 * and WIDGET_PREVIEW_IDS[i], so all three arrays must keep the same length and order. For
	 * example, tapping the second row saves type 0.
	 */
	static final int[] WIDGET_TYPES = {
	                                100,
	                                0,
	                                1,
	                                2
	                                };
	static final int[] WIDGET_TITLE_IDS = {
	                                R.string.mint_widget_summary,
	                                R.string.mint_widget_balances,
	                                R.string.mint_widget_feed,
	                                R.string.mint_widget_txns
	                                };
	static final int[] WIDGET_PREVIEW_IDS = {
	                                R.drawable.mint_widget_configure_summary,
	                                R.drawable.mint_widget_configure_balances,
	                                R.drawable.mint_widget_configure_feed,
	                                R.drawable.mint_widget_configure_txns
	                                };
	
	/**
	 * Id of the widget being configured. It is read once in onCreate and then used as the
	 * preferences key and in both outgoing intents.
	 */
	int appWidgetId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that pressing back, or the early finish below, reports a
        // cancel to the widget host.
        setResult(RESULT_CANCELED);

        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        setTitle(R.string.mint_select_widget);
        setContentView(R.layout.mint_widget_configure);
        
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(new WidgetAdapter());
        lv.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select(WIDGET_TYPES[position]);
    }
    
    void select(int type) {
           // Store the chosen widget type for this widget id.
           SharedPreferences prefs = getSharedPreferences("com.lorlemex.core.widgetpreferences", 0);
           
           SharedPreferences.Editor editor = prefs.edit();
           // The key is the id as text, so widget 42 stores its type under "42". Configuring the
           // same id again overwrites the stored type.
           editor.putInt(String.valueOf(appWidgetId), type);
           // commit writes synchronously, so the value is saved before the update broadcast is
           // sent.
           editor.commit();

           // It is the responsibility of the configuration activity to update the app widget
           Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
           intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
           // setPackage limits the broadcast to receivers in this app.
           sendBroadcast(intent.setPackage(getPackageName()));

           // Make sure we pass back the original appWidgetId
           Intent resultValue = new Intent();
           resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
           setResult(RESULT_OK, resultValue);
           finish();
    }
    
    private class WidgetAdapter extends BaseAdapter {
        public int getCount() {
            return WIDGET_TYPES.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView. It fills the title
         * and preview from the arrays at the same position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(WidgetConfigurator.this);
            View v = inflater.inflate(R.layout.mint_widget_configure_item, null);
            
            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(WIDGET_TITLE_IDS[position]);
            
            ImageView iv = (ImageView) v.findViewById(R.id.preview);
            iv.setImageResource(WIDGET_PREVIEW_IDS[position]);
            
            return v;
        }
        
    }
}
