/*
 * Shows a full-screen meter on a View that draws scaled bitmaps for the battery level, numeric
 * readings, a state label, six image buttons and a rotating needle. The constructor fits the first
 * background to the screen while keeping its aspect ratio. It writes the fitted size and centring
 * offset back to PubParam and scales every other image with the same matrix. A worker thread
 * repeatedly copies readings from PubParam, moves fSpeed a small step toward fSpeedNew and
 * requests a redraw. onDraw places everything as thousandths of the fitted size for the current
 * orientation. Touch releases on the buttons open other screens, toggle communication, reset the
 * trip or change iPas.
 */
package com.lb.meter.ged;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen meter drawn from scaled bitmaps; a worker thread eases the needle and a 200 ms
 * handler tick sends bMeter and advances dTrip.
 */
public class MeterView extends View implements View.OnTouchListener, Runnable{

	/**
	 * Static, so these are shared by every instance; the constructor sets sWidth/sHeight to the
	 * fitted size, and onDraw overwrites all four on each frame from PubParam, swapping axes in
	 * landscape.
	 */
	private static int sWidth, sHeight, sLeft, sTop;
	private Context mContext = null; 
	private Paint paint = null;
	private Thread th = null;

    /**
     * One uniform scale, set once in the constructor, is applied to every decoded resource so that
     * digits, needle and buttons keep their proportions to the background.
     */
    Matrix matrix = new Matrix();
    private Bitmap bmp = null;
    private Bitmap bmpBG1 = null;
    private Bitmap bmpBG2 = null;
    /**
     * Indexed by the digit value 0–9 in drawInt.
     */
    private Bitmap[] bmpNum = new Bitmap[10];
    /**
     * drawBat only draws levels 1 to 5 from this array.
     */
    private Bitmap[] bmpPower = new Bitmap[6];
    private Bitmap bmpPT = null;
    /**
     * drawTxt draws an entry only for an index from 0 to 8.
     */
    private Bitmap[] bmpText = new Bitmap[9]; 
    /**
     * Each higher digit is placed this many digit widths further left; with a digit 20 px wide,
     * the tens digit starts 26 px left of the ones and the hundreds digit 52 px left.
     */
    private static double digitSpacing = 1.3;

    /**
     * button[2] gets a second image through SetImageA, and onDraw calls SetIndex(0) or SetIndex(1)
     * on it depending on PubParam.bComm.
     */
    private ImageButton[] button = new ImageButton[6];
    private Bitmap[] bmpBT = new Bitmap[6];
    private Bitmap bmpBT2A = null;

    /**
     * Copied from PubParam by setData on the worker thread and read by onDraw.
     */
    private int iBatt = 0;
    private int iRpm = 0;
    private int iState = 0;
    private float fSpeed = 0;
    private float fSpeedDiff = 0;
    private int iVol = 0;
    private int iCurr = 0;
    /**
     * Not read from PubParam: the tick adds to it, button[3] zeroes it, and onDraw shows it in
     * whole thousands.
     */
    private double dTrip = 0;
    /**
     * The two PAS buttons keep it between 0 and 5 and copy it into bMeter[0] on every change.
     */
    private byte iPas = 0;
    /**
     * Sent as two bytes with CMD_LCDMETERS; index 0 mirrors iPas.
     */
    private byte[] bMeter = new byte[2]; 

	private int pMX, pMY;   //Meter Point position x, y
	private int pPX, pPY;	//Pointer position x, y
	
	public MeterView(Context context) {
		super(context);
		mContext = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		
		// PubParam must already hold the screen size, because the fit below is computed from it.
		sWidth = PubParam.getInstance().iWidth; 
		sHeight = PubParam.getInstance().iHeight; 

    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bg1); 
    	// The smaller of the two ratios wins, so the whole background fits. With a 1080x2160
    	// screen and a 720x1280 image, scaleW 1.5 is below scaleH 1.6875; the else branch then
    	// gives height 1920 and iTop (2160-1920)/2 = 120.
    	float scaleW = (float)sWidth / bmp.getWidth(); 
    	float scaleH = (float)sHeight / bmp.getHeight();
    	// When height is the limit, width shrinks and iLeft centres the image horizontally;
    	// otherwise iTop centres it vertically.
    	if (scaleW > scaleH){
    		sWidth = (int) (bmp.getWidth() * scaleH);
    		PubParam.getInstance().iLeft = (PubParam.getInstance().iWidth - sWidth) /2;  
        	matrix.postScale(scaleH, scaleH);
    	}
    	else{
    		sHeight = (int) (bmp.getHeight() * scaleW);
    		PubParam.getInstance().iTop = (PubParam.getInstance().iHeight - sHeight) /2;
    		matrix.postScale(scaleW, scaleW); 
    	}
		// onDraw reads the fitted size and offsets back from PubParam, not from the static fields.
		PubParam.getInstance().iWidth = sWidth;
		PubParam.getInstance().iHeight = sHeight;
    	
