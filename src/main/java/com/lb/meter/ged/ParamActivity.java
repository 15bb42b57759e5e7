/*
 * Shows the parameters of the currently selected group from the PubParam singleton as a list of
 * title and value rows. It lets the user edit a row, switch group or language, and run five
 * confirmed bottom actions: readData, a validated writeData, defaultData, file import and file
 * export. Every change goes through PubParam, and then updateList rebuilds the rows from its item
 * and value arrays, whose element 0 is the group title. A broadcast receiver, registered in
 * onCreate and removed in onDestroy, answers device replies with a toast, a dialog or a refresh.
 * The clicked row is kept in iPos, and the dialog callbacks read it later.
 */
package com.lb.meter.ged;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ParamActivity extends Activity {
	private TextView myTextView = null;
	private ListView myListView = null;
	private SimpleAdapter myAdapter = null;
    /**
     * One map per parameter row, with keys "title" and "value"; the adapter holds this same list,
     * so updateList clears and refills it in place instead of replacing it.
     */
    private ArrayList<HashMap<String,Object>> myData = null;

    private String[] myItem;
	/**
	 * List position of the last clicked row; position p maps to index p+1 in the item and value
	 * arrays, because index 0 is the group title.
	 */
	private int iPos = 0;
	/**
	 * iListType is the kind of list open in listDlg (1 on/off, 2 voltage); iChoiceID is the picked
	 * entry, reset to -1 each time a list opens.
	 */
	int iListType, iChoiceID;
	public static Activity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set to this instance on each onCreate.
		instance = ParamActivity.this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_param);

		myData = new ArrayList<HashMap<String,Object>>();
		myItem  = PubParam.getInstance().getItem();
		String[] sParam = PubParam.getInstance().getSParam();
		
		// Starts at 1 because element 0 is the title shown in myTextView; sParam must be at least
		// as long as myItem.
		for (int i=1; i<myItem.length; i++){
    		HashMap<String,Object> item=new HashMap<String,Object>();
	  		item.put("title", myItem[i]);
	  		item.put("value", sParam[i]);
	  		myData.add(item);
		}
		
        myTextView = (TextView)findViewById(R.id.param_title);
        myTextView.setText(myItem[0]);
        
        // SimpleAdapter pairs keys and view ids by position, so "title" fills R.id.title and
        // "value" fills R.id.value.
        myAdapter = new SimpleAdapter(ParamActivity.this, myData, R.layout.view_list,
        		new String[] { "title", "value", "note" }, 
        		new int[] { R.id.title, R.id.value });
        
        myListView = (ListView)findViewById(R.id.param_list);
        myListView.setAdapter(myAdapter);
        myListView.setOnItemClickListener(myClickListener);
        
        // Each bottom label passes a fixed index 0–4 to OnClickBottom, which also uses it to pick
        // the dialog title, description and cancel message.
        TextView tv = (TextView) findViewById(R.id.tv_upload);
		tv.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				OnClickBottom(0);
			}
		});
		
		tv = (TextView) findViewById(R.id.tv_download);
		tv.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				OnClickBottom(1);
			}
		});
		
		tv = (TextView) findViewById(R.id.tv_default);
		tv.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				OnClickBottom(2);
			}
		});
	
		tv = (TextView) findViewById(R.id.tv_import);
		tv.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				OnClickBottom(3);
			}
		});
		
		tv = (TextView) findViewById(R.id.tv_export);
		tv.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				OnClickBottom(4);
			}
		});
		
		ImageButton imgbutton = (ImageButton) findViewById(R.id.top_type);
		imgbutton.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		imgbutton = (ImageButton) findViewById(R.id.top_lang);
		imgbutton.setOnClickListener(new OnClickListener() {	
			@Override 
			public void onClick(View v) {
				// Row texts come from PubParam, so the list is re-read after switching.
				PubParam.getInstance().changeLang();
				updateList();
			} 
		});
		
		// Receive Message
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubParam.RECV_CMD);
		// Must stay paired with unregisterReceiver in onDestroy; a second unregister or a missing
		// register throws IllegalArgumentException.
		registerReceiver(myBTReceiver, filter);
		
		// The list already shows the PubParam values read above; a later CMD_READ broadcast
		// refreshes it.
		PubParam.getInstance().readData();
	}

	@Override
	protected void onResume() {
		// Forcing portrait on resume may recreate the activity when it was in another orientation.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myBTReceiver);
		super.onDestroy();
	}

	/**
	 * Adds one menu item per group, with the group index as item id, so onOptionsItemSelected can
	 * pass getItemId straight to setGroup.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create Option Menu
		for(int i=0; i<PubParam.getInstance().getGroupNum(); i++)
			menu.add(Menu.NONE, i, Menu.NONE, PubParam.getInstance().getGroupName(i));
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Select Option Menu
		int id = item.getItemId();
		PubParam.getInstance().setGroup(id);
		updateList();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads the title and value arrays for the current group, refills myData and notifies the
	 * adapter; every caller here runs on the main thread, as adapter changes require.
	 */
	private void updateList() {
		myItem  = PubParam.getInstance().getItem();
		String[] sParam = PubParam.getInstance().getSParam();

		myData.clear();
		for (int i=1; i<myItem.length; i++){
    		HashMap<String,Object> item=new HashMap<String,Object>();
	  		item.put("title", myItem[i]);
	  		item.put("value", sParam[i]);
	  		myData.add(item);
		}

		myTextView.setText(myItem[0]);
		myAdapter.notifyDataSetChanged();
	}
	
	private final BroadcastReceiver myBTReceiver = new BroadcastReceiver() {
		// Registered receivers run onReceive on the main thread, so updateList and the dialogs can
		// be called directly. The intent must carry extras with a byte "cmd".
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(PubParam.RECV_CMD)) {
				// Receive Message
				byte cmd = intent.getExtras().getByte("cmd");

				// CMD_READ toasts and refreshes the rows, CMD_STORE_OK only toasts, CMD_STORE_ERR
				// shows a title-only dialog, and any other command is ignored.
				if(cmd == PubParam.CMD_READ) {
					Toast.makeText(getApplicationContext(), PubParam.getInstance().getDlg(5), Toast.LENGTH_SHORT).show();
					updateList();
				} else if(cmd == PubParam.CMD_STORE_OK) {
					Toast.makeText(getApplicationContext(), PubParam.getInstance().getDlg(6), Toast.LENGTH_SHORT).show();
				} else if(cmd == PubParam.CMD_STORE_ERR) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ParamActivity.this);  
					builder.setTitle(PubParam.getInstance().getDlg(7)); 
					builder.show();
				}
			}
		}
	};
	
	/**
	 * Does nothing unless PubParam.bValidDev is set and iIndex is 0–4. Confirming runs the action
	 * for iIndex; cancelling toasts getMsg(iIndex).
	 */
	private void OnClickBottom(int iIndex){
		if(!PubParam.bValidDev)
			return;
	
		if(iIndex < 0 || iIndex > 4)
			return;
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(PubParam.getInstance().getTitle(iIndex)); 
		builder.setMessage(PubParam.getInstance().getDesc(iIndex)); 
		builder.setPositiveButton(PubParam.getInstance().getDlg(0), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				// The same path is used for both import and export.
				String sPath = PubParam.getInstance().paramFileName;
				if(iIndex == 0) {
					PubParam.getInstance().readData();
				} else if(iIndex == 1) {
					// Before writing, every parameter of every group is checked; item index i maps
					// to parameter i-1 (group 1, item 3 checks parameter 2). The first invalid one
					// shows its limit message and returns, so writeData runs only when all pass.
					for(int j=0; j<PubParam.getInstance().getGroupNum(); j++){
						String[] sItem = PubParam.getInstance().getItem(j);
						for(int i=1; i<sItem.length; i++) {
							if(PubParam.getInstance().isInvalidParam(j, i-1)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(ParamActivity.this);  
								builder.setTitle(" " + sItem[i] + " :"); 
								builder.setMessage(" " + PubParam.getInstance().getLimitMsg()); 
								builder.setPositiveButton(PubParam.getInstance().getDlg(0), new DialogInterface.OnClickListener() {
									@Override 
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.show();
								return;
							}
						}
					}
					
					PubParam.getInstance().writeData();
				} else if(iIndex == 2) {
					PubParam.getInstance().defaultData();
				} else if(iIndex == 3) {
					// Import File
					if(importFile(sPath)) {
						// Import counts as done only when the file is read and GetVar returns
						// true; both failure paths show getMsg(6).
						if(PubParam.getInstance().GetVar()) {
							Toast.makeText(ParamActivity.this, PubParam.getInstance().getMsg(5) + sPath, Toast.LENGTH_SHORT).show();
							updateList();
						} else {
							Toast.makeText(ParamActivity.this, PubParam.getInstance().getMsg(6) + sPath, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ParamActivity.this, PubParam.getInstance().getMsg(6) + sPath, Toast.LENGTH_SHORT).show();
					}
				} else if(iIndex == 4) {
					// Export File
					if(exportFile(sPath)) {
						Toast.makeText(ParamActivity.this, PubParam.getInstance().getMsg(7) + sPath, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ParamActivity.this, PubParam.getInstance().getMsg(8) + sPath, Toast.LENGTH_SHORT).show();
					}
				} 
			} 
		}); 
		builder.setNegativeButton(PubParam.getInstance().getDlg(1), new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				Toast.makeText(ParamActivity.this, PubParam.getInstance().getMsg(iIndex), Toast.LENGTH_SHORT).show();
			} 
		}); 
		builder.show();	
	}
	
	/**
	 * Accepts only a file for which available() reports exactly 1024 bytes, which for a plain file
	 * is its remaining length. Any exception, including one from file2Param, returns false.
	 */
	private boolean importFile(String sFileName) {
		FileInputStream mFileInputStream = null;
		
		try {
			mFileInputStream = new FileInputStream(sFileName);
			int iLength = mFileInputStream.available();
			if(iLength != 1024) {
				mFileInputStream.close();
				return false;
			}

			byte[] data = new byte[iLength];   
			mFileInputStream.read(data);
			mFileInputStream.close();
			  
			PubParam.getInstance().file2Param(data);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * try-with-resources also closes the stream; the explicit close writes the file out before the
	 * media scanner broadcast asks Android to index it. Any exception returns false.
	 */
	private boolean exportFile(String sFileName) {
		try (FileOutputStream outStream = new FileOutputStream(sFileName)) {
			byte[] data = PubParam.getInstance().param2file(); 
			outStream.write(data);
			outStream.close();

			File file = new File(sFileName);
			Uri uri = Uri.fromFile(file);
			Intent inScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			sendBroadcast(inScan);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Opens with no entry checked. If OK is pressed without a pick, iChoiceID stays -1: nothing is
	 * set, but the list still refreshes and the toast shows the current value. Type 1: choice 0
	 * clears the bit and 1 sets it. Type 2: choices 0–2 go to setVol.
	 */
	private void listDlg(int iType) {
		iChoiceID = -1;
		iListType = iType;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(" " + myItem[iPos + 1]); 
		builder.setSingleChoiceItems(PubParam.getInstance().getList(iType), -1, new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				iChoiceID = which;
			} 
		}); 
		
		builder.setPositiveButton(PubParam.getInstance().getDlg(0), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				if(iListType == 1) {
					if(iChoiceID == 0) {
						PubParam.getInstance().setParamBit(iPos, false);
					} else if(iChoiceID == 1) {
						PubParam.getInstance().setParamBit(iPos, true);
					}
				}
				
				if(iListType == 2) {
					if(iChoiceID >= 0 && iChoiceID <= 2) {
						PubParam.getInstance().setVol(iChoiceID);
					}
				}
				
				updateList();
				String[] sList = PubParam.getInstance().getSParam();
				Toast.makeText(ParamActivity.this, myItem[iPos + 1] + " : " + sList[iPos + 1], Toast.LENGTH_SHORT).show();
			} 
		}); 

		builder.setNegativeButton(PubParam.getInstance().getDlg(1), new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				Toast.makeText(ParamActivity.this, PubParam.getInstance().getDlg(3), Toast.LENGTH_SHORT).show();
			} 
		}); 
		builder.show();	
	}
	
	/**
	 * The typed text is checked with isInvalidParam before setParam. Invalid text shows the limit
	 * message, and the edit dialog closes without any change.
	 */
	private void editDlg() {
		// Show Input Dialog
		final LinearLayout layout = (LinearLayout) 
				((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_edit, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(PubParam.getInstance().getDlg(2)); 
		builder.setMessage(myItem[iPos + 1] + " :"); 
		builder.setView(layout);

		builder.setPositiveButton(PubParam.getInstance().getDlg(0), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				EditText text = (EditText) layout.findViewById(R.id.input_value);
				if(PubParam.getInstance().isInvalidParam(iPos, text.getText().toString())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ParamActivity.this);  
					builder.setTitle(" " + myItem[iPos + 1] + " :"); 
					builder.setMessage(" " + PubParam.getInstance().getLimitMsg()); 
					builder.setPositiveButton(PubParam.getInstance().getDlg(0), new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					return;
				}
				
				PubParam.getInstance().setParam(iPos, text.getText().toString());
				updateList();
				String[] sParam = PubParam.getInstance().getSParam();
				Toast.makeText(ParamActivity.this, myItem[iPos + 1] + " : " + sParam[iPos + 1], Toast.LENGTH_SHORT).show();
			} 
		}); 

		builder.setNegativeButton(PubParam.getInstance().getDlg(1), new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int which) { 
				Toast.makeText(ParamActivity.this, PubParam.getInstance().getDlg(3), Toast.LENGTH_SHORT).show();
			} 
		}); 
		builder.show();
		openKeyboard();
	}
	
	/**
	 * The task runs once after 200 ms on the Timer's own thread, toggles the soft keyboard, then
	 * cancels the timer so that thread ends.
	 */
	private void openKeyboard(){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override 
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,  
                   InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
        }, 200);
	}

	/**
	 * Editing is only possible when devType is 0. In group 0, rows 0–3 open the on/off list and
	 * row 5 opens the three-item voltage list. Every other row, including row 4 of group 0, opens
	 * free-text input.
	 */
	private OnItemClickListener myClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			iPos = position;
			// iPos is stored before the check, so it changes even when devType blocks editing.
			if(PubParam.devType == 0){
				if((PubParam.getInstance().getGroup() == 0 && iPos == 0) 
						|| (PubParam.getInstance().getGroup() == 0 && iPos == 1) 
						|| (PubParam.getInstance().getGroup() == 0 && iPos == 2) 
						|| (PubParam.getInstance().getGroup() == 0 && iPos == 3)){
					listDlg(1);
				} else if(PubParam.getInstance().getGroup() == 0 && iPos == 5) {
					listDlg(2);
				} else {
					editDlg();
				}
			}
		}
	};
}
