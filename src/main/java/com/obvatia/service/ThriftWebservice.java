/*
 * Implements the Webservice interface with bodies that send no request and ignore their arguments.
 * Each ServiceResult method returns null, the three boolean deleteHistory overloads return false,
 * and webPing returns 0. Code handed this implementation must therefore handle null results.
 */
package com.obvatia.service;

import com.obvatia.entity.ObvatiaPhone;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.NameValuePair;

public class ThriftWebservice implements Webservice {

	public ServiceResult doLogon(String username, String password,
			String token) {
		return null;
	}

	public ServiceResult checkbulk(String username, String password,
			Hashtable<String, ObvatiaPhone> phones) {
		return null;
	}

	public ServiceResult checkBalance(String username, String password) {
		return null;
	}

	public ServiceResult getHistory(String username, String password, String lastId) {
		return null;
	}

	public ServiceResult msg(String username, String password,
			String recipient, String message) {
		return null;
	}

	public ServiceResult createUser(String username, String password, String email) {
		return null;
	}

	public ServiceResult checkUser(String username, String password, String destination) {
		return null;
	}

	public ServiceResult checkCode(String username, String password, String verifyCode) {
		return null;
	}

	/**
	 * Takes prepared POST pairs instead of credentials, unlike the other deleteHistory overloads,
	 * and returns a ServiceResult instead of a boolean.
	 */
	public ServiceResult deleteHistory(ArrayList<NameValuePair> postParameters) {
		return null;
	}

	public ServiceResult cancelPing(String username, String password,
			String destination) {
		return null;
	}

	public ServiceResult inviteSMS(String username, String password,
			String destination) {
		return null;
	}

	public ServiceResult precall(String username, String password,
			String destination) {
		return null;
	}

	public ServiceResult pushSMS(String username, String password,
			String destination, String message) {
		return null;
	}

	public ServiceResult refreshHistory(String username, String password) {
		return null;
	}

	public ServiceResult rejectPing(String username, String password) {
		return null;
	}

	public ServiceResult sms(String username, String password,
			String destination, String message) {
		return null;
	}

	@Override
	public ServiceResult doLogoff(String username, String password) {
		return null;
	}

	public ServiceResult ping(String username, String password, String destination, boolean isTest) {
		return null;
	}

	/**
	 * The overload is chosen by argument type: deleteHistory(u, p, 5L) binds here, while
	 * deleteHistory(u, p, 5) binds to the int type version below.
	 */
	public boolean deleteHistory(String username, String password, long id) {
		return false;
	}

	public boolean deleteHistory(String username, String password, int type) {
		return false;
	}

	public boolean deleteHistory(String username, String password,
			String destination, int type) {
		return false;
	}

	/**
	 * Returns 0 on every call.
	 */
	@Override
	public long webPing() {
		return 0;
	}

}
