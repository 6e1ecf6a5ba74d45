/*
 * Lets the user pick up to ten images through an external multi-select picker, shows their
 * thumbnails in a grid, and removes one after a long press and a confirming dialog. The chosen
 * URIs live in mArrayListUri. The grid adapter reads that list directly, it survives recreation
 * through the saved-instance bundle, and every pause writes it to shared preferences as one string
 * with "*" after each URI. The screenshot checkbox mirrors a system property: onResume reads it,
 * defaulting to checked when it is unset, and onPause writes it back.
 */
package com.teltario.loguploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AddPicturesActivity extends Activity implements View.OnClickListener {
	private RelativeLayout mRelativeLayoutAddScreenshot = null;
	private CheckBox mCheckBoxAddScreenshot = null;
	private Button mButtonAddPictures = null;
	private TextView mTextViewCurrentPictures = null;

	private GridView mGridViewPictures = null;
	/**
	 * Shared list of picked image URIs. The adapter counts and indexes it, onActivityResult
	 * appends to it up to ten entries, the delete dialog removes from it, and onPause serializes
	 * it.
	 */
	private ArrayList<Uri> mArrayListUri = null;
	private ImageAdapter mImageAdapter = null;

	/**
	 * These are held only while the delete dialog is open, and releaseAlertDialog drops both
	 * references after either button is pressed.
	 */
	private AlertDialog alert = null;
	private AlertDialog.Builder builder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(getLocalClassName(), "onCreate");
		setContentView(R.layout.add_pictures);

		mRelativeLayoutAddScreenshot = (RelativeLayout) findViewById(R.id.relativelayout_add_screenshot);
		mCheckBoxAddScreenshot = (CheckBox) findViewById(R.id.checkbox_add_screenshot);
		mRelativeLayoutAddScreenshot.setOnClickListener(this);
		mButtonAddPictures = (Button) findViewById(R.id.button_add_pictures);
		mButtonAddPictures.setOnClickListener(this);
		mTextViewCurrentPictures = (TextView) findViewById(R.id.textView_current_added_pictures);
		// Appends the cap to the label, so a label "Pictures" becomes "Pictures (<=10)".
		mTextViewCurrentPictures.setText(mTextViewCurrentPictures.getText()
				+ " (<=10)");
		mGridViewPictures = (GridView) findViewById(R.id.gridView_add_pictures);

		if (savedInstanceState == null) {
			mArrayListUri = new ArrayList<Uri>();
		} else {
			// A restored bundle may lack the key, and then an empty list is used so later size()
			// calls never see null.
			if (savedInstanceState
					.<Uri>getParcelableArrayList("key_arraylist_uri") != null) {
				mArrayListUri = savedInstanceState
						.getParcelableArrayList("key_arraylist_uri");
			} else {
				mArrayListUri = new ArrayList<Uri>();
			}
		}

		mImageAdapter = new ImageAdapter(this);
		mGridViewPictures.setAdapter(mImageAdapter);
		mGridViewPictures
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							android.view.View v, final int position, long id) {
						Log.d(getLocalClassName(), "GridView onItemLongClick("
								+ position + ")");
						popupAlertDialog(position);
						// Returning true consumes the long press.
						return true;
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(getLocalClassName(), "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(getLocalClassName(), "onResume");

		// -1 is the fallback for an unset property. In that case the first resume writes "1" and
		// checks the box. Any stored value other than 1 leaves the box unchecked.
		int propertyAddScreenshot = SystemProperties.getInt(
				"persist.asus.loguploader.pic", -1);
		if (propertyAddScreenshot == -1) {

			Log.d(getLocalClassName(),
					"persist.asus.loguploader.pic is null, set to default value: 1");
			SystemProperties.set("persist.asus.loguploader.pic", "1");
			mCheckBoxAddScreenshot.setChecked(true);
		} else {
			mCheckBoxAddScreenshot
					.setChecked(propertyAddScreenshot == 1);
		}
		// Disables adding once ten URIs are held. The delete handler re-enables it.
		mButtonAddPictures.setEnabled(mArrayListUri.size() < 10);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A copy, as onDestroy clears the list itself.
		outState.putParcelableArrayList("key_arraylist_uri", new ArrayList<Uri>(mArrayListUri));
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(getLocalClassName(), "onPause");

		// MainActivity reads this same key when a report is sent and then empties it. Two URIs a
		// and b are stored as "a*b*", and an empty list stores "".
		SharedPreferences mSharedPreferences = getSharedPreferences(
				"sharedpreferences_add_pictures",
				Context.MODE_PRIVATE);
		if (mSharedPreferences != null) {
			String uris = "";
			for (int i = 0; i < mArrayListUri.size(); i++) {
				uris += mArrayListUri.get(i).toString();
				uris += "*"; // Use "*" separate two or more uris
			}
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("sharedpreferences_uri", uris);
			editor.commit();

			Log.d(getLocalClassName(), "uris: " + uris);
		}

		// Saves the checkbox as "1" or "0" for onResume to read back.
		SystemProperties.set("persist.asus.loguploader.pic",
				(mCheckBoxAddScreenshot.isChecked() ? "1" : "0"));
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(getLocalClassName(), "onStop");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(getLocalClassName(), "onRestart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(getLocalClassName(), "onDestroy");
		mGridViewPictures = null;
		if (mArrayListUri != null) {
			mArrayListUri.clear();
			mArrayListUri = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(getLocalClassName(), "onActivityResult()");
		// Handles only a successful result from the picker launched in onClick with request code
		// 5566.
		if (requestCode == 5566
				&& resultCode == RESULT_OK) {
			if (data != null) {
				try {
					ArrayList<String> array = data
							.getStringArrayListExtra("multi-select-picker");
					// Adds the picker's URIs in order until the list holds ten. With 8 held and 5
					// picked, only the first 2 are added. A missing extra leaves array null, and
					// the exception is logged.
					for (int i = 0; i < array.size() && mArrayListUri.size() < 10; i++) {
						Uri uri = Uri.parse(array.get(i));
						mArrayListUri.add(uri);
						Log.d(getLocalClassName(), "Uri is:"
								+ uri);
					}
					array.clear();
					// The add button is not updated here. onResume runs after a returned result
					// and recomputes it.
					mImageAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(getLocalClassName(), e.toString());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping anywhere on the row toggles the checkbox, and the new state is stored on the
		// next pause.
		case R.id.relativelayout_add_screenshot:
			mCheckBoxAddScreenshot.toggle();
			break;

		case R.id.button_add_pictures:
			Log.d(getLocalClassName(), "onClick() add pitcures");
			// Starts an explicit picker component with a custom action, an image MIME type and a
			// local-only flag. The chosen URIs are read back as strings from its
			// "multi-select-picker" extra.
			Intent intent = new Intent("ASUS_MULTI_SELECT_PICKER");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("image/*");
			intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
			intent.setClassName(
					"com.teltario.gallery",
					"com.teltario.gallery.app.EPhotoActivity");

			startActivityForResult(intent,
					5566);
			break;

		default:
			break;
		}
	}

	/**
	 * Grid adapter over the enclosing activity's mArrayListUri. getItem and getItemId return fixed
	 * values, so a cell is identified only by its position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			this.mContext = c;
		}

		public int getCount() {
			return mArrayListUri.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;
			// Reuses recycled views. A new view fills the column width, is 240 pixels tall, and is
			// center-cropped.
			if (convertView == null) {
				imageview = new ImageView(mContext);
				imageview
						.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 240));
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageview = (ImageView) convertView;
			}
			// ContentUris.parseId takes the URI's trailing numeric id, so ".../images/media/42"
			// gives 42. That id is looked up as a mini thumbnail in the media store.
			Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(mContext
					.getContentResolver(), ContentUris.parseId(mArrayListUri
					.get(position)),
					MediaStore.Images.Thumbnails.MINI_KIND, null);

			imageview.setImageBitmap(bm);
			return imageview;
		}
	}

	/**
	 * position is captured when the dialog opens and is the index removed on confirm.
	 */
	private void popupAlertDialog(final int position) {
		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_question);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.cancel();
						releaseAlertDialog();
					}
				});
		builder.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.cancel();
						// One removal always brings the count below ten, so the add button is
						// re-enabled unconditionally.
						mArrayListUri.remove(position);
						mImageAdapter.notifyDataSetChanged();
						mButtonAddPictures.setEnabled(true);
						releaseAlertDialog();
					}
				});
		builder.setCancelable(true);
		alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	private void releaseAlertDialog() {
		alert = null;
		builder = null;
	}

}
