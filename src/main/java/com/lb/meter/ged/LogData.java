/*
 * Holds one trip's statistics, built up by UpdateData from 200 ms samples or restored from a
 * stored line. Data2Str and Str2Data write and read a 13-field comma-separated line. getStr turns
 * the same fields into 14 display strings, in the order LogSubAdapter uses for its labels. Init
 * resets the counters and marks the record valid. MinVolBuf, MinVolCount and DistanceBuf live only
 * in memory.
 */
package com.lb.meter.ged;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogData {

	public Date		StartTime;
	public long		Duration;//During continuous, ms
	public long		Distance;//Total mileage,0.1m
	public int		MaxSpeed;//Speed	0.1km/h
	public int		MaxMSpeed;//Maximum RPM	 
	public int		AveSpeed;
	public int		MaxVol;
	public int		MinVol;
	public int		MinVolBuf;
	public int		MinVolCount;
	private double	DistanceBuf;//fraction of 0.1m not yet in Distance
	
	public int		MaxCurr;
	
	public double	Consumed;//Energy Consumption,W.H
	
	public double	Consumed100;//100 km of power consumption
	
	public int		MaxTemp;
	public int		MinTemp;
		
	public boolean	bValid=false;
	/**
	 * Writing and parsing use this same pattern, so StartTime survives the round trip. Locale.US
	 * keeps the digits ASCII.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);  

	public String Data2Str()//Statistics to a String
	{
		String s;	
		s=String.format(Locale.US,"%s,%d,%d,%d,%d,%d,%d,%d,%d,%f,%f,%d,%d",sdf.format(StartTime),
				Duration,Distance,MaxSpeed,MaxMSpeed,AveSpeed,MaxVol,
				MinVol,MaxCurr,Consumed,Consumed100,MaxTemp,MinTemp);
		
		return s;
	}
	public int Str2Data(String s)//returns 0 for success, -1 for failure
	{
		try{
			String[] ss = s.split(",");
			// Exactly 13 fields are required. A parse error returns -1 with any earlier fields
			// already overwritten and bValid unchanged.
			if(ss.length!=13)
			    return -1; 

			StartTime = sdf.parse(ss[0]);
			Duration = Long.parseLong(ss[1]);
			Distance = Long.parseLong(ss[2]);
			MaxSpeed = Integer.parseInt(ss[3]);
			MaxMSpeed = Integer.parseInt(ss[4]);
			AveSpeed = Integer.parseInt(ss[5]);
			MaxVol = Integer.parseInt(ss[6]);
			MinVol = Integer.parseInt(ss[7]);
			MaxCurr = Integer.parseInt(ss[8]);
			Consumed = Double.parseDouble(ss[9]);
			Consumed100 = Double.parseDouble(ss[10]);
			MaxTemp = Integer.parseInt(ss[11]);
			MinTemp = Integer.parseInt(ss[12]);
			
			// The pending-minimum buffer is not stored, so it restarts from the loaded minimum.
			MinVolBuf = MinVol;
			bValid = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	public void Init()
	{
		StartTime	= new Date(System.currentTimeMillis());
		Duration	= 0;
		Distance	= 0;
		MaxSpeed	= 0;
		MaxMSpeed	= 0;
		AveSpeed	= 0;
		MaxVol		= 0;
		MinVol		= 0;
		MaxCurr		= 0;
		Consumed	= 0;
		Consumed100	= 0;
		MaxTemp		= 0;
		MinTemp		= 0;
		MinVolBuf	= 0;
		MinVolCount	= 0;
		
		bValid		= true;
	}
	

	public void UpdateData(float fSpeed,int nRpm,int nVolt,int nCurr)
	{

		// Each call counts as one 200 ms sample.
		Duration+=200;
		
		// A speed in km/h gives the distance covered in 200 ms, in units of 0.1 m. For example, 36
		// km/h gives 20 units, which is 2 m. Fractions are carried to the next sample.
		DistanceBuf+=fSpeed/1.8;
		Distance+=(long)DistanceBuf;
		DistanceBuf-=(long)DistanceBuf;
		
		// This gives average speed in 0.1 km/h: at 36 km/h for 1000 ms, Distance is 100 and
		// 100*3600/1000 = 360, which is 36.0 km/h. Duration is never 0 here because it was just
		// increased.
		AveSpeed = (int)(Distance*3600/Duration);
		
		if(fSpeed*10>MaxSpeed)
			MaxSpeed = (int)(fSpeed*10);
		
		if(nRpm>MaxMSpeed)
			MaxMSpeed = nRpm;
		
		if(nVolt>MaxVol)
			MaxVol = nVolt;
		
		// A new low is held in MinVolBuf and reaches MinVol only when the countdown runs out,
		// about 40 samples later; each lower reading restarts the countdown.
		if(MinVol==0)
		{
			MinVol = nVolt;
		}
		
		if(MinVolBuf==0||nVolt<MinVolBuf)
		{
			MinVolBuf = nVolt;
			MinVolCount=40;//200*40,8 seconds, automatically updated buffer value
		}
		
		if(MinVolCount>0)
		{
			MinVolCount--;
			if(MinVolCount==0)
				MinVol = MinVolBuf;
		}
		
		
		if(nCurr>MaxCurr)
			MaxCurr = nCurr;
		
		// Volts and amps come in 0.1 units, so their product is in 0.01 W, and energy per 200 ms
		// sample is product/(500*3600) Wh. For example, 480*100 gives 0.0267 Wh, which is 480 W
		// for 0.2 s.
		Consumed+=(double)nVolt*(double)nCurr/(500.0*3600.0);
		
		if(Distance==0)
		{
			Consumed100 = 0;
		}
		else
		{
			// This gives Wh per 100 km, where km is Distance/10000.
			Consumed100 = Consumed * 10000.0 * 100.0 / Distance;
		}
	}
	
	public String getStartTime()
	{
		String s;	
		s=String.format(Locale.US, "%s",sdf.format(StartTime));
		return s;
	}

	/**
	 * This splits milliseconds into hours, minutes and seconds; 3725000 gives 01:02:05.
	 */
	private String getDuration()
	{
		long h;
		long m;
		long s;
		//getString duration
		h = Duration/(3600*1000);
		
		m = (Duration-h*3600*1000)/(60*1000);
		
		s = (Duration-h*3600*1000-m*60*1000)/1000;
		
		return String.format(Locale.US, "%02d:%02d:%02d",h,m,s);
	}
	
	public String[] getStr()//Statistics to a String[1+13] array
	{
		String s;
		String[] ss = new String[13+1];
		int i=0;
		
		
		s=String.format(Locale.US,"%s",sdf.format(StartTime));
		ss[i++] = s;
		
		ss[i++] = getDuration();
		
		// Distance in 0.1 m is divided by 10000 to give km.
		s=String.format(Locale.US,"%.3f",(double)Distance/10000.0);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.1f",(double)MaxSpeed/10.0);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%d",MaxMSpeed);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.1f",(double)AveSpeed/10.0);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.1f",(double)MaxVol/10.0);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.1f",(double)MinVol/10.0);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.1f",(double)MaxCurr/10.0);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.3f",Consumed);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%.3f",Consumed100);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%d",MaxTemp);
		ss[i++] = s;
		
		s=String.format(Locale.US,"%d",MinTemp);
		ss[i++] = s;
		
		// The empty 14th entry lines up with the empty 14th label in LogSubAdapter.
		s="";
		ss[i++] = s;
		
		return ss;
		
	}
}
