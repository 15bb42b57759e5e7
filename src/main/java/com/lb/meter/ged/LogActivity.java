/*
 * Shows stored trip logs as two linked lists: the left list holds titles (row 0 is the total, the
 * others each log's start time) and the right list shows the labelled values of the selected row.
 * onCreate first calls init to fill items and titles from PubParam's loaded log, then attaches the
 * title adapter and selects row 0 through selectDefault. Tapping a title rebuilds subAdapter for
 * that row. The language button toggles PubParam's language and refreshes both adapters, relying
 * on subAdapter having been set by selectDefault.
 */
package com.lb.meter.ged;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

public class LogActivity extends Activity {
	
	private LogListView myListView;
	private LogListView subListView;
	private  LogAdapter myAdapter;
	private  LogSubAdapter subAdapter;
	
	
	/**
	 * Up to 21 rows; each row is replaced by the 14-string array from LogData.getStr, which is 13
	 * values plus one empty entry.
	 */
	public String[][] items = new String[21][14];
	public String[] titles = new String[21] ;
	
	/**
	 * Row 0 comes from logTotal and rows 1 to rowcount-1 from logList[0] to logList[rowcount-2],
	 * so a count of 3 shows the total and two logs.
	 */
	public  int rowcount=0;
	private TextView myTextView=null;
	
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	       // Android needs requestWindowFeature before setContentView, and setContentView before
	       // any findViewById.
	       super.onCreate(savedInstanceState);
	       
	       //Display full screen, then hide Android bar
	   	   getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	   				WindowManager.LayoutParams.FLAG_FULLSCREEN);    
	   	   
	   	   // Hide the title bar of the original
	   	   requestWindowFeature(Window.FEATURE_NO_TITLE);
	       
	       setContentView(R.layout.activity_log);
	       //Set title text
	       myTextView = (TextView)findViewById(R.id.log_title);
	       
	       
	       init();
	      
	       myAdapter = new LogAdapter(getApplicationContext(), titles);//list of titles
	       myListView.setAdapter(myAdapter);
	       
	       selectDefault();
	       
	       myListView.setOnItemClickListener(new OnItemClickListener() {
	       
	       
	       // position is final so the nested listener below can read items[position].
	       public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
	    	   
	           // The highlight moves to the tapped title, and invalidating the data makes the list
	           // redraw every row.
	           myAdapter.setSelectedPosition(position);
	           myAdapter.notifyDataSetInvalidated();
	           
	           // A new adapter is built for each tap and stored in the field, so the language
	           // button refreshes the one now shown.
	           subAdapter = new LogSubAdapter(getApplicationContext(), items,position);
	     
	           subListView.setAdapter(subAdapter);
	     
	           //Set the content click listener
	           subListView.setOnItemClickListener(new OnItemClickListener() {
	       
	               public void onItemClick(AdapterView<?> adapterView, View view, int i1, long id) {
         			  // This shows the tapped value, while the default listener in selectDefault
         			  // shows the English label.
         			  Toast.makeText(getApplicationContext(), items[position][i1], Toast.LENGTH_SHORT).show();
	            }
	       });
	       
	       
	    }
	});
	       
	// The full name is needed because this package has its own ImageButton class, which the simple
	// name would resolve to.
	android.widget.ImageButton btnLang = (android.widget.ImageButton)findViewById(R.id.top_lang_log);
	btnLang.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			PubParam.getInstance().changeLang();
			// Only titles[0] depends on the language; the other titles are timestamps.
			if(PubParam.iLanguage==0)
			{
				myTextView.setText("日志");
				titles[0] = "总计";
			}
			else
			{
				myTextView.setText("LOG");
				titles[0] = "Total";
			}
			

			
			myAdapter.notifyDataSetChanged();
			// subAdapter was already set by selectDefault during onCreate. Its getView rereads the
			// language, so this redraws the labels.
			subAdapter.notifyDataSetChanged();
		}
	});
		
	}
	
	@Override
	protected void onResume() 
	{
		// Portrait is forced on every resume, before the superclass runs.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);      
        }
		super.onResume();
	}
	
	private void init() 
	{
		myListView = (LogListView) findViewById(R.id.myListView);
	    subListView = (LogListView) findViewById(R.id.subListView);
	    if(PubParam.iLanguage==0)
	    {
	    	myTextView.setText("日志");
	    	titles[0] = "总计";
	    }
	    else
	    {
	    	myTextView.setText("LOG");
	    	titles[0] = "Total";
	    }
	    int i=0;
	    
	    // LoadLog must run before logCount, logTotal and logList are read.
	    PubParam.getInstance().LoadLog();
	    rowcount= PubParam.getInstance().logCount;
	    // With no logs, items[0] keeps its preallocated row of 14 nulls.
	    if(rowcount>0)
	    	items[0] = PubParam.getInstance().logTotal.getStr();
	    
	    LogToFile.i(PubParam.TAG, "Row = " + rowcount);
	    for(i=1;i<rowcount;i++)
	    {
	    	items[i] = PubParam.getInstance().logList[i-1].getStr();
	    	titles[i] = items[i][0];
	    }
	}
	
	/**
	 * Must run after myAdapter is attached. It assigns subAdapter, which the language button needs
	 * to be non-null.
	 */
	private void selectDefault() {
		myAdapter.setSelectedPosition(0);
	    myAdapter.notifyDataSetInvalidated();
	    
	    subAdapter = new LogSubAdapter(getApplicationContext(), items,0);
	     
	    subListView.setAdapter(subAdapter);
	     
	  //Set the content click listener
	    subListView.setOnItemClickListener(new OnItemClickListener() {
	       
	               public void onItemClick(AdapterView<?> adapterView, View view, int i1, long id) {
	                   Toast.makeText(getApplicationContext(), subAdapter.getItemName(i1), Toast.LENGTH_SHORT).show();
	            }
	    });
	}
}
