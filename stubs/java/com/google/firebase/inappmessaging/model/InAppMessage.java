// Stand-in for Firebase In-App Messaging's message model (not served here): the title, body and
// campaign id the app reads.
package com.google.firebase.inappmessaging.model;

public class InAppMessage {

    /**
     * Holds only the string, unlike the SDK's Text, which also carries a hex colour.
     */
    public static class Text {
        private final String text;

        public Text(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static class CampaignMetadata {
        private final String campaignId;

        public CampaignMetadata(String campaignId) {
            this.campaignId = campaignId;
        }

        public String getCampaignId() {
            return campaignId;
        }
    }

    private final Text title;
    private final Text body;
    private final CampaignMetadata campaignMetadata;

    public InAppMessage(Text title, Text body, CampaignMetadata campaignMetadata) {
        this.title = title;
        this.body = body;
        this.campaignMetadata = campaignMetadata;
    }

    public Text getTitle() {
        return title;
    }

    public Text getBody() {
        return body;
    }

    public CampaignMetadata getCampaignMetadata() {
        return campaignMetadata;
    }
}