    	// bmp serves as a scratch variable: each resource is decoded into it and then scaled into
    	// its own field.
    	bmpBG1 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bg2); 
    	bmpBG2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n0); 
    	bmpNum[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n1); 
    	bmpNum[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n2); 
    	bmpNum[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n3); 
    	bmpNum[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n4); 
    	bmpNum[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n5); 
    	bmpNum[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n6); 
    	bmpNum[6] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n7); 
    	bmpNum[7] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n8); 
    	bmpNum[8] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.n9); 
    	bmpNum[9] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.p0); 
    	bmpPower[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.p1); 
    	bmpPower[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.p2); 
    	bmpPower[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.p3); 
    	bmpPower[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.p4); 
    	bmpPower[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.p5); 
    	bmpPower[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.point); 
    	bmpPT = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t0); 
    	bmpText[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t1); 
    	bmpText[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t2); 
    	bmpText[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t3); 
    	bmpText[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t4); 
    	bmpText[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t5); 
    	bmpText[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t6); 
    	bmpText[6] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t7); 
    	bmpText[7] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.t8); 
    	bmpText[8] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt11); 
    	bmpBT[0] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	// Each button is made with an empty label and its scaled image.
    	button[0] = new ImageButton(mContext, "", bmpBT[0]);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt12); 
    	bmpBT[1] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	button[1] = new ImageButton(mContext, "", bmpBT[1]);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt13); 
    	bmpBT[2] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	button[2] = new ImageButton(mContext, "", bmpBT[2]);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt131); 
    	bmpBT2A = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	button[2].SetImageA(bmpBT2A);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt14); 
    	bmpBT[3] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	button[3] = new ImageButton(mContext, "", bmpBT[3]);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt15); 
    	bmpBT[4] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	button[4] = new ImageButton(mContext, "", bmpBT[4]);
    	bmp =BitmapFactory.decodeResource(getResources(), R.drawable.bt16); 
    	bmpBT[5] = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    	button[5] = new ImageButton(mContext, "", bmpBT[5]);

    	// The first tick runs after 500 ms; the tick then reschedules itself every 200 ms until the
    	// view leaves its window.
    	tickHandler.postDelayed(tickRunnable,500);   

		// The worker starts at once and runs run() for setData updates.
		th = new Thread(this);
		th.start();

		bMeter[0] = 0;  bMeter[1] = 0;

		LogToFile.i(PubParam.TAG, "Start Meter View");
	}
	
	/**
	 * postInvalidate may be called from any thread, so this can be used off the UI thread.
	 */
	public void flushView(){
        postInvalidate();
	}
	
	public void getViewMetrics(){
	}
	  
	/**
	 * Level 0 or anything outside 1 to 5 draws no battery image.
	 */
	private void drawBat(Canvas canvas, int iLevel, int x, int y){
		if (iLevel > 0 && iLevel < 6){
			canvas.drawBitmap(bmpPower[iLevel],  x, y, paint);
		}
	}
	
	/**
	 * Draws right-aligned, with the ones digit at x and each higher digit shifted left. For
	 * example, 345 puts 5 at x, 4 at x-1.3w and 3 at x-2.6w. It expects a non-negative value, and
	 * shows only the lowest five digits.
	 */
	private void drawInt(Canvas canvas, int iValue, int x, int y){  
		canvas.drawBitmap(bmpNum[iValue % 10],  x, y, paint);
		if (iValue >= 10)
			canvas.drawBitmap(bmpNum[(iValue / 10) % 10],  x - (int)(bmpNum[0].getWidth()*digitSpacing), y, paint);
		if (iValue >= 100)
			canvas.drawBitmap(bmpNum[(iValue / 100) % 10],  x - (int)(bmpNum[0].getWidth()*digitSpacing*2), y, paint);
		if (iValue >= 1000)
			canvas.drawBitmap(bmpNum[(iValue / 1000) % 10],  x - (int)(bmpNum[0].getWidth()*digitSpacing*3), y, paint);
		if (iValue >= 10000)
			canvas.drawBitmap(bmpNum[(iValue / 10000) % 10],  x - (int)(bmpNum[0].getWidth()*digitSpacing*4), y, paint);
	}

	private void drawTxt(Canvas canvas, int iTxt, int x, int y){
		if (iTxt >=0 && iTxt < 9)
			canvas.drawBitmap(bmpText[iTxt],  x, y, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas); 
		if (canvas != null){
			canvas.drawColor(Color.BLACK);
			// The image index for button[2] is refreshed on every frame from the communication
			// flag.
			if (PubParam.bComm)
				button[2].SetIndex(0);
			else
				button[2].SetIndex(1);

			int orientation = getResources().getConfiguration().orientation;
	        // Portrait uses PubParam's fitted size and offsets directly with bmpBG1. Positions
	        // multiply before dividing by 1000, so with sWidth 1080, 60/1000 gives 64 px.
	        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		sWidth = PubParam.getInstance().iWidth; 
				sHeight = PubParam.getInstance().iHeight; 
				sLeft = PubParam.getInstance().iLeft;
				sTop = PubParam.getInstance().iTop;
		    	canvas.drawBitmap(bmpBG1, sLeft, sTop, paint);
		    	button[0].DrawImageButton(sLeft + sWidth * 60/1000, sTop + sHeight * 40/1000, canvas, paint);
		    	button[1].DrawImageButton(sLeft + sWidth * 825/1000, sTop + sHeight * 25/1000, canvas, paint);
		    	button[2].DrawImageButton(sLeft + sWidth * 60/1000, sTop + sHeight * 912/1000, canvas, paint);
		    	button[3].DrawImageButton(sLeft + sWidth * 240/1000, sTop + sHeight * 900/1000, canvas, paint);
		    	button[4].DrawImageButton(sLeft + sWidth * 486/1000, sTop + sHeight * 792/1000, canvas, paint);
				button[5].DrawImageButton(sLeft + sWidth * 788/1000, sTop + sHeight * 792/1000, canvas, paint);
				drawBat(canvas, iBatt, sLeft , sTop + sHeight * 558/1000);
				// Splitting a value draws all but its last digit right-aligned at one spot and the
				// last digit apart. iVol 365 shows 36 ending at 185/1000 and 5 at 255/1000.
				drawInt(canvas, iVol / 10, sLeft + sWidth * 185/1000, sTop + sHeight * 585/1000);
				drawInt(canvas, iVol % 10, sLeft + sWidth * 255/1000, sTop + sHeight * 585/1000);
				drawInt(canvas, iRpm, sLeft + sWidth * 300/1000, sTop + sHeight * 715/1000);
				drawInt(canvas, iCurr / 10, sLeft + sWidth * 708/1000, sTop + sHeight * 715/1000);
				drawInt(canvas, iCurr % 10, sLeft + sWidth * 783/1000, sTop + sHeight * 715/1000);
				// The trip is cut to whole thousands before splitting: dTrip 12345 gives 12, drawn
				// as 1 and 2.
				drawInt(canvas, (int)(dTrip/1000) / 10, sLeft + sWidth * 230/1000, sTop + sHeight * 828/1000);
				drawInt(canvas, (int)(dTrip/1000) % 10, sLeft + sWidth * 300/1000, sTop + sHeight * 828/1000);
				drawInt(canvas, iPas, sLeft + sWidth * 708/1000, sTop + sHeight * 828/1000);
				// State 0 is drawn a little further right than the other states.
				if (iState == 0)
					drawTxt(canvas, iState, sLeft + sWidth * 385/1000, sTop + sHeight * 385/1000);
				else
					drawTxt(canvas, iState, sLeft + sWidth * 360/1000, sTop + sHeight * 385/1000);
		    	
				pMX = sLeft + sWidth * 493/1000;   pMY = sTop + sHeight * 279/1000;
				// pPX is minus half the needle width plus one, centring it on the pivot, and pPY
				// is 1.8 times that. A 40 px wide needle gives pPX -19 and pPY -34, so it starts
				// above and left of the pivot.
				pPX = -bmpPT.getWidth() /2 +1 ;   pPY = (pPX * 180) / 100;

	        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) { 
	    		// Landscape swaps PubParam's width/height and left/top, and uses bmpBG2 with its
	    		// own positions.
	    		sWidth = PubParam.getInstance().iHeight; 
				sHeight = PubParam.getInstance().iWidth; 
				sLeft =  PubParam.getInstance().iTop;
				sTop =  PubParam.getInstance().iLeft;
				canvas.drawBitmap(bmpBG2, sLeft, sTop, paint);
		    	button[0].DrawImageButton(sLeft + sWidth * 30/1000, sTop + sHeight * 70/1000, canvas, paint);
		    	button[1].DrawImageButton(sLeft + sWidth * 395/1000, sTop + sHeight * 45/1000, canvas, paint);
		    	button[2].DrawImageButton(sLeft + sWidth * 492/1000, sTop + sHeight * 800/1000, canvas, paint);
		    	button[3].DrawImageButton(sLeft + sWidth * 600/1000, sTop + sHeight * 780/1000, canvas, paint);
		    	button[4].DrawImageButton(sLeft + sWidth * 728/1000, sTop + sHeight * 579/1000, canvas, paint);
				button[5].DrawImageButton(sLeft + sWidth * 898/1000, sTop + sHeight * 580/1000, canvas, paint);
				drawBat(canvas, iBatt, sLeft + sWidth * 455/1000, sTop + sHeight * 130/1000);
				drawInt(canvas, iVol / 10, sLeft + sWidth * 555/1000, sTop + sHeight * 170/1000);
				drawInt(canvas, iVol % 10, sLeft + sWidth * 600/1000, sTop + sHeight * 170/1000);
				drawInt(canvas, iRpm, sLeft + sWidth * 635/1000, sTop + sHeight * 425/1000);
				drawInt(canvas, iCurr / 10, sLeft + sWidth * 853/1000, sTop + sHeight * 425/1000);
				drawInt(canvas, iCurr % 10, sLeft + sWidth * 895/1000, sTop + sHeight * 425/1000);
				drawInt(canvas, (int)(dTrip/1000) / 10, sLeft + sWidth * 590/1000, sTop + sHeight * 645/1000);
				drawInt(canvas, (int)(dTrip/1000) % 10, sLeft + sWidth * 635/1000, sTop + sHeight * 645/1000);
				drawInt(canvas, iPas, sLeft + sWidth * 853/1000, sTop + sHeight * 640/1000);
				if (iState == 0)
					drawTxt(canvas, iState, sLeft + sWidth * 185/1000, sTop + sHeight * 750/1000);
				else
					drawTxt(canvas, iState, sLeft + sWidth * 170/1000, sTop + sHeight * 750/1000);
				pMX = sLeft + sWidth * 245/1000;
				pMY = sTop + sHeight * 562/1000;
				pPX = - bmpPT.getWidth() /2 + 1;
				pPY = (pPX * 180) / 100;
	        } 
			// The needle is drawn in a translated, rotated frame around the pivot; restore undoes
			// both before the frame ends.
			canvas.save();
			canvas.translate(pMX, pMY);			  //translate the point image to pMX, pMY
			// Angle = fSpeed*13/4 + 50: fSpeed 0 gives 50°, 40 gives 180°, and the ends -10 and 90
			// give 17.5° and 342.5°, close to the 18 and 342 used when clamping.
			if (fSpeed > 90){
				canvas.rotate(342, 0,0); //for max = 90
			}
			else if (fSpeed < -10){
				canvas.rotate(18, 0,0); //for min = -10
			}else{				  		//fSpeed from -10 to 90
				canvas.rotate(fSpeed*13/4 + 50, 0,0);
			}
			canvas.drawBitmap(bmpPT, pPX, pPY, paint);
			canvas.restore();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {   
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Only single-pointer DOWN, MOVE and UP match a case; other actions change nothing but are
		// still consumed.
		switch (event.getAction()) {   
		case MotionEvent.ACTION_DOWN: 			
			// The || chain stops at the first button whose IsDown returns true, and a redraw is
			// posted only then.
			if (button[0].IsDown(x, y) ||
					button[1].IsDown(x, y) ||
					button[2].IsDown(x, y) ||
					button[3].IsDown(x, y) ||
					button[4].IsDown(x, y) ||
					button[5].IsDown(x, y) ){
				postInvalidate();
			}
			break;
  
		case MotionEvent.ACTION_MOVE:
			if (button[0].IsDown(x, y) ||
					button[1].IsDown(x, y) ||
					button[2].IsDown(x, y) ||
					button[3].IsDown(x, y) ||
					button[4].IsDown(x, y) ||
					button[5].IsDown(x, y) ){
				postInvalidate();
			}
			break;  
		case MotionEvent.ACTION_UP:			
			// Every button's state is cleared first, so no button stays drawn as pressed even when
			// the finger lifts elsewhere.
			button[0].mState = 0;
			button[1].mState = 0;
			button[2].mState = 0;
			button[3].mState = 0;
			button[4].mState = 0;
			button[5].mState = 0;

			// The else-if chain runs at most one action per release.
			if (button[0].IsUp(x, y)){				//Log
				// REORDER_TO_FRONT brings an existing LogActivity forward instead of stacking a
				// new one; MainActivity.instance must be set.
				Intent intent = new Intent (MainActivity.instance, LogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.instance.startActivity(intent);				
			}
			else if (button[1].IsUp(x, y)){				//SetOption
				Intent intent = new Intent (MainActivity.instance, ParamActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.instance.startActivity(intent);				
			}
			else if (button[2].IsUp(x, y)){				//Comm Or not
				((MainActivity)mContext).SetView();
			}
			else if (button[3].IsUp(x, y)){				//KM = 0
				dTrip = 0;  		
			} 
			else if (button[4].IsUp(x, y)){				//Pas - 
				// The new value reaches the device through bMeter on the next tick.
				if (iPas > 0) iPas--;   	
				bMeter[0] = iPas;
			}
			else if (button[5].IsUp(x, y)){				//Pas + 
				if (iPas < 5) iPas++;   	
				bMeter[0] = iPas;
			}
			
		    break;  
		} 
		// Returning true keeps the view receiving the gesture's later MOVE and UP events after
		// DOWN.
		return true;   
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves any event passed here unconsumed.
		return false;
	}
	
	/**
	 * Each call moves fSpeed by 1/500 of the gap to fSpeedNew, with a minimum step of 0.002 either
	 * way. From 0 toward 50 the first step is 0.1, and about 63% of the gap closes in 500 calls. A
	 * zero gap makes no step.
	 */
	private void setData(){
		iBatt = PubParam.getInstance().iBatt;  
		iRpm = PubParam.getInstance().iRpm;
		iState = PubParam.getInstance().iState;
		fSpeedDiff = (PubParam.getInstance().fSpeedNew - this.fSpeed) /500;
		if (fSpeedDiff > 0 && fSpeedDiff < 0.002)
			fSpeedDiff = 0.002f;
		if (fSpeedDiff < 0 && fSpeedDiff > -0.002)
			fSpeedDiff = -0.002f;
		fSpeed = fSpeed + fSpeedDiff;
		iVol = PubParam.getInstance().iVol;  
		iCurr = PubParam.getInstance().iCurr;
		
		// postInvalidate is needed here because this runs on the worker thread, not the UI thread.
		postInvalidate();
	}

	@Override
	public void run() {
		// The loop sleeps about 1 ms between updates; an interrupt is printed and the loop goes
		// on.
		while (true) {
			setData();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Field initialisers run before the constructor body, so the handler exists when the
     * constructor posts the first tick. It binds to the constructing thread's looper, which sets
     * where the tick runs.
     */
    private Handler tickHandler = new Handler();  
    private Runnable tickRunnable = new Runnable() {  
  
        @Override  
        public void run() {  	
        	// The inner if belongs to this one, so a command is sent only when the app is in front
        	// and the device is valid and connected. The bComm branch below runs either way.
        	if (isForeground(mContext)) //make sure execute if in foreground only
				if (PubParam.bValidDev && PubParam.bConnect){
	    			PubParam.getInstance().sendCmd(PubParam.CMD_LCDMETERS, bMeter, 2);
	    			PubParam.getInstance().setCommState();
				}	
        	// While communicating, the log is updated and the trip grows; otherwise the log is
        	// closed.
        	if (PubParam.bComm){
        		PubParam.getInstance().UpdateLog();
        		// Adds fSpeedNew/1.8 every 200 ms tick. At fSpeedNew 36 that is 20 per tick, 100 per
        		// second.
        		dTrip = dTrip + PubParam.getInstance().fSpeedNew / 1.8;
        	}else{
        		PubParam.getInstance().CloseLog();
        	}

            // Rescheduling at the end makes the period 200 ms plus the run time; removing the
            // callback ends the chain.
            tickHandler.postDelayed(this, 200);  
        }  
    };

	@Override
	protected void onDetachedFromWindow() {
		tickHandler.removeCallbacks(tickRunnable);
		super.onDetachedFromWindow();
	}
    
	/**
	 * True only when the top activity of the top task belongs to this package and is MainActivity
	 * or LogActivity. With ParamActivity in front it returns false, so no commands are sent while
	 * that screen is shown.
	 */
	public boolean isForeground(Context mContext) { 
	    ActivityManager activityManager =(ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
	    ComponentName cpn = activityManager.getRunningTasks(1).get(0).topActivity; 
	    String packageName = cpn.getPackageName();
	    String className = cpn.getClassName();
	    if (!TextUtils.isEmpty(packageName) && packageName.equals(mContext.getPackageName())) {   
            if (TextUtils.isEmpty(className)) {
                return false;
            }
            return className.equals(MainActivity.class.getName()) || className.equals(LogActivity.class.getName());
	    }
	    return false;
	}
}
