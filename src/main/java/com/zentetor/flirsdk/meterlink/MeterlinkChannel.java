/*
 * Holds one meter channel: its quantity, auxiliary and measurement info, value, precision,
 * validity and timestamp. setData fills a typed channel. setRaw makes a raw channel by forcing the
 * quantity to ES_QUANTITY_INVALID and storing a raw name and unit. The name, unit, value and
 * identifier getters branch on that invalid quantity, using the raw strings or the quantity's
 * localized forms. Changing the quantity in either setter calls setNotConfigured.
 */
package com.zentetor.flirsdk.meterlink;

import android.content.Context;

import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.plotting.Plotter;

public class MeterlinkChannel extends Plotable 
{	
	/**
	 * Returned by getDisplayedValue whenever the value is not valid.
	 */
	public static final String DISPLAY_INVALID_VALUE = "----";
	
	protected EsQuantity mQuant;
	protected EsMeasurementInfo mMeas;
	protected EsAuxilaryInfo mAux;
	protected double mValue;
	protected int mlPrecision;
	protected boolean mValueValid;
	protected String mRawName; 
	protected String mRawUnit; 
	protected long mTimestamp = 0;
	protected MeterlinkDevice mParent;
	protected LogChannelData mLogData;
	
	public MeterlinkChannel()
	{
		
	}
	
	public MeterlinkChannel(MeterlinkDevice parent)
	{
		mParent = parent;
	}
	
	public EsAuxilaryInfo getAuxilaryInfo()
	{
		return mAux;
	}
	
	@Override
	public int getChannelIdentifier()
	{
        // The instrument identifier fills bits 16 and up. A typed channel adds quantity ordinal <<
        // 8 plus aux ordinal << 4, so it needs mAux set: instrument 3, quantity 2 and aux 1 give
        // 196608 + 512 + 16 = 197136. A raw channel adds only the low byte of its name's hash, so
        // different names can share an identifier.
        if (mQuant == EsQuantity.ES_QUANTITY_INVALID)
        {   // invalid quantity means raw data. Such channels are identified using their raw names 
        	if (mRawName == null)
        	{
        		return (mParent.getInstrumentIdentifier() << 16); 
        	}
            int fullNameIdentifier = (mRawName.hashCode() & 0xFF) << 8;            
            return (mParent.getInstrumentIdentifier() << 16) + fullNameIdentifier;
        }
        else
        {
            return (mParent.getInstrumentIdentifier() << 16) + (mQuant.ordinal() << 8) + (mAux.ordinal() << 4);
        }
	}
	
   	@Override
   	public String getChannelName(Context ctx)
   	{
	     if (mQuant == null) 
	         return "";
	     
	     if(mQuant == EsQuantity.ES_QUANTITY_INVALID)
	     {
	    	 if (mRawName == null)
	    	 {
	    		 return "";
	    	 }
	    	 
	    	 return mRawName;
	     }
	     return mQuant.getFullName(ctx);
   	}
	
	public String getDisplayedAux(Context ctx)
	{
		String s = "";
		if (mAux != null)
		{
			s = mAux.getName();
		}
		
		return s;
	}
	
	public String getDisplayedMeas(Context ctx)
	{
		String s = "";
		if (mMeas != null)
		{
			s = mMeas.getName(ctx);
		}
		
		return s;
	}	
	
	@Override
	public String getDisplayedUnit(Context ctx)
	{
		String s = "";
		if ((mQuant == null) || (mQuant == EsQuantity.ES_QUANTITY_INVALID))
		{	
			if(mRawUnit != null){
				s = mRawUnit;
			}
		} 
		else
		{
			s = mQuant.getLocalizedUnit(ctx);
        }
		
		return s;
	}
	
	/**
	 * Raw channels show the stored value as-is; typed ones show the localized value. Either is
	 * formatted to mlPrecision.
	 */
	public String getDisplayedValue(Context ctx)
	{
		String formatedValue = DISPLAY_INVALID_VALUE;		
		
		if (mValueValid)
		{
			double val = (mQuant == EsQuantity.ES_QUANTITY_INVALID) ? mValue : getTranslatedValue(ctx);
			formatedValue = getHumanReadableValue(val, mlPrecision);
		}
		
		return formatedValue;
	}

