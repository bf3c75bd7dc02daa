/*
 * Sends user feedback by starting a new SendFeedbackRequest, which posts it to a SOAP service in
 * the background and reports back through the delegate.
 */
package com.garvano;

import android.content.Context;

import com.garvano.connection.ISendFeedbackResponse;
import com.garvano.connection.SendFeedbackRequest;

public class FeedbackSender {

    /**
     * Stars outside 1 to 5 are sent as 0, and a null or empty message becomes a default text.
     */
    public static void sendFeedBackMessage( Context context, String messageToSend,
                                            int starsQuantity, String country,
                                            ISendFeedbackResponse responseDelegate ) {

        new SendFeedbackRequest( context, messageToSend,
                starsQuantity, country,
                responseDelegate ).execute();
    }
}
