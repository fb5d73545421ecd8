/*
 * Holds the settings and last-call state of one ping target, with a JSON form for storage. The
 * no-argument constructor sets every default. Getters return those same defaults for null, empty
 * or non-positive fields, and the interval and ring-duration setters enforce minimums. fromJson
 * starts from a fresh default instance and passes every value through the setters, so stored
 * values get the same minimums and missing keys get the constructor's defaults.
 */
package fr.gardevex.caller;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Recipient {
    private String id;
    private String name;
    private String phoneNumber;
    private boolean enabled;
    private boolean useAdvancedCron;
    private int intervalMinutes;
    private String cronExpression;
    private int ringDurationSeconds;
    private String pingType;
    private String smsMessage;
    private String webhookUrl;
    private long lastCallTimestamp;
    private String lastCallStatus;
    private String lastCorrelationId;

    public Recipient() {
        // Each new instance gets a random UUID as its id, including the throwaway one fromJson
        // creates before overwriting it.
        this.id = UUID.randomUUID().toString();
        this.name = "";
        this.phoneNumber = "";
        this.enabled = true;
        this.useAdvancedCron = false;
        this.intervalMinutes = 30;
        // Default schedule in standard five-field cron form: every 30 minutes during hours 8
        // through 20.
        this.cronExpression = "*/30 8-20 * * *";
        this.ringDurationSeconds = 10;
        // The ping mode is stored as a free string. Only its null or empty case is replaced, by
        // "call" in getPingType.
        this.pingType = "call";
        this.smsMessage = "PING";
        this.webhookUrl = "";
        this.lastCallTimestamp = 0L;
        // The default status text is shared with getLastCallStatus and fromJson, so a recipient
        // that never called reads the same everywhere.
        this.lastCallStatus = "En attente";
        this.lastCorrelationId = "";
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name != null ? name : ""; }
    public void setName(String name) { this.name = name; }

    public String getPhoneNumber() { return phoneNumber != null ? phoneNumber : ""; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isUseAdvancedCron() { return useAdvancedCron; }
    public void setUseAdvancedCron(boolean useAdvancedCron) { this.useAdvancedCron = useAdvancedCron; }

    /**
     * The setter floors at 1: setIntervalMinutes(0) or setIntervalMinutes(-5) stores 1. The
     * getter's fallback to 30 applies only when the field itself is zero or below.
     */
    public int getIntervalMinutes() { return intervalMinutes > 0 ? intervalMinutes : 30; }
    public void setIntervalMinutes(int intervalMinutes) { this.intervalMinutes = Math.max(1, intervalMinutes); }

    public String getCronExpression() { return (cronExpression != null && !cronExpression.isEmpty()) ? cronExpression : "*/30 8-20 * * *"; }
    public void setCronExpression(String cronExpression) { this.cronExpression = cronExpression; }

    public int getRingDurationSeconds() { return ringDurationSeconds > 0 ? ringDurationSeconds : 10; }
    /**
     * The setter floors at 3 seconds: setRingDurationSeconds(2) stores 3. The getter returns 10
     * only for a field at zero or below.
     */
    public void setRingDurationSeconds(int ringDurationSeconds) { this.ringDurationSeconds = Math.max(3, ringDurationSeconds); }

    public String getWebhookUrl() { return webhookUrl != null ? webhookUrl : ""; }
    public void setWebhookUrl(String webhookUrl) { this.webhookUrl = webhookUrl; }

    public long getLastCallTimestamp() { return lastCallTimestamp; }
    public void setLastCallTimestamp(long lastCallTimestamp) { this.lastCallTimestamp = lastCallTimestamp; }

    public String getLastCallStatus() { return lastCallStatus != null ? lastCallStatus : "En attente"; }
    public void setLastCallStatus(String lastCallStatus) { this.lastCallStatus = lastCallStatus; }

    public String getPingType() { return (pingType != null && !pingType.isEmpty()) ? pingType : "call"; }
    public void setPingType(String pingType) { this.pingType = pingType; }

    public String getSmsMessage() { return (smsMessage != null && !smsMessage.isEmpty()) ? smsMessage : "PING"; }
    public void setSmsMessage(String smsMessage) { this.smsMessage = smsMessage; }

    public String getLastCorrelationId() { return lastCorrelationId != null ? lastCorrelationId : ""; }
    public void setLastCorrelationId(String lastCorrelationId) { this.lastCorrelationId = lastCorrelationId; }

    /**
     * pingType, smsMessage and lastCorrelationId are written through their getters, so null or
     * empty values are saved as their defaults. The other fields are written as stored. A
     * JSONException is swallowed and whatever was put so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("phoneNumber", phoneNumber);
            json.put("enabled", enabled);
            json.put("useAdvancedCron", useAdvancedCron);
            json.put("intervalMinutes", intervalMinutes);
            json.put("cronExpression", cronExpression);
            json.put("ringDurationSeconds", ringDurationSeconds);
            json.put("pingType", getPingType());
            json.put("smsMessage", getSmsMessage());
            json.put("webhookUrl", webhookUrl);
            json.put("lastCallTimestamp", lastCallTimestamp);
            json.put("lastCallStatus", lastCallStatus);
            json.put("lastCorrelationId", getLastCorrelationId());
        } catch (JSONException ignored) {}
        return json;
    }

    /**
     * A null argument yields a default recipient with a new random id. A missing id key also gets
     * a fresh UUID, so such a record gets a different id on each load. Stored values pass through
     * the setters: intervalMinutes 0 becomes 1 and ringDurationSeconds 1 becomes 3.
     */
    public static Recipient fromJson(JSONObject json) {
        Recipient r = new Recipient();
        if (json == null) return r;
        r.setId(json.optString("id", UUID.randomUUID().toString()));
        r.setName(json.optString("name", ""));
        r.setPhoneNumber(json.optString("phoneNumber", ""));
        r.setEnabled(json.optBoolean("enabled", true));
        r.setUseAdvancedCron(json.optBoolean("useAdvancedCron", false));
        r.setIntervalMinutes(json.optInt("intervalMinutes", 30));
        r.setCronExpression(json.optString("cronExpression", "*/30 8-20 * * *"));
        r.setRingDurationSeconds(json.optInt("ringDurationSeconds", 10));
        r.setPingType(json.optString("pingType", "call"));
        r.setSmsMessage(json.optString("smsMessage", "PING"));
        r.setWebhookUrl(json.optString("webhookUrl", ""));
        r.setLastCallTimestamp(json.optLong("lastCallTimestamp", 0L));
        r.setLastCallStatus(json.optString("lastCallStatus", "En attente"));
        r.setLastCorrelationId(json.optString("lastCorrelationId", ""));
        return r;
    }
}
