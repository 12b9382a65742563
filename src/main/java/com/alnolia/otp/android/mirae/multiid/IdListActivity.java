/*
 * Lists the stored user IDs with card names, lets the user pick the default, delete a non-default
 * entry, add one (up to 10), or open the OTP screen for an entry. reloadIdList runs an IdLoadTask
 * that shows a non-cancelable loading dialog and posts runnables to the UI thread, while IdAdapter
 * binds each LabelPair to a row with radio, text and delete controls. The current selection lives
 * in static OtpDataManager fields: selectAndStart writes them, and onPause restores the app
 * default when the selection is no longer stored. OtpDataManager.isVerified is set just before the
 * add screen starts and cleared on every resume.
 */
package com.alnolia.otp.android.mirae.multiid;

import app.otp.LabelPair;
import app.otp.LoadingDialog;

import util.PinHasher;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Supports ID management: add new ID, deletion, selection
 */
public class IdListActivity extends BaseActivity implements OnDismissListener
{
	public static final int NO_REQUEST_CODE = 0;


	// ===========================================================
	// Fields
	// ===========================================================

	public ViewGroup rootView;

	public LoadingDialog progressDialog;
	
	public Button prevButton;
	public TextView addButton;

	public TextView mainTitle;
	public ListView idListView;
	public IdAdapter idAdapter;
	

	// 전체 ID 의 정보들을 담은 리스트
	public List<LabelPair> idEntries;
	public IdButtonClickListener clickListener = new IdButtonClickListener();
	/**
	 * Keyed by a row's tag, the LabelPair toString, and holding the view that getView most
	 * recently bound for that tag.
	 */
	public Hashtable<String, View> viewCache = new Hashtable<String, View>();

	// ===========================================================
	// Override methods
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		rootView = (ViewGroup) inflater.inflate(R.layout.new_id_list, null);

		Button menuBtnBottom = rootView.findViewById(R.id.titlebar_menuBtn);
		menuBtnBottom.setVisibility(View.GONE);

		View footer = getLayoutInflater().inflate(R.layout.footer, null, false);
		
		mainTitle = rootView.findViewById(R.id.main_title);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int boundWidth = metrics.widthPixels;

		float titleFontSize = OTPApp.scale(boundWidth, 36);
		
		mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
		mainTitle.setText(R.string.idText);

		prevButton = rootView.findViewById(R.id.prevBtn);
		prevButton.setOnClickListener(clickListener);
		
		addButton = rootView.findViewById(R.id.titlebar_addBtn);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(clickListener);
		
		idListView = rootView.findViewById(R.id.idList);
		// The footer is added before setAdapter, which older Android versions require for list
		// footers.
		idListView.addFooterView(footer);
		
		// The adapter reads this list directly for its count and items; it starts empty here.
		idEntries = new ArrayList<LabelPair>();
		idAdapter = new IdAdapter();
		idListView.setAdapter(idAdapter);
		
		// Row clicks themselves do nothing; choosing happens through each row's radio button and
		// ID text, both wired in getView.
		idListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		idListView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		
		reloadIdList();

