/*
 * Holds the fields of one push payload as strings. MiraeFirebaseMessagingService fills a fresh
 * instance through setters found by name from the payload keys, reads title, message, startTime
 * and endTime for the notification, and hands the object to DisplayPushData as a Parcelable intent
 * extra. writeToParcel and the Parcel constructor must handle the fields in the same order for the
 * object to survive that trip.
 */
package com.alnolia.otp.android.mirae.multiid.fcm.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FCMData implements Parcelable {

	private String title;
	private String message;
	private String apikey;
	private String customerCode;
	private String customerName;
	/**
	 * Parsed with Long.parseLong by the service together with startTime; endTime minus startTime
	 * becomes the notification timeout in milliseconds.
	 */
	private String endTime;
	private String gptwrUrl;
	private String serviceName;
	private String startTime;
	private String tid;
	private String timeoutSec;
	private String userId;
	private String userIpAddress;
	private String userName;
	private String userno;
	
	
	public String getApikey() {
		return apikey;
	}
	public String getCustomerCode() {
		return customerCode;
	}
	public String getCustomerName() {
		return customerName;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getGptwrUrl() {
		return gptwrUrl;
	}
	public String getMessage() {
		return message;
	}
	public String getServiceName() {
		return serviceName;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getTid() {
		return tid;
	}
	public String getTimeoutSec() {
		return timeoutSec;
	}
	public String getTitle() {
		return title;
	}
	public String getUserId() {
		return userId;
	}
	public String getUserIpAddress() {
		return userIpAddress;
	}
	public String getUserName() {
		return userName;
	}
	public String getUserno() {
		return userno;
	}
	/**
	 * Setters are matched to payload keys by name through reflection (set plus the key with its
	 * first letter upper-cased), so renaming one or changing its String parameter stops that key
	 * from being filled.
	 */
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public void setGptwrUrl(String gptwrUrl) {
		this.gptwrUrl = gptwrUrl;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public void setTimeoutSec(String timeoutSec) {
		this.timeoutSec = timeoutSec;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setUserIpAddress(String userIpAddress) {
		this.userIpAddress = userIpAddress;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setUserno(String userno) {
		this.userno = userno;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("title : ").append(title).append("\n")
		  .append("message : ").append(message).append("\n")
		  .append("apikey : ").append(apikey).append("\n")
		  .append("customerCode : ").append(customerCode).append("\n")
		  .append("customerName : ").append(customerName).append("\n")
		  .append("endTime : ").append(endTime).append("\n")
		  .append("gptwrUrl : ").append(gptwrUrl).append("\n")
		  .append("serviceName : ").append(serviceName).append("\n")
		  .append("startTime : ").append(startTime).append("\n")
		  .append("tid : ").append(tid).append("\n")
		  .append("timeoutSec : ").append(timeoutSec).append("\n")
		  .append("userId : ").append(userId).append("\n")
		  .append("userIpAddress : ").append(userIpAddress).append("\n")
		  .append("userName : ").append(userName).append("\n")
		  .append("userno : ").append(userno).append("\n");
		
		return sb.toString();
	}


	/**
	 * Required by the Parcelable contract; Android uses it to rebuild FCMData when the PUSH_DATA
	 * extra is read.
	 */
	public static final Parcelable.Creator<FCMData> CREATOR = new Parcelable.Creator<FCMData>(){
        @Override
        public FCMData createFromParcel(Parcel src){
            return new FCMData(src);
        }

        @Override
        public FCMData[] newArray(int size) {
            return new FCMData[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout: the Parcel constructor reads the fields back in exactly
		// this sequence, so adding or moving a field must change both places.
		dest.writeString(title);
		dest.writeString(message);
		dest.writeString(apikey);
		dest.writeString(customerCode);
		dest.writeString(customerName);
		dest.writeString(endTime);
		dest.writeString(gptwrUrl);
		dest.writeString(serviceName);
		dest.writeString(startTime);
		dest.writeString(tid);
		dest.writeString(timeoutSec);
		dest.writeString(userId);
		dest.writeString(userIpAddress);
		dest.writeString(userName);
		dest.writeString(userno);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; readString gives back null for
	 * fields written as null.
	 */
	public FCMData(Parcel src) {
		this.title = src.readString();

		this.message 	= src.readString();
		this.apikey 	= src.readString();
		this.customerCode 	= src.readString();
		this.customerName 	= src.readString();
		this.endTime 	= src.readString();
		this.gptwrUrl 	= src.readString();
		this.serviceName 	= src.readString();
		this.startTime 	= src.readString();
		this.tid 	= src.readString();
		this.timeoutSec 	= src.readString();
		this.userId 	= src.readString();
		this.userIpAddress 	= src.readString();
		this.userName 	= src.readString();
		this.userno 	= src.readString();
	}

	/**
	 * Empty instance for the service to fill one setter at a time.
	 */
	public FCMData() {
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}
}
