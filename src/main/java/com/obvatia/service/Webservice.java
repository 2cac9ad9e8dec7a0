package com.obvatia.service;

import android.os.Bundle;

import com.obvatia.entity.ObvatiaPhone;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.NameValuePair;

public interface Webservice
{

    public class ServiceResult
    {
        public static final int SUCCESS = 0;
        public static final int ERROR_FAILED_AUTHENTICATION = -1;
        public static final int ERROR_CONNECTION = -2;
        public static final int ERROR_OTHER = -3;

        public int resultCode = SUCCESS;
        public final Bundle resultData = new Bundle();

    }

	public boolean deleteHistory(String num, String userName, String passWord, int callLogID);

	public boolean deleteHistory(String userName, String passWord, int callLogID);

	public boolean deleteHistory(String userName, String passWord, long callLogID);
	
	public ServiceResult checkBalance(String username, String password);
	public ServiceResult checkCode(String username, String password, String code);
	public ServiceResult checkbulk(String username, String password, Hashtable<String,ObvatiaPhone> phones);
	public ServiceResult checkUser(String username, String password, String phone);
	public ServiceResult createUser(String username, String password, String email);
	public ServiceResult deleteHistory(ArrayList<NameValuePair> items);
	public ServiceResult doLogoff(String username, String password);
	public ServiceResult doLogon(String username, String password, String identity);
	public ServiceResult getHistory(String username, String password, String identity);
	public ServiceResult inviteSMS(String username, String password, String email);
	public ServiceResult msg(String username, String password, String caller, String message);
	public ServiceResult ping(String username, String password_md5, String deviceId, boolean isOn);
	public ServiceResult precall(String username, String passwd, String caller) ;
	public ServiceResult cancelPing(String username, String password_md5, String pingId);
	public ServiceResult pushSMS(String username,  String userPass_md5, String caller, String message);
	public ServiceResult refreshHistory(String username, String passWord);
	public ServiceResult rejectPing(String username, String password_md5);
	public ServiceResult sms(String username, String passwd, String caller, String message);

	public long webPing();
}