		setContentView(rootView);
	}

	@Override
	public boolean usesKillReceiver()
	{
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public class IdAdapter extends BaseAdapter {
		/**
		 * Index of the row whose radio counts as chosen; getView sets it to the default row before
		 * that row's radio is checked, so checking it during binding is not treated as a new
		 * choice.
		 */
		public int selectedPosition;

		public IdAdapter()
		{
		}
		
		/**
		 * ID radio check 시 선택된 ID 를 default mode 에 등록
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A recycled row keeps its old listeners until they are replaced below, so every
			// listener is set again on each bind.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_id, null);
			}
			
			LabelPair idEntry = (LabelPair) getItem(position);
			
			String tag = idEntry.toString();

			RadioButton idRadioButton = convertView.findViewById(R.id.idRadioButton);
			TextView defaultIdTxt = convertView.findViewById(R.id.defaultId);
			Button delBtn = convertView.findViewById(R.id.idDelBtn);

			OTPApp app = (OTPApp)getApplicationContext();

			// A row counts as the default when its toString equals what PinHasher.hash returns for
			// the app's default id, the " | " separator and the default card name.
			String defaultKey = PinHasher.hash(app.getDefaultId(), " | ", app.getDefaultCname());

			if (tag.equals(defaultKey)) {
				selectedPosition = position;
			}
			
			// Attached before setChecked below, so setChecked reaches this listener; the default
			// row already has selectedPosition equal to position and other rows pass false, so
			// binding alone never changes the default user.
			idRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked && (selectedPosition != position)) {
						selectedPosition = position;
						LabelPair selection = (LabelPair) getItem(position);
						OTPApp app = (OTPApp)getApplicationContext();
						// 신규 선택이 기존 default 와 동일한 것이면 아무 일도 하지 않음
						if (!app.getDefaultId().equals(selection.left) || !app.getDefaultCname().equals(selection.right)) {
							// Reached only when the tapped entry differs from the stored default
							// in id or card name.
							app.setDefaultUser(selection.left, selection.right);
							// default mode 저장 후 다시 ID list 출력
							reloadIdList();
						}
					}
				}
			});

			if (tag.equals(defaultKey)) {
				idRadioButton.setChecked(true);
				defaultIdTxt.setVisibility(View.VISIBLE);
				selectedPosition = position;
			}
			else {
				idRadioButton.setChecked(false);
				defaultIdTxt.setVisibility(View.INVISIBLE);
			}

			TextView tv = convertView.findViewById(R.id.idTxt);
			// The shown label uses the localized card name, while the tag keeps the raw LabelPair
			// string used for matching.
			tv.setText(idEntry.left + " | " + OtpDataManager.selectLocalizedName(idEntry.right));
			tv.setTag(tag);
			tv.setOnClickListener(new OnClickListener() {

				@SuppressWarnings("synthetic-access")
				@Override
				public void onClick(View v)
				{
					TextView idText = ((TextView) v);
					String idTxt = idText.getText().toString();
					int totalCount = idEntries.size();
					String tag = idText.getTag().toString();
					int tempI;
					LabelPair curTempEntry;

					// The entry is found by tag rather than by position, and the loop does not
					// stop at a match, so each entry whose string equals the tag is passed to
					// selectAndStart.
					for (tempI = 0; tempI < totalCount; tempI++) {
						curTempEntry = idEntries.get(tempI);
						if (curTempEntry.toString().equals(tag)) {
							selectAndStart(curTempEntry.left, curTempEntry.right);
						}
					}
				}
			});

			viewCache.put(tag, convertView);

    		// A new listener per bind captures this row's id and card name, so a recycled view
    		// deletes the entry it now shows.
    		delBtn.setOnClickListener(new DeleteClickListener(idEntry.left, idEntry.right));
			
			return convertView;
		}

		@Override
		public int getCount()
		{
			return idEntries.size();
		}

		@Override
		public Object getItem(int i)
		{
			return idEntries.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}
	}

	class DeleteClickListener implements OnClickListener
	{
		String userId;
		String cardName;

		DeleteClickListener(String id, String cardName)
		{
			super();
			userId = id;
			this.cardName = cardName;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(View v)
		{
			OTPApp app = (OTPApp) getApplicationContext();

			// The current default user cannot be deleted; only an informational alert is shown.
			if (userId.equals(app.getDefaultId()) && cardName.equals(app.getDefaultCname())) {
				MessageDialog alert = new MessageDialog(IdListActivity.this);
				alert.showOkMessage(getString(R.string.defaultIDDelAlert), getString(android.R.string.ok), null);
				alert.show();
			}
			else {
				MessageDialog alert = new MessageDialog(IdListActivity.this);
				String msg = userId + " | " + OtpDataManager.selectLocalizedName(cardName);
				// Deletion runs through DeleteIdCallback, which is passed as the OK action; cancel
				// passes null.
				alert.showOkCancelMessage(getString(R.string.delIDAlert,  msg),
						getString(android.R.string.ok),
						getString(android.R.string.cancel),
						new DeleteIdCallback(IdListActivity.this, userId, cardName),
						null);
				alert.show();
			}
		}
	}

	public class IdButtonClickListener implements OnClickListener
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(View v)
		{
			if (v == prevButton) {
				finish();
			} 
			else if (v == addButton) {
				boolean proceed = true;
				OTPApp app = (OTPApp) getApplicationContext();

				// The limit is checked against the app's stored users, not against idEntries.
				List<LabelPair> list = app.listUsers();
				int listCount = list.size();

				// 최대 개수(10개) 이상이면 에러
				if (listCount >= 10) {
					// At 10 or more stored users the add screen does not open; with 9, adding
					// proceeds and a tenth can be stored.
					proceed = false;
					MessageDialog alert = new MessageDialog(IdListActivity.this);
					alert.showOkMessage(getString(R.string.maxIdNumAlert), getString(android.R.string.ok), null);
					alert.show();
				}
			
				if (proceed)
				{
					Intent intent = new Intent();
					intent.setClass(IdListActivity.this, CustomerCodeinputActivity.class);
					// Set just before CustomerCodeinputActivity starts; onResume clears it again
					// when this screen comes back.
					OtpDataManager.isVerified = true;
					startActivity(intent);
				}
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 200 reloads the list; any other code, including RESULT_OK (-1), leaves
		// the rows as they are.
		if (resultCode == 200) {
			reloadIdList();
		}
    }

	/**
	 * ID 단말 리스팅 및 UI 업데이트
	 */
	public final void reloadIdList()
	{
		// A fresh task is created per call because an AsyncTask instance can execute only once.
		new IdLoadTask().execute();
	}
	
	/**
	 * Reloads the ID list while a loading dialog is shown
	 */
	@SuppressLint("StaticFieldLeak")
	public class IdLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The background step only posts ReloadIdListRunnable to the main thread and returns
			// true, so that runnable is queued ahead of onPostExecute.
			IdListActivity.this.runOnUiThread(new ReloadIdListRunnable(this));
			return true;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected void onPostExecute(Boolean result)
		{
			// onPostExecute already runs on the main thread, so runOnUiThread runs
			// IdListRefreshRunnable at once, before the dialog is dismissed.
			IdListActivity.this.runOnUiThread(new IdListRefreshRunnable(IdListActivity.this));
			
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
			// A new dialog is made only when none is showing, so overlapping reloads share the
			// visible one.
			if (progressDialog == null || !progressDialog.isShowing())
			{
				progressDialog = new LoadingDialog(IdListActivity.this, 0, null);
				progressDialog.setCancelable(false);
				progressDialog.setOnDismissListener(IdListActivity.this);
				progressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}
		
		public final IdListActivity activity = IdListActivity.this;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}

	@Override
	public void onPause()
	{
		// On leaving this screen, if the current OtpDataManager selection is no longer among the
		// stored users, the selection falls back to the app's default user.
		boolean alreadyListed = false;
		
		OTPApp app = (OTPApp) getApplicationContext();

		List<LabelPair> list = app.listUsers();
		for (LabelPair entry : list)
		{
			String id = entry.left;
			String cname = entry.right;
			// Compares against the static OtpDataManager selection, which selectAndStart may have
			// changed while this screen was open.
			if (OtpDataManager.userId.equals(id) && OtpDataManager.customerName.equals(cname))
			{
				alreadyListed = true;
				break;
			}
		}
		
		// 현재 ID 가 목록에 없다면
		if (!alreadyListed)
		{
			// 현재 ID 를 대표 ID 로 변경
			selectAndStart(app.getDefaultId(), app.getDefaultCname());
		}
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		sendActivatedBroadcast();
		
		// Cleared on every resume, so the flag set for the add screen does not remain set after
		// returning here.
		OtpDataManager.isVerified = false;
	}
	
	/**
	 * userId and customerName are always overwritten. OTPGenerateActivity starts, and this screen
	 * finishes, only if verifyPin passes for the stored pinCode.
	 */
	public final void selectAndStart(String id, String cardName)
	{
		OtpDataManager.userId = id;
		OtpDataManager.customerName = cardName;
		if (OtpDataManager.verifyPin(id, OtpDataManager.pinCode, cardName))
		{
			Intent intent = new Intent(IdListActivity.this, OTPGenerateActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
