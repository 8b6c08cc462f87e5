/*
 * Event carrying recognized text and its MIME type, set in the constructor and exposed only
 * through getters.
 */
package com.renreria.mate.event.cloud;

public class CloudHWRTextResponseEvent {

  private String recognizedText;
  private String mimeType;

  public CloudHWRTextResponseEvent(String text, String mimeType) {
    this.recognizedText = text;
    this.mimeType = mimeType;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getRecognizedText() {
    return recognizedText;
  }
}
