/*
 * Callbacks a feedback request calls on the main thread once it finishes.
 */
package com.garvano.connection;

public interface ISendFeedbackResponse {

    void onSuccessfulResponse( int state );

    void onFailedResponse( ResponseError error );
}