	@Override
	public String getFullChannelName(Context ctx)
	{
		if (mQuant == null)
			return "";
		
		if(mQuant == EsQuantity.ES_QUANTITY_INVALID)
		{
			if (mRawName == null)
			{
				return "";
			}
			
        	return mRawName;
        }

		// Aux and measurement names are each appended after a space only when non-empty, for
		// example short name + " " + aux when there is no measurement.
		String name = mQuant.getShortName(ctx);
		String aux = getDisplayedAux(ctx);
		String meas = getDisplayedMeas(ctx);

		if (aux.length() > 0)
		{
			name = name + " " + aux;
		}
		
		if (meas.length() > 0)
		{
			name = name + " " + meas;
		}
		
		return name;
	}
	

    public LogChannelData getLogData()
	{
		return mLogData;
	}

	public EsMeasurementInfo getMeasurementInfo()
	{
		return mMeas;
	}

	@Override
	public Instrument getParentInstrument()
	{
		return mParent;
	}

    @Override
    public int getPlotableLogChecksum()
    {
        // With no log data the checksum is 0.
        LogChannelData logData = getLogData();
        if (logData == null)
        {
            return 0;
        }
        else
        {
            return logData.getChecksum();
        }
    }
		
	@Override
	public int getPrecision()
	{
		return mlPrecision;
	}
	
	@Override
	public EsQuantity getQuantity()
	{
		return mQuant;
	}
	
	@Override
	public double getRawValue()
	{
		return mValue;
	}
	
    /**
     * Get a plotter-friendly name suitable for plotter legend
     * 
     */
	@Override
	public String getShortChannelName(Context ctx)
	{
        if (mQuant == null) 
            return "";
        
        if(mQuant == EsQuantity.ES_QUANTITY_INVALID)
        {
       	 if (mRawName == null)
       	 {
       		 return "";
       	 }
       	 
       	 return mRawName;
        }
        return mQuant.getShortName(ctx);
	}
	
	
	@Override
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	@Override
	public double getTranslatedValue(Context ctx)
	{
		// The conductivity flag comes from the aux info; mQuant must be non-null here.
		return mQuant.getLocalizedValue(ctx, mValue, mAux == EsAuxilaryInfo.ES_AUX_INFO_COND);
	}
	
	@Override
	public void plot()
	{
		Plotter p = getPlotter();
		if (p != null)
		{
			p.plot(this);
		}
	}
	
	public void setData(EsQuantity quant, EsAuxilaryInfo aux, EsMeasurementInfo meas, double val, int prec, boolean valid)
	{
        // A null quant keeps the old quantity. Only a real change resets the configured state; all
        // other fields are always overwritten, and the timestamp takes the current wall-clock
        // time.
        if ((quant != null) && (!quant.equals(mQuant)))
        {
            // changing quantity indicates change in input setting which means that 
            // "configured" setting must be cancelled in order for the setting to be reset 
            setNotConfigured();
            mQuant = quant;
        }
	    	    	    
		mAux = aux;
		mMeas= meas;
		mValue = val;
		mlPrecision = prec;
		mValueValid = valid;
		mTimestamp = System.currentTimeMillis();
	}

	public void setLogData(LogChannelData logData)
	{
		mLogData = logData;
	}
	
	public void setRaw(String rawName, String rawUnit, double val, int prec, boolean valid)
	{
	    // Switching from typed to raw resets the configured state. mAux and mMeas keep their last
	    // typed values.
	    if (!EsQuantity.ES_QUANTITY_INVALID.equals(mQuant))
	    {
	        setNotConfigured();
	        mQuant = EsQuantity.ES_QUANTITY_INVALID;
	    }
        
		mValue = val;
		mRawName = rawName;
		mRawUnit = rawUnit;
		mlPrecision = prec;
		mValueValid = valid;
		mTimestamp = System.currentTimeMillis();	}
}
