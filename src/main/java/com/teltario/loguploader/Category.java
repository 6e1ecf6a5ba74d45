/*
 * Shows nine issue categories in a grid. Tapping one opens ErrorTypes with a category code of 100
 * to 900 and a request code equal to the tapped position. When ErrorTypes returns a reason under
 * the key that matches that request code, this screen hands REASON and CATEGORY back to its own
 * caller with RESULT_OK and closes. Back and Up return RESULT_CANCELED. The inner adapter builds
 * each cell's icon, label and pressed/normal oval background from the same position constants.
 */
package com.teltario.loguploader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class Category extends Activity {

	private String TAG = "Category";
	private Context mContext;
	private GridView gridview;

	/**
	 * These constants are grid positions, so their order must match listitem and both switches
	 * below.
	 */
	private final int INTERNET_ISSUE = 0;
	private final int POWER_BATTERY_ISSUE = 1;
	private final int SYSTEM_ISSUE = 2;
	private final int BLUETOOTH_ISSUE = 3;
	private final int GPS_ISSUE = 4;
	private final int CAMERA_ISSUE = 5;
	private final int PHONE_ISSUE = 6;
	private final int APP_ISSUE = 7;
	private final int SUGGESSTION_AND_OTHERS = 8;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview_sample);
		initializaiton();
	}

	private void initializaiton() {
		mContext = getApplicationContext();
		Gridviewadapter gridvieadpter = new Gridviewadapter(mContext);
		gridview = (GridView) findViewById(R.id.gridviewsample);		
		gridview.setAdapter(gridvieadpter);		
		// Shows the Up arrow, which is handled in onOptionsItemSelected as a cancel.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Intent startreasonintent = new Intent();
				startreasonintent.setClass(mContext, ErrorTypes.class);
				// Each position p sends category (p+1)*100 and uses p as the request code, so
				// onActivityResult can tell which category the reply belongs to. Example: tapping
				// position 2 sends Category 300 with request code 2.
				switch (position) {
				case INTERNET_ISSUE:					
					startreasonintent.putExtra("Category", 100);					
					startActivityForResult(startreasonintent, 0);
					break;
				case POWER_BATTERY_ISSUE:					
					startreasonintent.putExtra("Category", 200);				
					startActivityForResult(startreasonintent, 1);
					break;
				case SYSTEM_ISSUE:					
					startreasonintent.putExtra("Category", 300);
					startActivityForResult(startreasonintent, 2);
					break;
				case BLUETOOTH_ISSUE:					
					startreasonintent.putExtra("Category", 400);
					startActivityForResult(startreasonintent, 3);
					break;
				case GPS_ISSUE:					
					startreasonintent.putExtra("Category", 500);
					startActivityForResult(startreasonintent, 4);
					break;
				case CAMERA_ISSUE:					
					startreasonintent.putExtra("Category", 600);
					startActivityForResult(startreasonintent, 5);
					break;
				case PHONE_ISSUE:					
					startreasonintent.putExtra("Category", 700);
					startActivityForResult(startreasonintent, 6);	
					break;
				case APP_ISSUE:					
					startreasonintent.putExtra("Category", 800);
					startActivityForResult(startreasonintent, 7);
					break;
				case SUGGESSTION_AND_OTHERS:					
					startreasonintent.putExtra("Category", 900);	
					startActivityForResult(startreasonintent, 8);
					break;
				// Positions outside 0..8 start nothing.
				default:
					break;
				}
				
			 	
			}
		});

	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		int Category = 0;
		
		int returndata = 999; //999 default
		// The request code chooses which extra key holds the reason and restores the matching
		// category code.
		switch(requestCode){
		
			case 0:
				// This reads from data with no null check, so the child is expected to return an
				// Intent on every request code from 0 to 8.
				returndata = data.getIntExtra("Internet_Issue", 999); //999 default
				Category = 100;
				break;
			case 1:
				returndata = data.getIntExtra("Power_Issue", 999);
				Category = 200;
				break;
			case 2:
				returndata = data.getIntExtra("System_Issue", 999);
				Category = 300;
				break;
			case 3:
				returndata = data.getIntExtra("Bluetooth_Issue", 999);
				Category = 400;
				break;
			case 4:
				returndata = data.getIntExtra("GPS_Issue", 999);
				Category = 500;
				break;
			case 5:
				returndata = data.getIntExtra("Camera_Issue", 999);
				Category = 600;
				break;
			case 6:
				returndata = data.getIntExtra("Phone_Issue", 999);
				Category = 700;
				break;
			case 7:
				returndata = data.getIntExtra("App_Issue", 999);
				Category = 800;
				break;
			case 8:
				returndata = data.getIntExtra("Suggestion_Issue", 999);
				Category = 900;
				break;
			default:
				break;
		
		}
		
		Log.d(TAG, "return value is:" + String.valueOf(returndata) + " ,Category:" + String.valueOf(Category) +
				" ,result is:" + String.valueOf(resultCode));
		// 999 is the sentinel for no reason chosen, and in that case this screen stays open.
		// Example: request code 2 returning System_Issue 5 finishes with REASON 5 and CATEGORY
		// 300.
		if(returndata != 999){			
			Intent return_intent = new Intent();
			return_intent.putExtra("REASON", returndata);
			return_intent.putExtra("CATEGORY", Category);
			setResult(RESULT_OK, return_intent);		
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// The canceled result is set before finish so the caller receives it. super.onBackPressed
		// then runs its normal finish as well.
		Intent return_intent = new Intent();
		setResult(RESULT_CANCELED, return_intent);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true; 
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent return_intent = new Intent();
			setResult(Activity.RESULT_CANCELED, return_intent);
			finish();
			break;
		default:
			// Returning false lets the framework keep handling menu items this screen does not
			// use.
			result = false;
		}
		return result;
	}

	/**
	 * Backs the grid with nine fixed labels. Cells are recycled, and each bind recolours them for
	 * their position.
	 */
	private class Gridviewadapter extends BaseAdapter {

		private Context mContext;
		/**
		 * A holder stored in the cell's tag, so a recycled view does not repeat findViewById.
		 */
		public class TagView{
			ImageView image;
			TextView text;
			public TagView(ImageView image, TextView text){
				this.image=image;
				this.text=text;
			}
		}
		


		private Gridviewadapter(Context context) {
			mContext = context;
		}

		/**
		 * The field initializer calls the enclosing Activity's getString, so the adapter can only
		 * be built once the Activity has resources, as it is in initializaiton. The entry order
		 * must follow the position constants.
		 */
		private String[] listitem = {
				getString(R.string.Category_Internet_Issue),  getString(R.string.Category_power_battery), getString(R.string.Category_System_Issue), 
				getString(R.string.Category_bluetooth), getString(R.string.Category_GPS), getString(R.string.Category_Camera),
				getString(R.string.Category_Phone_Issue),
				getString(R.string.Category_APP_Issue), getString(R.string.Category_Suggestion_and_others_Issue)
				};

		@Override
		public int getCount() {
			return listitem.length;
		}

		@Override
		public Object getItem(int position) {
			return listitem[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TagView viewtag;
			// Both colours stay 0, which is fully transparent, for a position that no case
			// matches.
			int nColor=0;
			int pColor=0;
			// A null convertView means a new cell that gets inflated and tagged. Otherwise the
			// holder is read back from the recycled cell.
			if(convertView==null){
				convertView=Category.this.getLayoutInflater().inflate(
						R.layout.grid_item, parent, false);
				//tag the view to retrieve it later
				viewtag = new TagView((ImageView)convertView.findViewById(R.id.image),
						(TextView)convertView.findViewById(R.id.text));
				convertView.setTag(viewtag);
				
			}
			else{
				viewtag=(TagView)convertView.getTag();
			}
			

			switch (position) {
			case INTERNET_ISSUE:
				viewtag.image.setImageResource(R.drawable.network);										
				viewtag.text.setText(listitem[position]);
				nColor = mContext.getResources().getColor(R.color.Network_n_color);
				pColor = mContext.getResources().getColor(R.color.Network_p_color);
		
				break;
			case POWER_BATTERY_ISSUE:
				viewtag.image.setImageResource(R.drawable.power);
				viewtag.text.setText(listitem[position]);				
				nColor = mContext.getResources().getColor(R.color.Power_n_color);
				pColor = mContext.getResources().getColor(R.color.Power_p_color);
				
				break;
			case SYSTEM_ISSUE:
				viewtag.image.setImageResource(R.drawable.system);
				viewtag.text.setText(listitem[position]);	
                nColor = mContext.getResources().getColor(R.color.System_n_color);
                pColor = mContext.getResources().getColor(R.color.System_p_color);
                
				break;
			case BLUETOOTH_ISSUE:				
				viewtag.image.setImageResource(R.drawable.bluetooth);		
				viewtag.text.setText(listitem[position]);			
				nColor = mContext.getResources().getColor(R.color.Bluetooth_n_color);
				pColor = mContext.getResources().getColor(R.color.Bluetooth_p_color);
				
				break;
			case GPS_ISSUE:						
				viewtag.image.setImageResource(R.drawable.gps);		
				viewtag.text.setText(listitem[position]);
				nColor = mContext.getResources().getColor(R.color.GPS_n_color);
				pColor = mContext.getResources().getColor(R.color.GPS_p_color);
				
				break;
			case CAMERA_ISSUE:
				viewtag.image.setImageResource(R.drawable.camera);
				viewtag.text.setText(listitem[position]);
				nColor = mContext.getResources().getColor(R.color.Camera_n_color);
				pColor = mContext.getResources().getColor(R.color.Camera_p_color);
				
				break;
			case PHONE_ISSUE:			
				
				viewtag.image.setImageResource(R.drawable.phone);
				viewtag.text.setText(listitem[position]);
				nColor = mContext.getResources().getColor(R.color.Phone_n_color);
				pColor = mContext.getResources().getColor(R.color.Phone_p_color);
				
				break;				
			case APP_ISSUE:				
				viewtag.image.setImageResource(R.drawable.app);		
				viewtag.text.setText(listitem[position]);	
				nColor = mContext.getResources().getColor(R.color.Apps_n_color);
				pColor = mContext.getResources().getColor(R.color.Apps_p_color);
				
				break;
			case SUGGESSTION_AND_OTHERS:
				
				viewtag.image.setImageResource(R.drawable.others);	
				viewtag.text.setText(listitem[position]);	
				nColor = mContext.getResources().getColor(R.color.Others_n_color);
				pColor = mContext.getResources().getColor(R.color.Others_p_color);
				
				break;				
			default:
				break;
			}
			// New drawables are made on every bind, so a recycled cell never keeps the previous
			// position's colours.
			GradientDrawable press_drawable  = new GradientDrawable();
			press_drawable.setShape(GradientDrawable.OVAL);
			press_drawable.setColor(pColor);
			GradientDrawable normal_drawable  = new GradientDrawable();
			normal_drawable.setShape(GradientDrawable.OVAL);
			normal_drawable.setColor(nColor);
			StateListDrawable states = new StateListDrawable();
			// StateListDrawable uses the first state that matches. The pressed entry must come
			// before the empty state set, which matches every state.
			states.addState(new int[] {android.R.attr.state_pressed}, press_drawable);
			states.addState(new int[] { }, normal_drawable);
			viewtag.image.setBackground(states);
			return convertView;
		}

	}

}
