/*
 * Declares the remote account operations. Every method takes the account's username and password,
 * and most return a ServiceResult pairing a result code with a Bundle for any returned data. Three
 * deleteHistory overloads return a plain boolean instead.
 */
package com.obvatia.service;

import android.os.Bundle;

import com.obvatia.entity.ObvatiaPhone;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.NameValuePair;

public interface Webservice
{

    /**
     * Result holder returned by most calls. It starts as SUCCESS with an empty Bundle, so a result
     * that nothing changes reads as a success with no data.
     */
    public class ServiceResult
    {
        public static final int SUCCESS = 0;
        /**
         * Errors are negative and success is zero, so callers can test for resultCode < 0 to
         * detect any failure.
         */
        public static final int ERROR_FAILED_AUTHENTICATION = -1;
        public static final int ERROR_CONNECTION = -2;
        public static final int ERROR_OTHER = -3;

        public int resultCode = SUCCESS;
        public final Bundle resultData = new Bundle();

    }

	/**
	 * These boolean deleteHistory overloads select entries by destination and type, by type alone,
	 * or by a single id.
	 */
	public boolean deleteHistory(String username, String password, String destination, int type);

	public boolean deleteHistory(String username, String password, int type);

	public boolean deleteHistory(String username, String password, long id);
	
	public ServiceResult checkBalance(String username, String password);
	public ServiceResult checkCode(String username, String password, String code);
	public ServiceResult checkbulk(String username, String password, Hashtable<String,ObvatiaPhone> phones);
	public ServiceResult checkUser(String username, String password, String phone);
	public ServiceResult createUser(String username, String password, String email);
	/**
	 * This deleteHistory variant takes prebuilt POST pairs rather than separate arguments, and it
	 * reports through ServiceResult.
	 */
	public ServiceResult deleteHistory(ArrayList<NameValuePair> postParameters);
	public ServiceResult doLogoff(String username, String password);
	public ServiceResult doLogon(String username, String password, String token);
	public ServiceResult getHistory(String username, String password, String lastId);
	public ServiceResult inviteSMS(String username, String password, String destination);
	public ServiceResult msg(String username, String password, String recipient, String message);
	public ServiceResult ping(String username, String password, String destination, boolean isTest);
	public ServiceResult precall(String username, String password, String destination) ;
	public ServiceResult cancelPing(String username, String password, String destination);
	public ServiceResult pushSMS(String username, String password, String destination, String message);
	public ServiceResult refreshHistory(String username, String password);
	public ServiceResult rejectPing(String username, String password);
	public ServiceResult sms(String username, String password, String destination, String message);

	public long webPing();
}
