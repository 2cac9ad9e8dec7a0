/*
 * Gives each asynchronous result callback an empty default body, so a subclass overrides only
 * those it needs; logoff reports a String, history a boolean, the rest a ServiceResult.
 */
package com.obvatia.service;

public abstract class DataHelperListener {

	public void asyncLogoffFinished(String result){};
	public void asyncLogonFinished(Webservice.ServiceResult result){};
	public void asyncMessageSent(Webservice.ServiceResult sendMessageStatus){};
	public void asyncRegistrationFinished(Webservice.ServiceResult registrationResult){};
	public void asyncUpdateHistory(boolean result){};
	public void asyncInviteSMSFinished(Webservice.ServiceResult inviteSMSStatus){};
	public void asyncVerifyUserFinished(Webservice.ServiceResult serviceResult){};

}
