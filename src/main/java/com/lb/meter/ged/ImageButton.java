package com.lb.meter.ged;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.InputStream;

/**
 * Draws a bitmap button on a Canvas. The pressed image is the normal one scaled by 1.2, and mIndex
 * picks between the normal pair and the alternate pair.
 */
public class ImageButton {
	
	private Bitmap mBmp=null;	//the normal image
	private Bitmap mBmpDown=null;//the pressed image
	private Bitmap mBmpA=null;	//the alternate normal image
	private Bitmap mBmpDownA=null;//the alternate pressed image
	
	public int mIndex=0;//0 uses the normal images, 1 the alternate images
	public int mState=0;	//the state,0 is normal,1 is pressed
	
	private boolean bFlash=false;//to control flash or not
	public int mFlash=0;//Whether the flash process is complete flash flag,this flag can be to properly handle the key
	private int iFlashTime=0;//Flash counter while pressed, flashing starts once it exceeds 7
	
	private int mPosX=0;
	private int mPosY=0;
	
	private int mWidth=0;
	private int mHeight=0;
	
	private String mText;
	
	public ImageButton(Context context,String mstr,Bitmap bitmap)
	{
		mText=mstr;
		Matrix matrix = new Matrix();
		//the pressed image is the normal image enlarged by 1.2
		matrix.postScale(1.2f,1.2f);

		mBmp = bitmap;
		// The size used for hit testing and offsets is the enlarged pressed size. For example, a
		// 100x50 bitmap gives 120x60.
		mBmpDown = Bitmap.createBitmap(mBmp, 0, 0, mBmp.getWidth(), mBmp.getHeight(), matrix, true); 
		mWidth=mBmpDown.getWidth();
		mHeight=mBmpDown.getHeight();
	}

	public void SetImageA(Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		//the pressed image is the normal image enlarged by 1.2
		matrix.postScale(1.2f,1.2f);

		mBmpA = bitmap;
		mBmpDownA = Bitmap.createBitmap(mBmpA, 0, 0, mBmpA.getWidth(), mBmpA.getHeight(), matrix, true); 
	}
	
	public void SetIndex()
	{
		if(mIndex!=1)
		{
			mIndex=1;
			// SetImageA must have been called before this, because mBmpDownA is read here.
			mWidth=mBmpDownA.getWidth();
			mHeight=mBmpDownA.getHeight();
		}
		else
		{
			mIndex=0;
			mWidth=mBmpDown.getWidth();
			mHeight=mBmpDown.getHeight();
		}
	}

	public void SetIndex(int index)
	{
		if(index==1)
		{
			mIndex=1;
			mWidth=mBmpDownA.getWidth();
			mHeight=mBmpDownA.getHeight();
		}
		else
		{
			mIndex=0;
			mWidth=mBmpDown.getWidth();
			mHeight=mBmpDown.getHeight();
		}
	}

	
	public void DrawImageButton(int x,int y,Canvas canvas,Paint paint)
	{
		mPosX=x;
		mPosY=y;
		
		// While mFlash is 1, every other call returns without drawing, so the button blinks at
		// half the redraw rate.
		if(mFlash==1)
		{
			if(bFlash)//hidden phase, skip drawing this frame
			{
				bFlash=false;
				return;
			}
			else
			{//visible phase
				bFlash=true;	
			}
		}
			
		if(mState==0)//Draw the normal state
		{
			iFlashTime=0;
			mFlash=0;
			if(mIndex==1)
				canvas.drawBitmap(mBmpA, mPosX+mWidth/10, mPosY+mHeight/10, paint);
			else
				canvas.drawBitmap(mBmp, mPosX+mWidth/10, mPosY+mHeight/10, paint);
		}
		else
		{
			iFlashTime++;
			// Flashing starts on the 8th consecutive pressed frame. Drawing the normal state
			// resets both the counter and the flag.
			if(iFlashTime>7)
			{
				mFlash=1;
			}
			
			paint.setTextSize(mWidth/3);
			paint.setColor(Color.WHITE);
			//Write the text to draw,x,y,paint
			canvas.drawText(mText, mPosX-mWidth/5, mPosY-10, paint);
			
			if(mIndex==1)
				canvas.drawBitmap(mBmpDownA, mPosX, mPosY, paint);
			else
				canvas.drawBitmap(mBmpDown, mPosX, mPosY, paint);
		}
	}

	private boolean IsPoint(int x,int y)
	{
		// Both edges are inclusive. The position is the one from the last DrawImageButton call, so
		// it is 0,0 until the button has been drawn.
		if(x>=mPosX&&x<=mPosX+mWidth)
		{
			if(y>=mPosY&&y<=mPosY+mHeight)
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean IsDown(int x,int y)//to determine whether a touch point, if so return true
	{
		if(IsPoint(x,y))
		{
			mState=1;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Only a release inside the bounds clears mState. A release outside leaves the button drawn as
	 * pressed.
	 */
	public boolean IsUp(int x,int y)//to see if the touch is released on the button,if so return true
	{
		if(IsPoint(x,y))
		{
			mState=0;
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	public int GetWidth()
	{
		return mWidth;
	}

	public Bitmap ReadBitMap(Context context, int resId) { 
		
		BitmapFactory.Options opt = new BitmapFactory.Options();   
		// RGB_565 drops alpha and uses half the memory of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true; 

		//获取资源图片 
		InputStream is = context.getResources().openRawResource(resId); 
		Bitmap bmp = BitmapFactory.decodeStream(is,null,opt);
		try {
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	public int GetSize()
	{
		return mWidth;
	}
}
