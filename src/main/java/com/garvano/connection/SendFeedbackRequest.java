package com.garvano.connection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendFeedbackRequest extends AsyncTask< Void, Void, Integer > {
        
    private static final  String NAMESPACE      = "http://ratingsportal.example/";
    private static final  String URL            = "http://203.0.113.10/GarvaNo/Service/BXWebService.asmx";
    private static final  String METHOD_NAME    = "SendUserFeedBack";
    /**
     * Must equal NAMESPACE followed by METHOD_NAME.
     */
    private static final  String SOAP_ACTION    = "http://ratingsportal.example/SendUserFeedBack";
    private static final  String DEFAULT_MESSAGE= "message not defined";
    private static final  int MAX_STARS_QUANTITY = 5;
    private static final  int MIN_STARS_QUANTITY = 1;
    
	/** Context */
    private Context mContext                    = null;
    
    /** Object that must be implemented to capture feedback server responses */
    private ISendFeedbackResponse mResponseDelegate;
    
    /** message to send to server */
    private String mMessageToSend               = null;
    
    /** Package name of the app sending the feedback */
    private String mPackage                     = null;
    
    /** Version name of the app sending the feedback */
    private String mVersion                     = null;
    
    /** Country */
    private String mCountry                     = null;
    
    /** Quantity of stars of feedback */
    private int mStarsQuantity                  = 0;
    
    /** build version */
    private int mBuildVersion                   = -1;
    
    /** indicate if there was any transaction error */
    private boolean mResponseSuccess           	= true;
    
    /** the failure handed to the delegate when the request ends */
    private ResponseError mResponseError        = null;
    
    /**
     * Constructor of request to send information to feedback server.
     * @param context
     * @param messageToSend
     * @param starsQuantity
     * @param country
     * @param responseDelegate
     */
    public SendFeedbackRequest(Context context, String messageToSend, int starsQuantity, String country, ISendFeedbackResponse responseDelegate) {
        mContext            = context;
        if( messageToSend != null && !messageToSend.isEmpty() ) {
        	mMessageToSend  = messageToSend;
        } else {
        	mMessageToSend  = DEFAULT_MESSAGE;
        }
        // Out-of-range values leave mStarsQuantity at 0, so 7 or 0 stars are both sent as 0.
        if( starsQuantity >= MIN_STARS_QUANTITY && starsQuantity <= MAX_STARS_QUANTITY) {
        	mStarsQuantity  = starsQuantity;
        }
        mCountry            = country;
        mResponseDelegate   = responseDelegate;
        // The delegate is set before this call and the null check so that their failures reach it.
        getApplicationInfo();
        // A null context fails with a null message. The request is still sent, but the failure
        // is what the delegate gets when it ends.
        if (null == context) {
            setError( null );
        }
    }

    @Override
    protected Integer doInBackground( Void... voids ) {
        Integer response = null;
        try {
        	response	= connectToBxServer();
        } catch (Exception e) {
        	mResponseSuccess	 = false;
            setError( e );
        }

        return response;
    }

    @Override
    protected void onProgressUpdate( Void... values ) {
        super.onProgressUpdate( values );
    }

    @Override
    protected void onPostExecute( Integer response ) {
        super.onPostExecute( response );
        // response is non-null here, because doInBackground returns null only after clearing
        // mResponseSuccess.
        if (mResponseSuccess) {
            if (null != mResponseDelegate) {
                mResponseDelegate.onSuccessfulResponse( response );
            }
        } else if (null != mResponseDelegate) {
            mResponseDelegate.onFailedResponse( mResponseError );
        }
    }
    
	/**
	 * Connect to BX Server to send soap request with feedback
	 * @return int 
	 */
	private int connectToBxServer() {
		
		int ret	= -1;
		
		/* The soapaction tells the .asmx file what method to execute */								
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
		request.addProperty("package", mPackage );
		request.addProperty("appversion", mVersion );
		// Stays -1 when package info could not be read.
		request.addProperty("appversioncode", mBuildVersion );
		request.addProperty("message", mMessageToSend );
		// Property names must match the service's parameter names exactly as spelled.
		request.addProperty("starsquantitiy", mStarsQuantity );
		request.addProperty("country", mCountry );
		
		/* envelope is the *thing* that gets sent to .asmx file */
		
		SoapSerializationEnvelope envelope =
				new SoapSerializationEnvelope(110);
		
		// 110 is ksoap2's SOAP 1.1 version. dotNet switches serialization to the form ASMX
		// services expect.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE transporte = new HttpTransportSE(System.getProperty("com.garvano.feedback.url", URL));

		try {
			/* this is the actual part that calls the webservice */
			transporte.call(SOAP_ACTION, envelope);

			/* SoapPrimitive is the XML that is returned by the .asmx file */	
			SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();

			/* get the string value*/
			String res = resultado_xml.toString();			
			
			// An empty reply counts as success with state -1.
			if( res != null && !res.isEmpty() ) {
				// A non-numeric reply throws here, is reported as a failure, and -1 is returned.
				ret = Integer.parseInt( res );
			}
		} catch (Exception e) {
			setError( e );
		}
		
		return ret;
	}
	
    /** 
     * Get application info
     */
    private void getApplicationInfo() {
        if (mContext == null) {
            return;
        }
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0 );
            mVersion      	= pInfo.versionName;
            mPackage	    = pInfo.packageName;
            mBuildVersion	= pInfo.versionCode;
        } catch( PackageManager.NameNotFoundException e ) {
            setError( e );
        }
    }
    
    /**
     * Marks the request as failed; the delegate is told on the main thread when it ends.
     * @param error
     */
    private void setError( Exception error ) {
    	mResponseSuccess	= false;
        // The code is always -1. Message and cause are null when error is null.
        mResponseError	= new ResponseError( error != null ? error.getMessage() : null, -1, error != null ? error.getCause() : null );
    }
}
